/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap.messages;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResult;

import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.controls.ControlDecoder;

/** The final result of a search, with its controls. */
public final class Result {

    private final SearchResult result;

    public Result(final SearchResult result) {
        this.result = result;
    }

    public <C> C getControl(final ControlDecoder<C> decoder, final DecodeOptions options) throws LdapException {
        try {
            return decoder.decodeControl(this.result);
        } catch (final LDAPException e) {
            throw LdapException.newLdapException(e);
        }
    }
}

/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPException;

/** The entry named by an operation does not exist. */
public class EntryNotFoundException extends LdapException {

    public EntryNotFoundException(final LDAPException cause) {
        super(cause);
    }
}

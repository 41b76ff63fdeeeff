/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap.controls;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResult;

/** Reads one kind of control from a search result; null when the result has none. */
public interface ControlDecoder<C> {

    C decodeControl(SearchResult result) throws LDAPException;
}

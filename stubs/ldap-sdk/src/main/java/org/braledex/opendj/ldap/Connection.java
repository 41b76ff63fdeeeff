/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldif.ConnectionEntryReader;

/** A connection to an LDAP server. */
public final class Connection {

    private final LDAPConnection connection;

    /** Opens a connection to the LDAP server at host and port. */
    public Connection(final String host, final int port) throws LdapException {
        try {
            this.connection = new LDAPConnection(host, port);
        } catch (final LDAPException e) {
            throw LdapException.newLdapException(e);
        }
    }

    public ConnectionEntryReader search(final SearchRequest request) throws LdapException {
        try {
            return new ConnectionEntryReader(this.connection.search(request.unboundId()));
        } catch (final LDAPException e) {
            throw LdapException.newLdapException(e);
        }
    }

    public ConnectionEntryReader search(final String baseObject, final SearchScope scope, final String filter,
                                        final String... attributeDescriptions) throws LdapException {
        return this.search(Requests.newSearchRequest(baseObject, scope, filter, attributeDescriptions));
    }
}

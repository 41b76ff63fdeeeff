/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap.messages;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;

import org.braledex.opendj.ldap.SearchScope;

/** Factory of requests. */
public final class Requests {

    private Requests() {
    }

    public static SearchRequest newSearchRequest(final String name, final SearchScope scope, final String filter,
                                                 final String... attributeDescriptions) {
        try {
            return new SearchRequest(new com.unboundid.ldap.sdk.SearchRequest(
                    name, scope.unboundId(), Filter.create(filter), attributeDescriptions));
        } catch (final LDAPException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}

/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap;

/** How far below its base a search goes. */
public enum SearchScope {

    BASE_OBJECT(com.unboundid.ldap.sdk.SearchScope.BASE),
    SINGLE_LEVEL(com.unboundid.ldap.sdk.SearchScope.ONE);

    private final com.unboundid.ldap.sdk.SearchScope scope;

    SearchScope(final com.unboundid.ldap.sdk.SearchScope scope) {
        this.scope = scope;
    }

    public com.unboundid.ldap.sdk.SearchScope unboundId() {
        return this.scope;
    }
}

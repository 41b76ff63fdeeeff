/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap.messages;

import java.util.Arrays;
import java.util.List;

/** A reference returned by a search, to be followed elsewhere. */
public final class SearchResultReference {

    private final List<String> uris;

    public SearchResultReference(final com.unboundid.ldap.sdk.SearchResultReference reference) {
        this.uris = Arrays.asList(reference.getReferralURLs());
    }

    public List<String> getUris() {
        return this.uris;
    }
}

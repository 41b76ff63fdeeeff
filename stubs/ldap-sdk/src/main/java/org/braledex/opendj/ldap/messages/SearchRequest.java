/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.controls.SimplePagedResultsControl;

/** A search request: base, scope, filter, attributes and controls. */
public final class SearchRequest {

    private final com.unboundid.ldap.sdk.SearchRequest request;

    SearchRequest(final com.unboundid.ldap.sdk.SearchRequest request) {
        this.request = request;
    }

    public SearchRequest addControl(final SimplePagedResultsControl control) {
        this.request.addControl(control.unboundId());
        return this;
    }

    public com.unboundid.ldap.sdk.SearchRequest unboundId() {
        return this.request;
    }
}

/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap.messages;

import java.util.List;
import java.util.stream.Collectors;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;

/** An entry returned by a search. */
public final class SearchResultEntry {

    private final com.unboundid.ldap.sdk.SearchResultEntry entry;

    public SearchResultEntry(final com.unboundid.ldap.sdk.SearchResultEntry entry) {
        this.entry = entry;
    }

    public Dn getName() {
        return Dn.valueOf(this.entry.getDN());
    }

    /** The attribute of that name, or null when the entry has none. */
    public Attribute getAttribute(final String attributeDescription) {
        final com.unboundid.ldap.sdk.Attribute attribute = this.entry.getAttribute(attributeDescription);
        return attribute == null ? null : new Attribute(attribute);
    }

    /** The attributes of that name, with any options. */
    public Iterable<Attribute> getAllAttributes(final String attributeDescription) {
        final List<com.unboundid.ldap.sdk.Attribute> attributes = this.entry.getAttributesWithOptions(attributeDescription, null);
        return attributes.stream().map(Attribute::new).collect(Collectors.toList());
    }
}

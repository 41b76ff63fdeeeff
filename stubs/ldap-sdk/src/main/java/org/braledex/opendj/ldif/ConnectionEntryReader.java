/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldif;

import com.unboundid.ldap.sdk.SearchResult;

import java.util.ArrayDeque;
import java.util.Deque;

import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.SearchResultReference;

/** Reads the entries, then the references, then the result of a search. */
public final class ConnectionEntryReader implements AutoCloseable {

    private final Deque<Object> responses = new ArrayDeque<>();

    private final SearchResult result;

    public ConnectionEntryReader(final SearchResult result) {
        this.result = result;
        result.getSearchEntries().forEach(entry -> this.responses.add(new SearchResultEntry(entry)));
        result.getSearchReferences().forEach(reference -> this.responses.add(new SearchResultReference(reference)));
    }

    public boolean hasNext() {
        return !this.responses.isEmpty();
    }

    public boolean isEntry() {
        return this.responses.peek() instanceof SearchResultEntry;
    }

    public SearchResultEntry readEntry() {
        return (SearchResultEntry) this.responses.remove();
    }

    public SearchResultReference readReference() {
        return (SearchResultReference) this.responses.remove();
    }

    public Result readResult() {
        return new Result(this.result);
    }

    @Override
    public void close() {
    }
}

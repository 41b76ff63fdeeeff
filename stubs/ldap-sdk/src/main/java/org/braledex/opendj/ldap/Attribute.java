/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap;

import java.util.stream.Stream;

/** The values of one attribute of an entry. */
public final class Attribute {

    private final ByteString[] values;

    public Attribute(final com.unboundid.ldap.sdk.Attribute attribute) {
        this.values = Stream.of(attribute.getValueByteArrays()).map(ByteString::valueOfBytes).toArray(ByteString[]::new);
    }

    public ByteString[] toArray() {
        return this.values.clone();
    }

    public Stream<ByteString> stream() {
        return Stream.of(this.values);
    }
}

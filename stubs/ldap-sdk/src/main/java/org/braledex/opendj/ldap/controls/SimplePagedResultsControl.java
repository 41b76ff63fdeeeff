/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap.controls;

import com.unboundid.asn1.ASN1OctetString;

import org.braledex.opendj.ldap.ByteString;

/** The simple paged results control: a page size on a request, the cookie of the next page on a result. */
public final class SimplePagedResultsControl {

    public static final ControlDecoder<SimplePagedResultsControl> DECODER = result -> {
        final com.unboundid.ldap.sdk.controls.SimplePagedResultsControl control =
                com.unboundid.ldap.sdk.controls.SimplePagedResultsControl.get(result);
        return control == null ? null : new SimplePagedResultsControl(control);
    };

    private final com.unboundid.ldap.sdk.controls.SimplePagedResultsControl control;

    private SimplePagedResultsControl(final com.unboundid.ldap.sdk.controls.SimplePagedResultsControl control) {
        this.control = control;
    }

    public static SimplePagedResultsControl newControl(final boolean isCritical, final int size, final ByteString cookie) {
        return new SimplePagedResultsControl(new com.unboundid.ldap.sdk.controls.SimplePagedResultsControl(
                size, new ASN1OctetString(cookie.toByteArray()), isCritical));
    }

    public ByteString getCookie() {
        return ByteString.valueOfBytes(this.control.getCookie().getValue());
    }

    public com.unboundid.ldap.sdk.controls.SimplePagedResultsControl unboundId() {
        return this.control;
    }
}

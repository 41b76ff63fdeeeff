/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

/** A distinguished name, compared as the directory compares DNs. */
public final class Dn {

    private final DN dn;

    private Dn(final DN dn) {
        this.dn = dn;
    }

    public static Dn valueOf(final String name) {
        try {
            return new Dn(new DN(name));
        } catch (final LDAPException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The parent DN: the empty root DN for a DN of one RDN, null for the root DN. */
    public Dn parent() {
        if (this.dn.isNullDN()) {
            return null;
        }
        final DN parent = this.dn.getParent();
        return new Dn(parent == null ? DN.NULL_DN : parent);
    }

    public boolean isSubordinateOrEqualTo(final String name) {
        return this.dn.isDescendantOf(valueOf(name).dn, true);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Dn && this.dn.equals(((Dn) other).dn);
    }

    @Override
    public int hashCode() {
        return this.dn.hashCode();
    }

    @Override
    public String toString() {
        return this.dn.toString();
    }
}

/*
 * Replacement of the org.braledex.opendj LDAP SDK, which no registry serves: only what
 * GroupLookupUtils calls, handing the work to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.io.IOException;

/** An LDAP operation that failed. */
public class LdapException extends IOException {

    public LdapException(final LDAPException cause) {
        super(cause.getMessage(), cause);
    }

    /** EntryNotFoundException when the entry does not exist, else LdapException. */
    public static LdapException newLdapException(final LDAPException cause) {
        return ResultCode.NO_SUCH_OBJECT.equals(cause.getResultCode())
                ? new EntryNotFoundException(cause) : new LdapException(cause);
    }
}

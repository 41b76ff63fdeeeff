package com.renvozo;

/**
 * The RenvoZo LDAP proxy; GroupLookupUtils logs under its name.
 */
public class RenvoZoProxyLdap {
}

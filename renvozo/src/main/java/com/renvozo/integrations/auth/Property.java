/*
 * Maps each setting of the authenticator to its property-file key, which the authenticator looks
 * up through key().
 */
package com.renvozo.integrations.auth;

/**
 * Configuration keys read by RenvoZoRestAuthenticator. Only SERVICE_ID, CERTIFICATE_PATH and
 * CERTIFICATE_PASSWORD are required.
 */
public enum Property {

    BASE_URL("renvozo.base.url"),
    SERVICE_ID("renvozo.auth.service.id"),
    CERTIFICATE_PATH("renvozo.auth.cert.path"),
    CERTIFICATE_PASSWORD("renvozo.auth.cert.password"),

    PROXY_URI("renvozo.proxy.uri"),
    PROXY_HTTPS("renvozo.proxy.https"),
    /**
     * The host and port together win over PROXY_URI, and PROXY_HTTPS picks the scheme for the URI
     * built from them.
     */
    PROXY_HOST("renvozo.proxy.host"),
    PROXY_PORT("renvozo.proxy.port"),
    PROXY_USER("renvozo.proxy.username"),
    PROXY_PASSWORD("renvozo.proxy.password"),

    POOL_HTTP_MAX_TOTAL("renvozo.pool.http.max.total"),
    POOL_HTTP_DEFAULT_MAX_PER_ROUTE("renvozo.pool.http.default.max.per.route"),
    /**
     * The value is in seconds, defaulting to 30, and is used for both read and connect timeouts.
     */
    CLIENT_HTTP_TIMEOUT("renvozo.client.http.timeout");

    private final String key;

    Property(final String key) {
        this.key = key;
    }

    public String key() {
        return this.key;
    }
}

package com.renvozo.integrations.auth;

import com.renvozo.repackaged.javax.ws.rs.client.Client;
import com.renvozo.repackaged.javax.ws.rs.core.MediaType;
import com.renvozo.repackaged.javax.ws.rs.core.Response;
import com.renvozo.repackaged.org.apache.http.config.Registry;
import com.renvozo.repackaged.org.apache.http.config.RegistryBuilder;
import com.renvozo.repackaged.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.renvozo.repackaged.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.renvozo.repackaged.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.renvozo.repackaged.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.renvozo.repackaged.org.glassfish.jersey.apache.connector.ApacheClientProperties;
import com.renvozo.repackaged.org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import com.renvozo.repackaged.org.glassfish.jersey.client.ClientConfig;
import com.renvozo.repackaged.org.glassfish.jersey.client.ClientProperties;
import com.renvozo.repackaged.org.glassfish.jersey.client.JerseyClientBuilder;
import com.renvozo.repackaged.org.glassfish.jersey.logging.LoggingFeature;
import com.renvozo.repackaged.org.json.simple.JSONObject;
import com.renvozo.repackaged.org.json.simple.parser.JSONParser;
import com.renvozo.repackaged.org.json.simple.parser.ParseException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * This class is a Java implementation of the RenvoZo REST API.
 */
public class RenvoZoRestAuthenticator {

    /** Default logger name. */
    public static final String DEFAULT_LOGGER_NAME = RenvoZoRestAuthenticator.class.getName();

    /** Default RenvoZo base api urls. */
    private static final String RENVOZO_DEFAULT_BASE_URL = "https://api.myinwebo.com/FS";

    /** Default HTTP connections pool total size. */
    private static final String RENVOZO_DEFAULT_POOL_HTTP_MAX_TOTAL = "100";

    /** Default HTTP connections pool size per route. */
    private static final String RENVOZO_DEFAULT_POOL_HTTP_DEFAULT_MAX_PER_ROUTE = "40";

    /** Default HTTP timeout for RenvoZo API calls. */
    private static final String RENVOZO_DEFAULT_CLIENT_HTTP_TIMEOUT = "30";

    /** Logger for http filter. */
    private final Logger filterLogger;

    /** Positive result in authentication. */
    public static final String RESULT_CODE_OK = "OK";

    /** Http protocol. */
    private static final String HTTP = "http";

    /** Https protocol. */
    private static final String HTTPS = "https";

    /** RenvoZo authentication api url. */
    private final String baseUrl;

    /** Jersey rest client config. */
    private final ClientConfig config;

    /** RenvoZo service id. */
    private final Long serviceId;

    /**
     * Constructor.
     * @param properties Authentication settings.
     * @throws Exception When something wrong occurs when initializing the client.
     */
    public RenvoZoRestAuthenticator(final Properties properties) throws Exception {
        this(properties, null);
    }

    /**
     * Constructor.
     * @param properties Authentication settings.
     * @param logger http client logger.
     * @throws Exception When something wrong occurs when initializing the client.
     */
    public RenvoZoRestAuthenticator(final Properties properties,
                                   final Logger logger) throws Exception {

        // Order matters here: the logger is resolved before the client config because
        // LoggingFeature is built from it, and initProxy runs last because it writes into that
        // config.
        Objects.requireNonNull(properties);

        this.baseUrl = properties.getProperty(Property.BASE_URL.key(), RENVOZO_DEFAULT_BASE_URL);
        // serviceId has no default. A missing key throws NullPointerException and a non-numeric
        // value throws NumberFormatException, so construction fails before any connection pool is
        // built. The timeout is given in seconds and applies to both connect and read; the default
        // "30" becomes 30000 ms.
        this.serviceId = Long.parseLong(Objects.requireNonNull(properties.getProperty(Property.SERVICE_ID.key()),
                "'serviceId' cannot be null"));

        // -- Http client Logger.
        this.filterLogger = logger != null ? logger : Logger.getLogger(DEFAULT_LOGGER_NAME);

        // -- Http client timeout.
        final int clientHttpTimeout = (int) TimeUnit.SECONDS.toMillis(Integer.parseInt(
                properties.getProperty(Property.CLIENT_HTTP_TIMEOUT.key(), RENVOZO_DEFAULT_CLIENT_HTTP_TIMEOUT)));

        // -- Rest client config with connection pool.
        this.config = new ClientConfig()
                .register(new LoggingFeature(this.filterLogger))
                .property(ApacheClientProperties.CONNECTION_MANAGER, connectionManager(
                        Objects.requireNonNull(properties.getProperty(Property.CERTIFICATE_PATH.key()),
                                "'p12file' cannot be null"),
                        Objects.requireNonNull(properties.getProperty(Property.CERTIFICATE_PASSWORD.key()),
                                "'p12password' cannot be null"),
                        Integer.parseInt(properties.getProperty(Property.POOL_HTTP_MAX_TOTAL.key(),
                                RENVOZO_DEFAULT_POOL_HTTP_MAX_TOTAL)),
                        Integer.parseInt(properties.getProperty(Property.POOL_HTTP_DEFAULT_MAX_PER_ROUTE.key(),
                                RENVOZO_DEFAULT_POOL_HTTP_DEFAULT_MAX_PER_ROUTE))))
                .property(ApacheClientProperties.CONNECTION_MANAGER_SHARED, true)
                .property(ClientProperties.READ_TIMEOUT, clientHttpTimeout)
                .property(ClientProperties.CONNECT_TIMEOUT, clientHttpTimeout)
                .connectorProvider(new ApacheConnectorProvider());

        // -- Optional Proxy settings.
        this.initProxy(properties);
    }

    /**
     * Authentication with Push Notification.
     * @param login Login value.
     * @param timeout Timeout value.
     * @param unit Timeout units.
     * @return Authentication returning true or false.
     */
    public boolean authorizeByPush(final String login, final long timeout, final TimeUnit unit) {
        // The timeout bounds only the polling phase. sendPush runs first on the calling thread and
        // is limited only by the HTTP connect and read timeouts.
        Objects.requireNonNull(login, "The parameter 'login' cannot be null");
        Objects.requireNonNull(unit, "The parameter 'unit' cannot be null");
        final String sessionId = this.sendPush(login);
        // A null or blank session id means the push was not accepted, so no polling is started.
        if (null == sessionId || "".equals(sessionId.trim())) {
            this.filterLogger.info(String.format("Login by '%s' - failed to send push", login));
            return false;
        }
        // Polling runs on its own thread so that the caller can stop waiting at the timeout while
        // the poll loop is still running.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            // The callable always returns a non-null Boolean, so unboxing here cannot throw. With
            // timeout 60 and SECONDS, the caller gives up after 60 s even if the server still
            // reports waiting.
            final Boolean result = executorService.submit(callablePush(sessionId, login)).get(timeout, unit);
            if (result) {
                this.filterLogger.info(String.format("Login by '%s' - succeeded", login));
                return Boolean.TRUE;
            }
            this.filterLogger.info(String.format("Login by '%s' - unauthorized", login));
            return Boolean.FALSE;
        } catch (final InterruptedException | ExecutionException e) {
            // Interruption and exceptions raised inside the poll both end as a refusal, not as an
            // exception to the caller.
            this.filterLogger.log(Level.SEVERE, String.format("Login by '%s' - failed: unexpected error", login), e);
            return Boolean.FALSE;
        } catch (final TimeoutException te) {
            this.filterLogger.info(String.format("Login by '%s' - failed: exceeded timeout of %d %s", login, timeout, unit));
            return Boolean.FALSE;
        } finally {
            // After a timeout the poll task may still be running. It gets 800 ms to end before
            // shutdownNow interrupts it.
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
            }
        }
    }

    /**
     * Authentication with Token.
     * @param login Login value.
     * @param token Token value.
     * @return Authentication result.
     */
    public Boolean authorize(final String login, final String token) {
        final JSONObject result = this.authenticate(login, token);
        // result is null after a non-2xx status or an unparsable body. Any err value other than
        // "OK" is a refusal.
        if (result != null && RESULT_CODE_OK.equals(result.get("err"))) {
            this.filterLogger.info(String.format("Login by '%s' with token - succeeded", login));
            return Boolean.TRUE;
        }
        this.filterLogger.info(String.format("Login by '%s' with token - unauthorized with result '%s'", login, result));
        return Boolean.FALSE;
    }

    /**
     * Compute the proxy properties.
     * @param properties Parameters values in a Java Properties object.
     */
    private void initProxy(final Properties properties) {
        // PROXY_HTTPS defaults to false, so the built proxy URI uses http unless it is set to
        // "true".
        final String proxyHost = properties.getProperty(Property.PROXY_HOST.key());
        final String proxyPort = properties.getProperty(Property.PROXY_PORT.key());
        final String proxyUser = properties.getProperty(Property.PROXY_USER.key());
        final String proxyPassword = properties.getProperty(Property.PROXY_PASSWORD.key());
        final String proxyUri = properties.getProperty(Property.PROXY_URI.key());
        final boolean https = Boolean.valueOf(properties.getProperty(Property.PROXY_HTTPS.key(), Boolean.FALSE.toString()));
        // Host and port must both be set to take precedence over PROXY_URI. If either is missing,
        // PROXY_URI is used when present.
        if (proxyHost != null && proxyPort != null) {
            final StringBuilder uri = new StringBuilder();
            if (https) {
                uri.append(HTTPS);
            } else {
                uri.append(HTTP);
            }
            uri.append("://").append(proxyHost).append(":").append(proxyPort);
            this.config.property(ClientProperties.PROXY_URI, uri.toString());
            // Proxy credentials are applied only when both user and password are set. One without
            // the other is ignored.
            if (proxyUser != null && proxyPassword != null) {
                this.config.property(ClientProperties.PROXY_USERNAME, proxyUser)
                           .property(ClientProperties.PROXY_PASSWORD, proxyPassword);
            }
        } else if (proxyUri != null) {
            this.config.property(ClientProperties.PROXY_URI, proxyUri);
            if (proxyUser != null && proxyPassword != null) {
                this.config.property(ClientProperties.PROXY_USERNAME, proxyUser)
                           .property(ClientProperties.PROXY_PASSWORD, proxyPassword);
            }
        } else {
            this.filterLogger.info("no proxy configured");
        }
    }

    /**
     * Httpclient connection manager.
     * @param p12file P12 certificate file path.
     * @param p12password P12 certificate password.
     * @param maxTotal Maximum total number of pooled connections.
     * @param defaultMaxPerRoute Maximum number of pooled connections per route.
     * @return Http connection manager object.
     * @throws Exception Exception.
     */
    private PoolingHttpClientConnectionManager connectionManager(final String p12file, final String p12password,
                                                                 final int maxTotal,
                                                                 final int defaultMaxPerRoute) throws Exception {
        // Plain http uses the default socket factory. https uses the PKCS12 client certificate, so
        // every TLS connection in the pool presents it.
        final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register(HTTP, PlainConnectionSocketFactory.getSocketFactory())
                .register(HTTPS, new SSLConnectionSocketFactory(getContext(p12file, p12password))).build();
        final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        // Defaults are 100 in total and 40 per route. Calls all go to baseUrl, so the per-route
        // limit is normally the one reached first.
        connectionManager.setMaxTotal(maxTotal);
        connectionManager.setDefaultMaxPerRoute(defaultMaxPerRoute);
        return connectionManager;
    }

    /**
     * Load the p12 certificate from a file or the classpath.
     * @param certificateFile Certificate path or filename.
     * @return InputStream of the certificate.
     * @throws Exception unknown exception.
     */
    private InputStream getCertificateFile(final String certificateFile) throws Exception {
        // The lookup order is the file system path first, then a resource relative to this class,
        // then the class loader root.
        if (Files.exists(Paths.get(certificateFile))) {
            return Files.newInputStream(Paths.get(certificateFile));
        }
        InputStream inputStream = RenvoZoRestAuthenticator.class.getResourceAsStream(certificateFile);
        if (inputStream == null) {
            inputStream = RenvoZoRestAuthenticator.class.getClassLoader().getResourceAsStream(certificateFile);
        }
        // This returns null when no source matches. getContext passes it to KeyStore.load
        // unchanged.
        return inputStream;
    }

    /**
     * Create SSL context with certificate and password.
     * @param certificateFile file path.
     * @param certPassword password.
     * @return SSL context.
     * @throws Exception Exception.
     */
    private SSLContext getContext(final String certificateFile, final String certPassword) throws Exception {
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // try-with-resources accepts a null resource and skips close for it.
        try (InputStream keyInput = this.getCertificateFile(certificateFile)) {
            keyStore.load(keyInput, certPassword.toCharArray());
            // The same password unlocks the keystore and the private key inside it.
            keyManagerFactory.init(keyStore, certPassword.toCharArray());
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers make the context use the JVM's default trust store for server
            // certificates.
            sslContext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
            return sslContext;
        }
    }

    /**
     * Return the RenvoZo API response checkPush as JSONObject.
     * @param sessionId Session Id.
     * @param login User login.
     * @return The RenvoZo API response checkPush as JSONObject.
     */
    public JSONObject checkPush(final String sessionId, final String login) {
        Objects.requireNonNull(login, "The parameter 'login' cannot be null");
        Objects.requireNonNull(sessionId, "The parameter 'sessionId' cannot be null");
        // A new Client is built per call from the shared config. Because CONNECTION_MANAGER_SHARED
        // is true, closing it leaves the pooled connections open.
        Client client = null;
        try {
            client = JerseyClientBuilder.newClient(this.config);
            final Response response = client.target(this.baseUrl)
                    .queryParam("action", "checkPushResult")
                    .queryParam("serviceId", this.serviceId)
                    .queryParam("userId", login)
                    .queryParam("sessionId", sessionId)
                    .queryParam("format", "json")
                    .request(MediaType.APPLICATION_JSON)
                    .get(Response.class);
            // Null here means a non-2xx status or an unparsable body.
            return getJsonObject(response);
        } finally {
            if (client != null) {
                try {
                    // Failures while closing are swallowed so they cannot replace the result
                    // already returned.
                    client.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Send a push notification through the RenvoZo API.
     * @param login User login.
     * @return The push session id, or null when the push was not accepted.
     */
    public String sendPush(final String login) {
        Objects.requireNonNull(login, "The parameter 'login' cannot be null");
        Client client = null;
        try {
            client = JerseyClientBuilder.newClient(this.config);
            final Response response = client.target(this.baseUrl)
                    .queryParam("action", "pushAuthenticate")
                    .queryParam("serviceId", this.serviceId)
                    .queryParam("userId", login)
                    .queryParam("format", "json")
                    .request(MediaType.APPLICATION_JSON)
                    .get(Response.class);
            // Only an err of "OK" yields a session id. Any other err, an HTTP error, or an
            // unparsable body gives null.
            final JSONObject result = getJsonObject(response);
            if (result != null && RESULT_CODE_OK.equals(result.get("err"))) {
                return String.valueOf(result.get("sessionId"));
            }
            return null;
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Polls the push result while it is still waiting.
     * @param sessionId Session Id.
     * @param login User login.
     * @return Task returning true when the push was accepted.
     */
    private Callable<Boolean> callablePush(final String sessionId, final String login) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JSONObject result = checkPush(sessionId, login);
                // Polling repeats for as long as the server answers "NOK:WAITING". The loop has no
                // limit of its own; it ends when authorizeByPush's shutdownNow interrupts it.
                while (result != null && "NOK:WAITING".equals(result.get("err")) && !Thread.currentThread().isInterrupted()) {
                    result = checkPush(sessionId, login);
                }
                // True only on a final "OK". A null response or any other err code is a refusal.
                return result != null && RESULT_CODE_OK.equals(result.get("err"));
            }
        };
    }

    /**
     * Return the RenvoZo API standard authenticate response with JSONObject.
     * @param login User login.
     * @param token OTP token.
     * @return authentication result as JSONObject.
     */
    public JSONObject authenticate(final String login, final String token) {
        Objects.requireNonNull(login, "The parameter 'login' cannot be null");
        Objects.requireNonNull(token, "The parameter 'token' cannot be null");
        Client client = null;
        try {
            client = JerseyClientBuilder.newClient(this.config);
            final Response response = client.target(this.baseUrl)
                    .queryParam("action", "authenticateExtended")
                    .queryParam("serviceId", this.serviceId)
                    .queryParam("userId", login)
                    .queryParam("token", token)
                    .queryParam("format", "json")
                    .request(MediaType.APPLICATION_JSON)
                    .get(Response.class);
            return getJsonObject(response);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Compute response string to JSONObject.
     * @param response Http response.
     * @return JSONObject.
     */
    private JSONObject getJsonObject(final Response response) {
        try {
            // A missing response or status, or any non-2xx family, is logged with the status code
            // ("UNKNOWN" if absent) and yields null.
            if (response == null || response.getStatusInfo() == null
                    || response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                final String status = response != null && response.getStatusInfo() != null
                        ? String.valueOf(response.getStatusInfo().getStatusCode()) : "UNKNOWN";
                this.filterLogger.severe(String.format("RenvoZo API Error with response status code: %s", status));
                return null;
            }
            try {
                // A top-level JSON value that is not an object makes this cast throw
                // ClassCastException, which is not caught here.
                return JSONObject.class.cast(new JSONParser().parse(response.readEntity(String.class)));
            } catch (final ParseException ignore) {
            }
            return null;
        } finally {
            // The response is closed on every path, including the early returns, so its connection
            // goes back to the pool.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception ignore) {
                }
            }
        }
    }
}

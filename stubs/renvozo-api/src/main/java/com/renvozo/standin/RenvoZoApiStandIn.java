/*
 * Stand-in for the RenvoZo REST API, a sign-in service that is not rebuilt here. It serves, over
 * HTTPS with a required client certificate, the actions that RenvoZoRestAuthenticator calls,
 * answering from a small data file: serviceId, then <login>.token and <login>.push (OK or REFUSED).
 */
package com.renvozo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public final class RenvoZoApiStandIn implements HttpHandler {

    /** Path of the API, as in the client's default base URL. */
    public static final String BASE_PATH = "/FS";

    /** Time after a push at which the user's set answer is given. */
    private static final long PUSH_ANSWER_DELAY_MS = 1000;

    /** Password of the server key store and of the trust store. */
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final Properties data;

    /** Push sessions issued: session id to login and the time its answer is due. */
    private final Map<String, Push> sessions = new ConcurrentHashMap<>();

    private record Push(String login, long due) {
    }

    private RenvoZoApiStandIn(final Properties data) {
        this.data = data;
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free port. */
    public static HttpsServer start(final int port, final Path dataFile) throws Exception {
        final Properties data = new Properties();
        try (InputStream in = Files.newInputStream(dataFile)) {
            data.load(in);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load("/server.p12", "PKCS12"), STORE_PASSWORD);
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load("/truststore.jks", "JKS"));
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(final HttpsParameters params) {
                final SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext(BASE_PATH, new RenvoZoApiStandIn(data));
        server.start();
        return server;
    }

    private static KeyStore load(final String resource, final String type) throws Exception {
        final KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = RenvoZoApiStandIn.class.getResourceAsStream(resource)) {
            store.load(in, STORE_PASSWORD);
        }
        return store;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        for (final String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            final String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        final String login = query.get("userId");
        final boolean knownUser = this.data.getProperty("serviceId", "").equals(query.get("serviceId"))
                && this.data.containsKey(login + ".token");
        final String body;
        switch (String.valueOf(query.get("action"))) {
            case "authenticateExtended":
                body = json(knownUser && this.data.getProperty(login + ".token").equals(query.get("token"))
                        ? "OK" : "NOK:FORBIDDEN");
                break;
            case "pushAuthenticate":
                if (knownUser) {
                    final String sessionId = UUID.randomUUID().toString();
                    this.sessions.put(sessionId, new Push(login, System.currentTimeMillis() + PUSH_ANSWER_DELAY_MS));
                    body = "{\"err\":\"OK\",\"sessionId\":\"" + sessionId + "\"}";
                } else {
                    body = json("NOK:NOUSER");
                }
                break;
            case "checkPushResult":
                final Push push = this.sessions.get(String.valueOf(query.get("sessionId")));
                final String answer = push == null ? null : this.data.getProperty(push.login() + ".push");
                if (push == null || !push.login().equals(login)) {
                    body = json("NOK:SESSION");
                } else if (answer == null || System.currentTimeMillis() < push.due()) {
                    body = json("NOK:WAITING");
                } else {
                    body = json("OK".equals(answer) ? "OK" : "NOK:REFUSED");
                }
                break;
            default:
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(final String err) {
        return "{\"err\":\"" + err + "\"}";
    }

    /** Arguments: port, data file. */
    public static void main(final String... args) throws Exception {
        final HttpsServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("RenvoZo API stand-in on https://localhost:" + server.getAddress().getPort() + BASE_PATH);
    }
}

/*
 * Drives RenvoZoRestAuthenticator over HTTPS with a client certificate. One RenvoZoApiStandIn
 * server is shared by the class, and the timeout test starts a second of its own. Each
 * authenticator is built from a fresh Properties set made by settings. The tests cover one-time
 * passwords, a base path with no API, accepted and refused pushes, a push timeout, missing or
 * non-numeric settings, and calls through a tinyproxy process started with basic-auth credentials.
 * Push results come only after RenvoZoApiStandIn's one-second answer delay.
 */
package com.renvozo.integrations.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.renvozo.standin.RenvoZoApiStandIn;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The authenticator against the RenvoZo API stand-in, as a caller of the library runs it. */
public class RenvoZoRestAuthenticatorTest {

    /**
     * Both paths are relative to the working directory, so the tests must run from a module folder
     * one level below the stubs folder.
     */
    private static final Path DATA = Paths.get("../stubs/renvozo-api/renvozo-data.properties");

    private static final String CERTIFICATE_FILE = "../stubs/renvozo-api/src/main/resources/certificate/certificate.p12";

    private static HttpsServer standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = RenvoZoApiStandIn.start(0, DATA);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop(0);
    }

    /**
     * Builds a new Properties object on each call, so a test can change its copy without affecting
     * the others. The service id "0" must equal serviceId in the data file, or RenvoZoApiStandIn
     * treats every login as unknown.
     */
    private static Properties settings(final HttpsServer server, final String basePath) {
        final Properties properties = new Properties();
        properties.setProperty(Property.BASE_URL.key(), "https://localhost:" + server.getAddress().getPort() + basePath);
        properties.setProperty(Property.SERVICE_ID.key(), "0");
        properties.setProperty(Property.CERTIFICATE_PATH.key(), CERTIFICATE_FILE);
        properties.setProperty(Property.CERTIFICATE_PASSWORD.key(), "CERTIFICATE_PASSWORD");
        return properties;
    }

    @Test
    public void oneTimePassword() throws Exception {
        final RenvoZoRestAuthenticator authenticator = new RenvoZoRestAuthenticator(settings(standIn, RenvoZoApiStandIn.BASE_PATH));
        assertTrue(authenticator.authorize("toto", "123555"));
        assertEquals("OK", authenticator.authenticate("toto", "123555").get("err"));
        // A wrong token gets NOK:FORBIDDEN from the server, which authorize turns into false.
        assertFalse(authenticator.authorize("toto", "999999"));
        assertEquals("NOK:FORBIDDEN", authenticator.authenticate("toto", "999999").get("err"));
    }

    @Test
    public void nonSuccessStatusIsARefusal() throws Exception {
        // No context is registered at /no-such-api, so the HTTP server answers 404. The test
        // expects authenticate to give null for that status.
        final RenvoZoRestAuthenticator authenticator = new RenvoZoRestAuthenticator(settings(standIn, "/no-such-api"));
        assertNull(authenticator.authenticate("toto", "123555"));
        assertFalse(authenticator.authorize("toto", "123555"));
    }

    @Test
    public void push() throws Exception {
        final RenvoZoRestAuthenticator authenticator = new RenvoZoRestAuthenticator(settings(standIn, RenvoZoApiStandIn.BASE_PATH));
        // The server gives a push answer only one second after the push, so the 10-second limit
        // leaves room for polling.
        assertTrue(authenticator.authorizeByPush("toto", 10, TimeUnit.SECONDS));
        assertFalse(authenticator.authorizeByPush("refuser", 10, TimeUnit.SECONDS));
        // An unknown user's push is not accepted: no session id, so nothing is polled.
        assertNull(authenticator.sendPush("nobody"));
        assertFalse(authenticator.authorizeByPush("nobody", 10, TimeUnit.SECONDS));
    }

    @Test
    public void pushTimesOutWhileWaiting() throws Exception {
        // A stand-in of its own: the poll loop goes on after the timeout and ends when it is stopped.
        final HttpsServer waiting = RenvoZoApiStandIn.start(0, DATA);
        try {
            final long start = System.nanoTime();
            // The assertion on the next line holds only if authorizeByPush waits out the full 2
            // seconds. It does here because the server keeps answering NOK:WAITING for a known
            // login that has no .push value.
            assertFalse(new RenvoZoRestAuthenticator(settings(waiting, RenvoZoApiStandIn.BASE_PATH)).authorizeByPush("waiter", 2, TimeUnit.SECONDS));
            // nanoTime is monotonic, so changes to the system clock cannot shorten the measured
            // wait.
            assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(2));
        } finally {
            waiting.stop(0);
        }
    }

    @Test
    public void settings() throws Exception {
        // The client certificate from the classpath, when no such file exists.
        final Properties fromClasspath = settings(standIn, RenvoZoApiStandIn.BASE_PATH);
        fromClasspath.setProperty(Property.CERTIFICATE_PATH.key(), "certificate/certificate.p12");
        assertTrue(new RenvoZoRestAuthenticator(fromClasspath).authorize("toto", "123555"));

        // Each pass removes one required setting from a new Properties set and expects the
        // constructor to throw NullPointerException.
        for (final Property required : new Property[] {Property.SERVICE_ID, Property.CERTIFICATE_PATH, Property.CERTIFICATE_PASSWORD}) {
            final Properties missing = settings(standIn, RenvoZoApiStandIn.BASE_PATH);
            missing.remove(required.key());
            assertThrows(NullPointerException.class, () -> new RenvoZoRestAuthenticator(missing));
        }
        final Properties nonNumeric = settings(standIn, RenvoZoApiStandIn.BASE_PATH);
        nonNumeric.setProperty(Property.SERVICE_ID.key(), "service");
        // The service id must parse as a number, so "service" fails inside the constructor.
        assertThrows(NumberFormatException.class, () -> new RenvoZoRestAuthenticator(nonNumeric));
    }

    @Test
    public void proxy() throws Exception {
        final int port;
        // Opening a socket on port 0 borrows a free port number. It is closed right away so that
        // tinyproxy can bind to that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final File config = new File("target/tinyproxy.conf");
        // The proxy listens on loopback only and requires basic auth. Its user and password must
        // match the PROXY_USER and PROXY_PASSWORD values set below.
        Files.writeString(config.toPath(), "Port " + port + "\nListen 127.0.0.1\nTimeout 60\nBasicAuth user secret\n"
                + "User nobody\nGroup nogroup\n");
        // -d keeps tinyproxy in the foreground, so the Process stays attached and destroy below
        // stops it. Its output goes to target/tinyproxy.log, and the tinyproxy command must be on
        // the PATH.
        final Process tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/tinyproxy.log")).start();
        try {
            // Tries to connect up to 51 times, 100 ms apart (about 5 s in all), and rethrows the
            // last failure if the proxy never accepts.
            for (int tries = 0; ; tries++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (final IOException notYet) {
                    if (tries == 50) {
                        throw notYet;
                    }
                    Thread.sleep(100);
                }
            }
            // Names the proxy by host and port. byUri below names it by a single URI instead, with
            // the same credentials.
            final Properties byHost = settings(standIn, RenvoZoApiStandIn.BASE_PATH);
            byHost.setProperty(Property.PROXY_HOST.key(), "127.0.0.1");
            byHost.setProperty(Property.PROXY_PORT.key(), String.valueOf(port));
            // The proxy asks for credentials: without them, it answers 407 and the call goes no further.
            assertFalse(new RenvoZoRestAuthenticator(byHost).authorize("toto", "123555"));
            byHost.setProperty(Property.PROXY_USER.key(), "user");
            byHost.setProperty(Property.PROXY_PASSWORD.key(), "secret");
            assertTrue(new RenvoZoRestAuthenticator(byHost).authorize("toto", "123555"));

            final Properties byUri = settings(standIn, RenvoZoApiStandIn.BASE_PATH);
            byUri.setProperty(Property.PROXY_URI.key(), "http://127.0.0.1:" + port);
            byUri.setProperty(Property.PROXY_USER.key(), "user");
            byUri.setProperty(Property.PROXY_PASSWORD.key(), "secret");
            assertTrue(new RenvoZoRestAuthenticator(byUri).authorize("toto", "123555"));
        } finally {
            // Runs in finally so the proxy process does not outlive a failed assertion.
            tinyproxy.destroy();
        }
    }
}

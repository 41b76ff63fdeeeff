/*
 * Starts RenvoZoApiStandIn on a free port, gives RenvoZoTest.main its HTTPS base URL through a
 * system property, captures what main prints and checks that the output is exactly {"err":"OK"}.
 */
package org.braledex.openam.renvozo.test;

import static org.junit.Assert.assertEquals;

import com.renvozo.integrations.auth.Property;
import com.renvozo.standin.RenvoZoApiStandIn;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.Test;

/** The manual runner, pointed at the RenvoZo API stand-in by -Drenvozo.base.url as its README run is. */
public class RenvoZoRunnerTest {

    @Test
    public void printsTheApiAnswer() throws Exception {
        final HttpsServer standIn = RenvoZoApiStandIn.start(0, Paths.get("../stubs/renvozo-api/renvozo-data.properties"));
        System.setProperty(Property.BASE_URL.key(),
                "https://localhost:" + standIn.getAddress().getPort() + RenvoZoApiStandIn.BASE_PATH);
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush sends each println straight into the buffer, so the text is complete when it
        // is read after System.out is restored.
        System.setOut(new PrintStream(printed, true));
        try {
            RenvoZoTest.main();
        } finally {
            System.setOut(out);
            standIn.stop(0);
        }
        // trim drops the line separator that println adds after the JSON.
        assertEquals("{\"err\":\"OK\"}", printed.toString().trim());
    }
}

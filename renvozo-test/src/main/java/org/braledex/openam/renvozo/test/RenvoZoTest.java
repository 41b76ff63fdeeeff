/*
 * Runs one authentication call through the RenvoZo REST authenticator with fixed service,
 * certificate and credential values, and prints the JSON result to standard output.
 */
package org.braledex.openam.renvozo.test;

import com.renvozo.integrations.auth.Property;
import com.renvozo.integrations.auth.RenvoZoRestAuthenticator;
import com.renvozo.repackaged.org.json.simple.JSONObject;

import java.util.Properties;

public final class RenvoZoTest {

    public static void main(String... args) throws Exception {
        // service id, client certificate and certificate password
        // (-D settings given to the JVM, such as renvozo.base.url, apply too)
        final Properties properties = new Properties(System.getProperties());
        // Values set here shadow any same-named JVM setting, because the system properties serve
        // only as defaults and are left unchanged.
        properties.setProperty(Property.SERVICE_ID.key(), "0");
        properties.setProperty(Property.CERTIFICATE_PATH.key(), "certificate/certificate.p12");
        properties.setProperty(Property.CERTIFICATE_PASSWORD.key(), "CERTIFICATE_PASSWORD");
        final RenvoZoRestAuthenticator authenticator = new RenvoZoRestAuthenticator(properties);
        final String login = "toto";
        final String otp = "123555";
        // Any exception thrown here propagates out of main.
        final JSONObject result = authenticator.authenticate(login, otp);
        System.out.println(result.toJSONString());
    }

}

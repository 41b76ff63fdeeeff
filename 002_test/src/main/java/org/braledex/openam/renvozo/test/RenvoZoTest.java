package org.braledex.openam.renvozo.test;

import com.renvozo.repackaged.json.simple.JSONObject;

import org.braledex.openam.renvozo.RenvoZoRestAuthenticator;

/**
 * Manual runner that authenticates one fixed login and OTP and prints the returned JSON.
 */
public final class RenvoZoTest {

    public static void main(String... args) throws Exception {
        // service id, client certificate and certificate password
        final RenvoZoRestAuthenticator authenticator = new RenvoZoRestAuthenticator(0L, "certificate/certificate.p12", "CERTIFICATE_PASSWORD");
        final String login = "toto";
        final String otp = "123555";
        // Exceptions from authenticate are not caught; main rethrows them.
        final JSONObject result = authenticator.authenticate(login, otp);
        System.out.println(result.toJSONString());
    }

}

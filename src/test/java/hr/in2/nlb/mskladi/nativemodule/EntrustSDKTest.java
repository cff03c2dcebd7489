/*
 * Drives the native SDK module through ReactHost by module and method name, against a token server
 * on a free port, and reads the first element of the array each call returns. setUp points the
 * static registration URL at the server before the host is built, so registration reaches it. The
 * tests cover the identity's life from registration through PIN, OTP and deletion, and the refusal
 * of bad or unknown codes.
 */
package hr.in2.nlb.mskladi.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hr.in2.nlb.mskladi.example.ReactHost;
import hr.in2.nlb.mskladi.security.SecurityConstants;
import hr.in2.nlb.mskladi.stubs.TokenServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntrustSDKTest {

    private final TokenServerStub stub = new TokenServerStub();
    private ReactHost host;

    @Before
    public void setUp() throws Exception {
        stub.start(0);
        // A static field, so it is set before ReactHost is created.
        SecurityConstants.eigRegistrationUrl = stub.baseUrl();
        host = new ReactHost();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private Object register(String serialNumber, String activationCode) throws Exception {
        return host.call("EntrustSDK", "registerOnline", serialNumber, activationCode)[0];
    }

    @Test
    public void registeredTokenGivesOtpsUntilDeleted() throws Exception {
        TokenServerStub.Issued token = stub.issue(false);
        // After registration the state is loaded_nopin until a PIN is saved, and then
        // loaded_valid.
        assertEquals("identity_registered", register(token.serialNumber, token.activationCode));
        assertEquals("loaded_nopin", host.call("EntrustSDK", "identityCheck")[0]);
        host.call("PinManager", "setNewPin", "1234");
        assertEquals("loaded_valid", host.call("EntrustSDK", "identityCheck")[0]);

        // getOtp returns a JSON string with the serial number and the OTP, which the server must
        // accept for that token.
        JSONObject otp = new JSONObject((String) host.call("EntrustSDK", "getOtp")[0]);
        assertEquals(token.serialNumber, otp.getString("serialNumber"));
        assertTrue(stub.checkOtp(token.serialNumber, otp.getString("otp")));

        // Deleting the identity also removes the saved PIN, so checkPin gives no_pin.
        host.call("EntrustSDK", "deleteIdentity");
        assertEquals("no_id_saved", host.call("EntrustSDK", "identityCheck")[0]);
        assertEquals("no_pin", host.call("PinManager", "checkPin", "1234")[0]);
    }

    @Test
    public void badCodesAndUnknownTokensAreRefused() throws Exception {
        TokenServerStub.Issued token = stub.issue(false);
        TokenServerStub.Issued other = stub.issue(false);
        // A changed last digit is refused locally with a message that names the bad field and then
        // goes on.
        assertTrue(((String) register(lastDigitChanged(token.serialNumber), token.activationCode)).startsWith("Error registering online, Serial code not valid, "));
        assertTrue(((String) register(token.serialNumber, lastDigitChanged(token.activationCode))).startsWith("Error registering online, Activation code not valid, "));
        // good check digits, but a serial number the server never issued, or another token's activation code
        assertEquals("Error registering online, Unauthorized.", register("0000000000", token.activationCode));
        assertEquals("Error registering online, Unauthorized.", register(token.serialNumber, other.activationCode));
        // refused at the newest API version first, then unauthorized at one the server takes
        stub.acceptApiVersions("3", "4");
        // Even after the version fallback, the final message is the same Unauthorized one.
        assertEquals("Error registering online, Unauthorized.", register(token.serialNumber, other.activationCode));
        // None of the refused attempts saved an identity.
        assertEquals("no_id_saved", host.call("EntrustSDK", "identityCheck")[0]);
    }

    /**
     * Steps the last digit up and wraps 9 to 0, e.g. "12345" becomes "12346" and "12349" becomes
     * "12340".
     */
    private static String lastDigitChanged(String code) {
        int last = code.length() - 1;
        return code.substring(0, last) + (code.charAt(last) == '9' ? '0' : (char) (code.charAt(last) + 1));
    }
}

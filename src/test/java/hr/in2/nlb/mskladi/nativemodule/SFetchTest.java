/*
 * Exercises the SFetch module's HTTPS calls against a bank API that demands client certificates
 * and checks login secrets with the token server. Both servers start on free ports before each
 * test, and the static registration URL is pointed at the token server, then restored in tearDown.
 * A success gives one JSON string with statusCode, headers and body; a failure gives two values, a
 * code and a message.
 */
package hr.in2.nlb.mskladi.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import hr.in2.nlb.mskladi.example.ReactHost;
import hr.in2.nlb.mskladi.security.SecurityConstants;
import hr.in2.nlb.mskladi.stubs.BankApiStub;
import hr.in2.nlb.mskladi.stubs.TokenServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SFetchTest {

    /**
     * Request headers are handed to the module as a JSON string.
     */
    private static final String HEADERS = "{\"Content-Type\":\"application/json\",\"X-Channel\":\"mobile\"}";

    private final TokenServerStub tokens = new TokenServerStub();
    private final BankApiStub bank = new BankApiStub(tokens);
    /**
     * Holds the static URL from before the test so tearDown can put it back.
     */
    private final String registrationUrl = SecurityConstants.eigRegistrationUrl;
    private ReactHost host;

    @Before
    public void setUp() throws Exception {
        tokens.start(0);
        bank.start(0);
        SecurityConstants.eigRegistrationUrl = tokens.baseUrl();
        host = new ReactHost();
    }

    @After
    public void tearDown() {
        bank.stop();
        tokens.stop();
        SecurityConstants.eigRegistrationUrl = registrationUrl;
    }

    private JsonObject fetch(String method, Object... args) throws Exception {
        Object[] result = host.call("SFetch", method, args);
        // A success result has exactly one element; a failure has two and fails here.
        assertEquals(1, result.length);
        return JsonParser.parseString((String) result[0]).getAsJsonObject();
    }

    @Test
    public void sendRequestGivesStatusHeadersAndBody() throws Exception {
        JsonObject echo = fetch("sendRequest", bank.baseUrl() + BankApiStub.ECHO_PATH, HEADERS, "{\"amount\":12.5,\"to\":\"HR12\"}");
        assertEquals(200, echo.get("statusCode").getAsInt());
        assertTrue(echo.getAsJsonObject("headers").toString().contains("application/json; charset=utf-8"));
        JsonObject body = echo.getAsJsonObject("body");
        assertEquals(12.5, body.getAsJsonObject("json").get("amount").getAsDouble(), 0);
        // The server keeps header names with only the first letter upper case, so X-Channel comes
        // back as X-channel.
        assertEquals("mobile", body.getAsJsonObject("headers").get("X-channel").getAsString());

        // A 404 without a body leaves out the body key entirely.
        JsonObject missing = fetch("sendRequest", bank.baseUrl() + "/nowhere", HEADERS, "{}");
        assertEquals(404, missing.get("statusCode").getAsInt());
        assertFalse(missing.has("body"));
    }

    @Test
    public void headerValueWithQuotesStaysJson() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Quotes and a backslash in a header value must be escaped in the module's JSON, or
            // parsing it would fail or change the value.
            exchange.getResponseHeaders().set("ETag", "W/\"v1\\2\"");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            JsonObject answer = fetch("sendRequest", "http://127.0.0.1:" + server.getAddress().getPort() + "/", HEADERS, "{}");
            assertEquals("W/\"v1\\2\"", answer.getAsJsonObject("headers").get("Etag").getAsString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void awsLoginSendsTheTokensOtp() throws Exception {
        String login = bank.baseUrl() + BankApiStub.LOGIN_PATH;
        // no identity saved: the login is refused and the errorCode of the 500 body is the status
        assertEquals(BankApiStub.LOGIN_FAILED, fetch("awsLogin", login, HEADERS, null, "device").get("statusCode").getAsInt());

        TokenServerStub.Issued issued = tokens.issue(false);
        // Once registered, awsLogin sends the token's serial number and OTP, and the bank answers
        // 200 with that identifier.
        assertEquals("identity_registered", host.call("EntrustSDK", "registerOnline", issued.serialNumber, issued.activationCode)[0]);
        JsonObject ok = fetch("awsLogin", login, HEADERS, null, "device");
        assertEquals(200, ok.get("statusCode").getAsInt());
        assertEquals(issued.serialNumber, ok.getAsJsonObject("body").get("identifier").getAsString());

        String otp = EntrustEncoding.generateOTP(host.context);
        // Steps the last OTP digit up by one and wraps 9 to 0, e.g. ...47 becomes ...48 and ...49
        // becomes ...40.
        String wrong = otp.substring(0, otp.length() - 1) + (char) ('0' + (otp.charAt(otp.length() - 1) - '0' + 1) % 10);
        // Posted straight through sendRequest, the wrong secret is refused, and the errorCode of
        // the 500 body is reported as the status.
        JsonObject refused = fetch("sendRequest", login, HEADERS,
                "{\"identifier\":\"" + issued.serialNumber + "\",\"secret\":\"" + wrong + "\"}");
        assertEquals(BankApiStub.LOGIN_FAILED, refused.get("statusCode").getAsInt());
    }

    @Test
    public void failuresGoToTheErrorCallback() throws Exception {
        // The socket is closed as soon as its free port is read, so nothing listens there and the
        // connection fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Object[] closed = host.call("SFetch", "sendRequest", "https://127.0.0.1:" + closedPort + "/echo", HEADERS, "{}");
        // The error callback gets 1 and a message.
        assertEquals(1, closed[0]);
        assertNotNull(closed[1]);

        // a server whose certificate the pinned CA did not issue
        BankApiStub other = new BankApiStub(tokens, new File("stubs/pki/other-server.p12"));
        other.start(0);
        try {
            Object[] refused = host.call("SFetch", "sendRequest", other.baseUrl() + BankApiStub.ECHO_PATH, HEADERS, "{}");
            assertEquals(1, refused[0]);
            // The JDK's certificate path check fails; the message is also given as the assertion
            // text to show what failed.
            assertTrue(String.valueOf(refused[1]), String.valueOf(refused[1]).contains("certification path"));
        } finally {
            other.stop();
        }
    }
}

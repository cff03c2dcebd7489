/*
 * Exercises TransactionProvider against a token server run in-process on a free port, started
 * before each test and stopped after it. It covers activation, polling and answering transactions,
 * notify status, the configuration file, server time checks, API version fallback, HTTPS and
 * face-recognition licensing. setUp initializes PlatformDelegate with the Robolectric application
 * and an application id, takes its communication callback, then starts the server and builds the
 * provider on the server's base URL. The transaction and notify tests issue and activate a token
 * first, so the server already knows the identity under test.
 */
package com.solrator.identityGuard.mobile.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import com.facephi.sdk.matcher.MatcherLicenseManager;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import com.sun.net.httpserver.HttpServer;

import hr.in2.nlb.mskladi.stubs.TokenServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Conscrypt is switched off, so TLS comes from the JDK providers, among them the SunJSSE provider
 * the HTTPS test asks for by name.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TransactionProviderTest {

    /**
     * JUnit 4 makes a new instance of the test class for each test method, so every test gets its
     * own server and its own issued tokens.
     */
    private final TokenServerStub stub = new TokenServerStub();
    private TransactionProvider provider;
    private CommCallback cb;

    @Before
    public void setUp() throws Exception {
        PlatformDelegate.initialize(RuntimeEnvironment.getApplication());
        PlatformDelegate.setApplicationId("test");
        cb = PlatformDelegate.getCommCallback();
        // Port 0 lets the system pick a free port; baseUrl reports that port, so the provider can
        // be built only after start.
        stub.start(0);
        provider = new TransactionProvider(RuntimeEnvironment.getApplication(), stub.baseUrl());
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Activates an issued token by its registration password and serial number, with the same name
     * and flag values in every test.
     */
    private Identity activate(TokenServerStub.Issued token) throws Exception {
        return provider.createIdentityUsingRegPassword(cb, token.registrationPassword, token.serialNumber, "me", false, true, true, true);
    }

    @Test
    public void activatesWithRegistrationPasswordOnly() throws Exception {
        TokenServerStub.Issued token = stub.issue(false);
        // A wrong password fails with the message UNAUTHORIZED, and the same token still activates
        // afterwards with the right one.
        assertEquals("UNAUTHORIZED", assertThrows(IdentityGuardMobileException.class, () -> provider.createIdentityUsingRegPassword(
                cb, "wrong-password", token.serialNumber, "me", false, true, true, true)).getMessage());
        Identity identity = activate(token);
        assertTrue(identity.isRegisteredForTransactions());
        // Activation by password alone leaves no registration code, yet the identity is registered
        // for transactions and its OTP checks on the server.
        assertNull(identity.getRegistrationCode());
        assertTrue(stub.checkOtp(token.serialNumber, identity.getOTP()));
    }

    @Test
    public void queuedTransactionIsPolledFetchedAndAnswered() throws Exception {
        TokenServerStub.Issued token = stub.issue(false);
        Identity identity = activate(token);
        // Nothing is queued yet, so polling gives null.
        assertNull(provider.poll(cb, identity));
        // a refused fetch (another token's transaction) leaves later calls on a version the server takes
        String othersTxnId = stub.queueTransaction(stub.issue(false).serialNumber, "Other", "amount", "1 EUR");
        // The refused fetch gives a transaction without a summary rather than an exception.
        assertNull(provider.fetchTransaction(cb, identity, othersTxnId).getSummary());
        // Details are given as name and value pairs; the colon and spaces in the values must come
        // back unchanged.
        String txnId = stub.queueTransaction(token.serialNumber, "Payment", "amount", "12:30 EUR", "to", "HR12 3456");

        Transaction txn = provider.poll(cb, identity);
        assertEquals(txnId, txn.getTransactionId());
        assertEquals("Payment", txn.getSummary());
        assertEquals("12:30 EUR", txn.getDetails()[0].getValue());
        assertEquals("HR12 3456", txn.getDetails()[1].getValue());
        txn.setTransactionResponse(TransactionResponse.CONFIRM);
        // The confirmation code is computed over the transaction as it is now, before a detail is
        // changed below.
        String code = TransactionProvider.getConfirmationCode(identity, txn);

        // Changing the amount and computing a code over the changed content is refused, and the
        // server records no answer.
        txn.getDetails()[0].setValue("99:00 EUR");
        assertFalse(provider.authenticateTransaction(cb, identity, txn, TransactionProvider.getConfirmationCode(identity, txn)));
        assertNull(stub.answer(txnId));
        // The code taken before the change is accepted and stored as CONFIRM, and the answered
        // transaction no longer comes back on poll.
        assertTrue(provider.authenticateTransaction(cb, identity, txn, code));
        assertEquals("CONFIRM", stub.answer(txnId));
        assertNull(provider.poll(cb, identity));
    }

    @Test
    public void changesNotifyStatus() throws Exception {
        TokenServerStub.Issued token = stub.issue(false);
        Identity identity = activate(token);
        // The change must reach both the identity object and the server's record for this serial
        // number.
        assertTrue(provider.changeNotifyStatus(cb, identity, true, true, null));
        assertTrue(identity.isRegisteredForNotifications());
        assertTrue(stub.notifyEnabled(token.serialNumber));
    }

    @Test
    public void fetchesConfigurationFile() throws Exception {
        ConfigFile config = provider.fetchConfigurationFile(cb);
        assertEquals(TokenServerStub.CONFIG_NAME, config.getName());
        // The provider gives the colour with a "#" in front of the value the server holds.
        assertEquals("#" + TokenServerStub.CONFIG_COLOR, config.getColor());
        assertEquals(stub.baseUrl(), config.getTransactionURL());
        assertArrayEquals(stub.logo("small"), config.getSmallGraphic());
        assertArrayEquals(stub.logo("xlarge"), config.getXLargeGraphic());
    }

    @Test
    public void checksDeviceTimeAgainstServer() throws Exception {
        // The server time must be within 5000 ms of the local clock.
        assertTrue(Math.abs(provider.getServerTime(cb).getTime() - System.currentTimeMillis()) < 5000);
        // With the clocks in step a window of 30 passes and no error message is kept; the message
        // is static, so it is read through the class.
        assertTrue(provider.validateDeviceTimeAgainstServerWithWindow(cb, 30));
        assertNull(TransactionProvider.getTimeSyncErrorMessage());
        // Shifting the server clock by 120, four times the window, makes the check fail and leaves
        // a message that starts with "Server time: ".
        stub.setClockOffset(120);
        assertFalse(provider.validateDeviceTimeAgainstServerWithWindow(cb, 30));
        assertTrue(TransactionProvider.getTimeSyncErrorMessage().startsWith("Server time: "));
    }

    @Test
    public void errorAnswerWithoutBodyGivesNoData() throws Exception {
        // A bare server on a free port that answers every request with 400; a length of -1 sends
        // no body at all.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        empty.start();
        try {
            assertNotNull(provider.getServerTime(cb)); // a 200 answer with a body comes first
            CommRequest request = new CommRequest();
            request.setURL("http://127.0.0.1:" + empty.getAddress().getPort() + "/txnpoll");
            // The request is built by hand and sent straight to the bare server through the
            // callback, which must return a response with null data.
            assertNull(cb.get(request).getData());
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void fallsBackToAnApiVersionTheServerTakes() throws Exception {
        // The server now takes only versions 3 and 4; with fallback off, the call at the
        // provider's default version fails and gives null.
        stub.acceptApiVersions("3", "4");
        PlatformDelegate.setAutoApiVersionFallback(false);
        try {
            assertNull(provider.getServerTime(cb));
            // With fallback on, the provider retries with a version the server takes and gets the
            // time.
            PlatformDelegate.setAutoApiVersionFallback(true);
            assertNotNull(provider.getServerTime(cb));
            PlatformDelegate.setAutoApiVersionFallback(false);
            // the negotiated version 4 is kept for this server
            assertNotNull(provider.getServerTime(cb));
        } finally {
            // Fallback is static PlatformDelegate state, so it is switched back on even if an
            // assertion fails, or later tests would run without it.
            PlatformDelegate.setAutoApiVersionFallback(true);
        }
    }

    @Test
    public void talksHttpsThroughSecureSocketFactory() throws Exception {
        // An empty key store trusting only the CA certificate from src/main/assets, so the HTTPS
        // server's certificate must be issued by that CA.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (FileInputStream in = new FileInputStream("src/main/assets/NLBSubCA.cer")) {
            trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(null, tmf.getTrustManagers(), null);
        // The default HTTPS socket factory is JVM-wide; the old one is kept and put back in
        // finally so other tests are unaffected.
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            // A separate provider on the server's HTTPS URL runs the time check over TLS with the
            // trust store built above.
            assertTrue(new TransactionProvider(RuntimeEnvironment.getApplication(), stub.httpsBaseUrl())
                    .validateDeviceTimeAgainstServerWithWindow(cb, 30));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        }
    }

    @Test
    public void faceRecognitionLicenseOnlyWithALicensedToken() throws Exception {
        // Both identities carry only a serial number and are never activated; one token is issued
        // with a face-recognition licence, the other without.
        Identity unlicensed = new Identity();
        unlicensed.setSerialNumber(stub.issue(false).serialNumber);
        Identity licensed = new Identity();
        licensed.setSerialNumber(stub.issue(true).serialNumber);
        // A list holding only the unlicensed token throws, and no licence manager is set.
        assertThrows(IdentityGuardMobileException.class, () -> PlatformDelegate.initializeFaceRecognitionLicense(stub.baseUrl(), Arrays.asList(unlicensed), RuntimeEnvironment.getApplication()));
        assertNull(PlatformDelegate.getFacephiMatcherLicenseManager());

        // With both tokens, only the licensed one is marked, both come back in the list, and a
        // matcher licence manager is in place.
        List updated = PlatformDelegate.initializeFaceRecognitionLicense(stub.baseUrl(), Arrays.asList(unlicensed, licensed), RuntimeEnvironment.getApplication());
        assertTrue(licensed.isFaceRecognitionLicensed());
        assertFalse(unlicensed.isFaceRecognitionLicensed());
        assertEquals(2, updated.size());
        assertTrue(PlatformDelegate.getFacephiMatcherLicenseManager() instanceof MatcherLicenseManager);
    }
}

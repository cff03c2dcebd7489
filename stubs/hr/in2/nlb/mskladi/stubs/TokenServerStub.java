/*
 * Serves txnpoll, config.json and logo requests through one handler that both listeners share; the
 * only difference between them is the base URL written into config.json, and all token, instance
 * and transaction state is read and changed only under the object's lock. A token enters the
 * tokens map through issue and gains its seed through enroll, after enrollbegin has handed out its
 * activation code. Each enroll maps one "deviceid/instanceid" key to the token and drops any
 * earlier key for it. Apart from gettime, getlicensekeys, enrollbegin and enroll, every command
 * needs that registered key, and fetch, authenticate and changenotifyend also check HMAC or OCRA
 * values made with the seed. An unknown command is refused before the API version is checked, and
 * every txnpoll refusal carries the accepted versions. start must run before the URL getters, and
 * changenotifybegin before changenotifyend.
 */
package hr.in2.nlb.mskladi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrator.identityGuard.mobile.client.ActivationCode;
import com.solrator.identityGuard.mobile.client.ActivationCodes;
import com.solrator.identityGuard.mobile.client.Base64Codec;
import com.solrator.identityGuard.mobile.client.GeneratedCode;
import com.solrator.identityGuard.mobile.client.OtpGenerator;
import com.solrator.identityGuard.mobile.client.crypto.RandomGeneratorIntf;
import com.solrator.identityGuard.mobile.client.otp.OcraCalculator;
import com.solrator.identityGuard.mobile.client.otp.OtpDigitsHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the soft-token server the SDK registers tokens with and polls for transactions
 * (SecurityConstants.eigRegistrationUrl), which can't be had here. Written from what the SDK's
 * TransactionProvider, SdkHelpers, ConfigFile, FaceRecognitionManager and DefaultCommCallback send
 * and read: form-encoded POSTs with a "cmd" to {@code <base>/txnpoll} answered with JSON holding a
 * "status", {@code <base>/config.json} and the logos it names.
 *
 * It listens on 127.0.0.1 over plain HTTP and over HTTPS (the stand-in PKI's server certificate,
 * stubs/pki/server.p12). It issues tokens and keeps their state in memory: a registration code is
 * accepted only when remade from its own nonce with the token's activation code gives the same
 * code, and the seed so derived then checks OTPs, the "authtoken" HMAC of fetches and the OCRA
 * responses of transactions and notification changes.
 */
public class TokenServerStub {

    public static final String CONTEXT = "/igst";
    public static final String KEY_STORE = "stubs/pki/server.p12";
    public static final String KEY_STORE_PASSWORD = "stand-in";
    /** The name and colour config.json gives, and the logo sizes it names. */
    public static final String CONFIG_NAME = "Soft token stand-in";
    public static final String CONFIG_COLOR = "1f6f4a";
    public static final List<String> LOGO_SIZES = Arrays.asList("small", "medium", "large", "xlarge");

    /** A token as handed to its user. */
    public static final class Issued {
        public final String serialNumber;
        public final String activationCode;
        public final String registrationPassword;
        public final boolean faceLicensed;

        Issued(String serialNumber, String activationCode, String registrationPassword, boolean faceLicensed) {
            this.serialNumber = serialNumber;
            this.activationCode = activationCode;
            this.registrationPassword = registrationPassword;
            this.faceLicensed = faceLicensed;
        }
    }

    private static final class Token {
        final Issued issued;
        final int otpLength;
        /** Set when the token is activated with its registration code. */
        byte[] seed;
        boolean notifyEnabled;
        /** The transaction id handed out by changenotifybegin, until changenotifyend confirms it. */
        String changeTxnId;

        Token(Issued issued, int otpLength) {
            this.issued = issued;
            this.otpLength = otpLength;
        }
    }

    private static final class Txn {
        final String id;
        final Token token;
        final String summary;
        final String[] details;
        String answer;

        Txn(String id, Token token, String summary, String[] details) {
            this.id = id;
            this.token = token;
            this.summary = summary;
            this.details = details;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Token> tokens = new HashMap<>();
    /** Registered instances: "deviceid/instanceid" to token. */
    private final Map<String, Token> instances = new HashMap<>();
    private final Map<String, Txn> txns = new LinkedHashMap<>();
    private final Map<String, byte[]> logos = new HashMap<>();
    private List<String> apiVersions = Arrays.asList("1", "2", "3", "4", "5");
    private long clockOffsetMillis;
    private HttpServer http;
    private HttpsServer https;

    public synchronized void start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int i = 0; i < LOGO_SIZES.size(); i++) {
            logos.put(LOGO_SIZES.get(i), png(16 << i));
        }
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext(CONTEXT, exchange -> handle(exchange, baseUrl()));
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        https.createContext(CONTEXT, exchange -> handle(exchange, httpsBaseUrl()));
        http.start();
        https.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
        }
    }

    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXT;
    }

    public synchronized String httpsBaseUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + CONTEXT;
    }

    /** Issues a token: serial number and activation code with good check digits, a registration password. */
    public synchronized Issued issue(boolean faceLicensed) {
        String serial;
        do {
            serial = withCheckDigit(Math.floorMod(random.nextLong(), 1000000000L), 9);
        } while (tokens.containsKey(serial));
        String activationCode = withCheckDigit(Math.floorMod(random.nextLong(), 1000000000000000L), 15);
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        Issued issued = new Issued(serial, activationCode, password.toString(), faceLicensed);
        tokens.put(serial, new Token(issued, ActivationCodes.decodeActivationCode(activationCode).getOtpLength()));
        return issued;
    }

    /** True when the token is activated and the OTP is its current one (as the device makes it) or the step before. */
    public synchronized boolean checkOtp(String serialNumber, String otp) {
        Token token = serialNumber == null ? null : tokens.get(Base64Codec.removeChar(serialNumber, '-'));
        return token != null && token.seed != null && totpMatches(token.seed, token.otpLength, otp);
    }

    /** Queues a classic transaction for the token; details are name/value pairs. Returns its id. */
    public synchronized String queueTransaction(String serialNumber, String summary, String... details) {
        Txn txn = new Txn(newTxnId(), tokens.get(serialNumber), summary, details);
        txns.put(txn.id, txn);
        return txn.id;
    }

    /** The response (CONFIRM, CANCEL or CONCERN) the transaction was authenticated with, or null. */
    public synchronized String answer(String txnId) {
        return txns.get(txnId).answer;
    }

    public synchronized boolean notifyEnabled(String serialNumber) {
        return tokens.get(serialNumber).notifyEnabled;
    }

    /** The API versions taken; any other is answered UNSUPPORTED_VERSION. Every refusal lists them. */
    public synchronized void acceptApiVersions(String... versions) {
        apiVersions = Arrays.asList(versions);
    }

    /** Moves the server's clock. */
    public synchronized void setClockOffset(long seconds) {
        clockOffsetMillis = seconds * 1000L;
    }

    public synchronized byte[] logo(String size) {
        return logos.get(size);
    }

    private void handle(HttpExchange exchange, String base) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
            String size = path.startsWith("/logo/") ? path.substring(6).replace(".png", "") : null;
            byte[] body;
            String type = "application/json";
            if (path.equals("/txnpoll")) {
                body = txnpoll(form(readAll(exchange.getRequestBody()))).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/config.json")) {
                body = config(base).toString().getBytes(StandardCharsets.UTF_8);
            } else if (size != null && logo(size) != null) {
                body = logo(size);
                type = "image/png";
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject txnpoll(Map<String, String> p) {
        String cmd = String.valueOf(p.get("cmd"));
        if (!Arrays.asList("gettime", "getlicensekeys", "enrollbegin", "enroll", "poll", "fetch", "authenticate",
                "changenotifybegin", "changenotifyend").contains(cmd)) {
            return status("INVALID_COMMAND");
        }
        if (!apiVersions.contains(p.get("apiversion"))) {
            return status("UNSUPPORTED_VERSION");
        }
        if (cmd.equals("gettime")) {
            JsonObject r = status("OK");
            r.addProperty("time", now() / 1000L);
            return r;
        } else if (cmd.equals("getlicensekeys")) {
            return licenseKeys(p.get("id"));
        } else if (cmd.equals("enrollbegin")) {
            return enrollBegin(p);
        } else if (cmd.equals("enroll")) {
            return enroll(p);
        }
        Token token = instances.get(p.get("deviceid") + "/" + p.get("instanceid"));
        if (token == null) {
            return status("UNAUTHORIZED");
        }
        if (cmd.equals("changenotifybegin") || cmd.equals("changenotifyend")) {
            return changeNotify(token, cmd, p);
        }
        Txn txn = txns.get(p.get("txnid"));
        if (cmd.equals("poll")) {
            JsonObject r = status("OK");
            for (Txn pending : txns.values()) {
                if (pending.token == token && pending.answer == null) {
                    r.addProperty("txnid", pending.id);
                    break;
                }
            }
            return r;
        } else if (txn == null || txn.token != token || txn.answer != null) {
            return status("INVALID_TRANSACTION");
        } else if (cmd.equals("fetch")) {
            if (!OtpGenerator.computeHmacString(txn.id, token.seed).equals(p.get("authtoken"))) {
                return status("UNAUTHORIZED");
            }
            JsonObject r = status("OK");
            r.addProperty("txnid", txn.id);
            r.addProperty("summary", txn.summary);
            r.addProperty("transactionmode", "CLASSIC");
            JsonArray info = new JsonArray();
            for (int i = 0; i + 1 < txn.details.length; i += 2) {
                JsonObject detail = new JsonObject();
                detail.addProperty("detail", txn.details[i]);
                detail.addProperty("value", txn.details[i + 1]);
                info.add(detail);
            }
            r.add("transactioninfo", info);
            return r;
        }
        // authenticate: the OCRA response over the transaction id and its details
        String[] signed = new String[txn.details.length + 1];
        signed[0] = txn.id;
        System.arraycopy(txn.details, 0, signed, 1, txn.details.length);
        if (!ocra(token, signed).equals(p.get("response"))) {
            return status("UNAUTHORIZED");
        }
        txn.answer = p.get("status");
        return status("OK");
    }

    private JsonObject enrollBegin(Map<String, String> p) {
        Token token = token(p);
        if (token == null || !token.issued.registrationPassword.equals(p.get("regpw"))) {
            return status("UNAUTHORIZED");
        }
        if (token.seed != null) {
            return status("ACTCODE_EXPIRED");
        }
        JsonObject r = status("OK");
        r.addProperty("activationcode", token.issued.activationCode);
        r.addProperty("allowunsecureddevice", "0");
        r.addProperty("teepolicy", "NOT_ALLOWED");
        r.addProperty("teelicensed", "0");
        return r;
    }

    /**
     * A registration code activates a token not yet activated; an activated token enrolls again
     * (another device or instance) with its OTP alone, which the client may also send as regcode.
     */
    private JsonObject enroll(Map<String, String> p) {
        Token token = token(p);
        if (token == null) {
            return status("UNAUTHORIZED");
        }
        String regcode = p.get("regcode");
        String otp = p.get("otp");
        if (regcode != null && !regcode.equals(otp)) {
            if (token.seed != null) {
                return status("ACTCODE_EXPIRED");
            }
            GeneratedCode code = remake(token, regcode);
            if (code == null || !totpMatches(code.getHmac(), token.otpLength, otp)) {
                return status("UNAUTHORIZED");
            }
            token.seed = code.getHmac();
        } else if (token.seed == null || !totpMatches(token.seed, token.otpLength, otp)) {
            return status("UNAUTHORIZED");
        }
        instances.values().removeIf(registered -> registered == token);
        instances.put(p.get("deviceid") + "/" + p.get("instanceid"), token);
        token.notifyEnabled = "1".equals(p.get("notifyenabled"));
        return status("OK");
    }

    private JsonObject changeNotify(Token token, String cmd, Map<String, String> p) {
        if (!token.issued.serialNumber.equals(Base64Codec.removeChar(String.valueOf(p.get("serialnumber")), '-'))) {
            return status("UNAUTHORIZED");
        }
        if (cmd.equals("changenotifybegin")) {
            token.changeTxnId = newTxnId();
            JsonObject r = status("OK");
            r.addProperty("txnid", token.changeTxnId);
            return r;
        }
        if (token.changeTxnId == null) {
            return status("INVALID_TRANSACTION");
        }
        String serial = token.issued.serialNumber;
        if (!ocra(token, token.changeTxnId, "serialnumber", serial.substring(0, 5) + "-" + serial.substring(5)).equals(p.get("ocra"))) {
            return status("UNAUTHORIZED");
        }
        token.changeTxnId = null;
        token.notifyEnabled = "1".equals(p.get("notifyenabled"));
        return status("OK");
    }

    private JsonObject licenseKeys(String ids) {
        JsonArray result = new JsonArray();
        for (String id : (ids == null ? "" : ids).split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            Token token = tokens.get(Base64Codec.removeChar(id.trim(), '-'));
            JsonObject entry = new JsonObject();
            entry.addProperty("serialNumber", id.trim());
            entry.addProperty("success", token != null && token.issued.faceLicensed);
            if (token == null || !token.issued.faceLicensed) {
                entry.addProperty("error", token == null ? "unknown serial number" : "no face recognition licence");
            }
            result.add(entry);
        }
        JsonObject r = status("OK");
        r.add("result", result);
        return r;
    }

    private JsonObject config(String base) {
        JsonObject r = new JsonObject();
        r.addProperty("transactionurl", base);
        r.addProperty("color", CONFIG_COLOR);
        JsonObject label = new JsonObject();
        label.addProperty("default", CONFIG_NAME);
        r.add("label", label);
        JsonObject urls = new JsonObject();
        for (String size : LOGO_SIZES) {
            urls.addProperty(size, base + "/logo/" + size + ".png");
        }
        JsonObject logo = new JsonObject();
        logo.add("default", urls);
        r.add("logo", logo);
        return r;
    }

    /** Remakes the registration code from its own nonce; null unless that gives the same code. */
    private static GeneratedCode remake(Token token, String regcode) {
        try {
            String digits = Base64Codec.removeChar(regcode, '-');
            ActivationCodes.validateActivationCode(digits);
            long number = Long.parseLong(digits.substring(0, 9));
            final byte[] nonce = { (byte) (number >>> 8), (byte) number };
            ActivationCode activationCode = ActivationCodes.decodeActivationCode(token.issued.activationCode);
            GeneratedCode code = ActivationCodes.generateCode(token.issued.serialNumber, activationCode, new RandomGeneratorIntf() {
                private boolean given;

                @Override
                public void nextBytes(byte[] dest) {
                    if (given) {
                        // the nonce gave a code out of range, so it cannot have made this one
                        throw new IllegalArgumentException("not a code of this token");
                    }
                    given = true;
                    System.arraycopy(nonce, 0, dest, 0, dest.length);
                }
            });
            return Base64Codec.removeChar(code.getDisplayCode(), '-').equals(digits) ? code : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The device sends the OTP of the time step before its current one; this takes that step or the one before. */
    private boolean totpMatches(byte[] seed, int otpLength, String otp) {
        long step = now() / 30000L - 1L;
        for (long s = step; s >= step - 1; s--) {
            if (com.solrator.identityGuard.mobile.client.otp.OtpGenerator.generate("HmacSHA256", seed, s, otpLength).equals(otp)) {
                return true;
            }
        }
        return false;
    }

    /** The OCRA response to the fields joined as the SDK signs them: each escaped and followed by ':'. */
    private static String ocra(Token token, String... fields) {
        StringBuilder joined = new StringBuilder();
        for (String field : fields) {
            joined.append(field.replace("\\", "\\\\").replace(":", "\\:")).append(':');
        }
        byte[] question = joined.toString().getBytes(StandardCharsets.UTF_8);
        if (question.length > 128) {
            try {
                question = MessageDigest.getInstance("SHA-256").digest(question);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return OcraCalculator.computeResponse(OtpDigitsHelper.fromLength(token.otpLength), token.seed, question, null);
    }

    private Token token(Map<String, String> p) {
        String serial = p.get("serialnumber");
        return serial == null ? null : tokens.get(Base64Codec.removeChar(serial, '-'));
    }

    private long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    /** Base64 of random bytes, as the client signs the id's Base64 decoding for the fetch auth token. */
    private String newTxnId() {
        byte[] id = new byte[12];
        random.nextBytes(id);
        return Base64Codec.encode(id, false, 0);
    }

    private static String withCheckDigit(long number, int digits) {
        String code = Long.toString(number) + ActivationCodes.computeCheckDigit(number, digits);
        while (code.length() < digits + 1) {
            code = "0" + code;
        }
        return code;
    }

    /** A txnpoll answer; one that is not OK lists the API versions taken, as the SDK reads them from any refusal. */
    private JsonObject status(String status) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        if (!status.equals("OK")) {
            r.addProperty("apiversions", String.join(",", apiVersions));
        }
        return r;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A square logo of the given size: a ring in the configured colour. */
    private static byte[] png(int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        double c = (size - 1) / 2.0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double r = Math.hypot(x - c, y - c) / c;
                image.setRGB(x, y, r > 0.55 && r <= 1.0 ? 0xFF000000 | Integer.parseInt(CONFIG_COLOR, 16) : 0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static SSLContext serverContext() throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            managers.init(keys, KEY_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load " + KEY_STORE, e);
        }
    }
}

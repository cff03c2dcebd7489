package hr.in2.nlb.mskladi.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import hr.in2.nlb.mskladi.https.SSLContextFactory;
import hr.in2.nlb.mskladi.security.SecurityConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Stand-in for the bank's mutual-TLS API, which SFetch (HttpsClientCallModule) calls. An HTTPS
 * server on 127.0.0.1 that accepts only clients holding a certificate issued by the stand-in CA
 * (src/main/assets, the asset SecurityConstants.caCertificateName names). Every request is a POST:
 * <ul>
 * <li>{@value #LOGIN_PATH}: the JSON body's {@code identifier} (a token's serial number) and
 * {@code secret} (that token's current OTP) are checked with the token-server stand-in; 200 with
 * {@code {"identifier": ..., "session": ...}} when they match, else 500 with
 * {@code {"errorCode": }{@value #LOGIN_FAILED}{@code }}.</li>
 * <li>{@value #ECHO_PATH}: 200 with {@code {"json": <the posted JSON>, "headers": {<request headers>}}}.</li>
 * <li>any other path: 404 without a body.</li>
 * </ul>
 * The server's key and certificate (issued by the stand-in CA for IP 127.0.0.1) are in
 * stubs/pki/server.p12 (password "stand-in", alias "server"); paths are relative to the project.
 */
public class BankApiStub {

    public static final String LOGIN_PATH = "/login";
    public static final String ECHO_PATH = "/echo";
    /** The errorCode of a refused login: unknown identifier or wrong secret. */
    public static final int LOGIN_FAILED = 1001;

    private final TokenServerStub tokens;
    private final File serverKeys;
    private HttpsServer server;

    public BankApiStub(TokenServerStub tokens) {
        this(tokens, new File(TokenServerStub.KEY_STORE));
    }

    /** With another server key store (same password), e.g. one whose certificate the CA did not issue. */
    public BankApiStub(TokenServerStub tokens, File serverKeys) {
        this.tokens = tokens;
        this.serverKeys = serverKeys;
    }

    /** Listens on 127.0.0.1 at the given port (0 = a free one). */
    public void start(int port) throws Exception {
        String ca = new String(Files.readAllBytes(new File("src/main/assets", SecurityConstants.caCertificateName).toPath()), StandardCharsets.US_ASCII);
        SSLContext ssl = SSLContextFactory.getContext(new FileInputStream(serverKeys), TokenServerStub.KEY_STORE_PASSWORD, ca);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
                sslParams.setNeedClientAuth(true);
                params.setSSLParameters(sslParams);
            }
        });
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JsonElement posted;
            try {
                posted = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JsonParseException e) {
                respond(exchange, 400, null);
                return;
            }
            if (LOGIN_PATH.equals(path)) {
                login(exchange, posted);
            } else if (ECHO_PATH.equals(path)) {
                JsonObject headers = new JsonObject();
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    headers.addProperty(header.getKey(), String.join(",", header.getValue()));
                }
                JsonObject answer = new JsonObject();
                answer.add("json", posted);
                answer.add("headers", headers);
                respond(exchange, 200, answer);
            } else {
                respond(exchange, 404, null);
            }
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange, JsonElement posted) throws IOException {
        String identifier = member(posted, "identifier");
        String secret = member(posted, "secret");
        if (identifier == null || secret == null || !tokens.checkOtp(identifier, secret)) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", LOGIN_FAILED);
            respond(exchange, 500, error);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("identifier", identifier);
        answer.addProperty("session", UUID.randomUUID().toString());
        respond(exchange, 200, answer);
    }

    private static String member(JsonElement json, String name) {
        if (!json.isJsonObject()) {
            return null;
        }
        JsonElement value = json.getAsJsonObject().get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static void respond(HttpExchange exchange, int status, JsonElement body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

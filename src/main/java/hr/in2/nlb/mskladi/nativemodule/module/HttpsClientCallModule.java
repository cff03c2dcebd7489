/*
 * Exposes a React Native module named "SFetch" that sends POST requests over TLS with a client
 * certificate and hands the outcome back to JavaScript as a JSON-style string. sendRequest builds
 * an SSLContext from a client certificate and a CA certificate read from app assets, posts the
 * body, then branches on the status code. buildResponse assembles the callback string, and
 * headersToJson supplies its headers fragment. awsLogin builds its own credential body from
 * EntrustEncoding values and delegates to sendRequest. On failure the callback instead receives a
 * numeric code (0 for a socket timeout, 1 for anything else) and the exception message.
 */
package hr.in2.nlb.mskladi.nativemodule.module;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import hr.in2.nlb.mskladi.https.SSLContextFactory;
import hr.in2.nlb.mskladi.nativemodule.EntrustEncoding;
import hr.in2.nlb.mskladi.security.CustomErrorCode;
import hr.in2.nlb.mskladi.security.SecurityConstants;
import hr.in2.nlb.mskladi.util.IOUtil;
import hr.in2.nlb.mskladi.util.StringPool;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsClientCallModule extends ReactContextBaseJavaModule {
    private static String TAG = "HttpsClientCallModule";
    /**
     * Connect timeout in milliseconds, passed to setConnectTimeout; READ_TIMEOUT below is also in
     * milliseconds.
     */
    private static Integer CONNECTION_TIMEOUT = 20000;
    private static Integer READ_TIMEOUT = 200020;
    /**
     * Only the key part, "headers": with its quotes; headersToJson appends the object value after
     * it, and buildResponse inserts the result after a comma.
     */
    private static String HEADERS_PROPERTY = StringPool.QUOTE + "headers" + StringPool.QUOTE + ":";
    private ReactApplicationContext reactContext;
    /**
     * Overwritten by every sendRequest call and read only later in that same call.
     */
    private int lastResponseCode;



    public HttpsClientCallModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "SFetch";
    }

    /**
     * Either a single response string goes to the callback, or a code with a message when an
     * exception escapes.
     */
    @ReactMethod
    public void sendRequest(String url, ReadableMap headers, String requestBody, Callback callback) {
        Date startTime = new Date();
        HttpURLConnection urlConnection = null;
        try {
            Date startCertLoading = new Date();

            // The SSL context is rebuilt from the asset files on every call, and the elapsed time
            // is logged below.
            SSLContext sslContext = SSLContextFactory.getContext(readClientCert(), SecurityConstants.clientCertificatePassword, readCaCert());

            Date endCertLoading = new Date();
            Log.i(TAG, "SSLContextFactory.getContext in " +  (endCertLoading.getTime() - startCertLoading.getTime()) + "ms" );

            URL destinationURL = new URL(url);
            urlConnection = (HttpURLConnection) destinationURL.openConnection();

            // The client certificate and CA are applied only for https URLs; an http URL opens a
            // plain connection without them.
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
            }

            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            setHeaders(urlConnection, headers);

            // setDoOutput must be set before getOutputStream; with a null body the POST is sent
            // with no content.
            if (requestBody != null) {
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                os.write(requestBody.getBytes("UTF-8"));
                os.close();
            }
            Date startCall = new Date();
            // This call sends the request and blocks until the status line arrives, so the connect
            // and read timeouts apply here.
            lastResponseCode = urlConnection.getResponseCode();
            Date endCall = new Date();
            Log.i(TAG, "HTTPS call total time: " + (endCall.getTime() - startCall.getTime()) + "ms");

            // Headers are captured before branching so every outcome, success or error, includes
            // them.
            String responseHeaders = headersToJson(urlConnection.getHeaderFields());
            if (lastResponseCode == 200) {
                String responseBody = IOUtil.readFully(urlConnection.getInputStream());
                String successResponse = buildResponse(lastResponseCode, responseHeaders, responseBody);
                Log.i(TAG, successResponse);
                callback.invoke(successResponse);
            } else if (lastResponseCode == 500){
                // the body of an error response is only available through the error stream
                String responseBody = IOUtil.readFully(urlConnection.getErrorStream());
                // A 500 body mentioning errorCode is parsed as CustomErrorCode, and that code
                // replaces the HTTP status, with no body. For example, {"errorCode":42} yields
                // {"statusCode":42,"headers":{...}}.
                if(responseBody.contains("errorCode")) {
                    CustomErrorCode customErrorCode = new Gson().fromJson(responseBody, CustomErrorCode.class);
                    int errorCode = customErrorCode.getErrorCode();
                    String customErrorResponse = buildResponse(errorCode, responseHeaders, null);
                    callback.invoke(customErrorResponse);
                } else {
                    // The full body is only logged; the callback gets the status and headers
                    // without it.
                    String errorResponse = buildResponse(lastResponseCode, responseHeaders, responseBody);
                    Log.e(TAG, errorResponse);
                    callback.invoke(buildResponse(lastResponseCode, responseHeaders, null));
                }
            } else {
                // Status codes other than 200 and 500 read the error stream, log the body, and
                // return status and headers only.
                String responseBody = IOUtil.readFully(urlConnection.getErrorStream());
                String errorResponse = buildResponse(lastResponseCode, responseHeaders, responseBody);
                Log.e(TAG, errorResponse);
                callback.invoke(buildResponse(lastResponseCode, responseHeaders, null));
            }
        }
        catch (SocketTimeoutException ste){
            // A timeout is reported as (0, message), so JavaScript can tell it apart from other
            // failures, which use 1.
            callback.invoke(0,ste.getMessage());
            System.out.println("#############################0###############################");
            System.out.println(ste.getMessage());
        }catch (Exception e) {
            // Any other exception, including certificate loading or URL parsing, is reported as
            // (1, message).
            System.out.println("#############################1###############################");
            callback.invoke(1,e.getMessage());
            System.out.println(e.getMessage());
        } finally {
            // Runs on every path, so the connection is released even after an exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            Date endTime = new Date();
            Log.i(TAG, "sendRequest total time: " + (endTime.getTime() - startTime.getTime()));
        }
    }

    /**
     * Whatever requestBody the caller passes is replaced by the credential JSON built below before
     * it is sent.
     */
    @ReactMethod
    public void awsLogin(String url, ReadableMap headers, String requestBody, String userDeviceId,  Callback callback) {

        if (requestBody == null) {
            requestBody = StringPool.BLANK;
        }

        if (userDeviceId == null) {
            userDeviceId = StringPool.BLANK;
        }

        // The serial number becomes "identifier" and the generated OTP becomes "secret" in the
        // login body.
        String serialNumber = EntrustEncoding.getSerialNumber(getReactApplicationContext());
        String secret = EntrustEncoding.generateOTP(getReactApplicationContext());

        JsonObject awsLoginRequestBody = new JsonObject();
        awsLoginRequestBody.addProperty("identifier", serialNumber);
        awsLoginRequestBody.addProperty("secret", secret);
        // login_type and block_reason are always sent as empty strings.
        awsLoginRequestBody.addProperty("login_type", StringPool.BLANK);
        awsLoginRequestBody.addProperty("block_reason", StringPool.BLANK);

        // For example:
        // {"identifier":"<serial>","secret":"<otp>","login_type":"","block_reason":""}.
        requestBody = new Gson().toJson(awsLoginRequestBody);

        sendRequest(url, headers, requestBody, callback);
    }

    private String objectToJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    /**
     * Produces "headers":{"Name": "value",...}, keeping only the first value of each header. For
     * example, Content-Type ["application/json"] gives "headers":{"Content-Type":
     * "application/json"}.
     */
    private String headersToJson(Map<String, List<String>> headers) {

        String headersJson = HEADERS_PROPERTY;

        if (headers != null && !headers.isEmpty()) {

            StringBuilder headersJsonBuilder = new StringBuilder();

            headersJsonBuilder.append(headersJson);
            headersJsonBuilder.append("{");

            Iterator<Map.Entry<String, List<String>>> i = headers.entrySet().iterator();

            while (i.hasNext()) {
                Map.Entry<String, List<String>> entry = i.next();
                String headerName = entry.getKey();
                // Only the first value is kept, so repeated headers such as several Set-Cookie
                // lines keep just one.
                String headerValue = entry.getValue().get(0);

                headersJsonBuilder.append(StringPool.QUOTE);
                headersJsonBuilder.append(headerName);
                headersJsonBuilder.append(StringPool.QUOTE);
                headersJsonBuilder.append(":");
                headersJsonBuilder.append(" ");
                // quoted and escaped, so a value holding a quote or backslash stays valid JSON
                headersJsonBuilder.append(new JsonPrimitive(headerValue).toString());

                // Appends a comma only when another entry follows, so there is none after the last
                // pair.
                if (i.hasNext()) {
                    headersJsonBuilder.append(",");
                }
            }

            headersJsonBuilder.append("}");

            headersJson = headersJsonBuilder.toString();
        }

        Log.i(TAG, "headersToJson() ->  headersJson:" + headersJson);

        return headersJson;
    }

    /**
     * The body is appended raw, not quoted, so the result is valid JSON only when the body is
     * itself JSON. For example, (200, "headers":{}, {"a":1}) gives
     * {"statusCode":200,"headers":{},"body":{"a":1}}.
     */
    private String buildResponse(int statusCode, String responseHeaders, String responseBody) {

        StringBuilder responseBuilder = new StringBuilder();
        responseBuilder.append("{");
        responseBuilder.append(StringPool.QUOTE);
        responseBuilder.append("statusCode");
        responseBuilder.append(StringPool.QUOTE);
        responseBuilder.append(":");
        responseBuilder.append(statusCode);
        responseBuilder.append(",");
        responseBuilder.append(responseHeaders);

        // A null, empty, or whitespace-only body leaves out the "body" key entirely.
        if (responseBody != null && !responseBody.trim().isEmpty()) {
            responseBuilder.append(",");
            responseBuilder.append(StringPool.QUOTE);
            responseBuilder.append("body");
            responseBuilder.append(StringPool.QUOTE);
            responseBuilder.append(":");
            responseBuilder.append(responseBody);
        }

        responseBuilder.append("}");
        System.out.println("response:  " + responseBuilder.toString());
        return responseBuilder.toString();
    }

    /**
     * The stream is returned unread and still open; SSLContextFactory consumes it.
     */
    private InputStream readClientCert() throws Exception {
        String fileName = SecurityConstants.clientCertificateName;
        return reactContext.getAssets().open(fileName);
    }

    /**
     * Unlike the client certificate, the CA certificate is read fully into a string before it is
     * passed on.
     */
    private String readCaCert() throws Exception {
        String fileName = SecurityConstants.caCertificateName;
        InputStream is = reactContext.getAssets().open(fileName);
        return IOUtil.readFully(is);
    }

    /**
     * Only string values become request headers; numbers, booleans, and nested maps from
     * JavaScript are skipped without notice.
     */
    private void setHeaders(HttpURLConnection connection, ReadableMap headers) {

        if (headers != null) {
            Set<Map.Entry<String, Object>> entrySet = headers.toHashMap().entrySet();
            for (Map.Entry<String, Object> entry : entrySet){
                if (entry.getValue() instanceof String){
                    Log.i(TAG, "Setting header: key = " + entry.getKey() + ", value = " + entry.getValue());
                    connection.setRequestProperty(entry.getKey(), (String)entry.getValue());
                }
            }
        }
    }
}

package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.solrator.identityGuard.mobile.sdk.exception.BadServerResponseException;
import com.solrator.identityGuard.mobile.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.MaxSizeReachedException;
import com.solrator.identityGuard.mobile.sdk.exception.NoNetworkAvailableException;
import com.solrator.identityGuard.mobile.sdk.exception.ServerSSLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * CommCallback that performs synchronous HTTP(S) requests with HttpURLConnection. Per-request
 * state (response code, body, size limit) is kept in fields of the shared instance and copied into
 * the CommResult before execute returns.
 */
public class DefaultCommCallback implements CommCallback {

	public static final String LOG_COMPONENT = "com.solrator.identityGuard.mobile.sdk.DefaultCommCallback";

	private static DefaultCommCallback instance = null;

	private byte[] responseData;
	private int responseCode;
	private int maxResponseSize;
	private Context context;

	/**
	 * private constructor for singleton object, context for the network connectivity check
	 */
	private DefaultCommCallback(Context context) {
		this.context = context;
	}

	/**
	  * Executes the request synchronously, returning when the response has been received.
	 *
	 * @param request The request to execute.
	 * @param isPost - True if this is a POST
	 * @return The {@link CommResult} representing the response.
	 * @throws IdentityGuardMobileException
	 */
	private CommResult execute(CommRequest request, boolean isPost) throws IdentityGuardMobileException {
		CommResult result = new CommResult();

		// The network check and URL validation both run before anything is opened, so these
		// failures never leave a connection to clean up.
		if(isNetworkAvailable(context) == false) {
			// No network available - return with error
			PlatformDelegate.logError(LOG_COMPONENT, "This device does not have network access.");
			throw new NoNetworkAvailableException();
		}

		// Patterns.WEB_URL rejects strings that do not look like web URLs. A null request or null
		// URL is rejected here too.
		if ((request == null) || (request.getURL() == null) || (!Patterns.WEB_URL.matcher(request.getURL()).matches())) {
			// The URL was blank, or did not appear to be a valid URL.
			PlatformDelegate.logError(LOG_COMPONENT, "The URL provided is invalid: " + (request == null ? null : request.getURL()));
            throw new IdentityGuardMobileException("The provided URL is invalid");
		}

		// readResponse uses this limit; a negative value means no limit.
		maxResponseSize = request.getMaximumResponseSize();
		HttpURLConnection conn = null;

		// Installs a new CookieManager as the process-wide default on every request, replacing the
		// store left by the previous request.
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);

		try {
			URL url = new URL(request.getURL());
			// Only URLs starting with "https" get the SecureSocketFactory. The prefix check is
			// case-sensitive.
			if(request.getURL().startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
				SecureSocketFactory sslSocketFactory = new SecureSocketFactory(context);
				((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// Connect timeout is 60,000 ms (1 minute); read timeout is 300,000 ms (5 minutes).
			// Expiry surfaces as SocketTimeoutException.
			conn.setConnectTimeout(60000);
            conn.setReadTimeout(300000);
			conn.setDoInput(true);
			conn.setDoOutput(isPost);


			// Set the cookies
			if (request.getCookies() != null && request.getCookies().size() > 0) {
				// Example: cookies a=1 and b=2 give "a=1; b=2; " in enumeration order. Names and
				// values are sent unencoded.
				String cookies = "";
				Enumeration keys = request.getCookies().keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					cookies += key + "=" + request.getCookies().get(key) + "; ";
				}
				conn.setRequestProperty("Cookie", cookies);
			}

			if (isPost) {
				conn.setRequestMethod("POST");

				// Is there any POST data to write?
				if (request.getParameters() != null && request.getParameters().size() > 0) {
					// The body is written before connect(). Example: {user="a b", x="1"} becomes
					// "user=a+b&x=1"; values are URL-encoded as UTF-8, keys are not.
					PrintWriter printer = new PrintWriter(conn.getOutputStream());

					String postData = "";
					boolean first = true;
					Enumeration keys = request.getParameters().keys();
					while (keys.hasMoreElements()) {
						if(first == false) {
							postData += "&";
						}
						first = false;
						String key = (String) keys.nextElement();
						postData += key + "=" + URLEncoder.encode((String) request.getParameters().get(key), "UTF-8");

					}
					printer.print(postData);
					printer.close();
				}
			} else {
				conn.setRequestMethod("GET");
			}

			// Make the connection to the server.
			conn.connect();

			// Do a read on the response data.
			InputStream stream = null;
			responseCode = conn.getResponseCode();
			// Only 200 and 400 are accepted. A 400 body is read from the error stream and returned
			// as a normal result, so callers must check the response code.
			if(responseCode != 200 && responseCode != 400) {
				// Invalid response - return with error
				PlatformDelegate.logError(LOG_COMPONENT, "HTTP response code from " + request.getURL() + " had an unsupported value of " + responseCode + ".");
				throw new BadServerResponseException("The remote server returned an unexpected HTTP " + responseCode + " response code.");
			}

			result.setResponseCode(responseCode);
			if (responseCode >= 400) {
				stream = conn.getErrorStream();
			} else {
				stream = conn.getInputStream();
			}
			readResponse(stream);
			result.setData(responseData);
			if (stream != null) {
				stream.close();
			}

		} catch(SSLException se) {
			PlatformDelegate.logError(LOG_COMPONENT, "SSL connection error", se);
			throw new ServerSSLException();

		} catch(MalformedURLException mue) {
			PlatformDelegate.logError(LOG_COMPONENT, "The provided URL is invalid.", mue);
			throw new IdentityGuardMobileException("The provided URL is invalid.");

		} catch(MaxSizeReachedException msre) {
			PlatformDelegate.logError(LOG_COMPONENT, "Maximum response size reached.", msre);
			throw msre;

		} catch(SocketTimeoutException ste) {
			PlatformDelegate.logError(LOG_COMPONENT, "Timeout occurred while waiting for data to be returned from the server.", ste);
			throw new IdentityGuardMobileException("SocketTimeout waiting for data from the server.");

		} catch(IOException ioe) {
			PlatformDelegate.logError(LOG_COMPONENT, "Error retrieving response.", ioe);
			throw new ConnectionFailedException();

		} finally {
			// Runs on every path, including the exceptions thrown above.
			if(conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * Check if network is available before making HTTPS request
	 *
	 * @param mContext
	 * @return True if this device has a network connection.
	 */
	private boolean isNetworkAvailable(Context mContext) {
		boolean networkAvailable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] ni = connectivityManager.getAllNetworkInfo();
		for (int i = 0; i < ni.length; i++) {
			if(ni[i].isAvailable() && ni[i].isConnected()) {
				networkAvailable = true;
				break;
			}
		}

		return networkAvailable;
	}

	/**
	 * Read data from an InputStream and store it as the response data.
	 *
	 * @param is The InputStream; if null, nothing is read, the response data is null and false is
	 *        returned.
	 * @return true if the server response code was 200, else false.
	 * @throws MaxSizeReachedException If the maximum number of bytes was
	 *         reached.
	 * @throws IOException If an I/O problem occurs reading from the stream.
	 */
	private boolean readResponse(InputStream is)
		throws MaxSizeReachedException, IOException {
		boolean success = false;

		if (is == null) {
			responseData = null;
			return success;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;

		// The limit is checked after each chunk of up to 1024 bytes. Example: with a limit of
		// 1,000,000, a body of exactly 1,000,000 bytes passes and 1,000,001 bytes throws.
		while ((length = is.read(buffer)) != -1) {
			output.write(buffer, 0, length);

			if ((maxResponseSize >= 0) && (output.size() > maxResponseSize)) {
				// More data than expected was read.
				throw new MaxSizeReachedException();
			}
		}

		responseData = output.toByteArray();
		success = (responseCode == 200);
		return success;

	}

	/**
	 * The context passed on the first call is kept; contexts passed on later calls are ignored.
	 */
	public static DefaultCommCallback getInstance(Context context) {
		if (instance == null) {
			instance = new DefaultCommCallback(context);
		}
		return instance;
	}

	/**
	 * Executes the request synchronously, returning when the response has been received.
	 *
	 * @param request The CommRequest that contains all information
	 *  needed to make the GET request.
	 * @return The {@link CommResult} representing the response.
	 * @throws IdentityGuardMobileException
	 */
	@Override
	public CommResult get(CommRequest request) throws IdentityGuardMobileException {
		return execute(request, false);
	}

	/**
	 * Executes the request synchronously, returning when the response has been received.
	 *
	 * @return The {@link CommResult} representing the response.
	 *
	 * @param request The CommRequest that contains all information
	 *  needed to make the POST request.
	 * @throws IdentityGuardMobileException
	 */
	@Override
	public CommResult post(CommRequest request) throws IdentityGuardMobileException {
		return execute(request, true);
	}
}

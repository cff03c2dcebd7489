/*
 * Sockets are created by the wrapped default factory and each one passes through enableProtocols
 * before it is returned, so every creation path gets the same protocol narrowing. Cipher suites
 * are passed through from the wrapped factory unchanged.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory of the HTTPS connections: wraps the platform default factory and enables on
 * each socket those of {@link PlatformDelegate#getAllowedSslProtocols()} that the socket supports.
 */
public class SecureSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory delegate;

	public SecureSocketFactory(Context context) {
		// The default factory is read once here, so a default set later does not reach this
		// instance.
		delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
	}

	private Socket enableProtocols(Socket socket) {
		// Sockets that are not SSL sockets are returned untouched.
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List supported = Arrays.asList(sslSocket.getSupportedProtocols());
			List enabled = new ArrayList();
			String[] allowed = PlatformDelegate.getAllowedSslProtocols();
			// The enabled protocols keep the order of the allowed list. Example: allowed {TLSv1.2,
			// TLSv1.3} and supported {TLSv1, TLSv1.2} give {TLSv1.2}.
			for (int i = 0; i < allowed.length; i++) {
				if (supported.contains(allowed[i])) {
					enabled.add(allowed[i]);
				}
			}
			// If no allowed protocol is supported, an empty array is set.
			sslSocket.setEnabledProtocols((String[]) enabled.toArray(new String[enabled.size()]));
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over the already connected socket s, closing it with the layer when autoClose
		// is true.
		return enableProtocols(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket() throws IOException {
		// The socket is not yet connected, so the protocols are set before any handshake.
		return enableProtocols(delegate.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
	}
}

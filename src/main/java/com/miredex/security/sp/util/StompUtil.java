/*
 * Opens a TLS WebSocket to a STOMP broker with the Tyrus JDK client container and sends text STOMP
 * frames through the returned blocking remote endpoint. The calls are meant to run in order: open,
 * connect, subscribe to a room topic, then sendCommand to the room's application destination.
 * sendCommand reads the room id from the static StompClient.roomId rather than a parameter, so
 * that value must be set before sending.
 */
package com.miredex.security.sp.util;

import com.miredex.security.sp.StompClient;
import com.miredex.security.sp.model.Message;
import com.miredex.security.sp.stomp.StompMessage;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.websocket.DeploymentException;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslEngineConfigurator;

public class StompUtil {
	public static final String WEBSOCKET_CLIENT_CONTAINER = "org.glassfish.tyrus.container.jdk.client.JdkClientContainer";
	private StompUtil() {
	}
	/**
	 * Host name verification is enabled on the TLS engine, and the configurator reaches Tyrus
	 * through its client property key. The session is opened with StompClient as the endpoint
	 * class, and its basic remote sends each frame synchronously.
	 */
	public static RemoteEndpoint.Basic open(String wsUrl) throws NoSuchAlgorithmException, KeyManagementException, IOException, DeploymentException {
		SSLContext sslContext = initSslContext();
		SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(sslContext);
		sslEngineConfigurator.setHostVerificationEnabled(true);

		ClientManager client = ClientManager.createClient(WEBSOCKET_CLIENT_CONTAINER);
		client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
		final Session session = client.connectToServer(StompClient.class, URI.create(wsUrl));
		return session.getBasicRemote();
	}

	private static SSLContext initSslContext() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sslContext = SSLContext.getInstance("SSL");
		// Default trust managers: the server certificate is checked against the platform trust store
		sslContext.init(null, null, new SecureRandom());
		return sslContext;
	}
	public static void connect(RemoteEndpoint.Basic remote) throws IOException {
		StompMessage m = new StompMessage();
		m.setCommand("CONNECT");
		m.addHeader("accept-version", "1.1,1.0");
		// STOMP heart-beat values are in milliseconds, so this offers to send and asks to receive
		// heartbeats every 10 seconds.
		m.addHeader("heart-beat", "10000,10000");
		remote.sendText(m.toWire());
	}
	/**
	 * Delegates with a null certificate, so no pre_selected_certificate header is sent.
	 */
	public static void subscribe(RemoteEndpoint.Basic remote, String roomId) throws IOException {
		subscribe(remote, roomId, null);
	}

	public static void subscribe(RemoteEndpoint.Basic remote, String roomId, String preselectedCertificate) throws IOException {
		StompMessage m = new StompMessage();
		m.setCommand("SUBSCRIBE");
		m.addHeader("id", "sub-0");
		m.addHeader("destination", "/topic/room/" + roomId);
		m.addHeader("x-source", "sp_client");
		// The header is added only for a non-null, non-blank value.
		if (preselectedCertificate != null && !preselectedCertificate.isBlank()) {
			m.addHeader("pre_selected_certificate", preselectedCertificate);
		}
		remote.sendText(m.toWire());
	}
	/**
	 * Wraps command and payload in a Message and serializes it to JSON with Gson. It always
	 * returns true; send failures surface as IOException.
	 */
	public static boolean sendCommand(String command, Object payload, RemoteEndpoint.Basic remote) throws IOException {

		Message message = Message.builder().command(command).payload(payload).build();
		String bodyText = new Gson().toJson(message);
		// content-length is the byte count in the platform default charset, which differs from the
		// string length for non-ASCII text.
		byte[] bodyBytes = bodyText.getBytes();

		StompMessage m = new StompMessage();
		m.setCommand("SEND");
		m.addHeader("destination", "/app/room/" + StompClient.roomId);
		m.addHeader("content-length", "" + bodyBytes.length);
		m.setBody(bodyText);
		remote.sendText(m.toWire());
		return true;
	}

}

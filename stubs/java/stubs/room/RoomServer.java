/*
 * Stand-in for the signing server's room, the host the desktop client joins (StompClient). It is
 * not that server: it only speaks the client's side of STOMP over WebSocket on 127.0.0.1, so that
 * the client can be started and driven by hand or by the tests.
 *
 * - /room/{roomId}: CONNECT is answered with CONNECTED; SUBSCRIBE is recorded with its headers.
 * - Each JSON Message (command, payload, requestId) read on stdin, or given to send(), goes to every
 *   subscriber as a MESSAGE frame on its /topic/room/{roomId}.
 * - Each SEND frame of the client is printed to stdout: its destination and JSON body.
 *
 * Start: RoomServer PORT [KEYSTORE.p12 PASSWORD]; with a PKCS12 key store it serves wss://.
 */
package stubs.room;

import com.miredex.security.sp.stomp.StompMessage;
import com.miredex.security.sp.stomp.StompMessageParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class RoomServer extends WebSocketServer {

    private static final String ROOM_PATH = "/room/";

    private final PrintStream out;
    private final BlockingQueue<StompMessage> frames = new LinkedBlockingQueue<>();
    private final Map<WebSocket, StompMessage> subscriptions = new ConcurrentHashMap<>();
    private final AtomicLong messageIds = new AtomicLong();
    private final CountDownLatch started = new CountDownLatch(1);

    public RoomServer(int port, PrintStream out) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.out = out;
        setReuseAddr(true);
    }

    /**
     * Serves wss:// with the first key of the PKCS12 store, over TLS 1.2: the client's Tyrus 1.14
     * JDK container cannot finish a TLS 1.3 handshake.
     */
    public void useTls(String keyStoreFile, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        SSLParameters parameters = context.getDefaultSSLParameters();
        parameters.setProtocols(new String[]{"TLSv1.2"});
        setWebSocketFactory(new SSLParametersWebSocketServerFactory(context, parameters));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (!path.startsWith(ROOM_PATH)) {
            conn.close(1008, "No room at " + path);
            return;
        }
        conn.setAttachment(path.substring(ROOM_PATH.length()));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        StompMessage frame = StompMessageParser.parse(text);
        switch (frame.getCommand()) {
            case "":
                return;
            case "CONNECT":
            case "STOMP":
                StompMessage connected = new StompMessage();
                connected.setCommand("CONNECTED");
                connected.addHeader("version", "1.1");
                connected.addHeader("heart-beat", "0,0");
                conn.send(connected.toWire());
                break;
            case "SUBSCRIBE":
                subscriptions.put(conn, frame);
                break;
            case "SEND":
                out.println(frame.getHeader("destination") + " " + frame.getBody());
                break;
            default:
                break;
        }
        frames.add(frame);
    }

    /** Sends a JSON Message to every subscriber. */
    public void send(String json) {
        send(null, json);
    }

    /** Sends a JSON Message to the subscribers of one room, or of all rooms for null. */
    public void send(String roomId, String json) {
        subscriptions.forEach((conn, subscription) -> {
            if (roomId != null && !roomId.equals(conn.getAttachment())) {
                return;
            }
            StompMessage message = new StompMessage();
            message.setCommand("MESSAGE");
            message.addHeader("destination", subscription.getHeader("destination"));
            message.addHeader("subscription", subscription.getHeader("id"));
            message.addHeader("message-id", String.valueOf(messageIds.incrementAndGet()));
            message.addHeader("content-type", "application/json");
            message.setBody(json);
            conn.send(message.toWire());
        });
    }

    /** The next frame the client sent, or null after the timeout. */
    public StompMessage nextFrame(long seconds) throws InterruptedException {
        return frames.poll(seconds, TimeUnit.SECONDS);
    }

    /** The room of each subscription, with its SUBSCRIBE frame. */
    public Map<String, StompMessage> subscriptions() {
        Map<String, StompMessage> rooms = new ConcurrentHashMap<>();
        subscriptions.forEach((conn, frame) -> rooms.put(conn.getAttachment(), frame));
        return rooms;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        subscriptions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        out.println("ERROR " + ex);
    }

    /** Waits until the server listens. */
    public void awaitStart() throws InterruptedException {
        started.await(30, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        started.countDown();
        out.println("Room server listening on 127.0.0.1:" + getPort());
    }

    public static void main(String[] args) throws Exception {
        RoomServer server = new RoomServer(Integer.parseInt(args[0]), System.out);
        if (args.length > 2) {
            server.useTls(args[1], args[2].toCharArray());
        }
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                server.send(line.trim());
            }
        }
        server.stop();
    }
}

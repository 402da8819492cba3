/*
 * A JavaFX desktop program that reads a web socket URL, a room and a browser name from the command
 * line and shows a log window. It then sets up a security provider, manual certificate selection
 * and a signature proxy client, opens a web socket to the room, and sends STOMP CONNECT and
 * SUBSCRIBE. Incoming STOMP frames are parsed, and the JSON body of each MESSAGE frame goes to the
 * signature proxy client. The steps run in a fixed order: arguments, window, initialization. State
 * is passed through static fields, and closing the socket ends the process.
 */
package com.miredex.security.sp;

import com.miredex.security.sp.log.Log;
import com.miredex.security.sp.model.Message;
import com.miredex.security.sp.provider.SecurityProvider;
import com.miredex.security.sp.provider.SecurityProviderFactory;
import com.miredex.security.sp.settings.ManualCertificateSelection;
import com.miredex.security.sp.stomp.StompMessage;
import com.miredex.security.sp.stomp.StompMessageParser;
import com.miredex.security.sp.ui.Dialog;
import com.miredex.security.sp.ui.LogWindowController;
import com.miredex.security.sp.util.OsUtil;
import com.miredex.security.sp.util.StompUtil;
import com.google.gson.Gson;

import java.awt.SplashScreen;
import java.io.IOException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.websocket.ClientEndpoint;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import lombok.Data;

@ClientEndpoint
@Data
public class StompClient extends Application {

    /**
     * Static because JavaFX builds its own instance through the no-argument constructor, so that
     * instance can only see the arguments this way.
     */
    public static String[] args;

    /**
     * These three are filled in by parseCommandLineArguments and then read by
     * initializeApplication.
     */
    public static String wsUrl;

    public static String roomId;

    public static String browser;

    public static Stage primaryStage;

    /**
     * Stays null until initializeApplication has finished; handleMessage depends on it.
     */
    public static SignatureProxyClient client;

    public static ManualCertificateSelection manualCertificateSelection;

    private LogWindowController logWindowController;

    public StompClient() {
    }

    public StompClient(String[] args) {

        StompClient.args = args;
    }

    public static void main(String[] args) {

        // This instance is only used to store the arguments; launch then creates the instance that
        // actually runs.
        new StompClient(args);
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {

        try {

            doStart(primaryStage);
        } catch (Exception e) {

            // A failure at any startup step is shown in a dialog, and the steps after it are
            // skipped.
            Dialog.error(e.getMessage(),  e);
        }
    }

    private void doStart(Stage primaryStage) throws IOException, DeploymentException, KeyManagementException, NoSuchAlgorithmException {

        parseCommandLineArguments();
        initPrimaryStage(primaryStage);
        initializeApplication();
    }

    private void parseCommandLineArguments() {

        if (args.length < 3) {

            if (args.length < 1) {

                throw new RuntimeException("Usage: sp_desktop_client WS_URL ROOM BROWSER");
            }

            try {

                URI url = new URI(args[0]);
                wsUrl = "wss://" +  url.getAuthority() + url.getPath();
                String query = url.getQuery();
                Map<String, String> map = getQueryMap(query);
                roomId = map.get("roomId");
                browser = map.get("browser");
            } catch (Exception e) {

                // Any failure while parsing, including a URL without a query, is thrown again as a
                // usage error that shows the fields set so far.
                throw new RuntimeException("Usage: sp_desktop_client WS_URL ROOM BROWSER" + wsUrl + " " + roomId + " " + browser);
            }
        } else {

            wsUrl = args[0];
            roomId = args[1];
            browser = args[2];
        }
    }

    /**
     * Splits on "&" and then on "="; a pair without "=" throws, a null query throws, a repeated
     * name keeps its last value, and values are not URL-decoded.
     */
    private static Map<String, String> getQueryMap(String query)
    {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();

        for (String param : params)
        {
            String name = param.split("=")[0];
            String value = param.split("=")[1];
            map.put(name, value);
        }
        return map;
    }

    private void initPrimaryStage(Stage primaryStage) throws IOException {

        StompClient.primaryStage = primaryStage;

        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("logWindow.fxml"));
        // load must run before getController, because the controller exists only after the FXML
        // has been loaded.
        Parent root = loader.load();
        logWindowController = loader.getController();

        primaryStage.setTitle("VEP.Podpis");
        primaryStage.setScene(new Scene(root, 500, 320));
        primaryStage.getIcons().add(new Image(getClass().getClassLoader().getResourceAsStream("VEP.Podpis_icon.png")));
        primaryStage.show();

        // The splash screen is closed only once the log window is showing, so something is always
        // on screen.
        SplashScreen splashScreen = SplashScreen.getSplashScreen();
        if (splashScreen != null) {

            splashScreen.close();
        }
    }

    /**
     * The provider comes first because both the certificate selection and the client are built
     * from it. The selection is initialized before it is bound to the window.
     */
    private void initializeApplication() throws DeploymentException, IOException, NoSuchAlgorithmException, KeyManagementException {

        Log.i(System.getProperty("java.runtime.name") + " " + System.getProperty("java.runtime.version"));
        Log.i("Running on " + OsUtil.getOsName() + "/" + OsUtil.getOsArch());

        Log.d("Initializing security provider...");
        SecurityProvider provider = SecurityProviderFactory.getProvider(browser);
        provider.getProvider(browser);
        Log.d("Security provider successfully initialized: " + provider.getClass().getSimpleName());

        Log.d("Initializing Signature Proxy client...");
        manualCertificateSelection = ManualCertificateSelection.createDefault(provider, OsUtil.getUserHomeDirectory());
        manualCertificateSelection.initialize();
        logWindowController.bindManualSelection(manualCertificateSelection);

        client = new SignatureProxyClient(provider, manualCertificateSelection);
        Log.d("Signature Proxy client successfully initialized.");

        Log.i("Connecting to VEP.Podpis server...");
        Log.d("Opening web socket connection to " + wsUrl + " for " + browser + "...");
        // The room id is added as a path segment to the socket URL.
        RemoteEndpoint.Basic remote = StompUtil.open(wsUrl + "/room/" + roomId);
        Log.d("Web socket connection to " + wsUrl + " open.");
        Log.i("Successfully connected to VEP.Podpis server.");

        Log.d("Sending STOMP connect...");
        StompUtil.connect(remote);
        Log.d("STOMP connect sent.");

        Log.d("Sending STOMP subscribe for room " + roomId + "...");
        String preselectedCertificate = client.getSubscriptionPreselectedCertificate();
        // The subscription carries the certificate the client reports as preselected, which may be
        // whatever the user chose earlier.
        StompUtil.subscribe(remote, roomId, preselectedCertificate);
        Log.d("STOMP subscribe for room " + roomId + " sent.");
    }

    /**
     * Errors while handling a message are shown in a dialog, and the connection stays open for
     * later frames.
     */
    @OnMessage
    public void onMessage(String data, Session session) {

        try {

            handleMessage(data, session);
        } catch (Exception e) {

            Dialog.error(e.getMessage(), e);
        }
    }

    @OnClose
    public void onClose(Session session) {

        // The server closing the socket ends the whole program with status 0, while an error ends
        // it with status 1 after the dialog.
        System.exit(0);
    }

    @OnError
    public void onError(Session session, Throwable error) {

        Dialog.error(error.getMessage(), error);
        System.exit(1);
    }

    private void handleMessage(String data, Session session) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, SignatureException, UnrecoverableKeyException, InvalidKeyException {

        Log.d("<<< " + data);

        StompMessage message = StompMessageParser.parse(data);
        Log.d(message.toString());

        // Only MESSAGE frames are acted on; all other frames are just logged.
        if (message.getCommand().equals("MESSAGE")) {

            Gson gson = new Gson();
            Message msg = gson.fromJson(message.getBody(), Message.class);
            Log.d(msg.toString());

            client.doCommand(msg, session);
        }
    }
}

/*
 * Runs the desktop signing client against a RoomServer and an NSS database made by stubs/nssdb.sh
 * under a temporary home. connect builds the database and points user.home at it. It starts the
 * room on a free port and fills StompClient's static room id, browser and client with the Chrome
 * provider and a manual selection. It then opens the WebSocket, sends CONNECT and SUBSCRIBE and
 * checks that the room saw both in that order. Tests push commands through the room with ask and
 * read the client's SEND frames. The certificate helpers read nicknames rsa and ec back with
 * certutil, so digests and signatures are checked without relying on the client. All tests share
 * the one connection, the selection and the certificate cache.
 */
package com.miredex.security.sp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.miredex.security.sp.model.Message;
import com.miredex.security.sp.provider.SecurityProvider;
import com.miredex.security.sp.provider.SecurityProviderFactory;
import com.miredex.security.sp.settings.ManualCertificateSelection;
import com.miredex.security.sp.stomp.StompMessage;
import com.miredex.security.sp.util.StompUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.websocket.RemoteEndpoint;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.room.RoomServer;

/**
 * The desktop client against the room stand-in and an NSS database built by stubs/nssdb.sh, joined
 * as StompClient joins them.
 */
class StompClientTest {

    private static final Gson GSON = new Gson();
    /**
     * Output of nssdb.sh and of the child JVM is appended here rather than lost.
     */
    private static final ProcessBuilder.Redirect LOG = ProcessBuilder.Redirect.appendTo(new File("target/stomp-client-test.log"));
    /**
     * Certificates by nickname, so certutil runs once per nickname for the whole class.
     */
    private static final Map<String, X509Certificate> CERTIFICATES = new HashMap<>();
    private static Path home;
    private static RoomServer room;
    private static RemoteEndpoint.Basic remote;
    private static ManualCertificateSelection selection;

    @BeforeAll
    static void connect() throws Exception {
        home = Files.createTempDirectory("sp-home");
        // The script's stderr is merged into the log, and a non-zero exit fails setup.
        assertEquals(0, new ProcessBuilder("bash", "stubs/nssdb.sh", home.toString()).redirectErrorStream(true).redirectOutput(LOG).start().waitFor());
        // Set before the client objects are built, so code reading user.home finds the database
        // made there.
        System.setProperty("user.home", home.toString());
        // Port 0 takes a free port; the room's own printed output is discarded.
        room = new RoomServer(0, new PrintStream(OutputStream.nullOutputStream()));
        room.start();
        // Waiting for start makes getPort valid before the URL is built.
        room.awaitStart();

        StompClient.roomId = "room1";
        StompClient.browser = "Chrome";
        SecurityProvider provider = SecurityProviderFactory.getProvider(StompClient.browser);
        provider.getProvider(StompClient.browser);
        selection = ManualCertificateSelection.createDefault(provider, home.toString());
        selection.initialize();
        StompClient.client = new SignatureProxyClient(provider, selection);
        // The room id in the URL matches StompClient.roomId, which ask expects in the answer's
        // destination.
        remote = StompUtil.open("ws://127.0.0.1:" + room.getPort() + "/room/" + StompClient.roomId);
        StompUtil.connect(remote);
        StompUtil.subscribe(remote, StompClient.roomId, StompClient.client.getSubscriptionPreselectedCertificate());
        // nextFrame gives null when nothing arrives in time, so a missing frame also fails setup
        // here.
        assertEquals("CONNECT", room.nextFrame(10).getCommand());
        assertEquals("SUBSCRIBE", room.nextFrame(10).getCommand());
    }

    /**
     * Sends a command and gives the client's answer. Tyrus 1.14's JDK client now and then holds a
     * frame until its next network event (seen once on a loaded machine), so after a silence a
     * SERVER_CONNECT makes one, and the CLIENT_CONNECT answers to those are skipped.
     */
    private static JsonObject ask(String command, Object payload) throws Exception {
        // requestId r1 is what assertSigned expects to be echoed in the answer payload.
        room.send(StompClient.roomId, GSON.toJson(Message.builder().command(command).payload(payload).requestId("r1").build()));
        // Each round drains frames until nextFrame(5) returns null, then sends a SERVER_CONNECT to
        // provoke traffic; a reply held back once thus shows up in the next round, and after four
        // empty rounds the test fails.
        for (int silences = 0; silences < 4; silences++) {
            for (StompMessage frame = room.nextFrame(5); frame != null; frame = room.nextFrame(5)) {
                // Only SEND frames carry the client's answers; other frames are passed over.
                if (frame.getCommand().equals("SEND")) {
                    assertEquals("/app/room/room1", frame.getHeader("destination"));
                    JsonObject answer = GSON.fromJson(frame.getBody(), JsonObject.class);
                    // CLIENT_CONNECT replies come from the SERVER_CONNECTs sent by this loop and
                    // are skipped, unless SERVER_CONNECT is itself the command asked.
                    if (command.equals("SERVER_CONNECT") || !answer.get("command").getAsString().equals("CLIENT_CONNECT")) {
                        return answer;
                    }
                }
            }
            room.send(StompClient.roomId, GSON.toJson(Message.builder().command("SERVER_CONNECT").build()));
        }
        throw new AssertionError("no answer to " + command);
    }

    /** Asks, then checks with SERVER_CONNECT that nothing but CLIENT_CONNECT comes next. */
    private static void assertNoAnswer(String command, Object payload) throws Exception {
        room.send(StompClient.roomId, GSON.toJson(Message.builder().command(command).payload(payload).build()));
        // Had the client answered the command, that answer would be the first SEND ask returns,
        // and this assertion would fail.
        assertEquals("CLIENT_CONNECT", ask("SERVER_CONNECT", null).get("command").getAsString());
    }

    private static X509Certificate certificate(String nickname) throws Exception {
        X509Certificate cached = CERTIFICATES.get(nickname);
        if (cached != null) {
            return cached;
        }
        // -r prints the certificate as raw DER on stdout.
        Process certutil = new ProcessBuilder("certutil", "-L", "-d", "sql:" + home.resolve(".pki/nssdb"), "-n", nickname, "-r").start();
        // Stdout is read to the end before waitFor, so a full pipe can't stall certutil.
        byte[] der = certutil.getInputStream().readAllBytes();
        certutil.waitFor();
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        CERTIFICATES.put(nickname, certificate);
        return certificate;
    }

    private static String digest(String nickname) throws Exception {
        // Base64 of the SHA-1 over the DER encoding, the certificateDigest form the client lists
        // and accepts.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate(nickname).getEncoded()));
    }

    private static void assertSigned(JsonObject answer, String algorithm, String nickname, byte[] data) throws Exception {
        JsonObject payload = answer.getAsJsonObject("payload");
        assertEquals("r1", payload.get("requestId").getAsString());
        Signature verifier = Signature.getInstance(algorithm);
        // The signature is checked against the certificate from the database with a platform
        // provider, not through the client.
        verifier.initVerify(certificate(nickname));
        verifier.update(data);
        assertTrue(verifier.verify(Base64.getDecoder().decode(payload.get("signature").getAsString())));
    }

    @Test
    void listsSigningCertificatesWithDigests() throws Exception {
        JsonObject answer = ask("LIST_CERTIFICATES", null);
        assertEquals("CERTIFICATE_LIST", answer.get("command").getAsString());
        List<String> digests = new ArrayList<>();
        answer.getAsJsonArray("payload").forEach(c -> digests.add(c.getAsJsonObject().get("certificateDigest").getAsString()));
        // Exactly the rsa and ec digests are expected, compared sorted since list order is not
        // fixed.
        assertEquals(List.of(digest("rsa"), digest("ec")).stream().sorted().toList(), digests.stream().sorted().toList());
    }

    @Test
    void getsCertificateByDigestAndRefusesUnknownOne() throws Exception {
        JsonObject answer = ask("GET_CERTIFICATE", Map.of("certificateDigest", digest("rsa")));
        assertEquals("CERTIFICATE", answer.get("command").getAsString());
        String encoded = answer.getAsJsonObject("payload").get("certificate").getAsString();
        // The MIME decoder also accepts line breaks inside the Base64 text.
        assertEquals(certificate("rsa"), CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded))));

        // A digest matching no certificate gives CLIENT_ERROR with code 1 rather than silence.
        answer = ask("GET_CERTIFICATE", Map.of("certificateDigest", "AAAA"));
        assertEquals("CLIENT_ERROR", answer.get("command").getAsString());
        assertEquals(1, answer.getAsJsonObject("payload").get("code").getAsInt());
        // The next SEND must be the CLIENT_CONNECT, so the error was the only reply.
        assertEquals("CLIENT_CONNECT", ask("SERVER_CONNECT", null).get("command").getAsString());
    }

    @Test
    void reportsDiagnostics() throws Exception {
        JsonObject payload = ask("GET_DIAGNOSTICS", null).getAsJsonObject("payload");
        // Both paths must lie under the temporary home set as user.home.
        assertEquals(home.resolve(".pki/nssdb").toString(), payload.get("nssSecmodDirectory").getAsString());
        assertEquals(home.resolve(".mozilla/firefox/test.default").toString(), payload.get("firefoxProfileDirectory").getAsString());
        assertEquals("Chrome", payload.get("browser").getAsString());
    }

    @Test
    void signsXmlWithRsaAndEcKeysAndRefusesMismatches() throws Exception {
        // The non-ASCII character makes the test depend on the client signing the UTF-8 bytes,
        // which are the bytes the verifier uses.
        String signedInfo = "<ds:SignedInfo>\u017e</ds:SignedInfo>";
        byte[] data = signedInfo.getBytes(StandardCharsets.UTF_8);
        JsonObject answer = ask("SIGN_XML", Map.of("certificateDigest", digest("rsa"), "xmlSignedInfo", signedInfo, "signatureAlgorithm", "SHA256withRSA"));
        assertEquals("SIGN_XML_RESPONSE", answer.get("command").getAsString());
        assertSigned(answer, "SHA256withRSA", "rsa", data);
        // The ec key signs with ECDSA through the same command.
        assertSigned(ask("SIGN_XML", Map.of("certificateDigest", digest("ec"), "xmlSignedInfo", signedInfo, "signatureAlgorithm", "SHA256withECDSA")),
                "SHA256withECDSA", "ec", data);

        // An RSA key asked for ECDSA, and an MD5 hash, must each get no reply at all.
        assertNoAnswer("SIGN_XML", Map.of("certificateDigest", digest("rsa"), "xmlSignedInfo", signedInfo, "signatureAlgorithm", "SHA256withECDSA"));
        assertNoAnswer("SIGN_XML", Map.of("certificateDigest", digest("rsa"), "xmlSignedInfo", signedInfo, "signatureAlgorithm", "MD5withRSA"));
    }

    @Test
    void signsPdfBytes() throws Exception {
        byte[] data = "bytes to sign".getBytes(StandardCharsets.UTF_8);
        // bytesToSign travels as Base64; pdfToSign is an id the reply must echo unchanged.
        JsonObject answer = ask("SIGN_PDF", Map.of("certificateDigest", digest("rsa"), "bytesToSign", Base64.getEncoder().encodeToString(data),
                "pdfToSign", "doc-1", "signatureAlgorithm", "SHA256withRSA"));
        assertEquals("SIGN_PDF_RESPONSE", answer.get("command").getAsString());
        assertEquals("doc-1", answer.getAsJsonObject("payload").get("pdfToSign").getAsString());
        assertSigned(answer, "SHA256withRSA", "rsa", data);
    }

    /** Only a wrong password asks again; a store that can't be opened (here its provider is gone) fails at once. */
    @Test
    void aKeyStoreThatCannotBeOpenedFailsAtOnce() {
        SecurityProvider provider = SecurityProviderFactory.getProvider(StompClient.browser);
        Provider nss = provider.getProvider(StompClient.browser);
        // With the NSS provider removed, the key store can't be opened for a reason other than a
        // password.
        Security.removeProvider(nss.getName());
        try {
            // The check runs in another thread and is aborted after 20 s, so a prompt-and-retry
            // loop fails the test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(KeyStoreException.class, provider::getKeyStore));
        } finally {
            // Put back so the other tests, which share the provider, still find it.
            Security.addProvider(nss);
        }
    }

    @Test
    void answersServerConnect() throws Exception {
        assertEquals("CLIENT_CONNECT", ask("SERVER_CONNECT", null).get("command").getAsString());
    }

    @Test
    void manualSelectionReplacesServerDigestAndGoesIntoSubscribe() throws Exception {
        X509Certificate ec = certificate("ec");
        // The manual fingerprint is uppercase hex of the SHA-1, not the Base64 digest that ask
        // sends.
        String fingerprint = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(ec.getEncoded()));
        selection.setFingerprint(fingerprint);
        selection.setEnabled(true);
        try {
            // A second selection read from the same home without a provider must see the enabled
            // flag and fingerprint, so these settings are kept under home.
            ManualCertificateSelection saved = ManualCertificateSelection.createDefault(null, home.toString());
            saved.initialize();
            assertTrue(saved.snapshot().isEnabled());
            assertEquals(fingerprint, saved.snapshot().getFingerprint());

            // The server asks for rsa, yet the manual choice wins: ec comes back and ec signs.
            String encoded = ask("GET_CERTIFICATE", Map.of("certificateDigest", digest("rsa"))).getAsJsonObject("payload").get("certificate").getAsString();
            assertEquals(ec, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded))));
            assertSigned(ask("SIGN_XML", Map.of("certificateDigest", digest("rsa"), "xmlSignedInfo", "<a/>", "signatureAlgorithm", "SHA256withECDSA")),
                    "SHA256withECDSA", "ec", "<a/>".getBytes(StandardCharsets.UTF_8));

            // Subscribing again must carry the manually chosen certificate in its header.
            StompUtil.subscribe(remote, StompClient.roomId, StompClient.client.getSubscriptionPreselectedCertificate());
            StompMessage frame;
            // SEND frames still queued are skipped until the SUBSCRIBE, such as CLIENT_CONNECT
            // replies to ask's extra SERVER_CONNECTs.
            do {
                frame = room.nextFrame(10);
            } while (frame != null && frame.getCommand().equals("SEND"));
            assertEquals("SUBSCRIBE", frame == null ? null : frame.getCommand());
            // The header must hold the Base64 of the ec certificate's DER encoding.
            assertEquals(Base64.getEncoder().encodeToString(ec.getEncoded()), room.subscriptions().get("room1").getHeader("pre_selected_certificate"));
        } finally {
            // Turned off again so the other tests get the certificate the server asks for.
            selection.setEnabled(false);
        }
    }

    /** The program itself, in its own JVM under Xvfb: it joins the room and ends on TERMINATE_CLIENT. */
    @Test
    void startsJoinsTheRoomAndEndsOnTerminate() throws Exception {
        List<String> modules = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        // Jars whose path contains openjfx go on the module path for JavaFX; every other entry
        // stays on the class path.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            (entry.contains("openjfx") ? modules : classes).add(entry);
        }
        // xvfb-run -a picks a free display for the JavaFX window. The child gets the same home and
        // so the same NSS database, and it joins room2 so its frames can't mix with room1's.
        Process client = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java",
                "--module-path", String.join(File.pathSeparator, modules), "--add-modules", "javafx.controls,javafx.fxml",
                "-Duser.home=" + home, "-cp", String.join(File.pathSeparator, classes), StompClient.class.getName(),
                "ws://127.0.0.1:" + room.getPort(), "room2", "Chrome").redirectErrorStream(true).redirectOutput(LOG).start();
        try {
            // Polls up to 120 times at 500 ms, one minute in all, for the child's SUBSCRIBE.
            for (int i = 0; i < 120 && !room.subscriptions().containsKey("room2"); i++) {
                Thread.sleep(500);
            }
            StompMessage subscribe = room.subscriptions().get("room2");
            assertNotNull(subscribe, "no SUBSCRIBE for room2");
            assertEquals("/topic/room/room2", subscribe.getHeader("destination"));
            // Sent again after a silence, as ask() does.
            for (int silences = 0; silences < 3 && client.isAlive(); silences++) {
                // At most three sends, each followed by up to 10 s of waiting for the process to
                // exit.
                room.send("room2", "{\"command\":\"TERMINATE_CLIENT\"}");
                client.waitFor(10, TimeUnit.SECONDS);
            }
            // The process must be gone within one more second and have exited with 0.
            assertTrue(client.waitFor(1, TimeUnit.SECONDS));
            assertEquals(0, client.exitValue());
        } finally {
            // Kills the child if an assertion failed; after a normal exit it has nothing left to
            // do.
            client.destroyForcibly();
        }
    }
}

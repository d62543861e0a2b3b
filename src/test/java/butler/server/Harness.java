/*
 * Gives every test class one shared server. The first start call points ServerConfig at a
 * temporary data folder and two free ports. It then runs Main on a daemon thread and returns only
 * once the main port accepts connections. send opens a new connection per request, writes it with
 * writeRequest and decodes the single reply line with readReply. The user helpers sign in the
 * superuser, create the two admin layers once, then add users with password pw. Every test class
 * calls start in its @BeforeAll, and the started flag keeps later calls from starting a second
 * server.
 */
package butler.server;

import butler.server.admin.Codec;
import butler.server.main.Main;
import butler.server.main.ServerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

// Starts Main once per test JVM on free ports with a temporary data folder, and talks BDCP 1.0 to it
final class Harness {

    /**
     * Both flags are read and set only inside synchronized methods, so test classes running in
     * parallel still start the server and create the admin layers once.
     */
    private static boolean started = false;
    private static boolean adminLayers = false;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Tests build file paths as hostName plus a name, so the folder path ends with a
        // separator.
        ServerConfig.hostName = Files.createTempDirectory("butler").toString() + File.separator;
        ServerConfig.serverPort = freePort();
        ServerConfig.adminPort = freePort();
        // Main runs on a daemon thread, so the still-running server does not keep the test JVM
        // alive after the tests end.
        Thread main = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        main.setDaemon(true);
        main.start();
        // started is set only after the port answers; if waitForPort throws, the next start call
        // tries again.
        waitForPort(ServerConfig.serverPort);
        started = true;
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed before returning, so the
        // server can bind that port later.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void waitForPort(int port) throws Exception {
        // 300 tries 100 ms apart give the server about 30 seconds to listen.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on " + port);
    }

    static String[] send(String... fields) throws Exception {
        return send(ServerConfig.serverPort, fields);
    }

    static String[] send(int port, String... fields) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The 60-second timeout fails a test whose reply never comes instead of blocking it.
            socket.setSoTimeout(60000);
            PrintWriter writer = new PrintWriter(socket.getOutputStream());
            writeRequest(writer, fields);
            return readReply(new BufferedReader(new InputStreamReader(socket.getInputStream())));
        }
    }

    // announces a request too large to be held; the server closes the connection
    static String oversizedRequest(int port) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            PrintWriter writer = new PrintWriter(socket.getOutputStream());
            writer.println("BDCP 1.0");
            // The length line announces Integer.MAX_VALUE and no body follows. readLine returns
            // null when the server closes the connection without answering.
            writer.println(Integer.MAX_VALUE);
            writer.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    static void writeRequest(PrintWriter writer, String... fields) {
        // A request is the line BDCP 1.0, a line with the encoded body's length in chars, then the
        // body with no newline after it.
        String encoded = Codec.encode(fields);
        writer.println("BDCP 1.0");
        writer.println(encoded.length());
        writer.print(encoded);
        writer.flush();
    }

    static String[] readReply(BufferedReader reader) throws Exception {
        // The first reply line is skipped as the protocol header, and the whole reply body must
        // fit on the one line after it.
        reader.readLine();
        String body = reader.readLine();
        if (body == null) {
            throw new IllegalStateException("no reply");
        }
        return Codec.decode(body, -1);
    }

    static String admin() throws Exception {
        return token(send("Sign in", ServerConfig.adminUser, ServerConfig.superLogin, ServerConfig.superPassword, "", ""));
    }

    static String token(String[] signInReply) {
        // Replies starting with "*" are errors; throwing stops the test at sign-in with the
        // server's message.
        if (signInReply[0].startsWith("*")) {
            throw new IllegalStateException(signInReply[0]);
        }
        return signInReply[0];
    }

    // the admin application's layers that user sign-in checks
    static synchronized void adminLayers() throws Exception {
        if (adminLayers) {
            return;
        }
        String admin = admin();
        // Users has nine text columns and Application Owners three; the field order of addUser's
        // record follows the Users columns.
        send("Create Sprav Content", admin, "Users", "Table Layer", "", "", "", "", "", "", "true", "9",
                "Id", "t", "Password", "t", "Application", "t", "Rights", "t", "Group", "t",
                "Starting Layer", "t", "Status", "t", "Logins", "t", "Hits", "t");
        send("Create Sprav Content", admin, "Application Owners", "Table Layer", "", "", "", "", "", "", "true", "3",
                "Id", "t", "Password", "t", "Status", "t");
        adminLayers = true;
    }

    // creates the application and a user of it with password "pw"
    static void addUser(String application, String login, String status) throws Exception {
        adminLayers();
        String admin = admin();
        // The Create Application reply is ignored, so several tests can add users to one
        // application such as Locks.
        send("Create Application", admin, application);
        // The record holds login, password pw, application, rights BCRUD, group "group", an empty
        // starting layer, the status, and empty logins and hits.
        send("Append Sprav Record", admin, "Users", "", "", "", "9",
                login, "pw", application, "BCRUD", "group", "", status, "", "");
    }

    static String user(String application, String login) throws Exception {
        addUser(application, login, "Active");
        return signIn(application, login);
    }

    static String signIn(String application, String login) throws Exception {
        return token(send("Sign in", application, login, "pw", "", ""));
    }
}

/*
 * Checks the feedback channel on the admin port. One session of nina pings and keeps its
 * connection open. A second session of the same user changes a layer of the same application, and
 * the open connection must receive a Content Changed notice. It also checks that pings without a
 * session, and oversized requests, are turned away on that port.
 */
package butler.server;

import static butler.server.Harness.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import butler.server.main.ServerConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 13: the feedback channel
class FeedbackTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void pingedConnectionReceivesTheChangesOfItsApplication() throws Exception {
        String watcher = Harness.user("News", "nina");
        // Two sign-ins of one login give two tokens; the watcher's connection is the one told of
        // the writer's change.
        String writer = Harness.signIn("News", "nina");
        send("Create Sprav Content", writer, "Feed", "Table Layer", "", "", "", "", "", "", "true", "1", "Name", "t");

        try (Socket socket = new Socket("127.0.0.1", ServerConfig.adminPort)) {
            // The 20-second read timeout makes a missing notice fail the test, not hang it.
            socket.setSoTimeout(20000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Harness.writeRequest(new PrintWriter(socket.getOutputStream()), "Feedback Ping", watcher, "42");
            // The ping is echoed with its number before any notice arrives.
            assertArrayEquals(new String[] {"Feedback Ping", "42"}, Harness.readReply(reader));

            send("Append Sprav Record", writer, "Feed", "", "", "", "1", "hot");
            // The notice carries the writer's token, the layer, two empty fields, the login and
            // the writer's address.
            assertArrayEquals(new String[] {"Content Changed", writer, "Feed", "", "", "nina", "127.0.0.1"}, Harness.readReply(reader));
        }

        // Without a session the ping is refused like any other request.
        assertEquals("* 'Feedback Ping' : no session, please login", send(ServerConfig.adminPort, "Feedback Ping", "nobody", "1")[0]);
        assertNull(Harness.oversizedRequest(ServerConfig.adminPort));
    }
}

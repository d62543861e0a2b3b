/*
 * Drives the administration requests end to end through Harness against one in-process server
 * shared by all tests. The tests create, size, back up and remove an application, list and remove
 * online sessions, and let an idle session expire. They also read runtime info and logs, then stop
 * and restart the server. All tests reuse the admin token signed in once before them. Each test
 * signs in its own user, so the sessions do not collide.
 */
package butler.server;

import static butler.server.Harness.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import butler.server.main.ServerConfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Jobs 4, 11 and 12: applications, who is online, server administration
class AdministrationTest {

    /**
     * Token of the superuser session, kept for the whole class; tests that stop the server start
     * it again in a finally block, so this session stays usable.
     */
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        admin = Harness.admin();
    }

    @Test
    void applicationsAreCreatedMeasuredBackedUpAndRemoved() throws Exception {
        assertEquals("Database created", send("Create Application", admin, "Temp")[0]);
        assertTrue(Long.parseLong(send("Get Application Size", admin, "Temp")[0]) > 0);
        String backup = send("Backup DB", admin, "Temp")[0];
        // The backup reply names the backup file after "::"; the next line prefixes that name with
        // hostName, the data folder, to find the file.
        assertTrue(backup.startsWith("Backed up into ::Temp-"));
        assertTrue(new File(ServerConfig.hostName + backup.substring("Backed up into ::".length())).length() > 0);
        assertEquals("Database disconnected and removed OK", send("Remove Application", admin, "Temp")[0]);
        // After removal the application's folder under the data folder must be gone.
        assertFalse(new File(ServerConfig.hostName + "Temp").exists());

        // An ordinary user of another application must be refused creating one, with the rights
        // error as the first field.
        String user = Harness.user("Desk", "dan");
        assertEquals("* You have no rights to create Application.", send("Create Application", user, "Other")[0]);
    }

    @Test
    void peopleOnlineAreListedAndRemoved() throws Exception {
        String user = Harness.user("Desk", "olly");
        // Online people are listed as login@address, and every request in the tests comes from
        // 127.0.0.1.
        assertTrue(Arrays.asList(send("Get People Online", admin)).contains("olly@127.0.0.1"));
        List<String> extended = Arrays.asList(send("Get People Online Extended", admin));
        // In the extended list the application sits right before the login@address field, and the
        // field right after it is passed back to Remove Session.
        int at = extended.indexOf("olly@127.0.0.1");
        assertEquals("Desk", extended.get(at - 1));
        assertEquals("Session has been removed.", send("Remove Session", admin, "Desk", "olly", extended.get(at + 1))[0]);
        // Once removed, the session's token is refused as if it had never signed in.
        assertEquals("* 'Get People Online' : no session, please login", send("Get People Online", user)[0]);
    }

    @Test
    void idleSessionExpiresAndReleasesItsLocks() throws Exception {
        String owner = Harness.user("Idle", "ida");
        // The owner's layer gives the idle session something to lock, so the test can check
        // afterwards that expiry released the lock.
        send("Create Sprav Content", owner, "Shelf", "Table Layer", "", "", "", "", "", "", "true", "1", "Name", "t");
        // maxThreads is saved under the name minutes and set to 0 only while the second session
        // signs in. The finally block restores it even if sign-in throws, so later sign-ins keep
        // the normal value.
        int minutes = ServerConfig.maxThreads;
        ServerConfig.maxThreads = 0;
        String idle;
        try {
            idle = Harness.signIn("Idle", "ida");
        } finally {
            ServerConfig.maxThreads = minutes;
        }
        assertEquals("Layer Locked OK", send("Lock Layer For Construction", idle, "Shelf")[0]);
        // Polls every 500 ms for up to 25 seconds until the idle session's replies start with "*".
        // The assertion below then fails cleanly if it never expired.
        long end = System.currentTimeMillis() + 25000;
        while (!send("Get People Online", idle)[0].startsWith("*") && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertEquals("* 'Get People Online' : no session, please login", send("Get People Online", idle)[0]);
        // The owner gets the lock, which the expired session held, so expiry must have released
        // it.
        assertEquals("Layer Locked OK", send("Lock Layer For Construction", owner, "Shelf")[0]);
    }

    @Test
    void runtimeInfoLogsAndStoppingTheServer() throws Exception {
        String[] info = send("Get Runtime Info", admin);
        // Runtime info is positional: field 10 is the server version and field 12 the licence
        // type.
        assertEquals(ServerConfig.serverVersion, info[10]);
        assertEquals(ServerConfig.licenseType, info[12]);
        assertTrue(String.join("\n", send("Get Log", admin, "Present Log's Content")).contains("Admin signed in OK"));
        String[] previous = send("Get Log", admin, "Previous Log's Content");
        // In this fresh data folder no previous log exists, so the server answers with the
        // FileNotFoundException text, naming _old_log.txt.
        assertTrue(previous[0].startsWith("* AdminDialog : getLog : e = java.io.FileNotFoundException: ") && previous[0].contains("_old_log.txt"));

        String user = Harness.user("Desk", "stan");
        assertArrayEquals(new String[] {"* You have no rights to request runTimeInfo."}, send("Get Runtime Info", user));
        assertEquals("* You have no rights to stop the server.", send("Stop Server", user)[0]);
        assertEquals("Server Stopped", send("Stop Server", admin)[0]);
        // While stopped, ordinary requests get the stopped message, yet the admin still gets all
        // 16 runtime fields. The finally restart keeps the server running for later tests even if
        // an assertion fails.
        try {
            assertEquals("* Server Stopped By Administrator. Try again later.", send("Get People Online", user)[0]);
            assertEquals(16, send("Get Runtime Info", admin).length);
        } finally {
            assertEquals("Server Started", send("Start Server", admin)[0]);
        }
        assertFalse(send("Get People Online", user)[0].startsWith("*"));
        // An oversized announcement must make the server close the connection with no reply line.
        // The next request shows the server still serves afterwards.
        assertNull(Harness.oversizedRequest(ServerConfig.serverPort));
        assertFalse(send("Get People Online", user)[0].startsWith("*"));
    }
}

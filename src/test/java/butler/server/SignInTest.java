/*
 * Checks Sign in, Logon and Sign out for the superuser, an application owner and application
 * users. It also checks the refusals for a bad password, an inactive account, a missing
 * application and a missing session, the server's logon password, and an expired trial. Users of
 * application Club, and the owner olga in Application Owners, are created once before all tests.
 * Tests that change ServerConfig put the old values back in finally.
 */
package butler.server;

import static butler.server.Harness.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import butler.server.main.ServerConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 3: Sign in, Logon, Sign out, their refusals, and the licence's hold on them (job 2)
class SignInTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        Harness.addUser("Club", "carl", "Active");
        Harness.addUser("Club", "ivan", "Inactive");
        Harness.addUser("Club", "pre.paul", "Active");
        // Application Owners records hold id, password and status, so olga signs in as an owner of
        // any application named in the request.
        send("Append Sprav Record", Harness.admin(), "Application Owners", "", "", "", "3", "olga", "pw", "Active");
    }

    @Test
    void adminOwnerAndUsersSignInAndOut() throws Exception {
        String[] admin = send("Sign in", ServerConfig.adminUser, ServerConfig.superLogin, ServerConfig.superPassword, "", "");
        // The sign-in reply is positional: field 2 is the role and field 4 holds "true" for the
        // superuser.
        assertEquals("admin", admin[2]);
        assertEquals("true", admin[4]);
        assertEquals("owner", send("Sign in", "Club", "olga", "pw", "", "")[2]);
        // Login paul with "pre" in the fifth field signs in the user stored as pre.paul.
        assertEquals("user", send("Sign in", "Club", "paul", "pw", "pre", "")[2]);

        String[] user = send("Sign in", "Club", "carl", "pw", "", "");
        assertEquals("user", user[2]);
        // Field 3 carries the group from the user's record, "group" as set by Harness.
        assertEquals("group", user[3]);
        assertEquals("Signed out OK", send("Sign out", user[0])[0]);
        assertEquals("* 'Get People Online' : no session, please login", send("Get People Online", user[0])[0]);
    }

    @Test
    void logonChecksTheServersLogonPassword() throws Exception {
        String admin = Harness.admin();
        // While a logon password is set, plain Sign in is refused, and Logon passes only with the
        // password in its last field.
        ServerConfig.logonPassword = "door";
        try {
            assertEquals("* Wrong logon password", send("Logon", "Club", "carl", "pw", "", "wrong")[0]);
            assertEquals("* Wrong logon password", send("Sign in", "Club", "carl", "pw", "", "")[0]);
            assertEquals("user", send("Logon", "Club", "carl", "pw", "", "door")[2]);
            // The test expects runtime info field 11 to stay empty even while a logon password is
            // set.
            assertEquals("", send("Get Runtime Info", admin)[11]);
        } finally {
            ServerConfig.logonPassword = "";
        }
    }

    @Test
    void wrongPasswordInactiveAccountMissingApplicationAndNoSessionAreRefused() throws Exception {
        assertTrue(send("Sign in", "Club", "carl", "bad", "", "")[0].endsWith("id/pass are incorrect"));
        assertTrue(send("Sign in", "Club", "ivan", "pw", "", "")[0].endsWith("Account is not active"));
        assertTrue(send("Sign in", "Nowhere", "carl", "pw", "", "")[0].endsWith("Application (Nowhere) is missing."));
        assertTrue(send("Sign in", ServerConfig.adminUser, ServerConfig.superLogin, "bad", "", "")[0].startsWith("*"));
        assertEquals("* 'Read Sprav Content' : no session, please login", send("Read Sprav Content", "no-token", "L", "", "", "0")[0]);
    }

    @Test
    void trialOverRefusesUsersButNotTheAdmin() throws Exception {
        String type = ServerConfig.licenseType;
        String start = ServerConfig.registrationName;
        ServerConfig.licenseType = "TRIAL";
        // registrationName is set to a millisecond time 31 days back, which this test uses as the
        // trial's start; that is one day past the 30 days shown in ServerJarIT.
        ServerConfig.registrationName = "" + (System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        try {
            assertEquals("* Cannot Sign In a User - trial is over. Admin still can sign in. To activate.",
                    send("Sign in", "Club", "carl", "pw", "", "")[0]);
            String admin = Harness.admin();
            // With the trial over, the admin can still sign in and sees 0 days left in field 15.
            assertEquals("0", send("Get Runtime Info", admin)[15]);
            assertEquals("* license is not valid", send("Check The License", admin, "1234567890123456")[0]);
            // A rejected licence key leaves the licence type unchanged.
            assertEquals("TRIAL", ServerConfig.licenseType);
        } finally {
            ServerConfig.licenseType = type;
            ServerConfig.registrationName = start;
        }
    }
}

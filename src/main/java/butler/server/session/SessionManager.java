/*
 * Keeps the server's table of signed-in sessions, keyed by token, and decides who may sign in.
 * signIn first checks that the admin database file exists. It then looks the credentials up among
 * application owners and, failing that, among users of the requested application; on success it
 * creates a Session, stores it in the shared static table and returns its token, while every
 * failure returns a message starting with "*". One instance is built when the class loads, and its
 * constructor starts a thread running run, which every ten seconds removes sessions idle past
 * their timeout. The static lookups read that same table, and touchSession resets a session's idle
 * clock.
 */
package butler.server.session;

import butler.server.admin.DatabaseSession;
import butler.server.admin.Dialog;
import butler.server.admin.FeedbackConnection;
import butler.server.log.Reporter;
import butler.server.main.FileUtils;
import butler.server.main.ServerConfig;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SessionManager implements Runnable {
    /**
     * The single instance, built in the static initializer so the table exists and the watcher
     * thread is running as soon as the class is first used.
     */
    private static SessionManager ourInstance = null;
    /**
     * Maps each session token string to its Session; created by the constructor, so every static
     * accessor relies on it having run, and it is shared between request callers and the watcher
     * thread.
     */
    private static Hashtable sessions = null;
    /**
     * Set when an admin session is stored, cleared on admin sign-out, on admin expiry and on a
     * failed admin database creation.
     */
    private static boolean mAdminSignedIn = false;
    /**
     * Runs this object's run loop for the life of the process.
     */
    private static Thread watchThread = null;

    static {
        // Constructing here runs the constructor below, which creates the table and starts the
        // watcher.
        ourInstance = new SessionManager();
    }

    public static SessionManager getInstance() {
        return ourInstance;
    }

    /**
     * Each call replaces the static table with an empty one and starts one more watcher thread, so
     * sessions stored before a further call are no longer found by token.
     */
    public SessionManager() {
        sessions = new Hashtable();

        watchThread = new Thread(this);
        watchThread.start();
    }

    // doubles single quotes so values can be placed inside SQL string literals
    private static String escapeSql(String value) {
        // Example: O'Neil becomes O''Neil, so the quote stays inside the literal; null is returned
        // unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns a session token on success or a message beginning with "*" on failure, so callers
     * tell them apart by the first character; an empty startApplication signs an owner into the
     * admin database.
     */
    static public String signIn(String agent, String startApplication, String userName, String password) {
        DatabaseSession database = null;
        Session session = null;
        Reporter.logMessageWithSource(1, "--- WatchDog : (" +
                userName + ") signing in into app (" + startApplication + ")", agent);

        // The admin database file must exist under the host before any credentials can be checked.
        if (!FileUtils.fileExists(ServerConfig.hostName, ServerConfig.adminUser)) {
            String message = "* Cannot sign (" + userName + ") in: Admin Database is missing.";
            Reporter.logErrorWithSource("WatchDog : " + "signInUser : " + message, agent);
            return message;
        }

        // An empty application skips this check, since it means the owner is going to the admin
        // database itself.
        if (!startApplication.isEmpty() && !FileUtils.fileExists(ServerConfig.hostName, startApplication)) {
            String message = "* Cannot sign (" + userName + ") in: Application (" + startApplication + ") is missing.";
            Reporter.logErrorWithSource("WatchDog : " + "signInUser : " + message, agent);
            return message;
        }

        // Naming the admin database directly is refused; owners reach it only by leaving the
        // application empty.
        if (startApplication.equals(ServerConfig.adminUser)) {
            String message = "* Cannot sign (" + userName + ") into Admin Database.";
            Reporter.logErrorWithSource("WatchDog : " + "signInUser : " + message, agent);
            return message;
        }

        try {
            // Credentials live in the admin database; a null session means the database could not
            // be opened.
            database = DatabaseSession.resolveSession(ServerConfig.adminUser,
                    "User signs in : checking credentials", null);
            if (database == null) {
                Reporter.logMessageWithSource(1, "WatchDog : cannot connect to DB: another instance of Server is running or other program hold the DB ", agent);
                return "* WatchDog : cannot connect to DB: another instance of Server is running or other program holds the DB";
            }

            ApplicationNames names;
            // Maps logical names such as "Application Owners.Id" to the table and column names
            // usable in SQL through getSqlValidName.
            names = ApplicationNames.openApplication(database, ServerConfig.adminUser, agent);

            String table, id, pass, status;
            table = names.getSqlValidName(database, "Application Owners", agent);
            id = names.getSqlValidName(database, "Application Owners.Id", agent);
            pass = names.getSqlValidName(database, "Application Owners.Password", agent);
            status = names.getSqlValidName(database, "Application Owners.Status", agent);
            // Owners are tried first, so an id and password that match an owner never reach the
            // Users check below.
            database.executeQuery("SELECT * FROM \"" + table + "\" WHERE "
                    + id + " ='" + escapeSql(userName) + "' AND "
                    + pass + " = '" + escapeSql(password) + "'", agent);
            // Only the first matching row is used.
            if (database.resultSet.next()) {
                String userStatus = database.resultSet.getString(status);
                // Committed before the status test so the read is closed on both the inactive and
                // the active path.
                database.commit(ServerConfig.adminUser, "sign in", null);
                if (!userStatus.equals("Active")) {
                    Reporter.logMessageWithSource(1, "--- WatchDog : cannot sign in Owner (" +
                            userName + ") into app (" + startApplication + "). Account is not active", agent);
                    return "* WatchDog : cannot sign in Owner : (" + userName +
                            ") into application (" + startApplication + ").  Account is not active";
                }
                String userLayer;
                // Example: an empty application gives layer "Applications" and stores the admin
                // database name as the session's application.
                if (startApplication.isEmpty()) {
                    userLayer = "Applications";
                    startApplication = ServerConfig.adminUser;
                } else {
                    // Reads the starting layer from the application's maintable row whose
                    // layer_attribute is 'Starting Layer'; with no such row the layer is empty.
                    database = DatabaseSession.resolveSession(startApplication, "SignInOwner", null);
                    database.executeQuery("SELECT * FROM \"" + "maintable" + "\" WHERE "
                            + "layer_attribute" + " ='" + "Starting Layer" + "'", agent);
                    if (database.resultSet.next())
                        userLayer = database.resultSet.getString("layer_name");
                    else
                        userLayer = "";
                    database.commit(startApplication, "sign in", null);
                }
                // Owners always get type "owner" and rights "BCRUD".
                session = new Session(userName, password, startApplication, "owner", "BCRUD", userLayer, agent);
                session.previousPage = ServerConfig.hostName;
                sessions.put(session.token, session);
                Reporter.logMessageWithSource(1, "--- WatchDog : (" + userName +
                        ") signed in into app (" + startApplication + ") as Owner", agent);
                return session.token;
            }

            // check as user
            String userID, userPass, userRights, applicationName, startingPoint, userStatus, loginsCount;
            // Users are looked up in the same admin database session and must match id, password
            // and application together.
            userID = names.getSqlValidName(database, "Users.Id", agent);
            userPass = names.getSqlValidName(database, "Users.Password", agent);
            applicationName = names.getSqlValidName(database, "Users.Application", agent);
            userRights = names.getSqlValidName(database, "Users.Rights", agent);
            String userGroup = names.getSqlValidName(database, "Users.Group", agent);
            startingPoint = names.getSqlValidName(database, "Users.Starting Layer", agent);
            userStatus = names.getSqlValidName(database, "Users.Status", agent);
            loginsCount = names.getSqlValidName(database, "Users.Logins", agent);
            table = names.getSqlValidName(database, "Users", agent);

            database.executeQuery("SELECT * FROM \"" + table + "\" WHERE "
                    + userID + " ='" + escapeSql(userName) + "' AND "
                    + userPass + " ='" + escapeSql(password) + "' AND "
                    + applicationName + " ='" + escapeSql(startApplication) + "'", agent);
            if (database.resultSet.next()) {
                String Rights = database.resultSet.getString(userRights);
                String userPoint = database.resultSet.getString(startingPoint);
                String isActive = database.resultSet.getString(userStatus);
                // userGroup held the column name until here and now holds the row's value.
                userGroup = database.resultSet.getString(userGroup);
                if (isActive.equals("Active")) {
                    session = new Session(userName, password, startApplication, "user", Rights, userPoint, agent);
                    session.previousPage = ServerConfig.hostName;
                    // The group is kept in path and read back by getSessionGroup.
                    session.path = userGroup;
                    sessions.put(session.token, session);
                    String logins = database.resultSet.getString(loginsCount);
                    int n = 1;
                    // Logins is stored as text: empty becomes 1 and "4" becomes 5; a non-numeric
                    // value throws and is handled by the catch below.
                    if (!logins.isEmpty()) n = Integer.parseInt(logins) + 1;
                    database.executeUpdate("UPDATE \"" + table + "\" SET "
                            + loginsCount + " = '" + n + "' WHERE "
                            + userID + " ='" + escapeSql(userName) + "' AND "
                            + userPass + " ='" + escapeSql(password) + "' AND "
                            + applicationName + " ='" + escapeSql(startApplication) + "'", agent);
                    // Commits the lookup and the login count update together.
                    database.commit(startApplication, "sign in", session);
                    // Tells connected clients that the Users content of the admin database
                    // changed.
                    FeedbackConnection.broadcastChange(session.token, "Content Changed", "Users", "", "", ServerConfig.adminUser);
                } else {
                    database.commit(startApplication, "sign in", null);
                    Reporter.logMessageWithSource(1, "WatchDog : cannot sign in user : (" + userName +
                            ") into application (" + startApplication + ").  Account is not active", agent);
                    return "* WatchDog : cannot sign in user : (" + userName +
                            ") into application (" + startApplication + ").  Account is not active";
                }

                Reporter.logMessageWithSource(1, "--- WatchDog : (" + userName +
                        ") signed in into app (" + startApplication + ") as User", agent);

                return session.token;
            } else {
                Reporter.logMessageWithSource(1, "--- WatchDog : cannot sign in User (" +
                        userName + ") into app (" + startApplication + "). Id/pass incorrect", agent);

                database.commit(startApplication, "sign in", null);
                Reporter.logMessageWithSource(1, "WatchDog : cannot sign in user : (" + userName +
                        ") into application (" + startApplication + ") id/pass are incorrect", agent);
                return "* WatchDog : cannot sign in user : (" + userName +
                        ") into application (" + startApplication + ") id/pass are incorrect";
            }
        } catch (Exception e) {
            // Rolls back under the application name, which for an owner with no application is by
            // now the admin database name.
            database.rollback(startApplication, "sign in", session);
            Reporter.logErrorWithSource("WatchDog : " + "signInUser : e = " + e, agent);
            return "* WatchDog : signInUser : e = " + e;
        }
    }

    /**
     * Opens an admin session on the database named by start_point; if that file is missing and the
     * name is the admin database, an empty admin database is created instead.
     */
    public final String signInAdmin(String agent, String start_point, String userName, String password) {
        Session session = null;
        DatabaseSession database = null;
        mAdminSignedIn = false;
        if (mAdminSignedIn) {
            Reporter.logErrorWithSource("WatchDog : second Admin access denied ", agent);
            return "* Administrator already granted a session. No two admin sessions allowed";
        }

        if (start_point.isEmpty()) {
            Reporter.logErrorWithSource("WatchDog : Admin access denied : Application field is empty", agent);
            return "* Admin access denied : Application field is empty";
        }

        String userLayer = "";

        Reporter.logMessageWithSource(1, "--- WatchDog : Admin signed in OK ", agent);

        try {
            // A missing file is accepted only when it is the admin database, which is then created
            // empty.
            if (!FileUtils.fileExists(ServerConfig.hostName, start_point)) {
                if (start_point.equals(ServerConfig.adminUser)) {
                    // The session is stored before creating the database so the failure path can
                    // remove it and clear the flag.
                    session = new Session(userName, password, start_point, "admin", "BCRUD", "", agent);
                    session.previousPage = ServerConfig.hostName;
                    sessions.put(session.token, session);
                    mAdminSignedIn = true;

                    // openAdminDatabase reports failure with a message starting with "*".
                    String message = openAdminDatabase(start_point);
                    if (message.startsWith("*")) {
                        sessions.remove(session.token);
                        mAdminSignedIn = false;
                        Reporter.logErrorWithSource("WatchDog : " + "signInAdmin : " + message, agent);
                        return message;
                    }

                    return session.token;
                } else {
                    Reporter.logErrorWithSource("WatchDog : Admin access denied : Can create only empty " +
                            "AdminDataBase, give me the rignt appName name", agent);
                    return "* Admin access denied :  Can create only empty " +
                            "AdminDataBase, give me the rignt appName name";
                }
            }

            // Any failure in this block, including a missing starting layer row, leaves the layer
            // as "No Starting Layer" and sign-in goes on.
            try {

                database = DatabaseSession.resolveSession(start_point, "SignInAdmin", null);
                if (database == null) {
                    Reporter.logMessageWithSource(1, "WatchDog : cannot connect to DB: another instance of Server is running or other program hold the DB ", agent);
                    return "* WatchDog : cannot connect to DB: another instance of Server is running or other program holds the DB";
                }

                database.executeQuery("SELECT * FROM \"" + "maintable" + "\" WHERE "
                        + "layer_attribute" + " ='" + "Starting Layer" + "'", agent);
                // When no row exists, the getString call below throws and the catch supplies the
                // default layer.
                database.resultSet.next();
                userLayer = database.resultSet.getString("layer_name");
            } catch (Exception e) {
                // the database has no starting layer defined
                userLayer = "No Starting Layer";
            }

            // Commits under the admin database name whatever database was opened.
            database.commit(ServerConfig.adminUser, "sign in", null);

            // Admins always get type "admin" and rights "BCRUD".
            session = new Session(userName, password, start_point, "admin", "BCRUD", userLayer, agent);
            session.previousPage = ServerConfig.hostName;
            sessions.put(session.token, session);
            mAdminSignedIn = true;
            return session.token;
        } catch (Exception e) {
            database.rollback(ServerConfig.adminUser, "sign in", session);
            Reporter.logErrorWithSource("WatchDog : " + "signInAdmin : e = " + e, agent);
            return "* WatchDog : signInAdmin : e = " + e;
        }
    }

    /**
     * Creates the database file named fileName and returns createDatabase's message, where "*"
     * marks failure.
     */
    public static String openAdminDatabase(String fileName) {
        DatabaseSession session = DatabaseSession.createSession(fileName);
        String message = session.createDatabase(fileName, "Butler Server");
        return message;
    }

    /**
     * Removes the database named fileName and returns the resulting message.
     */
    public static String closeAdminDatabase(String fileName) {
        DatabaseSession session = DatabaseSession.createSession(fileName);
        String message = session.removeDatabase(fileName);
        return message;
    }

    /**
     * Re-enables a disabled session once its application file exists; enabled sessions and unknown
     * tokens are left as they are.
     */
    public final void refreshAccess(String sessionToken) {
        Session session = getSession(sessionToken);
        if (session == null)
            return;

        if (session.enabled)
            return;

        session.enabled = FileUtils.fileExists(ServerConfig.hostName, session.application);
    }

    // returns true if valid session
    public final boolean touchSession(String sessionToken) {
        Session session = getSession(sessionToken);
        if (session == null)
            return false;
        // Resets the idle clock that run compares against the session's timeout.
        session.startTime = System.currentTimeMillis(); // touch session
        return true;
    }

    /**
     * Returns null for an unknown token; a null token makes Hashtable.get throw
     * NullPointerException.
     */
    public static Session getSession(String sessionToken) {
        return (Session) sessions.get(sessionToken);
    }

    /**
     * Clears the admin flag for admin sessions, saves statistics, removes the token, then closes
     * the notifier if one is attached; unknown tokens are ignored.
     */
    public static void signOut(String sessionToken) {
        Session session = (Session) sessions.get(sessionToken);
        if (session == null) return;
        if (session.type.equals("admin")) {
            mAdminSignedIn = false;
            Reporter.logMessageWithSource(1, "--- WatchDog : Admin (" + session.userId + ") signed out OK", session.agent);
        } else
            Reporter.logMessageWithSource(1, "--- WatchDog : User (" + session.userId + ") signed out OK", session.agent);

        session.saveStatistics();

        sessions.remove(sessionToken);

        if (session.notifier != null)
            session.notifier.close();
    }

    /**
     * Returns zero until the constructor has created the table.
     */
    public static int sessionCount() {
        if (sessions == null) return 0;
        return sessions.size();
    }

    @Override
    public final void run() {
        // check for session to expire
        while (true) {
            try {
                // Checks every ten seconds, so a session may outlive its timeout by up to that
                // long.
                Thread.sleep(10 * 1000);
            } catch (Exception e) {
            }

            long timeNow = System.currentTimeMillis();
            Enumeration all = sessions.elements();
            while (all.hasMoreElements()) {
                Session session = (Session) all.nextElement();
                // Example: with timeoutMinutes 30, a session expires once 1,800,000 ms have passed
                // since startTime.
                if ((session.startTime + session.timeoutMinutes * 60 * 1000) < timeNow) {
                    if (session.type.equals("admin")) {
                        mAdminSignedIn = false;
                        Reporter.logMessageWithSource(1, "WatchDog : Admin : '" +
                                session.userId + "' session expired", session.agent);
                    } else
                        Reporter.logMessageWithSource(1, "WatchDog : User : '" +
                                session.userId + "' session expired", session.agent);
                    // Releases every lock held under the expiring token before the session is
                    // dropped.
                    Dialog dialog = new Dialog();
                    dialog.releaseAllLocks(session.token);
                    sessions.remove(session.token);
                    if (session.notifier != null)
                        session.notifier.close();
                }
                // Statistics are saved on every pass for every visited session, expired or not.
                session.saveStatistics();
            }
        }
    }

    /**
     * Returns the session's location, or an empty string for an unknown token.
     */
    public static String getSessionApp(String sessionToken) {
        Session session = (Session) sessions.get(sessionToken);
        if (session == null)
            return "";
        return session.location;
    }

    public static String getSessionType(String sessionToken) {
        Session session = (Session) sessions.get(sessionToken);
        if (session == null)
            return "";
        return session.type;
    }

    /**
     * Returns the group stored in path at user sign-in, or an empty string for an unknown token.
     */
    public static String getSessionGroup(String sessionToken) {
        Session session = (Session) sessions.get(sessionToken);
        if (session == null)
            return "";
        return session.path;
    }

    /**
     * Returns the live table itself, so changes made through it affect all lookups and the
     * watcher.
     */
    public static Hashtable getSessions() {
        return sessions;
    }

    /**
     * True only for a stored session whose type is "admin".
     */
    public static boolean isAdminSession(String sessionToken) {
        Session session = (Session) sessions.get(sessionToken);
        if (session != null && session.type.equals("admin"))
            return true;
        return false;
    }

    /**
     * True only for a stored session whose type is "owner".
     */
    public static boolean isOwnerSession(String sessionToken) {
        Session session = (Session) sessions.get(sessionToken);
        if (session != null && session.type.equals("owner"))
            return true;
        return false;
    }
}

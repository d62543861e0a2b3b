/*
 * Holds process-wide settings and runtime counters as public static fields that ClientHandler
 * reads and updates directly: traffic and request counters, the stop, shutdown and restart flags
 * checked after each connection, and the credentials compared at sign-in.
 */
package butler.server.main;

public final class ServerConfig
{
 public static String hostName = "";
 
 public static String adminUser = "";
 public static String profileName = "Profiles";
 
 private static String dataPath;
 private static String logPath;
  
 public static String databaseType = "Java DB (Derby) embedded";
 public static String logFileName = "log.txt";
 public static String errorFileName = "err.txt";
 public static int bufferSize = 1024; 
        
 public static String logLevel = "(Level 2)Commands only"; 
 
 public static int serverPort = 8081; 
 public static int adminPort = 8082; 
 public static int maxClients = 20;
 public static int maxThreads = 20;
 
 public static String superLogin = "";
 public static String superPassword = "";
 public static String defaultLogin = "admin";
 public static String defaultPassword = "admin";
 
 /**
  * Raised once per request that passes the session check; ClientHandler takes it back for "Get
  * Runtime Info".
  */
 public static long requestCount = 0;
 public static long statementCount = 0; 
 public static long uptimeCounter = 0;
 
 /**
  * Received adds the declared size prefix of each request; sent adds the character length of each
  * encoded response.
  */
 public static long bytesReceived = 0;
 public static long bytesSent = 0;

 public static int peakUsers = 0;
 public static int maxRequestSize = 1024 * 1024;
 public static int maxResponseSize = 1024 * 1024;

 private static butler.server.admin.Bootstrap bootstrap;

 static
 {
   new butler.server.admin.Bootstrap();
 }
 
 /**
  * Recomputed by ClientHandler.acquire from the busy handlers in the pool.
  */
 public static int activeSessions = 0;
 public static boolean serverStopped = false;
 /**
  * After DB shutdown, shutdownPending exits with exitCode and restartPending exits with 0.
  */
 public static boolean shutdownPending = false;
 public static boolean restartPending = false;
 public static int exitCode = 1111;
 
 public static String serverVersion = "Datalator Server 3.0 build 2012-02-15";
 
 /**
  * Empty disables the check; otherwise request field 5 must equal it.
  */
 public static String logonPassword = ""; /*no password for the logon*/
 
 public static String licenseType = "TRIAL";
 public static String registrationName = "";
 public static String registrationCompany = "";
 public static String registrationEmail = "";
 public static String registrationPhone = "";
 public static String licenseDetails = "";
 
 
}

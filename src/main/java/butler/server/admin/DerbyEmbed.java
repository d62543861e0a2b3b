/*
 * Manages embedded Derby databases stored under a path made of ServerConfig.hostName followed by
 * the application name. connect opens a session with auto-commit off and a scrollable read-only
 * statement, so callers finish work through the session's commit or rollback. createDatabase
 * builds a fixed set of tables in one transaction, removeDatabase shuts one database down and
 * deletes its folder, and shutdown stops the whole engine once. Login properties live in one
 * static Properties object shared by every instance and by the static methods. Error results are
 * strings that begin with "*", and connect returns null when it cannot open a session.
 */
package butler.server.admin;

import butler.server.log.Reporter;
import butler.server.main.FileUtils;
import butler.server.main.ServerConfig;
import java.io.File;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

//-----------------------------------------------------------------------------
public final class DerbyEmbed extends DatabaseSession
{
  //--------------------------------------------------------------------------------------
  private static Properties connectionProperties = new Properties();
  /**
   * Set before the first attempt, so later shutdown calls return at once even if that attempt
   * reported an error.
   */
  private static boolean shutdownDone = false;

  //--------------------------------------------------------------------------------------
  public DerbyEmbed(String s)
  {
    // Writes through this into the static map, so every instance and shutdown use the most
    // recently stored login.
    this.connectionProperties.put("user",    ServerConfig.defaultLogin);
    this.connectionProperties.put("password",ServerConfig.defaultPassword);
    this.appName=s;
  } //--------------------------------------------------------------------------------------
  /**
   * Returns null when the connection cannot be opened, so callers must check, as changePassword
   * does; the two actions named below are kept out of the log on success and on failure alike.
   */
  public static DatabaseSession connect(String appName, String reportAction)
  {
    DerbyEmbed session = new DerbyEmbed(appName);
    try {
        // The URL has no ;create=true, so only an existing database opens; e.g. a hostName of
        // "data/" and appName "shop" give jdbc:derby:data/shop.
        session.connection  = DriverManager.getConnection(  "jdbc:derby:" + ServerConfig.hostName + appName,
                                                              session.connectionProperties);
        // With auto-commit off, work done through this session is only kept once commit is called.
        session.connection.setAutoCommit(false);
        session.statement = session.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        if (   !reportAction.equals("Session : Save Statistics")
                && !reportAction.equals("Setting Active Profile"))

          Reporter.logMessage(3,  "-- > Transaction Started ("+ appName + ") " +reportAction);
        return session;
    } catch (SQLException ex)
    {
        if (   !reportAction.equals("Session : Save Statistics")
                && !reportAction.equals("Setting Active Profile")) {
            Reporter.logError("DerbyEmbed : getConnection :"+ex + " , Application =  " +appName);
            System.out.println("DerbyEmbed : getConnection : SQLException : e " + ex);
            printSqlErrors(ex);
        }
    } catch (Exception ex)
    {
        if (   !reportAction.equals("Session : Save Statistics")
                && !reportAction.equals("Setting Active Profile"))
            Reporter.logError("DerbyEmbed : getConnection :"+ex + " , Application =  " +appName);
    }
    return null;
  } //--------------------------------------------------------------------------------------
  @Override
  public final String createDatabase(String appName, String actorName)
  {
    String message;
    this.connectionProperties.put("user",    ServerConfig.defaultLogin);
    this.connectionProperties.put("password",ServerConfig.defaultPassword);
    // create=true makes Derby create the database when it is absent and simply open it otherwise.
    String connectionURL = "jdbc:derby:" + ServerConfig.hostName + appName + ";create=true";
    try {
        Reporter.logMessage(2,  "Transaction Started : createDatabase  >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>(" + appName + ")");
        connection  = DriverManager.getConnection(connectionURL, connectionProperties);
        statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        connection.setAutoCommit(false);

        String executeString;
        // maintable gets one varchar(250) column per entry of layerMetadataNames, e.g. names {a,
        // b} give CREATE TABLE "maintable" (a varchar(250),b varchar(250)); the loop stops one
        // short so the last column closes the parenthesis with no trailing comma. Quoted table
        // names are case-sensitive in SQL, so queries must quote them the same way.
        executeString = "CREATE TABLE \"maintable\" (";
        for (int i = 0; i<this.layerMetadataNames.length-1; i++)
            executeString += layerMetadataNames[i] + " varchar(250)" + ",";
            executeString +=  layerMetadataNames[layerMetadataNames.length-1] + " varchar(250))";
            executeUpdate(executeString, actorName);
        executeString = "CREATE TABLE \"namestable\" (user_name varchar(250), inner_name varchar(250))";
            executeUpdate(executeString, actorName);

        executeString = "CREATE TABLE \"definitions\" (inner_layer_name varchar(250), definition CLOB(1 M))";
            executeUpdate(executeString, actorName);
        executeString = "CREATE TABLE \"images\" (image_id varchar(250) NOT NULL PRIMARY KEY, definition CLOB(16 M))";
            executeUpdate(executeString, actorName);
        executeString = "CREATE TABLE \"texts\" (text_id varchar(250) NOT NULL PRIMARY KEY, definition CLOB(16 M))";
            executeUpdate(executeString, actorName);
        // All five tables are committed together; any exception rolls the transaction back and
        // returns a message starting with "*".
        commit(appName, "Create Database", null);
        message = "Database created";
    } catch (Exception ex)
    {
        Reporter.logError("DerbyEmbed : createDatabase (" + appName + ") e = "+ex);
        rollback(appName, "Create Database", null);
        message =  "* Error creating Database : " + appName + " : "+ ex;
    }
    return message;
  } //--------------------------------------------------------------------------------------
    @Override
  public final String removeDatabase(String appName)
  {
    String message="";
    // shutdown=true on a named database stops only that database and releases its files, so the
    // folder can then be deleted.
    String shutdownUrl = "jdbc:derby:" + ServerConfig.hostName + appName + ";shutdown=true";
    Reporter.logMessage(1,  "Transaction Started : disconnectDatabase : Shutting Down...");
    try  {
        // Derby reports a completed shutdown by throwing, so the normal path continues in the
        // catch below; the commit runs only if no exception is thrown.
        DriverManager.getConnection(shutdownUrl,connectionProperties);
        commit(appName,"Remove Database", null);
    } catch (SQLException ex)
    {
        // Derby reports the outcome of a shutdown through the SQL state of the exception
        if (( (ex.getErrorCode() == 45000)   &&   ("08006".equals(ex.getSQLState())) ))
        {
           Reporter.logMessage(1,  "Derby Database (" + appName + ") shut down normally");
           Reporter.logError(   "Derby Database (" + appName + ") shut down normally");
           // The folder path matches the one used in the connection URL, so the whole database
           // directory is removed.
           File file = new File(ServerConfig.hostName + appName);
           FileUtils.deleteFolder(file);
           message = "Database disconnected and removed OK";
        } else if (( ex.getErrorCode() == 40000)   &&   ("XJ004".equals(ex.getSQLState())) )
        {
           // XJ004 means Derby could not find a loaded database; its folder is deleted anyway, and
           // an error text from deleteFolder, recognised by its leading "*", is returned as is.
           Reporter.logMessage(1,  "Derby Database (" + appName + ") was not loaded. Proceed to delete files.");
           Reporter.logError(     "Derby Database (" + appName + ") was not loaded. Proceed to delete files.");
           File file = new File(ServerConfig.hostName + appName);
           String errors = FileUtils.deleteFolder(file);
           if (errors.startsWith("*"))
             message = errors;
           else
             message = "Database was not connected. Has been removed OK.";
        } else
        {
           // Error
           Reporter.logMessage(1,  "Derby Database (" + appName + ") did not shut down normally");
           Reporter.logError(   "Derby Database (" + appName + ") did not shut down normally");
           System.out.println("DerbyEmbed : disconnectDataBase : SQLException : e " + ex);
           printSqlErrors(ex);
           // The leading "*" marks this result as an error, in line with the other failure
           // messages here.
           message = "* Derby Database (" + appName + ") did not shut down normally : " + ex;
        }
    } catch (Exception ex)
    {
        Reporter.logError("DerbyEmbed : removeDatabase (" + appName + ") e = "+ex);
        rollback(appName,"Remove Database", null);
        message =  "* Error removing Database " + ex;
    }
    return message;
  } //--------------------------------------------------------------------------------------
  public static void shutdown()
  {
    // Runs at most once for the lifetime of the loaded class.
    if (shutdownDone) return;
    shutdownDone = true;
    // A URL with no database name addresses the whole engine, so every booted database is stopped.
    String shutdownUrl = "jdbc:derby:;shutdown=true";
    Reporter.logMessage(1,  "Transaction Started : disconnectDatabase : Shutting Down...");
    try  {
        DriverManager.getConnection(shutdownUrl,connectionProperties);
    } catch (SQLException ex)
    {
        // A normal engine shutdown is reported by Derby as this exception
        if (( (ex.getErrorCode() == 50000)   &&   ("XJ015".equals(ex.getSQLState())) ))
        {
           Reporter.logMessage(1,  "Derby shut down normally");
           Reporter.logError(   "Derby shut down normally");
        } else
        {
           // Error
           Reporter.logMessage( 1,  "Derby did not shut down normally");
           Reporter.logError(   "Derby did not shut down normally");
           System.out.println("DerbyEmbed : disconnectDataBase : SQLException : e " + ex);
           printSqlErrors(ex);
        }
    }
  } //--------------------------------------------------------------------------------------
  private static String changePassword(String appName, String password)
  {
    // Returns null both on success and when the configured database type is not embedded Derby,
    // and a "*"-prefixed message on failure.
    if (!ServerConfig.databaseType.equals("Java DB (Derby) embedded")) return null;
    DatabaseSession session         = DerbyEmbed.connect(appName,"Change Password");
    if (session == null) return "* Cannot connect to " + appName;
    // Single quotes in the password are doubled to stay inside the SQL literal, e.g. o'k becomes
    // 'o''k'; the call sets the derby.user.sa database property.
    String queryPart            = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user.sa', '"+password.replace("'", "''")+"')";
    try {
        session.statement.executeUpdate(queryPart);
        // Sessions from connect have auto-commit off, so the property change is only kept after
        // this commit.
        session.commit(appName, "Change Password for: " +appName, null);
    } catch (Exception ex)
    {
          session.rollback(appName,"Change Password for: " +appName, null);
          Reporter.logError("DerbyEmbed : changePassword (" + appName + ") e = "+ex);
          return "* Error changing password : " + appName + " : " + ex;
    }
    return null;
  } //--------------------------------------------------------------------------------------
} // class

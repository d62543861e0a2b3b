/*
 * Wraps one JDBC connection, statement and result set for an application's database work, and
 * sends creation, lookup and shutdown to the Derby embedded backend when ServerConfig.databaseType
 * names it. Callers get an instance through resolveSession. It reuses a connection already held by
 * the client Session before opening a new one. Queries and updates log their SQL through Reporter,
 * count themselves in ServerConfig.statementCount, and leave any result in the shared resultSet
 * field for the caller to read. A unit of work ends with commit or rollback: both close the result
 * set, statement and connection, and rollback also detaches the connection from the session.
 */
package butler.server.admin;

import butler.server.log.Reporter;
import butler.server.main.ServerConfig;
import butler.server.session.Session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

//****************************************************************************
public class DatabaseSession
//****************************************************************************
{

//============================================================================
public Connection connection = null;
/**
 * Plain statement used by the single-argument executeUpdate and executeQuery, which call it
 * directly, so it must be set before either is used.
 */
public Statement statement = null;
/**
 * Holds the result of the most recent executeQuery and is replaced by each query, so callers read
 * it right after the call.
 */
public ResultSet resultSet = null;
/**
 * Application name, read by ApplicationNames.loadIdentifiers for its log messages.
 */
public String appName = "";
/**
 * Fifteen layer metadata column names.
 */
String[] layerMetadataNames =
		{ "layer_name", "layer_type", "layer_attribute",
		"table_name", "fields_number", "windows_number",
		"filters_number", "linked_table", "linked_type",
		"support_table", "support_type", "print_link",
		"last_index", "table_access", "table_lock" };
/**
 * Column names of the "namestable" rows that map a user name to an inner name, the same columns
 * ApplicationNames reads.
 */
private String[] nameColumns;
/**
 * Column pair for layer definitions; "definition" is also the column TextService reads from
 * "texts".
 */
private String[] definitionColumns;
//============================================================================

//============================================================================
public static DatabaseSession createSession( String appName )
{
DatabaseSession session = null;
// Only the Derby embedded type yields a session; any other configured type leaves the result null,
// so callers must handle null.
if ( ServerConfig.databaseType.equals( "Java DB (Derby) embedded" ) )
{
	session =  new DerbyEmbed( appName );
} // if ( databaseType.equals( embedded ) )

return session;
} // public static DatabaseSession createSession( appName )
//============================================================================

//============================================================================
public static String awaitSession
		( String appName, String action, String OldUserName )
{
if
		( ServerConfig.databaseType.equals( "Java DB (Derby) embedded" ) )
{
} // if ( databaseType.equals( embedded ) )
return null;
} // public static String awaitSession
//============================================================================

//============================================================================
public static DatabaseSession resolveSession
		( String appName, String action, Session session )
{
// A session that already holds a connection has an open transaction, so its DatabaseSession is
// reused and the action is logged as a continuation instead of opening a second connection.
if ( session != null && session.getConnection() != null )
{
	Reporter.logMessage( 3, "                    --------------------------------------------------------->> "
			 + action );
	return session.getConnection();
}
if ( ServerConfig.databaseType.equals( "Java DB (Derby) embedded" ) )
{
	// Otherwise DerbyEmbed.connect opens a fresh connection for this application and action;
	// non-Derby types fall through to null.
	return DerbyEmbed.connect( appName, action );
} // if ( databaseType.equals( embedded ) )
return null;
} // public static DatabaseSession resolveSession( appName )
//============================================================================

//============================================================================
public DatabaseSession()
{
nameColumns = new String[]
		{ "user_name",
		"inner_name" };
definitionColumns = new String[]
		{ "inner_layer_name", "definition" };
} // public DatabaseSession()
//============================================================================

//============================================================================
public String createDatabase( String appName, String actorName )
{
return "";
} // public String createDatabase()
//============================================================================

//============================================================================
public String removeDatabase( String appName )
{
return "";
} // public String removeDatabase()
//============================================================================

//============================================================================
private void closeStatements()
{
// Closes the result set, then the statement, then the connection; a failure on one close skips the
// ones after it and is ignored.
try
{
	if ( resultSet != null ) resultSet.close();
	if ( statement != null ) statement.close();
	if ( connection != null ) connection.close();
} // try -->> close statements
catch ( Exception e )
{
} // try -->> close statements
} // private void closeStatements()
//============================================================================

//============================================================================
public final void rollback( String appName, String action, Session s )
{
try
{
	if ( connection != null )
	{
		// Rolls back only when a connection exists; the cleanup below runs either way.
		connection.rollback();
		// These two actions are not logged.
		if ( !action.equals( "Session : Save Statistics" )
				&& !action.equals( "Setting Active Profile" ) )
		Reporter.logMessage( 3, "<-<- Transaction Rolled Back (" + appName +  ") " + action );
	}
} // try -->> if -->> connection != null
catch ( Exception e )
{
	e.printStackTrace();
} // try -->> if -->> connection != null
// Closing here and clearing the session's connection means the next resolveSession for this
// session opens a new connection rather than reusing the rolled-back one.
closeStatements();
if ( s != null ) s.setConnection( null );
} // public final void rollback()
//============================================================================

//============================================================================
public final void commit( String appName, String action, Session s )
throws SQLException
{
// When the client session holds a connection, this call commits nothing and closes nothing, so the
// work stays pending in that session's transaction.
if ( s != null && s.getConnection() != null ) return;
connection.commit();
if ( !action.equals( "Session : Save Statistics" )
		&& !action.equals( "Setting Active Profile" ) )
Reporter.logMessage( 3, "< -- Transaction Commited (" + appName + ") " + action );
// After a commit the connection is closed too, so this instance cannot run further statements.
closeStatements();
} // public final void commit()
//============================================================================

//============================================================================
public final void executeUpdate( String sql, String actorName )
throws SQLException
{
Reporter.logMessageWithSource( 3, sql, actorName );
statement.execute( sql );
// Counts every executed statement in ServerConfig.statementCount, as each execute method does.
ServerConfig.statementCount++;
} // public final void executeUpdate( String sql, String actorName )
//============================================================================

//============================================================================
public final void executeQuery( String sql, String actorName )
throws SQLException
{
Reporter.logMessageWithSource( 3, sql, actorName );
resultSet = statement.executeQuery( sql );
ServerConfig.statementCount++;
} // public final void executeQuery( String sql, String actorName )
//============================================================================

//============================================================================
public final void executeUpdate( String sql, String actorName, String... values )
throws SQLException
{
Reporter.logMessageWithSource( 3, sql, actorName );
// Values are bound as strings to the ? markers in order, so values[0] fills marker 1; their count
// must match the markers in sql.
PreparedStatement prepared = connection.prepareStatement( sql );
for ( int i = 0; i < values.length; i++ ) prepared.setString( i + 1, values[i] );
prepared.execute();
// Closed right away because an update returns no result set to keep.
prepared.close();
ServerConfig.statementCount++;
} // public final void executeUpdate( String sql, String actorName, String... values )
//============================================================================

//============================================================================
public final void executeQuery( String sql, String actorName, String... values )
throws SQLException
{
Reporter.logMessageWithSource( 3, sql, actorName );
// A scroll-insensitive, read-only result lets the caller move freely through the rows without
// seeing later changes.
PreparedStatement prepared = connection.prepareStatement( sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
for ( int i = 0; i < values.length; i++ ) prepared.setString( i + 1, values[i] );
// closeOnCompletion ties the prepared statement's life to resultSet, so it closes when the result
// set is closed, as closeStatements does.
prepared.closeOnCompletion();
resultSet = prepared.executeQuery();
ServerConfig.statementCount++;
} // public final void executeQuery( String sql, String actorName, String... values )
//============================================================================

//============================================================================
public static void shutdown()
{
// Only the Derby embedded backend has a shutdown step.
if( ServerConfig.databaseType.equals( "Java DB (Derby) embedded" ) )
{
	DerbyEmbed.shutdown();
}
} // public static void shutdown()
//============================================================================

//============================================================================
public static void printSqlErrors( SQLException e )
{
// Walks the chained exceptions through getNextException, printing the state, code and message of
// each to standard error and to the Reporter error log.
while ( e != null )
{
	System.err.println
			("\n----- SQLException -----");
	System.err.println("  SQL State:  " + e.getSQLState());
	Reporter.logError( ("  SQL State:  " + e.getSQLState() ) );
	System.err.println("  Error Code: " + e.getErrorCode());
	Reporter.logError( ("  Error Code: " + e.getErrorCode() ) );
	System.err.println("  Message:    " + e.getMessage());
	Reporter.logError( ("  Message:    " + e.getMessage() ) );
	e = e.getNextException();
} // while ( e != null )
} // public static void printSqlErrors( SQLException e )
//============================================================================

//============================================================================
} // public class DatabaseSession
//============================================================================

/*
 * Keeps one registry per application in a shared static table keyed by application name. Each
 * registry maps user-visible identifiers to generated inner names such as i1 and i2, which are
 * stored in the "namestable" table. openApplication returns the registered instance or builds one,
 * which loads all existing mappings into innerNames. getSqlValidName translates a user name by
 * trying the cache, then the table, and otherwise allocating the next number and inserting it.
 * removeIdentifier drops a name and its dotted children from both cache and table.
 */
package butler.server.session;

import butler.server.admin.DatabaseSession;
import butler.server.admin.ResponseCache;
import butler.server.log.Reporter;
import butler.server.main.FileUtils;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

//****************************************************************************
final public class ApplicationNames
//****************************************************************************
{
//============================================================================

//============================================================================
static Hashtable instances = null;
/**
 * Cache of user name to inner name; null until loadIdentifiers runs, which hasIdentifier checks
 * for.
 */
public Hashtable innerNames = null;
/**
 * Per-user-name lock objects handed out by lockFor.
 */
private Hashtable locks = null;
private String appName = "";
private ResponseCache databaseHelper;
//============================================================================

//============================================================================
private ApplicationNames
		( String appName, DatabaseSession db, String actorName )
{
// The shared table is created by the first constructor call.
if ( instances == null )
instances = new Hashtable();

this.appName = appName;

new ResponseCache();
// Registered before loading; a failed load removes it again below, so getApplication then returns
// null and the next openApplication builds a fresh instance.
instances.put( this.appName, this );

try
{
	this.loadIdentifiers( db, actorName );
} // try -->> load name properties
catch ( Exception e )
{
	instances.remove( this.appName );
	Reporter.logError( "Application : constructor  : e = " + e );
} // try -->> load name properties

if ( locks == null )
locks = new Hashtable();

} // ApplicationNames( String appName, DatabaseSession db )
//============================================================================

//============================================================================
private void loadIdentifiers( DatabaseSession db, String actorName )
throws SQLException
{
// The name used in log messages comes from the DatabaseSession, not from the constructor argument.
String appName = db.appName;
innerNames = new Hashtable();
String keyBuffer;
// Runs on db.statement directly, so the session's plain statement must already be open; the rows
// land in db.resultSet.
db.resultSet = db.statement.executeQuery( "SELECT * FROM \"namestable\"" );
while ( db.resultSet.next() )
{
	String nameValue;
	String keyValue = db.resultSet.getString( "user_name" );
	nameValue = db.resultSet.getString( "inner_name" );
	Enumeration enumNames = innerNames.keys();
	String mapName;
	// Each new row is checked against every mapping loaded so far; a second user name sharing an
	// inner name is logged but still stored, and a repeated user name overwrites the earlier one.
	while ( enumNames.hasMoreElements() )
	{
	// TEST FOR CONFLICTING IDs
	// ========================
	keyBuffer = (String)enumNames.nextElement();
	mapName   = (String)innerNames.get(keyBuffer);
	if ( mapName.equals( nameValue ) )
	{
		System.out.println("Application : loadIdentifiers : appName = " + appName + " innerName = " + mapName + " assigned to old " + keyBuffer + " AND new " + keyValue);
		Reporter.logErrorWithSource
				("Application : loadIdentifiers : appName = "  + appName + " innerName = " + mapName + " assigned to old " + keyBuffer + " AND new " + keyValue, actorName );
	} // if--> if -->> mapName.equals(nameValue)
	} // while (enumNames.hasMoreElements()
	innerNames.put( keyValue, nameValue );
} // while ( db.resultSet.next() )
} // private void loadIdentifiers( DatabaseSession db, String actorName )
//============================================================================

//============================================================================
public static ApplicationNames getApplication
		( String appName )
{
if ( instances == null ) return null;
return (ApplicationNames)instances.get(appName);
} // public static ApplicationNames getApplication
//============================================================================

//============================================================================
public static ApplicationNames openApplication
		( DatabaseSession db, String appName, String actorName )
{
ApplicationNames theApplication=null;
// When no table exists yet, the constructor creates it and registers this instance, so the lookup
// below finds it unless loading failed.
if(instances == null)
	theApplication = new ApplicationNames( appName, db, actorName );
theApplication =
		(ApplicationNames)instances.get( appName );
// A missing or removed entry triggers construction, so after a failed earlier load this call makes
// one more load attempt.
if(theApplication == null)
{
	theApplication = new ApplicationNames( appName, db, actorName );
}
return theApplication;
} // public static ApplicationNames openApplication
//============================================================================

//============================================================================
public final void removeIdentifier
		( DatabaseSession db, String idName, String actorName )
{
try
{
	// Removing idName and then scanning the keys also drops dotted children: removing roads
	// removes roads.width but not roadside.
	innerNames.remove( idName );
	Enumeration enumNames = innerNames.keys();
	String keyBuffer;
	while ( enumNames.hasMoreElements() )
	{
	keyBuffer = (String)enumNames.nextElement();
	if ( keyBuffer.startsWith( (idName + ".") ) )
	innerNames.remove( keyBuffer );
	} // while ( enumNames.hasMoreElements() -->> remove children
	String userName = FileUtils.escapeQuotes( idName );
	// The two DELETEs mirror the cache removal in the table, first the exact name and then LIKE
	// 'name.%' for children, with the name passed through FileUtils.escapeQuotes before it goes
	// into the SQL text.
	db.executeUpdate
			( ("DELETE FROM \"namestable\" WHERE user_name='" + userName + "'"), actorName );
	db.executeUpdate
			( ("DELETE FROM \"namestable\" WHERE user_name LIKE '" + userName + ".%'"), actorName );
} // try -->> remove and delete identifier
catch ( Exception e )
{
	// Failures are logged, not thrown, and cache entries removed before a failure stay removed.
	Reporter.logErrorWithSource
			("Application : removeIdentifier : e = " + e, actorName );
} // try -->> remove and delete identifier
} // public final void removeIdentifier( String idName )
//============================================================================

//============================================================================
final public String getSqlValidName
		( DatabaseSession db, String idName, String actorName )
{
// The empty name maps to the empty string without touching cache or table.
if ( idName.equals("") ) return "";
String idBuffer = (String)innerNames.get(idName);
if(idBuffer == null)
{
try
{
	String keyBuffer;
	String userName = FileUtils.escapeQuotes(idName);
	db.executeQuery
	( "SELECT inner_name FROM \"namestable\" WHERE user_name='" + userName + "'", actorName );
	// A row already in the table supplies the inner name when the cache misses.
	if(db.resultSet.next())
	idBuffer = db.resultSet.getString( "inner_name" );
	else // if(db.resultSet.next())
	{
	// COMPUTE THE NEXT INNER_NAME VALUE
	// =================================
	int count=0;
	int countBuffer=0;
	Enumeration enumNames = innerNames.keys();
	while(enumNames.hasMoreElements())
	{
	keyBuffer = (String)enumNames.nextElement();
	String trailer = (String)innerNames.get(keyBuffer);
	// Drops the leading character and parses the rest, so each cached inner name must be one
	// letter followed by digits; otherwise NumberFormatException is caught below, logged, and null
	// is returned.
	trailer = trailer.substring(1);
	countBuffer = Integer.parseInt(trailer);
	if(countBuffer > count) count = countBuffer;
	}
	// With cached names i3 and i7 the maximum is 7, so the new name is i8; an empty cache gives
	// i1.
	count++;
	idBuffer = ("i" + count);
	String INSERT =
	"INSERT INTO \"namestable\" (user_name, inner_name) VALUES ('" +
	userName + "', '" + idBuffer + "')";
	db.executeUpdate( INSERT, actorName );
	} // if(db.resultSet.next())
	// Both found and newly created names are cached, so later calls skip the database.
	innerNames.put(idName, idBuffer );
} // try -->> get translated id
catch ( Exception e1 )
{
Reporter.logErrorWithSource
( "Application : getSQLValidName : e = " + e1, actorName );
}
	return idBuffer;
	} // if(idBuffer == null)
else
	return idBuffer;
} // final public String getSqlValidName(String idName)
//============================================================================

//============================================================================
final public boolean hasIdentifier( String idName )
{
// Checks only the cache, never the table, and returns false before any names are loaded.
if ( innerNames == null ) return false;
String idBuffer = (String)innerNames.get(idName);
if(idBuffer != null)
return true;
else
return false;
} // final public boolean hasIdentifier( String idName )
//============================================================================

//============================================================================
private synchronized Object lockFor( String userName )
{
// Synchronized so two threads asking for the same user name get the same lock object; the first
// request creates and stores it.
Object lock = null;
lock = locks.get( userName );
if(lock == null)
{
lock = new Object();
locks.put( userName, lock );
}
return lock;
} // private synchronized Object lockFor( String userName )
//============================================================================

//****************************************************************************
} // final public class ApplicationNames
//****************************************************************************

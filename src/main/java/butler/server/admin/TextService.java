package butler.server.admin;

import butler.server.log.Reporter;
import butler.server.main.FileUtils;
import butler.server.session.ApplicationNames;
import butler.server.session.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;

//****************************************************************************
final public class TextService extends SpravService
{
//****************************************************************************

//****************************************************************************

//============================================================================
final public String[] saveTextDesign( String[] args2 )
{
return saveDesign( args2 );
} // public String[] saveTextDesign( args )
//============================================================================

//============================================================================
final public String[] readTextDesign( String[] args2 )
{
return readDesign( args2 );
} // public String[] readTextDesign( args )
//============================================================================

//============================================================================
final public String[] saveTextContent( String[] args2 )
{
String[] rspnsMsgs = { "TD: saveTextContent: starting..." };

String sessionKey = args2[1];
String layerName  = args2[3];
String appName    = args2[4];
String theContent = args2[5];
String presentedName = args2[2];

String actorName = null;
Session clientSession = sessions.getSession( sessionKey );
String sessionUser = clientSession.getAgent();
String activeDimension = clientSession.getApplication();
DatabaseSession databaseSession = DatabaseSession.resolveSession( activeDimension, ("TD: saveTextContent(" + presentedName + ")"), clientSession );
ApplicationNames.openApplication( databaseSession, activeDimension, sessionUser );
String contentKey = appName + "." + layerName + "." + presentedName;
String ffContentKey = FileUtils.escapeQuotes( contentKey );

// CLEAR EXISTING TEXT DATA
// ========================

String deleteStatement = 
		"DELETE FROM \"texts\" WHERE text_id = '" + ffContentKey + "'";

try {databaseSession.executeUpdate( deleteStatement, sessionUser );}
catch ( Exception e1 ) {}

// ADD NEW TEXT DATA
// =================
byte[] theBytes = theContent.getBytes();
int length4 = theBytes.length;
ByteArrayInputStream bais = new ByteArrayInputStream( theBytes );
try
{
	String insertStatement = 
			"INSERT INTO \"texts\" VALUES (?, ?)";
	Reporter.logMessageWithSource
		( 3, insertStatement, sessionUser );
	PreparedStatement pStatement = databaseSession.connection.prepareStatement
		(insertStatement);
	pStatement.setString( 1, contentKey );
	pStatement.setAsciiStream( 2, bais, (int)length4 );
	pStatement.execute();
	pStatement.close();
	Reporter.logMessageWithSource
		( 3, insertStatement, sessionUser );
	databaseSession.commit( activeDimension, args2[0], clientSession );
	// THE UPDATE NOTIFICATION
	// =======================
	FeedbackConnection.broadcastChange( sessionKey, "Content Changed", presentedName, layerName, "", activeDimension );
	rspnsMsgs[0] = ( "Text saved" );
} // try -->> update
catch ( Exception e2 )
{
	databaseSession.rollback( activeDimension, args2[0], clientSession );
	Reporter.logError( "* TD: SaveTextContent : error (" + presentedName + ") : " + e2 );
	rspnsMsgs[0] = ( "* TD: SaveTextContent : error (" + presentedName + ") : " + e2 );
	return rspnsMsgs;
} // try -->> update;

return rspnsMsgs;
} // public String[] saveTextContent( args )
//============================================================================

//============================================================================
final public String[] readTextContent( String[] args2 )
{
String[] rspnsMsgs = { "TD: readTextContent: starting..." };
String sessionKey = args2[1];
String layerName  = args2[3];
String appName    = args2[4];
String presentedName = args2[2];

Session clientSession = sessions.getSession( sessionKey );
String sessionUser = clientSession.getAgent();
String activeDimension = clientSession.getApplication();
DatabaseSession databaseSession = DatabaseSession.resolveSession( activeDimension, ("TD: readTextContent(" + presentedName + ")"), clientSession );
ApplicationNames.openApplication( databaseSession, activeDimension, sessionUser );
String contentKey = appName + "." + layerName + "." + presentedName;
String ffContentKey = FileUtils.escapeQuotes( contentKey );

String selectStatement = 
		"SELECT definition FROM \"texts\" WHERE text_id = '" + ffContentKey + "'";
try
{
	databaseSession.executeQuery( selectStatement, sessionUser );
	if ( databaseSession.resultSet.next() )
	{
		InputStream is = databaseSession.resultSet.getAsciiStream
			( "definition" );
		int b = is.read();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while( b != -1 )
		{
		baos.write( b );
		b = is.read();
		} // while ( b != -1 )
		rspnsMsgs =  new String[6];
		rspnsMsgs[0] = ( "OK" );
		rspnsMsgs[1] = ( presentedName );
		rspnsMsgs[2] = ( appName );
		rspnsMsgs[3] = ( layerName );
		rspnsMsgs[4] = ( "" + baos.size() );
		if ( baos.size() > 0 )
		rspnsMsgs[5] = ( baos.toString() );
		else
		rspnsMsgs[5] = ( "" );
		databaseSession.commit( activeDimension, args2[0], clientSession );
	} // try -->> if -->> there are matching records
	else // there are no matching records
	{
		databaseSession.rollback( activeDimension, args2[0], clientSession );
		rspnsMsgs[0] = ( "" );
	} // try -->> if -->> there are matching records
} // try -->> select
catch ( Exception e1 )
{
	databaseSession.rollback( activeDimension, args2[0], clientSession );
	Reporter.logError( "* TD: readTextContent : error (" + presentedName + ") : " + e1 );
	rspnsMsgs[0] = ( "* TD: readTextContent : error (" + presentedName + ") : " + e1 );
} // try -->> select
return rspnsMsgs;
} // public String[] readTextContent( args )
//============================================================================

//****************************************************************************
} // final public class TextService extends SpravService
//****************************************************************************

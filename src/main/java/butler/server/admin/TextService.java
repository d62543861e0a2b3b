/*
 * Stores and reads named text blocks in the "texts" table of the client's application database.
 * Each block is keyed by application, layer and text name joined with dots. Both content methods
 * take a request array laid out as action, session key, text name, layer name, application name
 * and, for saving, the content. They resolve the client's DatabaseSession, make sure the
 * application's name registry is open, run their SQL and end with commit or rollback. A successful
 * save also broadcasts a change notice, while design saving and reading are handed to
 * SpravService.
 */
package butler.server.admin;

import butler.server.log.Reporter;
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
final public String[] saveTextDesign( String[] request )
{
return saveDesign( request );
} // public String[] saveTextDesign( args )
//============================================================================

//============================================================================
final public String[] readTextDesign( String[] request )
{
return readDesign( request );
} // public String[] readTextDesign( args )
//============================================================================

//============================================================================
final public String[] saveTextContent( String[] request )
{
// The one-element response carries either the status message or an error text in slot 0.
String[] response = { "TD: saveTextContent: starting..." };

// request[0] is the action label passed to commit and rollback for their logging; slots 1 to 5 are
// read here.
String sessionKey = request[1];
String layerName  = request[3];
String appName    = request[4];
String theContent = request[5];
String textName = request[2];

// The session key must map to a live session; its agent and application, not request[4], choose
// the database used.
Session clientSession = sessions.getSession( sessionKey );
String agent = clientSession.getAgent();
String application = clientSession.getApplication();
DatabaseSession databaseSession = DatabaseSession.resolveSession( application, ("TD: saveTextContent(" + textName + ")"), clientSession );
ApplicationNames.openApplication( databaseSession, application, agent );
// For application shop, layer roads and text legend the key is shop.roads.legend.
String contentKey = appName + "." + layerName + "." + textName;

// CLEAR EXISTING TEXT DATA
// ========================

String deleteStatement = 
		"DELETE FROM \"texts\" WHERE text_id = ?";

// Any existing row is deleted first so the insert below replaces it; a failure here is ignored and
// the insert still runs.
try {databaseSession.executeUpdate( deleteStatement, agent, contentKey );}
catch ( Exception e1 ) {}

// ADD NEW TEXT DATA
// =================
byte[] theBytes = theContent.getBytes();
// getBytes uses the platform default charset, and the stream length passed below is that byte
// count, not the character count.
ByteArrayInputStream bais = new ByteArrayInputStream( theBytes );
try
{
	String insertStatement = 
			"INSERT INTO \"texts\" VALUES (?, ?)";
	Reporter.logMessageWithSource
		( 3, insertStatement, agent );
	PreparedStatement pStatement = databaseSession.connection.prepareStatement
		(insertStatement);
	pStatement.setString( 1, contentKey );
	pStatement.setAsciiStream( 2, bais, theBytes.length );
	pStatement.execute();
	pStatement.close();
	Reporter.logMessageWithSource
		( 3, insertStatement, agent );
	// If the client session holds an open transaction, commit returns without committing and the
	// change stays pending in that transaction.
	databaseSession.commit( application, request[0], clientSession );
	// THE UPDATE NOTIFICATION
	// =======================
	FeedbackConnection.broadcastChange( sessionKey, "Content Changed", textName, layerName, "", application );
	response[0] = ( "Text saved" );
} // try -->> update
catch ( Exception e2 )
{
	// Any failure in the insert, commit or broadcast rolls back and reports the error in slot 0
	// instead of throwing.
	databaseSession.rollback( application, request[0], clientSession );
	Reporter.logError( "* TD: SaveTextContent : error (" + textName + ") : " + e2 );
	response[0] = ( "* TD: SaveTextContent : error (" + textName + ") : " + e2 );
	return response;
} // try -->> update;

return response;
} // public String[] saveTextContent( args )
//============================================================================

//============================================================================
final public String[] readTextContent( String[] request )
{
// The response stays one element unless a row is found.
String[] response = { "TD: readTextContent: starting..." };
String sessionKey = request[1];
String layerName  = request[3];
String appName    = request[4];
String textName = request[2];

Session clientSession = sessions.getSession( sessionKey );
String agent = clientSession.getAgent();
String application = clientSession.getApplication();
DatabaseSession databaseSession = DatabaseSession.resolveSession( application, ("TD: readTextContent(" + textName + ")"), clientSession );
ApplicationNames.openApplication( databaseSession, application, agent );
// Uses the same dotted key as saveTextContent, so a text saved under shop, roads and legend is
// read back with the same three names.
String contentKey = appName + "." + layerName + "." + textName;

String selectStatement = 
		"SELECT definition FROM \"texts\" WHERE text_id = ?";
try
{
	databaseSession.executeQuery( selectStatement, agent, contentKey );
	if ( databaseSession.resultSet.next() )
	{
		InputStream is = databaseSession.resultSet.getAsciiStream
			( "definition" );
		// Copies the stored stream byte by byte until read returns -1 at end of stream.
		int b = is.read();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while( b != -1 )
		{
		baos.write( b );
		b = is.read();
		} // while ( b != -1 )
		// A hit yields six slots: OK, text name, application name, layer name, byte count as text,
		// and the content decoded with the default charset.
		response =  new String[6];
		response[0] = ( "OK" );
		response[1] = ( textName );
		response[2] = ( appName );
		response[3] = ( layerName );
		response[4] = ( "" + baos.size() );
		if ( baos.size() > 0 )
		response[5] = ( baos.toString() );
		else
		response[5] = ( "" );
		// Commit saves no changes here but closes the result set, statement and connection.
		databaseSession.commit( application, request[0], clientSession );
	} // try -->> if -->> there are matching records
	else // there are no matching records
	{
		// With no matching row, rollback closes resources and slot 0 is set empty, telling the
		// caller the text does not exist.
		databaseSession.rollback( application, request[0], clientSession );
		response[0] = ( "" );
	} // try -->> if -->> there are matching records
} // try -->> select
catch ( Exception e1 )
{
	databaseSession.rollback( application, request[0], clientSession );
	Reporter.logError( "* TD: readTextContent : error (" + textName + ") : " + e1 );
	response[0] = ( "* TD: readTextContent : error (" + textName + ") : " + e1 );
} // try -->> select
return response;
} // public String[] readTextContent( args )
//============================================================================

//****************************************************************************
} // final public class TextService extends SpravService
//****************************************************************************

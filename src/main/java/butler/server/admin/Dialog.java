/*
 * Serves client requests that arrive as string arrays, with element 1 carrying the session id that
 * is looked up in the shared SessionManager, and answers with a string array whose first element
 * is a status text; error texts mostly begin with "*". Most handlers resolve a DatabaseSession for
 * the caller's application and map the client's layer name to its SQL table name through
 * ApplicationNames. They then run their statements and either commit, or roll back and return the
 * exception text. Layer locks live in the table_lock column of maintable and record locks in each
 * layer table's recordLock column; both hold the owning session id, and an empty string means
 * free. Locks held by ghost ids that have no live Session are cleared through releaseAllLocks, and
 * changes other clients must see are announced with FeedbackConnection.broadcastChange. keyBetween
 * and normalizeTable build string ordering keys for the recordOrder column from the characters
 * between minChar and maxChar.
 */
package butler.server.admin;

import butler.server.log.Reporter;
import butler.server.main.FileUtils;
import butler.server.main.ServerConfig;
import butler.server.session.ApplicationNames;
import butler.server.session.Session;
import butler.server.session.SessionManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Handles dialog requests; keeps no per-session state
public class Dialog {

	/**
	 * Registry of live sessions shared by every handler; getSession returns null for an id with no
	 * live session, which the lock code treats as a ghost owner.
	 */
	SessionManager sessions = SessionManager.getInstance();
	/**
	 * Read only by the start message that normalizeTable logs.
	 */
	int maxKeyLength = 100;

	/**
	 * Stores the resolved DatabaseSession on the Session so that commitLongTransaction or
	 * rollbackLongTransaction can later fetch it with getConnection. There is no null check, so
	 * request[1] must name a live session.
	 */
	public final String[] startLongTransaction(String[] request) {
		String sessionId = request[1];
		Session session = sessions.getSession(sessionId);
		String applicationName = session.getApplication();
		DatabaseSession db = DatabaseSession.resolveSession(applicationName,
				"Start Long Connection", session);
		session.setConnection(db);
		String[] response = new String[] { "Started Long Transaction" };
		return response;
	}

	/**
	 * Request layout: [1] session id, [2] enter-side layer, [3] edit-side layer, [4] record id,
	 * [5] "true" to raise the counter or anything else to lower it. The request is tracked on the
	 * session before any database work, and an empty record id ends the call there.
	 */
	public final String[] changeEnterLock(String[] request) {
		String[] response = new String[1];
		String sessionId = request[1];
		Session session = sessions.getSession(sessionId);
		if (session != null) {
			session.trackRequest(request[2], request[3], request[4],
					request[5]);
			if (!request[4].isEmpty()) {
				String agent = session.getAgent();
				String applicationName = session.getApplication();
				DatabaseSession db = DatabaseSession.resolveSession(
						applicationName, "D: lockRecordToEdit", session);
				ApplicationNames apps = ApplicationNames.openApplication(db,
						applicationName, agent);
				String enterTableName = apps.getSqlValidName(db, request[2],
						agent);
				String editTableName = apps.getSqlValidName(db, request[3],
						agent);
				String recordId = request[4];
				// Stays 0 when the SELECT finds no row, so the UPDATE that follows writes '0' to a
				// row that does not exist.
				int c = 0;
				try {
					// Only the exact text "true" takes the increment path; the decrement path
					// reads and writes the edit-side table instead.
					if (request[5].equals("true")) {
						String query = ("SELECT * FROM \"" + enterTableName
								+ "\" WHERE recordId" + " =?");
						db.executeQuery(query, agent, recordId);
						if (db.resultSet.next()) {
							String counter = db.resultSet
									.getString("enterLock");
							try {
								// Example: a stored "2" becomes 3. A null or non-numeric counter
								// makes parseInt throw, and the catch then sets 1.
								c = Integer.parseInt(counter);
								c++;
							} catch (Exception e) {
								c = 1;
							}
						}
						query = ("UPDATE \"" + enterTableName + "\" SET "
								+ "enterLock" + " = '" + c
								+ "' WHERE recordId" + " =?");
						db.executeUpdate(query, agent, recordId);
						// The broadcast carries the client's layer name from request[2], not the
						// SQL table name, and it is sent before the commit.
						FeedbackConnection.broadcastChange(sessionId,
								"Enter Lock State Changed", request[2],
								recordId, "" + c, applicationName);
					} else {
						String query = ("SELECT * FROM \"" + editTableName
								+ "\" WHERE recordId" + " =?");
						db.executeQuery(query, agent, recordId);
						if (db.resultSet.next()) {
							String counter = db.resultSet
									.getString("enterLock");
							try {
								c = Integer.parseInt(counter);
								c--;
								// The clamp keeps repeated decrements at zero: a stored "0"
								// becomes -1 and is reset to 0. An unparsable value also yields 0.
								if (c < 0) {
									c = 0;
								}
							} catch (Exception e) {
								c = 0;
							}
						}
						query = ("UPDATE \"" + editTableName + "\" SET "
								+ "enterLock" + " = '" + c
								+ "' WHERE recordId" + " =?");
						db.executeUpdate(query, agent, recordId);
						FeedbackConnection.broadcastChange(sessionId,
								"Enter Lock State Changed", request[3],
								recordId, "" + c, applicationName);
					}
					// A single commit covers the read and the write of either branch. Any
					// exception rolls both back and puts the exception text in the response.
					db.commit(applicationName, "Report Changing Layer", session);
					response[0] = "OK";
				} catch (Exception e) {
					Reporter.logError("* D : reportChangingLayer : " + e);
					response[0] = "* D : reportChangingLayer : " + e;
					db.rollback(applicationName, "Report Changing Layer",
							session);
				}
			} else {
				response[0] = "No Table to enter-lock. It's OK";
			}
		} else {
			response[0] = "* No session";
		}
		return response;
	}

	/**
	 * Request layout: [3] is the record count len, and [4] to [3+len] are the record ids in their
	 * new order. Each record gets recordOrder = newMax + index as a decimal string.
	 */
	public final String[] saveSortedContent(String[] request) {
		String[] response = new String[1];
		String sessionId = request[1];
		String layerName = request[2];
		int len = Integer.parseInt(request[3]);
		// new order keys start at the next power of ten above the record count
		int newMax = 0;
		// Example: len 25 gives newMax 100 and keys "100" to "124". All keys then have the same
		// number of digits, so their string order equals their numeric order. A len of 10,000,000
		// or more leaves newMax at 0.
		if (len < 10) {
			newMax = 10;
		} else if (len < 100) {
			newMax = 100;
		} else if (len < 1000) {
			newMax = 1000;
		} else if (len < 10000) {
			newMax = 10000;
		} else if (len < 100000) {
			newMax = 100000;
		} else if (len < 1000000) {
			newMax = 1000000;
		} else if (len < 10000000) {
			newMax = 10000000;
		}
		Session session = sessions.getSession(sessionId);
		String agent = session.getAgent();
		String applicationName = session.getApplication();
		DatabaseSession db = DatabaseSession.resolveSession(applicationName,
				"D: savesortedContent(" + layerName + ")", session);
		ApplicationNames apps = ApplicationNames.openApplication(db,
				applicationName, agent);
		String tableName = apps.getSqlValidName(db, layerName, agent);
		String query = null;
		try {
			// Every UPDATE runs in one transaction, so a failure on any record rolls back the
			// whole reordering.
			for (int i = 0; i < len; i++) {
				String recordId = request[i + 4];
				String newRecordKey = Integer.toString(newMax + i);
				query = ("UPDATE \"" + tableName + "\" SET "
						+ "recordOrder" + " = '" + newRecordKey
						+ "' WHERE " + "recordId" + " = ?");
				db.executeUpdate(query, agent, recordId);
			}
			db.commit(applicationName, "Save Sorted Content", session);
			// Broadcast only after a successful commit, with empty record and value fields,
			// telling clients that the whole layer content changed.
			FeedbackConnection.broadcastChange(sessionId,
					"Content Changed", request[2], "", "",
					applicationName);
			response[0] = "OK";
		} catch (Exception e) {
			Reporter.logError("* D : save Sorted Content : (" + request[2]
					+ ") : " + e);
			response[0] = "* D : save Sorted Content : (" + request[2] + ") : "
					+ e;
			db.rollback(applicationName, "Save Sorted Content", session);
		}
		return response;
	}

	/**
	 * Ends the transaction opened by startLongTransaction. A null connection means it was already
	 * finished, and that is reported without an error.
	 */
	public final String[] commitLongTransaction(String[] request) {
		String[] response = new String[1];
		String sessionId = request[1];
		Session session = sessions.getSession(sessionId);
		String applicationName = session.getApplication();
		DatabaseSession db = session.getConnection();
		if (db == null) {
			response[0] = "Long Transaction Already Rolledback or Commited";
			return response;
		}
		try {
			// Unlike the other handlers, this commit passes null as the session argument.
			db.commit(applicationName, "Commit Long Transaction", null);
			response[0] = "Long Transaction Commited";
		} catch (Exception e) {
			Reporter.logError("* D : Commit Long Transaction : " + e);
			response[0] = "* D : Commit Long Transaction : " + e;
		}
		// The connection is cleared even when the commit failed, so a second call reports "Already
		// Rolledback or Commited".
		session.setConnection(null);
		return response;
	}

	/**
	 * Unlike commitLongTransaction, there is no null check. With no stored connection the rollback
	 * call throws, and that exception is caught and returned as error text. The connection is
	 * cleared in either case.
	 */
	public final String[] rollbackLongTransaction(String[] request) {
		String[] response = new String[1];
		String sessionId = request[1];
		Session session = sessions.getSession(sessionId);
		String applicationName = session.getApplication();
		DatabaseSession db = session.getConnection();
		try {
			db.rollback(applicationName, "Rollback Long Transaction", session);
			response[0] = "Long Transaction Rollbacked";
		} catch (Exception e) {
			Reporter.logError("* Dialog : Rollback Lomg Transaction : " + e);
			response[0] = "* Dialog : Rollback Lomg Transaction : " + e;
		}
		session.setConnection(null);
		return response;
	}

	/**
	 * Request layout: [2] layer name, [3] record id. The lock is cleared when it is free, held by
	 * the caller, held by a ghost id or when the record is missing, since a null owner yields a
	 * null ownerSession.
	 */
	public final String[] unlockRecordToEdit(String[] request) {
		String[] response = new String[1];
		String sessionId = request[1];
		String layerName = request[2];
		String recordId = request[3];
		Session session = sessions.getSession(sessionId);
		String agent = session.getAgent();
		String applicationName = session.getApplication();
		DatabaseSession db = DatabaseSession.resolveSession(applicationName,
				"D: unlockRecordToEdit", session);
		ApplicationNames apps = ApplicationNames.openApplication(db,
				applicationName, agent);
		String tableName = apps.getSqlValidName(db, layerName, agent);
		try {
			String recordLockOwner = getRecordLock(tableName, db, agent,
					recordId);
			Session ownerSession = (recordLockOwner == null) ? null : sessions
					.getSession(recordLockOwner);
			// Refusal still commits, which closes the transaction used for the read.
			if ((ownerSession != null) && !ownerSession.equals(session)) {
				response[0] = "* Record Locked By " + ownerSession.getUserId();
				db.commit(applicationName, "Unlock Record To Edit", session);
				return response;
			}
			// Writing an empty lock id also clears the caller's session note through
			// setRecordLock.
			setRecordLock(tableName, db, agent, "", recordId, session);
			FeedbackConnection.broadcastChange(sessionId,
					"Unlock Record To Edit", request[2], recordId, "",
					applicationName);
			response[0] = "Record Unlocked OK";
			db.commit(applicationName, "Unlock Record To Edit", session);
		} catch (Exception e) {
			Reporter.logError("* D : lockRecordToEdit : " + e);
			response[0] = "* D : lockRecordToEdit : " + e;
			db.rollback(applicationName, "Unlock Record To Edit", session);
		}
		return response;
	}

	/**
	 * response[1] holds the caller's session id when the lock is granted or a ghost lock was
	 * cleared, and the owner's token when another live session holds the lock. A null owner means
	 * there is no row, and an empty one means the record is free.
	 */
	public final String[] lockRecordToEdit(String[] request) {
		String[] response = new String[2];
		response[1] = "";
		String sessionId = request[1];
		String layerName = request[2];
		String recordId = request[3];
		Session session = sessions.getSession(sessionId);
		String agent = session.getAgent();
		String applicationName = session.getApplication();
		DatabaseSession db = DatabaseSession.resolveSession(applicationName,
				"D: lockRecordToEdit", session);
		ApplicationNames apps = ApplicationNames.openApplication(db,
				applicationName, agent);
		String tableName = apps.getSqlValidName(db, layerName, agent);
		try {
			// check for existing lock
			String recordLockOwner = getRecordLock(tableName, db, agent,
					recordId);
			if (recordLockOwner == null) {
				response[0] = "* Cannot Lock. Record does not exist";
			} else if (recordLockOwner.isEmpty()) {
				// set lock
				setRecordLock(tableName, db, agent, sessionId, recordId,
						session);
				FeedbackConnection.broadcastChange(sessionId,
						"Lock Record To Edit", request[2], recordId, "",
						applicationName);
				response[0] = "Record Locked OK";
				response[1] = sessionId;
			} else {
				// check if the record is locked by a GHOST session
				Session ownerSession = sessions.getSession(recordLockOwner);
				// A ghost owner's locks are all cleared by releaseAllLocks, which runs its own
				// commits, but this record is not locked for the caller; the client must request
				// the lock again.
				if (ownerSession == null) {
					releaseAllLocks(recordLockOwner);
					response[0] = "Record Was Locked By Ghost User(no session). "
							+ "Unlocked now.";
					response[1] = sessionId;
				} else {
					String user = ownerSession.getUserId();
					response[0] = "* Record Locked By " + user;
					response[1] = ownerSession.getToken();
				}
			}
			db.commit(applicationName, "Lock Record To Edit", session);
		} catch (Exception e) {
			Reporter.logError("* D : lockRecordToEdit : " + e);
			response[0] = "* D : lockRecordToEdit : " + e;
			db.rollback(applicationName, "Lock Record To Edit", session);
		}
		return response;
	}

  		/**
  		 * Same three-way pattern as lockRecordToEdit, applied to the layer's table_lock in
  		 * maintable. A null owner means maintable has no row for the layer yet, and that answer
  		 * carries no "*".
  		 */
  		public final String[] lockLayerForDesign(String[] request) {
			String[] response = new String[1];
			String sessionId = request[1];
			String layerName = request[2];
			Session session = sessions.getSession(sessionId);
			String agent = session.getAgent();
			String applicationName = session.getApplication();
			DatabaseSession db = DatabaseSession.resolveSession(
					applicationName, "D: lockLayerForDesign", session);
			ApplicationNames apps = ApplicationNames.openApplication(db,
					applicationName, agent);
			String tableName = apps.getSqlValidName(db, layerName, agent);
			try {
				// check for existing lock
				String tableLockOwner = getTableLock(tableName, db, agent);
				if (tableLockOwner == null) {
					response[0] = "Cannot Lock Brand New Layer. It's OK";
				} else if (tableLockOwner.isEmpty()) {
					// set lock
					setTableLock(tableName, db, agent, sessionId);
					response[0] = "Layer Locked OK";
				} else {
					// check if the layer locked in GHOST session
					Session ownerSession = sessions.getSession(tableLockOwner);
					// Clears every lock the ghost id held, but does not lock the layer for the
					// caller in this call.
					if (ownerSession == null) {
						releaseAllLocks(tableLockOwner);
						response[0] = "Layer Was Locked By Ghost User(no session). "
								+ "Unlocked now.";
					} else {
						String user = ownerSession.getUserId();
						response[0] = "* Layer Locked By " + user;
					}
				}
				db.commit(applicationName, "Lock Layer For Construction",
						session);
			} catch (Exception e) {
				Reporter.logError("* D : lockLayerForDesign : " + e);
				response[0] = "* D : lockLayerForDesign : " + e;
				db.rollback(applicationName, "Lock Layer For Construction",
						session);
			}
			return response;
		}

	/**
	 * Request layout: [2] layer name, [3] "true" for a layer that was never saved, in which case
	 * only its identifier is removed from ApplicationNames. Otherwise the lock is cleared when the
	 * caller or a ghost id holds it, and refused when another live session does.
	 */
	public final String[] releaseLayerLock(String[] request) {
		String[] response = new String[1];
		String sessionId = request[1];
		String layerName = request[2];
		String isNew = request[3];
		Session session = sessions.getSession(sessionId);
		String agent = session.getAgent();
		String applicationName = session.getApplication();
		DatabaseSession db = DatabaseSession.resolveSession(applicationName,
				"D: releaseLayerLock(" + layerName + ")", session);
		ApplicationNames apps = ApplicationNames.openApplication(db,
				applicationName, agent);
		if (isNew.equals("true")) {
			try {
				apps.removeIdentifier(db, layerName, agent);
				db.commit(applicationName, "Release Layer Lock", session);
				response[0] = "Nothing to unlock. It's OK";
			} catch (Exception e) {
				Reporter.logError("* D : releaseLayerLock 1 : " + e);
				response[0] = "* D : releaseLayerLock 1 : " + e;
				db.rollback(applicationName, "Release Layer Lock", session);
			}
			return response;
		} else {
			try {
				// An unknown layer name ends the call before getSqlValidName is reached, with a
				// commit so the transaction is closed.
				if (!apps.hasIdentifier(layerName)) {
					db.commit(applicationName, "Release Layer Lock", session);
					response[0] = "Nothing to unlock. It's OK";
					return response;
				}
				String tableName = apps.getSqlValidName(db, layerName, agent);
				String tableLockOwner = getTableLock(tableName, db, agent);
				String user;
				if (tableLockOwner == null) {
					response[0] = "Nothing to unlock. It's OK";
				} else if (tableLockOwner.isEmpty()) {
					response[0] = "Layer is not locked. Nothing to unlock. It's OK";
				} else {
					Session ownerSession = sessions.getSession(tableLockOwner);
					// Unlike lockLayerForDesign, a ghost owner here clears only this layer's lock,
					// not every lock that id held.
					if ((ownerSession == null) || ownerSession.equals(session)) {
						setTableLock(tableName, db, agent, "");
						response[0] = "Layer Unlocked OK";
					} else {
						user = ownerSession.getUserId();
						response[0] = "* Cannot Unlock Layer: Locked By " + user;
					}
				}
				db.commit(applicationName, "Release Layer Lock", session);
			} catch (Exception e) {
				Reporter.logError("* D : releaseLayerLock 2 : " + e);
				response[0] = "* D : releaseLayerLock  2: " + e;
				db.rollback(applicationName, "Release Layer Lock", session);
			}
			return response;
		}
	}

	/**
	 * Writes tableLockId into table_lock of every maintable row whose table_name matches; passing
	 * "" marks the layer unlocked. Both values are placed inside quoted literals rather than bound
	 * parameters.
	 */
	private static void setTableLock(String tableName, DatabaseSession db,
			String agent, String tableLockId) throws SQLException {
		String statement = "UPDATE \"" + "maintable" + "\" SET "
				+ "table_lock" + " = '" + tableLockId
				+ "' WHERE " + "table_name" + " ='" + tableName + "'";
		db.executeUpdate(statement, agent);
	}

	/**
	 * Returns null when maintable has no row for the table, "" when the layer is unlocked, and
	 * otherwise the owning session id. Callers depend on this null-versus-empty distinction. The
	 * result set is closed only when a row was found.
	 */
	public static String getTableLock(String tableName, DatabaseSession db,
			String agent) throws SQLException {
		String tableLock;
		String statement;
		statement = "SELECT " + "table_lock" + " FROM \""
				+ "maintable" + "\" WHERE " + "table_name"
				+ "='" + tableName + "'";
		db.executeQuery(statement, agent);
		if (db.resultSet.next()) {
			tableLock = db.resultSet.getString("table_lock");
			db.resultSet.close();
		} else {
			tableLock = null;
		}
		return tableLock;
	}

	/**
	 * Stores lockId in the recordLock column, with both values bound as parameters. It then
	 * records the locked record id in the calling session's note, or clears the note when lockId
	 * is empty; getEditLockOwners finds edit-lock holders through these notes.
	 */
	private static void setRecordLock(String tableName, DatabaseSession db,
			String agent, String lockId, String recordId, Session session)
			throws SQLException {
		String statement = "UPDATE \"" + tableName + "\" SET "
				+ "recordLock" + " = ?"
				+ " WHERE " + "recordId" + " =?";
		db.executeUpdate(statement, agent, lockId, recordId);
		if (lockId.isEmpty()) {
			session.setNote("");
		} else {
			session.setNote(recordId);
		}
	}

	/**
	 * Returns null when the record row is missing, "" when the record is free, and otherwise the
	 * owner's session id, mirroring getTableLock.
	 */
	private static String getRecordLock(String tableName, DatabaseSession db,
			String agent, String recordId) throws SQLException {
		String recordLock;
		String statement;
		statement = "SELECT " + "recordLock" + " FROM \""
				+ tableName + "\" WHERE " + "recordId" + "=?";
		db.executeQuery(statement, agent, recordId);
		if (db.resultSet.next()) {
			recordLock = db.resultSet.getString("recordLock");
			db.resultSet.close();
		} else {
			recordLock = null;
		}
		return recordLock;
	}

	/**
	 * Only reads ApplicationNames. The commit still runs, and if it fails the error text replaces
	 * the "OK" or duplicate answer.
	 */
	public final String[] checkNameExists(String[] request) {
		String[] response = new String[1];
		String sessionId = request[1];
		String name = request[2];
		Session session = sessions.getSession(sessionId);
		String agent = session.getAgent();
		String applicationName = session.getApplication();
		DatabaseSession db = DatabaseSession.resolveSession(applicationName,
				"D: checkNameExists", session);
		ApplicationNames apps = ApplicationNames.openApplication(db,
				applicationName, agent);
		// test if new layer already exists
		if (apps.hasIdentifier(name)) {
			response[0] = "* Name already exist";
		} else {
			response[0] = "OK";
		}
		try {
			db.commit(applicationName, "Check Name For Duplicates", session);
		} catch (Exception e) {
			response[0] = "* D : checkNameExists : " + e;
			db.rollback(applicationName, "Check Name For Duplicates", session);
		}
		return response;
	}

	public final String[] downloadImage(String[] request) {
		String[] response = new String[1];
		String sessionId = request[1];
		String imageName = request[2];
		// The escaped name goes inside the quoted SQL literal and into the resolveSession label;
		// request[2] is echoed back unescaped.
		String escapedImageName = FileUtils.escapeQuotes(imageName);
		Session session = sessions.getSession(sessionId);
		String agent = session.getAgent();
		String application = session.getApplication();
		DatabaseSession db = DatabaseSession.resolveSession(application,
				"D: downloadImage(" + escapedImageName + ")", session);
		ApplicationNames apps = ApplicationNames.openApplication(db,
				application, agent);
		String statement = "SELECT " + "definition"
				+ " FROM \"" + "images" + "\" WHERE "
				+ "image_id" + " = '" + escapedImageName + "'";
		try {
			db.executeQuery(statement, agent);
			// The success response replaces the one-element array with six elements: "OK",
			// request[3], request[4], the image name, the byte count and the content. The
			// missing-image and error paths keep one element.
			if (db.resultSet.next()) {
				InputStream in = db.resultSet
						.getAsciiStream("definition");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int b;
				// Copies the ASCII stream one byte at a time until read returns -1.
				b = in.read();
				while (b != -1) {
					out.write(b);
					b = in.read();
				}
				response = new String[6];
				response[0] = "OK";
				response[1] = request[3];
				response[2] = request[4];
				response[3] = request[2];
				// This is the byte count of the buffer, which can differ from the length of the
				// string in response[5] when the default charset decodes multibyte sequences.
				response[4] = "" + out.size();
				response[5] = out.toString();
				db.commit(application, "Download Image", session);
			} else {
				db.rollback(application, "Download Image", session);
				response[0] = "* " + "D" + ":DownloadImage"
						+ " : no such image in the Database (" + request[2] + ")";
			}
		} catch (Exception e) {
			db.rollback(application, "Download Image", session);
			Reporter.logError("* " + "D" + ":DownloadImage " + ": "
					+ "error (" + request[2] + ") : " + e);
			response[0] = "* " + "D" + ":DownloadImage" + " : "
					+ "error (" + request[2] + ") : " + e;
		}
		return response;
	}

	/**
	 * Request layout: [2] layer, [3] image number, [4] suffix, [5] image text. The stored id is
	 * layer.number.suffix; for example "Map", "3" and "png" give "Map.3.png", which is the prefix
	 * pattern deleteLayer later removes.
	 */
	public final String[] uploadImage(String[] request) {
		String[] response = new String[1];
		// This starting text is overwritten on both the success path and the error path.
		response[0] = "D" + ": uploadImage: starting...";
		String sessionId = request[1];
		String layerName = request[2];
		String imageNr = request[3];
		String suffix = request[4];
		String imageDefinition = request[5];
		Session session = sessions.getSession(sessionId);
		String agent = session.getAgent();
		String applicationName = session.getApplication();
		DatabaseSession db = DatabaseSession.resolveSession(applicationName,
				"D" + ": uploadImage(" + layerName + ")", session);
		ApplicationNames apps = ApplicationNames.openApplication(db,
				applicationName, agent);
		String imageName = layerName + "." + imageNr
				+ "." + suffix;
		// Escaping is needed only for the DELETE literal; the INSERT binds the raw imageName as a
		// parameter.
		String imageKey = FileUtils.escapeQuotes(imageName);
		String statement = null;
		// Deleting first makes an upload replace an existing image with the same id. A failure
		// here is ignored so the INSERT is still attempted.
		try {
			statement = "DELETE FROM \"" + "images" + "\" WHERE "
					+ "image_id" + " = '" + imageKey + "'";
			db.executeUpdate(statement, agent);
		} catch (Exception e) {
			// do nothing - such image could have not existed yet
		}
		// getBytes uses the platform default charset, and buf.length, a byte count, is the stream
		// length passed to setAsciiStream.
		byte buf[] = imageDefinition.getBytes();
		ByteArrayInputStream in = new ByteArrayInputStream(buf);
		try {
			statement = "INSERT INTO \"" + "images"
					+ "\" VALUES (?, ?)";
			// The statement is logged once before it is prepared and again after it succeeds.
			Reporter.logMessageWithSource(3, statement, agent);
			PreparedStatement prep;
			prep = db.connection.prepareStatement(statement);
			prep.setString(1, imageName);
			prep.setAsciiStream(2, in, buf.length);
			prep.execute();
			prep.close();
			Reporter.logMessageWithSource(3, statement, agent);
			db.commit(applicationName, "Upload Image", session);
		} catch (Exception e) {
			db.rollback(applicationName, "Upload Image", session);
			Reporter.logError("* " + "D" + ":UploadImage " + ": "
					+ "error (" + layerName + ", " + suffix + ") : " + e);
			response[0] = "* " + "D" + ":UploadImage" + " : "
					+ "error (" + layerName + ", " + suffix + ") : " + e;
			return response;
		}
		response[0] = "Image uploaded";
		return response;
	}

	/**
	 * Removal order: the identifier, the maintable row by layer_name, the cached response, the
	 * definitions rows by SQL table name, the layer table, then the images and texts whose ids
	 * start with "layer.". All of it commits together at the end, except the cache removal, which
	 * is not undone by a rollback.
	 */
	public final String[] deleteLayer(String[] request) {
		String[] response = new String[1];
		response[0] = "D" + ": deleteLayer: starting...";
		String sessionId = request[1];
		String layerName = request[2];
		String sessionLayerKey = FileUtils.escapeQuotes(layerName);
		Session session = sessions.getSession(sessionId);
		String agent = session.getAgent();
		String applicationName = session.getApplication();
		DatabaseSession db = DatabaseSession.resolveSession(applicationName,
				"D" + ": deleteLayer(" + layerName + ")", session);
		ApplicationNames apps = ApplicationNames.openApplication(db,
				applicationName, agent);
		// The SQL table name is looked up before removeIdentifier runs inside the try block, and
		// this value is what the definitions and DROP steps use.
		String tableName = apps.getSqlValidName(db, layerName, agent);
		String statement;
		try {
			// delete layerName from the ApplicationNames
			apps.removeIdentifier(db, layerName, agent);
			// delete layerName from the maintable
			statement = "DELETE FROM \"" + "maintable" + "\" WHERE "
					+ "layer_name" + "='" + sessionLayerKey + "'";
			db.executeUpdate(statement, agent);
			ResponseCache.remove(applicationName, layerName);
			// delete its definition from the definitions table
			statement = "DELETE FROM \"" + "definitions"
					+ "\" WHERE " + "inner_layer_name"
					+ "='" + tableName + "'";
			db.executeUpdate(statement, agent);
			// delete layer table
			try {
				String query = "DROP TABLE \"" + tableName + "\"";
				db.executeUpdate(query, agent);
			} catch (Exception ee) {
				/* Do nothing - just make sure there is no such table */
			}
			// delete its images
			statement = "DELETE FROM \"" + "images" + "\" WHERE "
					+ "image_id" + " LIKE '" + sessionLayerKey
					+ "." + "%'";
			db.executeUpdate(statement, agent);
			// delete its texts
			statement = "DELETE FROM \"" + "texts" + "\" WHERE "
					+ "text_id" + " LIKE '" + sessionLayerKey
					+ "." + "%'";
			db.executeUpdate(statement, agent);
			response[0] = "D" + ": deleteLayer: OK";
			db.commit(applicationName, "Delete Layer", session);
		} catch (Exception e) {
			response[0] = " * " + "D" + ": deleteLayer: e = " + e;
			Reporter.logError(" * " + "D" + ": deleteLayer: e = " + e);
			db.rollback(applicationName, "Delete Layer", session);
		}
		return response;
	}

	/**
	 * Synchronized on this Dialog instance. For an id without a live Session, the application name
	 * is decoded from the id itself and the agent is reported as "GhostIp". Layer locks are
	 * cleared first in one transaction, then record locks table by table, each in its own commit.
	 */
	public final synchronized void releaseAllLocks(String sessionId) {
		String statement;
		Session session = sessions.getSession(sessionId);
		DatabaseSession db = null;
		DatabaseSession db2 = null;
		String agent, applicationName;
		if (session == null) { // may be a GHOST session
			applicationName = Session.decodeField(sessionId);
			db = DatabaseSession.resolveSession(applicationName,
					"D: releaseAllLocks", session);
			agent = "GhostIp";
		} else {
			agent = session.getAgent();
			applicationName = session.getApplication();
			db = DatabaseSession.resolveSession(applicationName,
					"D: releaseAllLocks", session);
		}
		try {
			// release the layer locks held in the maintable
			statement = "UPDATE \"" + "maintable" + "\" SET "
					+ "table_lock" + " = '" + "' WHERE "
					+ "table_lock" + " ='" + sessionId + "'";
			db.executeUpdate(statement, agent);
			String query = "SELECT * FROM \"" + "maintable" + "\"";
			db.executeQuery(query, agent);
			// Table names and layer types are copied out and the first transaction is committed
			// before any layer table is touched.
			Vector<String> tableNames = new Vector<String>();
			Vector<String> layerTypes = new Vector<String>();
			while (db.resultSet.next()) {
				String tableName = db.resultSet
						.getString("table_name");
				String layerType = db.resultSet
						.getString("layer_type");
				tableNames.addElement(tableName);
				layerTypes.addElement(layerType);
			}
			db.commit(applicationName, "Release All Locks", session);
			String tableName;
			String layerType;
			int pos = 0;
			// now remove all record locks
			for (pos = 0; pos < tableNames.size(); pos++) {
				tableName = tableNames.elementAt(pos);
				layerType = layerTypes.elementAt(pos);
				// Only "Table Layer" and "Docs Layer" tables are scanned for record locks. A null
				// layer_type throws here, which ends the loop through the outer catch.
				if (layerType.equals("Table Layer")
						|| layerType.equals("Docs Layer")) {
					db2 = DatabaseSession.resolveSession(applicationName,
							"D: releaseAllLocks", session);
					statement = ("UPDATE \"" + tableName + "\" SET "
							+ "recordLock" + " = '' WHERE "
							+ "recordLock" + " ='" + sessionId
							+ "'");
					// A failing UPDATE on one table is swallowed, so the remaining tables are
					// still processed and this table's session is still committed.
					try {
						db2.executeUpdate(statement, agent);
					} catch (Exception ee) {
						// Do nothing, this will crash if columns do not exist
					}
					db2.commit(applicationName, "Release All Locks", session);
				}
			}
		} catch (Exception e) {
			// db2 is still null if the failure came before the loop; the resulting exception is
			// swallowed by the empty catch.
			Reporter.logError("* D : releaseAllLocks : " + e);
			try {
				db.rollback(applicationName, "Release All Locks", session);
			} catch (Exception ee) {
			}
			;
			try {
				db2.rollback(applicationName, "Release All Locks", session);
			} catch (Exception ee) {
			}
			;
		}
	}

	/**
	 * Unlike most handlers, this one checks for a missing session before any work. The application
	 * name is decoded from the session id rather than read from the session, and a failed commit
	 * is reported without a rollback.
	 */
	public final String[] removeNameFromDB(String[] request) {
		String[] response = new String[1];
		String sessionId = request[1];
		String name = request[2];
		Session session = sessions.getSession(sessionId);
		DatabaseSession db = null;
		if (session == null) {
			response[0] = "* no session, please login";
			return response;
		}
		String applicationName = Session.decodeField(sessionId);
		db = DatabaseSession.resolveSession(applicationName,
				"D: removeNameFromDB", session);
		ApplicationNames apps;
		apps = ApplicationNames.getApplication(applicationName);
		apps.removeIdentifier(db, name, session.getAgent());
		// The response is set before the commit runs, and a commit failure overwrites it.
		response[0] = "Object " + name
				+ " : name and content are deleted (if existed)";
		try {
			db.commit(applicationName, "Remove Name From DB", session);
		} catch (Exception e) {
			response[0] = "* D : removing name from DB, could not commit : "
					+ e;
		}
		return response;
	}

	/**
	 * Response layout: [0] the count, then five slots per session: index, "0", "", "" and
	 * "user@agent". Example: two sessions give an array of 11. The order follows the Hashtable
	 * enumeration, which is unspecified.
	 */
	public final String[] listSessions() {
		Vector<String> list = new Vector<String>();
		Hashtable<String, Session> allSessions = sessions.getSessions();
		String user;
		String agent;
		Enumeration<Session> en = allSessions.elements();
		while (en.hasMoreElements()) {
			Session s = en.nextElement();
			user = s.getUserId();
			agent = s.getAgent();
			list.add(user + "@" + agent);
		}
		int len = list.size();
		String response[] = new String[1 + len * 5];
		// set size response
		response[0] = "" + len;
		// fill response
		for (int i = 0; i < len; i++) {
			response[1 + i * 5] = "" + i;
			response[2 + i * 5] = "" + 0;
			response[3 + i * 5] = "";
			response[4 + i * 5] = "";
			response[5 + i * 5] = list.elementAt(i);
		}
		return response;
	}

	// returns the users whose sessions hold an enter lock on the record
	public final String[] getEnterLockOwners(String[] request) {
		// Request layout: [0] is reused as the transaction label, [2] the client's layer name, [3]
		// the record key. The response uses the same five-slot layout as listSessions.
		String sessionId = request[1];
		String tableName = request[2];
		String recordKey = request[3];
		Session session = sessions.getSession(sessionId);
		String user;
		String agent = session.getAgent();
		String applicationName = session.getApplication();
		DatabaseSession db = DatabaseSession.resolveSession(applicationName,
				"D: getEnterLockOwners(" + tableName + ")", session);
		Vector<String> list = new Vector<String>();
		Hashtable<String, Session> allSessions = sessions.getSessions();
		Session s;
		Enumeration<Session> en = allSessions.elements();
		while (en.hasMoreElements()) {
			s = en.nextElement();
			// Every live session that reports a pending action on this layer and record counts as
			// an enter-lock owner.
			if (s.hasPendingAction(tableName, recordKey)) {
				user = s.getUserId();
				list.add(user);
			}
		}
		int len = list.size();
		String response[] = new String[1 + len * 5];
		// set size response
		response[0] = "" + len;
		if (len > 0) {
			// set response
			for (int i = 0; i < len; i++) {
				response[1 + i * 5] = "" + i;
				response[2 + i * 5] = "" + 0;
				response[3 + i * 5] = "";
				response[4 + i * 5] = "";
				response[5 + i * 5] = list.elementAt(i);
			}
		} else { // it was ghost
			String statement;
			String tableSQLname;
			ApplicationNames apps = ApplicationNames.openApplication(db,
					applicationName, agent);
			// The layer name is mapped to its SQL table name only on this reset path, since the
			// owner scan above matches the client's name.
			tableSQLname = apps.getSqlValidName(db, tableName, agent);
			try {
				statement = ("UPDATE \"" + tableSQLname + "\" SET "
						+ "enterLock" + " = '" + 0 + "' WHERE "
						+ "recordId" + " =?");
				db.executeUpdate(statement, agent, recordKey);
				FeedbackConnection.broadcastChange(sessionId,
						"Enter Lock State Changed", request[2],
						recordKey, "" + 0, applicationName);
				db.commit(applicationName, request[0], session);
			} catch (Exception e) {
				Reporter.logError("* D : getEnterLockOwners : " + e);
				response[0] = "* D : getEnterLockOwners : " + e;
				db.rollback(applicationName, request[0], session);
			}
		}
		return response;
	}

	/**
	 * Finds the edit-lock owner through the session notes written by setRecordLock. The loop stops
	 * at the first session whose note equals the record key, so at most one "user@agent" is
	 * returned.
	 */
	public final String[] getEditLockOwners(String[] request) {
		String sessionId = request[1];
		String tableName = request[2];
		String recordKey = request[3];
		Session session = sessions.getSession(sessionId);
		String user;
		String agent = session.getAgent();
		String applicationName = session.getApplication();
		DatabaseSession db = DatabaseSession.resolveSession(applicationName,
				"D: getEditLockOwner(" + tableName + ")", session);
		Vector<String> list = new Vector<String>();
		Hashtable<String, Session> allSessions = sessions.getSessions();
		Session s;
		Enumeration<Session> en = allSessions.elements();
		while (en.hasMoreElements()) {
			s = en.nextElement();
			String note = s.getNote();
			if (note.equals(recordKey)) {
				user = s.getUserId();
				String ownerAgent = s.getAgent();
				list.add(user + "@" + ownerAgent);
				break;
			}
		}
		int len = list.size();
		String response[] = new String[1 + len * 5];
		// set size response
		response[0] = "" + len;
		if (len > 0) {
			// set response
			for (int i = 0; i < len; i++) {
				response[1 + i * 5] = "" + i;
				response[2 + i * 5] = "" + 0;
				response[3 + i * 5] = "";
				response[4 + i * 5] = "";
				response[5 + i * 5] = list.elementAt(i);
			}
		} else { // it was ghost
			String statement;
			String tableSQLname;
			ApplicationNames apps = ApplicationNames.openApplication(db,
					applicationName, agent);
			tableSQLname = apps.getSqlValidName(db, tableName, agent);
			try {
				statement = ("UPDATE \"" + tableSQLname + "\" SET "
						+ "recordLock" + " = '" + "' WHERE "
						+ "recordId" + " =?");
				db.executeUpdate(statement, agent, recordKey);
				FeedbackConnection.broadcastChange(sessionId,
						"Unlock Record To Edit", request[2], recordKey,
						"", applicationName);
				db.commit(applicationName, request[0], session);
			} catch (Exception e) {
				Reporter.logError("* D : getEditLockOwners : " + e);
				response[0] = "* D : getEditLockOwners : " + e;
				db.rollback(applicationName, request[0], session);
			}
			;
		}
		;
		return response;
	}

	/**
	 * Request layout: [2] file name, [3] jar name or empty, [5] application directory or empty.
	 * The file is read from a jar entry extracted to a temporary file, from appDir/fileName, or
	 * from fileName directly, and the whole content is returned Base64-encoded in response[0].
	 */
	public final String[] downloadFile(String[] request) {
		String[] response = new String[1];
		String sessionId = request[1];
		String fileName = request[2];
		String usingJar = request[3];
		String appDir = request[5]; // application directory
		Session session = sessions.getSession(sessionId);
		{
			File file;
			// Only the read chunk is 256 KiB; out grows as needed, so larger files are still read
			// in full.
			int maxSize = 256 * 1024;
			byte[] byteBuffer = new byte[maxSize];
			int b;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileInputStream in = null;
			file = null;
			try {
				if (!usingJar.isEmpty()) { // jar
					// The jar path is prefixed with appDir when one is given, and it passes
					// through serverPath before extraction.
					String jar = appDir.isEmpty() ? usingJar : appDir
							+ File.separator + usingJar;
					String tempName = FileUtils.extractJarEntry(serverPath(jar), fileName);
					file = new File(tempName);
					in = new FileInputStream(tempName);
				} else { // direct - no jar
					if (appDir.isEmpty()) { // no application directory
						file = new File(serverPath(fileName));
						in = new FileInputStream(fileName);
					} else {
						// file inside the application directory
						file = new File(serverPath(appDir + File.separator + fileName));
						in = new FileInputStream(appDir + File.separator
								+ fileName);
					}
				}
				// read returns -1 at the end of the stream, which ends the loop.
				b = in.read(byteBuffer);
				while (b > 0) {
					out.write(byteBuffer, 0, b);
					b = in.read(byteBuffer);
				}
				response[0] = Base64.getEncoder().encodeToString(out.toByteArray());
				in.close();
				// After a jar read, the extracted file is deleted, and so is the same path with
				// its last three characters replaced by "jar"; for example, a path ending ".png"
				// becomes the same path ending ".jar".
				if (!usingJar.isEmpty()) {
					file.delete();
					StringBuilder sb = new StringBuilder(file.getAbsolutePath());
					sb = sb.replace(sb.length() - 3, sb.length(), "jar");
					file = new File(sb.toString());
					file.delete();
				}
			} catch (Throwable t) {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
				long fileLength = (file == null) ? 0 : file.length();
				Reporter.logError("* " + "D" + ":DownloadFile " + ": "
						+ "'" + t + "'" + " file " + "'" + request[2]
						+ "'" + " : " + fileLength + " bytes");
				response[0] = "* " + "'" + t + "'" + " file" + "'" + request[2]
						+ "'" + " : " + fileLength + " bytes";
				return response;
			}
			return response;
		}
	}

	// refuses a path that leads out of the server's folder
	private static String serverPath(String path) throws IOException {
		// The trailing separator keeps a sibling folder from passing the prefix test; for example,
		// a root of /srv/app becomes "/srv/app/", so "/srv/appX/f" is refused.
		String root = new File(ServerConfig.hostName).getCanonicalPath()
				+ File.separator;
		// The canonical form resolves "." and ".." segments before the comparison. The original
		// path, not the canonical one, is returned and then opened by the caller.
		if (!new File(path).getCanonicalPath().startsWith(root)) {
			throw new FileNotFoundException(path
					+ " is outside the server's folder");
		}
		return path;
	}

	// =============================================================
	// ;=============================================================
	// ;===================== UTILITY |===========================
	// ;==================== FUNCTIONS ===========================
	// ;=============================================================
	// =============================================================
	private char escapeChar = '`';
	/**
	 * 48 is '0' and 122 is 'z', giving an alphabet of 75 characters.
	 */
	private char minChar = 48; // first char to use in the ordering
	private char maxChar = 122; // last char to use in the ordering
	private byte minByte = (byte) minChar;
	private byte maxByte = (byte) maxChar;
	/**
	 * (48 + 122) >> 1 = 85, the character 'U'; keyBetween appends it when no gap is left between
	 * two characters.
	 */
	private byte midByte = (byte) ((minByte + maxByte) >> 1);

	// shuts down the database sessions
	public static void shutdownDatabases() {
		// Delegates to DatabaseSession.shutdown.
		DatabaseSession.shutdown();
	}

	/**
	 * Returns a key that sorts between key1 and key2, where "-1" stands for an open end. The
	 * shorter key is padded, key1 with minChar and key2 with maxChar, and the common prefix is
	 * kept. Example: "A" and "C" give the midpoint "B", and two open ends give "0" and "z", so the
	 * result is "U".
	 */
	public final String keyBetween(String key1, String key2) {
		if (key1.equals("-1")) {
			key1 = "" + minChar;
		}
		if (key2.equals("-1")) {
			key2 = "" + maxChar;
		}
		int maxLen = Math.max(key2.length(), key1.length());
		for (int k = key1.length(); k < maxLen; k++) {
			key1 = key1 + minChar;
		}
		for (int k = key2.length(); k < maxLen; k++) {
			key2 = key2 + maxChar;
		}
		int i = 0;
		String base = "";
		while (i < maxLen && key1.charAt(i) == key2.charAt(i)) {
			base += key1.charAt(i);
			i++;
		}
		int baseLen = base.length();
		for (i = baseLen; i < maxLen; i++) {
			char c1 = key1.charAt(i);
			char c2 = key2.charAt(i);
			char c3;
			// With no character strictly between c1 and c2, c1 is kept and the next position is
			// tried. At the last position 'U' is appended: "A" and "B" give "AU", which sorts
			// after "A" and before "B".
			if (c1 >= c2 - 1) { // must go for next extension
				base = base + c1;
				if (i == maxLen - 1) {
					base += (char) midByte;
				}
			} else {
				// A gap of at least two lets the midpoint character end the key, so the result is
				// no longer than maxLen.
				c3 = (char) ((c1 + c2) >> 1);
				base = base + c3;
				break;
			}
		}
		// When key1 equals key2 the second loop never runs and the same key comes back, with only
		// its escape characters doubled.
		String result = "";
		for (int j = 0; j < base.length(); j++) {
			result += base.charAt(j);
			if (base.charAt(j) == escapeChar) {
				result += escapeChar;
			}
			;
		}
		return result;
	}

	/**
	 * Rewrites recordOrder for every row of the table, kept in its current recordOrder order,
	 * using fixed-length keys spread across the 75-character alphabet so that keyBetween later
	 * finds room between neighbours. Query failures before the update loop propagate to the
	 * caller; failures inside the update loop are only logged.
	 */
	public final void normalizeTable(DatabaseSession db, String layerName,
			String tableName, String agent) throws SQLException {
		long st = System.currentTimeMillis();
		char[][] keys;
		// 122 - 48 + 1 = 75 characters.
		int basis = maxByte - minByte + 1;
		int keyLen = 1;
		String query = "SELECT * FROM \"" + tableName
				+ "\" ORDER BY recordOrder";
		db.executeQuery(query, agent);
		// last() followed by getRow() yields the row count, so the result set from executeQuery
		// must be scrollable.
		db.resultSet.last();
		int recCnt = db.resultSet.getRow();
		Reporter.logError("*** D : table normalization started : "
				+ "maxkeyLength = " + maxKeyLength + " layerName = "
				+ layerName + " records to normilize = " + recCnt);
		// find the key length that gives every record its own key
		long space = basis;
		// Example: 100 records exceed 75, so space becomes 5625 and keyLen 2; up to 75 records fit
		// a single character.
		while (space < recCnt) {
			space *= basis;
			keyLen++;
		}
		keys = new char[recCnt][keyLen];
		// Example with 100 records: limit = ceil(100 / 75) = 2, so column 0 repeats each character
		// twice ("0", "0", "1", "1" and so on), using 50 characters.
		if (recCnt > basis) {
			// number of records sharing one character in the current column
			int limit = recCnt / basis;
			if (limit * basis < recCnt) {
				limit++;
			}
			for (int col = 0; col < keyLen; col++) {
				int pos = 0;
				while (pos < recCnt) {
					for (byte c = minByte; c <= maxByte; c++) {
						for (int alt = 0; alt < limit; alt++) {
							// From column 1 on, the run also stops where the character in the
							// column to the left changes, so that each group of the column to the
							// left starts again at minByte.
							keys[pos++][col] = (char) c;
							if (pos == recCnt || col > 0
									&& keys[pos][col - 1] != keys[pos - 1][col - 1]) {
								break;
							}
						}
						// restart the characters when the upper column changes
						if (pos == recCnt || col > 0
								&& keys[pos][col - 1] != keys[pos - 1][col - 1]) {
							break;
						}
					}
				}
				if (limit <= basis) { // spread the last column to leave free keys
					// Example with limit 2: step = 75 / 2 = 37, so each pair gets '0' and 'U' in
					// the last column, giving keys "00", "0U", "10", "1U" and so on. The break
					// ends the column loop after this pass.
					int step = basis / limit;
					byte c = minByte;
					for (int i = 0; i < recCnt; i++) {
						if (i > 0 && keyLen > 1
								&& keys[i][keyLen - 2] != keys[i - 1][keyLen - 2]) {
							c = minByte;
						}
						keys[i][keyLen - 1] = (char) c;
						c += step;
						if (c > maxByte) {
							c = minByte;
						}
					}
					break;
				}
				// Otherwise the group size shrinks by a factor of 75, rounded up, for the next
				// column.
				int nextLimit = limit / basis;
				if (nextLimit * basis < limit) {
					nextLimit++;
				}
				limit = nextLimit;
			}
		} else {
			// do normal things if number of records is still small
			int sizeLimit = basis / Math.max(recCnt, 1);
			int i = 0;
			for (byte c = minByte; i < recCnt; i++) {
				keys[i][keyLen - 1] = (char) c;
				c += sizeLimit;
				if (c > maxByte) {
					c = minByte;
				}
			}
		}
		char c;
		try {
			// A separate Statement runs the updates, so executing them does not close
			// db.resultSet, which is still being walked to read the record ids.
			Statement stmt = db.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			// The rows are walked in the same order the keys were built, so row i receives
			// keys[i].
			db.resultSet.first();
			for (int i = 0; i < recCnt; i++) {
				String key = "";
				for (int j = 0; j < keyLen; j++) {
					c = keys[i][j];
					key += c;
					if (c == escapeChar) {
						key += escapeChar;
					}
					;
				}
				String recordName = db.resultSet.getString("recordId");
				query = ("UPDATE \"" + tableName + "\" SET "
						+ "recordOrder" + " = '" + key
						+ "' WHERE " + "recordId" + " = '"
						+ recordName + "'");
				Reporter.logMessageWithSource(3, query, agent);
				stmt.execute(query);
				// Each update issued here is counted by hand on this shared counter.
				ServerConfig.statementCount++;
				db.resultSet.next();
			}
			stmt.close();
		} catch (SQLException ee) {
			// The loop walks the whole chain of SQLExceptions. Nothing is rethrown, so rows
			// updated before the failure keep their new keys and the method returns normally.
			while (ee != null) {
				System.err
						.println("\n----- SQLException ----- in Dialog.normalize");
				System.err.println("  SQL State:  " + ee.getSQLState());
				Reporter.logError("  SQL State:  " + ee.getSQLState());
				System.err.println("  Error Code: " + ee.getErrorCode());
				Reporter.logError("  Error Code: " + ee.getErrorCode());
				System.err.println("  Message:    " + ee.getMessage());
				Reporter.logError("  Message:    " + ee.getMessage());
				ee = ee.getNextException();
			}
		}
		Reporter.logError("*** D : table normalization ended   : "
				+ "elapsed time = " + (System.currentTimeMillis() - st)
				+ " layerName = " + layerName);
	}

}

/*
 * Serves client requests on layer tables: it reads, reorders, adds, replaces and deletes content
 * records, creates content tables, and saves or reads layer designs. Each handler takes a string
 * array with p[0] passed to commit or rollback and p[1] as a session token. From that it gets the
 * user and application, opens a DatabaseSession and maps layer names to SQL names through
 * getSqlValidName. Error messages start with an asterisk, and successful changes are broadcast
 * through FeedbackConnection. Content tables hold the design's field columns first and then six
 * fixed columns, and the insert and read handlers depend on that column order.
 */
package butler.server.admin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import butler.server.log.Reporter;
import butler.server.main.FileUtils;
import butler.server.main.ServerConfig;
import butler.server.session.ApplicationNames;
import butler.server.session.Session;

// Request handlers for sprav layers: content records and layer design.
public class SpravService extends Dialog {

	/**
	 * Swaps the recordOrder values of two records in one table, so the two rows trade places in
	 * any listing sorted by recordOrder.
	 */
	public final String[] changeRecordOrder(final String[] p) {
		final String[] r = new String[1];
		final String token = p[1];
		final String tableName = p[2];
		final String upId = p[3];
		final String downId = p[4];
		final Session session = sessions.getSession(token);
		final String user = session.getAgent();
		final String app = session.getApplication();
		final DatabaseSession ds = DatabaseSession.resolveSession(app, "SD: Change Sprav Record Order : " + tableName, session);
		final ApplicationNames an = ApplicationNames.openApplication(ds, app, user);
		final String tabX = an.getSqlValidName(ds, tableName, user);
		try {
			String topOrder, bottomOrder;
			// Both order keys are read before either update, because the first UPDATE would
			// otherwise overwrite the value the second one needs.
			ds.executeQuery("SELECT * FROM \"" + tabX + "\" WHERE recordId = ?", user, upId);
			if (ds.resultSet.next()) {
				topOrder = ds.resultSet.getString("recordOrder").trim();
			} else {
				// A missing record stops the swap before anything is written, and the rollback
				// ends the transaction.
				r[0] = "** SD : Change Sprav Record Order : no Top Record found : recordId = " + upId;
				Reporter.logError(r[0]);
				ds.rollback(app, p[0], session);
				return r;
			}
			ds.executeQuery("SELECT * FROM \"" + tabX + "\" WHERE recordId = ?", user, downId);
			if (ds.resultSet.next()) {
				bottomOrder = ds.resultSet.getString("recordOrder").trim();
			} else {
				r[0] = "** SD : Change Sprav Record Order : no Bottom Record found : recordId = " + downId;
				Reporter.logError(r[0]);
				ds.rollback(app, p[0], session);
				return r;
			}
			// The record p[3] gets the key of p[4] and the reverse, so a key that holds 'b' for
			// p[3] and 'c' for p[4] becomes 'c' for p[3] and 'b' for p[4].
			ds.executeUpdate("UPDATE \"" + tabX + "\" SET recordOrder=? WHERE recordId=?", user, topOrder, downId);
			ds.executeUpdate("UPDATE \"" + tabX + "\" SET recordOrder=? WHERE recordId=?", user, bottomOrder, upId);

			ds.commit(app, p[0], session);
			FeedbackConnection.broadcastChange(token, "Content Changed", tableName, "", "", app);
			r[0] = "Record Order Changed";
			return r;
		} catch (Exception e1) {
			r[0] = "** SD : Change Sprav Record Order : e = " + e1;
			Reporter.logError(r[0]);
			ds.rollback(app, p[0], session);
			return r;
		}
	}

	/**
	 * Returns all records of a layer, or only those under one parent record when p[4] names a
	 * parent layer, sorted by recordOrder.
	 */
	public final String[] readContent(final String[] p) {
		final String token = p[1];
		final String tableName = p[2];
		final String parentId = p[3];
		final String parentLayer = p[4];
		final String fieldCount = p[5];
		// The field count sets the row width of the reply, so it must match the number of field
		// columns the content table was created with.
		final int fc = Integer.parseInt(fieldCount);
		final Session session = sessions.getSession(token);
		final String user = session.getAgent();
		final String app = session.getApplication();
		final DatabaseSession ds = DatabaseSession.resolveSession(app, "SD: readContent : " + tableName, session);
		final ApplicationNames an = ApplicationNames.openApplication(ds, app, user);

		final String tabX = an.getSqlValidName(ds, tableName, user);
		String query = "";
		// An empty parent layer means a top-level listing, so no parent filter or parent id
		// parameter is used.
		if (parentLayer.isEmpty()) {
			query = "SELECT * FROM \"" + tabX + "\" ORDER BY recordOrder";
		} else {
			final String tableParent = an.getSqlValidName(ds, parentLayer, user);
			query = "SELECT * FROM \"" + tabX + "\" WHERE parentLayerTable = '" + tableParent + "' AND " + "parentRecordId  = ?"
					+ " ORDER BY recordOrder";
		}
		String[] r;
		try {
			if (parentLayer.isEmpty()) {
				ds.executeQuery(query, user);
			} else {
				ds.executeQuery(query, user, parentId);
			}
			// Moving to the last row gives the row count, because getRow returns the last row's
			// number, or 0 when the result is empty. This needs a scrollable result set, since
			// first() is also called.
			ds.resultSet.last();
			final int n2 = ds.resultSet.getRow();

			// The reply is flat: r[0] holds the count, then each record takes fc+4 slots. With
			// fc=2 and three rows the array has 1+3*6=19 entries, and the second row starts at
			// index 7.
			r = new String[1 + n2 * (fc + 4)];
			r[0] = "" + n2;
			if (n2 > 0) {
				ds.resultSet.first();
				for (int k, k1 = 0, k2 = 0; k1 < n2; ++k1) {
					// k1 and k2 advance together, so k is the start slot of the current row.
					k = 1 + k2 * (fc + 4);
					r[k] = ds.resultSet.getString("recordId").trim();
					r[k + 1] = ds.resultSet.getString("parentRecordId").trim();
					r[k + 2] = ds.resultSet.getString("recordLock").trim();
					r[k + 3] = ds.resultSet.getString("enterLock").trim();
					for (int k3 = 0; k3 < fc; ++k3) {
						// Columns 1 to fc are the design fields, because createContentTable puts
						// them before the six fixed columns.
						r[k + 4 + k3] = ds.resultSet.getString(k3 + 1);
					}
					// next() is skipped after the last row, so the cursor only moves while rows
					// remain.
					if (k1 < n2 - 1) {
						ds.resultSet.next();
					}
					++k2;
				}
			}
			ds.commit(app, p[0], session);
		} catch (Exception e1) {
			// On failure the partly filled array is replaced by a single error message.
			r = new String[1];
			Reporter.logError("* SD : Read Sprav Content : " + e1);
			r[0] = "* SD : Read Sprav Content : " + e1;
			ds.rollback(app, p[0], session);
		}
		return r;
	}

	/**
	 * Deletes one content record and any images and texts whose ids start with the table name and
	 * record id.
	 */
	public final String[] deleteRecord(final String[] p) {
		final String[] r = new String[1];

		// This placeholder is always overwritten by the success message or the error message
		// below.
		r[0] = "Here we are deleting sprav record...";

		final String token = p[1];
		final String tableName = p[2];
		final String recordId = p[3];
		final Session session = sessions.getSession(token);
		final String user = session.getAgent();
		final String app = session.getApplication();
		final DatabaseSession ds = DatabaseSession.resolveSession(app, "SD: deleteSpravRecord", session);
		final ApplicationNames an = ApplicationNames.openApplication(ds, app, user);
		final String tabX = an.getSqlValidName(ds, tableName, user);

		String sqlStatement = null;
		try {
			sqlStatement = "DELETE FROM \"" + tabX + "\" WHERE recordId=?";
			ds.executeUpdate(sqlStatement, user, recordId);
			// erase from images and texts
			sqlStatement = "DELETE FROM \"images\" WHERE image_id LIKE ?";
			// The pattern uses the layer name, not the SQL table name, so table Cities and record
			// 42 match ids beginning with 'Cities.42.'.
			ds.executeUpdate(sqlStatement, user, tableName + "." + recordId + ".%");
			sqlStatement = "DELETE FROM \"texts\" WHERE text_id LIKE ?";
			ds.executeUpdate(sqlStatement, user, tableName + "." + recordId + ".%");
			r[0] = "Record Deleted";
			// The deletions in all three tables are committed together, so a failure in any of
			// them rolls back all of them.
			ds.commit(app, p[0], session);
			// broadcast
			FeedbackConnection.broadcastChange(token, "Content Changed", tableName, "", "", app);
		} catch (Exception e1) {
			Reporter.logErrorWithSource("* SD : deleteSpravRecord : e = " + e1, user);
			r[0] = "* SD : deleteSpravRecord : " + e1;
			ds.rollback(app, p[0], session);
		}
		return r;
	}

	/**
	 * Empties a content table unless getTableLock reports a lock on it.
	 */
	public final String[] deleteAllContent(final String[] p) {
		final String[] r = new String[1];
		final String token = p[1];
		final String tableName = p[2];
		final Session session = sessions.getSession(token);
		final String user = session.getAgent();
		final String app = session.getApplication();
		final DatabaseSession ds = DatabaseSession.resolveSession(app, "SD: delete All Sprav Content", session);
		final ApplicationNames an = ApplicationNames.openApplication(ds, app, user);
		final String tabX = an.getSqlValidName(ds, tableName, user);
		String sqlStatement = null;
		try {
			final String lock = getTableLock(tabX, ds, user);
			// A null lock is taken to mean the table does not exist, which is reported as an
			// acceptable outcome rather than as an error.
			if (lock == null) {
				r[0] = "SD : delete All Sprav Content : (" + tableName + ") : no such table exists. It's OK";
			} else if (lock.isEmpty()) {
				// Errors from the DELETE are ignored, so the reply still says OK.
				try {
					sqlStatement = "DELETE FROM \"" + tabX + "\"";
					ds.executeUpdate(sqlStatement, user);
				} catch (Exception e2) {
				} // continue on error
				r[0] = "SD : delete All Sprav Content : (" + tableName + ") : OK";
			} else {
				// A non-empty lock value blocks the delete, and that value is returned to the
				// caller.
				r[0] = "* SD : delete All Sprav Content : (" + tableName + ") : lock = " + lock;
			}
			// All three outcomes are committed and broadcast as a content change.
			ds.commit(app, p[0], session);
			FeedbackConnection.broadcastChange(token, "Content Changed", tableName, "", "", app);
		} catch (Exception e1) {
			Reporter.logError("* SD : delete All Sprav Content : (" + tableName + ") : " + e1);
			r[0] = "* SD : delete All Sprav Content : (" + tableName + ") : " + e1;
			ds.rollback(app, p[0], session);
		}
		return r;
	}

	/**
	 * Recreates a layer's content table when the type is 'Table Layer', and when p[10] is 'true'
	 * it also rewrites the layer's maintable row and the calling layer's link.
	 */
	public final String[] createContentTable(final String[] p) {
		final String[] r = new String[1];
		final String token = p[1];
		final String tableName = p[2];
		final String type = p[3];
		final String calledTable = p[4];
		final String callerType = p[5];
		// p[6] and p[9] are not read here, and the print link is always stored as '0'.
		final String supportTable = p[7];
		final String supportType = p[8];
		final String printLink = "0";
		final String saveTable = p[10];
		final String fieldCount = p[11];
		final int fc = Integer.parseInt(fieldCount);

		final Session session = sessions.getSession(token);
		final String user = session.getAgent();
		final String app = session.getApplication();
		final DatabaseSession ds = DatabaseSession.resolveSession(app, "SD: create Sprav Content", session);
		final ApplicationNames an = ApplicationNames.openApplication(ds, app, user);
		final String tabX = an.getSqlValidName(ds, tableName, user);
		final String calledX = an.getSqlValidName(ds, calledTable, user);
		String sqlStatement = null;
		// Other layer types skip the table work and only perform the maintable updates below.
		if (type.equals("Table Layer")) {
			try {
				// An existing table that holds any row blocks the rebuild. A query error, such as
				// a missing table, is ignored so that a first creation can go ahead.
				sqlStatement = "SELECT * FROM \"" + tabX + "\"";
				ds.executeQuery(sqlStatement, user);
				if (ds.resultSet.next()) {
					Reporter.logError("* SD : create Sprav Content : content is not empty. Remove ALL content before saving : " + tableName);
					r[0] = "* SD : create Sprav Content : content is not empty. Remove ALL content before saving : " + tableName;
					ds.rollback(app, p[0], session);
					return r;
				}
			} catch (Exception e1) {
			} // continue on error
			try {
				// The DROP runs even when the table does not exist, and its error is ignored so
				// that CREATE TABLE starts from a clean state.
				ds.resultSet.close();
				sqlStatement = "DROP TABLE \"" + tabX + "\"";
				ds.executeUpdate(sqlStatement, user);
			} catch (Exception e1) {
			} // continue on error
			sqlStatement = "";
			for (int k, k1 = 0; k1 < fc; ++k1) {
				// Field names sit at every second slot from p[12], so with fc=2 they are read from
				// p[12] and p[14], and p[13] and p[15] are not used.
				k = (k1 << 1) + 12;
				final String field = p[k];
				// Each column name is the SQL form of 'layer.field', which replaceRecord builds
				// the same way when it updates a record.
				final String s2 = an.getSqlValidName(ds, tableName + "." + field, user);
				sqlStatement += s2 + " ";
				sqlStatement += "VARCHAR(" + 250 + ")" + " NOT NULL, ";
			}
			// The six fixed columns follow the fields in this order, which the VALUES lists in
			// appendRecord and addRecord depend on.
			sqlStatement += " recordId varchar(" + 250 + ") NOT NULL, parentLayerTable varchar(" + 250 + ") NOT NULL, parentRecordId varchar(" + 250
					+ ") NOT NULL, recordOrder varchar(" + 250 + ") NOT NULL, recordLock varchar(" + 250 + ") NOT NULL, enterLock varchar(" + 250
					+ ") NOT NULL";
			try {
				sqlStatement = "CREATE TABLE \"" + tabX + "\" (" + sqlStatement + ")";
				ds.executeUpdate(sqlStatement, user);
			} catch (Exception e2) {
				// A failed CREATE rolls back and returns, so the maintable is not touched.
				Reporter.logError("SD : Create Sprav Content : Error creating content table for : " + tableName + " : " + e2);
				r[0] = "* SD : Create Sprav Content : Error creating content table for : " + tableName;
				ds.rollback(app, p[0], session);
				return r;
			}
		}
		try {
			if (saveTable.equals("true")) {
				final String l_name = FileUtils.escapeQuotes(tableName);
				// update the calling layer's link
				if (calledX.length() > 0) {
					sqlStatement = "";
					if (callerType.equals("Table Layer")) {
						sqlStatement = "UPDATE \"maintable\" SET linked_table=?, linked_type=? WHERE table_name=?";
					}
					if (callerType.equals("Docs Layer")) {
						sqlStatement = "UPDATE \"maintable\" SET linked_table=?, linked_type=? WHERE table_name=?";
					}
					if (sqlStatement.length() > 0) {
						ds.executeUpdate(sqlStatement, user, tableName, type, calledX);
					}
				}
				// update self
				sqlStatement = "DELETE FROM \"maintable\" WHERE table_name = '" + tabX + "'";
				ds.executeUpdate(sqlStatement, user);
				sqlStatement = "INSERT INTO \"maintable\" " + "(layer_name, " + "layer_type, " + "layer_attribute, " + "table_name,"
						+ "fields_number, " + "windows_number, " + "filters_number, " + "linked_table, " + "linked_type, " + "support_table, "
						+ "support_type, " + "print_link, " + "last_index, " + "table_access, " + "table_lock) VALUES ('" + l_name + "', ?, ?, '"
						+ tabX + "', '" + fc + "', '" + "" + "', '" + "" + "', '" + "" + "', '" + "" + "', '" + "" + "', '" + ""
						+ "', '" + "" + "', '" + printLink + "', ?, '" + "" + "')";
				// The three placeholders receive type, p[7] and p[8] in that order.
				ds.executeUpdate(sqlStatement, user, type, supportTable, supportType);

			}
			ds.commit(app, p[0], session);
		} catch (Exception e3) {
			Reporter.logError("SD : Create Sprav Content : Error creating content table for : " + tableName + " : " + e3);
			r[0] = "* SD : Create Sprav Content : Error creating content table for : " + tableName;
			ds.rollback(app, p[0], session);
			return r;
		}
		r[0] = "Layer content table created";
		return r;
	}

	/**
	 * Stores a layer design as one encoded text in the definitions table and caches it for
	 * readDesign.
	 */
	public final String[] saveDesign(final String[] p) {
		final String[] r = new String[1];
		final String token = p[1];
		final String tableNew = p[2];
		final String tableName = p[3];

		final Session session = sessions.getSession(token);
		final String user = session.getAgent();
		final String app = session.getApplication();
		final DatabaseSession ds = DatabaseSession.resolveSession(app, "SD: saveLayerDesign", session);
		final ApplicationNames an = ApplicationNames.openApplication(ds, app, user);
		// For a new layer, a name that is already an identifier is rejected before anything is
		// written.
		if (tableNew.equals("true")) {
			if (an.hasIdentifier(tableName)) {
				Reporter.logError("* SD : saveSpravDesign : Sprav name already in use : " + tableName);
				r[0] = "* SD : saveSpravDesign : Sprav name already in use : " + tableName;
				ds.rollback(app, p[0], session);
				return r;
			}
		}
		final String tabX = an.getSqlValidName(ds, tableName, user);
		String sqlStatement = null;

		try {
			// Any existing definition is removed first, and its error is ignored, so the INSERT
			// below leaves one row per layer.
			sqlStatement = "DELETE FROM \"definitions\" WHERE inner_layer_name = '" + tabX + "'";
			ds.executeUpdate(sqlStatement, user);
		} catch (Exception e2) {
		} // continue on error
		// The definition is p[3] onward, so its first element is the layer name itself.
		final String[] definition = new String[p.length - 3];
		for (int k = 0; k < definition.length; ++k) {
			definition[k] = p[k + 3];
		}
		// The cache is filled before the database write, and the catch block removes the entry
		// again if that write fails.
		ResponseCache.put(app, tableName, definition);
		final String text = Codec.encode(definition);
		final byte[] bytearray = text.getBytes();
		final InputStream textStream = new ByteArrayInputStream(bytearray);
		try {
			sqlStatement = "INSERT INTO \"definitions\" VALUES (?, ?)";
			Reporter.logMessageWithSource(3, sqlStatement, user);
			final PreparedStatement ps = ds.connection.prepareStatement(sqlStatement);
			ps.setString(1, tabX);
			// The stream length must be the byte count, which getBytes gives in the platform
			// default charset.
			ps.setAsciiStream(2, textStream, bytearray.length);
			ps.execute();
			ps.close();
			Reporter.logMessageWithSource(3, sqlStatement, user);
			ServerConfig.statementCount++;

			ds.commit(app, p[0], session);
			// The change is broadcast with the admin user in the position where the other handlers
			// pass the application.
			FeedbackConnection.broadcastChange(token, "Design Changed", tableName, "", "", ServerConfig.adminUser);
		} catch (Exception e2) {
			ds.rollback(app, p[0], session);
			ResponseCache.remove(app, tableName);
			Reporter.logError("* SD:SSD : error saving table definition(" + tableName + ") : " + e2);
			r[0] = "* SD:SSD : error saving table definition(" + tableName + ") : " + e2;
			return r;
		}
		r[0] = "Layer design saved.";
		return r;
	}

	/**
	 * Returns a layer design from the cache, or loads it from the definitions table and caches it.
	 */
	public final String[] readDesign(final String[] p) {
		final String token = p[1];
		final String tableName = p[2];
		final Session session = sessions.getSession(token);
		final String app = session.getApplication();
		String[] r = ResponseCache.get(app, tableName);
		// A cache hit returns at once, without opening a DatabaseSession or running a commit.
		if (r == null) {
			final String user = session.getAgent();
			final DatabaseSession ds = DatabaseSession.resolveSession(app, "SD: readSpravDesign", session);
			final ApplicationNames an = ApplicationNames.openApplication(ds, app, user);
			final String tabX = an.getSqlValidName(ds, tableName, user);
			String sqlStatement = "SELECT definition FROM \"definitions\" WHERE inner_layer_name = '" + tabX + "'";

			try {
				ds.executeQuery(sqlStatement, user);
				if (ds.resultSet.next()) {
					final InputStream inputStream = ds.resultSet.getAsciiStream("definition");
					final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// Reading stops at end of stream, where read returns -1, and also at any zero
					// byte, since the test is c > 0.
					for (int c = inputStream.read(); c > 0; c = inputStream.read()) {
						outputStream.write(c);
					}
					final String text = outputStream.toString();
					// The text is decoded with -1 as the second argument and the result is cached
					// for later reads.
					r = Codec.decode(text, -1);
					ResponseCache.put(app, tableName, r);
				} else {
					// A missing definition returns a one-element error reply, which is not cached,
					// and the transaction is still committed.
					r = new String[1];
					r[0] = "* SD:ReadDesign : table definition(" + tableName + ") : does not exist";
					Reporter.logError("* SD:ReadDesign : table definition(" + tableName + ") : does not exist");
				}
				ds.commit(app, p[0], session);
			} catch (Exception e2) {
				ds.rollback(app, p[0], session);
				Reporter.logError("* SD:ReadDesign : error reading table definition(" + tableName + ") : " + e2);
				r = new String[1];
				r[0] = "* SD:ReadDesign : error reading table definition(" + tableName + ") : " + e2;
			}
		}
		return r;
	}

	/**
	 * Adds a record after the current last one in recordOrder and returns its new record id in
	 * r[1].
	 */
	public final String[] appendRecord(final String[] p) {
		final String[] r = new String[2];
		final String token = p[1];
		final String tableName = p[2];
		final String parentLayer = p[3];
		final String parentId = p[4];
		// p[5] is not read, and the field values start at p[7].
		final String fieldCount = p[6];
		final int fc = Integer.parseInt(fieldCount);
		int k1 = 7;

		final Session session = sessions.getSession(token);
		final String user = session.getAgent();
		final String app = session.getApplication();
		final DatabaseSession ds = DatabaseSession.resolveSession(app, "SD: appendSpravRecord", session);
		final ApplicationNames an = ApplicationNames.openApplication(ds, app, user);
		final String tabX = an.getSqlValidName(ds, tableName, user);
		final String tableParent = an.getSqlValidName(ds, parentLayer, user);
		String sqlStatement = null;
		// "-1" is kept when the table is empty and is also passed as the upper neighbour, so the
		// new key is computed from the last key and "-1".
		String order = "-1";
		try {
			sqlStatement = "SELECT * FROM \"" + tabX + "\" ORDER BY recordOrder";
			ds.executeQuery(sqlStatement, user);
			// Ordering by recordOrder makes the last row the one with the highest key. The
			// comparison is done on text because the column is varchar.
			if (ds.resultSet.last()) {
				order = ds.resultSet.getString("recordOrder");
			}
			order = keyBetween(order, "-1");
			ds.resultSet.close();
			// The record id comes from the counter in maintable, so it is separate from the order
			// key.
			final long lastIndex = nextLastIndex(tabX, ds, user);
			sqlStatement = "INSERT INTO \"" + tabX + "\" VALUES (";
			for (int k2 = 0; k2 < fc; ++k2) {
				final String sx = p[k1++];
				final String field = FileUtils.escapeQuotes(sx);
				sqlStatement += "'" + field + "', ";
			}
			// Values are positional: fc fields, then recordId, parentLayerTable, parentRecordId,
			// recordOrder and two empty locks, as createContentTable defines them.
			sqlStatement += "'" + lastIndex + "', '" + tableParent
					+ "', ?, '" + order + "', '" + "" + "', '" + "" + "')";
			ds.executeUpdate(sqlStatement, user, parentId.trim());
			// When a new key grows longer than maxKeyLength, normalizeTable is run on the whole
			// table before the commit.
			if (order.length() > maxKeyLength) {
				normalizeTable(ds, tableName, tabX, user);
			}
			ds.commit(app, p[0], session);
			r[0] = "Record Appended";
			r[1] = "" + lastIndex;
			FeedbackConnection.broadcastChange(token, "Content Changed", tableName, "", "", app);
		} catch (Exception e1) {
			Reporter.logErrorWithSource("SD : appendSpravRecord : e = " + e1, user);
			r[0] = "* SD : appendSpravRecord : " + e1;
			r[1] = "";
			ds.rollback(app, p[0], session);
		}
		return r;
	}

	/**
	 * Overwrites the named fields of one record and clears its recordLock.
	 */
	public final String[] replaceRecord(final String[] p) {
		final String[] r = new String[1];
		final String token = p[1];
		final String tableName = p[2];
		final String recordId = p[3];
		final String fieldCount = p[4];
		final int fc = Integer.parseInt(fieldCount);

		final Session session = sessions.getSession(token);
		final String user = session.getAgent();
		final String app = session.getApplication();
		final DatabaseSession ds = DatabaseSession.resolveSession(app, "SD: replaceSpravRecord", session);
		final ApplicationNames an = ApplicationNames.openApplication(ds, app, user);
		final String tabX = an.getSqlValidName(ds, tableName, user);
		String sqlStatement = "UPDATE \"" + tabX + "\" SET ";
		for (int k, k1 = 0; k1 < fc; ++k1) {
			// Fields arrive as name and value pairs from p[5]. With fc=2, p[5] and p[6] give the
			// first field and p[7] and p[8] give the second.
			k = (k1 << 1) + 5;
			String field = p[k++];
			String field1 = p[k];
			field1 = FileUtils.escapeQuotes(field1);
			// The column name is derived as 'layer.field', in the same way createContentTable
			// named the columns.
			field = tableName + "." + field;
			field = an.getSqlValidName(ds, field, user);
			sqlStatement += field + "='" + field1 + "'";
			if (k1 < fc - 1) {
				sqlStatement += ", ";
			}
		}
		// Setting recordLock to an empty string releases the record's lock in the same statement
		// that saves its fields.
		sqlStatement += ", " + "recordLock = ''" + " WHERE recordId=?";

		try {
			ds.executeUpdate(sqlStatement, user, recordId);
			ds.commit(app, p[0], session);
			r[0] = "Record Updated";
			FeedbackConnection.broadcastChange(token, "Content Changed", tableName, "", "", app);
		} catch (Exception e1) {
			Reporter.logErrorWithSource("SD : replaceSpravRecord : e = " + e1, user);
			r[0] = "* SD : replaceSpravRecord : " + e1;
			ds.rollback(app, p[0], session);
		}
		return r;
	}

	/**
	 * Inserts a record between two neighbours, which are given by record id in p[6] and p[7] with
	 * "-1" for no neighbour, and returns the new record id.
	 */
	public final String[] addRecord(final String[] p) {
		final String[] r = new String[2];
		final String token = p[1];
		final String tableName = p[2];
		final String parentLayer = p[3];
		final String parentId = p[4];
		// p[5] is not read, and the field values start at p[9].
		int k1 = 9;
		final String idBefore = p[6];
		final String idAfter = p[7];
		final String fieldCount = p[8];
		final int fc = Integer.parseInt(fieldCount);

		final Session session = sessions.getSession(token);
		final String user = session.getAgent();
		final String app = session.getApplication();
		final DatabaseSession ds = DatabaseSession.resolveSession(app, "SD: addSpravRecord", session);
		final ApplicationNames an = ApplicationNames.openApplication(ds, app, user);
		final String tabX = an.getSqlValidName(ds, tableName, user);
		final String tableParent = an.getSqlValidName(ds, parentLayer, user);
		String sqlStatement = null;

		// record ids are replaced by their order keys; "-1" is passed on unchanged
		String before = idBefore;
		String after = idAfter;

		try {
			if (!before.equals("-1")) {
				sqlStatement = "SELECT * FROM \"" + tabX + "\" WHERE recordId = ?";
				ds.executeQuery(sqlStatement, user, before);
				// If no row matches, the id string itself is passed to keyBetween in place of an
				// order key.
				if (ds.resultSet.next()) {
					before = ds.resultSet.getString("recordOrder");
				}
			}

			if (!after.equals("-1")) {
				sqlStatement = "SELECT * FROM \"" + tabX + "\" WHERE recordId = ?";
				ds.executeQuery(sqlStatement, user, after);
				if (ds.resultSet.next()) {
					after = ds.resultSet.getString("recordOrder");
				}
			}

			// The new key is computed from the neighbours' order keys, so the record sorts between
			// them in readContent.
			final String pos = keyBetween(before, after);
			final long lastIndex = nextLastIndex(tabX, ds, user);

			sqlStatement = "INSERT INTO \"" + tabX + "\" VALUES (";
			for (int k2 = 0; k2 < fc; ++k2) {
				final String sx = p[k1++];
				final String field = FileUtils.escapeQuotes(sx);
				sqlStatement += "'" + field + "', ";
			}
			sqlStatement += "'" + lastIndex + "', '" + tableParent
					+ "', ?, '" + pos + "', '" + "" + "', '" + "" + "')";
			ds.executeUpdate(sqlStatement, user, parentId.trim());
			// As in appendRecord, a key longer than maxKeyLength makes normalizeTable rebuild the
			// table's keys before the commit.
			if (pos.length() > maxKeyLength) {
				normalizeTable(ds, tableName, tabX, user);
			}
			ds.commit(app, p[0], session);
			r[0] = "Record Saved";
			r[1] = "" + lastIndex;
			FeedbackConnection.broadcastChange(token, "Content Changed", tableName, "", "", app);
		} catch (Exception e1) {
			Reporter.logErrorWithSource("SD : addSpravRecord : e = " + e1, user);
			r[0] = "* SD : addSpravRecord : " + e1;
			r[1] = "";
			ds.rollback(app, p[0], session);
		}
		return r;
	}

	/**
	 * Hands out record ids per table: it returns the stored last_index and writes back that value
	 * plus one, so a stored '17' returns 17 and leaves '18'.
	 */
	public static long nextLastIndex(final String intName, final DatabaseSession ds, final String user) throws SQLException {
		String sql = "SELECT last_index FROM \"maintable\" WHERE table_name='" + intName + "'";
		ds.executeQuery(sql, user);
		// With no maintable row for the table, next() finds no current row and getString throws,
		// which fails the caller's request.
		ds.resultSet.next();
		final long index = Long.parseLong(ds.resultSet.getString("last_index"));
		sql = "UPDATE \"maintable\" SET last_index = '" + (index + 1) + "' WHERE table_name ='" + intName + "'";
		// The increment runs in the caller's transaction, so a rollback in the caller also undoes
		// the counter change.
		ds.executeUpdate(sql, user);
		return index;
	}

}

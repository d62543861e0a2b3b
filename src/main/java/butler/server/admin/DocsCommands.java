/*
 * Handles the docs-layer requests that create a layer's content table, insert one record and read
 * filtered records. Each method takes the decoded request array and resolves the caller's session
 * to its application. It opens a DatabaseSession and an ApplicationNames lookup, converts names
 * with getSqlValidName, and runs SQL through the shared databaseSession.resultSet. Each request
 * ends in commit or rollback keyed on params[0], and error replies start with "* ". Record
 * ordering uses keyBetween, nextLastIndex, maxKeyLength and normalizeTable from SpravService, and
 * an added record is broadcast to other clients as "Content Changed".
 */
package butler.server.admin;

import butler.server.log.Reporter;
import butler.server.main.FileUtils;
import butler.server.session.ApplicationNames;
import butler.server.session.Session;

public final class DocsCommands extends SpravService {
    
    // *******************************************************************************************************
    // ****************************************** CREATE DOCS CONTENT TABLE | DD ***************************************************
    // *******************************************************************************************************
    
    public final String[] createDocsContent(String[] params) {
        
        // DD: Create Docs Content <command> <sessionKey> <layerName> <layerType> ... <layerAttribute> <tableAccess> ...
        // <needsMainTableUpdate> <numberOfFields> <fieldName> <fieldType> ...
        // <numberOfUsedValues> <value1Name> <value2Name> ...
        
        String[] returnParams = new String[1];
        
        // Indexes 4 to 6 and 9 are not read here; params[7], params[8] and params[10] carry the
        // attribute, the access string and the "true"/"false" main-table flag.
        String sessionKey = params[1];
        String layerName = params[2];
        String layerType = params[3];
        String layerAttribute = params[7];
        String tableAccess = params[8];
        String needsMainTableUpdate = params[10];
        
        int numberOfFields = Integer.parseInt(params[11]);
        
        // Field name/type pairs start at index 12, so the used-values count sits right after them.
        // With 3 fields it is params[18], and the value-name pairs begin at params[19].
        int counter = 12 + (numberOfFields * 2);
        
        String lastIndex = "0";
        
        int numberOfUsedValues = Integer.parseInt(params[counter]);
        
        // The agent string, not the user id, is what every later database call receives as the
        // user.
        Session session = sessions.getSession(sessionKey);
        String user = session.getAgent();
        String application = session.getApplication();
        DatabaseSession databaseSession = DatabaseSession.resolveSession(application, "SD: create Docs Content", session);
        ApplicationNames applicationNames = ApplicationNames.openApplication(databaseSession, application, user);
        
        // in case the layer name is SQL keyword
        String sqlSafeLayerName = applicationNames.getSqlValidName(databaseSession, layerName, user);
        
        // check if table content does exist
        String queryCheckContentExists = "SELECT * FROM \"" + sqlSafeLayerName + "\"";
        // A query that succeeds means the table exists, and any row in it aborts with a rollback
        // so existing content is not dropped. A query that throws is taken to mean there is no
        // table yet, and creation goes on.
        try {
            databaseSession.executeQuery(queryCheckContentExists, user);
            // check if content is empty
            if (databaseSession.resultSet.next()) {
                Reporter.logError("* DD : create Docs Content : content is not empty. Remove ALL content before saving : " + layerName);
                returnParams[0] = "* DD : create Docs Content : content is not empty. Remove ALL content before saving : " + layerName;
                databaseSession.rollback(application, params[0], session);
                return returnParams;
            }
        } catch (Exception ee) {
            // no content table
        }
        
        // delete content table if it exists already
        try {
            // Closes the earlier result set and drops any old table so the CREATE TABLE below
            // starts fresh; a failure in either step is ignored.
            databaseSession.resultSet.close();
            String queryDeleteContentTable = "DROP TABLE \"" + sqlSafeLayerName + "\"";
            databaseSession.executeUpdate(queryDeleteContentTable, user);
        } catch (Exception eee) {
            // no content table
        }
        
        String queryCreateTableContent = "";
        String queryCreateTableColumns = "";
        // Each field becomes a VARCHAR(250) NOT NULL column named from "layerName.fieldName"
        // through getSqlValidName; the field type at params[13 + 2i] is not read.
        for (int i = 0; i < numberOfFields; i++) {
            String columnName = params[12 + (i * 2)];
            columnName = applicationNames.getSqlValidName(databaseSession, layerName + "." + columnName, user);            
            queryCreateTableContent += columnName + " ";
            queryCreateTableContent += "VARCHAR(250) NOT NULL, ";
        }
        
        // Used-value columns carry their position i so they stay distinct. "(Calendar)" gives
        // date_value_i, "(Clock)" gives time_value_i, and anything else gives name_value_i or
        // name1_name2_value_i. A pair with an empty first name gets no column, but its i is still
        // used up. readDocsContent rebuilds these same names when it filters.
        for (int i = 0; i < numberOfUsedValues; i++) {
            String value1Name = params[counter + 1 + (i * 2)];
            String value2Name = params[counter + 1 + (i * 2) + 1];
            
            if (!value1Name.isEmpty()) {
                if (value1Name.equals("(Calendar)")) {
                    queryCreateTableColumns += "date_value_" + i + " VARCHAR(250) NOT NULL, ";
                } else if (value1Name.equals("(Clock)")) {
                    queryCreateTableColumns += "time_value_" + i + " VARCHAR(250) NOT NULL, ";
                } else {
                    if (value2Name.isEmpty()) {
                        value1Name = applicationNames.getSqlValidName(databaseSession, value1Name, user);
                        queryCreateTableColumns += (value1Name + "_value_" + i + " VARCHAR(250) NOT NULL, ");
                    } else {
                        value1Name = applicationNames.getSqlValidName(databaseSession, value1Name, user);
                        value2Name = applicationNames.getSqlValidName(databaseSession, value2Name, user);
                        queryCreateTableColumns += (value1Name + "_" + value2Name + "_value_" + i + " VARCHAR(250) NOT NULL, ");
                    }
                }
            }
            
        }
        
        // Four meta columns close every table in this order: recordId, recordOrder, recordLock,
        // enterLock. addDocsRecord's positional INSERT depends on that order.
        queryCreateTableColumns += " recordId varchar(250) NOT NULL, " + "recordOrder varchar(250) NOT NULL, "
        + "recordLock varchar(250) NOT NULL, " + "enterLock varchar(250) NOT NULL";
        
        // Column order is fields, then used values, then meta columns; for example, 2 fields and 1
        // used value give 7 columns.
        String queryCreateTable = "CREATE TABLE \"" + sqlSafeLayerName + "\" (" + queryCreateTableContent + queryCreateTableColumns + ")";
        
        // create content table
        try {
            // A failed CREATE rolls back and returns a one-entry error before maintable is
            // touched.
            databaseSession.executeUpdate(queryCreateTable, user);
        } catch (Exception e) {
            Reporter.logError("DD : Create Docs Content : Error creating content table for : " + layerName + " : " + e);
            returnParams[0] = "* DD : Create Docs Content : Error creating content table for : " + layerName;
            databaseSession.rollback(application, params[0], session);
            return returnParams;
        }
        
        try {
            // Only the exact string "true" updates maintable. Any old row with this table_name is
            // deleted first, so the insert leaves one row per table. The new row has last_index
            // "0", the field count in fields_number, and empty strings for the columns not
            // supplied.
            if (needsMainTableUpdate.equals("true")) {
                // update main table
                String queryDeleteFromMainTable = "DELETE FROM \"maintable\" WHERE table_name = '" + sqlSafeLayerName + "'";
                databaseSession.executeUpdate(queryDeleteFromMainTable, user);
                
                // put new layer in main table
                String queryInMainTable = "INSERT INTO \"maintable\" ("
                + "layer_name, layer_type, layer_attribute, table_name,"
                + "fields_number, windows_number, filters_number, linked_table, linked_type,"
                + " support_table, support_type, print_link, last_index, table_access, table_lock)"
                + " VALUES ('" + FileUtils.escapeQuotes(layerName) + "', '" + FileUtils.escapeQuotes(layerType) + "', '"
                + FileUtils.escapeQuotes(layerAttribute) + "', '"
                + sqlSafeLayerName + "', '" + numberOfFields + "', '', '', '', '', '', '', '', '" + lastIndex + "', '"
                + FileUtils.escapeQuotes(tableAccess) + "', '')";
                
                databaseSession.executeUpdate(queryInMainTable, user);
            }
            // Commit runs whether or not maintable was updated; any failure in the maintable steps
            // rolls back and reports the creation error.
            databaseSession.commit(application, params[0], session);
        } catch (Exception e) {
            Reporter.logError("DD : Create Docs Content : Error creating content table for : " + layerName + " : " + e);
            returnParams[0] = "* DD : Create Docs Content : Error creating content table for : " + layerName;
            databaseSession.rollback(application, params[0], session);
            return returnParams;
        }
        
        returnParams[0] = "Layer content table created";
        
        return returnParams;
    }
    
    // *******************************************************************************************************
    // ****************************************** ADD RECORD:::: ADD DOCS RECORD | DD **************************************************
    // *******************************************************************************************************
    
    public final String[] addDocsRecord(String[] params) {
        
        // Add Docs Rec <command> <sessionKey> <layerName> <recordId> <afterRecordId> <numberOfParams>
        // <valueN> <#of other values> <value1> <value2> ...
        
        String[] returnParams = new String[2];
        // params[3] and params[4] are record ids, or "-1", whose recordOrder keys bound the new
        // record's place. params[5] counts the field values that follow, and after them comes a
        // second counted list of used values.
        String sessionKey = params[1];
        String layerName = params[2];
        String nominalRecordId = params[3];
        String nominalOrderFrom = params[4];
        int numberOfValues = Integer.parseInt(params[5]);
        int counter = 6;
        
        Session session = sessions.getSession(sessionKey);
        String user = session.getAgent();
        String application = session.getApplication();
        DatabaseSession databaseSession = DatabaseSession.resolveSession(application, "DD: addDocsRecord", session);        
        ApplicationNames applicationNames = ApplicationNames.openApplication(databaseSession, application, user);
        
        // in case the layer name is SQL keyword
        String sqlSafeLayerName = applicationNames.getSqlValidName(databaseSession, layerName, user);
        
        String recordOrderFrom = nominalOrderFrom;
        String recordId = nominalRecordId;
        
        // Each given id is replaced by that row's recordOrder string. If no row matches, the raw
        // id string is passed on to keyBetween.
        try {
            // get order of the given record
            if (!recordId.equals("-1")) {
                String query = "SELECT * FROM \"" + sqlSafeLayerName + "\" WHERE recordId = '" + FileUtils.escapeQuotes(recordId) + "'";
                databaseSession.executeQuery(query, user);
                if (databaseSession.resultSet.next()) {
                    recordId = databaseSession.resultSet.getString("recordOrder");
                }
            }
            
            // get real order after
            if (!recordOrderFrom.equals("-1")) {
                String query = "SELECT * FROM \"" + sqlSafeLayerName + "\" WHERE recordId = '" + FileUtils.escapeQuotes(recordOrderFrom) + "'";
                databaseSession.executeQuery(query, user);
                if (databaseSession.resultSet.next()) {
                    recordOrderFrom = databaseSession.resultSet.getString("recordOrder");
                }
            }
            
            // keyBetween's result becomes this row's recordOrder, and nextLastIndex's number
            // becomes its recordId.
            recordOrderFrom = keyBetween(recordId, recordOrderFrom);
            long recordNo = nextLastIndex(sqlSafeLayerName, databaseSession, user);
            
            // INSERT INTO glid VALUES ('2', '1', '3\26\3\4', 'fl2', 'isp2', 'fl2', 'isp2', '1', '1', '', '', '')
            String query = "INSERT INTO \"" + sqlSafeLayerName + "\" VALUES (";
            
            // Values are escaped and inserted by position: field values, then used values, then
            // the four meta columns. This matches the layout createDocsContent builds, so both
            // counts must equal the table's column counts or the INSERT throws and is rolled back.
            for (int i = 0; i < numberOfValues; i++) {
                String columnValue = params[counter++];
                columnValue = FileUtils.escapeQuotes(columnValue);
                query += "'" + columnValue + "', ";
            }
            
            int valuesListCount = Integer.parseInt(params[counter++]);
            
            for (int i = 0; i < valuesListCount; i++) {
                String columnValue = params[counter++];
                columnValue = FileUtils.escapeQuotes(columnValue);
                query += "'" + columnValue + "', ";
            }
            
            // A new record starts with empty recordLock and enterLock.
            query += "'" + recordNo + "', '" + recordOrderFrom + "', '', '')";
            
            // actual work
            databaseSession.executeUpdate(query, user);
            
            // renumber the records when the order string grows too long
            int orderLength = recordOrderFrom.length();
            // An order key longer than maxKeyLength makes normalizeTable run in the same
            // transaction, before the commit.
            if (orderLength > maxKeyLength)
                normalizeTable(databaseSession, layerName, sqlSafeLayerName, user);
            
            // On success the reply is "Record Saved" plus the new recordId as text. Sessions of
            // the same application are then told "Content Changed" for this layer.
            databaseSession.commit(application, params[0], session);
            
            returnParams[0] = "Record Saved";
            returnParams[1] = recordNo + "";
            
            // DD : release the content notify
            FeedbackConnection.broadcastChange(sessionKey, "Content Changed", layerName, "", "", application);
            
        }
        
        catch (Exception e) {
            // Any exception, including a count that does not parse, rolls back and returns the
            // exception text with an empty id.
            Reporter.logError("DD : Add Docs Record : layer : " + layerName + " : " + e);
            returnParams[0] = "* DD : Add Docs Record : layer : " + layerName + " : " + e;
            returnParams[1] = "";
            databaseSession.rollback(application, params[0], session);
            return returnParams;
        }
        return returnParams;
    }
    
    // *******************************************************************************************************
    // ****************************************** READ the READ DOCS CONTENT (rec list) | DD *******************************************
    // *******************************************************************************************************
    
    public final String[] readDocsContent(String[] params) {
        
        // DD: read Docs Content <command> <sessionKey> <layerName> <columnsNumber> <valuesNumber>
        // reply: <rowNumber> <rowId> <recordLock> <enterLock> <column 1 value> ... <column n value>
        
        String[] returnParams = null;
        
        // params[3] and params[4] give how many field and used-value columns each reply row
        // carries. params[4] also counts the six-entry filter groups that start at params[5].
        String sessionKey = params[1];
        String layerName = params[2];
        int columnsNumber = Integer.parseInt(params[3]);
        int valuesNumber = Integer.parseInt(params[4]);
        int index = 5;
        
        Session session = sessions.getSession(sessionKey);
        String user = session.getAgent();
        String application = session.getApplication();
        DatabaseSession databaseSession = DatabaseSession.resolveSession(application, "DD: readDocsContent", session);
        ApplicationNames applicationNames = ApplicationNames.openApplication(databaseSession, application, user);
        
        // in case the layer name is SQL keyword
        String sqlSafeLayerName = applicationNames.getSqlValidName(databaseSession, layerName, user);
        
        // <unused> <columnName> <columnName2> <relationSign> <filterValue1> <filterValue2>
        String queryWhere = "";
        // Index skips the first entry of each group, so group i takes params[5+6i] through
        // params[10+6i]. The group's position i picks the _value_i column, matching
        // createDocsContent's numbering. A group whose first filter value is empty adds no
        // condition.
        for (int i = 0; i < valuesNumber; i++) {
            // first entry of each filter is not used
            index++;
            String columnName = params[index++];
            String columnName2 = params[index++];
            String querySign = params[index++];
            String filterValue1 = params[index++];
            String filterValue2 = params[index++];
            filterValue1 = FileUtils.escapeQuotes(filterValue1);
            filterValue2 = FileUtils.escapeQuotes(filterValue2);
            
            if (filterValue1.isEmpty())
                continue;
            
            if (columnName.equals("(Calendar)")) {
                queryWhere += "date_value_" + i + " ";
            } else if (columnName.equals("(Clock)")) {
                queryWhere += "time_value_" + i + " ";
                
            } else {
                if (columnName2.isEmpty()) {
                    String sqlColumnName = applicationNames.getSqlValidName(databaseSession, columnName, user);
                    queryWhere += sqlColumnName + "_value_" + i + " ";
                } else {
                    String sqlColumnName = applicationNames.getSqlValidName(databaseSession, columnName, user);
                    String sqlColumnName2 = applicationNames.getSqlValidName(databaseSession, columnName2, user);
                    queryWhere += sqlColumnName + "_" + sqlColumnName2 + "_value_" + i + " ";
                }
            }
            
            // "~" becomes LIKE, and "><" opens a range whose lower bound is >= value1. The six
            // comparison signs in the regex are used as given. Any other sign rolls back and
            // returns an error before a query runs.
            if (querySign.equals("~")) {
                queryWhere += " LIKE '" + filterValue1 + "' AND ";
            } else if (querySign.equals("><")) {
                queryWhere += " >= '" + filterValue1 + "' AND ";
            } else if (querySign.matches("=|<|>|<=|>=|<>|!=")) {
                queryWhere += querySign + " '" + filterValue1 + "' AND ";
            } else {
                databaseSession.rollback(application, params[0], session);
                return new String[] {"* DD : Read Docs Content : unknown relation sign : " + querySign};
            }
            
            // The range's upper bound is added only when value2 is non-empty. For example, "><"
            // with "a" and "m" gives col >= 'a' AND col <= 'm', while an empty value2 leaves only
            // col >= 'a'.
            if (querySign.equals("><")) {
                if (!filterValue2.isEmpty()) {
                    if (columnName.equals("(Calendar)")) {
                        queryWhere += "date_value_" + i + " ";
                    } else if (columnName.equals("(Clock)")) {
                        queryWhere += "time_value_" + i + " ";
                    } else if (columnName2.isEmpty()) {
                        String sqlColumnName = applicationNames.getSqlValidName(databaseSession, columnName, user);
                        queryWhere += sqlColumnName + "_value_" + i + " ";
                    } else {
                        String sqlColumnName = applicationNames.getSqlValidName(databaseSession, columnName, user);
                        String sqlColumnName2 = applicationNames.getSqlValidName(databaseSession, columnName2, user);
                        queryWhere += sqlColumnName + "_" + sqlColumnName2 + "_value_" + i + " ";
                    }
                    
                    queryWhere += " <= '" + filterValue2 + "' AND ";
                }
            }
        }
        
        // drop the trailing AND
        if (queryWhere.length() > 0) {
            // Every condition ends in "AND ", so cutting at the last one leaves the conditions
            // joined. The trailing space stays, which keeps ORDER BY apart; with no conditions no
            // WHERE is added.
            queryWhere = queryWhere.substring(0, queryWhere.lastIndexOf("AND "));
            queryWhere = " WHERE " + queryWhere;
        }
        
        // Rows are sorted by the recordOrder string, so the order is a text comparison of the keys
        // set when records are added.
        String query = "SELECT * FROM \"" + sqlSafeLayerName + "\" " + queryWhere + "ORDER BY recordOrder";
        
        // read main work
        int rowNumber = 0;
        try {
            int n;
            databaseSession.executeQuery(query, user);
            // Moving to the last row yields the row count, which needs a result set that can
            // scroll backward to first() later.
            databaseSession.resultSet.last();
            rowNumber = databaseSession.resultSet.getRow();
            
            // number of records + number of columns + 3 META columns
            returnParams = new String[1 + rowNumber * (columnsNumber + valuesNumber + 3)];
            returnParams[0] = rowNumber + "";
            n = 1;
            
            String value = null;
            
            if (rowNumber > 0) {
                databaseSession.resultSet.first();
                for (int i = 0; i < rowNumber; i++) {
                    // META columns
                    value = databaseSession.resultSet.getString("recordId").trim();
                    // Each row block starts with trimmed recordId, recordLock and enterLock. The
                    // first columns + values table columns follow, read by position and not
                    // trimmed.
                    returnParams[n + i * (columnsNumber + valuesNumber + 3)] = value;
                    
                    value = databaseSession.resultSet.getString("recordLock").trim();
                    returnParams[n + 1 + i * (columnsNumber + valuesNumber + 3)] = value;
                    
                    value = databaseSession.resultSet.getString("enterLock").trim();
                    returnParams[n + 2 + i * (columnsNumber + valuesNumber + 3)] = value;
                    
                    for (int k = 0; k < columnsNumber + valuesNumber; k++) {
                        value = databaseSession.resultSet.getString(k + 1);
                        returnParams[n + k + 3 + i * (columnsNumber + valuesNumber + 3)] = value;
                    }
                    // The cursor moves only between rows, so it never steps past the last one.
                    if (i < rowNumber - 1)
                        databaseSession.resultSet.next();
                }
            }
            
            // close db
            databaseSession.commit(application, params[0], session);
        } catch (OutOfMemoryError oe) {
            // A reply array too large for memory becomes a one-entry error that reports the row
            // count so the client can narrow its filter.
            returnParams = new String[1];
            Reporter.logError("DD : Read Docs Content : OutOfMemory on Server : narrow your search : for " + layerName + " number of records = " + rowNumber);
            returnParams[0] = "* DD : Read Docs Content : OutOfMemory on Server : narrow your search : for " + layerName + " number of records = "
            + rowNumber;
            databaseSession.rollback(application, params[0], session);
            return returnParams;
            
        } catch (Exception e) {
            
            // Any other failure, such as a missing table, also rolls back and returns a single
            // error entry.
            returnParams = new String[1];
            returnParams[0] = "* DD : Read Docs Content : Error reading content for : " + layerName;
            Reporter.logError("DD : Read Docs Content : Error reading content for: " + layerName + " : " + e);
            databaseSession.rollback(application, params[0], session);
            return returnParams;
        }
        
        return returnParams;
    }
    
}

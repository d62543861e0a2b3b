/*
 * Checks locks between two users of one application, anna and bert, on the shared layer Stock.
 * Stock holds a single record with id 0. Layer and record locks are refused to others and released
 * only by their owner. The enter lock a user reports is shown to the other user. A third user,
 * carl, checks that rollback drops records appended in a long transaction and commit keeps them.
 * Since both tests use Stock, each one releases every lock it takes.
 */
package butler.server;

import static butler.server.Harness.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 10: layer and record locks, enter locks and long transactions
class LocksTest {

    private static String anna;
    private static String bert;

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        anna = Harness.user("Locks", "anna");
        bert = Harness.user("Locks", "bert");
        // Stock's single record gets id 0, which the lock requests below name.
        send("Create Sprav Content", anna, "Stock", "Table Layer", "", "", "", "", "", "", "true", "1", "Name", "t");
        send("Append Sprav Record", anna, "Stock", "", "", "", "1", "bolt");
    }

    @Test
    void layerLockIsRefusedToOthersAndReleasedByItsOwner() throws Exception {
        assertEquals("Layer Locked OK", send("Lock Layer For Construction", anna, "Stock")[0]);
        assertEquals("* Layer Locked By anna", send("Lock Layer For Construction", bert, "Stock")[0]);
        // While anna holds the layer lock, bert's clearing of the layer is refused with a lock
        // error.
        assertTrue(send("Delete All Sprav Content", bert, "Stock")[0].startsWith("* SD : delete All Sprav Content : (Stock) : lock = "));
        // The trailing "false" is sent with every release in these tests.
        assertEquals("* Cannot Unlock Layer: Locked By anna", send("Release Layer Lock", bert, "Stock", "false")[0]);
        assertEquals("Layer Unlocked OK", send("Release Layer Lock", anna, "Stock", "false")[0]);
        assertEquals("Layer Locked OK", send("Lock Layer For Construction", bert, "Stock")[0]);
        assertEquals("Layer Unlocked OK", send("Release Layer Lock", bert, "Stock", "false")[0]);
    }

    @Test
    void recordLockAndEnterLockOwners() throws Exception {
        // The lock reply's second field is the owner's token, so bert's refusal shows anna's token
        // too.
        assertArrayEquals(new String[] {"Record Locked OK", anna}, send("Lock Record To Edit", anna, "Stock", "0"));
        assertArrayEquals(new String[] {"* Record Locked By anna", anna}, send("Lock Record To Edit", bert, "Stock", "0"));
        // Field 5 of the edit lock owners names the owner as login@address.
        assertEquals("anna@127.0.0.1", send("Get Edit Lock Owners", bert, "Stock", "0")[5]);
        assertEquals("* Record Locked By anna", send("Unlock Record To Edit", bert, "Stock", "0")[0]);
        // An id that names no record, here one with a quote in it, is refused rather than locked.
        assertEquals("* Cannot Lock. Record does not exist", send("Lock Record To Edit", bert, "Stock", "O'1")[0]);
        assertEquals("Record Unlocked OK", send("Unlock Record To Edit", anna, "Stock", "0")[0]);
        assertEquals("Record Locked OK", send("Lock Record To Edit", bert, "Stock", "0")[0]);
        // Releases bert's record lock, so later requests on record 0 are not refused.
        send("Unlock Record To Edit", bert, "Stock", "0");

        assertEquals("OK", send("Report Changing Layer", anna, "Stock", "Detail", "0", "true")[0]);
        // Field 5 of the enter lock owners holds just the login, unlike the edit lock owners'
        // login@address.
        assertEquals("anna", send("Get Enter Lock Owners", bert, "Stock", "0")[5]);
        // Field 4 of the read reply, the last field before the single record's name, reads 1 once
        // anna has reported the enter lock.
        assertEquals("1", send("Read Sprav Content", bert, "Stock", "", "", "1")[4]);
    }

    @Test
    void rollbackLeavesNoRecordAndCommitKeepsIt() throws Exception {
        String carl = Harness.user("Locks", "carl");
        send("Create Sprav Content", carl, "Ledger", "Table Layer", "", "", "", "", "", "", "true", "1", "Name", "t");
        assertEquals("Started Long Transaction", send("Start Long Transaction", carl)[0]);
        send("Append Sprav Record", carl, "Ledger", "", "", "", "1", "draft");
        assertEquals("Long Transaction Rollbacked", send("Rollback Long Transaction", carl)[0]);
        // After rollback the record appended inside the transaction is gone, so the count is 0.
        assertEquals("0", send("Read Sprav Content", carl, "Ledger", "", "", "1")[0]);

        send("Start Long Transaction", carl);
        send("Append Sprav Record", carl, "Ledger", "", "", "", "1", "kept");
        assertEquals("Long Transaction Commited", send("Commit Long Transaction", carl)[0]);
        // The one kept record reads as count 1, id 0, three empty fields and its name.
        assertArrayEquals(new String[] {"1", "0", "", "", "", "kept"}, send("Read Sprav Content", carl, "Ledger", "", "", "1"));
    }
}

/*
 * Checks table (Sprav) layer content within one user's application. It appends, replaces, reads
 * with and without a parent filter, deletes and clears records. Quotes in the support table and
 * parent id must survive. Record order follows Add Sprav Record's neighbour ids, Change Sprav
 * Record Order and Save Sorted Content. Read replies start with the record count, followed by each
 * record's id, three more fields, then its column values.
 */
package butler.server;

import static butler.server.Harness.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 6: table (Sprav) layer content and its record order
class SpravContentTest {

    private static String user;

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        user = Harness.user("Table", "tom");
    }

    @Test
    void recordsAreAppendedReplacedReadDeletedAndCleared() throws Exception {
        assertEquals("Layer content table created", send("Create Sprav Content", user, "Goods", "Table Layer", "", "", "", "", "", "", "true",
                "2", "Name", "t", "Price", "t")[0]);
        // The first append gets id 0; the next two get 1 and 2.
        assertArrayEquals(new String[] {"Record Appended", "0"}, send("Append Sprav Record", user, "Goods", "", "", "", "2", "nut", "1"));
        send("Append Sprav Record", user, "Goods", "", "", "", "2", "bolt", "2");
        // The third record is appended with parent table Shop and parent id 7, which the filtered
        // read below matches.
        send("Append Sprav Record", user, "Goods", "Shop", "7", "", "2", "washer", "3");
        assertEquals("Record Updated", send("Replace Sprav Record", user, "Goods", "1", "1", "Price", "5")[0]);

        // With two columns each record takes six fields, so three records give 1 + 3*6 = 19
        // fields. The second field of a record is its parent id, 7 for washer.
        assertArrayEquals(new String[] {"3", "0", "", "", "", "nut", "1", "1", "", "", "", "bolt", "5", "2", "7", "", "", "washer", "3"},
                send("Read Sprav Content", user, "Goods", "", "", "2"));
        // Reading with parent id 7 and table Shop returns only washer.
        assertArrayEquals(new String[] {"1", "2", "7", "", "", "washer", "3"}, send("Read Sprav Content", user, "Goods", "7", "Shop", "2"));

        assertEquals("Record Deleted", send("Delete Sprav Record", user, "Goods", "0")[0]);
        assertEquals("2", send("Read Sprav Content", user, "Goods", "", "", "2")[0]);
        // After clearing, the count is 0 while the layer itself is kept.
        assertEquals("SD : delete All Sprav Content : (Goods) : OK", send("Delete All Sprav Content", user, "Goods")[0]);
        assertEquals("0", send("Read Sprav Content", user, "Goods", "", "", "2")[0]);
        // Creating the layer again after clearing gives a reply starting with "Layer", not an
        // error.
        assertTrue(send("Create Sprav Content", user, "Goods", "Table Layer", "", "", "", "", "", "", "true", "1", "Name", "t")[0].startsWith("Layer"));
    }

    @Test
    void quotesInSupportTableAndParentIdAreKept() throws Exception {
        assertEquals("Layer content table created", send("Create Sprav Content", user, "Notes", "Table Layer", "", "", "", "Bob's", "", "", "true",
                "1", "Name", "t")[0]);
        assertEquals("Record Appended", send("Append Sprav Record", user, "Notes", "Shop", "Bob's", "", "1", "n")[0]);
        // The quote in Bob's must come back unchanged, both as the support table name and as the
        // filter's parent id.
        assertArrayEquals(new String[] {"1", "0", "Bob's", "", "", "n"}, send("Read Sprav Content", user, "Notes", "Bob's", "Shop", "1"));
    }

    @Test
    void orderFollowsAddBetweenChangeOrderAndSortedSave() throws Exception {
        send("Create Sprav Content", user, "Rows", "Table Layer", "", "", "", "", "", "", "true", "1", "Name", "t");
        for (String name : new String[] {"a", "b", "c"}) {
            send("Append Sprav Record", user, "Rows", "", "", "", "1", name);
        }
        // Neighbours 0 and 1 put the new record between a and b; it gets the next free id, 3.
        assertArrayEquals(new String[] {"Record Saved", "3"}, send("Add Sprav Record", user, "Rows", "", "", "", "0", "1", "1", "ab"));
        // Neighbours -1 and 0 put the record before a.
        send("Add Sprav Record", user, "Rows", "", "", "", "-1", "0", "1", "first");
        assertEquals(List.of("first", "a", "ab", "b", "c"), names());

        // Ids 0 and 2, records a and c, trade places, while first, ab and b keep theirs.
        assertEquals("Record Order Changed", send("Change Sprav Record Order", user, "Rows", "0", "2")[0]);
        assertEquals(List.of("first", "c", "ab", "b", "a"), names());

        // The count 5 is followed by ids in the wanted order, so ids 0 to 4 give a, b, c, ab,
        // first.
        assertEquals("OK", send("Save Sorted Content", user, "Rows", "5", "0", "1", "2", "3", "4")[0]);
        assertEquals(List.of("a", "b", "c", "ab", "first"), names());
    }

    @Test
    void recordsOfALayerWithoutContentTableAreRefusedWithTheirError() throws Exception {
        // Never has no content table, so both append and add fail, each with its own method named
        // in the error.
        assertTrue(send("Append Sprav Record", user, "Never", "", "", "", "1", "a")[0].startsWith("* SD : appendSpravRecord : "));
        assertTrue(send("Add Sprav Record", user, "Never", "", "", "", "-1", "-1", "1", "a")[0].startsWith("* SD : addSpravRecord : "));
    }

    private static List<String> names() throws Exception {
        String[] reply = send("Read Sprav Content", user, "Rows", "", "", "1");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Integer.parseInt(reply[0]); i++) {
            // With one column each record takes five fields, and its name is the last; for i = 1
            // that is index 10.
            names.add(reply[1 + i * 5 + 4]);
        }
        return names;
    }
}

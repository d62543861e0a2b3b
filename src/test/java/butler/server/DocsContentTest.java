/*
 * Checks docs layer content through one layer, Orders, built once before all tests. It has a Title
 * column, a Customer column and a (Calendar) date. Three records are added with neighbour ids, so
 * they read as first, second, third. The read helper sends a filter triple of sign, from and to
 * for Customer and for (Calendar). Only the chosen value gets a real filter; the other stays "="
 * with empty bounds.
 */
package butler.server;

import static butler.server.Harness.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 7: docs layer content, its record order and the filters of Read Docs Content
class DocsContentTest {

    private static String user;

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        user = Harness.user("Docs", "dina");
        assertEquals("Layer content table created", send("Create Docs Content", user, "Orders", "Docs Layer", "", "", "", "attr", "acc", "",
                "true", "1", "Title", "t", "2", "Customer", "", "(Calendar)", "")[0]);
        // The first record, added with -1 for both neighbours, gets id 0.
        assertArrayEquals(new String[] {"Record Saved", "0"}, send("Add Docs Record", user, "Orders", "-1", "-1", "1", "first", "2", "ann", "2026-01-10"));
        send("Add Docs Record", user, "Orders", "0", "-1", "1", "third", "2", "bob", "2026-02-10");
        // The record added with neighbours 0 and 1 must read between first (id 0) and third (id
        // 1).
        send("Add Docs Record", user, "Orders", "0", "1", "1", "second", "2", "bob", "2026-03-10");
    }

    @Test
    void recordsArePlacedBetweenTheirNeighboursAndReadWithoutFilter() throws Exception {
        String[] reply = read("Customer", "=", "", "");
        // Field 0 is the record count. Each record then takes six fields: id, two empty lock
        // fields, title, customer and date.
        assertArrayEquals(new String[] {"0", "", "", "first", "ann", "2026-01-10"}, Arrays.copyOfRange(reply, 1, 7));
        assertEquals(List.of("first", "second", "third"), titles(reply));
    }

    @Test
    void filtersSelectRecords() throws Exception {
        // "=" matches whole values, "~" takes a pattern where % stands for any rest, and "><" is a
        // date range. An empty upper bound leaves the range open, so second (March) is included.
        assertEquals(List.of("second", "third"), titles(read("Customer", "=", "bob", "")));
        assertEquals(List.of("first"), titles(read("Customer", "~", "a%", "")));
        assertEquals(List.of("third"), titles(read("(Calendar)", "><", "2026-02-01", "2026-02-28")));
        assertEquals(List.of("second", "third"), titles(read("(Calendar)", "><", "2026-02-01", "")));
        // An unknown sign is refused with an error naming the sign.
        assertEquals("* DD : Read Docs Content : unknown relation sign : is", read("Customer", "is", "bob", "")[0]);
    }

    @Test
    void recordOfALayerWithoutContentTableIsRefusedWithItsError() throws Exception {
        // Orders is the only layer with a content table here, so a record for Never must fail with
        // the layer's error text.
        assertTrue(send("Add Docs Record", user, "Never", "-1", "-1", "1", "x", "0")[0].startsWith("* DD : Add Docs Record : layer : Never : "));
    }

    // the filter of one value; the other value's filter stays empty
    private static String[] read(String column, String sign, String from, String to) throws Exception {
        String[] customer = column.equals("Customer") ? new String[] {sign, from, to} : new String[] {"=", "", ""};
        String[] calendar = column.equals("(Calendar)") ? new String[] {sign, from, to} : new String[] {"=", "", ""};
        // The fixed fields before each triple are sent empty, apart from the value names.
        return send("Read Docs Content", user, "Orders", "1", "2", "", "Customer", "", customer[0], customer[1], customer[2],
                "", "(Calendar)", "", calendar[0], calendar[1], calendar[2]);
    }

    private static List<String> titles(String[] reply) {
        List<String> titles = new ArrayList<>();
        // Record i starts at 1 + i*6, and the title is its fourth field; for i = 2 that is index
        // 16.
        for (int i = 0; i < Integer.parseInt(reply[0]); i++) {
            titles.add(reply[1 + i * 6 + 3]); // recordId, recordLock, enterLock, Title, Customer, date
        }
        return titles;
    }
}

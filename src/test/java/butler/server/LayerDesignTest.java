/*
 * Checks saving and reading layer designs of each kind within fresh applications. It also checks
 * that Check Name For Duplicates works as the very first request of a new application. The second
 * test shows that Delete Layer and Remove Name From DB both leave the name free for reuse.
 */
package butler.server;

import static butler.server.Harness.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 5: layer designs, and Check Name For Duplicates as the first request of an application
class LayerDesignTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void checkNameAsFirstRequestThenDesignsAreSavedAndRead() throws Exception {
        String user = Harness.user("Designs", "dora");
        // Designs is new, so this is its first request, and the name must be free.
        assertEquals("OK", send("Check Name For Duplicates", user, "Goods")[0]);
        assertEquals("Layer design saved.", send("Save Sprav Design", user, "true", "Goods", "grid", "2")[0]);
        assertEquals("* Name already exist", send("Check Name For Duplicates", user, "Goods")[0]);
        assertArrayEquals(new String[] {"Goods", "grid", "2"}, send("Read Sprav Design", user, "Goods"));
        // A second save under a name already saved is refused with the name-in-use error.
        assertTrue(send("Save Sprav Design", user, "true", "Goods", "x")[0].startsWith("* SD : saveSpravDesign : Sprav name already in use"));

        // Menu, Custom and Text designs use the same request shape, with the kind in the command
        // name, so one loop covers all three.
        for (String kind : new String[] {"Menu", "Custom", "Text"}) {
            assertEquals("Layer design saved.", send("Save " + kind + " Design", user, "true", kind + "s", kind)[0]);
            assertArrayEquals(new String[] {kind + "s", kind}, send("Read " + kind + " Design", user, kind + "s"));
        }
    }

    @Test
    void deleteLayerAndRemoveNameFreeTheName() throws Exception {
        String user = Harness.user("Layers", "lena");
        send("Save Sprav Design", user, "true", "Old", "grid");
        send("Create Sprav Content", user, "Old", "Table Layer", "", "", "", "", "", "", "true", "1", "Name", "t");
        send("Append Sprav Record", user, "Old", "", "", "", "1", "a");

        // Deleting the layer also removes its design, so the name becomes free and reading the
        // design fails.
        assertEquals("D: deleteLayer: OK", send("Delete Layer", user, "Old")[0]);
        assertEquals("OK", send("Check Name For Duplicates", user, "Old")[0]);
        assertTrue(send("Read Sprav Design", user, "Old")[0].startsWith("*"));

        send("Save Sprav Design", user, "true", "Gone", "grid");
        assertEquals("Object Gone : name and content are deleted (if existed)", send("Remove Name From DB", user, "Gone")[0]);
        assertEquals("OK", send("Check Name For Duplicates", user, "Gone")[0]);
    }
}

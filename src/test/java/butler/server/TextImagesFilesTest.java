package butler.server;

import static butler.server.Harness.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import butler.server.main.ServerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Jobs 8 and 9: text content, images and files
class TextImagesFilesTest {

    private static String user;

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        user = Harness.user("Media", "mia");
    }

    @Test
    void textIsSavedAndRead() throws Exception {
        assertEquals("Text saved", send("Save Text Content", user, "note", "Page", "Media", "hello")[0]);
        assertArrayEquals(new String[] {"OK", "note", "Media", "Page", "5", "hello"}, send("Read Text Content", user, "note", "Page", "Media"));
        assertEquals("", send("Read Text Content", user, "other", "Page", "Media")[0]);
        send("Save Text Content", user, "Bob's", "Page", "Media", "a\u0000b");
        assertEquals("Text saved", send("Save Text Content", user, "Bob's", "Page", "Media", "a\u0000b")[0]);
        assertEquals("a\u0000b", send("Read Text Content", user, "Bob's", "Page", "Media")[5]);
    }

    @Test
    void imageIsUploadedAndDownloaded() throws Exception {
        assertEquals("Image uploaded", send("Upload Image", user, "Page", "1", "png", "iVBOR")[0]);
        assertArrayEquals(new String[] {"OK", "e1", "e2", "Page.1.png", "5", "iVBOR"}, send("Download Image", user, "Page.1.png", "e1", "e2"));
        assertTrue(send("Download Image", user, "Page.2.png", "e1", "e2")[0].startsWith("* D:DownloadImage : no such image"));
        send("Upload Image", user, "Bob's", "1", "png", "iV");
        assertEquals("Image uploaded", send("Upload Image", user, "Bob's", "1", "png", "iV")[0]);
        assertEquals("iV", send("Download Image", user, "Bob's.1.png", "e1", "e2")[5]);
    }

    @Test
    void fileIsDownloadedFromItsFolderOrOutOfAJar() throws Exception {
        Path dir = Files.createDirectories(Path.of(ServerConfig.hostName, "files"));
        Files.writeString(dir.resolve("plain.txt"), "plain");
        Path jar = dir.resolve("files.jar");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("inner.txt"));
            out.write("inner".getBytes());
        }
        Base64.Encoder base64 = Base64.getEncoder();

        assertEquals(base64.encodeToString("plain".getBytes()), send("Download File", user, "plain.txt", "", "", dir.toString())[0]);
        assertEquals(base64.encodeToString("inner".getBytes()), send("Download File", user, "inner.txt", "files.jar", "", dir.toString())[0]);
        assertTrue(Files.exists(jar));
        assertTrue(send("Download File", user, "missing.txt", "files.jar", "", dir.toString())[0].startsWith("*"));
        assertTrue(send("Download File", user, "../../outside.txt", "", "", dir.toString())[0].endsWith("is outside the server's folder' file'../../outside.txt' : 0 bytes"));
        assertTrue(send("Download File", user, "outside.txt", "", "", dir.getParent().getParent().toString())[0].endsWith("is outside the server's folder' file'outside.txt' : 0 bytes"));
    }
}

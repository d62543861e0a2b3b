/*
 * Runs the packaged server jar as a separate process in a temporary folder, with its libraries and
 * a Profiles.properties file. The first start writes the trial and exits with 87. The second start
 * serves a 30-day trial and exits with 0 on Restart Server. A third start, whose log files are
 * folders, must still answer and exit with 87 on Shut Down Server. It needs
 * target/butler-server.jar and target/lib from a packaged build.
 */
package butler.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

// Job 1 and 2 on the packaged jar: the trial's first start, later starts, Restart and Shut Down Server
class ServerJarIT {

    private Path dir;
    private int port;

    @Test
    void firstStartWritesTheTrialAndLaterStartsServe() throws Exception {
        dir = Files.createTempDirectory("butler-it");
        // The jar and its lib folder are copied side by side, because the process runs with this
        // folder as its working directory.
        Files.copy(Paths.get("target", "butler-server.jar"), dir.resolve("butler-server.jar"));
        Files.createDirectories(dir.resolve("lib"));
        try (var libs = Files.list(Paths.get("target", "lib"))) {
            for (Path lib : (Iterable<Path>) libs::iterator) {
                Files.copy(lib, dir.resolve("lib").resolve(lib.getFileName()));
            }
        }
        port = Harness.freePort();
        // The properties give the admin application, the superuser's login and password, and both
        // ports. The main port is kept in port for the sign-ins below.
        Files.writeString(dir.resolve("Profiles.properties"), "adminUser=AdminApplication\nsuperLogin=boss\n"
                + "superPassword=secret\nserverPort=" + port + "\nadminPort=" + Harness.freePort() + "\n");

        Process first = start("first.txt");
        assertTrue(first.waitFor(60, TimeUnit.SECONDS));
        // The first start exits on its own, with code 87, after recording the trial.
        assertEquals(87, first.exitValue());
        assertTrue(Files.readString(dir.resolve("first.txt")).contains("TRIAL Started Today"));

        Process second = start("second.txt");
        // This start keeps running, so the test waits for the port instead of for the process.
        Harness.waitForPort(port);
        assertTrue(Files.readString(dir.resolve("second.txt")).contains("Server is on TRIAL... Days left 30"));
        String admin = Harness.token(Harness.send(port, "Sign in", "AdminApplication", "boss", "secret", "", ""));
        String[] info = Harness.send(port, "Get Runtime Info", admin);
        assertEquals("TRIAL", info[12]);
        // Field 15 of runtime info holds the trial days left, 30 on the first serving day.
        assertEquals("30", info[15]);
        assertEquals("Restarting Server...", Harness.send(port, "Restart Server", admin)[0]);
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        // Restart Server ends this process with exit code 0.
        assertEquals(0, second.exitValue());

        // the log file cannot be made (a folder stands in its place): the server answers all the same
        Files.deleteIfExists(dir.resolve("_old_log.txt"));
        Files.delete(dir.resolve("log.txt"));
        Files.createDirectories(dir.resolve("log.txt"));
        Files.createDirectories(dir.resolve("_old_log.txt").resolve("kept"));
        Process third = start("third.txt");
        Harness.waitForPort(port);
        admin = Harness.token(Harness.send(port, "Sign in", "AdminApplication", "boss", "secret", "", ""));
        // The admin signs in again, because the new process has no sessions of the earlier one.
        assertEquals("Shutting down Server...", Harness.send(port, "Shut Down Server", admin)[0]);
        assertTrue(third.waitFor(60, TimeUnit.SECONDS));
        // Shut Down Server ends the process with code 87, the same code as the first start.
        assertEquals(87, third.exitValue());
    }

    private Process start(String output) throws Exception {
        // The child uses the java binary of the JVM running the test, so it runs on the same Java.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder builder = new ProcessBuilder(java, "-jar", "butler-server.jar");
        builder.directory(dir.toFile());
        // Error output is merged into the named file, so the checks on that file also see what the
        // server printed there.
        builder.redirectErrorStream(true);
        builder.redirectOutput(new File(dir.toFile(), output));
        return builder.start();
    }
}

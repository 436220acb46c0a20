/*
 * Checks that WindowsServiceConfigurator rewrites a wrapper conf, both end to end and one step at
 * a time. runMain copies a conf into a fresh wrapper folder and runs main in a child JVM, so the
 * tests can then inspect the rewritten file and any backup. modify pushes the fixed CONF text
 * through modifyConfigFile in memory. Together the cases cover the heap tier chosen by the memory
 * argument, debug being commented out, runs that leave the folder unchanged, and a rewrite failing
 * on a bad index.
 */
package com.teltatec.windows.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WindowsServiceConfiguratorTest {
    /**
     * Read relative to the test working directory; only its file name is reused for the copy that
     * main rewrites.
     */
    private static final Path STAND_IN = Paths.get("stubs", "wrapper", "PingFederateService.conf");
    /**
     * Five lines with -server at index 1 and the debug option at index 2, so the inserted lines
     * and renumbering are easy to trace.
     */
    private static final String CONF = String.join("\n", "wrapper.java.initmemory=256", "wrapper.java.maxmemory=1024",
            "wrapper.java.additional.1=-server",
            "wrapper.java.additional.2=" + ConfigFileConstants.DEBUG, "wrapper.console.loglevel=INFO");

    /**
     * Gives each runMain call a new folder that is removed after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Runs main in a child JVM from a bin folder beside a copy of the stand-in, as the installer does. */
    private Path runMain(List<String> conf, String... args) throws Exception {
        Path root = temp.newFolder().toPath();
        Path wrapper = Files.createDirectory(root.resolve("wrapper"));
        Files.write(wrapper.resolve(STAND_IN.getFileName()), conf);
        // Uses the running JVM's java binary and classpath, so the child loads the same compiled
        // classes.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), WindowsServiceConfigurator.class.getName()));
        command.addAll(List.of(args));
        // waitFor makes the files final before the caller asserts; the exit code is ignored, so
        // tests judge only by the files left behind.
        new ProcessBuilder(command).directory(Files.createDirectory(root.resolve("bin")).toFile()).inheritIO().start().waitFor();
        return wrapper;
    }

    private static List<String> files(Path wrapper) throws Exception {
        try (Stream<Path> files = Files.list(wrapper)) {
            // Sorting puts the backup first, because '-' sorts before '.' and the backup shares
            // the conf's base name.
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    private static List<String> modify(int cpus, int memory) throws Exception {
        StringWriter out = new StringWriter();
        try (BufferedWriter writer = new BufferedWriter(out)) {
            WindowsServiceConfigurator.modifyConfigFile(new BufferedReader(new StringReader(CONF)), writer, cpus, memory);
        }
        // lines() drops the trailing terminator, so the list has no extra empty element at the
        // end.
        return out.toString().lines().toList();
    }

    @Test
    public void mainRewritesTheConfAndKeepsTheOriginalAsBackup() throws Exception {
        List<String> original = Files.readAllLines(STAND_IN);
        // With 4 and 3000000, the heap becomes 2048 and two NewSize lines follow -server, so the
        // lines after them are numbered two higher and debug is commented out above a blank line.
        Path wrapper = runMain(original, "4", "3000000");
        assertEquals(List.of(original.get(0), original.get(1),
                "wrapper.java.initmemory=2048",
                "wrapper.java.maxmemory=2048",
                original.get(4), original.get(5), original.get(6),
                "wrapper.java.additional.3=-server",
                "wrapper.java.additional.4=-XX:NewSize=1024m",
                "wrapper.java.additional.5=-XX:MaxNewSize=1024m",
                "# wrapper.java.additional.6=" + ConfigFileConstants.DEBUG,
                "",
                "wrapper.console.loglevel=INFO"), Files.readAllLines(wrapper.resolve(STAND_IN.getFileName())));
        List<String> files = files(wrapper);
        assertEquals(2, files.size());
        assertEquals(original, Files.readAllLines(wrapper.resolve(files.get(0))));
        // The backup name is the base name, a four-digit field, five two-digit fields and .bak,
        // and its content must equal the original.
        assertTrue(files.get(0).matches("\\w+-\\d{4}(-\\d\\d){5}\\.bak"));
    }

    @Test
    public void mainTouchesNothingWithOneCpuAndLittleMemoryOrAMissingArgument() throws Exception {
        List<String> original = Files.readAllLines(STAND_IN);
        // Each pair gets its own folder through runMain; the folder must hold only the untouched
        // conf.
        for (String[] args : List.of(new String[] {"1", "1000"}, new String[] {"4"})) {
            Path wrapper = runMain(original, args);
            assertEquals(List.of(STAND_IN.getFileName().toString()), files(wrapper));
            assertEquals(original, Files.readAllLines(wrapper.resolve(STAND_IN.getFileName())));
        }
    }

    @Test
    public void mainKeepsTheConfWhenTheRewriteFails() throws Exception {
        List<String> conf = new ArrayList<>(Files.readAllLines(STAND_IN));
        // The non-numeric index makes getOptIndex throw, as the last test shows. Both the conf and
        // the absence of a .bak prove that nothing was swapped in.
        conf.add("wrapper.java.additional.x=-Xrs");
        Path wrapper = runMain(conf, "4", "3000000");
        assertEquals(conf, Files.readAllLines(wrapper.resolve(STAND_IN.getFileName())));
        assertTrue(files(wrapper).stream().noneMatch(name -> name.endsWith(".bak")));
    }

    @Test
    public void modifyConfigFileSetsTheTierForTheMemoryAndAlwaysCommentsOutDebug() throws Exception {
        // 2097152 is the lowest value here that picks the 1536/768m tier; one less keeps 256/1024
        // and adds no NewSize lines, yet debug is still commented out and the blank line is still
        // written.
        assertEquals(List.of("wrapper.java.initmemory=1536", "wrapper.java.maxmemory=1536", "wrapper.java.additional.1=-server",
                "wrapper.java.additional.2=-XX:NewSize=768m", "wrapper.java.additional.3=-XX:MaxNewSize=768m",
                "# wrapper.java.additional.4=" + ConfigFileConstants.DEBUG, "", "wrapper.console.loglevel=INFO"),
                modify(2, 2097152));
        assertEquals(List.of("wrapper.java.initmemory=256", "wrapper.java.maxmemory=1024", "wrapper.java.additional.1=-server",
                "# wrapper.java.additional.2=" + ConfigFileConstants.DEBUG, "", "wrapper.console.loglevel=INFO"),
                modify(2, 2097151));
    }

    @Test
    public void modifyHeapSettingsWithoutServerLineConsumesAllAndInsertsNothing() throws Exception {
        BufferedReader reader = new BufferedReader(new StringReader("wrapper.java.initmemory=256\nwrapper.java.maxmemory=1024\nwrapper.java.additional.7=-Xrs"));
        StringWriter out = new StringWriter();
        try (BufferedWriter writer = new BufferedWriter(out)) {
            // With no -server line, the heap is still set to the 2GB constants, and the return is
            // 7, the index on the only additional line.
            assertEquals(7, WindowsServiceConfigurator.modifyHeapSettings(reader, writer, ConfigFileConstants.MINHEAP2GB,
                    ConfigFileConstants.MAXHEAP2GB, ConfigFileConstants.NEWSIZE1024M, ConfigFileConstants.MAXNEWSIZE1024M));
        }
        // A null here shows that the whole reader was consumed.
        assertNull(reader.readLine());
        assertEquals(List.of("wrapper.java.initmemory=2048", "wrapper.java.maxmemory=2048", "wrapper.java.additional.7=-Xrs"),
                out.toString().lines().toList());
    }

    @Test
    public void getOptIndexReadsTheIndexAndRejectsANonNumericOne() {
        // The number is taken between "additional." and "=".
        assertEquals(12, WindowsServiceConfigurator.getOptIndex("wrapper.java.additional.12=-server"));
        assertThrows(NumberFormatException.class, () -> WindowsServiceConfigurator.getOptIndex("wrapper.java.additional.x=-server"));
    }
}

/*
 * Tests Main end to end by running it in a child JVM against a local format file and a server
 * format file, both written into a fresh temporary folder for each test. Each test calls run
 * first, which stores the child's exit code in the shared field exit. Only then does the test
 * check exit and the captured output text. The cases cover matching tables, a duplicate, a
 * conflicting format, an older version, a malformed line, and missing, unreadable or empty input.
 */
package com.cm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    /**
     * Server catalog: tab_a at versions 1 and 2, so 2 is its newest, and tab_b at version 3.
     */
    private static final String SERVER = "tab_a:1 uid:int ver:int\ntab_a:2 uid:int ver:int name:string\ntab_b:3 x:int y:byte\n";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Overwritten by every run call, so it holds only the last child's exit code.
     */
    private int exit;

    // runs Main in a child JVM on kfmt (null: no such file) against the server file served as a file: URL (null: unreadable)
    private String run(String kfmt, String server) throws Exception {
        File local = new File(tmp.getRoot(), "kfmt.dat");
        File remote = new File(tmp.getRoot(), "serverformatfile");
        if(kfmt != null) Files.writeString(local.toPath(), kfmt);
        if(server != null) Files.writeString(remote.toPath(), server);
        // Launches the same Java runtime as the tests; the child loads classes from
        // target/classes, so they must be compiled first.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Merging stderr into stdout lets tests match exception text, as the malformed-line test
        // does.
        Process p = new ProcessBuilder(java, "-cp", "target/classes", Main.class.getName(), local.getPath(), remote.toURI().toString())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        exit = p.waitFor();
        return out;
    }

    @Test
    public void matchingTablesPass() throws Exception {
        String out = run("tab_a:2 uid:int ver:int name:string\ntab_b:3 x:int y:byte\n", SERVER);
        assertEquals(0, exit);
        // Splitting on "[INFO]" with limit -1 yields one piece more than the number of markers:
        // two tables give three pieces, so two markers.
        assertEquals(2, out.split("\\[INFO\\]", -1).length - 1);
        assertFalse(out.contains("[ERRO]") || out.contains("[WARN]"));
    }

    @Test
    public void tableDefinedTwiceIsAnError() throws Exception {
        String out = run("tab_b:3 x:int y:byte\ntab_b:3 x:int y:byte\n", SERVER);
        assertEquals(1, exit);
        assertTrue(out.contains("[ERRO] : [tab_b]"));
    }

    @Test
    public void formatDifferingAtSameVersionIsAnError() throws Exception {
        String out = run("tab_b:3 x:int y:int\n", SERVER);
        assertEquals(1, exit);
        // Expects the local definition reported first, then the server's conflicting one.
        assertTrue(out.matches("(?s).*\\[ERRO\\][^\n]*tab_b:3 x:int y:int\n\\[ERRO\\][^\n]*tab_b:3 x:int y:byte\n.*"));
    }

    @Test
    public void olderVersionThanServersNewestIsAWarning() throws Exception {
        String out = run("tab_a:1 uid:int ver:int\ntab_b:3 x:int y:byte\n", SERVER);
        assertEquals(0, exit);
        // Expects the warning to name tab_a, then local version 1, then the server's newest
        // version 2.
        assertTrue(out.matches("(?s).*\\[WARN\\][^\n]*'\\s*tab_a'\\D*1\\D*2\n.*"));
    }

    @Test
    public void malformedLineIsReportedAtItsLine() throws Exception {
        String out = run("tab_a:1 uid:int\ntab_b:3 x:int\nbad line\ntab_c:1 p:string\n", SERVER);
        assertTrue(exit != 0);
        assertTrue(out.contains("IllegalStateException: LOAD INFOC LOCAL FORMAT ERROR AT LINE : 3  'bad line'"));
    }

    @Test
    public void missingKfmtPrintsHelp() throws Exception {
        String out = run(null, SERVER);
        assertEquals(1, exit);
        assertTrue(out.matches("(?s).*\\[ERRO\\][^\n]*kfmt.dat\n.*infoclint.jar.*"));
    }

    @Test
    public void unreadableServerExits2() throws Exception {
        String out = run("tab_b:3 x:int y:byte\n", null);
        assertEquals(2, exit);
        assertTrue(out.matches("(?s).*\\[ERRO\\][^\n]*file:[^\n]*serverformatfile\n.*"));
        // A server file ending in a blank line is also expected to exit with 2.
        run("tab_b:3 x:int y:byte\n", "tab_b:3 x:int y:byte\n\n");
        assertEquals(2, exit);
    }

    @Test
    public void emptyKfmtExits3() throws Exception {
        // An empty file exits with 3, while a missing one exits with 1.
        String out = run("", SERVER);
        assertEquals(3, exit);
        assertTrue(out.matches("(?s).*\\[ERRO\\][^\n]*kfmt.dat\n.*"));
    }
}

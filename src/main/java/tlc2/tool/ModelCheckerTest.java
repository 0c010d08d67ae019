/*
 * Runs the checker through the TLC front end and checks its exit codes and printed output. runTLC
 * sends System.out into a buffer only while process runs, so each test's buffer collects the
 * output of all its runs in order.
 */
package tlc2.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tlc2.TLC;

/**
 * Checks the values the checker computes, run through TLC as OperatorOverrideCacheTest runs it.
 */
public class ModelCheckerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private int runTLC(String... args) throws Exception {
        TLC tlc = new TLC();
        tlc.handleParameters(args);
        PrintStream console = System.out;
        // Autoflush makes every println reach the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            return tlc.process();
        } finally {
            // Restored in finally so a failing run leaves the console as it was.
            System.setOut(console);
        }
    }

    // A checker that skips the invariant never ends on this model.
    @Test(timeout = 10000)
    public void violationPrintsTraceFromModel() throws Exception {
        assertEquals(ModelChecker.EXIT_VIOLATION, runTLC("test-model/ModelWithOverride2.tla"));
        assertTrue(out.toString().matches("(?s).*= 21.*= 42.*= 63.*"));
    }

    @Test
    public void stateWithoutSuccessorIsDeadlockUnlessDisabled() throws Exception {
        Path module = folder.getRoot().toPath().resolve("Guard.tla");
        Files.writeString(module, "---- MODULE Guard ----\nVARIABLE Counter\nInit == Counter = 0\n"
                + "Next == Counter < 2 /\\ Counter' = Counter + 1\nInv == Counter < 3\n====\n");
        Files.writeString(module.resolveSibling("Guard.cfg"), "INIT Init\nNEXT Next\nINVARIANT Inv\n");
        // Counter goes 0, 1, 2; at 2 the guard 2 < 2 fails, so NEXT has no successor.
        assertEquals(ModelChecker.EXIT_DEADLOCK, runTLC(module.toString()));
        assertEquals(0, runTLC("-deadlock", module.toString()));
        // Only the second run prints this line, counting states 0, 1 and 2.
        assertTrue(out.toString().contains("3 distinct states"));
    }

    @Test
    public void noModuleIsRejected() {
        // The value after -workers is consumed, so no argument is left to name a module.
        assertFalse(new TLC().handleParameters(new String[] {"-workers", "1", "-deadlock"}));
    }
}

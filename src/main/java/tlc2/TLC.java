package tlc2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import tlc2.tool.ModelChecker;

/**
 * Front end of the checker: reads the arguments, then checks the named module with a new
 * ModelChecker.
 */
public class TLC {

    private String modulePath;
    private boolean checkDeadlock = true;

    /**
     * Reads the options and the module's path; returns false when no module is named.
     */
    public boolean handleParameters(String[] args) {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-deadlock":
                    checkDeadlock = false;
                    break;
                // One worker checks, in memory: these values are only consumed.
                case "-workers":
                case "-metadir":
                    i++;
                    break;
                default:
                    modulePath = args[i];
            }
        }
        return modulePath != null;
    }

    /**
     * Checks the module X.tla with its configuration X.cfg beside it and returns the exit code.
     */
    public int process() throws IOException {
        String base = modulePath.replaceAll("\\.tla$", "");
        TLCGlobals.mainChecker = new ModelChecker(Files.readString(Path.of(base + ".tla")),
                Files.readString(Path.of(base + ".cfg")), checkDeadlock);
        return TLCGlobals.mainChecker.run();
    }
}

package tlc2;

import tlc2.tool.ModelChecker;

/**
 * State that outlives a single run, shared between the front end and its callers.
 */
public class TLCGlobals {

    /** The checker of the latest run; null before the first run and after reset(). */
    public static ModelChecker mainChecker;

    /**
     * Drops what the last run left behind, so that the next run starts with nothing from it.
     */
    public static void reset() {
        mainChecker = null;
    }
}

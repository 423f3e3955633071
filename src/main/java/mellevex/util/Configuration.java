package mellevex.util;

import java.io.File;

/**
 * A configuration that is loaded from a file.
 */
public interface Configuration {

    /**
     * @return false when the file could not be loaded
     */
    boolean load(File file);
}

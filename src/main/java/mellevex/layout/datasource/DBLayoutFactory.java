package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;

/**
 * Names of the database tables the layouts read.
 */
public class DBLayoutFactory {

    /**
     * Read once when the class loads; null when STUDYTBL is not set.
     */
    public static String studyTable = IMEnvBase.getEnv("STUDYTBL");
}

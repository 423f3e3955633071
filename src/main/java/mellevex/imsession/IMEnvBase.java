package mellevex.imsession;

/**
 * Settings of the server: each one is the environment variable of the same name.
 */
public class IMEnvBase {

    /**
     * @return the value of the setting, or null when it is not set
     */
    public static String getEnv(String name) {
        // Read from the process environment, so it is fixed for the life of the process.
        return System.getenv(name);
    }
}

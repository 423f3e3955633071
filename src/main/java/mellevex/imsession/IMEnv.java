package mellevex.imsession;

import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The server environment: debug log, database connection and configuration files.
 */
public class IMEnv extends IMEnvBase {

    /**
     * One connection shared by all callers once opened.
     */
    static Connection m_db = null;

    public static void debugLog(String msg) {
        System.err.println(msg);
    }

    /**
     * @return the database connection, opened from the DB_URL setting on first use, then reused
     */
    public static synchronized Connection getDB() throws SQLException {
        if (m_db == null) {
            // When opening throws, m_db stays null and the next call tries again.
            m_db = DriverManager.getConnection(getEnv("DB_URL"));
        }
        return m_db;
    }

    public static String getConfigProperty(String file, String key) {
        return getConfigProperty(new String[] { file }, key);
    }

    /**
     * @return the key's value from the first of the files that has it, or null
     */
    public static String getConfigProperty(String[] files, String key) {
        // The files are read again on every call. The first file that has the key wins, even with
        // an empty value.
        for (int i = 0; i < files.length; i++) {
            IMProperties p = new IMProperties();
            p.recRead(files[i]);
            String value = p.getProperty(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}

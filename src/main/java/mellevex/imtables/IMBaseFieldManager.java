package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The fields of the tables, as the fields table (FIELDSTBL) lists them.
 */
public class IMBaseFieldManager {

    /**
     * @return the database column of the field key, e.g. SYUI gives STYIUID; null when unknown
     */
    public static String staticGetDbName(String key) throws SQLException {
        // Queries the fields table on every call; nothing is cached.
        PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select DBNAME from " + IMEnvBase.getEnv("FIELDSTBL") + " where FIELD=?");
        ps.setString(1, key);
        ResultSet rs = ps.executeQuery();
        // When several rows have the key, only the first the database returns is used.
        String dbName = rs.next() ? rs.getString(1) : null;
        rs.close();
        return dbName;
    }
}

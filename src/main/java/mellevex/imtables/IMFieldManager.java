package mellevex.imtables;

import mellevex.imsession.IMEnv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The fields of the study table.
 */
public class IMFieldManager extends IMBaseFieldManager {

    String m_fieldsTbl;
    /**
     * Null until getFieldColumns first runs. Every later caller gets this same vector.
     */
    Vector<String> m_columns = null;

    public IMFieldManager(String fieldsTbl, String typesTbl, String studyTbl) {
        m_fieldsTbl = fieldsTbl;
    }

    /**
     * @return the database columns of the fields, read once from the fields table
     */
    public synchronized Vector<String> getFieldColumns() throws SQLException {
        if (m_columns == null) {
            Vector<String> columns = new Vector<String>();
            ResultSet rs = IMEnv.getDB().prepareStatement(
                    "select DBNAME from " + m_fieldsTbl + " order by FIELD").executeQuery();
            while (rs.next()) {
                columns.add(rs.getString(1));
            }
            rs.close();
            // Assigned only after all rows were read, so a failure leaves null and the next call
            // reads again.
            m_columns = columns;
        }
        return m_columns;
    }
}

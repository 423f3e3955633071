package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * Finds the orders that match a study and the study that matches orders, by the columns that
 * matching.cfg names: MwlFields, the values a modality copies from the worklist, and MatchFields.
 * A list applies only to rows that have all its columns set.
 */
public class Matching {

    /**
     * Empty when the setting is missing or blank; an empty list never applies, because valuesOf
     * returns null for it.
     */
    String[] m_mwlFields;
    String[] m_matchFields;

    public static class MatchingEntry {
        String m_study;
        boolean m_mwl;

        MatchingEntry(String study, boolean mwl) {
            m_study = study;
            m_mwl = mwl;
        }

        public String getStudy() {
            return m_study;
        }

        /**
         * @return true when the study matched on MwlFields
         */
        public boolean isMwl() {
            return m_mwl;
        }
    }

    public Matching(String cfgFile) {
        IMProperties cfg = new IMProperties();
        cfg.recRead(cfgFile);
        m_mwlFields = toFields(cfg.getProperty("MwlFields", ""));
        m_matchFields = toFields(cfg.getProperty("MatchFields", ""));
    }

    /**
     * Names may be split by any run of blanks or commas, e.g. "A, B  C" gives [A, B, C]. Trimming
     * first keeps leading blanks from giving an empty first name.
     */
    static String[] toFields(String list) {
        list = list.trim();
        return list.length() == 0 ? new String[0] : list.split("[\\s,]+");
    }

    /**
     * @return the row's values of the columns, or null when one is not set or there are none
     */
    static String[] valuesOf(Properties row, String[] columns) {
        // No columns means the list is not configured. Returning null makes callers skip it
        // instead of selecting every row.
        if (columns.length == 0) {
            return null;
        }
        String[] values = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // A missing property and an empty value both count as not set.
            values[i] = row.getProperty(columns[i], "");
            if (values[i].length() == 0) {
                return null;
            }
        }
        return values;
    }

    /**
     * @return UIDs of the orders (or of the studies) that have the values in the columns
     */
    static Vector<String> select(String table, String[] columns, String[] values, boolean orders)
            throws SQLException {
        // MAINST below zero marks orders, zero or above marks studies. Rows whose Dcstudy_D is
        // "yes" are left out.
        StringBuffer sql = new StringBuffer("select STYIUID from " + table + " where MAINST"
                + (orders ? "<0" : ">=0") + " AND Dcstudy_D!=?");
        for (int i = 0; i < columns.length; i++) {
            sql.append(" AND " + columns[i] + "=?");
        }
        // Sorted by UID so the result, and the study findStudy picks, are the same on every call.
        PreparedStatement ps = IMEnv.getDB().prepareStatement(sql + " order by STYIUID");
        // Parameter 1 is the Dcstudy_D value. The values follow from parameter 2, so values must
        // line up with columns.
        ps.setString(1, "yes");
        for (int i = 0; i < values.length; i++) {
            ps.setString(i + 2, values[i]);
        }
        Vector<String> uids = new Vector<String>();
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            uids.add(rs.getString(1));
        }
        rs.close();
        return uids;
    }

    /**
     * @return UIDs of the orders equal to the study on MwlFields or, when there are none, on
     *         MatchFields
     */
    public String[] getMatchingOrders(Properties study, String table, Syslog log) throws SQLException {
        Vector<String> orders = new Vector<String>();
        String[] values = valuesOf(study, m_mwlFields);
        if (values != null) {
            orders = select(table, m_mwlFields, values, true);
        }
        // MatchFields are tried when the study has a MwlFields column unset or no order matched on
        // them. The assignment keeps the values for the select.
        if (orders.isEmpty() && (values = valuesOf(study, m_matchFields)) != null) {
            orders = select(table, m_matchFields, values, true);
        }
        log.syslog(7, "Orders matching study " + study.getProperty("STYIUID") + ": " + orders);
        return orders.toArray(new String[0]);
    }

    /**
     * @return a study equal to every order on MwlFields or, when there is none, on MatchFields;
     *         null when no study matches
     */
    public MatchingEntry getMatchingStudy(Properties[] orders, String table, Syslog log) throws SQLException {
        MatchingEntry entry = null;
        String study = findStudy(orders, m_mwlFields, table);
        if (study != null) {
            // A match on MwlFields is preferred and marked as such; MatchFields are tried only
            // when it finds nothing.
            entry = new MatchingEntry(study, true);
        } else if ((study = findStudy(orders, m_matchFields, table)) != null) {
            entry = new MatchingEntry(study, false);
        }
        log.syslog(7, "Study matching " + orders.length + " order(s): " + study);
        return entry;
    }

    static String findStudy(Properties[] orders, String[] columns, String table) throws SQLException {
        if (orders.length == 0) {
            return null;
        }
        // All orders must have the same values. One unset or differing value makes this list not
        // apply.
        String[] values = valuesOf(orders[0], columns);
        if (values == null) {
            return null;
        }
        for (int i = 1; i < orders.length; i++) {
            if (!Arrays.equals(values, valuesOf(orders[i], columns))) {
                return null;
            }
        }
        Vector<String> studies = select(table, columns, values, false);
        // With several matching studies, the lowest UID is taken.
        return studies.isEmpty() ? null : studies.get(0);
    }
}

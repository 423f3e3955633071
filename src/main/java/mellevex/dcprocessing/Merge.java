/*
 * Merges order rows into a study row of the same table. For each Merge.Order, in the vector's
 * order, every field column the study leaves empty is filled from the order with one update per
 * column, and the order's row is then deleted. The in-memory copy of the study row is updated
 * along with the database, so a field filled by one order is not overwritten by a later one.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * Merges orders into the study they belong to.
 */
public class Merge {

    /**
     * Holds an order's UID, placer and priority; mergeStudies reads only the UID and the placer.
     */
    public static class Order {
        String m_uid;
        String m_placer;
        String m_priority;

        public Order(String uid, String placer, String priority) {
            m_uid = uid;
            m_placer = placer;
            m_priority = priority;
        }

        public String getUID() {
            return m_uid;
        }

        /**
         * True for the priority STAT in any letter case, e.g. "stat"; false for a null priority.
         */
        public boolean isStat() {
            return "STAT".equalsIgnoreCase(m_priority);
        }
    }

    /**
     * For each order, copies into the study every field that the order has set and the study has
     * empty, then deletes the order.
     *
     * @param orders the Merge.Order objects to merge
     * @return false when the merge failed
     */
    public boolean mergeStudies(String study, Vector orders, IMFieldManager fm, Syslog operLog) {
        // The study and its orders are rows of the same table, so one table name serves both the
        // updates and the delete.
        String table = AutoCorrection.m_studyTableName;
        try {
            Properties studyRow = AutoCorrection.getStudyAttributes(study);
            if (studyRow == null) {
                Helper.ERRORLOG("Merge.mergeStudies", "study " + study + " not found");
                return false;
            }
            // Every field column the field manager lists is tried, not only the columns on which
            // the rows differ.
            Vector<String> columns = fm.getFieldColumns();
            for (int i = 0; i < orders.size(); i++) {
                // Each element must be a Merge.Order; any other type throws ClassCastException,
                // which is not caught here.
                Order order = (Order)orders.get(i);
                Properties orderRow = AutoCorrection.getStudyAttributes(order.getUID());
                // A missing order ends the merge with false, but orders earlier in the vector have
                // already been copied and deleted, since nothing here is rolled back.
                if (orderRow == null) {
                    Helper.ERRORLOG("Merge.mergeStudies", "order " + order.getUID() + " not found");
                    return false;
                }
                for (int j = 0; j < columns.size(); j++) {
                    String column = columns.get(j);
                    String value = orderRow.getProperty(column, "");
                    // Only empty study fields are filled: an order's value never replaces a value
                    // the study already has.
                    if (value.length() > 0 && studyRow.getProperty(column, "").length() == 0) {
                        PreparedStatement ps = IMEnv.getDB().prepareStatement(
                                "update " + table + " set " + column + "=? where STYIUID=?");
                        ps.setString(1, value);
                        ps.setString(2, study);
                        ps.executeUpdate();
                        // Keeping the row current makes the first order with a value win: with
                        // orders A (X) and B (Y) for an empty column, the study gets X and B's Y
                        // is skipped.
                        studyRow.setProperty(column, value);
                    }
                }
                // The order's row is deleted only after all of its fields have been copied.
                PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + table + " where STYIUID=?");
                ps.setString(1, order.getUID());
                ps.executeUpdate();
                operLog.syslog(6, "Order " + order.getUID() + " (placer " + order.m_placer
                        + ") merged into study " + study);
            }
            return true;
        } catch (SQLException e) {
            Helper.ERRORLOG("Merge.mergeStudies", Helper.throwable2String(e));
            return false;
        }
    }
}

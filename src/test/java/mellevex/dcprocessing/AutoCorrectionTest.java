/*
 * Tests AutoCorrection against studies and orders that row inserts with times relative to the
 * moment the test runs. The shipped matching.cfg is copied into CONF once per class, and before
 * each test the database is rebuilt and mergemisc.conf is removed so the default settings apply.
 * The tests call main, correctStudy and correctLateOrder, then read rows back through
 * getStudyAttributes, where a null result means the row is gone, i.e. it was merged away.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellevex.TestSetup;
import mellevex.imsession.IMEnv;
import mellevex.taskd.IMScriptContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Studies and orders of several patients, corrected with the shipped matching.cfg.
 */
public class AutoCorrectionTest {

    /**
     * Deleted before each test, so only the last case, which writes it, runs with a changed
     * allowance.
     */
    static final String MERGE_MISC = TestSetup.CONF + "/mergemisc.conf";

    @BeforeClass
    public static void shipMatchingConfig() throws Exception {
        // Copied once for the class, since no test changes it.
        TestSetup.write(TestSetup.CONF + "/matching.cfg", TestSetup.read("src/main/conf/matching.cfg"));
    }

    @Before
    public void setUp() throws Exception {
        TestSetup.resetDb();
        new File(MERGE_MISC).delete();
    }

    static String at(long minutesFromNow, String format) {
        // Shifts the current time by whole minutes and formats it in the default time zone, e.g.
        // at(-1440, "yyyyMMdd") gives yesterday's date.
        return new SimpleDateFormat(format).format(new Date(System.currentTimeMillis() + minutesFromNow * 60000));
    }

    /**
     * Adds a study (placer null) or an order, received (or scheduled, for orders) the given minutes
     * from now; null for no date.
     */
    static void row(String uid, String placer, String patient, String accnum, String priority, Long minutes)
            throws Exception {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into STUDYTBL (STYIUID, PSTYIUID, MAINST, "
                + "ORDERNUM, PRIORITY, PATID, ACCNUM, MODALITY, STYDESCR, THEDATE, SCHDATE, SCHTIME, RCVDATE, RCVTIME) "
                + "values (?, ?, ?, ?, ?, ?, ?, 'CT', ?, ?, ?, ?, ?, ?)");
        // A row is an order exactly when a placer id is given.
        boolean order = placer != null;
        String date = minutes == null ? null : at(minutes, "yyyyMMdd");
        String time = minutes == null ? null : at(minutes, "HHmmss");
        // Orders get MAINST -1, the order number "ON-" plus the uid and a description, and their
        // time goes to SCHDATE and SCHTIME; studies get MAINST 1 and their time goes to RCVDATE
        // and RCVTIME. THEDATE is yesterday for every row, e.g. row("O1", "PL1", ..., -2000L) is
        // an order scheduled about 33 hours ago.
        Object[] values = { uid, placer, order ? -1 : 1, order ? "ON-" + uid : null, priority, patient, accnum,
                            order ? "described by " + uid : null, at(-1440, "yyyyMMdd"),
                            order ? date : null, order ? time : null, order ? null : date, order ? null : time };
        for (int i = 0; i < values.length; i++) {
            // The values follow the placeholders in order, skipping the literal MODALITY, and JDBC
            // parameter indexes start at 1.
            ps.setObject(i + 1, values[i]);
        }
        ps.executeUpdate();
    }

    /**
     * The tests read a null result as the row no longer existing.
     */
    static Properties get(String uid) throws Exception {
        return AutoCorrection.getStudyAttributes(uid);
    }

    @Test
    public void mainMergesExpiredOrdersIntoTheirStudies() throws Exception {
        row("S1", null, "P1", "A1", null, -1L);        // received a minute ago, matched by MWL
        row("O1", "PL1", "P1", "A1", null, -2000L);
        row("S2", null, "P2", null, null, -60L);       // matched by patient and modality
        row("O2a", "PL2", "P2", null, null, -2000L);
        row("O2b", "PL2", "P2", null, null, -2000L);
        row("S3", null, "P3", null, null, -1L);        // received a minute ago, no MWL match
        row("O3", "PL3", "P3", null, null, -2000L);
        row("O4", "PL4", "P4", null, null, -2000L);    // no study
        row("S11", null, "P11", null, null, -60L);
        row("O11", "PL11", "P11", null, null, -2000L); // no date, below
        // O11 is left with no THEDATE, so main must handle an order without that date; the assert
        // below expects it to be merged.
        IMEnv.getDB().createStatement().execute("update STUDYTBL set THEDATE = null where STYIUID = 'O11'");

        // An empty argument array makes main work through the whole table.
        AutoCorrection.main(new String[0]);

        assertNull(get("O1"));
        // O1 is gone and its order number and description now appear on S1, showing that the order
        // was merged into the study.
        assertEquals("ON-O1", get("S1").getProperty("ORDERNUM"));
        assertEquals("described by O1", get("S1").getProperty("STYDESCR"));
        assertNull(get("O2a"));
        assertNull(get("O2b"));
        assertEquals("PL2", get("S2").getProperty("PSTYIUID"));
        // O3 and O4 remain as rows with their patients, so neither was merged into a study.
        assertEquals("P3", get("O3").getProperty("PATID"));
        assertNull(get("S3").getProperty("ORDERNUM"));
        assertEquals("P4", get("O4").getProperty("PATID"));
        assertNull(get("O11"));
    }

    @Test
    public void correctStudyMergesItsOrdersAndRaisesStatJobs() throws Exception {
        row("S5", null, "P5", "A5", null, -1L);
        row("O5", "PL5", "P5", "A5", "STAT", 0L);
        row("S6", null, "P6", null, null, -1L);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Logging is captured to check which jobs got their priority raised, and the finally block
        // restores stderr even if an assert fails.
        System.setErr(new PrintStream(log, true));
        try {
            // S5 absorbs the STAT order O5, so correctStudy returns true and logs job 42 with
            // TaskToolbox's relative priority of 10.
            assertTrue(AutoCorrection.correctStudy(new IMScriptContext(42), "S5"));
            // S6 has no order to merge, so correctStudy returns false and job 43 is never
            // mentioned in the log.
            assertFalse(AutoCorrection.correctStudy(new IMScriptContext(43), "S6"));
        } finally {
            System.setErr(err);
        }
        assertNull(get("O5"));
        assertEquals("STAT", get("S5").getProperty("PRIORITY"));
        assertTrue(log.toString(), log.toString().contains("job 42 relative priority 10"));
        assertFalse(log.toString(), log.toString().contains("job 43"));
    }

    @Test
    public void correctLateOrderMergesOnlyWhenEveryOrderIsDue() throws Exception {
        row("S7", null, "P7", null, null, -60L);
        row("O7a", "PL7", "P7", null, null, -2000L);
        row("O7b", "PL7", "P7", null, null, 30L);      // within the 60 minutes allowed by default
        // Both orders of PL7 are past or within the allowance, so both are merged.
        AutoCorrection.correctLateOrder("PL7");
        assertNull(get("O7a"));
        assertNull(get("O7b"));

        row("S8", null, "P8", null, null, -60L);
        row("O8a", "PL8", "P8", null, null, -2000L);
        // An order a week ahead keeps the whole placer group from merging, so O8a also stays in
        // the table.
        row("O8b", "PL8", "P8", null, null, 7 * 1440L); // next week
        AutoCorrection.correctLateOrder("PL8");
        assertEquals("PL8", get("O8a").getProperty("PSTYIUID"));

        row("S9", null, "P9", null, null, -60L);
        // An order with no scheduled date blocks the merge the same way.
        row("O9", "PL9", "P9", null, null, null);       // no scheduled date
        AutoCorrection.correctLateOrder("PL9");
        assertEquals("PL9", get("O9").getProperty("PSTYIUID"));

        // With the allowance cut to 10 minutes, an order 30 minutes ahead is too far away and
        // stays unmerged.
        TestSetup.write(MERGE_MISC, "FutureOrderAllowanceMinutes=10\n");
        row("S10", null, "P10", null, null, -60L);
        row("O10", "PL10", "P10", null, null, 30L);
        AutoCorrection.correctLateOrder("PL10");
        assertEquals("PL10", get("O10").getProperty("PSTYIUID"));
    }
}

/*
 * Tests that the facade splits study UIDs into those in the study table and those not, then runs a
 * task once on the existing ones together, or per study into a map keyed by UID.
 */
package mellevex.http.rmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.erad.rmisubstitute.call.studybatch.AbstractStudyExecutable;

import mellevex.TestSetup;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * A study table of three studies, asked about four UIDs.
 */
public class BatchStudyCallerFacadeTest {

    /**
     * Joins the UIDs it gets with commas and counts its runs, so a test sees both which studies
     * reached it and how many calls were made.
     */
    static class JoinStudies extends AbstractStudyExecutable<String> {
        int m_calls = 0;

        public String execute(String[] studies) {
            m_calls++;
            return String.join(",", studies);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Study 1.3 has MAINST -1 yet is still expected among the existing ones; 9.9 is never
        // inserted.
        TestSetup.resetDb("insert into STUDYTBL (STYIUID, MAINST) values ('1.1', 1), ('1.2', 1), ('1.3', -1)");
    }

    @Test
    public void existingStudiesAreSplitFromMissingOnes() throws Exception {
        BatchStudyCallerFacade.StudiesCheckResult res =
                BatchStudyCallerFacade.checkStudiesExist(Arrays.asList("1.3", "9.9", "1.1", "1.2"));
        // Existing UIDs keep their input order, so 1.3 comes before 1.1.
        assertArrayEquals(new String[] { "1.3", "1.1", "1.2" }, res.m_existing);
        assertArrayEquals(new String[] { "9.9" }, res.m_missing);

        JoinStudies task = new JoinStudies();
        // 9.9 is dropped, so one run on 1.1 and 1.2 returns "1.1,1.2".
        assertEquals("1.1,1.2", BatchStudyCallerFacade.makeCallCombinedForExisting(Arrays.asList("1.1", "9.9", "1.2"), task));
        assertEquals(1, task.m_calls);

        Map<String, String> results = BatchStudyCallerFacade.makeCallWithSession(new String[] { "1.1", "1.2", "1.3" }, task);
        assertEquals(3, results.size());
        // Each study gets its own result, so the value for 1.2 is the join of "1.2" alone.
        assertEquals("1.2", results.get("1.2"));
    }
}

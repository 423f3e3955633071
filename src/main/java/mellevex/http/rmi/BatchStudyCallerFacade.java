/*
 * Splits study UIDs into those found in the study table and those not found, and runs batch study
 * tasks through BatchStudyCaller with the context from RMISubstitute. makeCallCombinedForExisting
 * chains the two steps: it checks which studies exist, logs the missing ones at debug level and
 * runs the task on the existing ones only.
 */
package mellevex.http.rmi;

import com.erad.rmisubstitute.call.studybatch.AbstractStudyExecutable;
import com.erad.rmisubstitute.call.studybatch.BatchStudyCaller;

import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.util.Helper;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class BatchStudyCallerFacade {

	public static class StudiesCheckResult {
		public final String[] m_existing;
		public final String[] m_missing;

		/**
		 * The arrays keep the input order, and a UID repeated in the input appears once for each
		 * time it occurs.
		 */
		private StudiesCheckResult(Vector<String> existing, Vector<String> missing) {
			m_existing = existing.toArray(new String[existing.size()]);
			m_missing = missing.toArray(new String[missing.size()]);
		}
	}

	public static StudiesCheckResult checkStudiesExist(final Iterable<String> uids) throws SQLException {
		Vector<String> existingStudies = new Vector<String>();
		Vector<String> missingStudies = new Vector<String>();

		final String studyUIDKey = IMBaseFieldManager.staticGetDbName("SYUI");
		// A single prepared statement is reused for every UID and selects only the key column; any
		// returned row counts the study as existing. An empty input yields two empty arrays.
		final PreparedStatement studiesCount = IMEnv.getDB().prepareStatement(
				"select " + studyUIDKey + " from " + DBLayoutFactory.studyTable + " where " + studyUIDKey + " = ?");
		try {
			for (String uid : uids) {
				studiesCount.setString(1, uid);

				ResultSet rst = studiesCount.executeQuery();
				if (rst.next()) {
					existingStudies.add(uid);
				} else {
					missingStudies.add(uid);
				}
				rst.close();
			}
		} finally {
			// Closed in finally, so a failing query still releases the statement before the
			// SQLException reaches the caller.
			studiesCount.close();
		}
		return new StudiesCheckResult(existingStudies, missingStudies);
	}

	public static <T extends Serializable> T makeCallCombinedForExisting(Iterable<String> studies, AbstractStudyExecutable<T> task) throws Exception {
		StudiesCheckResult res = checkStudiesExist(studies);
		// Missing studies are only logged. The task still runs when none exist, with an empty
		// array.
		if (res.m_missing.length > 0) {
			Helper.DEBUG("BatchStudyCallerFacade.makeCallCombinedForExisting", "Skipping missing studies from " + task.getCallName()
					+ ": " + Helper.toString(res.m_missing));
		}
		return makeCallCombined(res.m_existing, task);
	}

	public static <T extends Serializable> T makeCallCombined(final String[] studies, AbstractStudyExecutable<T> task) throws Exception {
		return BatchStudyCaller.makeCallCombined(RMISubstitute.getContext(), studies, task);
	}

	/**
	 * Unlike makeCallCombined, this returns a map of results rather than one combined value.
	 */
	public static <T extends Serializable> Map<String, T> makeCallWithSession(final String[] studies, AbstractStudyExecutable<T> task) throws Exception {
		return BatchStudyCaller.makeCall(RMISubstitute.getContext(), studies, task);
	}

}

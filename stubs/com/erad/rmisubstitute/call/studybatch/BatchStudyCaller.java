/*
 * STAND-IN for the remote batch-call library: runs the tasks here, in this process, instead of
 * on the servers that hold the studies.
 */
package com.erad.rmisubstitute.call.studybatch;

import mellevex.imsession.IMSession;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class BatchStudyCaller
{
    /**
     * @return the task's result for each study, run once per study
     */
    public static <T extends Serializable> Map<String, T> makeCall(IMSession session, String[] studies,
                                                                   AbstractStudyExecutable<T> task) throws Exception
    {
        Map<String, T> results = new Hashtable<String, T>();
        for (int i = 0; i < studies.length; i++) {
            results.put(studies[i], task.execute(new String[] { studies[i] }));
        }
        return results;
    }

    /**
     * @return the task's result, run once for all the studies
     */
    public static <T extends Serializable> T makeCallCombined(IMSession session, String[] studies,
                                                              AbstractStudyExecutable<T> task) throws Exception
    {
        return task.execute(studies);
    }
}

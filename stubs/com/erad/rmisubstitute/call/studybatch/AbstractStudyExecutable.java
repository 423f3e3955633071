/*
 * STAND-IN for the remote batch-call library: a task that runs on a batch of studies.
 */
package com.erad.rmisubstitute.call.studybatch;

import java.io.Serializable;

public abstract class AbstractStudyExecutable<T extends Serializable>
{
    public String getCallName()
    {
        return getClass().getName();
    }

    public abstract T execute(String[] studies) throws Exception;
}

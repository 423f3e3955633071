package mellevex.taskd;

/**
 * The task daemon job a script runs in.
 */
public class IMScriptContext
{
    int m_jobId;

    /**
     * The job id is stored as given; no range is checked.
     */
    public IMScriptContext(int jobId)
    {
        m_jobId = jobId;
    }

    public int getJobId()
    {
        return m_jobId;
    }
}

package mellevex.taskd;

/**
 * Task daemon settings shared by the scripts.
 */
public class TaskToolbox
{
    /**
     * The priority a job gains over its normal one when it works on a STAT study.
     */
    static final int STAT_STUDY_REL_PRIORITY = 10;

    /**
     * Always 10. A STAT study job logs this as its relative priority.
     */
    public static int getStatStudyRelPriority()
    {
        return STAT_STUDY_REL_PRIORITY;
    }
}

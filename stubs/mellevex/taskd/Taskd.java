/*
 * STAND-IN for the task daemon, which runs the jobs of the server: it only logs the priority
 * change a job asks for.
 */
package mellevex.taskd;

import mellevex.util.Helper;

public class Taskd
{
    public static void changeRelPriority(int jobId, int relPriority, String user, String reason)
    {
        Helper.DEBUG("Taskd.changeRelPriority", "job " + jobId + " relative priority " + relPriority);
    }
}

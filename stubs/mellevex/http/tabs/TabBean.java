/*
 * STAND-IN for the licence check of the server, which this program cannot have. It always
 * refuses: no licence is valid, none is listed and the scheduler is not licensed.
 */
package mellevex.http.tabs;

import mellevex.imsession.IMSession;

import java.util.ArrayList;
import java.util.List;

public class TabBean
{
    public static boolean checkLicense(IMSession session, boolean refresh)
    {
        return false;
    }

    public static List<String> getLicenseList(IMSession session)
    {
        return new ArrayList<String>();
    }

    public static boolean hasSchedulerLicense()
    {
        return false;
    }
}

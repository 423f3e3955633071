/*
 * STAND-IN for copying a file to every other dotcom server, which needs the server's own file
 * transfer: it only logs the file and the servers it would go to.
 */
package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.util.Helper;

import java.util.Vector;

public class DotcomToolbox
{
    public static void proliferateFile(String file)
    {
        Vector<String> servers = new Vector<String>();
        DotcomConfig config = DotcomConfig.getConfig();
        if (config != null) {
            String[] ids = config.getServers(false);
            for (int i = 0; i < ids.length; i++) {
                if (!ids[i].equals(config.getSelfId())) {
                    servers.add(ids[i]);
                }
            }
        }
        Helper.DEBUG("DotcomToolbox.proliferateFile", file + " would go to " + servers);
    }
}

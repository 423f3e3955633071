/*
 * Runs as an IMScript task that rebuilds the dotcom hierarchy configuration by calling
 * DotcomConfig.reCollect with two null arguments. It returns 0 on success and 1 after logging any
 * failure, accepts every argument set, and declares one resource name.
 */
package dotcom;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ReCollect extends IMScript

{
    protected boolean parseArguments(String[] argv, Properties args)
    {
        return true;
    }

    protected int runCommand(Properties args, int watchdogId,
                              IMScriptContext context)
    {
        try {
	    DotcomConfig.reCollect(null, null);
	    return 0;
	}
	catch(Throwable thr) {
	    IMEnv.debugLog(" ReCollect : "+Helper.throwable2String(thr));
	}
	return 1;
    }

    protected String getDisplayName(Properties arguments)
    {
        return "Recollects dotcom hierarchy configuration";
    }

    protected List<String> getResources(Properties args)
    {
		// A new one-element list is built on each call.
		ArrayList list = new ArrayList();
		list.add("System.NET.Devices");
		return list;
    }

}

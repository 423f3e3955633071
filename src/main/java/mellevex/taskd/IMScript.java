package mellevex.taskd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A script run by the task daemon, or from the command line through main.
 */
public abstract class IMScript
{
    /**
     * @return false when the arguments are not valid
     */
    protected abstract boolean parseArguments(String[] argv, Properties args);

    /**
     * @return the exit code, 0 for success
     */
    protected abstract int runCommand(Properties args, int watchdogId,
                                      IMScriptContext context);

    protected abstract String getDisplayName(Properties arguments);

    /**
     * The resources the script needs while it runs; none unless overridden.
     */
    protected List<String> getResources(Properties args)
    {
        // A new list on each call, so callers may add to it.
        return new ArrayList<String>();
    }

    /**
     * Starts a script: argv[0] names its class, the other arguments are the script's own.
     */
    public static void main(String[] argv) throws Exception
    {
        Properties args = new Properties();
        IMScript script = null;
        if (argv.length > 0) {
            // The class needs a no-argument constructor and must extend IMScript, or this throws.
            script = (IMScript)Class.forName(argv[0]).getDeclaredConstructor().newInstance();
        }
        // The script's own arguments start at argv[1]; with only the class named, it gets an empty
        // array.
        if (script == null || !script.parseArguments(Arrays.copyOfRange(argv, 1, argv.length), args)) {
            System.err.println("usage: IMScript <script class> [arguments]");
            // Exit code 2 marks a usage error.
            System.exit(2);
        }
        System.out.println(script.getDisplayName(args));
        // Run from the command line, the watchdog ID and context ID are 0. runCommand's result
        // becomes the exit code.
        System.exit(script.runCommand(args, 0, new IMScriptContext(0)));
    }
}

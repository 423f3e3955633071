/*
 * Static helpers that write log lines to stderr, turn a throwable into its stack trace text,
 * format a time as a date, print arrays and collections as item lists, escape text for HTML, hand
 * out numbers from a counter, and run an external command to its end. The helpers are independent,
 * except that runCommand reports problems through ERRORLOG and prints the command with toString.
 * The counter is the only shared state, and it is changed only under the class lock.
 */
package mellevex.util;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Logging, formatting and process helpers; none of them throws a checked exception.
 */
public class Helper {

    /**
     * Starts at 0 and is changed only by getCounter, so the first number handed out is 1.
     */
    static int m_counter = 0;

    public static String throwable2String(Throwable t) {
        StringWriter sw = new StringWriter();
        // The whole trace, including any causes that printStackTrace prints, goes into the
        // in-memory writer and comes back as one string.
        t.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    public static void DEBUG(String where, String msg) {
        System.err.println("DEBUG " + where + ": " + msg);
    }

    public static void ERRORLOG(String msg) {
        System.err.println("ERROR " + msg);
    }

    public static void ERRORLOG(String where, String msg) {
        System.err.println("ERROR " + where + ": " + msg);
    }

    /**
     * @return the date of the given time in the yyyyMMdd form
     */
    public static String longToDate(long time) {
        // A new formatter on each call works in the JVM's default time zone, so the same instant
        // can give a different day on machines set to different zones.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
    }

    /**
     * Arrays and collections are written as a list of their items, e.g. [a, b].
     */
    public static String toString(Object o) {
        // Null gives the text "null", and any object that is neither an array nor a Collection
        // gives its own toString.
        if (o == null || !(o.getClass().isArray() || o instanceof Collection)) {
            return String.valueOf(o);
        }
        StringBuffer sb = new StringBuffer("[");
        if (o instanceof Collection) {
            for (Iterator i = ((Collection)o).iterator(); i.hasNext();) {
                // Each item is rendered recursively, so nested lists come out as [[1, 2], [3]],
                // and the separator is added only when another item follows.
                sb.append(toString(i.next())).append(i.hasNext() ? ", " : "");
            }
        } else {
            // Reflection lets primitive arrays go through the same loop, e.g. an int[] of 1 and 2
            // gives "[1, 2]".
            int length = Array.getLength(o);
            for (int i = 0; i < length; i++) {
                sb.append(toString(Array.get(o, i))).append(i + 1 < length ? ", " : "");
            }
        }
        return sb.append("]").toString();
    }

    /**
     * @return a number that grows by one with each call
     */
    public static synchronized int getCounter() {
        // The pre-increment together with the method lock gives each caller its own number, even
        // across threads.
        return ++m_counter;
    }

    public static String htmlEncode(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only these four characters are replaced, e.g. a<b & "c" becomes a&lt;b &amp;
            // &quot;c&quot;, and every other character is copied unchanged.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Runs the command with the given environment and waits until it ends.
     */
    public static void runCommand(String[] cmd, String[] env) {
        try {
            Process p = Runtime.getRuntime().exec(cmd, env);
            // Closing the child's input lets it see end of input at once instead of waiting for
            // data.
            p.getOutputStream().close();
            InputStream out = p.getInputStream();
            // The output is read and discarded until the end of the stream, so the child cannot
            // stall on a full pipe before waitFor is reached.
            while (out.read() != -1) {
            }
            int rc = p.waitFor();
            // A nonzero exit code is only logged; the caller gets no result.
            if (rc != 0) {
                ERRORLOG("Helper.runCommand", toString(cmd) + " returned " + rc);
            }
        } catch (Exception e) {
            // Any failure, whether starting the process, reading its output or being interrupted
            // while waiting, is logged with the command line, and nothing is thrown to the caller.
            ERRORLOG("Helper.runCommand", toString(cmd) + ": " + e);
        }
    }
}

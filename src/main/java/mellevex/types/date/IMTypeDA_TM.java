package mellevex.types.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The date and time type: matches date_time values against patterns.
 */
public class IMTypeDA_TM {

    static final Pattern GROUP = Pattern.compile("\\(([^)]*)\\)");
    static final Pattern RELATIVE = Pattern.compile("(\\+)?(\\d+) minutes(-)?");

    /**
     * @param pattern groups in brackets; the first is a time relative to now: "(N minutes-)"
     *            matches a value at or before now - N minutes, "(+N minutes)" a value from now to
     *            now + N minutes, and "()" any value
     * @param value "yyyyMMdd", "yyyyMMdd_HHmm" or "yyyyMMdd_HHmmss"
     * @param flag has no meaning for the relative forms
     */
    public boolean isMatching(String pattern, String value, boolean flag) {
        Matcher group = GROUP.matcher(pattern);
        // Only the first bracketed group counts. No group, or an empty one, matches any value,
        // even one that would not parse.
        String relative = group.find() ? group.group(1).trim() : "";
        if (relative.length() == 0) {
            return true;
        }
        Matcher r = RELATIVE.matcher(relative);
        long time;
        try {
            // The format is picked by length: 8 gives a date, 13 adds minutes, and any other
            // length is parsed with seconds.
            String format = value.length() == 8 ? "yyyyMMdd" : value.length() == 13 ? "yyyyMMdd_HHmm" : "yyyyMMdd_HHmmss";
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Non-lenient, so for example month 13 fails instead of rolling into the next year.
            sdf.setLenient(false);
            time = sdf.parse(value).getTime();
        } catch (ParseException e) {
            return false;
        }
        // Exactly one of the leading "+" and the trailing "-" must be present, so "N minutes" and
        // "+N minutes-" never match.
        if (!r.matches() || (r.group(1) != null) == (r.group(3) != null)) {
            return false;
        }
        long now = System.currentTimeMillis();
        // For example, "90 minutes" gives 90 * 60 * 1000 = 5,400,000 ms.
        long span = Long.parseLong(r.group(2)) * 60 * 1000;
        if (r.group(3) != null) {
            return time <= now - span;
        }
        return now <= time && time <= now + span;
    }
}

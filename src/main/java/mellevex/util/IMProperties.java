package mellevex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties read from and written to KEY=value files; # starts a comment line.
 */
public class IMProperties extends Properties {

    static final long serialVersionUID = 0;

    /**
     * Adds the KEY=value lines of the file; a missing file adds nothing.
     */
    public void recRead(String file) {
        // A missing file adds nothing and logs nothing.
        File f = new File(file);
        if (!f.exists()) {
            return;
        }
        try {
            BufferedReader r = new BufferedReader(new FileReader(f));
            String line;
            while ((line = r.readLine()) != null) {
                // Lines are trimmed before the checks. Keys already present are overwritten, so
                // the later file or line wins.
                line = line.trim();
                int eq = line.indexOf('=');
                // Skips # lines, lines without '=' and lines whose key would be empty. A value may
                // hold further '=': "a=b=c" sets a to "b=c".
                if (line.startsWith("#") || eq <= 0) {
                    continue;
                }
                setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            r.close();
        } catch (IOException e) {
            Helper.ERRORLOG("IMProperties.recRead", file + ": " + e);
        }
    }

    /**
     * Writes the header, then one KEY=value line per property, sorted by key.
     */
    public void recWrite(String file, String header) {
        try {
            File f = new File(file);
            // Parent folders are made first. If that fails, the FileWriter throws and the error is
            // logged.
            f.getAbsoluteFile().getParentFile().mkdirs();
            FileWriter w = new FileWriter(f);
            // The header is written verbatim; it needs its own # marks and line ends to read back
            // as comments.
            if (header != null) {
                w.write(header);
            }
            // Sorted keys make the output stable. Defaults are included, and non-string entries
            // are left out.
            for (Iterator<String> i = new TreeSet<String>(stringPropertyNames()).iterator(); i.hasNext();) {
                String key = i.next();
                // Values are written as they are, so a value holding a line break would read back
                // as two lines.
                w.write(key + "=" + getProperty(key) + "\n");
            }
            w.close();
        } catch (IOException e) {
            Helper.ERRORLOG("IMProperties.recWrite", file + ": " + e);
        }
    }
}

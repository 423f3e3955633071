/*
 * Shared test helpers: the CONF folder taken from the environment, a database reset through the
 * connection IMEnv gives the code under test, small UTF-8 file helpers, and a JspWriter that
 * forwards to any Writer so that JSP page code can be called with a StringWriter. The database and
 * the files are shared by all tests, so each test resets or rewrites what it relies on before use.
 */
package mellevex;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Statement;

import javax.servlet.jsp.JspWriter;

/**
 * Settings folders, files and the database of the tests, as Surefire's environment names them.
 */
public class TestSetup {

    /**
     * If the environment has no CONF variable this is null, and every path built from it begins
     * with "null/".
     */
    public static final String CONF = System.getenv("CONF");

    /**
     * Makes the tables anew from the shipped schema, then runs the statements.
     */
    public static void resetDb(String... statements) throws Exception {
        // Uses the connection from IMEnv, so the code under test sees exactly the rows made here.
        Statement st = IMEnv.getDB().createStatement();
        // DROP ALL OBJECTS removes every table and row in H2, and the schema script path is
        // resolved against the working directory, so tests must run from the project root.
        st.execute("DROP ALL OBJECTS");
        st.execute("RUNSCRIPT FROM 'src/main/resources/schema.sql'");
        // Statements run in the given order; the first one that fails throws and the rest are not
        // run.
        for (String sql : statements) {
            st.execute(sql);
        }
    }

    public static void write(String file, String text) throws IOException {
        File f = new File(file);
        // Missing folders are created first; the path must include a folder, since getParentFile
        // is null for a bare file name.
        f.getParentFile().mkdirs();
        // Writes the text as UTF-8 and replaces any earlier content of the file.
        Files.writeString(f.toPath(), text);
    }

    public static String read(String file) throws IOException {
        // Reads the whole file as UTF-8 and throws if the file does not exist.
        return Files.readString(new File(file).toPath());
    }

    /**
     * The writer a JSP page gets, writing through to another writer.
     */
    public static class PageWriter extends JspWriter {
        Writer m_out;

        public PageWriter(Writer out) {
            // A buffer size of 0 with autoflush on means nothing is held here, which fits
            // getRemaining returning 0 and clear having nothing to drop.
            super(0, true);
            m_out = out;
        }

        /**
         * Writer's string and single-character writes funnel into this method, so every print and
         * println reaches the target through it.
         */
        public void write(char[] b, int off, int len) throws IOException { m_out.write(b, off, len); }
        public void newLine() throws IOException { write("\n"); }
        public void print(boolean v) throws IOException { write(String.valueOf(v)); }
        public void print(char v) throws IOException { write(String.valueOf(v)); }
        public void print(int v) throws IOException { write(String.valueOf(v)); }
        public void print(long v) throws IOException { write(String.valueOf(v)); }
        public void print(float v) throws IOException { write(String.valueOf(v)); }
        public void print(double v) throws IOException { write(String.valueOf(v)); }
        public void print(char[] v) throws IOException { write(v); }
        /**
         * String.valueOf makes a null string print as "null".
         */
        public void print(String v) throws IOException { write(String.valueOf(v)); }
        public void print(Object v) throws IOException { write(String.valueOf(v)); }
        public void println() throws IOException { newLine(); }
        public void println(boolean v) throws IOException { print(v); newLine(); }
        public void println(char v) throws IOException { print(v); newLine(); }
        public void println(int v) throws IOException { print(v); newLine(); }
        public void println(long v) throws IOException { print(v); newLine(); }
        public void println(float v) throws IOException { print(v); newLine(); }
        public void println(double v) throws IOException { print(v); newLine(); }
        public void println(char[] v) throws IOException { print(v); newLine(); }
        public void println(String v) throws IOException { print(v); newLine(); }
        public void println(Object v) throws IOException { print(v); newLine(); }
        public void clear() { }
        public void clearBuffer() { }
        public void flush() throws IOException { m_out.flush(); }
        /**
         * Closing the page writer also closes the writer it forwards to.
         */
        public void close() throws IOException { m_out.close(); }
        public int getRemaining() { return 0; }
    }
}

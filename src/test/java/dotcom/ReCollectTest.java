/*
 * Checks that a child server collects the enterprise configuration from its parent. The parent is
 * an HttpServer inside this test process: its getconfig handler records the requester header and
 * writes the page from DotcomConfig.reCollect. The child is a separate JVM started through
 * IMScript with its own HOME, settings folders and H2 database. setUp prepares the parent's
 * settings files and rows, then the child's files and a database whose parent row holds the port
 * the server was given. The test runs the child, checks its exit code and the dotcom.jcfg it
 * wrote, then stops the parent and runs the child again to see it fail.
 */
package dotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mellevex.TestSetup;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two servers: this test process is the parent, serving its getconfig page as getconfig.jsp does;
 * the child runs ReCollect through the IMScript start in a process of its own, with its own
 * settings folders and database.
 */
public class ReCollectTest {

    /**
     * Built from the HOME of the test process, so the child's home is a subfolder of it; runChild
     * passes this folder to the child as HOME.
     */
    static final String CHILD_HOME = new File(System.getenv("HOME") + "/child").getAbsolutePath();

    HttpServer m_parent;
    /**
     * Written by the handler on the server's thread and read by the test after the child has
     * exited; it is null when the request had no such header.
     */
    String m_requester;

    @Before
    public void setUp() throws Exception {
        TestSetup.write(TestSetup.CONF + "/serverid.cfg", "SELF_SERVER_ID=parent\n");
        TestSetup.write(System.getenv("ARCHIVE_VAR") + "/archive.cfg", "Archive=yes\n");
        // A non-ASCII value shows that the text survives the ISO-8859-1 page encoding and the
        // child's parsing, which the test checks later.
        TestSetup.write(System.getenv("HL7_VAR") + "/server.cfg", "HL7_SITE=Z\u00fcrich\n");
        TestSetup.resetDb("insert into TARGETTBL values ('child', 'C', '127.0.0.1', 'childhost', 0, 'CHILDAE', 'H')",
                          "insert into TARGETTBL values ('pacs', 'D', '127.0.0.1', 'pacshost', 104, 'PACS', null)",
                          "insert into DEVSERVTBL values ('pacs', 'QR_P'), ('pacs', 'ARtv')");
        // Port 0 lets the system pick a free port, which is read back below for the child's row
        // about its parent.
        m_parent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_parent.createContext("/dotcom/getconfig.jsp", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                m_requester = exchange.getRequestHeaders().getFirst(Dotcom.REQUESTER_HEADER);
                StringWriter page = new StringWriter();
                // An exception from reCollect becomes the page text, so the child still gets a 200
                // answer and the error shows up in its output.
                try {
                    DotcomConfig.reCollect(new TestSetup.PageWriter(page), m_requester);
                } catch (Exception e) {
                    page.write(e.toString());
                }
                // ISO-8859-1 keeps the ü as a single byte, and passing the exact byte count sets
                // the content length of the response.
                byte[] body = page.toString().getBytes("ISO-8859-1");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                // Closing ends the exchange, so the child's request completes.
                exchange.close();
            }
        });
        m_parent.start();

        // Deleting the old file ensures that the checks below can only pass on a file this run
        // wrote.
        new File(CHILD_HOME + "/var/conf/dotcom.jcfg").delete();
        TestSetup.write(CHILD_HOME + "/var/conf/serverid.cfg", "SELF_SERVER_ID=child\n");
        TestSetup.write(CHILD_HOME + "/var/conf/self.rec", "ProcessMode=Database\n");
        // The child's database is the same H2 file that runChild hands over as DB_URL, and it is
        // rebuilt from the shipped schema before each test.
        Connection db = DriverManager.getConnection("jdbc:h2:" + CHILD_HOME + "/db");
        db.createStatement().execute("DROP ALL OBJECTS");
        db.createStatement().execute("RUNSCRIPT FROM 'src/main/resources/schema.sql'");
        // The row about the parent carries the port picked above, so the child can reach the
        // server in this process.
        db.createStatement().execute("insert into TARGETTBL values ('parent', 'P', '127.0.0.1', 'parenthost', "
                + m_parent.getAddress().getPort() + ", 'PARENTAE', 'H')");
        db.createStatement().execute("insert into TARGETTBL values ('modality', 'D', '127.0.0.1', 'modhost', 11112, 'MOD', null)");
        db.createStatement().execute("insert into DEVSERVTBL values ('modality', 'StrP')");
        db.close();
    }

    @After
    public void tearDown() {
        // Stops the server and frees its port after each test.
        m_parent.stop(0);
    }

    /**
     * Runs ReCollect on the child as the README starts it
     *
     * @return the exit code and what the child printed
     */
    static String runChild() throws Exception {
        // The child reuses this JVM's class path and starts the ReCollect script through the
        // IMScript entry point.
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "mellevex.taskd.IMScript", "dotcom.ReCollect");
        Map<String, String> env = pb.environment();
        env.put("HOME", CHILD_HOME);
        env.put("CONF", CHILD_HOME + "/var/conf");
        // Each folder variable points below the child's home, e.g. ARCHIVE_VAR becomes
        // CHILD_HOME/var/archive_var.
        String[] vars = { "ARCHIVE_VAR", "HL7_VAR", "DICOM_VAR", "IFACE_VAR" };
        for (String var : vars) {
            env.put(var, CHILD_HOME + "/var/" + var.toLowerCase());
        }
        env.put("DB_URL", "jdbc:h2:" + CHILD_HOME + "/db");
        // Merging stderr into stdout puts the log lines into the result, and all output is read
        // before waitFor so the child cannot block on a full pipe.
        Process p = pb.redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        // The result starts with the exit code and a newline, e.g. "0\n" followed by the output,
        // which is why the tests use startsWith.
        return p.waitFor() + "\n" + output;
    }

    @Test
    public void childCollectsTheHierarchyFromItsParent() throws Exception {
        String run = runChild();
        // Passing the whole run as the message shows the child's output whenever the exit code is
        // wrong.
        assertTrue(run, run.startsWith("0\n"));
        // The header proves that the child identified itself by the id in its own serverid.cfg.
        assertEquals("child", m_requester);

        DotcomConfig config = new DotcomConfig();
        // The child's file is loaded directly, so the test process's own CONF folder plays no part
        // in these checks.
        assertTrue(config.load(new File(CHILD_HOME + "/var/conf/dotcom.jcfg")));
        DotcomDevice child = config.getDevice("child");
        DotcomDevice parent = config.getDevice("parent");
        assertEquals("parent", child.getParent());
        assertTrue(parent.isChild("child"));
        assertTrue(child.isDbOnly());
        assertEquals("yes", parent.getArchiveSettings().getProperty("Archive"));
        // This value could only come from the parent's server.cfg, which reached the child through
        // the page.
        assertEquals("Z\u00fcrich", parent.getHL7ServerSettings().getProperty("HL7_SITE"));
        assertEquals("pacs", parent.getQRDevices(true)[0]);
        assertEquals("modality", child.getInterfacesSupporting("StrP")[0].getDevice());
        assertTrue(config.getDevices().containsKey("pacs"));
        assertTrue(config.getDevices().containsKey("modality"));

        // With the parent stopped, the same run must end with exit code 1 and report that the
        // parent did not answer.
        m_parent.stop(0);
        run = runChild();
        assertTrue(run, run.startsWith("1\n"));
        assertTrue(run, run.contains("No answer from server parent"));
    }

    @Test
    public void missingServerIdIsCreated() throws Exception {
        File serverId = new File(TestSetup.CONF + "/serverid.cfg");
        // With the file removed, staticReadSelfID is expected to fall back to the host name that
        // uname -n prints and to write that name back into the file.
        serverId.delete();
        Process uname = new ProcessBuilder("uname", "-n").start();
        String host = new String(uname.getInputStream().readAllBytes()).trim();
        assertEquals(host, DotcomConfig.staticReadSelfID());
        assertEquals("SELF_SERVER_ID=" + host + "\n", TestSetup.read(serverId.getPath()));
    }
}

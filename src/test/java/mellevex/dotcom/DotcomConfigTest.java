/*
 * Tests DotcomConfig on a four-server fixture as seen from the server "hub". setUp sets this
 * server's id, copies the fixture to DOTCOM_CONFIG_FILE and deletes messageFlow.cfg, so checks on
 * that file see only what loading writes. getConfig returns a shared instance that is reloaded
 * when the file's modification time changes, which is why the tests move that time forward after
 * rewriting the file. The other tests cover the save and reload round trip, the single-enterprise
 * top, and the parser rejecting broken input.
 */
package mellevex.dotcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.TestSetup;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Stack;

import org.junit.Before;
import org.junit.Test;

/**
 * A dotcom.jcfg of four servers, as this server ("hub") loads and queries it: top has the children
 * db (DbOnly) and hub, db has the child far.
 */
public class DotcomConfigTest {

    /**
     * A relative path, so the tests must run from the project root.
     */
    static final String FIXTURE = "src/test/resources/dotcom.jcfg";

    @Before
    public void setUp() throws Exception {
        TestSetup.write(TestSetup.CONF + "/serverid.cfg", "SELF_SERVER_ID=hub\n");
        TestSetup.write(DotcomConfig.DOTCOM_CONFIG_FILE, TestSetup.read(FIXTURE));
        new File(System.getenv("IFACE_VAR") + "/messageFlow.cfg").delete();
    }

    /**
     * A missing file gives empty properties, and a lookup on them returns null.
     */
    static IMProperties props(String file) {
        IMProperties p = new IMProperties();
        p.recRead(file);
        return p;
    }

    /**
     * Sets let the asserts ignore the order in which the configuration returns items.
     */
    static HashSet<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    @Test
    public void loadsQueriesAndDerivesFiles() throws Exception {
        DotcomConfig config = DotcomConfig.getConfig();
        StringWriter out = new StringWriter();
        // The printout indents each level by three spaces and marks this server with asterisks,
        // e.g. far appears six spaces in, under db.
        config.print(out);
        assertTrue(out.toString(), out.toString().contains("Self ID: hub\n"));
        assertTrue(out.toString(), out.toString().contains("\ntop\n"));
        assertTrue(out.toString(), out.toString().contains("\n   *** hub ***\n"));
        assertTrue(out.toString(), out.toString().contains("\n   db\n      far\n"));

        assertEquals("top", config.getServerNameTowards("far"));
        // The route runs from the target back to the start: far, db, top, hub.
        Stack<String> route = config.getRoute(config.getDevice("hub"), config.getDevice("far"));
        assertEquals(Arrays.asList("far", "db", "top", "hub"), route);
        // db is DbOnly and lies on the route to far, but a route ending at db itself does not
        // count it.
        assertTrue(config.isDbOnlyServerOnRouteTo("far"));
        assertFalse(config.isDbOnlyServerOnRouteTo("db"));

        assertEquals(set("@top", "@hub"), new HashSet<String>(config.getArchiveServers()));
        assertEquals(Arrays.asList("hub"), config.getEnterpriseArchives(true));
        assertEquals(set("pacs@top", "mod2@hub"), new HashSet<String>(config.getQRDevices(false)));
        assertEquals(Arrays.asList("pacs@top"), config.getQRDevices(true));
        assertArrayEquals(new String[] { "MOD2" }, config.getMoveTargetDevices());
        assertEquals(Arrays.asList("far"), config.getHubs("top", "hub"));
        assertEquals(set("", "db", "far", "hub"), set(config.getServers(true)));
        assertEquals(Arrays.asList("db", "far"), config.getSubtree("db"));
        assertArrayEquals(new String[] { "top" }, config.getHl7Servers());
        assertTrue(config.hasVersion8());
        assertEquals("top", DotcomConfig.selfParent());
        assertEquals(0, DotcomConfig.selfChildren().length);
        assertTrue(config.hasSchedulerAbove());
        assertTrue(config.hasHl7InEnterprise());

        // The earlier getConfig call wrote messageFlow.cfg into IFACE_VAR while loading the
        // configuration.
        IMProperties flow = props(System.getenv("IFACE_VAR") + "/messageFlow.cfg");
        assertEquals("top", flow.getProperty("DeviceTowardHL7"));
        assertEquals("top", flow.getProperty("DeviceTowardScheduler"));
        assertEquals("30", flow.getProperty("UpdatePatientInStudiesNewerThan"));
        // Loading also writes one .info file per device under DICOM_VAR/devices, holding settings
        // such as HasScheduler, DbOnly and AE_TITLE.
        String devices = System.getenv("DICOM_VAR") + "/devices/";
        assertEquals("true", props(devices + "top.info").getProperty("HasScheduler"));
        assertEquals("true", props(devices + "db.info").getProperty("DbOnly"));
        assertEquals("HUBAE", props(devices + "hub.info").getProperty("AE_TITLE"));
    }

    @Test
    public void loadsAgainWhenTheFileChanges() throws Exception {
        DotcomConfig first = DotcomConfig.getConfig();
        // Without a change to the file, getConfig keeps returning the same object.
        assertTrue(first == DotcomConfig.getConfig());
        File file = new File(DotcomConfig.DOTCOM_CONFIG_FILE);
        TestSetup.write(file.getPath(), TestSetup.read(FIXTURE).replace("<Archive>readonly</Archive>", "<Archive>no</Archive>"));
        // Moving the modification time 5 seconds ahead makes the change visible even if the
        // rewrite happened within the same timestamp as the first load.
        file.setLastModified(file.lastModified() + 5000);
        DotcomConfig second = DotcomConfig.getConfig();
        assertFalse(first == second);
        assertEquals(Arrays.asList("@top"), second.getArchiveServers());

        // a file that no longer loads keeps the last configuration
        TestSetup.write(file.getPath(), "<DotcomConfig>");
        // This root is never closed, so loading fails and getConfig keeps the second
        // configuration.
        file.setLastModified(file.lastModified() + 10000);
        assertTrue(second == DotcomConfig.getConfig());
    }

    @Test
    public void savedConfigReadsBackTheSame() throws Exception {
        DotcomConfig config = new DotcomConfig();
        assertTrue(config.load(new File(FIXTURE)));
        DCRoot root = new DCRoot("DotcomConfig");
        config.dcSerialize(root);
        StringWriter saved = new StringWriter();
        root.save(saved);
        // Both sides are sorted by line, so the round trip must give back the same lines with the
        // same counts, in any order.
        String[] expected = TestSetup.read(FIXTURE).split("\n");
        String[] actual = saved.toString().split("\n");
        Arrays.sort(expected);
        Arrays.sort(actual);
        assertArrayEquals(expected, actual);

        DotcomDevice top = config.getDevice("top");
        assertArrayEquals(new String[] { "Q&R <enterprise>" }, top.getLicenses());
        // The version comes back as four parts, and a part the text lacks is null.
        assertArrayEquals(new Integer[] { 8, 2, 1, null }, top.getVersionParts());

        // a version of no known parts is saved as "" and reads back
        File noVersion = new File(TestSetup.CONF + "/noversion.jcfg");
        // Empties db's version text, which must still load and give four null parts.
        TestSetup.write(noVersion.getPath(), TestSetup.read(FIXTURE).replace(">7.4<", "><"));
        config = new DotcomConfig();
        assertTrue(config.load(noVersion));
        assertArrayEquals(new Integer[] { null, null, null, null }, config.getDevice("db").getVersionParts());
    }

    @Test
    public void singleEnterpriseEndsBelowAParentOfMultipleClusters() throws Exception {
        // With far as this server and the enterprise cluster set to multiple, the top-most device
        // of the single enterprise is db rather than top.
        TestSetup.write(TestSetup.CONF + "/serverid.cfg", "SELF_SERVER_ID=far\n");
        File file = new File(DotcomConfig.DOTCOM_CONFIG_FILE);
        TestSetup.write(file.getPath(), TestSetup.read(FIXTURE).replace("<SchedulerSettings>",
                "<ProcessModeSettings><EnterpriseCluster>multiple</EnterpriseCluster></ProcessModeSettings><SchedulerSettings>"));
        // The larger offset gives a modification time different from any earlier load, so
        // getConfig reads the changed file.
        file.setLastModified(file.lastModified() + 20000);
        assertEquals("db", DotcomConfig.getConfig().getTopMostDeviceInSingleEnterprise().getId());
    }

    @Test
    public void refusesCutShortFilesAndWrongRoots() throws Exception {
        String text = TestSetup.read(FIXTURE);
        // The five inputs are the first half of the text, the text cut after the "</P" of the
        // first Port end tag, a renamed root, a Host closed by a Port end tag, and empty text.
        String[] broken = { text.substring(0, text.length() / 2), text.substring(0, text.indexOf("</Port>") + 3),
                            text.replace("DotcomConfig>", "Other>"), text.replace("</Host>", "</Port>"), "" };
        for (String content : broken) {
            try {
                // Each input must throw DCException; any other exception escapes and fails the
                // test.
                new DCRoot("DotcomConfig").parseFrom(content);
                fail("parsed: " + content);
            } catch (DCException e) {
            }
        }
        File cut = new File(TestSetup.CONF + "/cut.jcfg");
        TestSetup.write(cut.getPath(), broken[0]);
        // Loading a cut file returns false instead of throwing.
        assertFalse(new DotcomConfig().load(cut));
    }
}

/*
 * Holds the configuration of one networked server as a Device: its interfaces to targets, the ids
 * of its parent and child servers, its licenses, its version parts and six optional property
 * groups. collect fills this state on the local server from config files, the license check, the
 * version and the target table in the database, and fetches each parent or child row's remote
 * configuration through getRemoteConfig. getRemoteConfig reads the same RemoteConfig layout that
 * writeRemoteConfig writes. dcSerialize and dcDeserialize turn the state into a field tree and
 * back. A shared devTable maps ids to devices, and getRouteTo, printTree and the collect merge all
 * look up linked servers in it.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class DotcomDevice extends Device
{
  /**
   * Each entry is a DicomInterface or a plain DeviceInterface; collect clears and refills it from
   * the target table.
   */
  HashSet<DeviceInterface> m_interfaces; /* all device services */
  /**
   * Id of the parent server, or null when there is none; getRouteTo, getNeighbors and isParent
   * follow it.
   */
  String m_parent; // target id
  /**
   * Ids of child servers; getRouteTo and printTree expect each one to map to a DotcomDevice in
   * devTable.
   */
  HashSet<String> m_children;
  ArrayList<String> m_licenses;
  /**
   * Integer version parts; after dcDeserialize a null marks a missing part, and dcSerialize stops
   * at the first null.
   */
  ArrayList<Integer> m_serverVersion;

  /**
   * Each property group is null until collect or dcDeserialize sets it, and dcSerialize writes
   * only the non-null ones.
   */
  DeviceProperties m_archiveSettings;
  DeviceProperties m_limitSettings;
  DeviceProperties m_processModeSettings;
  DeviceProperties m_hl7ServerSettings;
  DeviceProperties m_dicomSettings;
  DeviceProperties m_schedulerSettings;

  StringBuffer m_debug;
  /**
   * Shared by every instance and emptied by getDebug, unlike the per-instance m_debug.
   */
  static StringBuffer m_staticDebug = new StringBuffer();


  /**
   * Leaves every field of this class null; dcDeserialize assigns all of them except m_debug.
   */
  protected DotcomDevice()
  {
  }

  /**
   * Starts with empty collections, no parent and no property groups, so the serializer writes only
   * the base fields until something is set.
   */
  public DotcomDevice(String id_val)
  {
    super(id_val);
    m_interfaces = new HashSet<DeviceInterface>();
    m_parent = null;
    m_children = new HashSet<String>();
    m_licenses = new ArrayList<String>();
    m_serverVersion = new ArrayList<Integer>();
    m_debug = new StringBuffer();
    m_dcName = "DotcomDevice";
    m_archiveSettings = null;
    m_limitSettings = null;
    m_processModeSettings = null;
    m_hl7ServerSettings = null;
    m_dicomSettings = null;
    m_schedulerSettings = null;
  }

  /**
   * Appends to the base fields in this order: ParentId, Interfaces, Children, Licenses,
   * ServerVersion, then the property groups. Empty collections and null groups are left out, which
   * dcDeserialize reads back as empty or null.
   */
  protected void dcSerialize(DCCompositeField deviceField)
  {
    DCCompositeField subField;

    super.dcSerialize(deviceField);

    if (m_parent != null)
    {
      deviceField.addSubField(new DCStringField("ParentId", m_parent));
    }

    if (!m_interfaces.isEmpty())
    {
      subField = new DCCompositeField("Interfaces");
      for(DeviceInterface di : m_interfaces)
      {
        subField.addSubField(di.dcSerialize());
      }
      deviceField.addSubField(subField);
    }

    if (!m_children.isEmpty())
    {
      subField = new DCCompositeField("Children");
      for(String id : m_children)
      {
        subField.addSubField(new DCStringField("ChildId", id));
      }
      deviceField.addSubField(subField);
    }

    if (!m_licenses.isEmpty())
    {
      subField = new DCCompositeField("Licenses");
      for(String lic : m_licenses)
      {
        subField.addSubField(new DCStringField("License", lic));
      }
      deviceField.addSubField(subField);
    }

    if (!m_serverVersion.isEmpty())
    {
      // Each part is written with a leading dot and substring(1) drops the first one: [8, 2, null,
      // null] gives ".8.2" and then "8.2". A null first part gives "".
      StringBuilder version = new StringBuilder();
      for(Integer part : m_serverVersion)
      {
        if (part == null)
        {
          break;
        }
        version.append("." + part);
      }
      deviceField.addSubField(new DCStringField("ServerVersion", version.length() > 0 ? version.substring(1) : ""));
    }

    if (m_archiveSettings != null)
    {
      deviceField.addSubField(m_archiveSettings.dcSerialize());
    }

    if (m_limitSettings != null)
    {
      deviceField.addSubField(m_limitSettings.dcSerialize());
    }

    if (m_processModeSettings != null)
    {
      deviceField.addSubField(m_processModeSettings.dcSerialize());
    }

    if (m_hl7ServerSettings != null)
    {
      deviceField.addSubField(m_hl7ServerSettings.dcSerialize());
    }

    if (m_dicomSettings != null)
    {
      deviceField.addSubField(m_dicomSettings.dcSerialize());
    }

    if (m_schedulerSettings != null)
    {
      deviceField.addSubField(m_schedulerSettings.dcSerialize());
    }
  }

  /**
   * Resets every field before reading, so a section missing from the input leaves that field empty
   * or null instead of keeping an older value. Subfields with unknown names are ignored.
   */
  protected void dcDeserialize(DCCompositeField deviceField) throws DCException
  {
    super.dcDeserialize(deviceField);

    m_parent = null;
    m_interfaces = new HashSet<DeviceInterface>();
    m_children = new HashSet<String>();
    m_licenses = new ArrayList<String>();
    m_serverVersion = new ArrayList<Integer>();
    m_archiveSettings = null;
    m_limitSettings = null;
    m_processModeSettings = null;
    m_hl7ServerSettings = null;
    m_dicomSettings = null;
    m_schedulerSettings = null;

    DCField[] subFields = deviceField.getSubFields();

    if (subFields == null)
    {
      throw new DCException("No subfields for DicomDevice configuration");
    }

    for (int i = 0; i < subFields.length; i++)
    {
      if ("ParentId".equals(subFields[i].getName()))
      {
        m_parent = getStringFrom(subFields[i]);
      }
      else if ("Interfaces".equals(subFields[i].getName()))
      {
        DCField[] devServFields = getSubFieldsFrom(subFields[i]);
        if (devServFields != null)
        {
          for (int j = 0; j < devServFields.length; j++)
          {
            // Interface entries with any other name are skipped without error.
            if ("DicomInterface".equals(devServFields[j].getName()))
            {
              DicomInterface di = (DicomInterface)createDCSerializableObjectFrom(devServFields[j]);
              m_interfaces.add(di);
            }
            else if ("DeviceInterface".equals(devServFields[j].getName()))
            {
              DeviceInterface di = (DeviceInterface)createDCSerializableObjectFrom(devServFields[j]);
              m_interfaces.add(di);
            }
          }
        }
      }
      else if ("Children".equals(subFields[i].getName()))
      {
        DCField[] childIdFields = getSubFieldsFrom(subFields[i]);
        if (childIdFields != null)
        {
          for (int j = 0; j < childIdFields.length; j++)
          {
            // Unlike the interface list, a wrongly named entry here aborts the whole read.
            if (!"ChildId".equals(childIdFields[j].getName()))
            {
              throw new DCException("Invalid field name for Child ID: " + childIdFields[j].getName());
            }
            m_children.add(getStringFrom(childIdFields[j]));
          }
        }
      }
      else if ("Licenses".equals(subFields[i].getName()))
      {
        DCField[] licFields = getSubFieldsFrom(subFields[i]);
        if (licFields != null)
        {
          for (int j = 0; j < licFields.length; j++)
          {
            if (!"License".equals(licFields[j].getName()))
            {
              throw new DCException("Invalid field name for License: " + licFields[j].getName());
            }
            m_licenses.add(getStringFrom(licFields[j]));
          }
        }
      }
      else if ("ServerVersion".equals(subFields[i].getName()))
      {
        String version = getStringFrom(subFields[i]);
        // "" is the version of no known parts, as dcSerialize writes it; it has no part to parse.
        if (version.length() > 0)
        {
          // The dot sits inside a character class so it matches only a literal dot: "8.2.1" splits
          // into 8, 2 and 1.
          for (String part : version.split("[.]"))
          {
            m_serverVersion.add(Integer.parseInt(part));
          }
        }
        // Short versions are padded with nulls to at least four parts, e.g. "8.2" becomes [8, 2,
        // null, null] and "" all nulls. Every part is parsed with Integer.parseInt, so a
        // non-numeric part throws NumberFormatException.
        while (m_serverVersion.size() < 4)
        {
          m_serverVersion.add(null);
        }
      }
      else if ("ArchiveSettings".equals(subFields[i].getName()))
      {
        // The cast needs the field to build a DeviceProperties; anything else throws
        // ClassCastException.
        m_archiveSettings = (DeviceProperties)createDCSerializableObjectFrom(subFields[i]);
      }
      else if ("LimitSettings".equals(subFields[i].getName()))
      {
        m_limitSettings = (DeviceProperties)createDCSerializableObjectFrom(subFields[i]);
      }
      else if ("ProcessModeSettings".equals(subFields[i].getName()))
      {
        m_processModeSettings = (DeviceProperties)createDCSerializableObjectFrom(subFields[i]);
      }
      else if ("HL7ServerSettings".equals(subFields[i].getName()))
      {
        m_hl7ServerSettings = (DeviceProperties)createDCSerializableObjectFrom(subFields[i]);
      }
      else if ("DICOMSettings".equals(subFields[i].getName()))
      {
        m_dicomSettings = (DeviceProperties)createDCSerializableObjectFrom(subFields[i]);
      }
      else if ("SchedulerSettings".equals(subFields[i].getName()))
      {
        m_schedulerSettings = (DeviceProperties)createDCSerializableObjectFrom(subFields[i]);
      }
    }
  }

  /**
   * Each settings getter returns null when the group was never collected or deserialized.
   */
  public IMProperties getArchiveSettings()
  {
    return (m_archiveSettings == null ? null : m_archiveSettings.getProperties());
  }

  public IMProperties getLimitSettings()
  {
    return (m_limitSettings == null ? null : m_limitSettings.getProperties());
  }

  public IMProperties getProcessModeSettings()
  {
    return (m_processModeSettings == null ? null : m_processModeSettings.getProperties());
  }

  public IMProperties getHL7ServerSettings()
  {
    return (m_hl7ServerSettings == null ? null : m_hl7ServerSettings.getProperties());
  }

  /**
   * True only when HL7_TOGGLE is exactly "on"; a missing key counts as "off".
   */
  public boolean hasHL7()
  {
    if (m_hl7ServerSettings == null)
    {
      return false;
    }

    return "on".equals(m_hl7ServerSettings.getProperty("HL7_TOGGLE", "off"));
  }

  public IMProperties getDICOMSettings()
  {
    return (m_dicomSettings == null ? null : m_dicomSettings.getProperties());
  }

  public IMProperties getSchedulerSettings()
  {
    return (m_schedulerSettings == null ? null : m_schedulerSettings.getProperties());
  }

  /**
   * collect sets Enabled to "true" only when a scheduler license exists.
   */
  public boolean hasScheduler()
  {
    return (m_schedulerSettings == null ? false : "true".equals(m_schedulerSettings.getProperty("Enabled")));
  }

  /**
   * Only the shared static buffer is emptied after reading; this device's own debug text stays and
   * repeats on the next call.
   */
  public String getDebug()
  {
    String debug = "static debug: " + m_staticDebug.toString() + "\n\n" + m_debug.toString();
    m_staticDebug = new StringBuffer();
    return debug;
  }

  public void addInterface(DeviceInterface interf)
  {
    m_interfaces.add(interf);
  }

  public boolean isDbOnly()
  {
    return (m_processModeSettings == null ? false : "Database".equals(m_processModeSettings.getProperty("ProcessMode")));
  }

  /**
   * Needs the database-only process mode as well as NoObjectTable set to "yes".
   */
  public boolean isNoObjectTable()
  {
    return (isDbOnly() && m_processModeSettings != null && "yes".equals(m_processModeSettings.getProperty("NoObjectTable")));
  }

  /**
   * A missing EnterpriseCluster key counts as "single". The same check is evaluated twice, once
   * for the log line and once for the result.
   */
  public boolean hasMultipleClusters()
  {
    if (m_processModeSettings == null)
    {
      return false;
    }
    IMEnv.debugLog("hasMultipleClusters(" + m_id + ") :: " +
                   "multiple".equals(m_processModeSettings.getProperty("EnterpriseCluster", "single")));
    return ("multiple".equals(m_processModeSettings.getProperty("EnterpriseCluster", "single")));
  }

  /**
   * Depth-first search over the parent link first, then each child. prevId is the hop just come
   * from, and it is skipped so the walk never turns straight back. Ids are pushed only while a
   * successful search unwinds, so a failed branch leaves the stack as it was. Example: from A,
   * with child B and B's child C, a search for C pushes C and then B. Popping gives B, C, the hops
   * in order, while the start A is never pushed. The method throws if its own id is already on the
   * stack passed in, or if a linked id is missing from devTable or is not a DotcomDevice.
   */
  boolean getRouteTo(String destId, Map<String, Device> devTable, Stack<String> routeStack, String prevId) throws IMException
  {
    if (routeStack.search(m_id) != -1)
    {
      throw new IMException("EXCEPTION_CIRCLE_ON_DOTCOM", true);
    }

    // Reaching the destination pushes it only when it was entered from another device; asking for
    // the route to oneself returns true with an empty route.
    if (m_id.equals(destId))
    {
      if (prevId != null)
      {
        routeStack.push(m_id);
      }
      return true;
    }

    if (m_parent != null && !m_parent.equals(prevId))
    {
      Object dev = devTable.get(m_parent);

      if (dev == null)
      {
        throw new IMException("EXCEPTION_PARENT_DEVICE_NOT_FOUND", true);
      }
      if (!(dev instanceof DotcomDevice))
      {
        throw new IMException("EXCEPTION_NON_DOTCOM_DEVICE_AS_PARENT", true);
      }

      if (((DotcomDevice)dev).getRouteTo(destId, devTable, routeStack, m_id))
      {
        if (prevId != null)
        {
          routeStack.push(m_id);
        }
        return true;
      }
    }

    if (m_children == null || m_children.isEmpty())
    {
      return false;
    }

    for(String childId : m_children)
    {
      if (childId.equals(prevId))
      {
        continue;
      }

      Object dev = devTable.get(childId);

      if (dev == null)
      {
        throw new IMException("EXCEPTION_CHILD_DEVICE_NOT_FOUND", true);
      }
      if (!(dev instanceof DotcomDevice))
      {
        throw new IMException("EXCEPTION_NON_DOTCOM_DEVICE_AS_CHILD", true);
      }
      if (((DotcomDevice)dev).getRouteTo(destId, devTable, routeStack, m_id))
      {
        if (prevId != null)
        {
          routeStack.push(m_id);
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Starts the search at this device with no previous hop, so this device's own id never goes on
   * the stack.
   */
  boolean getRouteTo(String destId, Map<String, Device> devTable, Stack<String> routeStack) throws IMException
  {
    return getRouteTo(destId, devTable, routeStack, null);
  }

  /**
   * Writes a RemoteConfig root with the given DeviceId and, when devTable is not null, a
   * DeviceTable holding each device's serialization.
   */
  public static void writeRemoteConfig(Writer out, String id, Map<String, Device> devTable) throws IOException
  {
    DCRoot xml = null;
    DCCompositeField deviceTable = null;

    xml = new DCRoot("RemoteConfig");
    xml.addSubField(new DCStringField("DeviceId", id));

    if (devTable != null)
    {
      deviceTable = new DCCompositeField("DeviceTable");
      for (Device device : devTable.values())
      {
        deviceTable.addSubField(device.dcSerialize());
      }
      xml.addSubField(deviceTable);
    }

    xml.save(out);
  }

  /**
   * Fetches the configuration page from the given address and merges its devices into devTable. A
   * new id is always added, but an existing entry is replaced only by a DotcomDevice, so a plain
   * Device never overwrites a full one. Returns the devTable entry for the DeviceId read, which is
   * null when no device with that id is stored.
   */
  static DotcomDevice getRemoteConfig(String address, Hashtable<String, Device> devTable, boolean encryption) throws IOException, SQLException, IMException
  {
    DCRoot xml = null;
    String data = Dotcom.getHttpPage(address, "/dotcom/getconfig.jsp", null, new Properties(), null);
    DCField[] subFields = null;
    String id = null;

    try
    {
      xml = new DCRoot("RemoteConfig");
      xml.parseFrom(data);

      subFields = getSubFieldsFrom(xml);

      for (int i = 0; i < subFields.length; i++)
      {
        if ("DeviceId".equals(subFields[i].getName()))
        {
          id = getStringFrom(subFields[i]);
        }
        else if ("DeviceTable".equals(subFields[i].getName()))
        {
          DCField[] devSubFields = getSubFieldsFrom(subFields[i]);

          if (devSubFields == null)
          {
            continue;
          }

          for (int j = 0; j < devSubFields.length; j++)
          {
            Device dev = (Device)createDCSerializableObjectFrom(devSubFields[j]);
            if (!devTable.containsKey(dev.getId()))
            {
              devTable.put(dev.getId(), dev);
            }
            else if (dev instanceof DotcomDevice)
            {
              devTable.put(dev.getId(), dev);
            }
          }
        }
      }

      // The id check comes after the loop, so DeviceId may appear before or after the table.
      if (id == null)
      {
        throw new DCException("Remote configuration does not contain device ID");
      }

      return (DotcomDevice)devTable.get(id);
    }
    catch (DCException e)
    {
      // Turns a parse failure into an IOException subtype that carries the address and the raw
      // response text, so the bad data shows in the error.
      throw new StreamCorruptedException(e.toString() +
                                         "----- Stream from " + address + " ----\n" +
                                         data +
                                         "\n------------\n");
    }
  }

  /**
   * Rebuilds this device's state on the local server. Returns false as soon as a parent or child
   * configuration cannot be resolved; interfaces and children gathered up to that row stay in
   * place.
   */
  boolean collect(String remoteId, Hashtable<String, Device> devTable) throws SQLException, IOException, IMException
  {
    IMProperties setProps;
    IMSession imSession;

    setProps = new IMProperties();
    // Each file goes into a fresh IMProperties, and a group is replaced only when the read gives
    // something, so an empty read keeps whatever the field held before.
    setProps.recRead(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg");
    if (!setProps.isEmpty())
      m_archiveSettings = new DeviceProperties("ArchiveSettings", setProps);

    setProps = new IMProperties();
    setProps.recRead(IMEnvBase.getEnv("CONF") + "/limit.conf");
    if (!setProps.isEmpty())
      m_limitSettings = new DeviceProperties("LimitSettings", setProps);

    setProps = new IMProperties();
    setProps.recRead(IMEnvBase.getEnv("CONF") + "/self.rec");
    if (!setProps.isEmpty())
      m_processModeSettings = new DeviceProperties("ProcessModeSettings", setProps);

    setProps = new IMProperties();
    setProps.recRead(IMEnvBase.getEnv("HL7_VAR") + "/server.cfg");
    if (!setProps.isEmpty())
      m_hl7ServerSettings = new DeviceProperties("HL7ServerSettings", setProps);

    setProps = new IMProperties();
    setProps.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/pb-scp.cfg");

    // SERVERIP and HOST are added from the environment, so the DICOM group exists whenever either
    // variable is set, even if the file gives nothing.
    String ip = IMEnvBase.getEnv("SERVERIP");
    String serverName = IMEnvBase.getEnv("SERVERNAME");
    if (ip != null)
    {
      setProps.setProperty("SERVERIP", ip);
    }
    if (serverName != null)
    {
      setProps.setProperty("HOST", serverName );
    }

    if (!setProps.isEmpty())
      m_dicomSettings = new DeviceProperties("DICOMSettings", setProps);

    // Without a scheduler license the field is left as it was.
    if (TabBean.hasSchedulerLicense())
    {
      setProps = new IMProperties();
      setProps.setProperty("Enabled", "true");
      m_schedulerSettings = new DeviceProperties("SchedulerSettings", setProps);
    }

    m_licenses.clear();
    imSession = new IMSession("@system");
    // The license list is taken from the same system session right after checkLicense runs on it.
    TabBean.checkLicense(imSession, true);
    m_licenses.addAll(TabBean.getLicenseList(imSession));

    m_serverVersion.clear();
    // Unlike dcDeserialize, no null padding happens here, so the list holds exactly the parts the
    // toolbox returns.
    m_serverVersion.addAll(Arrays.asList(DicomSrvToolbox.getVersionParts()));

    String sql = "select ID, TYPE, HOST, HOSTNAME, PORT, AE, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL");
    PreparedStatement ppst = IMEnv.getDB().prepareStatement(sql);
    try
    {
      ResultSet rs = ppst.executeQuery();

      // Interfaces and children are cleared only once the query has run; m_parent is not reset and
      // changes only when a P row appears.
      m_interfaces.clear();
      m_children.clear();
      while (rs.next())
      {
        String targetId = rs.getString("ID");
        String host = rs.getString("HOST");
        String hostname = rs.getString("HOSTNAME");
        String devType = rs.getString("TYPE");
        String protocol = rs.getString("PROTOCOL");
        int port = rs.getInt("PORT");
        ResultSet devServRs = null;
        DicomInterface dicomInterf = null;
        DeviceInterface interf = null;
        Device dev = null;
        DotcomDevice dotcomDevice = null;

        // The row of the server that asked for this collect (remoteId) is not fetched back from it,
        // which would loop. It is stored as a plain Device.
        if ("P".equals(devType) && !targetId.equals(remoteId))
        {
          // The target id serves as the address to fetch. Both sides get linked: the remote device
          // lists this one as a child, and this one takes the remote device as its parent.
          dotcomDevice = getRemoteConfig(targetId, devTable, "S".equals(protocol));
          if (dotcomDevice == null)
          {
            return false;
          }
          dotcomDevice.setChild(m_id);
          m_parent = dotcomDevice.getId();
          dev = dotcomDevice;
        }
        else if ("C".equals(devType) && !targetId.equals(remoteId))
        {
          dotcomDevice = getRemoteConfig(targetId, devTable, "S".equals(protocol));
          if (dotcomDevice == null)
          {
            return false;
          }
          // The child is recorded under the id the remote configuration reports, which is also its
          // devTable key.
          m_children.add(dotcomDevice.getId());
          dotcomDevice.setParent(m_id);
          dev = dotcomDevice;
        }
        else
        {
          dev = new Device(targetId);
        }

        // Same merge rule as getRemoteConfig: a plain Device never replaces an entry that is
        // already stored.
        if (!devTable.containsKey(dev.getId()))
        {
          devTable.put(dev.getId(), dev);
        }
        else if (dev instanceof DotcomDevice)
        {
          devTable.put(dev.getId(), dev);
        }

        // D, C and P rows get a DicomInterface carrying the services listed for that target. This
        // includes the remoteId row, which is stored as a plain Device but still has a DICOM
        // interface.
        if ("D".equals(devType) || "C".equals(devType) || "P".equals(devType))
        {
          String aeTitle = rs.getString("AE");
          dicomInterf = new DicomInterface(targetId, dev.getId(), hostname, host, port, aeTitle, protocol);

          // One statement is prepared per row and closed in the finally block even when the query
          // fails.
          sql = "select SERVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " where DEVICE=?";
          PreparedStatement devServPpst = IMEnv.getDB().prepareStatement(sql);
          try
          {
            devServPpst.setString(1, targetId);
            devServRs = devServPpst.executeQuery();

            while (devServRs.next())
            {
              dicomInterf.addService(devServRs.getString("SERVICE"));
            }
            devServRs.close();
          }
          finally
          {
            devServPpst.close();
          }

          interf = dicomInterf;
        }
        else
        {
          interf = new DeviceInterface(targetId, dev.getId(), hostname, host, port);
        }

        m_interfaces.add(interf);
      }
      return true;
    }
    finally
    {
      // closing the statement closes its result set too
      ppst.close();
    }
  }

  public String getParent()
  {
    return m_parent;
  }

  /**
   * The arrays returned by these getters are new, so changing them leaves the device untouched.
   */
  public String[] getChildren()
  {
    return m_children.toArray(new String[0]);
  }

  public String[] getLicenses()
  {
    return m_licenses.toArray(new String[0]);
  }

  public Integer[] getVersionParts()
  {
    return m_serverVersion.toArray(new Integer[0]);
  }

  /**
   * A null first part, such as dcDeserialize pads in, throws NullPointerException on unboxing, and
   * that is reported as false.
   */
  public boolean isV8()
  {
    try
    {
      return m_serverVersion.get(0) == 8;
    }
    catch (NullPointerException e)
    {
      return false;
    }
  }

  /**
   * Lists the children first and then the parent, in a new Vector that the caller may change
   * freely.
   */
  public List<String> getNeighbors()
  {
    List<String> neighbors = new Vector<String>(m_children);

    if (m_parent != null)
    {
      neighbors.add(m_parent);
    }

    return neighbors;
  }

  public boolean isParent(String deviceId)
  {
    if (deviceId == null)
    {
      return false;
    }

    return deviceId.equals(m_parent);
  }

  public boolean isChild(String deviceId)
  {
    if (m_children == null)
    {
      return false;
    }
    return m_children.contains(deviceId);
  }

  public void setParent(String parentId)
  {
    m_parent = parentId;
  }

  /**
   * The children are a set, so adding an id that is already there changes nothing.
   */
  public void setChild(String childId)
  {
    m_children.add(childId);
  }

  /**
   * Returns the live set, so adding or removing through it changes this device directly.
   */
  public Set<DeviceInterface> getInterfaces()
  {
    return m_interfaces;
  }


  /**
   * Collects the device id of each DICOM interface offering QR_P, and when arch_only is set also
   * ARtv. A device with several matching interfaces appears once per interface, and the order
   * follows the set's iteration order.
   */
  public String[] getQRDevices(boolean arch_only)
  {
    Vector<String> local_qr_devices = new Vector<String>();

    for(DeviceInterface interf : m_interfaces)
    {
      if (!(interf instanceof DicomInterface))
      {
        continue;
      }

      DicomInterface dicom_interf = (DicomInterface)interf;

      if (dicom_interf.hasService("QR_P") && (!arch_only || dicom_interf.hasService("ARtv")))
      {
        local_qr_devices.add(dicom_interf.getDevice());
      }
    }
    return local_qr_devices.toArray(new String[0]);
  }

  /**
   * Non-DICOM interfaces are never returned, whatever service is asked for.
   */
  public DicomInterface[] getInterfacesSupporting(String service)
  {
    Vector<DicomInterface> interfaces = new Vector<DicomInterface>();

    for(DeviceInterface interf : m_interfaces)
    {
      if (!(interf instanceof DicomInterface))
      {
        continue;
      }

      DicomInterface dicom_interf = (DicomInterface)interf;

      if (dicom_interf.hasService(service))
      {
        interfaces.add(dicom_interf);
      }
    }

    return interfaces.toArray(new DicomInterface[0]);
  }

  /**
   * Indents three spaces per level (level 2 gives six), so level * 3 must not exceed the length of
   * the blank literal. The selected id is framed with asterisks. The walk goes down through
   * children only, and a child that is missing or not a DotcomDevice throws IMException.
   */
  public void printTree(Writer out, Map<String, Device> devTable, String selectedId, int level) throws IOException, IMException
  {
    String prefix = new String("                                                   ".getBytes(), 0, level * 3);

    if (selectedId != null && selectedId.equals(m_id))
    {
      out.write(prefix + "*** " + m_id + " ***\n");
    }
    else
    {
      out.write(prefix + m_id + "\n");
    }

    if (m_children == null || m_children.isEmpty())
    {
      return;
    }

    for(String chid : m_children)
    {
      Object dev = devTable.get(chid);

      if (dev == null)
      {
        throw new IMException("Child device not found");
      }
      if (!(dev instanceof DotcomDevice))
      {
        throw new IMException("Non dotcom device set as Child " + chid);
      }
      ((DotcomDevice)dev).printTree(out, devTable, selectedId, level + 1);
    }
  }

  /**
   * A device with no interfaces prints only its header line; otherwise each interface follows on
   * its own line after " --> ".
   */
  public void print(Writer out) throws IOException
  {
    out.write("DotcomDevice " + m_id + "\n");

    if (m_interfaces.isEmpty())
    {
      return;
    }

    for(DeviceInterface di : m_interfaces)
    {
      out.write(" --> ");
      di.print(out);
    }
  }
}

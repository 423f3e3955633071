/*
 * Holds the table of servers and other devices in a multi-server tree, keyed by device id, and
 * answers routing and feature questions about it relative to this server (the self device). The
 * table comes from dotcom.jcfg, or is collected from the self device and its sub-tree, saved with
 * a summary header and, when collection is complete, proliferated to other servers. After a load,
 * process derives messageFlow.cfg and one .info file per server, and caches whether a scheduler
 * sits above this server and whether HL7 is on anywhere. The static helpers go through one shared
 * reader, which is asked to check and load the file before each use. Queries that walk from the
 * self device need dcDeserialize or collect to have run first.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Configuration;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
   IMDotcom configuration
*/
public class DotcomConfig extends DCSerializableObject implements Configuration
{
	/**
	 * Device table keyed by device id, holding DotcomDevice servers and plain Device entries. It
	 * stays null until dcDeserialize or collect creates it, and several queries return empty
	 * results while it is null.
	 */
	Hashtable <String, Device> m_devices = null;
	/**
	 * Read lazily from serverid.cfg by readSelfId. Once set, it is never re-read.
	 */
	String m_selfId = null;
    /**
     * Set only by dcDeserialize and collect; queries such as isDbOnlyServerOnRouteTo and
     * getEnterpriseArchives dereference it without a null check.
     */
    DotcomDevice m_selfDevice = null; // Self server info, taken from the device table

    /**
     * Set by process. It is true only when the self device has no scheduler and some ancestor on
     * the parent chain has one.
     */
    boolean m_hasSchedulerAbove = false;
    /**
     * Set by process from the HasHL7 key of messageFlow.cfg, which process writes just before
     * reading it.
     */
    boolean m_hasHl7InEnterprise = false;

	public DotcomConfig()
	{
		super();
		// Same name as the DCRoot used by loadConfig and save.
		m_dcName = "DotcomConfig";
	}

	/**
	 Serialize
	*/
	protected void dcSerialize( DCCompositeField rootField )
	{
		// Collect devices
		DCCompositeField devicesField = new DCCompositeField( "DeviceTable" );
		// Every entry, server or not, becomes a sub-field of a single DeviceTable field. This
		// needs m_devices to be built, as it is when save runs after collect.
		Enumeration e = m_devices.elements();
		while( e.hasMoreElements() )
		{
			Device device = (Device)e.nextElement();
			devicesField.addSubField( device.dcSerialize() );
		}
		rootField.addSubField( devicesField );
	}

	/**
	   deserialize
	*/
	protected void dcDeserialize( DCCompositeField rootField )
		throws DCException
	{
		// Only children named DeviceTable are read. Each grandchild is rebuilt as a Device and
		// stored under its own id, so a later entry with the same id replaces an earlier one; a
		// second DeviceTable field starts a fresh table, and only the last one survives.
		DCField[] children = getSubFieldsFrom( rootField );

		DCField[] grandChildren;
		Device    device;
		for( int i = 0 ; i < children.length ; ++i )
		{
			if( "DeviceTable".equals(children[i].getName()) )
			{
				m_devices = new Hashtable<String, Device>();
				grandChildren = getSubFieldsFrom( children[i] );
				for( int j = 0 ; j < grandChildren.length ; ++j )
				{
					device = (Device)createDCSerializableObjectFrom( grandChildren[j] );
					m_devices.put( device.getId(), device );
				}
			}
		}
		// A missing DeviceTable leaves the table null. An empty DeviceTable passes this check but
		// then fails the self-device lookup below.
		if( m_devices == null )
			throw new DCException( "Dotcom Configuration contains no devices" );

		if( !readSelfId() )
			throw new DCException( "Could not determine self server ID" );

		// getDevice also returns null when the self id maps to a non-server entry, so the self id
		// must name a DotcomDevice.
		m_selfDevice = getDevice( m_selfId );
		if( m_selfDevice == null )
			throw new DCException( "Dotcom Configuration contains no device for Self ID" );
	}

    /**
     * Each call first asks the shared reader to check and load the file, then casts the
     * configuration it holds.
     */
    public static DotcomConfig getConfig() {
        CONFIG_READER.checkAndLoad();
        return (DotcomConfig) CONFIG_READER.getConfiguration();
    }

    /**
     * Throws IMException through getSelfDevice when the self id is not in the table.
     */
    public static DotcomDevice selfDevice() throws IMException
    {
        return getConfig().getSelfDevice();
    }

    public static String selfId() {
        return getConfig().getSelfId();
    }

    public static String selfParent() throws IMException
    {
        return selfDevice().getParent();
    }

    public static String[] selfChildren() throws IMException
    {
        return selfDevice().getChildren();
    }

    /**
     * With no parent, selfParent returns null, and Hashtable.get(null) throws
     * NullPointerException, which yields false. A parent that is missing or is not a server also
     * ends in a NullPointerException and false.
     */
    public static boolean hasParentMultipleClusters() throws IMException {
      try {
        return getConfig().getDevice( selfParent() ).hasMultipleClusters();
      } catch (NullPointerException e) {
        return false;
      }
    }

    /**
     * Same null handling as hasParentMultipleClusters: no parent, or a parent that is not a
     * server, gives false.
     */
    public static boolean isParentDbOnly() throws IMException {
      try {
        return getConfig().getDevice( selfParent() ).isDbOnly();
      } catch (NullPointerException e) {
        return false;
      }
    }

    /**
     * An IMException for a null self device propagates. A broken parent link hits a
     * NullPointerException, which yields false.
     */
    public static boolean hasMultipleClusters() throws IMException {
      try {
        return getConfig().getTopMostDevice().hasMultipleClusters();
      } catch (NullPointerException e) {
        return false;
      }
    }

    /**
     * Built from the CONF environment value when the class initializes. process compares source
     * paths against this exact string.
     */
    public static final String DOTCOM_CONFIG_FILE =
        IMEnvBase.getEnv( "CONF" ) + "/dotcom.jcfg";

    /**
     * Static initializers run in textual order, so DOTCOM_CONFIG_FILE is already set when this
     * reader is built. The reader is shared by every static accessor.
     */
    static DotcomConfigReader CONFIG_READER = new DotcomConfigReader(DOTCOM_CONFIG_FILE);

    /**
     * Computed lazily by getMultihubDeleteMode and never cleared in this class.
     */
    MultihubDeleteMode m_multihubDeleteMode = null;



    /**
       Recollect this dotcom configuration
       @throws SQLException - collect failed, do not use
       @return false - error occured while saving on one of more servers or data may not be complete
       @throws IOException - save dotcom.jcfg failed
    */
    public boolean collect(String remoteId)
        throws SQLException, IOException, IMException
    {
        // Times are recorded only for a top-level collect (remoteId null), because only that path
        // calls save.
        Calendar startTime = null;
        Calendar endTime   = null;

        boolean ok = true;

        // Forced mode applies when dotcom.jcfg does not exist. In that mode the catches below turn
        // a collection failure into ok=false instead of throwing, so a partial table is still
        // saved, though not proliferated.
        forced = !new File(DOTCOM_CONFIG_FILE).exists();

        // The self id must be known before the self device can be created and keyed.
        if( !readSelfId() )
        {
            Helper.ERRORLOG("DotcomConfig.collect(" + remoteId + ") Reading Self ID FAILED");
            throw new IMException( "Reading Self Server ID failed" );
        }

        if( remoteId == null )
            startTime = Calendar.getInstance();

        // An existing table is cleared in place rather than replaced, so references obtained
        // earlier from getDevices see the new content.
        if( m_devices == null )
            m_devices = new Hashtable<String, Device>();
        else
            m_devices.clear();

        // create the self device
        m_selfDevice = new DotcomDevice( m_selfId );
		// The self device goes into the table before its collect call, which receives the same
		// table to fill with the rest of the tree.
		m_devices.put( m_selfId, m_selfDevice );
            
        try
        {
            // A false result becomes an IMException, which the IMException catch then handles like
            // any other failure.
            if( !m_selfDevice.collect( remoteId, m_devices ) )
                throw new IMException( "Collecting data for self device and sub-tree failed" );
        }
        catch( SQLException ex )
        {
            if( forced )
                ok = false;
            else
                throw ex;
        }
        catch( IMException ex )
        {
            if( forced )
                ok = false;
            else
                throw ex;
        }
        catch( IOException ex )
        {
            if( forced )
                ok = false;
            else
                throw ex;
        }
        catch( Throwable ex )
        {
            // Any other Throwable is wrapped, with its stack text, into an IMException outside
            // forced mode.
            if( forced )
                ok = false;
            else
                throw new IMException( "Unexpected exception: " + Helper.throwable2String(ex) );
        }

        // A remote collect does not write dotcom.jcfg; reCollect sends the table back to the
        // requester instead.
        if( remoteId == null )
        {
            endTime = Calendar.getInstance();
            save( startTime, endTime, ok );
        }

        return ok;
    }

    /**
     * Returns true when the derived file is missing or is not newer than the source. Equal
     * timestamps count as stale: with both at 1000, the file is rebuilt.
     */
    private boolean needToCreateDerived(File source, String derivedFN)
    {
        File f = new File(derivedFN);
        if( !f.exists() )
            return true;
        return f.lastModified() <= source.lastModified();
    }

    private void checkAndCreateDeviceInfo(File source, DotcomDevice device, File dir)
    {
        if( source == null || device == null ) return;
        // Derived file name is "<device id>.info" in the given directory.
        File f = new File(dir, device.getId() + ".info");
        if( !needToCreateDerived(source, f.getAbsolutePath()) )
            return;
        IMProperties infoFile = new IMProperties();
        // Only true flags are written, so an absent key means false. HasHL7 requires HL7_TOGGLE to
        // be exactly "on".
        if( device.isDbOnly() )
            infoFile.setProperty("DbOnly", "true");
        if( device.hasMultipleClusters() )
            infoFile.setProperty("MultipleCluster", "true");
        if( device.hasScheduler() )
            infoFile.setProperty("HasScheduler", "true");
        IMProperties hl7 = device.getHL7ServerSettings();
        if( hl7 != null && "on".equals(hl7.getProperty("HL7_TOGGLE")) )
            infoFile.setProperty("HasHL7", "true");
        IMProperties dicom = device.getDICOMSettings();
        if( dicom != null )
        {
            String aet = dicom.getProperty("AE_TITLE");
            if( aet != null )
                infoFile.setProperty( "AE_TITLE", aet );
        }
        // Written under a temporary name made unique by time and counter, then renamed onto the
        // target. If the rename fails, the temporary file is deleted and the existing file is left
        // as is.
        File tmpFN = new File( f.getAbsolutePath() + ".tmp." + System.currentTimeMillis() + "." + Helper.getCounter() );
        infoFile.recWrite( tmpFN.getPath(), "# Derived from var/conf/dotcom.jcfg\n" );
        if( !tmpFN.renameTo(f) )
            tmpFN.delete();
    }

    /* create device info files, if not present or older than source file */
    private void checkAndCreateDeviceInfoFiles( File source )
    {
        if( source == null ) return;
        // Directory comes from the DICOM_VAR environment value plus /devices.
        File infoDir = new File( IMEnvBase.getEnv("DICOM_VAR") + "/devices" );
        Enumeration e = m_devices.elements();
        while( e.hasMoreElements() )
        {
            Device device = (Device)e.nextElement();
            // Plain Device entries get no .info file.
            if( device instanceof DotcomDevice )
                checkAndCreateDeviceInfo( source, (DotcomDevice)device, infoDir );
        }
    }

    /**
     * Recursively walks the tree from a device, with infoFile as the accumulator shared by all
     * levels and originDevice naming the caller so the walk does not go back toward it. It records
     * HasScheduler and HasHL7, and DeviceTowardScheduler and DeviceTowardHL7 naming the neighbour
     * to go through.
     */
    void collectRISInfo( DotcomDevice device, String originDevice, IMProperties infoFile )
    {
        // Flags come from infoFile, so they reflect findings anywhere earlier in the walk, not
        // just at this device.
        boolean foundHL7 = "true".equals( infoFile.getProperty("HasHL7") );
        boolean foundScheduler = "true".equals( infoFile.getProperty("HasScheduler") );

        IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " (caller: "+originDevice+")" );

        /* already done */
        if( foundHL7 && foundScheduler )
        {
            IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " Both HL7 and scheduler is already set" );
            return;
        }

        /* is this server has multiple clusters, do not check local, it has no scheduler and HL7 */
        if( !device.hasMultipleClusters() )
        {
            IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " NOT multi-cluster" );

            /* check the current host */
            if( !foundScheduler )
            {
                if( device.hasScheduler() )
                {
                    infoFile.setProperty( "HasScheduler", "true" );
                    foundScheduler = true;
                    IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " Scheduler found" );
                }
            }
            if( !foundHL7 )
            {
                IMProperties hl7 = device.getHL7ServerSettings();
                if( hl7 != null && "on".equals(hl7.getProperty("HL7_TOGGLE")) )
                {
                    IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " HL7 found" );

                    infoFile.setProperty( "HasHL7", "true" );
                    foundHL7 = true;

                    // AlwaysSendCompletedMessage is set only when SEND_COMPLETED is exactly "yes".
                    if( "yes".equals( hl7.getProperty("SEND_COMPLETED") ) )
                        infoFile.setProperty( "AlwaysSendCompletedMessage", "true" );

                    int updateAllStudies = 0;
                    try
                    {
                        // "30" gives 30 and "-1" is raised to 0. A missing or non-numeric value
                        // makes parseInt throw; the catch ignores it, and the value stays 0.
                        updateAllStudies = Integer.parseInt(hl7.getProperty("UPDATE_PATIENT_IN_STUDIES"));
                        /* -1 (NONE = update no studies) or X (update studies newer than X days) */
                        if( updateAllStudies < 0 )
                            updateAllStudies = 0;
                    } catch( Throwable ex ) {}
                    infoFile.setProperty( "UpdatePatientInStudiesNewerThan", "" + updateAllStudies );
                }
            }
        }

        /* already done */
        if( foundHL7 && foundScheduler )
        {
            IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " Both HL7 and scheduler is already set [after local]" );
            return;
        }

        /* check the parent */
        String parent = device.getParent();
        // The parent is skipped when it is the caller, so a call coming up from a child does not
        // bounce back down.
        if( parent != null && !parent.equals(originDevice) )
        {
            IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " Checking parent '"+parent+"' for RIS devices " );

            // Example: self S has HL7 locally and parent P has a scheduler. Inside P, HasScheduler
            // is set; back here, DeviceTowardScheduler becomes P. Each level writes after its
            // recursive call returns, so an outer level overwrites a deeper value with its own
            // neighbour.
            collectRISInfo( getDevice(parent), device.getId(), infoFile );

            if( !foundScheduler && "true".equals(infoFile.getProperty("HasScheduler")) )
            {
                infoFile.setProperty( "DeviceTowardScheduler", parent );
                foundScheduler = true;
                IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " Scheduler found at parent " + parent );
            }
            if( !foundHL7 && "true".equals(infoFile.getProperty("HasHL7")) )
            {
                infoFile.setProperty( "DeviceTowardHL7", parent );
                foundHL7 = true;
                IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " HL7 found at parent " + parent );
            }
        }

        /* already done */
        if( foundHL7 && foundScheduler )
        {
            IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " Both HL7 and scheduler is already set [after parent]" );
            return;
        }

        /* called from child server, it will check its own children */
        if( originDevice != null && device.isChild(originDevice) )
        {
            IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " Called from child server, do not check at children" );
            return;
        }

        /* check children */
        String[] children = device.getChildren();
        if( children != null )
        {
            for( String child : children )
            {
                IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " Checking child '"+child+"' for RIS devices " );
                // Each child is called with this device as origin. The child's own parent check
                // then skips this device, and the child goes on to scan its own children.
                collectRISInfo( getDevice(child), device.getId(), infoFile );

                if( !foundScheduler && "true".equals(infoFile.getProperty("HasScheduler")) )
                {
                    infoFile.setProperty( "DeviceTowardScheduler", child );
                    foundScheduler = true;
                    IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " Scheduler found at child " + child );
                }
                if( !foundHL7 && "true".equals(infoFile.getProperty("HasHL7")) )
                {
                    infoFile.setProperty( "DeviceTowardHL7", child );
                    foundHL7 = true;
                    IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " HL7 found at child " + child );
                }

                /* already done */
                if( foundHL7 && foundScheduler )
                {
                    IMEnv.debugLog( "DotcomConfig::collectRISInfo() at " + device.getId() + " Both HL7 and scheduler is already set [after child]" );
                    break;
                }
            }
        }
    }

    private void checkAndCreateMessageFlow( File source )
    {
        // Output path comes from the IFACE_VAR environment value.
        String derivedFN = IMEnvBase.getEnv( "IFACE_VAR" ) + "/messageFlow.cfg";

        if( !needToCreateDerived(source, derivedFN) )
            return;

        IMEnv.debugLog( "DotcomConfig::process(): create messageFlow.cfg" );

        IMProperties infoFile = new IMProperties();
        // With no table, an empty messageFlow.cfg is still written.
        if( m_devices != null )
        {
            IMEnv.debugLog( "DotcomConfig::process(): devices != null" );

            // Any failure during the walk is only logged, and the flags gathered up to that point
            // are still written.
            try
            {
                collectRISInfo( m_selfDevice, null, infoFile );
            }
            catch( Throwable ex )
            {
                IMEnv.debugLog( "DotcomConfig::process() Exception: " + Helper.throwable2String(ex) );
            }
        }

        // Uses the same temporary-name-then-rename step as the .info files.
        File tmpFN = new File( derivedFN + ".tmp." + System.currentTimeMillis() + "." + Helper.getCounter() );
        infoFile.recWrite( tmpFN.getPath(), "# Derived from var/conf/dotcom.jcfg\n" );
        if( !tmpFN.renameTo(new File(derivedFN)) )
            tmpFN.delete();
    }

    /**
       Process the newly loaded or created configuration file.
    */
    public void process( File source )
    {
        IMEnv.debugLog( "DotcomConfig::process()" );

        /* pro forma checking */
        if( !DOTCOM_CONFIG_FILE.equals(source.getPath()) )
        {
            IMEnv.debugLog( "DotcomConfig::process() NOT dotcom.jcfg" );
            return;
        }

        /* create messageFlow.cfg, if not present or older than dotcom.jcfg */
        checkAndCreateMessageFlow( source );

        /* check self scheduler */
        boolean foundScheduler = false;

        /* only if this server does not have a scheduler */
        if( !m_selfDevice.hasScheduler() )
        {
            DotcomDevice d = m_selfDevice;
            for( ; d.getParent() != null ; )
            {
                d = (DotcomDevice)m_devices.get( d.getParent() );
                if( d.hasScheduler() )
                {
                    foundScheduler = true;
                    break;
                }
            }
        }

        m_hasSchedulerAbove = foundScheduler;

        // Taken from the derived file rather than recomputed, so it equals whatever HasHL7 the
        // last written messageFlow.cfg holds.
        m_hasHl7InEnterprise = ("true".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("IFACE_VAR")+"/messageFlow.cfg", "HasHL7")));

        // Runs after the table is in place; every server gets its .info file refreshed if stale.
        checkAndCreateDeviceInfoFiles( source );
    }

    /**
       Load the configuration from the given file.
       It is recommended to call DotcomConfig.load() instead of this one.
       @throws DCException - format errot, e.g. missing tag or format
       @throws SQLException - error collectin IM device structure
       @throws IOException - error saving dotcom.jcfg
       @return false - partial or no data is available, e.g. communication error
    */
    public boolean loadConfig(File inputFile)
        throws SQLException, IOException, DCException, IMException
    {
        // A missing file triggers a forced top-level collect, whose save writes the file that is
        // then read back below.
        if( !inputFile.exists() )
        {
            IMEnv.debugLog( "Load collects dotcom structure" );
            forced = true;
            boolean ok = collect(null);
            if( !ok )
            {
                IMEnv.debugLog( "DotcomConfig failed to collect dotcom structure" );
                // When collect reports partial data, its save has still written the file, but
                // nothing is loaded and false is returned.
                return false;
            }
        }
        DCRoot root = new DCRoot( "DotcomConfig" );
        root.load( inputFile );
        // Replaces the collected table with the one read from the file, and also sets the self
        // device.
        dcDeserialize( root );
        process( inputFile );
        return true;
    }

    /**
     * Checked exceptions are logged and reported as false. Unchecked exceptions still propagate.
     */
    public boolean load(File inputFile)
    {
        try {
            return loadConfig( inputFile );
        } catch( SQLException ex ) {
            IMEnv.debugLog( "SQLException caught while collecting dotcom structure " + ex.getMessage() );
        } catch( IOException ex ) {
            IMEnv.debugLog( "IOException caught while collecting or loading dotcom structure " + ex.getMessage() );
        } catch( DCException ex ) {
            IMEnv.debugLog( "DCException caught while loading dotcom configuration from " + inputFile.getAbsolutePath() + " " + ex.getMessage() );
        } catch( IMException ex ) {
            IMEnv.debugLog( "IMException caught while loading dotcom configuration from " + inputFile.getAbsolutePath() + " " + ex.getMessage() );
        } 
        return false;
    }

    private void save( Calendar startTime, Calendar endTime, boolean complete )
        throws IOException
    {
        // Builds an XML comment header. Each label is left-aligned and padded to 20 characters,
        // e.g. "Collect server" gets 6 trailing spaces before the colon.
        StringWriter sw = new StringWriter(256);
        PrintWriter pw = new PrintWriter( sw );
        pw.println( "<!--" );
        pw.format( "   %1$-20s: %2$s", "Collect server",
                   Helper.htmlEncode(m_selfId == null ? "N/A" : m_selfId) );
        pw.println();
        pw.format( "   %1$-20s: %2$s", "Collect mode",
                   forced ? "Forced (missing dotcom.jcfg)" : "Recollect" );
        pw.println();
        if( startTime != null )
        {
            // %tF %tT prints the calendar as yyyy-mm-dd hh:mm:ss.
            pw.format( "   %1$-20s: %2$tF %2$tT", "Collect started", startTime );
            pw.println();
        }
        if( endTime != null )
        {
            pw.format( "   %1$-20s: %2$tF %2$tT", "Collect ended", endTime );
            pw.println();
        }
        // DotcomDevice entries count as servers and all other entries as devices.
        int deviceCount = 0;
		int dotcomCount = 0;
		if( m_devices != null )
		{
			Iterator i = m_devices.values().iterator();
			while( i.hasNext() )
			{
				if( i.next() instanceof DotcomDevice )
				{
					++dotcomCount;
				}
				else
					++deviceCount;
			}
		}
		pw.format( "   %1$-20s: %2$d", "Server count", Integer.valueOf(dotcomCount) );
		pw.println();
        pw.format( "   %1$-20s: %2$d", "Device count", Integer.valueOf(deviceCount) );
		pw.println();
        pw.println( "-->" );
        pw.close();

        DCRoot root = new DCRoot( "DotcomConfig" );
        dcSerialize( root );
        root.save( DOTCOM_CONFIG_FILE, sw.toString() );

        // Only a complete collect is proliferated. A partial one is saved locally only.
        if( complete )
        {
            DotcomToolbox.proliferateFile( DOTCOM_CONFIG_FILE );
        }
    }

    /**
     * Returns null when the table is not built, the id is absent, or the entry is not a server. A
     * null id makes Hashtable.get throw NullPointerException.
     */
    public DotcomDevice getDevice( String deviceId )
    {
        if( m_devices == null )
            return null;
        Object o = m_devices.get( deviceId );
        if( o instanceof DotcomDevice )
            return (DotcomDevice)o;
        return null;
    }

    public DotcomDevice getSelfDevice()
        throws IMException
    {
        // Looks the self id up in the table on every call instead of returning m_selfDevice.
        DotcomDevice self = getDevice( m_selfId );
        if( self == null )
            throw new IMException( "EXCEPTION_CONFIGURATION_DOES_NOT_CONTAINS_INFO", true );
        return self;
    }

    /**
     * Set by collect and loadConfig. save uses it to label the header, and collect uses it to
     * decide whether failures are swallowed.
     */
    boolean forced = false;
    
    /**
       Recollect the configuration.
       @param remoteId - null - execute collection on self, proliferate data to other servers
                       - not null - execute collection recursively on the given server,
                                    send the result back to the requestor server
    */
    public static DotcomConfig reCollect( JspWriter out, String remoteId )
        throws SQLException, IOException, IMException
    {
        // Works on a new instance, not the shared configuration held by the reader.
        DotcomConfig self = new DotcomConfig();
        if( !self.collect( remoteId ) )
            throw new IMException( "Collecting dotcom config " + (remoteId==null ? "": " for "+remoteId) + " failed" );
        // For a remote request, the self id and device table are written to the response and
        // flushed. No file is saved on this path.
        if( remoteId != null )
        {
            DotcomDevice.writeRemoteConfig( out, self.getSelfId(), self.getDevices() );
            out.flush();
        }
        return self;
    }

    boolean readSelfId()
    {
        // Cached after the first successful read, so later calls never touch the file.
        if( m_selfId != null )
            return true;
        m_selfId = staticReadSelfID();
        return m_selfId != null;
    }

    public static String staticReadSelfID()
    {
        File serverId = new File( IMEnvBase.getEnv( "CONF" ) + "/serverid.cfg" );
        if( !serverId.exists() )
        {
            // When serverid.cfg is missing, the DOTCOM_HOME script is run with only HOME in its
            // environment before the file is read.
            Helper.runCommand( new String[] { IMEnvBase.getEnv( "DOTCOM_HOME" ) + "/createselfid.sh" }, new String[] { "HOME="+IMEnvBase.getEnv("HOME") } );
        }
        IMProperties p = new IMProperties();
        p.recRead( serverId.getAbsolutePath() );
        // Null when the file lacks SELF_SERVER_ID, which makes readSelfId report failure.
        return p.getProperty( "SELF_SERVER_ID" );
    }

    public String getSelfId()
    {
        return m_selfId;
    }

    public Map<String, Device> getDevices()
    {
        // Returns the field itself, so callers share the live table.
        return m_devices;
    }

    /**
       @return true if routing towards the given target ID will lead to a DbOnly server
    */
    public boolean isDbOnlyServerOnRouteTo( String targetId )
        throws IMException
    {
        Stack<String> route = new Stack<String>();
        // A target the self device cannot route to counts as not behind a DbOnly server.
        if( !m_selfDevice.getRouteTo( targetId, m_devices, route ) )
            return false;

        /* if the current device is dbOnly and the route is down, ignore the direction to parent */
        if( m_selfDevice.isDbOnly() )
        {
            // For a DbOnly self, entries at the top of the stack are removed while they are DbOnly
            // children of self. Removal stops at the first entry that is not.
            while( !route.isEmpty() )
            {
                String to = route.peek();
                if( m_selfDevice.isChild(to) && getDevice(to).isDbOnly() )
                {
                    route.pop();
                }
                else
                    break;
            }
        }

        boolean isDbOnly = false;
        // The Stack iterator runs in insertion order. The target itself is skipped, so only
        // intermediate hops decide the result, and the loop ends at the first DbOnly hop.
        for( Iterator i = route.iterator() ; i.hasNext() && !isDbOnly ; )
        {
            String to = (String)i.next();
            Helper.DEBUG( "isDbOnlyServerOnRouteTo", "Checking " + to + " on route to " + targetId );
            if( targetId.equals(to) )
            {
                Helper.DEBUG( "isDbOnlyServerOnRouteTo", " skipping " + to + " from checking" );
                continue;
            }
            isDbOnly |= getDevice(to).isDbOnly();
        }
        return isDbOnly;
    }

    /**
       @return Vector of server IDs that has archive settings on them
    */
    public Vector<String> getArchiveServers()
    {
        Vector<String> result = new Vector<String>();
        if( m_devices == null )
            return result;
        Enumeration e = m_devices.elements();
        DotcomDevice d;
        IMProperties p;
        while( e.hasMoreElements() )
        {
            try
            {
                // Non-server entries fail the cast, and servers without archive settings fail on
                // the lookup; the catch skips both.
                d = (DotcomDevice)e.nextElement();
                if( d.isDbOnly() )
                    continue;
                p = d.getArchiveSettings();
                String archive = p.getProperty( "Archive", "no" );
                if( "yes".equals(archive) || "readonly".equals(archive) )
                {
                    if( !isDbOnlyServerOnRouteTo(d.getId()) )
                        result.add( '@' + d.getId() );
                }
            }
            catch( Throwable ex ) {}
        }
        return result;
    }

    public Vector<String> getEnterpriseArchives(boolean sCheck)
    {
        Vector result = new Vector();
        if( m_devices == null )
            return result;
        for( Enumeration e = m_devices.elements() ; e.hasMoreElements() ; )
        {
            Device device = (Device)e.nextElement();
            if( !(device instanceof DotcomDevice) )
                continue;
            DotcomDevice server = (DotcomDevice)device;
            
            /* skip DbOnlys */
            if( server.isDbOnly() )
                continue;

            /* Check NO_DELETE */
            IMProperties limitsettings = server.getLimitSettings();
            if( limitsettings == null )
                limitsettings = new IMProperties();

            /* check archive settings */
            String archive = "no";
            IMProperties archiveSettings = server.getArchiveSettings();
            if( archiveSettings != null )
                archive = archiveSettings.getProperty( "Archive", "no" );
                
            /* servers archiving with "yes" are skipped */
            if( "yes".equals( archive ) )
                continue;
            /* only "no" or "readonly" archives with NO_DELETE set are kept */
            else if( ("no".equals( archive ) || "readonly".equals(archive))
                     && "true".equals( limitsettings.getProperty("NO_DELETE","true") ) )
            {
                ;
            }
            else
                continue;

            /* if the server itself, or the server is on the boss side */
            if( sCheck && m_selfId.equals(server.getId()) )
                result.add( server.getId() );
            else if( isAbove( m_selfDevice, server ) )
                result.add( server.getId() );
        }
        return result;
    }

    /**
       @param includeDisabledDevices - disabled devices are included in the result
       @return Vector of QR devices in "device@server" form
    */
    public Vector<String> getQRDevices( boolean includeDisabledDevices )
    {
        Vector<String> result = new Vector<String>();
        if( m_devices == null )
            return result;
        Enumeration e = m_devices.elements();
        DotcomDevice d;
        while( e.hasMoreElements() )
        {
            try
            {
                d = (DotcomDevice)e.nextElement();
                // Servers that are DbOnly or reached through a DbOnly server are skipped. Results
                // look like "device@server".
                if( d.isDbOnly() || isDbOnlyServerOnRouteTo(d.getId()) )
                    continue;
                String[] qrd = d.getQRDevices( includeDisabledDevices );
                if( qrd == null )
                    continue;
                for( int i = 0 ; i < qrd.length ; ++i )
                    result.add( qrd[i] + '@' + d.getId() );
            }
            catch( Throwable ex ) {}
        }
        return result;
    }

    /**
       @return String[] of foreign AE titles
    */
    public String[] getMoveTargetDevices()
    {
        // TreeSet sorts the AE titles and drops duplicates.
        TreeSet<String> result = new TreeSet<String>();
        if( m_devices == null )
            return new String[0];
        Enumeration<Device> e = m_devices.elements();
        DotcomDevice d;
        while( e.hasMoreElements() )
        {
            try
            {
                d = (DotcomDevice)e.nextElement();
                if( d.isDbOnly() || isDbOnlyServerOnRouteTo(d.getId()) )
                    continue;
                DicomInterface[] interfaces = d.getInterfacesSupporting( "StrP" );
                if( interfaces == null )
                    continue;
                for( int i = 0 ; i < interfaces.length ; ++i )
                {
                    String dev = interfaces[i].getDevice();
                    // Interfaces whose device is a server in the shared configuration from
                    // getConfig, not in this instance, are left out, so only foreign targets
                    // remain.
                    if( getConfig().getDevice(dev) == null )
                        result.add( interfaces[i].getAETitle() );
                }
            }
            catch( Throwable ex ) {}
        }
        return result.toArray( new String[0] );
    }

    /**
       @return a list of server Ids of hubs of "parentId" excluding hubs under
       "excludeId" (excluding "excludeId" itself too)
    */
    public List<String> getHubs(String parentId, String excludeId)
    {
        List<String> result = new ArrayList<String>();
        DotcomDevice parent = getDevice( parentId );
        if( parent == null )
            return result;
        // Requires parentId's children array to be non-null and excludeId to be non-null.
        String[] children = parent.getChildren();
        for( int i = 0 ; i < children.length ; ++i )
        {
            String child = children[i];
            DotcomDevice childDevice = getDevice( child );
            if( excludeId.equals(childDevice.getId()) )
                continue;
            // A DbOnly child is replaced by its own hubs. Example: children A (DbOnly, with child
            // B) and C equal to excludeId give [B], and C's subtree is never entered.
            if( !childDevice.isDbOnly() )
                result.add( child );
            else
                result.addAll( getHubs(child, excludeId) );
        }
        return result;
    }

    /**
       @return server IDs for all servers
       @param mark - mark the top-most device with an empty string, if true, keeps it otherwise
    */
    public String[] getServers(boolean mark)
    {
        DotcomDevice self = null;
        // If the top-most device cannot be found, self stays null and nothing is marked.
        try { self = getTopMostDevice(); } catch( IMException ex ) {}
        Vector<String> result = new Vector<String>();
        if( m_devices == null )
            return new String[0];
        Enumeration e = m_devices.elements();
        DotcomDevice d;
        while( e.hasMoreElements() )
        {
            try
            {
                d = (DotcomDevice)e.nextElement();
                if( mark && d.equals(self) )
                    result.add( "" );
                else
                    result.add( d.getId() );
            }
            catch( Throwable ex ) {}
        }
        return result.toArray( new String[0] );
    }

    public List<String> getSubtree( String deviceId )
    {
        // Returns a pre-order list starting with deviceId. Every id reached must be a server whose
        // children array is non-null.
        List<String> subtree = new ArrayList<String>();
        subtree.add( deviceId );
        String[] children = getDevice(deviceId).getChildren();
        for( int i = 0 ; i < children.length ; ++i )
            subtree.addAll( getSubtree(children[i]) );
        return subtree;
    }

    /**
       @return server ids that are HL7 running locally (can send HL7 at its local devices)
    */
    public String[] getHl7Servers()
    {
        Vector<String> result = new Vector<String>();
        // Returns null both when there is no table and when no server qualifies, never an empty
        // array.
        if( m_devices == null )
            return null;
        Enumeration e = m_devices.elements();
        while( e.hasMoreElements() )
        {
            try
            {
                DotcomDevice d = (DotcomDevice)e.nextElement();
                if( isDbOnlyServerOnRouteTo(d.getId()) )
                    continue;
                IMProperties p = d.getHL7ServerSettings();
                if( p == null )
                    continue;
                // A missing HL7_TOGGLE counts as "off".
                if( !"on".equals(p.getProperty("HL7_TOGGLE","off")) )
                    continue;
                result.add( d.getId() );
            }
            catch( Throwable ex ) {}
        }
        return result.isEmpty() ? null : result.toArray( new String[0] );
    }

    /**
       @return DotcomDevice of the server where one need to send the message to to reach the given target ID
    */
    public DotcomDevice getServerTowards( String targetId )
        throws IMException
    {
        String server = getServerNameTowards( targetId );
        if( server == null )
            return null;
        // Also null when the next hop is not a server entry.
        return getDevice(server);
    }

    /**
       @return String of the server ID where one need to send the message to to reach the given target ID
    */
    public String getServerNameTowards( String targetId )
        throws IMException
    {
        if( m_selfDevice == null )
        {
            IMEnv.debugLog( "getServerNameTowards() selfDevice is null" );
            return null;
        }
        Stack<String> route = new Stack<String>();
        if( !m_selfDevice.getRouteTo( targetId, m_devices, route ) )
            return null;
        if( route.empty() )
            return null;
        // The popped top entry is taken as the next hop. No self device, no route, or an empty
        // route each give null.
        return route.pop();
    }

    public DotcomDevice getTopMostDevice()
        throws IMException
    {
        if( m_selfDevice == null )
            throw new IMException( "Self device is null" );
        DotcomDevice device = m_selfDevice;
        // Follows parent links to the root of the tree.
        while( device.getParent() != null )
            device = getDevice(device.getParent());
        return device;
    }

    public DotcomDevice getTopMostDeviceInSingleEnterprise()
        throws IMException
    {
        if( m_selfDevice == null )
            throw new IMException( "Self device is null" );
        DotcomDevice device = m_selfDevice;
        // Stops below the first ancestor with multiple clusters. For S→P→G where G has multiple
        // clusters, the result is P.
        while( device.getParent() != null && !getDevice(device.getParent()).hasMultipleClusters() )
            device = getDevice(device.getParent());
        return device;
    }

    public void print( Writer out ) throws IOException, IMException
    {
        out.write( "Self ID: " + m_selfId + '\n' );
        out.write( "Devices:\n" );
        Enumeration e = m_devices.elements();
        while( e.hasMoreElements() )
            ((Device)e.nextElement()).print( out );
        out.write( "Tree:\n" );
        if( m_selfDevice == null )
        {
            out.write( "ERROR: Self Device is NULL\n" );
            return;
        }
        // The tree is printed from the root, with the self id passed along to printTree.
        DotcomDevice device = m_selfDevice;
        while( device.getParent() != null )
            device = getDevice(device.getParent());
        device.printTree( out, m_devices, m_selfId, 0 );
    }

    /**
       @return Stack of device IDs towards the given target, source on top
    */
    public Stack<String> getRoute( DotcomDevice source, DotcomDevice target )
        throws IMException
    {
        Stack<String> route = new Stack<String>();
        // The result of getRouteTo is ignored. Source is pushed when absent, so a failed route
        // yields a stack holding only the source.
        source.getRouteTo( target.getId(), m_devices, route );
        if( !route.contains(source.getId()) )
            route.push( source.getId() );
        return route;
    }

    /**
       @return true if this is below a scheduler, thus it does not need its own scheduler
    */
    public boolean hasSchedulerAbove()
    {
        return m_hasSchedulerAbove;
    }

    public boolean hasHl7InEnterprise()
    {
        return m_hasHl7InEnterprise;
    }

    /**
       @return true if target is an ancestor of current
    */
    public boolean isAbove(DotcomDevice current, DotcomDevice target)
    {
        // Recurses up the parent links of current. It is true when target appears anywhere on the
        // chain and false once a device without a parent is reached.
        String parent = current.getParent();
        String targetId = target.getId();
        if( parent == null )
            return false;
        else if( parent.equals(targetId) )
            return true;
        else
            return isAbove(getDevice(parent),target);
    }

    MultihubDeleteMode getMultihubDeleteMode()
        throws IMException
    {
        if( m_multihubDeleteMode == null )
        {
            // Checks the self device first, then each ancestor. The first MultihubDeleteMode
            // setting that maps to a mode wins, and errors at a level just move on to the parent.
            DotcomDevice device = getSelfDevice();
            while( device != null )
            {
                try
                {
                    String setting = device.getProcessModeSettings().getProperty("MultihubDeleteMode");
                    m_multihubDeleteMode = MultihubDeleteMode.settingToMode(setting, null);
                    if( m_multihubDeleteMode != null )
                        return m_multihubDeleteMode;
                } catch( Throwable ex ) {}
                String parent = device.getParent();
                device = ( parent == null ) ? null : getDevice(parent);
            }
            // OBSOLETE is the default when no device on the chain yields a mode, and it is cached
            // like a found mode.
            m_multihubDeleteMode = MultihubDeleteMode.OBSOLETE;
            return m_multihubDeleteMode;
        }
        return m_multihubDeleteMode;
    }

    /**
     * Null means not computed yet. Only hasVersion8 assigns it, once, and it is not reset when
     * m_devices is later replaced.
     */
    Boolean m_hasVersion8 = null;
    /**
     * The flag is computed once, under a lock with a second null check, and set only when the scan
     * is done. The scan starts at FALSE, so a map with no version 8 server, or only non-server
     * entries, gives false. Entries that are not DotcomDevice fail the cast and are skipped.
     */
    public boolean hasVersion8()
    {
        if( m_hasVersion8 == null )
        {
            synchronized(this)
            {
                if( m_hasVersion8 == null )
                {
                    Boolean hasVersion8 = Boolean.FALSE;

                    for( Device device : m_devices.values() )
                    {
                        try
                        {
                            if( ((DotcomDevice)device).isV8() )
                            {
                                hasVersion8 = Boolean.TRUE;
                                break;
                            }
                        }
                        catch( Throwable ex ) {}
                    }
                    m_hasVersion8 = hasVersion8;
                }
            }
        }
        return m_hasVersion8;
    }

}

package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMFieldManager;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskToolbox;
import mellevex.taskd.Taskd;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Encapsulates actions related to autocorrection of duplicate studies
 * The actual autocorrection work is performed by Matching and Merge objects
 */
public class AutoCorrection extends IMScript
{
    static final String m_studyTableName = IMEnvBase.getEnv("STUDYTBL");
    static Matching m_matching;
    static Merge m_merge; 
    static IMFieldManager m_fm;
    static Syslog m_genLogger;
    static Syslog m_operLogger;
    
    static final String[] MERGE_MISC_CONF_FILES = { IMEnvBase.getEnv("CONF") + "/mergemisc.conf", IMEnvBase.getEnv("CASES_HOME")  + "/cfg/mergemisc.conf"};
    
    static {
    	//sets up the syslog loggers
    	m_genLogger = new Syslog("autocorrection", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    	m_operLogger = new Syslog("autocorrection", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    	m_matching = new Matching(IMEnvBase.getEnv("CONF") + "/matching.cfg");
       	m_merge = new Merge();
       	// prepare field manager that is used for merging modifiers as well
       	m_fm = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"),
       			IMEnvBase.getEnv("TYPESTBL"), IMEnvBase.getEnv("STUDYTBL"));
    }
    
    /**
     * given study attributes, find a list of matching orders, if any 
     */
    static Vector<Merge.Order> findMatchingOrders(Properties attributes) throws SQLException {
    	String[] orders = m_matching.getMatchingOrders(attributes, m_studyTableName, m_genLogger);
    	if (orders==null) {
    		return null;
    	}

    	//retrieve the orders' attributes and find if they match
    	Vector v = new Vector();
    	for (int i=0; i<orders.length; i++) {
    		Properties orderAttributes = getStudyAttributes(orders[i]);
    		// One order whose row can't be read aborts the whole lookup, so a partial order list
    		// is never merged.
    		if (orderAttributes==null) { 
    			return null;
    		} else {
    			v.add(orderAttributes);
    		}
    	}

    	//purpose of this part is to see if the orders found for the studies in question will
    	//all match a particular study (possibly, the original one)
    	Properties[] ordersAttributes  = (Properties[])v.toArray(new Properties[0]);
    	Matching.MatchingEntry m = m_matching.getMatchingStudy(ordersAttributes, m_studyTableName, m_genLogger);
    	if (m==null) { //no study found
    		return null;
    	}
    	String foundStudy = m.getStudy();
    	
    	// The orders count only if they match back to the very study passed in; when they point to
    	// another study, nothing is merged.
    	if (foundStudy.equals(attributes.getProperty("STYIUID"))) { 
    		//the orders now match the study; build the order list to merge
    		Vector<Merge.Order> ret = new Vector<Merge.Order>();
    		for (Properties curOrder : ordersAttributes) {
    			String study = curOrder.getProperty("STYIUID");
    			String placer = curOrder.getProperty("ORDERNUM");
    			String priority = curOrder.getProperty("PRIORITY");
    			ret.add(new Merge.Order(study,placer,priority));
    		}
    		return ret;
    	} else {
    		return null;
    	}
    }

    /**
     * given an array of order attributes, find if there is any study in the database (scheduled or not) 
     * that matches these orders' attributes
     */
    static String findMatchingStudy(Properties[] ordersAttributes) throws SQLException {
        Matching.MatchingEntry m = m_matching.getMatchingStudy(ordersAttributes,
                m_studyTableName, m_genLogger);
        if (m == null) {
            return null;
        }
        String curStudy = m.getStudy();
        Properties studyAttributes = getStudyAttributes(curStudy);
        if (studyAttributes == null) {
            return null;
        }
        m_genLogger.syslog(7, "Matching study " + curStudy
                + "; By MWL: " + m.isMwl());
        // The recent-activity check runs only for studies matched by some way other than MWL; MWL
        // matches skip it.
        if (!m.isMwl()) { // only do this for non-MWL studies
            // do not match to study if user action is received within last 15 min
            m_genLogger.syslog(7, "Checking receive date");
            String recvDate = studyAttributes.getProperty("RCVDATE", "");
            String recvTime = studyAttributes.getProperty("RCVTIME", "");
            // When either the receive date or the receive time is missing, the age check is
            // skipped and the study may still match.
            if (!("".equals(recvDate) || "".equals(recvTime))) {
                long cur = System.currentTimeMillis();

                try {
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                            "yyyyMMdd HHmmss");
                    java.util.Date dt = sdf.parse(recvDate + " " + recvTime);
                    long diff = cur - dt.getTime();
                    // 15 * 60 * 1000 = 900000 ms. A study received less than 15 minutes ago is
                    // left alone, and so is one with a receive time set in the future, because its
                    // diff is negative.
                    if (diff < 15 * 60 * 1000) { // user action detected
                        return null;
                    }
                } catch (java.text.ParseException pe) {
                    // A receive date or time that can't be parsed blocks the match instead of
                    // being ignored.
                    return null;
                }
            }
        }
        // make sure that the study still matches all original orders (we don't want to allow
        // orders that didn't match the study to be added to it)
        m_genLogger.syslog(7, "Get Matching orders to "
                + curStudy);
        String[] orders = m_matching.getMatchingOrders(studyAttributes,
                m_studyTableName, m_genLogger);
        if (orders == null || orders.length == 0) {
            return null;
        }

        m_genLogger
                .syslog(7, "Matching Orders found for "
                        + curStudy + " check if the same as original ones");
        // The sets ignore order and duplicates, so the study matches only when its matching orders
        // are exactly the same UIDs as the orders given, with none added and none missing.
        HashSet originUids = new HashSet();
        HashSet foundUids = new HashSet();

        for (int i = 0; i < ordersAttributes.length; i++) {
            m_genLogger.syslog(7, "original order"
                    + ordersAttributes[i].getProperty("STYIUID", ""));
            originUids.add(ordersAttributes[i].getProperty("STYIUID", ""));
        }
        for (int i = 0; i < orders.length; i++) {
            m_genLogger.syslog(7, "found order" + orders[i]);
            foundUids.add(orders[i]);
        }
        if (originUids.equals(foundUids)) {
            m_genLogger.syslog(6, "Return matching study "
                    + curStudy);
            return curStudy;
        } else {
            m_genLogger
                    .syslog(6, "NOT matching study");
            return null;
        }
    }

    /**
     * given order attributes, find the study matching them, merge the orders into it, and return 
     * true if something was found and there were no errors, or false otherwise
     */
    static boolean correctOrder(Properties[] ordersAttributes) throws SQLException {
    	if (ordersAttributes==null || ordersAttributes.length ==0) {
			return false;
		}
    	String studyIds = "";
		Vector orders = new Vector();
		for (int i=0; i<ordersAttributes.length; i++) {
    		String uid = ordersAttributes[i].getProperty("STYIUID");
    		String placer = ordersAttributes[i].getProperty("ORDERNUM");
    		String priority = ordersAttributes[i].getProperty("PRIORITY");
			orders.add(new Merge.Order(uid,placer,priority));
    		studyIds += "," + uid;
		}
		// The loop always runs at least once because the array was checked as non-empty, so there
		// is a leading comma to drop.
		studyIds = studyIds.substring(1); //remove first comma
    	
		String foundStudy = findMatchingStudy(ordersAttributes);

		if (foundStudy == null) {
			m_genLogger.syslog(6, "No matching study found for order(s) " + studyIds);
			return false;
		} else {
			m_genLogger.syslog(6, "Matching study found for orders (orders: " + studyIds
				+	"; study: " + foundStudy + ")");

			if (m_merge.mergeStudies(foundStudy, orders, m_fm, m_operLogger)) {
				m_genLogger.syslog(6, "Study has been autocorrected (order: "
						 + studyIds + "; study: " + foundStudy + ")");
				return true;
			} else {
				m_genLogger.syslog(3, 
				"Autocorrecting study failed (order: " + studyIds + "; study: " + foundStudy + ")");
				return false;
			}
		}
    }

    /**
     * given an array of study uids, retrieves the studies' attributes, look for their orders, 
     * find matching studies, and merge them. return true if something was found and there were no errors, 
     * or false otherwise
     */
    public static boolean correctOrder(String[] uids) throws SQLException {
    	if (uids==null || uids.length ==0) {
    		return false;
    	}
    
    	Vector attributes = new Vector();
    	for (int i=0; i<uids.length; i++) {
    		Properties studyAttributes = getStudyAttributes(uids[i]);
    		if (studyAttributes==null) { 
				return false;
			} else {
    			attributes.add(studyAttributes);
    		}
    	}
    	return correctOrder((Properties[])attributes.toArray(new Properties[0]));
    }
    
    /**
     * given an arguments object, find if there is a study in the database that matches the study in question,
     * merge them, and return true if there were no errors. if no matching study is found, do nothing and return false
     */
    public static boolean correctStudy(IMScriptContext context, Properties attributes) throws SQLException {
	String studyId = attributes.getProperty("STYIUID");

	Vector orders = findMatchingOrders(attributes);
	boolean isStat = false;
	if(orders != null && !orders.isEmpty())
	{
	    String studyIds = "";
	    Iterator iter = orders.iterator();
	    while(iter.hasNext())
	    {
		Merge.Order order = (Merge.Order)iter.next();
		studyIds += "," + order.getUID();
		// A single stat order among the matches is enough to raise the job priority.
		isStat  |= order.isStat();
	    }
	    // A failure to change the priority is only logged and does not stop the merge.
	    if(isStat && context != null) // stat order: raise the job priority
	    {
		Helper.DEBUG("correctStudy", "Increase job priority for " + context.getJobId() + " (" + studyId + ")");
		try
		{
		    Taskd.changeRelPriority(context.getJobId(), TaskToolbox.getStatStudyRelPriority(), null, null);
		}
		catch(Throwable throwable)
		{
		    Helper.DEBUG("correctStudy" , Helper.throwable2String(throwable));
		}
	    }
	    
	    // Safe because orders is non-empty here, so studyIds starts with a comma.
	    studyIds = studyIds.substring(1); //remove first comma
	    m_genLogger.syslog(6, 
		"Matching orders found for study (order: " + studyIds
		+	"; study: " + studyId + ")");

	    if (m_merge.mergeStudies(studyId, orders, m_fm, m_operLogger)) {
		m_genLogger.syslog(6, "Study has been autocorrected (order: " +
		studyIds + "; study: " + studyId + ")");
		return true;
	    } else {
		m_genLogger.syslog(3, 
		    "Autocorrecting study failed (order: " +
		studyIds + "; study: " + studyId + ")");
		return false;
	    }
	} else {
	    m_genLogger.syslog(6, "No matching orders found for study " + studyId);
	    return false;
	}
    }
    
    /**
     * given a study id, find if there is a study in the database that matches the study in question,
     * merge them, and return true if there were no errors. if no matching study is found, do nothing and return false
     */
    public static boolean correctStudy(IMScriptContext context, String uid) throws SQLException {
    	Properties attributes = getStudyAttributes(uid);
    	if (attributes==null) { 
    		return false;
    	} else {
    		return correctStudy(context, attributes);
    	}
    }
    
    /**
     * given a study id in the database, return its Properties object, or null if not found
     */
    static Properties getStudyAttributes(String id) throws SQLException {
    	Properties ret = null;
    	String sql = "select * from " + m_studyTableName + " WHERE STYIUID=?";
		PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
		try {
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			// Only the first row is used; any further rows with the same STYIUID are ignored.
			while (rs.next()) {
				ret = makePropFromRow(rs);
				break;
			}
			rs.close();
		} finally {
			ps.close();
		}
		return ret;
    }

    /**
     * create a where clause for orders that are expired and that can be immediately 
     * corrected in the database
     */
    public static String createWhereClauseForExpiredOrders() {            
            	String currentDate = Helper.longToDate(System.currentTimeMillis());
	      	// Picks open orders (MAINST below zero) whose date is unset or not after today, and
	      	// skips rows with Dcstudy_D set to 'yes'.
	      	return " WHERE MAINST<0 AND (THEDATE IS NULL OR THEDATE<='" + currentDate  + "') AND " +
                                 "Dcstudy_D!='yes'";
    }

    /**
     * create and return a Properties object from the given ResultSet object
     */
    public static Properties makePropFromRow(ResultSet rs) throws SQLException {
    	if (rs==null) {
    		return null;
    	}
    	Properties ret = new Properties();
		ResultSetMetaData rdsm = rs.getMetaData();
		int cols = rdsm.getColumnCount();
		for (int i=1; i<=cols; i++) {
			String key = rdsm.getColumnName(i); 
			String val = rs.getString(i);
			// Columns with a null value are left out, so a caller's getProperty returns null or
			// its default for them.
			if (key!=null && val!=null) {
				ret.setProperty(key,val);
			}
		}
		return ret;
    }
    
    /**
     * corrects the expired orders, that is, if any expired order matches a study then merge them.
     */
    public static void correctExpiredOrders() throws SQLException {
        // The ORDER BY on PSTYIUID is required by the grouping loop below; without it, orders of
        // one placer would be split across several correctOrder calls.
        String sql = "select * from " + m_studyTableName + createWhereClauseForExpiredOrders() + " order by PSTYIUID";

	m_genLogger.syslog(7, "correctExpiredOrders(): " + sql);
    
	PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
	try {
	    ResultSet rs = ps.executeQuery();

	    /* the procedure is the following:
	       (1) for all expired orders x
	       (2) collect the orders (p1,p2,...,pn) that have the same placer as x  
	       (3) find the study matching orders (p1,p2,...,pn) and merge them */
	    Vector expiredOrdersSet = new Vector();
	    String lastPlacer = null;

	    while (rs.next()) {
	       Properties expiredOrderAttributes = makePropFromRow(rs);	

	       if (expiredOrderAttributes==null) {
		   continue; //error in creating properties: skip
	       }

	       String newPlacer = expiredOrderAttributes.getProperty("PSTYIUID", "");
	       // Rows arrive sorted by PSTYIUID, so orders that share a placer are adjacent; a change of
	       // placer closes the current group. The first row never matches the null lastPlacer.
	       if (newPlacer.equals(lastPlacer)) { 
		    expiredOrdersSet.add(expiredOrderAttributes);
	       } else {
		    // The finished group is corrected as a unit; an exception there is logged and does not
		    // stop the scan of the remaining groups.
		    if (!expiredOrdersSet.isEmpty()) { //new placer: don't forget to empty cache as well!
			Properties[] ordersArray = (Properties[])expiredOrdersSet.toArray(new Properties[0]);
			try {
			    correctOrder(ordersArray);
			} catch (Throwable t) {
			    Helper.ERRORLOG("Correcting expired order failed: " +
				Helper.throwable2String(t));
			}
			expiredOrdersSet.clear();
		    }
		
		    lastPlacer = newPlacer;
		    expiredOrdersSet.add(expiredOrderAttributes);
	       }
	    }

	    rs.close();
       
	    // The last group is never closed by a placer change inside the loop, so it has to be corrected
	    // here.
	    if (!expiredOrdersSet.isEmpty()) { //don't forget the leftovers!
		Properties[] ordersArray = (Properties[])expiredOrdersSet.toArray(new Properties[0]);
		try {
		    correctOrder(ordersArray);
		} catch (Throwable t) {
		    Helper.ERRORLOG("Correcting expired order failed: " +
			Helper.throwable2String(t));
		}
		expiredOrdersSet.clear();
	    }
	} finally {
	    ps.close();
	}
    }
    
    /**
     * given a placer id, corrects all open orders found for it, as long as each order is
     * scheduled in the past or in the near future; otherwise nothing is corrected
     */
    public static void correctLateOrder(String openPlacer) throws SQLException {
	
	String sql =
	    "select * from " + m_studyTableName + " WHERE PSTYIUID=?" +
	    " AND MAINST<0 AND Dcstudy_D!='yes'";
	PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
	try {
	    ps.setString(1, openPlacer);
	    ResultSet rs = ps.executeQuery();
    
	    Vector lateOrderSet = new Vector();
	    while (rs.next()) {
		Properties lateOrderAttributes = makePropFromRow(rs);	
		    
		if (lateOrderAttributes==null) {
		       continue; //error in creating properties: skip
		}
	    
		String schdt = lateOrderAttributes.getProperty("SCHDATE");
		String schtm = lateOrderAttributes.getProperty("SCHTIME");
	    
		// A single order with no scheduled date cancels correction of the whole placer, including
		// orders already collected.
		if (schdt == null) {
		    m_genLogger.syslog(3,
		    "correctLateOrder: could not get scheduled date for order " +
		    "{uid: " + lateOrderAttributes.getProperty("STYIUID") +
		    "; puid: " + openPlacer + "} " +
		    " - SKIP IMMEDIATE LATE CORRECTION");
		    return;
		}
	    
		// format date/time string based on whether we actually have a time or not
		StringBuilder sb = new StringBuilder(32);
		sb.append(schdt);
		if (schtm != null) {
		    sb.append("_").append(schtm);
		}
		String scheduled = sb.toString();
		IMTypeDA_TM type = new IMTypeDA_TM();
		// The pattern selects schedule times that are now or earlier; the string is the date
		// alone, or date_time when a time is set.
		if (type.isMatching("(0 minutes-)()()", scheduled, false)) {
		    m_genLogger.syslog(7,
		    "correctLateOrder: scheduled date (" + scheduled + ") is in the past " +
		    "for order " +
		    "{uid: " + lateOrderAttributes.getProperty("STYIUID") +
		    "; puid: " + openPlacer + "} ");
		    lateOrderSet.add(lateOrderAttributes);
		} else {
		    int nearFuture = 60; // minutes
		    try {
			// If the setting is missing or not an integer, the default of 60 minutes is kept.
			nearFuture = Integer.parseInt(IMEnv.getConfigProperty(MERGE_MISC_CONF_FILES,
				"FutureOrderAllowanceMinutes"));
		    } catch (Throwable ignore) {
			// default is 60
		    }
		    if (type.isMatching("(+" + nearFuture + " minutes)()()", scheduled, false)) {
			m_genLogger.syslog(7,
			"correctLateOrder: scheduled date (" + scheduled + ") is in the near future" +
			" (within " + nearFuture + " minutes) " +
			"for order " +
			"{uid: " + lateOrderAttributes.getProperty("STYIUID") +
			"; puid: " + openPlacer + "} ");

			lateOrderSet.add(lateOrderAttributes);
		    } else {
			m_genLogger.syslog(7,
			"correctLateOrder: scheduled date (" + scheduled + ") is in the far future" +
			" (beyond " + nearFuture  + " minutes) " +
			"for order " +
			"{uid: " + lateOrderAttributes.getProperty("STYIUID") +
			"; puid: " + openPlacer + "}" +
			" - SKIP IMMEDIATE LATE CORRECTION");

			// One order scheduled beyond the allowance cancels correction for all orders of this
			// placer. The statement and its result set are closed on the way out.
			return;
		    }
		}
	    }
	    rs.close();
	
	    m_genLogger.syslog(7,
	    "correctLateOrder: Find matching study for late order " +
	    "{uid(s): " + Helper.toString(lateOrderSet) + "; puid: " + openPlacer +
	    "}");
	
	    // Orders are merged only when every open order of the placer passed the schedule checks.
	    if (!lateOrderSet.isEmpty()) {
		correctOrder((Properties[])lateOrderSet.toArray(new Properties[lateOrderSet.size()]));
	    }
	} finally {
	    ps.close();
	}
    }
    
    protected boolean parseArguments(String[] argv, Properties args)
    {
        return true;
    }

    protected int runCommand(Properties args, int watchdogId,
                              IMScriptContext context)
    {
        try {
            correctExpiredOrders();
	    return 0;
        }
        catch(Throwable thr) { 
            // The exception is logged; callers see exit code 1.
            Helper.ERRORLOG("AutoCorrection", Helper.throwable2String(thr));
            return 1;
        }
    }

    protected String getDisplayName(Properties arguments)
    {
        return "Checks if studies have been created for expired orders";
    }
    
    public static void main(String[] args) {
    	try {
    		correctExpiredOrders();
    	} catch(Throwable t){
    		System.out.println("Exception caught: " + t.toString());
    	}
    	
    	System.out.println("Return: OK");
    }
}

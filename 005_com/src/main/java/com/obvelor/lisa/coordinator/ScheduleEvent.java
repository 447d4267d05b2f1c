/*
 * Records one scheduling outcome for a staging run: an action code from the constants below, a
 * timestamp taken at construction, the monitor info, and an optional end message and error count.
 * The action code selects a translated message from a fixed table, and the timestamp is rendered
 * through a per-thread date format. Serialization uses default field handling, with the timestamp
 * replaced by a fresh Date after reading.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.resources.ResourceLoader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduleEvent implements Serializable {
	private static final long serialVersionUID = 9152490073271500140L;
	
	/** Currently running another version of the same staging doc **/
	public static final int RUNNING            = -1;
	/** About to execute this suite **/
	public static final int ABOUT_TO_EXEC      =  0;
	/** Can't execute this suite b/c it is already running **/
	public static final int BLOCKED_FROM_RUNNING      =  1;
	/** An error occured in the monitor staging thread **/
	public static final int ERROR_STAGING      =  2;
	/** Execution has finished successfully **/
	public static final int EXEC_SUCCESS       =  3;
	/** Execution has finished b/c of an error **/
	public static final int EXEC_FAILED        =  4;
	
	/**
	 * Indexed directly by action code, so the five entries cover codes 0 through 4; for example
	 * EXEC_FAILED (4) reads entry 4, while RUNNING (-1) or any other out-of-range code gets a
	 * separate fallback message in getActionMsg.
	 */
	private static final String[] ACTION_MSG = {
		ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.0"), //$NON-NLS-1$
		ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.1"), //$NON-NLS-1$
		ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.2"), //$NON-NLS-1$
		ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.3"), //$NON-NLS-1$
		ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.4"), //$NON-NLS-1$
	};
	
	
	/**
	 * Set when the event is built, not passed in, so it marks creation time.
	 */
	private Date           ts     = new Date();
	private int            action;
	private String 		   stagingUniqueid;
	private CVSMonitorInfo info;		
	private String endMsg;
	private int errorEventCount;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread builds its own instance on first get(),
	 * using a pattern read from resources.
	 */
	private static ThreadLocal<SimpleDateFormat> format = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected synchronized SimpleDateFormat initialValue() {
			return new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.5"))); //$NON-NLS-1$
		}
	};
	
	public ScheduleEvent(int action,CVSMonitorInfo info) {
		// Leaves stagingUniqueid and endMsg null and the error count at zero.
		this(null,action,info,null, 0);
	}
	
	public ScheduleEvent(String stagingUniqueid,int action,CVSMonitorInfo info,String endMsg, int errorEventCount) {
		this.stagingUniqueid = stagingUniqueid;
		this.action          = action;
		this.info            = info;
		this.endMsg = endMsg;
		this.errorEventCount = errorEventCount;
	}
	
	public String getStagingUniqueid() { return stagingUniqueid; }
	
	public int getAction() { return action; }
	public CVSMonitorInfo getMonitorInfo() { return info; }
	public Date getTimeStamp() { return ts; }
	public String getTimeStampString() {  return format.get().format(ts); }
	
	/**
	 * Only ERROR_STAGING and EXEC_FAILED count as errors; BLOCKED_FROM_RUNNING does not.
	 */
	public boolean isErrorAction() {
		return ((action == ERROR_STAGING)||
				(action == EXEC_FAILED));
	}
	
	/** translated action message **/
	public String getActionMsg() { return ((action < 0)||(action >= ACTION_MSG.length))?ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5"):ACTION_MSG[action]; } //$NON-NLS-1$
	
	/** end error message for info **/
	public String getEndErrorMessage() { return endMsg; }
	
	/** number of errors for nice message counter **/
	public int getEventErrorCount() { return errorEventCount; }
	
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
		// An OptionalDataException is printed and then rethrown, so the read still fails.
		try {
			is.defaultReadObject();
		} catch (OptionalDataException e) {
			e.printStackTrace();
			throw e;
		}
		// Replaces the deserialized Date with a new instance holding the same time.
		if (ts != null) {
			ts     = new Date(ts.getTime());
		}
	}
	private void writeObject(ObjectOutputStream os) throws IOException {
		os.defaultWriteObject();
	}
}

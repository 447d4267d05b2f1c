/*
 * Records test events into a history data model through a HistoryWriteSupport that is created on
 * the first event, using boolean watch flags and an error cap read from a ParameterList.
 * initialize and getParameters both copy parameter values into the inherited fields; getParameters
 * builds its edit list once and reads it back on later calls. pushEvent creates the writer under
 * the object lock and times each push with a TimeAdvisor until finished() sets the flag, passes
 * finished on to the writer and deregisters the advisor. Static helpers find this generator in a
 * RunInfo and read its watch flags from a parameter list.
 */
package com.obvelor.lisa.report;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.HistoryWriteSupport;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.advice.TimeAdvice;
import com.obvelor.util.advice.TimeAdvisor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultReportToDataModel extends ReportGenerator implements Serializable
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	
	private static Logger cat = LoggerFactory.getLogger(DefaultReportToDataModel.class.getName());
	@NonNls
	public static final String WATCH_PROPERTIES = "watchProps";
	@NonNls
	public static final String WATCH_METRICS = "watchMetrics";
	@NonNls
	public static final String WATCH_ALLEVENTS = "watchAllEvents";
	@NonNls
	public static final String WATCH_REQRESP = "watchReqResp";
	private ParameterList editParams;
	private HistoryWriteSupport writer = null;
	/**
	 * Transient, so it is not part of the serialized state; it is registered with TimeAdvisor on
	 * each timed push.
	 */
	private transient ReportAdvisor reportAdvisor = new ReportAdvisor();
	private static final long serialVersionUID = 1L;
	/**
	 * Written and read under the object lock; once true, pushEvent stops registering the advisor.
	 */
	private volatile boolean finished = false;
	
	/**
	 * Defaults turn metrics and request/response capture on and property and all-event capture
	 * off. The event filter is fixed here, since isUserAllowedToSetEventFilter returns false.
	 */
	public DefaultReportToDataModel()
	{
		this.recordMetrics = true;
		this.recordEvents = false;
		this.recordProps = false;
		this.recordReqResp = true;
		this.includeWarnings = true;
		setFilter(TestEvent.HISTORY_EVENT_SET);
	}

	public void watchEverything()
	{
		this.recordMetrics = true;
		this.recordEvents = true;
		this.recordProps = true;
		this.recordReqResp = true;
	}

	public String getTypeName() throws Exception
	{
		return ModuleLegacy.resources.get("perfmgr.defdatamodel.typeNameMsg");
	}

	/**
	 * Each missing watch or includeWarnings key is first added with the field's current value, so
	 * the read-back below keeps it. For example, a list without watchMetrics gets "true" from the
	 * constructor default, so recordMetrics stays true instead of the false fallback. pl is
	 * changed in place and must not be null.
	 */
	public void initialize(ParameterList pl) throws TestDefException
	{
		if (!pl.hasMatchingParameter(new Parameter("watchProps")))
		{
			pl.addParameter(new Parameter("watchProps", String.valueOf(recordProps), Boolean.class));
		}
		if (!pl.hasMatchingParameter(new Parameter("watchMetrics")))
		{
			pl.addParameter(new Parameter("watchMetrics", String.valueOf(recordMetrics), Boolean.class));
		}
		if (!pl.hasMatchingParameter(new Parameter("watchAllEvents")))
		{
			pl.addParameter(new Parameter("watchAllEvents", String.valueOf(recordEvents), Boolean.class));
		}
		if (!pl.hasMatchingParameter(new Parameter("watchReqResp")))
		{
			pl.addParameter(new Parameter("watchReqResp", String.valueOf(recordReqResp), Boolean.class));
		}
		if (!pl.hasMatchingParameter(new Parameter("includeWarnings")))
		{
			pl.addParameter(new Parameter("includeWarnings", String.valueOf(includeWarnings), Boolean.class));
		}
		// maxErrors changes only when the key is present, with 100 as the fallback for a value
		// that cannot be read as an int.
		Parameter p = pl.getParameter("maxErrors");
		if (p != null)
		{
			maxErrors = StrUtil.safeIntValue(p.getValue(), 100);
		}
		recordProps = StrUtil.safeBooleanValue(pl.getParameterValue("watchProps"), false);
		recordMetrics = StrUtil.safeBooleanValue(pl.getParameterValue("watchMetrics"), false);
		recordEvents = StrUtil.safeBooleanValue(pl.getParameterValue("watchAllEvents"), false);
		recordReqResp = StrUtil.safeBooleanValue(pl.getParameterValue("watchReqResp"), false);
		includeWarnings = StrUtil.safeBooleanValue(pl.getParameterValue("includeWarnings"), true);
	}

	/**
	 * The first call builds the list from the current fields. Later calls treat the list as edited
	 * by the caller and copy its values back into the fields. So a field changed after the first
	 * call is overwritten by the list's value.
	 */
	public ParameterList getParameters()
	{
		if (editParams == null)
		{
			editParams = new ParameterList();
			editParams.addParameter(new Parameter(ModuleLegacy.resources.get("autogen.report.DefaultReportToDataModel.str.4"), "watchAllEvents", recordEvents.toString(), Boolean.class));
			editParams.addParameter(new Parameter(ModuleLegacy.resources.get("autogen.report.DefaultReportToDataModel.str.5"), "watchProps", recordProps.toString(), Boolean.class));
			editParams.addParameter(new Parameter(ModuleLegacy.resources.get("autogen.report.DefaultReportToDataModel.str.6"), "watchMetrics", recordMetrics.toString(), Boolean.class));
			editParams.addParameter(new Parameter(ModuleLegacy.resources.get("autogen.report.DefaultReportToDataModel.str.7"), "watchReqResp", recordReqResp.toString(), Boolean.class));
			String desc = com.obvelor.lisa.core.ModuleCore.resources.get("com.obvelor.lisa.report.LoadReportToDataModel.MaxErrors");
			Parameter maxErrorsParam = new Parameter(desc, "maxErrors", String.valueOf(maxErrors), Integer.class);
			this.editParams.addParameter(maxErrorsParam);
			this.editParams.addParameter(new Parameter(ModuleLegacy.resources.get("autogen.report.DefaultReportToDataModel.str.8"), "includeWarnings", includeWarnings.toString(), Boolean.class));
		}
		else
		{
			Parameter p = this.editParams.getParameter("maxErrors");
			if (p != null)
			{
				maxErrors = StrUtil.safeIntValue(p.getValue(), 100);
			}
			recordProps = StrUtil.safeBooleanValue(editParams.getParameterValue("watchProps"), false);
			recordMetrics = StrUtil.safeBooleanValue(editParams.getParameterValue("watchMetrics"), false);
			recordEvents = StrUtil.safeBooleanValue(editParams.getParameterValue("watchAllEvents"), false);
			recordReqResp = StrUtil.safeBooleanValue(editParams.getParameterValue("watchReqResp"), false);
			includeWarnings = StrUtil.safeBooleanValue(editParams.getParameterValue("includeWarnings"), true);
		}
		return editParams;
	}
	
	/**
	 * Returns the parameters of the first matching generator, or null if the run has none. Calling
	 * getParameters also copies the list back into that generator's fields.
	 */
	public static ParameterList findDefaultReportToDataModel(RunInfo ri)
	{
		for (ReportGenerator rg : ri.getReportGenerators())
		{
			if (rg instanceof DefaultReportToDataModel)
				return rg.getParameters();
		}
		return null;
	}
	
	/**
	 * A missing or unreadable value counts as false; pl must not be null.
	 */
	public static  boolean isWatchAllEvents(ParameterList pl)
	{
		return StrUtil.safeBooleanValue(pl.get("watchAllEvents"), false);
	}
	
	public static  boolean isWatchProps(ParameterList pl)
	{
		return StrUtil.safeBooleanValue(pl.get("watchProps"), false);
	}
	
	public static  boolean isWatchMetrics(ParameterList pl)
	{
		return StrUtil.safeBooleanValue(pl.get("watchMetrics"), false);
	}
	
	public static boolean isWatchReqResp(ParameterList pl)
	{
		return StrUtil.safeBooleanValue(pl.get("watchReqResp"), false);
	}


	public String getDocumentation()
	{
		return ModuleLegacy.resources.get("perfmgr.defdatamodel.doco");
	}

	/**
	 * A new empty list on each call.
	 */
	public List getAutoGenReportTypes()
	{
		return new LinkedList();
	}

	public boolean isUserAllowedToSetEventFilter()
	{
		return false;
	}

	/**
	 * The writer takes maxErrors and includeWarnings as they are on the first push; later changes
	 * do not reach it. Only the writer lookup and registration hold the lock; the push itself runs
	 * outside it, so concurrent callers are not serialised here.
	 */
	public void pushEvent(TestEvent ev)
	{
		HistoryWriteSupport writerCopy;
		TimeAdvisor ta;
		synchronized (this) {
			writerCopy = writer;
			if (writerCopy == null)
			{
				writerCopy = new HistoryWriteSupport(getCoordinator(), isSuiteCoordinator(), true, maxErrors, includeWarnings);
				writer = writerCopy;
			}
			// After finish the push is not timed; registering under the lock means no new
			// registration is made after finished() has deregistered the advisor.
			ta = finished ? null : TimeAdvisor.register(reportAdvisor, 10);
		}
		try {
			writerCopy.pushEventFromCoordinator(ev);
		} finally {
			// In the finally block, so timing ends even when the push throws.
			if (ta !=null)
				ta.end();
		}
	}

	/**
	 * The flag is set under the same lock pushEvent uses, so no push registers the advisor after
	 * this point. If no event was ever pushed, the writer is null and only the deregistration and
	 * log happen.
	 */
	public void finished() {
		HistoryWriteSupport writerCopy;
		synchronized (this) {
			finished = true;
			writerCopy = writer;
		}
		if (writerCopy != null) {
			writerCopy.finished();
		}
		TimeAdvisor.deregister(reportAdvisor);
		cat.debug("(finished) Report Capture Finished");
	}
	
	/**
	 * Turned off for automatic fixing. Each one-minute observation raises a message with the
	 * percent truncated to an int, e.g. 37.9 becomes 37.
	 */
	private class ReportAdvisor extends TimeAdvice
	{
		public ReportAdvisor()
		{
			super("ReportAdvisor");
			setCanAutoFix(false);
		}

		private String makeMsg(float percent)
		{
			return String.format(com.obvelor.lisa.core.ModuleCore.resources.get("autogen.coordinator.EventHandler.WriterAdvice.str.1"), (int)percent);
		}

		@Override
		public void oneMinuteObservation(float percent)
		{
			raise(makeMsg(percent));
		}

		@Override
		public String getRecommendation()
		{
			return com.obvelor.lisa.core.ModuleCore.resources.get("autogen.coordinator.EventHandler.WriterAdvice.str.0");
		}
	}
}

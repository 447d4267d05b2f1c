/*
 * Records load-test events into history through a LoadHistoryWriteSupport created on the first
 * event. The event filter is pinned to the load-test filter, and only maxErrors and
 * includeWarnings can be configured. pushEvent and finished lock the instance, and a
 * suite-finished event calls finished() from inside pushEvent while still holding that lock.
 */
package com.obvelor.lisa.report;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.LoadHistoryWriteSupport;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadReportToDataModel extends ReportGenerator implements Serializable
{

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	private static final long serialVersionUID = 2L;
	/**
	 * Looked up once, when the class is initialised.
	 */
	private static final String TYPE_NAME = ModuleLegacy.resources.get("perfmgr.loaddatamodel.typeNameMsg"); //$NON-NLS-1$

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.report.LoadReportToDataModel"); //$NON-NLS-1$

	private ParameterList editParams;

	private LoadHistoryWriteSupport writer = null;

	public LoadReportToDataModel()
	{
		setFilter(TestEvent.loadTestFilter);
	}

	/**
	 * Resets the filter on every call, so any other filter set through setFilter is replaced
	 * before this returns.
	 */
	public int[] getFilter()
	{
		setFilter(TestEvent.loadTestFilter);
		return TestEvent.loadTestFilter;
	}

	@Override
	public String getTypeName() throws Exception
	{
		return TYPE_NAME;
	}

	@Override
	public void initialize(ParameterList pl) throws TestDefException
	{
		// A null list is ignored and the fields keep their current values.
		if (pl != null)
		{
			// A missing includeWarnings key is seeded with the current value so the read-back
			// below keeps it.
			if (!pl.hasMatchingParameter(new Parameter("includeWarnings")))
				pl.addParameter(new Parameter("includeWarnings", String.valueOf(includeWarnings), Boolean.class));

			Parameter p = pl.getParameter("maxErrors");
			if (p != null)
			{
				maxErrors = StrUtil.safeIntValue(p.getValue(), 100);
			}
			includeWarnings = StrUtil.safeBooleanValue(pl.getParameterValue("includeWarnings"), true);
		}
	}

	@Override
	public ParameterList getParameters()
	{
		// The first call builds the list from the fields; later calls copy the possibly edited
		// values back into maxErrors and includeWarnings, with 100 and true as fallbacks.
		if (editParams == null)
		{
			editParams = new ParameterList();
			String desc = com.obvelor.lisa.core.ModuleCore.resources.get("com.obvelor.lisa.report.LoadReportToDataModel.MaxErrors");
			Parameter maxErrorsParam = new Parameter(desc, "maxErrors", String.valueOf(this.maxErrors), Integer.class);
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
			includeWarnings = StrUtil.safeBooleanValue(editParams.getParameterValue("includeWarnings"), true);

		}
		return editParams;
	}
	
	/**
	 * First match wins; null when the run has no such generator.
	 */
	public static ParameterList findLoadReportToDataModel(RunInfo ri)
	{
		for (ReportGenerator rg : ri.getReportGenerators()) 
		{
			if (rg instanceof LoadReportToDataModel)
				return rg.getParameters();
		}
		return null;
	}
	

	@Override
	public String getDocumentation()
	{
		return ModuleLegacy.resources.get("perfmgr.loaddatamodel.doco");
	}
	
	public boolean isUserAllowedToSetEventFilter()
	{
		return false;
	}
	
	/**
	 * The writer takes maxErrors and includeWarnings from the first event. The suite-finished
	 * event is pushed first and then ends the capture.
	 */
	public synchronized void pushEvent(TestEvent ev)
	{
		if (writer == null)
			writer = new LoadHistoryWriteSupport(getCoordinator(), isSuiteCoordinator(), true, maxErrors, includeWarnings);

		// create history objects
		writer.pushEventFromCoordinator(ev);

		// check if load is finished
		if (ev.getEventId() == TestEvent.EVENT_SUITE_FINISHED)
			finished();
	}
	
	/**
	 * True only when both the coordinator and its parent are non-null. A RemoteException from
	 * either call gives false.
	 */
	protected boolean doWeHaveAParentReport()
	{
		try {
			Coordinator c = getCoordinator();
			if(c==null) return false;
			if(c.getParent()==null) return false;
			return true;
		}catch(RemoteException re) {}
		return false;
	}
	
	/**
	 * When no event has been pushed, the writer is null and only the log line runs.
	 */
	public synchronized void finished()
	{
		if (writer != null)
			writer.finished();
		cat.debug("Load Report Capture Finished"); //$NON-NLS-1$
	}
}

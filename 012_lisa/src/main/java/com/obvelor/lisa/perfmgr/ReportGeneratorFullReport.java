/*
 * Streams test-run history to a single timestamped XML report file as events arrive. Setting the
 * coordinator opens the file and writes the root tags. pushEvent then routes the run start, cycle,
 * metric and run-end events to writer methods that append to the shared PrintWriter. finished
 * closes the root tags and publishes the file path as the completed report key. Four flags read in
 * initialize decide whether properties, metrics, step events and request/response data are
 * written.
 */
package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.history.CommTransStats;
import com.obvelor.lisa.history.CycleExecHistory;
import com.obvelor.lisa.history.CycleMessage;
import com.obvelor.lisa.history.EventInfo;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.LaunchPropertyInfo;
import com.obvelor.lisa.history.MetricHistoryAlert;
import com.obvelor.lisa.history.MetricHistoryStart;
import com.obvelor.lisa.history.MetricHistoryValue;
import com.obvelor.lisa.history.NodeExecHistory;
import com.obvelor.lisa.history.SetPropertyInfo;
import com.obvelor.lisa.history.StepMessage;
import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.history.UsePropertyInfo;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * A report generator that simply dumps events it gets to disk.
 */
public class ReportGeneratorFullReport 
	extends ReportGenerator 
	implements Serializable {

	private static Log log = 
		LogFactory.getLog(ReportGeneratorFullReport.class.getName());

	private static final long serialVersionUID = 6961755881993397131L;

	/** Full Report Save Properties param */
	public static final String SAVE_PROPS = "writeProps";
	/** Full Report Save Metrics param */
	public static final String SAVE_METRICS = "writeMetrics";
	/** Full Report Save Events param */
	public static final String SAVE_EVENTS = "writeEvents";
	/** Full Report Save Request Response param */
	public static final String SAVE_REQRESP = "writeReqResp";

	/**
	 * Not serialized, so it is null after deserialization; it is also null if the file could not
	 * be opened and after finished closes it.
	 */
	transient PrintWriter ps;

	/**
	 * Guards finished so the closing tags are written at most once.
	 */
	private boolean finished = false;

	/**
	 * Cached editable parameter list, built on the first getParameters call.
	 */
	private ParameterList editParams;

	/**
	 * Set once in createFile; a non-null value stops setCoordinator from creating another file.
	 */
	private File rptFile;

	/**
	 * Boxed flags default to true and are replaced in initialize; auto-unboxing reads them in the
	 * writer methods.
	 */
	private Boolean writeMetrics = true;
	private Boolean writeEvents = true;
	private Boolean writeProps = true;
	private Boolean writeReqResp = true;

	/**
	 * Default Constructor
	 */
	public ReportGeneratorFullReport() {
		// Events outside this set are not passed to this generator, and
		// isUserAllowedToSetEventFilter keeps users from changing the filter.
		setFilter(TestEvent.HISTORY_EVENT_SET);
	}

	/**
	 * Get the type Name
	 * @return the typeName
	 */
	public String getTypeName() throws Exception {
		return Strings.get("perfmgr.rptgenfullrpt.titleMsg");
	}

	/**
	 * Get the doco
	 * @return get the documentation
	 */
	public String getDocumentation() {
		return Strings.get("perfmgr.rptgenfullrpt.doco");
	}

	/**
	 * Makes sure all the parameters are present in the list, adding any
	 * missing one with its current value as default, then reads them back.
	 */
	public void initialize(ParameterList pl) throws TestDefException {
		// Make sure all the parameters are set. If we don't have them, we need
		// to set them to the current value.
		if (!pl.hasMatchingParameter(new Parameter(SAVE_PROPS))) {
			// A missing parameter is added with the flag's current value as text, so the list the
			// caller holds shows every option.
			pl.addParameter(new Parameter(
					SAVE_PROPS, 
					String.valueOf(writeProps),
					Boolean.class));
		}
		if (!pl.hasMatchingParameter(new Parameter(SAVE_METRICS))) {
			pl.addParameter(new Parameter(
					SAVE_METRICS, 
					String.valueOf(writeMetrics),
					Boolean.class));
		}
		if (!pl.hasMatchingParameter(new Parameter(SAVE_EVENTS))) {
			pl.addParameter(new Parameter(
					SAVE_EVENTS, 
					String.valueOf(writeEvents),
					Boolean.class));
		}
		if (!pl.hasMatchingParameter(new Parameter(SAVE_REQRESP))) {
			pl.addParameter(new Parameter(
					SAVE_REQRESP, 
					String.valueOf(writeReqResp),
					Boolean.class));
		}

		// Reads all four flags back from the list, passing true as the fallback for a value that
		// cannot be read as a boolean.
		writeProps = StrUtil.safeBooleanValue(
				pl.getParameterValue(SAVE_PROPS), true);
		writeMetrics = StrUtil.safeBooleanValue(
				pl.getParameterValue(SAVE_METRICS), true);
		writeEvents = StrUtil.safeBooleanValue(
				pl.getParameterValue(SAVE_EVENTS), true);
		writeReqResp = StrUtil.safeBooleanValue(
				pl.getParameterValue(SAVE_REQRESP), true);
	}

	/**
	 * Set the coordinator
	 * @param c the Coordinator
	 */
	protected void setCoordinator(Coordinator c) {
		super.setCoordinator(c);
		// The file is created only the first time; rptFile is assigned before the stream opens, so
		// a failed open is not retried here.
		if (this.rptFile == null) {
			createFile();
		}
	}

	/**
	 * auto gen report types
	 * @return the list of auto gen types
	 */
	public java.util.List getAutoGenReportTypes() {
		return new java.util.ArrayList();
	}

	/**
	 * @see com.obvelor.lisa.coordinator.ReportGenerator#getParameters()
	 */
	public ParameterList getParameters() {
		// Built once from the flags at that moment; later changes to the flags in initialize do
		// not update the cached descriptions or values.
		if (this.editParams == null) {
			this.editParams = new ParameterList();
			//Boolean Parameter: descr, name, value
			this.editParams.addParameter(new Parameter(
					"Record All Events", SAVE_EVENTS, 
					this.writeEvents.toString(), 
					Boolean.class));
			this.editParams.addParameter(new Parameter(
					"Record Properties Set/Referenced", SAVE_PROPS,
					this.writeProps.toString(), 
					Boolean.class));
			this.editParams.addParameter(new Parameter(
					"Record Performance Metrics", SAVE_METRICS,
					this.writeMetrics.toString(), 
					Boolean.class));
			this.editParams.addParameter(new Parameter(
					"Record Request/Response", SAVE_REQRESP,
					this.writeReqResp.toString(), 
					Boolean.class));
		}
		return this.editParams;
	}

	/**
	 * push a test event
	 * @param ev the TestEvent
	 */
	public synchronized void pushEvent(TestEvent ev) {
		try 
		{
			// Only these six event ids write anything; all other ids fall through and are ignored.
			switch(ev.getEventId()) {
			case TestEvent.EVENT_TESTSTARTED: // test run started
				writeTestRunHistory();
				break;
			case TestEvent.EVENT_TESTENDED: // test run ended
				writeEndTestRunHistory();
				break;
			case TestEvent.EVENT_METRICALERT: // metric alert
				writeMetricAlertEvent(ev);
				break;
			case TestEvent.EVENT_CYCLE_HISTORY: // cycle ended
				writeCycleHistory(ev);
				break;
			case TestEvent.EVENT_METRIC_START: // metric start
				writeMetricStartEvent(ev);
				break;
			case TestEvent.EVENT_METRIC_VALUE: // metric value
				writeMetricValueEvent(ev);
				break;
			default:
				break;
			}
		}
		catch(Throwable ex) {
			// Catches every Throwable, including a ClassCastException from a history object of an
			// unexpected type, so a bad event is logged and the caller keeps running.
			log.error(Strings.get("perfmgr.rptgenfullrpt.ex"), ex);
		}
	}

	private synchronized void writeStepHistory(TestEvent ev) {
		if (ev instanceof HistoryEvent) {
			HistoryEvent he = (HistoryEvent) ev;
			NodeExecHistory step = (NodeExecHistory)he.getHistoryObject();
			// Clearing happens before exportAsXML and before writeStepProps reads the lists, so
			// turning a flag off removes that data from the step's output.
			if (!this.writeProps) {
				step.clearProps();
			}
			if (!this.writeReqResp) {
				step.clearReqResp();
			}
			step.exportAsXML(ps);
			writeStepMessages(step);
			if (!this.writeEvents) {
				step.clearEvents();
			} else {
				writeStepEvents(step);
			}
			writeStepProps(step);
			writeStepHttpStats(step);
			step.exportAsXMLClose(ps);
		}
	}

	private synchronized void writeMetricValueEvent(TestEvent ev) {
		// With metrics off, all three metric event kinds return before touching the writer.
		if (!this.writeMetrics) {
			return;
		}
		HistoryEvent he = (HistoryEvent) ev;
		MetricHistoryValue mhv = (MetricHistoryValue)he.getHistoryObject();
		mhv.exportAsXML(ps);
		// Only metric values get a line break after them; alerts and starts are written without
		// one.
		ps.println();
	}

	private synchronized void writeMetricAlertEvent(TestEvent ev) {
		if (!this.writeMetrics) {
			return;
		}
		HistoryEvent he = (HistoryEvent) ev;
		MetricHistoryAlert mhv = (MetricHistoryAlert)he.getHistoryObject();
		mhv.exportAsXML(ps);
	}

	private synchronized void writeMetricStartEvent(TestEvent ev) {
		if (!this.writeMetrics) {
			return;
		}
		HistoryEvent he = (HistoryEvent) ev;
		MetricHistoryStart mhv = (MetricHistoryStart)he.getHistoryObject();
		mhv.exportAsXML(ps);
	}

	private synchronized void writeTestRunHistory() 
	throws IOException, SAXException {
		// Assumes the coordinator is a TestCoordinator; another type would throw and be logged by
		// pushEvent.
		TestCoordinator tc = (TestCoordinator)getCoordinator();
		TestRunHistory trh = tc.getTestRunHistory();
		// Opens the run history element; the matching close is written in writeEndTestRunHistory
		// after the launch properties.
		trh.exportAsXML(ps);
	}

	private synchronized void writeEndTestRunHistory() 
	throws IOException {
		TestCoordinator tc = (TestCoordinator)getCoordinator();
		TestRunHistory trh = tc.getTestRunHistory();
		// Launch property values are written inside the run history element before it is closed.
		for (LaunchPropertyInfo p : trh.getLaunchState()) {
			p.exportAsXML(ps);
		}
		trh.exportAsXMLClose(ps);
		trh.exportAsXML(ps);
		trh.exportAsXMLClose(ps);
	}

	private synchronized void writeCycleHistory(TestEvent ev) 
	throws IOException, SAXException {
		if (ev instanceof HistoryEvent) {
			HistoryEvent he = (HistoryEvent) ev;
			CycleExecHistory cycle = (CycleExecHistory)he.getHistoryObject();
			// Each cycle element wraps its dataset messages followed by one element per step.
			cycle.exportAsXML(ps);
			ps.println();
			writeCycleMessages(cycle);
			List<NodeExecHistory> steps = 
				new ArrayList<NodeExecHistory>(cycle.getStepHistories());
			for (NodeExecHistory step : steps) {
				if (!this.writeProps) {
					step.clearProps();
				}
				if (!this.writeReqResp) {
					step.clearReqResp();
				}
				step.exportAsXML(ps);
				writeStepMessages(step);
				// Events are either cleared or written, never both; props and HTTP stats are
				// written either way.
				if (!this.writeEvents) {
					step.clearEvents();
				} else {
					writeStepEvents(step);
				}
				writeStepProps(step);
				writeStepHttpStats(step);
				step.exportAsXMLClose(ps);
			}
			cycle.exportAsXMLClose(ps);
		}
	}

	private synchronized void writeCycleMessages(CycleExecHistory cycle) 
	throws IOException {
		Collection<CycleMessage> messages = cycle.getDatasets();
		for (CycleMessage msg : messages) {
			msg.exportAsXML(ps);
		}
	}

	private synchronized void writeStepMessages(NodeExecHistory step) {
		// Errors and warnings are written together, errors first, as a single run of message
		// elements.
		Collection<StepMessage> messages = step.getErrors();
		messages.addAll(step.getWarnings());
		for (StepMessage msg : messages) {
			msg.exportAsXML(ps);
		}
	}

	private void writeStepEvents(NodeExecHistory step) {
		for (EventInfo evt : step.getEvents()) {
			evt.exportAsXML(ps);
		}
	}

	private synchronized void writeStepProps(NodeExecHistory step) {
		for (SetPropertyInfo p : step.getPropsSet()) {
			p.exportAsXML(ps);
		}
		for (UsePropertyInfo p : step.getPropsUsed()) {
			p.exportAsXML(ps);
		}
	}

	private synchronized void writeStepHttpStats(NodeExecHistory step) {
		for (CommTransStats stat : step.getHttpStats()) {
			stat.exportAsXML(ps);
		}
	}

	private synchronized void createFile() {
		try 
		{
			Date today = new Date();
			// Names the file from day, abbreviated month, year and time to the millisecond,
			// followed by -report.xml, so runs started at different moments get distinct names.
			DateFormat df = 
				new SimpleDateFormat("ddMMMyyyy-HH.mm.ss.SSS");

			// The directory comes from the static FileReportKey.reportDir.
			File reportDir = new File(FileReportKey.reportDir);
			this.rptFile = new File(reportDir, 
					df.format(today) + "-report.xml");
			log.debug("using filename: " + rptFile.getCanonicalPath());
			// Output is encoded as UTF-8 regardless of the platform default charset.
			ps = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(this.rptFile),"UTF8"));
			XMLUtils.streamXMLHeader(ps);
			// These two root elements stay open for the life of the run and are closed only in
			// finished.
			XMLUtils.streamOpenTag(ps, "iTKOReportList");
			XMLUtils.streamOpenTag(ps, "iTKOReport");
		}
		catch(Exception ex) {
			// On failure the error is logged and ps may stay null, which finished checks before
			// writing.
			log.error(Strings.get("perfmgr.rptgenfullrpt.ex"), ex);
		}
	}
	public boolean isUserAllowedToSetEventFilter() {return false;}

	/**
	 * When we finish flush the rest of the file.
	 */
	protected synchronized void finished() {
		// Repeated calls return at once, so the root tags are never closed twice.
		if (this.finished) {
			return;
		}
		this.finished = true;
		// Closes the two root tags opened in createFile; ps is null when the file could not be
		// opened, and then nothing is written.
		if (ps == null) {
			return;
		}
		ps.println();
		XMLUtils.streamCloseTag(ps, "iTKOReport");
		XMLUtils.streamCloseTag(ps, "iTKOReportList");
		// Flushes before building the key so the file is complete on disk when its path is
		// published.
		ps.flush();
		try {
			FileReportKey key = 
				new FileReportKey(rptFile.getCanonicalPath());
			// Hands the canonical file path to the base class as the finished report key.
			setCompletedReportKey(key);
			ps.close();
			// Cleared only when close succeeds; if an exception occurs the writer is left set and
			// the error is logged.
			ps = null;
		} catch (Exception ex) {
			log.error(Strings.get("perfmgr.rptgenfullrpt.badclose"), ex);
		}
		log.debug("Generated");
	}
}

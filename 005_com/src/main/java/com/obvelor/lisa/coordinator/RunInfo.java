package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.runpatterns.DistributionPattern;
import com.obvelor.lisa.coordinator.runpatterns.LoadPattern;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.lisa.stats.MetricsEditorSupport;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.Meta;
import com.obvelor.lisa.utils.MetaUtils;
import com.obvelor.util.GUID;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Access data about a run doc &lt;Run&gt;
 */
public class RunInfo extends LisaDocInfo implements IWriteXML {
	/**
	 * The logger name is given as a literal string, so renaming or moving this class does not
	 * change its log category.
	 */
	private static Logger logger = LoggerFactory.getLogger("com.obvelor.lisa.coordinator.RunInfo");

	@NonNls 
	public static final String RUNDOCTAGNAME = "Run"; //$NON-NLS-1$
	
	/**
	 * Special use setup/teardown run info
	 */
	@NonNls
	public static final String SETUP_TEARDOWN = "setup_teardown_runinfo"; //$NON-NLS-1$
	@NonNls
	public static final String NAME_ATTR  = "name"; //$NON-NLS-1$
	public static final String ID_TAG  	  = "id";
	@NonNls
	public static final String THINKING_ATTR  = "think"; //$NON-NLS-1$
	@NonNls
	public static final String LIK     = "pathfinder"; //$NON-NLS-1$
	@NonNls
	public static final String PACE_TRANS     = "paceTrans"; //$NON-NLS-1$
	@NonNls
	public static final String PACE_TIME     = "paceTime"; //$NON-NLS-1$

	public static final String DOC_TAG = "Documentation";
	public static final String EVENT_FILTER_SETS_TAG = "EventFilterSets";
	public static final String EVENT_FILTER_TAG      = "Filter";

	@NonNls
	public static final String RUN_FILE_EXTENSION = ".stg"; //$NON-NLS-1$

	@NonNls
	public static final String STAGING_DOC = "STAGING_DOC"; //$NON-NLS-1$
	
	
	/** static factory to help avoid npe when no staging is provided **/
	public static RunInfo makeOneUserNoReportingRunInfo() {
		RunInfo ri = new RunInfo();
		ri.getReportGenerators().clear();
		ri.getMetrics().clear();
		return ri;
	}
	
	/** static factory for special purpose no reporting runinfo **/
	public static RunInfo makeRunInfoForSetupTearDown() {
		RunInfo ri = new RunInfo();
		ri.getReportGenerators().clear();
		ri.getMetrics().clear();
		ri.setRunName(RunInfo.SETUP_TEARDOWN);
		return ri;
	}
	
	private String               runName      = ModuleLegacy.resources.get("runinfo.defaultRunName"); //$NON-NLS-1$
	private String               id;
	private LoadPattern          loadPattern;
	private String 			     documentation;
	private int                  thinking     = 100;
	/**
	 * Defaults to "true", which getPathfinderVersion maps to 2. A parsed document with no
	 * pathfinder value gets "false" instead; see setupRunDoc.
	 */
	private String          	 pathfinderVersion = Boolean.TRUE.toString();
	private int paceTransactions;
	private int paceTimeInSecs;
	
	private transient List<ReportGenerator> reportGenerators = new ArrayList<ReportGenerator>();
	/**
	 * A LinkedHashMap keeps filter sets in document order, so writeRunTag writes them back in the
	 * order they were read.
	 */
	private Map<String, int[]> eventFilterSets = new LinkedHashMap<String, int[]>();
	private DistributionPattern   distPattern;
	private int                   sampleRate   = 1;
	private int                   intervalRate = 10;
	private List   				 metrics      = new ArrayList();
	private Meta 				 meta         = null;
	private IPSpoofingInfo       ipSpoofingInfo     = new IPSpoofingInfo();

	private static final long serialVersionUID = 5208850689043933871L;
	/**
	 * Constructor
	 */
	public RunInfo() {
		super();
		loadPattern = LoadPattern.makeSimpleRunOnceLoadPattern(1);
	    distPattern = DistributionPattern.makeSimpleDistPattern("auto");
	    id = GUID.newGUID();
	}

	/**
	 * Constructor
	 * 
	 * @param lisaDoc
	 * @throws TestDefException
	 */
	public RunInfo(LisaDocument lisaDoc) throws TestDefException {
		super();
		// Source info must be in the launch state before parsing, because setupRunDoc resolves
		// state expressions against getLaunchState().
		lisaDoc.addSourceInfoToLaunchState(getLaunchState());
		initializeRunInfo(lisaDoc.getDoc());
		
		String isInProject = XMLUtils.findChildGetItsText(lisaDoc.getDoc().getDocumentElement(), "IsInProject");
		// A missing IsInProject tag counts as true. Only an explicit "false" skips the project
		// root and the project config properties.
		if (StrUtil.isEmpty(isInProject)) {
			isInProject = Boolean.TRUE.toString();
		}
		if (Boolean.parseBoolean(isInProject)) {
			setProjectRoot(lisaDoc.getProjectRoot());
			addProjectConfigPropsToLaunchState(lisaDoc.getProjectRoot());
		} else {
			logger.debug("For the document {}, the 'IsInProject' tag is explicitly set to: false. ", 
					lisaDoc.getFileName());
		}
	}

	/**
	 * Constructor
	 * 
	 * @param runDoc
	 * @throws TestDefException
	 */
	public RunInfo(Document runDoc) throws TestDefException {
		super();
		initializeRunInfo(runDoc);
	}

	/**
	 * @param runDoc
	 * @throws TestDefException
	 */
	private void initializeRunInfo(Document runDoc) throws TestDefException {
		if (!DocTypes.isValidRunDoc(runDoc)) { throw new TestDefException(DocTypes.getWrongTypeMsg(
			runDoc,
			DocTypes.RUNDOCTYPE), null); }
		setupRunDoc(runDoc.getDocumentElement());
	}
	
	/**
	 * Constructor
	 * 
	 * @param parentOf
	 * @throws TestDefException
	 */
	public RunInfo(Element parentOf) throws TestDefException {
		super();
		Element runDocParent = XMLUtils.findChildElement(parentOf, RUNDOCTAGNAME); //$NON-NLS-1$
		
		if (runDocParent != null) {
			setupRunDoc(runDocParent);
		}
	}

	/**
	 * The project root and its config properties go into the launch state before parsing, so state
	 * expressions in the run doc can use them. If parentOf has no Run child, id and the patterns
	 * stay null, as with the other Element constructor.
	 */
	public RunInfo(Element parentOf, String projectRoot) throws TestDefException {
		super();
		setProjectRoot(projectRoot);		
		addToLaunchState(new ParameterList((new StringBuilder()).append("LISA_RELATIVE_PROJ_ROOT=").append(projectRoot)
				.toString()));
		addProjectConfigPropsToLaunchState(projectRoot);

		Element runDocParent = XMLUtils.findChildElement(parentOf, RUNDOCTAGNAME); //$NON-NLS-1$
		
		if (runDocParent != null) {
			setupRunDoc(runDocParent);
		}
	}
	

	/**
	 * Set the default values to a RunInfo (distribution pattern and reports)
	 */
	public synchronized void setDefaultValues() {
	    distPattern = DistributionPattern.makeSimpleDistPattern("auto");
		reportGenerators.add(new DefaultReportToDataModel());
		metrics.addAll(MetricsEditorSupport.getAllDefaultMetrics());
	}

	/**
	 * Get the meta data associated with this run
	 */
	public synchronized Meta getMeta() {
		return meta;
	}
	
	/**
	 * Set the meta data associated with this run
	 * 
	 * @param meta
	 *            The meta data object
	 */
	public synchronized void setMeta(Meta meta) {
		this.meta = meta;
	}

	/**
	 * Set the name of this run
	 * 
	 * @param runName
	 *            The run name
	 */
	public synchronized void setRunName(String runName) {
		this.runName = runName;
	}

	/**
	 * Get the name of this run
	 * 
	 * @return The run name
	 */
	public synchronized String getRunName() {
		return runName;
	}
	
	/** return id **/
	public synchronized String getId() { 
		return id; 
	}

	/**
	 * @return the paceTransactions
	 */
	public synchronized int getPaceTransactions() {
		return paceTransactions;
	}

	/**
	 * @param paceTransactions the paceTransactions to set
	 */
	public synchronized void setPaceTransactions(int paceTransactions) {
		this.paceTransactions = paceTransactions;
	}

	/**
	 * @return the paceTimeInSecs
	 */
	public synchronized int getPaceTimeInSecs() {
		return paceTimeInSecs;
	}

	/**
	 * @param paceTimeInSecs the paceTimeInSecs to set
	 */
	public synchronized void setPaceTimeInSecs(int paceTimeInSecs) {
		this.paceTimeInSecs = paceTimeInSecs;
	}

	/**
	 * Get the documentation for this run
	 * 
	 * @return The documentation
	 */
	public synchronized String getDocumentation() {
		return documentation;
	}

	/**
	 * Set the documentation of this run
	 * 
	 * @param documentation
	 *            The documentation
	 */
	public synchronized void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	/**
	 * Get the distribution pattern for the test run
	 * 
	 * @return The distribution pattern
	 */
	public synchronized DistributionPattern getDistributionPattern() {
		return distPattern;
	}
	
	/**
	 * Set the distribution pattern for the test run
	 * 
	 * @param distributionPattern
	 *            the distribution pattern to use
	 */
    public synchronized void setDistributionPattern(DistributionPattern distributionPattern) {
        this.distPattern = distributionPattern;
    }

	/**
	 * Set the load pattern for the test run
	 * 
	 * @param loadPattern
	 */
	public synchronized void setLoadPattern(LoadPattern loadPattern) {
		if (loadPattern != null) {
			   loadPattern.setRunInfo(this);
			}
		this.loadPattern = loadPattern;
	}

	/**
	  * Get the load pattern for the test run
	  * @return the load pattern
	  */
	public synchronized LoadPattern getLoadPattern() {
		if (loadPattern != null) {
		   loadPattern.setRunInfo(this);
		}
		return loadPattern;
	}

	
	/**
	 * Set the percentage the user thinks between staging executions
	 * 
	 * @param percent
	 *            the percentage 0..100
	 */
	public synchronized void setThinking(int percent) {
		thinking = percent;
	}

	/**
	 * Get the percentage the user thinks between staging executions
	 * 
	 * @return the percentage
	 */
	public synchronized int getThinking() {
		return thinking;
	}

	/**
	 * Set the pathfinder version, staging expression
	 * 
	 * @param flag
	 */
	public synchronized void setPathfinderVersionExp(String flag) {
		pathfinderVersion = flag;
	}

	/**
	 * Get the pathfinder version, staging expression
	 * 
	 * @return flag
	 */
	public synchronized String getPathfinderVersionExp() {
		return pathfinderVersion;
	}
	
	/**
	 * @return the pathfinder version
	 */
	public synchronized int getPathfinderVersion() {
		if (StrUtil.isEmpty(pathfinderVersion)) { return 0; }
		if (pathfinderVersion.equals(Boolean.FALSE.toString())) { return 0; }
		if (pathfinderVersion.equals(Boolean.TRUE.toString())) { return 2; }		
		if (TestExec.hasState(pathfinderVersion)) { 
			return StrUtil.safeIntValue(TestExec.parseInState(pathfinderVersion, getLaunchState()),0);
		}
		return StrUtil.safeIntValue(pathfinderVersion,0);
	}
	
	/**
	 * Retrieves a reference to the event store configuration list
	 * 
	 * @return The reportGenerators
	 */
	public synchronized List<ReportGenerator> getReportGenerators() {
		return reportGenerators;
	}

	/**
	 * Get the map of event filter sets
	 */
	public synchronized Map<String, int[]> getEventFilterSets() {
		return eventFilterSets;
	}

	/**
	 * Get the list of metrics configuration 
	 * 
	 * @return Metrics configuration.
	 */
	public synchronized List getMetrics() {
		return metrics;
	}

	/**
	 * Set the metrics configuration
	 * 
	 * @param newMetrics
	 *            The new metrics configuration.
	 */
	public synchronized void setMetrics(List newMetrics) {
		metrics = newMetrics;
	}

	/**
	 * Get the sampling rate
	 * 
	 * @return Returns the sampleRate.
	 */
	public synchronized int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Set the sampling rate
	 * 
	 * @param newSampleRate
	 *            The sampleRate to set.
	 */
	public synchronized void setSampleRate(int newSampleRate) {
		sampleRate = newSampleRate;
	}

	/**
	 * Get the interval rate for report updates
	 * 
	 * @return Report update interval rate, in seconds
	 */
	public synchronized int getIntervalRate() {
		return intervalRate;
	}

	/**
	 * Set the interval rate for report updates
	 * 
	 * @param newIntervalRate
	 *            The interval rate, in seconds
	 */
	public synchronized void setIntervalRate(int newIntervalRate) {
		intervalRate = newIntervalRate;
	}

	/**
	 * Parses every run setting from the Run element. Any Throwable is rethrown as a
	 * TestDefException that carries the project root and the run name. If the failure comes before
	 * the name is set, that name is still the previous or default one.
	 */
	private void setupRunDoc(Element docRoot) throws TestDefException {
		try {
		
			// Report generators are read first, and the result replaces the current list.
			reportGenerators = ReportGenerator.setupEvents(docRoot, getLaunchState());
			setRunName(TestExec.parseInState(docRoot.getAttribute(NAME_ATTR),getLaunchState()));
			
			id = XMLUtils.findChildGetItsText(docRoot,ID_TAG);
			// If the document has no id, a fresh GUID is used, so every parsed run has a non-empty
			// id.
			if (StrUtil.isEmpty(id)) {
				id = GUID.newGUID();
			}

			meta = MetaUtils.getInstance().readMetaTag(docRoot);
			loadPattern = LoadPattern.factory(docRoot);
			try {
				String s = docRoot.getAttribute(THINKING_ATTR);
				// The value is first tried as an integer. A result of -1 means it was not one, and
				// the code falls back to a boolean: true gives 100 and false gives 0. An explicit
				// "-1" therefore also takes the boolean path.
				int newthink = TestExec.convertStateInt(TestExec.parseInState(s, getLaunchState()), -1);
				if (newthink == -1) {
					boolean oldthink = TestExec.convertStateBoolean(TestExec.parseInState(s, getLaunchState()), false);
					newthink = oldthink ? 100 : 0;
				}
				setThinking(newthink);
			}
			catch (Exception e) {
				// If anything goes wrong while reading think, it defaults to full thinking (100)
				// rather than failing the whole document.
				setThinking(100);
				logger.warn(ModuleLegacy.resources.get("runinfo.badGetThink"));
			}
			
			pathfinderVersion = XMLUtils.getAttributeOrChildText(docRoot, LIK);
			// A document without a pathfinder value gets "false", which differs from the "true"
			// default of a new RunInfo.
			if (StrUtil.isEmpty(pathfinderVersion)) {
				pathfinderVersion = Boolean.FALSE.toString();
			}
			
			// Missing or non-numeric pace values become 0, and calculatePace treats 0 as "pace not
			// set".
			paceTimeInSecs = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(docRoot, PACE_TIME), 0);
			paceTransactions = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(docRoot, PACE_TRANS), 0);
			
			setDocumentation(XMLUtils.findChildGetItsText(docRoot, DOC_TAG));
			
			distPattern = DistributionPattern.factory(docRoot);
			
			Element filterSets = XMLUtils.findChildElement(docRoot, EVENT_FILTER_SETS_TAG);
			if (filterSets != null) {
				for (Element filter : XMLUtils.getChildNodeList(filterSets, EVENT_FILTER_TAG)) {
					String name = filter.getAttribute(NAME_ATTR);
					String list = XMLUtils.getChildText(filter);

					// Filters with an empty name or an empty id list are skipped. A duplicate name
					// replaces the earlier set.
					if (StrUtil.isEmpty(name) || StrUtil.isEmpty(list)) {
						continue;
					}
					
					String[] pieces = StrUtil.makeArrayFromCommas(list);
					int[] eventIds = new int[pieces.length];
					for (int loop=0;loop<pieces.length;loop++) {
						try {
							eventIds[loop] = Integer.parseInt(pieces[loop]);
						} catch (Throwable th) {
							// An id that cannot be parsed is stored as 0 rather than dropped, so
							// the array length always matches the number of comma pieces.
							eventIds[loop] = 0;
						}
					}
					
					eventFilterSets.put(name, eventIds);
				}
			}
			MetricsEditorSupport.loadMetrics(docRoot, this);
			
			ipSpoofingInfo = IPSpoofingInfo.fromXML(docRoot);
		} catch (Throwable th) {
			throw new TestDefException((new StringBuilder(String.valueOf(ModuleLegacy.resources.get("runinfo.badInitRun")))).append(" ").append(getProjectRoot()).append("  ").append(runName)
					.append(" ").append(th.getMessage()).toString(), th);
		}
	}
	
	/**
	 * Calculate the pace for the test based on the transactions/pace in secs and the amount of vusers.
	 * 
	 * @return the pace in millis if the attributes of the document are set for pace calculation. Pace is always >= 1ms if
	 * the attributes are set else it is 0.
	 */
	public synchronized long calculatePace() {
		// A pace or time value below 1 means pacing is off, and 0 is returned.
		if (paceTimeInSecs < 1 || paceTransactions < 1) {
			logger.debug("Pace attributes are not set in this staging doc.");
			return 0;
		}
		double vusers  = loadPattern.getSteadStateInstances();
		if (vusers < 1) {
			logger.debug("We could not calculate pace b/c our load pattern won't tell us the steady state instances.");
			return 0;
		}
	
		double paceMillis = (paceTimeInSecs * 1000);
		// vusers is a double, so this division is floating point and keeps the fractional part.
		double pacePerVusers = (paceTransactions / vusers);
		long millis = Math.round(paceMillis / pacePerVusers);
		// A nonzero pace is clamped to at least 1 ms, so 0 always means "no pacing".
		millis = Math.max(1, millis);
		if (logger.isDebugEnabled()) {
			logger.debug("Our pace for this test is " + millis + " seconds");
		}
		return millis;		
	}
	
	public synchronized IPSpoofingInfo getIPSpoofingInfo() {
		return ipSpoofingInfo;
	}
	
	public synchronized void setIPSpoofingInfo(IPSpoofingInfo ipSpoofingInfo) {
		this.ipSpoofingInfo = ipSpoofingInfo;
	}

	/**
	 * Serializes the run to XML and parses it back into a RunDocument. A parse failure is reported
	 * as an IOException with the original exception as its cause.
	 */
	public synchronized RunDocument asRunDocument() throws IOException {
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(512);
		
		writeXML(bw.getPW());
		
		String runDoc = bw.close();
		
		try {
			return new RunDocument(XMLUtils.openXMLDocFromStrBuffer(runDoc), null);
		} catch (Exception ex) {
			IOException ioe = new IOException(ModuleCore.resources.get("autogen.coordinator.RunInfo.str.6")); //$NON-NLS-1$
			ioe.initCause(ex);
			throw ioe;
		}		
	}


	@Override
	public synchronized void writeXML(final PrintWriter ps) {
		ps.println("<?xml version=\"1.0\" ?>");
		ps.println("");
		writeRunTag(ps);
	}

	
	public synchronized void writeRunTag(final PrintWriter ps) {
		final StringBuilder sb = new StringBuilder();
		sb.append(NAME_ATTR).append("=\"").append(XMLUtils.encodeString(getRunName())).append("\" ");
		sb.append(THINKING_ATTR).append("=\"").append(String.valueOf(getThinking())).append("\" ");
		// pathfinderVersion is written raw and unencoded, so a state expression survives the round
		// trip as an expression rather than a resolved number.
		sb.append(LIK).append("=\"").append(pathfinderVersion).append("\" ");
		

		XMLUtils.streamOpenTag(ps, RUNDOCTAGNAME, sb.toString());
		
		MetaUtils.getInstance().writeMetaTag(ps, meta);

		XMLUtils.streamTagAndChild(ps, ID_TAG, id);
		XMLUtils.streamTagAndChild(ps, DOC_TAG, documentation);
		// IsInProject is written only when a project root is set. Readers treat a missing tag as
		// true as well.
		if (getProjectRoot() != null) {
			XMLUtils.streamTagAndChild(ps, "IsInProject", Boolean.toString(true));
		}

		XMLUtils.streamTagAndChild(ps,PACE_TIME, String.valueOf(paceTimeInSecs));
		XMLUtils.streamTagAndChild(ps,PACE_TRANS, String.valueOf(paceTransactions));
		
		for (ReportGenerator report: getReportGenerators()) {
			report.writeXML(ps);
		}
		if (loadPattern != null) {loadPattern.writeXML(ps);}
		if (distPattern != null) {distPattern.writeXML(ps);}

		// Each filter is written as a comma-separated list of ids, the same format setupRunDoc
		// parses.
		if (eventFilterSets.size() > 0) {
			Map<String, String> attrs  = new LinkedHashMap<String, String>();
			XMLUtils.streamOpenTag(ps, EVENT_FILTER_SETS_TAG);
			for (String filterSetName: eventFilterSets.keySet()) {
				int[] filter = eventFilterSets.get(filterSetName);
				attrs.put(NAME_ATTR, filterSetName);
				XMLUtils.streamOpenTag(ps, EVENT_FILTER_TAG, attrs, true);
				for (int loop=0;loop<filter.length;loop++) {
					if (loop>0) { ps.print(','); }
					ps.print(filter[loop]);
				}
				XMLUtils.streamCloseTag(ps, EVENT_FILTER_TAG);
			}
			XMLUtils.streamCloseTag(ps, EVENT_FILTER_SETS_TAG);
		}
		
		MetricsEditorSupport.writeXML(ps, metrics, getSampleRate(),getIntervalRate());
		if(ipSpoofingInfo != null){
			ipSpoofingInfo.writeXML(ps);
		}

		XMLUtils.streamCloseTag(ps, RUNDOCTAGNAME);		
	}
}

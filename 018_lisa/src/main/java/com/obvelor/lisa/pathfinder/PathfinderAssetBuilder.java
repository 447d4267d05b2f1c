/*
 * Turns recorded transaction frames into a stateful baseline test case and packs it into a
 * PfiFile. A static table maps frame categories to prototype step builders, and each buildable
 * frame gets a fresh copy of its builder. Frames without a root session id are first given one,
 * taken from their HTTP Authorization header. The build then keeps the frames of the key frame's
 * session, or every buildable frame. The resulting step builders feed a StatefulTestCaseBuilder,
 * which fills either a new test case or an attached template. Some state is static and shared by
 * all instances: the JSON-baseline flag, the exclusion list and the last built test case.
 */
package com.obvelor.lisa.pathfinder;

import com.ca.lisa.apptest.json.FilterJSONGet;
import com.ca.lisa.apptest.json.IgnoredJsonNodesCompanion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.pathfinder.builders.AbstractBaselineBuilder;
import com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder;
import com.obvelor.lisa.pathfinder.builders.BaselineBuildSession;
import com.obvelor.lisa.pathfinder.builders.BuildSession;
import com.obvelor.lisa.pathfinder.builders.Builder;
import com.obvelor.lisa.pathfinder.builders.HttpRequest;
import com.obvelor.lisa.pathfinder.builders.IStatefulStepBuilder;
import com.obvelor.lisa.pathfinder.builders.JdbcFrameInfo;
import com.obvelor.lisa.pathfinder.builders.PfiFile;
import com.obvelor.lisa.pathfinder.builders.StatefulEJBStepBuilder;
import com.obvelor.lisa.pathfinder.builders.StatefulHttpStepBuilder;
import com.obvelor.lisa.pathfinder.builders.StatefulRESTStepBuilder;
import com.obvelor.lisa.pathfinder.builders.StatefulTestCaseBuilder;
import com.obvelor.lisa.pathfinder.builders.StatefulWSStepBuilder;
import com.obvelor.lisa.pathfinder.builders.TestCaseBuilder;
import com.obvelor.lisa.remote.client.utils.ServiceBoundaryTransactionFrameFilter;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.rest.RESTNode;
import com.obvelor.lisa.xml.FilterXMLXPath;
import com.obvelor.lisa.xml.payload.XmlPayload;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

public class PathfinderAssetBuilder implements Builder<BuildSession> {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor Ltd. All rights reserved";
	
	/**
	 * Maps each supported frame category to a prototype step builder. A later registration for the
	 * same category replaces the earlier one, so the order of the static block decides which
	 * builder wins.
	 */
	private static final Map<Integer, IStatefulStepBuilder> s_stepBuilders = new HashMap<Integer, IStatefulStepBuilder>();	
	/**
	 * Set only by validateTestTemplateExistence. When set, each build fills this same instance
	 * instead of creating a new test case.
	 */
	private TestCase templateTestCase = null;
	private TestNode placeholderNode = null;	
    
	private static final Log s_log = Log.getLogger(PathfinderAssetBuilder.class.getName());    
    private int responseAssertion = 1;
    private int contentAssertion = 1;
    private int responseCompareMode = 1;
    /**
     * Read once at class load. A value that is not an integer makes class initialization fail with
     * NumberFormatException.
     */
    private static int minKeyValueLength = Integer.valueOf(System.getProperty("lisa.pathfinder.stateful.baseline.parameter.string.min.length", "1"));
    private static String exclusionString = System.getProperty("lisa.pathfinder.stateful.baseline.parameter.string.exclusion", "");
    /**
     * Built lazily from exclusionString on the first call to getParameterStringExclusionList and
     * then reused.
     */
    private static Collection<String> parameterStringExclusionList = null;
    /**
     * Static, so the flag set during the latest build is the one every reader sees, whichever
     * instance or thread built it.
     */
    private static boolean isJSONStatefulBaseline = false;
    /**
     * Holds the last test case successfully added to a PfiFile by any instance; getTestCase
     * returns it.
     */
    private static TestCase m_testCase = null;

	static {
		register(new StatefulEJBStepBuilder());
		register(new StatefulHttpStepBuilder());
		register(new StatefulRESTStepBuilder());
		register(new StatefulWSStepBuilder());
	}
	
	private static void register(AbstractStatefulStepBuilder stepBuilder) {
		// One builder can serve several categories, so it is stored under each of them.
		for (int category : stepBuilder.getSupportedCategories()) {
			s_stepBuilders.put(category, stepBuilder);
		}
	}
	
	private static boolean canBuildTestStep(TransactionFrame sourceFrame) {
		// A frame is buildable only if a builder is registered for its exact category and that
		// builder also accepts the frame itself.
		IStatefulStepBuilder rootBuilder = s_stepBuilders.get(sourceFrame.getCategory());
		return rootBuilder != null && rootBuilder.canBuildStep(sourceFrame);
	}

	private static IStatefulStepBuilder newBuilder(int category, TransactionFrame sourceFrame, BuildSession session) {
		IStatefulStepBuilder builder = null;
		try {
			// A new instance of the prototype's class gives each step its own builder state. The
			// class therefore needs a public no-argument constructor.
			builder = s_stepBuilders.get(category).getClass().newInstance();
			builder.setSourceFrame(sourceFrame);
			builder.setSession(session);
		} catch (Throwable t) { }
		// Any failure, including no builder registered for the category, is swallowed. The result
		// may then be null or not fully set up.
		return builder;
	}
	
	////////////////////////// Instance section //////////////////////////////
	
	private PfiFile m_pfiFile;
	private String m_name;
	private TransactionFrame m_keyFrame;
	/**
	 * Zero means no preferred category, so step roots are never redirected to a child frame.
	 */
	private int m_keyCategory = 0;
	private List<TransactionFrame> m_frames;
	/**
	 * Starts true and is cleared only after a test case has been added to the PfiFile, so any
	 * early exit counts as a failure.
	 */
	private boolean m_failed = true;
	private BuildSession m_buildSession;
	
	public PathfinderAssetBuilder() {
	}
	
	public PathfinderAssetBuilder setName(String name) {
		m_name = name;
		return this;
	}
	
	public synchronized PfiFile buildStatefulBaseline(List<TransactionFrame> frames) throws IOException, LisaException {
		// An empty list yields null without touching the session; otherwise the first frame acts
		// as the key frame.
		return  frames.size() > 0 ? buildStatefulBaseline(frames.get(0), frames) : null;
	}
		
	public synchronized PfiFile buildStatefulBaseline(TransactionFrame frame, List<TransactionFrame> frames) throws IOException, LisaException {
		
		// The key frame must be non-null, because setKeyFrame reads its category.
		setKeyFrame(frame);
		m_frames = frames;
		m_failed = true;
		m_pfiFile = new PfiFile(getPfiFileName());
			
		if (m_buildSession!=null) {
			 // This cast requires the session to be a BaselineBuildSession. It runs outside the
			 // try, so a ClassCastException reaches the caller.
			 BaselineBuildSession session = (BaselineBuildSession) m_buildSession;
			 m_pfiFile.setUser(session.getProperty("user"));
		     m_pfiFile.setSource(session.getProperty("source"));
		     //add date manipulators
			 if(session.isApplyMagicDates()){
			    m_pfiFile.setManipulator(new PfiFile.MagicDateManipulator());
			 }
		}
		
		try {
		  buildStatefulBaselineTestCases();
		} catch (LisaException e) {
			// LisaException goes to the caller, while any other Throwable is only logged and the
			// build stays failed.
			throw e;
		}
		catch (Throwable t) {
			s_log.error(t.getMessage(), t);
		}
		finally {
			// The file is closed on every path. On failure the session's collected frames are
			// discarded so that no partial step list is left behind; on success the session takes
			// the PfiFile.
			m_pfiFile.close();
			
			if (m_buildSession!=null) {
				if (m_failed) {
					m_buildSession.getFrames().clear();
				}
				else {
					m_buildSession.setPfiFile(m_pfiFile);
				}
			}
		}
		
		return m_failed ? null : m_pfiFile;
	}
	
	/**
	 * Builds a single test case from all buildable frames without session grouping or session-id
	 * inference. m_failed is reset here, so a second call on the same instance cannot report
	 * success from an earlier run.
	 */
	public synchronized PfiFile buildNoSessionStatefulBaseline(List<TransactionFrame> frames) throws IOException, LisaException {
		// Unlike buildStatefulBaseline, no key frame is set and makeupSessionID is not run, so any
		// m_keyCategory left from an earlier call still steers step-root redirection.
		m_frames = frames;
		m_failed = true;
		m_pfiFile = new PfiFile(getPfiFileName());
		if (m_buildSession!=null) {
			 m_pfiFile.setUser(m_buildSession.getProperty("user"));
		     m_pfiFile.setSource(m_buildSession.getProperty("source"));
		}
	    
		try {
		  // The template must be loaded before building, because the build reads templateTestCase
		  // and placeholderNode.
		  validateTestTemplateExistence();
		  buildStatefulBaselineTestCases(null);
		} catch (LisaException e) {
			throw e;
		}
		catch (Throwable t) {
			s_log.error(t.getMessage(), t);
		}
		finally {
			m_pfiFile.close();
			
			if (m_buildSession!=null) {
				if (m_failed) {
					m_buildSession.getFrames().clear();
				}
				else {
					m_buildSession.setPfiFile(m_pfiFile);
				}
			}
		}
		
		return m_failed ? null : m_pfiFile;
	}	
	
	public synchronized List<TransactionFrame> queryStatefulBaselineFrames(TransactionFrame frame, List<TransactionFrame> frames) throws IOException, LisaException {
		
		setKeyFrame(frame);
		m_frames = frames;
		List<TransactionFrame> result = new ArrayList<TransactionFrame>();
		// Mirrors buildStatefulBaselineTestCases() but only collects frames: with a non-empty key
		// session id it returns every step-root frame of that session; otherwise it returns just
		// the key frame.
		String sessionFilter = (m_keyFrame == null ? null : m_keyFrame.getRootSessionId());
		// Session ids may be assigned here from Authorization headers, which changes the frames'
		// roots before the filter below is applied.
		makeupSessionID(m_frames);
		List<IStatefulStepBuilder> stepBuilders = new ArrayList<IStatefulStepBuilder>();
		Set<String> sessionIds = new HashSet<String>();
		if (sessionFilter != null) {
			sessionIds.add(sessionFilter);
		}
		else {
			for (TransactionFrame frame1 : m_frames) {
				String sessionId = frame1.getRootSessionId();
				if (sessionId != null)
					sessionIds.add(sessionId);
			}
		}
		// When sessionFilter is non-empty the set holds only that id, so the loop below runs once.
		if (sessionIds.size() > 0 && !StringUtils.isEmpty(sessionFilter)) {
			for (String sessionId : sessionIds) {

				for (TransactionFrame frame1 : m_frames) {
					String sId = frame1.getRootSessionId();
					if (sId != null && (sessionId!=null && sessionId.equals(sId)))
						queryFrames(frame1, stepBuilders, result);
				}
			}
			return result;
		}
		else
		{
			s_log.debug("PathfinderAssetBuilder::queryStatefulBaselineFrames sessionIds are empty among the frames or key frame session id is empty, returning key Frame.");
			result.add(frame);
		}
		return result;
	}

	
	/**
	 * Depth-first walk. A frame with no usable builder is replaced by its children, and the first
	 * buildable frame on each branch becomes a step root. The result list gets frames in the same
	 * order as stepBuilders gets builders.
	 */
	private void queryFrames(TransactionFrame frame, List<IStatefulStepBuilder> stepBuilders, List<TransactionFrame> frames) {
		IStatefulStepBuilder builder = canBuildTestStep(frame) ? newBuilder(frame.getCategory(), frame, m_buildSession) : null;
		if (builder == null) {
			List<?> children = frame.getChildren();
			for (int i = 0; i < children.size(); i++)
				queryFrames(frame.getChild(i), stepBuilders, frames);
		}
		else {
			TransactionFrame currentFrame = frame;
			// When the step's generalized category differs from the key frame's, the code follows
			// a chain of only-children. The chain stops at a fork or at an unregistered category,
			// and the first descendant matching the key category becomes the step root instead.
			// Example: key category K, frame of category C with one child of category K, so the
			// child is used.
			if (m_keyCategory != 0 && m_keyCategory != TransactionFrameUtils.generalizeCategory(frame.getCategory())) {
				TransactionFrame stepRoot = frame;
				do {
					if (stepRoot.getChildren().size() != 1)
						break;
					stepRoot = stepRoot.getChild(0);
					if (!s_stepBuilders.containsKey(stepRoot.getCategory()))
						break;
					if (m_keyCategory == TransactionFrameUtils.generalizeCategory(stepRoot.getCategory())) {
						frame = stepRoot;
						builder = newBuilder(frame.getCategory(), frame, m_buildSession);
						currentFrame = frame;
						break;
					}
				} while (true);
			}
			frames.add(currentFrame);
			stepBuilders.add(builder);
		}
	}
	
	/**
	 * Assigns session ids to HTTP frames that have none, using the Authorization header value as
	 * the id. The header value is also traced back to the earlier frame that returned it, and that
	 * frame is tagged as the login.
	 */
	private void makeupSessionID(List<TransactionFrame> frames) {
		List<TransactionFrame> loginCandidateFrames = new ArrayList<TransactionFrame> ();
		for (TransactionFrame frame : frames) {
			// Frames that already carry a session id are skipped and leave the candidate list
			// untouched; so are non-HTTP categories.
			if (StringUtils.isEmpty(StringUtils.safeString(frame.getRootSessionId()))) {
				if (frame.getCategory() == TransactionFrame.CATEGORY_REST_HTTP ||
						frame.getCategory() == TransactionFrame.CATEGORY_WS_HTTP ||
						frame.getCategory() == TransactionFrame.CATEGORY_WS_HTTPS ||
						frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP ||
						frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTPS) {
					
					HttpRequest httpRequest = new HttpRequest(frame);									
					String authorization = "";
					if (httpRequest != null) 
					{	
						authorization = httpRequest.getHeader("Authorization");
					}
					
					// A missing header, an empty one, or the literal text null in any case makes
					// the frame a login candidate instead.
					if (!StringUtils.isEmpty(StringUtils.safeString(authorization)) && !StringUtils.safeString(authorization).equalsIgnoreCase("null")) {
						frame.getRoot().setSessionId(authorization);						
						String accessToken = authorization;
						// Drops the scheme before the first space. Example: "Bearer abc123" gives
						// the token "abc123", which is then searched for in earlier responses
						// without regard to case.
						int accessTokenIndex = authorization.indexOf(" ");
						if (accessTokenIndex != -1)
							accessToken = authorization.substring(accessTokenIndex + 1);
			
						if (loginCandidateFrames.size() > 0) { // look for the latest earlier transaction that contains the access token in its response, taken as the login frame
							// Scans from the newest candidate backwards, so the most recent
							// earlier response holding the token wins.
							for (int i = loginCandidateFrames.size() - 1; i >= 0; i--) {
								if (StringUtils.safeString(loginCandidateFrames.get(i).getResponse()).toLowerCase().contains(accessToken.toLowerCase())) {
									loginCandidateFrames.get(i).getRoot().setSessionId(authorization);
									loginCandidateFrames.clear();
									break;
								}
							}
							// Candidates with no match are treated as stateless and dropped, so
							// each authorized frame starts a fresh candidate window.
							if (loginCandidateFrames.size() > 0) {
								// stateless transactions
								loginCandidateFrames.clear();
							}
						}
					}
					else { 
						// no session ID set - add it to a candidate list - this may be the login frame or just a stateless transaction																									
						loginCandidateFrames.add(frame);
					}
				}
			}
		}       
	}

	private void buildStatefulBaselineTestCases() throws LisaException {
		
		// Must be read before makeupSessionID, so the filter reflects the key frame's own session
		// id as given by the caller.
		String sessionFilter = (m_keyFrame == null ? null : m_keyFrame.getRootSessionId());
		validateTestTemplateExistence();		
		makeupSessionID(m_frames);
		Set<String> sessionIds = new HashSet<String>();
		if (sessionFilter != null) {
			sessionIds.add(sessionFilter);	
		}
		else {
			for (TransactionFrame frame : m_frames) {
				String sessionId = frame.getRootSessionId();
				if (sessionId != null)
					sessionIds.add(sessionId);
			}
		}
		
		if (sessionIds.size() > 0 && !StringUtils.isEmpty(sessionFilter)) {
			// The set holds only the key session id here. The loop stops as soon as a session
			// fails to build, leaving m_failed true.
			for (String sessionId : sessionIds) {
			     buildStatefulBaselineTestCases(sessionId);
			     if (m_failed) break;
			}
		}
		else{
			s_log.debug("PathfinderAssetBuilder::buildStatefulBaselineTestCases sessionIds are empty among the frames or key frame session id is empty, creating baseline out of key frame.");
			buildStatefulBaselineTestCases(null);
		}
	}
	
	/**
	 * A null filter builds from every top-level frame that a registered builder accepts, without
	 * descending into children. A non-null filter walks frames of that session through
	 * addBuilders.
	 */
	private void buildStatefulBaselineTestCases(String sessionFilter) throws LisaException {
        
		List<IStatefulStepBuilder> stepBuilders = new ArrayList<IStatefulStepBuilder>();
		for (TransactionFrame frame : m_frames) {
			if (sessionFilter == null) {
				IStatefulStepBuilder builder = canBuildTestStep(frame) ? newBuilder(frame.getCategory(), frame, m_buildSession) : null;
				if (builder != null)
					stepBuilders.add(builder);
			}
			else {
				String sessionId = frame.getRootSessionId();
				if (sessionId != null && (sessionFilter!=null && sessionFilter.equals(sessionId))) 
					addBuilders(frame, stepBuilders);
			}
		}
				
		StatefulTestCaseBuilder testBuilder = new StatefulTestCaseBuilder(getName(), new TestCaseBuilder.TestConfigBuilder());
		testBuilder.setKeyFrame(m_keyFrame);
		testBuilder.setStepBuilders(stepBuilders);
		testBuilder.setBuildSession(m_buildSession);
		// Operation flags are stored statically on TestCaseBuilder, so they apply to whatever
		// builds next, not only to this test builder.
		TestCaseBuilder.setOperationFlags(getBaselineOperationFlag());
		setIsJSONStatefulBaseline(stepBuilders);
		testBuilder.setHttpAuthorizationEnc(getHttpAuthorizationEnc());
		
		// Parameters are worked out across all step builders before any step is built, so each
		// step can reuse values found in the others.
		ParameterHelper.calcRequestParameters(testBuilder);
		TestCase testCase = null;
		
		if(templateTestCase == null)
			testCase = testBuilder.createTestCase();
		else{
			testCase = templateTestCase;
		}
		for (IStatefulStepBuilder builder : stepBuilders) {
			// Requires a non-null build session; JDBC validation adds extra filters and a
			// validation step per step.
			if(m_buildSession.isJdbcValidate())
				buildValidationTestStep(testCase, testBuilder, builder);
			else
				buildTestStep(testCase, testBuilder, builder);
			// The first step error aborts the whole test case. Nothing is added to the PfiFile and
			// the build stays failed.
			if (testBuilder.getError() != null) {
				s_log.error(testBuilder.getError().getMessage());
				return;
			}
		}
		
		try{
			// A build that produced no steps leaves m_failed true, so the caller gets null.
			if (testBuilder.getFirstStep () != null) {
				if (templateTestCase != null) {
					s_log.debug("PathfinderAssetBuilder.buildStatefulBaselineTestCases buildTestCase from attached Test Template.");
					testBuilder.buildTestCase(testCase, placeholderNode);
				}
				else
				{
					s_log.debug("PathfinderAssetBuilder.buildStatefulBaselineTestCases buildTestCase without test template.");
					testBuilder.buildTestCase(testCase);
				}
				testCase.setDocumentation(testBuilder.getDocumentation());
				
				// Runs after the test case is complete, because it inspects the filters and
				// assertions the steps created.
				adjustParameterStatefulBaselineAssertionGlobalCompanion(testCase, testBuilder);
				
				PathfinderAssetBuilder.m_testCase = testCase;
				
				m_pfiFile.addTestCase(testCase, true);
				// Cleared only after the test case and its config are added, so an exception while
				// adding leaves the build marked failed.
				testBuilder.getConfigBuilder().addToPfi(m_pfiFile, getName());
				m_failed = false;
			}
		} catch (Throwable e){
			s_log.error(e.getMessage(), e);
		}
	}

	/**
	 * Same walk as queryFrames, but it keeps only the builders. When redirected to a descendant,
	 * the replacement builder is made for that descendant frame.
	 */
	private void addBuilders(TransactionFrame frame, List<IStatefulStepBuilder> stepBuilders) {
		IStatefulStepBuilder builder = canBuildTestStep(frame) ? newBuilder(frame.getCategory(), frame, m_buildSession) : null;
		if (builder == null) {
			List<?> children = frame.getChildren();
			for (int i = 0; i < children.size(); i++)
				addBuilders(frame.getChild(i), stepBuilders);
		}
		else {
			if (m_keyCategory != 0 && m_keyCategory != TransactionFrameUtils.generalizeCategory(frame.getCategory())) {
				TransactionFrame stepRoot = frame;
				do {
					if (stepRoot.getChildren().size() != 1)
						break;
					stepRoot = stepRoot.getChild(0);
					if (!s_stepBuilders.containsKey(stepRoot.getCategory()))
						break;
					if (m_keyCategory == TransactionFrameUtils.generalizeCategory(stepRoot.getCategory())) {
						frame = stepRoot;
						builder = newBuilder(frame.getCategory(), frame, m_buildSession);
						break;
					}
				} while (true);
			}
			stepBuilders.add(builder);
		}
	}
	
	private String getPfiFileName() {
		// Example: the default name gives Baseline.pfi.
		return getName() + ".pfi";
	}
	
	/**
	 * setBuildSession overwrites the name with the session's name, so setName only holds when
	 * called after it or without a session.
	 */
	private String getName() {
		if (m_name == null)
			m_name = "Baseline";
		return m_name;
	}

    /**
     * Sessions of any other type contribute no flags.
     */
    public long getBaselineOperationFlag() {
        if (m_buildSession instanceof BaselineBuildSession) {
            return ((BaselineBuildSession)m_buildSession).getOperationFlag();
        }
        return 0L;
    }

    public String getHttpAuthorizationEnc() {
        if (m_buildSession instanceof BaselineBuildSession) {
            return ((BaselineBuildSession)m_buildSession).getHttpAuthorizationEnc();
        }
        return null;        
    }
    
    public void setResponseAssertion(int assertionType) {
    	responseAssertion = assertionType;
    }
    
    public void setContentAssertion(int assertionType) {
    	contentAssertion = assertionType;
    }  	 
 		
    public void setResponseCompareMode(int compareMode) {
    	responseCompareMode = compareMode;
    }
    
	/**
	 * Settings are pushed into the builder before buildStep so that the step is created with them.
	 * The source frame is recorded in the session, and a failed build later clears that list.
	 */
	private void buildTestStep(TestCase testCase, StatefulTestCaseBuilder testBuilder, IStatefulStepBuilder builder) throws LisaException {				
		ParameterHelper.applyParameters(testBuilder, builder);
		((AbstractStatefulStepBuilder)builder).setResponseCodeAssertion(responseAssertion);
		((AbstractStatefulStepBuilder)builder).setResponseContentAssertion(contentAssertion);
		((AbstractStatefulStepBuilder)builder).setResponseCompareMode(responseCompareMode);
		builder.buildStep(testBuilder, builder.getSourceFrame(), builder.getStatefulInputFields());
		
		if (m_buildSession != null)
			m_buildSession.getFrames().add(builder.getSourceFrame());		
		JdbcValidationHelper.addConfigProperty(testBuilder, builder, null, null);
		
	}

	private void buildValidationTestStep(TestCase testCase, StatefulTestCaseBuilder testBuilder,
			IStatefulStepBuilder builder) throws LisaException 
	{
		ParameterHelper.applyParameters(testBuilder, builder);
		((AbstractStatefulStepBuilder)builder).setResponseCodeAssertion(responseAssertion);
		((AbstractStatefulStepBuilder)builder).setResponseContentAssertion(contentAssertion);
		((AbstractStatefulStepBuilder)builder).setResponseCompareMode(responseCompareMode);
		builder.buildStep(testBuilder, builder.getSourceFrame(), builder.getStatefulInputFields());
		
		if (m_buildSession != null)
			m_buildSession.getFrames().add(builder.getSourceFrame());		
		
		// Validation data is computed once per session from the source frames of all step
		// builders, keyed by frame id, and reused for later steps.
		if(m_buildSession.getJdbcValidateInfo() == null){
			Map<String, List<JdbcFrameInfo>> sqlValidateInfoMap = new HashMap<String, List<JdbcFrameInfo>>();
			List<TransactionFrame> frameList = new ArrayList<TransactionFrame>();
			for(IStatefulStepBuilder stepBuider : testBuilder.getStepBuilders()){
				frameList.add(stepBuider.getSourceFrame());
			}	
			
			PathfinderHelper.getJdbcValidateInfo(frameList, sqlValidateInfoMap);
			m_buildSession.setJdbcValidateInfo(sqlValidateInfoMap);
		}
		
		// buildStep has just appended this step, so the last step is the one the JDBC filters
		// attach to.
		TestCaseBuilder.TestStepBuilder stepBuilder = testBuilder.getLastStep();
		List<JdbcFrameInfo> sqlInfos = m_buildSession.getJdbcValidateInfo().get(builder.getSourceFrame().getFrameId());
		// Steps with no matching SQL still get a config property, with no validation data.
		if(sqlInfos == null || sqlInfos.size() == 0){
			JdbcValidationHelper.addConfigProperty(testBuilder, builder, null, null);
			return;
		}
		
		JdbcValidationHelper vHelper = new JdbcValidationHelper(testBuilder, builder.getSourceFrame(), sqlInfos, getStepParams(testBuilder, builder));
		vHelper.addFilters(testBuilder, stepBuilder.getStep(), builder.getSourceFrame(),vHelper.getRspFilters(),vHelper.getReqFilters());
		vHelper.addValidationStep(testBuilder, builder);
		
		JdbcValidationHelper.addConfigProperty(testBuilder, builder, sqlInfos, vHelper.getRspFilters());					
	}
	
	/**
	 * Returns name/value pairs of the dataset parameters taken from this step's source frame. The
	 * order follows the parameter map's iteration.
	 */
	public static List<Map.Entry<String,String>> getStepParams(TestCaseBuilder testBuilder, IStatefulStepBuilder builder){
		Map<String, ParameterItem> params = testBuilder.getParameters();
		List<Map.Entry<String,String>> stepParams = new ArrayList<Map.Entry<String,String>>();

		for (Map.Entry<String, ParameterItem> param : params.entrySet()) {
			ParameterItem item = param.getValue();
			if (item.getSourceList().contains(builder.getSourceFrame()) && item.isDataset())
				stepParams.add(new AbstractMap.SimpleEntry<String,String>(param.getKey(), item.getValue()));
		}
		
		return stepParams;
	}
	////////////////////////////////////////// TEST DRIVER CODE ///////////////////////////////////////
	
	public static void main(String[] args) {
		
		// Reads each file starting with frame- from a local folder as XML frames. A web HTTP root
		// is replaced by its first child, and the frame is trimmed to service-boundary frames
		// before building and saving.
		File rootDir = new File("/sandbox/scratch");
		File[] frameFiles = rootDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().startsWith("frame-");
			}		
		});
		List<TransactionFrame> frames = new ArrayList<TransactionFrame>();
		for (File frameFile : frameFiles) {
			try {
				TransactionFrame root = new TransactionFrame();
				String xml = StreamHelp.readFileIntoString(new FileInputStream(frameFile));
				root.fromXML(xml);
				if (root.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP)
					root = (TransactionFrame)root.getChildren().get(0);
				ServiceBoundaryTransactionFrameFilter filter = new ServiceBoundaryTransactionFrameFilter();
	            filter.filterInPlace(root);
				frames.add(filter.getRoot());
			}
			catch (Throwable ioe) {
				ioe.printStackTrace();
			}
		}

		try {
			PfiFile pfi = new PathfinderAssetBuilder().setName("StatefulBaseline").buildStatefulBaseline(frames);
			if (pfi != null)
				pfi.save(rootDir);
		}
		catch (Throwable ioe) {
			ioe.printStackTrace();
		}
	}
	
	private void setKeyFrame(TransactionFrame frame) {
		m_keyFrame = frame;
		// m_keyCategory changes only when the generalized category has a registered builder;
		// otherwise the value from an earlier call stays.
		int category = TransactionFrameUtils.generalizeCategory(frame.getCategory());
		if (s_stepBuilders.containsKey(category))
			m_keyCategory = category;
	}

	public static int getMinKeyValueLength() {
		return minKeyValueLength;
	}
	
	public static String getExclusionString() {
		return exclusionString;
	}
	
	public static Collection<String> getParameterStringExclusionList() {
		// Splits on commas and spaces, dropping empty tokens. Example: "id, token" gives [id,
		// token], and an empty string gives an empty list.
		if (parameterStringExclusionList == null) {
			parameterStringExclusionList = new LinkedList<String>();
			StringTokenizer tokenizer = new StringTokenizer(exclusionString, ", ", false);
			while (tokenizer.hasMoreTokens()) {
				parameterStringExclusionList.add(tokenizer.nextToken());
			}
		}
		return parameterStringExclusionList;
	}
	
	public static boolean getIsJSONStatefulBaseline() {
		return isJSONStatefulBaseline;
	}
	
	/**
	 * The flag is true only when there are no WS step builders and the first REST builder's
	 * request and response both fail the XML check. A null list, a WS builder or no REST builder
	 * leaves it false.
	 */
	public static void setIsJSONStatefulBaseline(final List<IStatefulStepBuilder> stepBuilders) {
		isJSONStatefulBaseline = false;

		if ( stepBuilders == null ||
			 PathfinderAssetBuilderHelper.getWSStatefulBuilderCount(stepBuilders) > 0  ) {
			return;
		}

		for (IStatefulStepBuilder builder : stepBuilders) {
			if (builder instanceof StatefulRESTStepBuilder) {

				String request = builder.getSourceFrame().getRequest();
				String response = builder.getSourceFrame().getResponse();

				if (!XmlPayload.looksLikeXML(request) && !XmlPayload.looksLikeXML(response)) {
					isJSONStatefulBaseline = true;					
				}
				else {
					isJSONStatefulBaseline = false;
				}	
				
				break;
			}		
		}
	}
	
	/**
	 * Counts occurrences of string keys; a missing key counts as zero.
	 */
	public static class CountMap extends HashMap<String, Integer> {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Reduces a path to its last name. A key starting with $ keeps the text after the last
		 * dot, so "$.order.items.id" gives "id". Otherwise a trailing /text() is removed and the
		 * text after the last slash is kept, so "/a/b/name/text()" gives "name".
		 */
		public static String getNormalizedKey(String key) {
			if (key.startsWith("$")) {
				int index = key.lastIndexOf(".");
				if (index != -1)
					key = key.substring(index + 1);
			}
			else {
				if (key.endsWith("/text()")) {
					key = key.substring(0, key.length() - "/text()".length());
				}
				int index = key.lastIndexOf("/");
				if (index != -1)
					key = key.substring(index + 1);
			}
			return key;
		}
		
		public void addKey(String key) {
			// Empty keys are ignored, so they never appear in the map.
			if (!key.isEmpty()) {
				int value = getCount(key) + 1;
				put(key, value);
			}
		}
		
		public int getCount(String key) {
			if (containsKey(key))
				return get(key);
			else
				return 0;
		}
	}

	/**
	 * Loads a template only for HTTP REST or command-line sources with a template attached;
	 * otherwise templateTestCase keeps whatever it held before. The placeholder step marks where
	 * recorded steps go in the template.
	 */
	private void validateTestTemplateExistence() throws LisaException{
		
		BaselineBuildSession session = (BaselineBuildSession) m_buildSession;
		if( (session.isRequestSource(BuildSession.ENUM_REQUEST_SOURCE.HTTP_REST) ||
			 session.isRequestSource(BuildSession.ENUM_REQUEST_SOURCE.PF_CMD_LINE)) && session.isTestTemplateAttached()){
			try {
				templateTestCase = TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(session.getTestTemplate(), ""), null);
				placeholderNode = AbstractBaselineBuilder.validateAndRetrievePlaceholderStep(templateTestCase);
			} catch (TestDefException | IOException | SAXException e) {
				// Cleared so a failed load does not leave a half-loaded template in use.
				templateTestCase = null;
				throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.AbstractExpandedBaselineBuilder.template.load.error", new String[0]), e);
			}
		}		
	}	

	/**
	 * Binds the builder and the session to each other and takes the session's name, so this is the
	 * constructor the build methods expect.
	 */
	public PathfinderAssetBuilder(BuildSession session){
		setBuildSession(session);
	}
	@Override
	public void setBuildSession(BuildSession session) {
		m_buildSession = session;
		// Registers this builder on the session, so the session can reach it later.
		m_buildSession.setBuilder(this);
		m_name = m_buildSession.getName();
	}

	private List<String> m_AssetDescriptions = new ArrayList<String>();
	@Override
	public List<String> getCreatedAssetDescriptions() {
		// Returns the live list, not a copy.
		return m_AssetDescriptions;
	}

	/**
	 * Does nothing in this builder; frames reach it through the build methods instead.
	 */
	@Override
	public void addFrameToSession(TransactionFrame frame) {
	}

	/**
	 * Does nothing in this builder; assets are written by the stateful baseline methods.
	 */
	@Override
	public void buildAssets(PfiFile pfiFile) throws IOException {
	}

	/**
	 * Does nothing in this builder.
	 */
	@Override
	public void addPfiFrames(TransactionFrame frame) {
	}
    
	/**
	 * Collects response filter paths on a node: XPath filters go to the node's graphical XML diff
	 * assertions, and JSON paths are added to the caller's set. Filters whose property name
	 * contains cai_rsp.filter, in any case, are skipped.
	 */
	public static void assertionIgnoreXpathfilter(TestNode node, Set<String> ignoreJSONPath) {
        Vector<FilterInterface> vFilters = node.getFilters();        
        if(vFilters.size() == 0)
               return;
        
        List<String> ignoredXPathsList = new ArrayList<>();
        String xpath;
        Iterator<FilterInterface> itr = vFilters.iterator();
        while(itr.hasNext()){
               FilterInterface item = itr.next();
               // Only filters with no source key, or a key ending in .rsp, read the response;
               // request-side filters are left out.
               String valueToFilterKey = item.getValueToFilterPropKey();
           	   // only filters without a source key or on the response are taken
           	   if (StringUtils.isEmpty(valueToFilterKey) || valueToFilterKey.endsWith(".rsp"))
           	   {
           		  if (item != null && item instanceof FilterXMLXPath) {
           			 if(!((FilterXMLXPath)item).getPropKey().toLowerCase().contains("cai_rsp.filter")) 
           			 {
           				xpath = StringUtils.safeString(((FilterXMLXPath)item).getXPathQuery());
           				ignoredXPathsList.add(xpath);
           			 }
                   }
           		  else if (item != null && item instanceof FilterJSONGet) 
           		  {
           			 if(!(((FilterJSONGet) item).getValuePropertyName().toLowerCase().contains("cai_rsp.filter"))) 
           		     {
           				 xpath = StringUtils.safeString(((FilterJSONGet) item).getPath());
           				 ignoreJSONPath.add(xpath);
           		     }
                   }
           	   }
        }
		
		// JSON paths have already been added to the caller's set, so this return only skips the
		// XML assertion update.
		if (ignoredXPathsList.size() == 0) {
			return;
		}
		
		// Merge the filter xpaths into the ignored nodes of each graphical XML diff assertion
		for(Assertion assertion : node.getAssertions()){
			if (assertion instanceof GraphicalXMLDiffAssertion) {
				ParameterList parameterList = assertion.getCustomParameters();
				XMLDiffOptions xmlDiffOptions = GraphicalXMLDiffAssertion.getXMLDiffOptions(parameterList);
				// Existing ignored XPaths are kept and the filter XPaths appended; duplicates are
				// not removed.
				if (xmlDiffOptions.getIgnoredNodeXPaths() != null && xmlDiffOptions.getIgnoredNodeXPaths().length != 0) {
					List<String> mergedDiffOptionList = new ArrayList<String>(Arrays.asList(xmlDiffOptions.getIgnoredNodeXPaths()));
					mergedDiffOptionList.addAll(ignoredXPathsList);
					String[] ignoredXPathsArray = new String[mergedDiffOptionList.size()];
					mergedDiffOptionList.toArray(ignoredXPathsArray);
					xmlDiffOptions.setIgnoredNodeXPaths(ignoredXPathsArray);
					// Both flags are turned off so that only the listed nodes are ignored, rather
					// than all text or attribute values.
					xmlDiffOptions.setIgnoreElementText(false);
					xmlDiffOptions.setIgnoreAttributeValues(false);
				} 
				else 
				{
					String[] ignoredXPathsArray = new String[ignoredXPathsList.size()];
					ignoredXPathsList.toArray(ignoredXPathsArray);
					xmlDiffOptions.setIgnoredNodeXPaths(ignoredXPathsArray);
					xmlDiffOptions.setIgnoreElementText(false);
					xmlDiffOptions.setIgnoreAttributeValues(false);
				}
				
				// The changed options take effect only once written back into the assertion's
				// parameter list.
				GraphicalXMLDiffAssertion.setXMLDiffOptions(xmlDiffOptions, parameterList);
			}
		}
	}
		
	/**
	 * Only test cases with initialized parameter control are changed. The paths filtered on their
	 * REST and WS steps are then ignored by JSON comparison through a global companion.
	 */
	public static void adjustParameterStatefulBaselineAssertionGlobalCompanion(TestCase testCase, StatefulTestCaseBuilder testBuilder) {
		
		//Adjust ignoredJSONPath set for parametrized stateful baseline steps
		if (! testBuilder.getParameterControl().isInitialized())
			return;
		
		Map<String, TestNode> nodes = testCase.getNodes();
		Set<String> ignoreJSONPath = new HashSet<String> ();
		
		for (Map.Entry<String, TestNode> node : nodes.entrySet()) {
			// Only REST and WS nodes can carry the filters and diff assertions this step handles.
			if (node.getValue() instanceof RESTNode || node.getValue() instanceof NxWSStep)
				assertionIgnoreXpathfilter(node.getValue(), ignoreJSONPath);
		}
		
		// Adding Global Companion to Testcase for JsonNodename List to be ignored
		
		IgnoredJsonNodesCompanion jsonNodeCompanion = new IgnoredJsonNodesCompanion();
		// Set the filter JSON params, with array indices replaced by dots
		String[] ignoreJSONPathArray = new String[ignoreJSONPath.size()];
		ignoreJSONPath.toArray(ignoreJSONPathArray);
		for(int i = 0; i < ignoreJSONPathArray.length;i++)
		{
			// Each bracketed index, with or without digits, becomes a dot. Example: "items[0].id"
			// gives "items..id".
			ignoreJSONPathArray[i] = ignoreJSONPathArray[i].replaceAll("\\[[0-9]*\\]", ".");
		}
		jsonNodeCompanion.setIgnoredNamesList(ignoreJSONPathArray);
		// The companion is added even when no paths were found, with an empty list.
		testCase.getCompanions().add(jsonNodeCompanion);	
	}
	
	public TestCase getTestCase()
	{
		// Returns the static value, so it can be a test case built by another instance, or null if
		// no build has succeeded yet.
		return PathfinderAssetBuilder.m_testCase;
	}
}

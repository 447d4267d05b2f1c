/*
 * Command-line entry point that parses one shared option set and runs the first of four actions
 * whose trigger option is present, checked in the order record, signal, import, combine. Recording
 * builds a RecordingManager in one of three modes and runs it. Signal sends start or stop to a
 * socket-based recording. Import feeds a traffic file through a configured RecordingSession into a
 * service image. Combine merges several service image files into a target. Each action returns a
 * message for invalid input, which main prints before exiting with 1, or null on success, and
 * wraps runtime failures in exceptions that main turns into exit code 2.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.ServiceImageCombiner;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingManager;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FileArgument;
import com.obvelor.util.FlagArgument;
import com.obvelor.util.PortArgument;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.TimeArgument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder: its only state is the option definitions built once in the static
 * initializer, and the private constructor at the end blocks instances.
 */
public final class ServiceImageManager {

    private static final Logger log = LoggerFactory.getLogger(ServiceImageManager.class.getName());
    
    /**
     * Presence of this flag alone selects the recording action in main, so doRecording skips it
     * while scanning options.
     */
    @NonNls
	private static final FlagArgument RECORD = new FlagArgument('d', "record",
            ModuleLegacy.resources.get("vsi.manager.record")); //$NON-NLS-1$

    /**
     * Recording-session file; recording requires it, and in import it can replace an explicit
     * transport protocol because the loaded session is used as the base.
     */
    @NonNls
    private static final FileArgument VRS = new FileArgument('v', //$NON-NLS-1$
            "vrs", //$NON-NLS-1$
            10,
            "recording-session-file",
            ModuleLegacy.resources.get("vsi.manager.vrs")); //$NON-NLS-1$

    /**
     * Sets skipStart for the socket and manual recording modes; the time-based mode takes no such
     * value.
     */
    @NonNls
    private static final FlagArgument GO = new FlagArgument('G', //$NON-NLS-1$
            "go", //$NON-NLS-1$
            ModuleLegacy.resources.get("vsi.manager.go")); //$NON-NLS-1$

    /**
     * Optional start time that is only valid together with STOP; when absent in the time-based
     * mode it becomes 0L.
     */
    @NonNls
    private static final TimeArgument START = new TimeArgument('S', //$NON-NLS-1$
            "start", //$NON-NLS-1$
            ModuleLegacy.resources.get("vsi.manager.start"), //$NON-NLS-1$
            ModuleLegacy.resources.get("vsi.manager.bad.start")); //$NON-NLS-1$

    @NonNls
    private static final TimeArgument STOP = new TimeArgument('E', //$NON-NLS-1$
            "stop", //$NON-NLS-1$
            ModuleLegacy.resources.get("vsi.manager.stop"), //$NON-NLS-1$
            ModuleLegacy.resources.get("vsi.manager.bad.stop")); //$NON-NLS-1$
    
    /**
     * Passed only to the socket-signal recording mode, so it has no effect unless a port is also
     * given.
     */
    private static final StringArgument BIND_ADDRESS = new StringArgument('b',
    	    "bind",
    	    "bind-to-address",
    	    ModuleLegacy.resources.get("vsi.manager.bind.address")); //$NON-NLS-1$

    /**
     * Serves as the listener port while recording and as the target port in doSignal; in recording
     * a port cannot be combined with a stop time.
     */
    private static final PortArgument PORT =
        new PortArgument(ModuleLegacy.resources.get("vsi.manager.port")); //$NON-NLS-1$
    
    /**
     * Its presence selects the signal action, and doSignal compares its value with the literals
     * start and stop.
     */
    private static final SignalArgument SIGNAL = new SignalArgument();

    /**
     * Service image file, required for both recording and import; during import a path that is not
     * an existing file yields a freshly built image instead of a read.
     */
    @NonNls
    private static final FileArgument SI_FILE = new FileArgument('s', //$NON-NLS-1$
            "si-file", //$NON-NLS-1$
            9,
            "vsi-file",
            ModuleLegacy.resources.get("vsi.manager.si.file")); //$NON-NLS-1$
    

    /**
     * Optional model output for import, also used as the first place to look for a project config.
     */
    @NonNls
    private static final FileArgument VSM_FILE = new FileArgument('m', //$NON-NLS-1$
            "vsm-file", //$NON-NLS-1$
            9,
            "vsm-file",
            ModuleLegacy.resources.get("vsi.manager.vsm.file")); //$NON-NLS-1$
    

    /**
     * An explicit config that overrides the project-based lookup in getATestExec.
     */
    @NonNls
    private static final FileArgument CONFIG_FILE = new FileArgument('C', //$NON-NLS-1$
            "config-file", //$NON-NLS-1$
            10,
            "config-file",
            ModuleLegacy.resources.get("vsi.manager.config.file")); //$NON-NLS-1$
    

    /**
     * Selects the import action and names the captured traffic file to replay.
     */
    @NonNls
    private static final FileArgument IMPORT = new FileArgument('i', //$NON-NLS-1$
            "import", //$NON-NLS-1$
            10,
            "raw/traffic-file",
            ModuleLegacy.resources.get("vsi.manager.import")); //$NON-NLS-1$

    /**
     * Left unassigned here so the static block can build the three protocol arguments only after
     * the Environment has been constructed.
     */
    private static final VSEProtocolArgument TRANSPORT;

    private static final VSEProtocolArgument REQUEST_DATA;

    private static final VSEProtocolArgument RESPONSE_DATA;

    /**
     * Default navigation tolerances, applied to an import session only when given on the command
     * line.
     */
    private static final NavigationToleranceArgument NON_LEAF = new NavigationToleranceArgument.NonLeaf();

    private static final NavigationToleranceArgument LEAF = new NavigationToleranceArgument.Leaf();

    /**
     * Target service image for combining; the source images come from free-form items, not from
     * options.
     */
    @NonNls
    private static final FileArgument COMBINE = new FileArgument('c', //$NON-NLS-1$
            "combine", //$NON-NLS-1$
            10,
            "target-vsi-file",
            ModuleLegacy.resources.get("vsi.manager.combine")); //$NON-NLS-1$
    
    /**
     * A value of source, in any case, favours the sources; any other value favours the target.
     */
    private static final FavorArgument FAVOR = new FavorArgument();

    private static final CmdLineArgument.Help HELP = new CmdLineArgument.Help();

    /**
     * Union of every action's options; each action method rejects options it does not use, so for
     * example --port together with --import returns the wrong-option message.
     */
    private static final CmdLineArgumentSet CMD_LINE_ARGS;

    static {
        // set up the environment before the protocol arguments are built
        new Environment(ModuleVSE.resources.get("autogen.vse.stateful.ServiceImageManager.str.12"), 12); //$NON-NLS-1$
        TRANSPORT = new VSEProtocolArgument.Transport();
        REQUEST_DATA = new VSEProtocolArgument.RequestData();
        RESPONSE_DATA = new VSEProtocolArgument.ResponseData();
        CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, false,
        	new CmdLineArgument[] {
            HELP,
            RECORD,
            VRS,
            GO,
            START,
            STOP,
            BIND_ADDRESS,
            PORT,
            SIGNAL,
            IMPORT,
            TRANSPORT,
            REQUEST_DATA,
            RESPONSE_DATA,
            NON_LEAF,
            LEAF,
            SI_FILE,
            VSM_FILE,
            CONFIG_FILE,
            COMBINE,
            FAVOR
        });
        // Adds every resource whose key starts with the header prefix as usage text for help
        // output.
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("vsi.manager.header.")); //$NON-NLS-1$
    }

    /**
     * Exit codes: 0 on success, on a lone version request, or on a rejected parse when help was
     * requested; 1 for an action's validation message or any other rejected parse; 2 for
     * exceptions.
     */
    public static void main(String[] args) {
        int exitCode = 0;

        // Banner and welcome are printed before parsing, so they appear even when the arguments
        // are rejected.
        Environment.banner(ModuleVSE.resources.get("autogen.vse.stateful.ServiceImageManager.str.13")); //$NON-NLS-1$

		LisaProductInfo.welcome();
		
		System.out.println();
		
        CmdLineArgumentHandler cmdLine = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true);
        if (cmdLine.isAllOk()) {
            try {
                String message = null;
                // Dispatch follows a fixed priority: given both --record and --import, recording
                // runs, and doRecording then reports IMPORT as a wrong option.
                if (cmdLine.hasArgument(RECORD)) {
                    message = doRecording(cmdLine);
                } else if (cmdLine.hasArgument(SIGNAL)) {
                    message = doSignal(cmdLine);
                } else if (cmdLine.hasArgument(IMPORT)) {
                    message = doImport(cmdLine);
                } else if (cmdLine.hasArgument(COMBINE)) {
                    message = doCombine(cmdLine);
                } else if (!cmdLine.hasArgument(CmdLineArgumentSet.VERSION_ARGUMENT)) {
                    message = ModuleLegacy.resources.get("vsi.manager.missing.action"); //$NON-NLS-1$
                }
                
                // A non-null message means the action refused its input without throwing.
                if (null != message) {
                    System.err.println(message);
                    exitCode = 1;
                }
            } catch (IllegalArgumentException iae) {
                // Only the message is printed here, with no stack trace.
                System.err.println(iae.getMessage());
                exitCode = 2;
            } catch (Throwable th) {
                System.err.println(ModuleVSE.resources.get("autogen.vse.stateful.ServiceImageManager.str.15")); //$NON-NLS-1$
                th.printStackTrace();
                exitCode = 2;
            }
        } else if (!cmdLine.hasArgument(HELP)) {
            exitCode = 1;
        }
    
        System.exit(exitCode);
    }

    /**
     * Collects recording options, checks their combinations, chooses one of three RecordingManager
     * constructors, attaches a TestExec to the manager's session and runs it; returns null only
     * after the run has finished.
     */
    private static String doRecording (CmdLineArgumentHandler cmdLine) {
        File vrsFile = null;
        File siFile = null;
        File vsmFile = null;
        File configFile = null;        
        
        boolean skipStart = false;
        Long start = null;
        Long stop = null;
        Integer port = null;
        String bindAddress = null;

        for (CmdLineArgumentHandler.Argument arg = cmdLine.getNextArgument();
             null != arg;
             arg = cmdLine.getNextArgument())
        {
            CmdLineArgument<?> spec = arg.getArgument();
            // RECORD itself is skipped because it only chose this action.
            if (!RECORD.equals(spec)) {
                if (VRS.equals(spec)) {
                    vrsFile = VRS.getValue(arg);
                } else if (SI_FILE.equals(spec)) {
                    siFile = SI_FILE.getValue(arg);
                } else if (VSM_FILE.equals(spec)) {
                    vsmFile = VSM_FILE.getValue(arg);       
                } else if (CONFIG_FILE.equals(spec)){
                	configFile = CONFIG_FILE.getValue(arg);
                } else if (GO.equals(spec)) {
                    skipStart = true;
                } else if (START.equals(spec)) {
                    start = START.getValue(arg);
                } else if (STOP.equals(spec)) {
                    stop = STOP.getValue(arg);
                } else if (BIND_ADDRESS.equals(spec)) {
                	bindAddress  = BIND_ADDRESS.getValue(arg);
                } else if (PORT.equals(spec)) {
                    port = PORT.getValue(arg);
                } else {
                    return ModuleLegacy.resources.get("vsi.manager.wrong.option", spec.getLongForm()); //$NON-NLS-1$
                }
            }
        }

        // Checks run in order: session file, image file, start without stop, conflicting stop,
        // then free-form items; the first failure wins.
        if (null == vrsFile) {
            return ModuleLegacy.resources.get("vsi.manager.missing.vrs"); //$NON-NLS-1$
        } 

        if (null == siFile) {
            return ModuleLegacy.resources.get("vsi.manager.missing.si.file"); //$NON-NLS-1$
        } else if (null != start && null == stop) {
            return ModuleLegacy.resources.get("vsi.manager.missing.stop"); //$NON-NLS-1$
        } else if (null != stop && 
                    (null != port ||
                     (skipStart && null != start)))
        {
            return ModuleLegacy.resources.get("vsi.manager.inconsistent.args"); //$NON-NLS-1$
        }
        
        // Free-form items are not used by recording; the first one is named in the message.
        if (cmdLine.getFreeFormArguments().size() > 0) {
            return ModuleLegacy.resources.get("vsi.manager.too.many.items") + " " + cmdLine.getFreeFormArguments().get(0); //$NON-NLS-1$ //$NON-NLS-2$
        }

        try {
            RecordingManager manager;
            // Port takes precedence; the checks above guarantee stop is null whenever port is set.
            if (null != port) {
                //recording via socket-based signals
                manager = new RecordingManager(vrsFile, siFile, vsmFile,
                                               bindAddress, port, skipStart);
            } else if (null != stop) { // time-based recording
                // Example: only --stop given, so start is null and the window begins at 0L.
                manager = new RecordingManager(vrsFile, siFile, vsmFile,
                                               (null == start) ? 0L : start,
                                               stop);
            } else {
                // With neither port nor stop, only skipStart shapes the recording.
                manager = new RecordingManager(vrsFile, siFile, vsmFile,
                                               skipStart);
            }
            
            // The TestExec goes onto the manager's session before run, so the recording has it
            // from the start.
            TestExec testExec = getATestExec(configFile, vsmFile,siFile);
           
            manager.getRecordingSession().setTestExec(testExec);
            
            manager.run();
            System.out.println(ModuleVSE.resources.get("autogen.vse.stateful.ServiceImageManager.str.16")); //$NON-NLS-1$
        } catch (Throwable th) {
            // Wrapped so main reports exit code 2 with a stack trace.
            throw new RuntimeException(ModuleLegacy.resources.get("vsi.manager.record.error"), th); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Config priority: the command-line file, then the project containing the model file, then the
     * project containing the image file; a null or empty path counts as absent, and the result may
     * still be null when passed on.
     */
    private static TestExec getATestExec(File cmdLineCfg,File cmdLineVsm,File cmdLineVsi) {
    	File configFile = cmdLineCfg;
    	
    	if (configFile == null || configFile.getAbsolutePath().length() ==0){
    		  configFile = getDefaultConfig(cmdLineVsm,cmdLineVsi);
    	}
        log.debug("Trying to get a testExec from ProjectUtils using config file: {}",configFile);
		return ProjectUtils.createTestExec(configFile);
	}

	private static File getDefaultConfig(File cmdLineVsm, File cmdLineVsi) {
    	// The model file is tried first; the image file only if that finds nothing.
    	File defaultConfig = tryToGetDefaultConfigFromProjectAsset(cmdLineVsm);
    	if ( defaultConfig == null){
    		defaultConfig = tryToGetDefaultConfigFromProjectAsset(cmdLineVsi);
    	}
    	  
    	log.debug("Using defaultConfig: {}",defaultConfig);
		return defaultConfig;
	}


	/**
	 * Returns null for a null asset and when the project lookup yields a null or empty path.
	 */
	private static File tryToGetDefaultConfigFromProjectAsset(File cmdLineVsm) {
		if (cmdLineVsm != null){
    		String defConfig = getDefaultConfigInProjectContaining(cmdLineVsm);
    		if (StrUtil.isNotEmpty(defConfig)){
    			return new File(defConfig);
    		}
    	}
		return null;
	}

	/**
	 * Returns the first path from the project's config list that ends with project.config, so a
	 * name such as other-project.config also matches; list order decides between several matches.
	 */
	private static String getDefaultConfigInProjectContaining(File projAsset) {
		String projRoot = ProjectManager.getProjectRoot(projAsset.getAbsolutePath());
		log.debug("Found proj root '{}' for '{}'",projRoot,projAsset);
		String[] allConfigs = ProjectManager.getAllConfigs(projRoot);
		for (String config : allConfigs) {
			if (config.endsWith("project.config")){ //$NON-NLS-1$
				return config;
			}
		}
		return null;
	}

	/**
	 * Accepts only SIGNAL and PORT; a port is required. A signal value other than start or stop
	 * sends nothing and still returns null, giving exit code 0.
	 */
	private static String doSignal (CmdLineArgumentHandler cmdLine) {
        String signal = null;
        Integer port = null;

        for (CmdLineArgumentHandler.Argument arg = cmdLine.getNextArgument();
             null != arg;
             arg = cmdLine.getNextArgument())
        {
            CmdLineArgument<?> spec = arg.getArgument();
            if (SIGNAL.equals(spec)) {
                signal = SIGNAL.getValue(arg);
            } else if (PORT.equals(spec)) {
                port = PORT.getValue(arg);
            } else {
                return ModuleLegacy.resources.get("vsi.manager.wrong.option", spec.getLongForm()); //$NON-NLS-1$
            }
        }

        if (null == port) {
            return ModuleLegacy.resources.get("vsi.manager.missing.port"); //$NON-NLS-1$
        } else if (cmdLine.getFreeFormArguments().size() > 0) {
            return ModuleLegacy.resources.get("vsi.manager.too.many.items") + " " + cmdLine.getFreeFormArguments().get(0); //$NON-NLS-1$ //$NON-NLS-2$
        }

        try {
            // The literal is on the left of equals, so a null signal simply matches neither
            // branch.
            if ("start".equals(signal)) { //$NON-NLS-1$
                RecordingManager.sendStartSignal(port);
            } else if ("stop".equals(signal)) { //$NON-NLS-1$
                RecordingManager.sendStopSignal(port);
            }
        } catch (Throwable th) {
            throw new RuntimeException(ModuleLegacy.resources.get("vsi.manager.signal.error"), th); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Collects import options, checks that the protocol choices fit together, then configures a
     * session, adds data protocols, attaches a TestExec and runs the import. Request and response
     * data options may repeat, and each occurrence is appended in command-line order.
     */
    private static String doImport(CmdLineArgumentHandler cmdLine) {
        File importFile = null;
        File vrsFile = null;
        ProtocolInfo transportProtocolInfo = null;
        List<ProtocolInfo> requestDataProtocolInfos = new ArrayList<ProtocolInfo>();
        List<ProtocolInfo> responseDataProtocolInfos = new ArrayList<ProtocolInfo>();
        NavigationTolerance nonLeaf = null;
        NavigationTolerance leaf = null;
        
        File configFile = null;
        File vsmFile = null;
        File siFile = null;
        

        for (CmdLineArgumentHandler.Argument arg = cmdLine.getNextArgument();
             null != arg;
             arg = cmdLine.getNextArgument())
        {
            CmdLineArgument<?> spec = arg.getArgument();
            if (VRS.equals(spec)) {
                vrsFile = VRS.getValue(arg);
            } else if (IMPORT.equals(spec)) {
                importFile = IMPORT.getValue(arg);
            } else if (TRANSPORT.equals(spec)) {
                transportProtocolInfo = TRANSPORT.getValue(arg);
            } else if (REQUEST_DATA.equals(spec)) {
                requestDataProtocolInfos.add(REQUEST_DATA.getValue(arg));
            } else if (RESPONSE_DATA.equals(spec)) {
                responseDataProtocolInfos.add(RESPONSE_DATA.getValue(arg));
            } else if (NON_LEAF.equals(spec)) {
                nonLeaf = NON_LEAF.getValue(arg);
            } else if (LEAF.equals(spec)) {
                leaf = LEAF.getValue(arg);
            } else if (CONFIG_FILE.equals(spec)) {
                configFile = CONFIG_FILE.getValue(arg);
            } else if (VSM_FILE.equals(spec)) {
                vsmFile = VSM_FILE.getValue(arg);
            } else if (SI_FILE.equals(spec)) {
                siFile = SI_FILE.getValue(arg);
            } else {
                return ModuleLegacy.resources.get("vsi.manager.wrong.option", spec.getLongForm()); //$NON-NLS-1$
            }
        }


        // A transport protocol is needed unless a session file is given; with only --vrs the
        // session's transport is whatever the loaded file provides, since
        // configureRecordingSession sets none.
        if (null == transportProtocolInfo && null == vrsFile) {
            return ModuleLegacy.resources.get("vsi.manager.missing.tp"); //$NON-NLS-1$
        } else if (null != transportProtocolInfo) {
            // A TRANSPORT-type protocol needs at least one request data protocol, a STANDALONE one
            // allows none; with only --vrs these rules are not checked.
            if (transportProtocolInfo.getType() == ProtocolInfo.Type.TRANSPORT &&
                requestDataProtocolInfos.size() == 0)
            {
                return ModuleLegacy.resources.get("vsi.manager.missing.dp"); //$NON-NLS-1$
            } else if (transportProtocolInfo.getType() == ProtocolInfo.Type.STANDALONE &&
                       requestDataProtocolInfos.size() > 0)
            {
                return ModuleLegacy.resources.get("vsi.manager.too.many.dp"); //$NON-NLS-1$
            }
        }

        // The image file is required even though it need not exist yet.
        if (null == siFile) {
            return ModuleLegacy.resources.get("vsi.manager.missing.si.file"); //$NON-NLS-1$
        }                
        
        if (cmdLine.getFreeFormArguments().size() > 0) {
            return ModuleLegacy.resources.get("vsi.manager.too.many.items") + " " + cmdLine.getFreeFormArguments().get(0); //$NON-NLS-1$ //$NON-NLS-2$
        }

        try {
            // The session must be configured first so addDPHs can find its transport protocol.
            RecordingSession session = configureRecordingSession(
                    vrsFile,
                    transportProtocolInfo,
                    nonLeaf,
                    leaf);
            
            addDPHs(session, requestDataProtocolInfos, responseDataProtocolInfos);
            
            TestExec testExec = getATestExec(configFile, vsmFile,siFile);
            
            session.setTestExec(testExec);

            // Calls the overload below, which performs the actual import steps.
            doImport(importFile, session,siFile,vsmFile);

        } catch (Throwable th) {
            throw new RuntimeException(ModuleLegacy.resources.get("vsi.manager.import.error"), th); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Loads the session file first so that an explicit transport protocol and the tolerances
     * override what that file supplied.
     */
    private static RecordingSession configureRecordingSession (File vrsFile,
                                                               ProtocolInfo tpInfo,
                                                               NavigationTolerance nonLeaf,
                                                               NavigationTolerance leaf)
    {
        RecordingSession session = new RecordingSession();

        if (null != vrsFile) {
            session.load(vrsFile);
        }
        
        if (null != tpInfo) {
            session.setTransportProtocol(tpInfo.createTransportProtocol());
        }

        if (null != nonLeaf) {
            session.setDefaultNonLeafTolerance(nonLeaf);
        }
        if (null != leaf) {
            session.setDefaultLeafTolerance(leaf);
        }

        return session;
    }


    /**
     * The boolean marks request-side (true) or response-side (false) protocols; request ones are
     * added before response ones, each list in its given order.
     */
    private static void addDPHs(RecordingSession session, List<ProtocolInfo> reqDpInfos, List<ProtocolInfo> respDpInfos) {
    	 TransportProtocol tp = session.getTransportProtocol();
         for (ProtocolInfo info : reqDpInfos) {
             tp.addDataProtocol(info.createDataProtocol(), true);
         }
         for (ProtocolInfo info : respDpInfos) {
             tp.addDataProtocol(info.createDataProtocol(), false);
         }
	}

    /**
     * Order matters: the image is set first because a new image reads the transport's data
     * protocols; transactions are imported before sessions are built from them, stored, optionally
     * written as a model, and completion comes last.
     */
    private static void doImport (File importFile, RecordingSession session, File siFile,File vsmFile) {
        try {
        	setServiceImage(session, siFile);
            session.setImportFileName(importFile.getAbsolutePath());
            session.importTransactions();
            session.tryCreatingSessionsFromDPHs();
            session.storeRecordedTransactions();
            if (vsmFile != null){
            	session.writeVirtualServiceModel(vsmFile);
            }
            session.complete();
        } catch (Throwable th) {
            throw new RuntimeException(ModuleLegacy.resources.get("vsi.manager.import.error"), th); //$NON-NLS-1$
        }

    }

    /**
     * isFile is false both for a missing path and for a directory, and either leads to a new
     * image; the absolute path is recorded on the session with the image.
     */
    public static void setServiceImage(RecordingSession session, File siFile){
    	 ServiceImage serviceImage = siFile.isFile() ? readServiceImage(siFile) : createNewSI(siFile, session.getTransportProtocol());
	     session.setServiceImage(serviceImage);
	     session.setServiceImageFileName(siFile.getAbsolutePath());
    }
    
    /**
     * Starts from the protocol's unknown-conversation and unknown-stateless responses, lets each
     * data protocol returned by getDataProtocols(true) update them in turn, then names the image
     * after the file without its last extension.
     */
    private static ServiceImage createNewSI(File siFile,TransportProtocol protocol) {
         Response ucr = protocol.getUnknownConversationalResponse();
         Response usr = protocol.getUnknownStatelessResponse();
         String name  =  siFile.getName();
         int dotIndex = name.lastIndexOf('.');
         for (DataProtocol dp : protocol.getDataProtocols(true)) {
            dp.updateUnknownConversationalResponse(ucr);
         }
         for (DataProtocol dp : protocol.getDataProtocols(true)) {
            dp.updateUnknownStatelessResponse(usr);
         }
         // Example: orders.vsi becomes orders, a.b.vsi becomes a.b, and .vsi stays .vsi because
         // its only dot is at index 0.
         if (dotIndex>0){ // sanity check, no leading . 
        	 name = name.substring(0, dotIndex);
         } 

         ServiceImage serviceImage = new ServiceImage();
         serviceImage.setName(name);
         serviceImage.setUnknownConversationalRequestResponse(ucr);
         serviceImage.setUnknownStatelessRequestResponse(usr);
         
         return serviceImage;
    }
    
    /**
     * Source images come from free-form items and are validated with COMBINE's own check before
     * any option is read, so a bad source is reported first; favouring the source is the default.
     */
    private static String doCombine(CmdLineArgumentHandler cmdLine) {
        File targetSIFile = null;
        List<File> sourceSIFiles = new ArrayList<File>();
        boolean favorSource = true;
        
        for (String source : cmdLine.getFreeFormArguments()) {
            String message = COMBINE.validate(source);
            if (null != message) {
                return message;
            }
            
            sourceSIFiles.add(FileArgument.asFile(source));
        }
        

        for (CmdLineArgumentHandler.Argument arg = cmdLine.getNextArgument();
             null != arg;
             arg = cmdLine.getNextArgument())
        {
            CmdLineArgument<?> spec = arg.getArgument();
            if (COMBINE.equals(spec)) {
                targetSIFile = COMBINE.getValue(arg);
            } else if (FAVOR.equals(spec)) {
            	// Any value other than source, in any case, favours the target.
            	favorSource = "source".equalsIgnoreCase(FAVOR.getValue(arg)); //$NON-NLS-1$
            } else {
                return ModuleLegacy.resources.get("vsi.manager.wrong.option", spec.getLongForm()); //$NON-NLS-1$
            }
        }


        // At least one source is required; the target is always set here, since COMBINE's presence
        // chose this action.
        if (0 == sourceSIFiles.size()) {
            return ModuleLegacy.resources.get("vsi.manager.missing.sources"); //$NON-NLS-1$
        } 

        doCombine(targetSIFile, favorSource, sourceSIFiles);

        return null;
    }


    /**
     * Merges the sources into the target in command-line order and saves once at the end, so a
     * failure partway through reaches no save call here.
     */
    private static void doCombine(File targetSIFile, boolean favorSource,
                                  List<File> sourceSIFiles) {
    	ServiceImageCombiner combiner =
    		new ServiceImageCombiner(targetSIFile.getAbsolutePath(),
    							     favorSource);
        for (File source : sourceSIFiles) {
            combiner.combineWith(source.getAbsolutePath());
        }
        combiner.save();
    }


    private static ServiceImage readServiceImage(File siFile) {
        try {
            return ServiceImageContext.readServiceImage(siFile.getAbsolutePath());
        } catch (Throwable th) {
            // Any read failure becomes an IllegalArgumentException carrying the cause's toString;
            // on the import path doImport wraps it again in a RuntimeException.
            throw new IllegalArgumentException(ModuleLegacy.resources.get("vsi.manager.si.file.read.error", th.toString())); //$NON-NLS-1$
        }
    }


    /**
     * Private so the class is used only through its static members.
     */
    private ServiceImageManager() {}
}

package com.obvelor.lisa.dynexec.axis;

import com.ibm.wsdl.util.StringUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.uddi.ui.UDDIBrowser;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.CompilerFE;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.JarMaker;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.wsdl.xml.WSDLLocator;

import org.apache.axis.constants.Scope;
import org.apache.axis.utils.DefaultAuthenticator;
import org.apache.axis.wsdl.toJava.DuplicateFileException;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AxisWSClientGenerator {
	
	/** init log */
	private static final Log cat = LogFactory.getLog(AxisWSClientGenerator.class.getName());
	
	/** access mode */
	@NonNls
	private static final String MODE_RW = "rw";

	/**
	 * Verbose is used to keep up with what is continuing to happen
	 */
	private boolean verbose = false;

	/**
	 * Server means classes should be generated for a Server 
	 */
	private boolean server = false;

	/**
	 * SkeletonDeploy is used to further tweak the Server mode for the class gen
	 */
	private boolean skeletonDeploy = false;

	/**
	 * TestCase is used to generate JUnit testcase classes
	 */
	private boolean testCase = false;

	/**
	 * Imports are not generated if true.
	 */
	private boolean noImports = false;

	/**
	 * Creates all Stubs, Skels and DD files..
	 */
	private boolean all = false;

	/**
	 * Creates Helper classes
	 */
	private boolean helperGen = false;

	/**
	 * wrapArrays controls the way Axis deals with SequenceType contructs.
	 * If it is true (which is the default and what we want) Axis will generate
	 * Java beans for complexe types that contain array elements.
	 * If it is false Axis will pass those array elements in directly
	 */
	private boolean wrapArrays = true;

	/**
	 * Factory is the name of a class to use that extends BeanFactory
	 * that instantiates bean types.
	 */
	private String factory = null;

	/**
	 * Key-value pairs of namespaces to packages
	 */
	private HashMap namespaceMap = new HashMap();

	/**
	 * Whether the default package name is applied to the generated classes
	 */
	private boolean useDefaultNamespace = true;

	/**
	 * Output directory for the generated files
	 */
	private String output = ".";

	/**
	 * The scope that deployWSDD will deploy
	 */
	private String deployScope = "";

	/**
	 * The URL (or path) to the wsdl document to be used
	 */
	private String url = "";

	/**
	 * TM version (for SOAP type/encoding) to use.  Default = 1.1
	 */
	@NonNls
	private String tm = "1.1";

	/**
	 * Client-side timeout
	 */
	private long timeout = 45000;

	/**
	 * Default package to use
	 */
	private String packageName = "";
	
	/** prop key */
	@NonNls
	public static final String JAR_TESTCASE_VERSION = "jar-testcase-version";
	
	/** prop key */
	@NonNls
	public static final String WSDL_URL = "wsdl-url";
	
	/** prop key */
	@NonNls
	public static final String NAMESPACE_MAPPING = "namespace-mapping";
	
	/** prop key */
	@NonNls
	public static final String USE_DEFAULT_NAMESPACE = "use-default-namespace";
	
	/** prop key */
	@NonNls
	public static final String FORCE_NO_WRAP = "force-no-wrap";
	
	/** prevents auto generation of 'wrapper' version of method calls. */
	private boolean noWrap = false;
	
	/** just the jar name with no extension */
	private String justJarName;
	
	// methods

	/** 
	 * validate parameter values
	 * @exception Exception any problem
	 */
	protected void validate() throws Exception {
		// Generation needs a WSDL location, a timeout of at least -1, and an existing output
		// directory.
		if (url == null || url.length() == 0) {
			throw new Exception(ModuleLegacy.resources.get("axis.wscgen.nourl"));
		}
		if (timeout < (-1)) {
			throw new Exception(ModuleLegacy.resources.get("axis.wscgen.negtimeout"));
		}
		File outdir = new File(output);
		if (!outdir.isDirectory() || !outdir.exists()) {
			throw new Exception(ModuleLegacy.resources.get("axis.wscgen.badoutputdir"));
		}
	}

	/**
	 * execute task. This is main axis work
	 * @return list of classes
	 * @exception Exception anything goes wrong
	 */
	public ArrayList execute() throws Exception {
		validate();

		Emitter emitter = new Emitter();
		emitter.setAllowInvalidURL(true);

		// A scope name that Axis does not recognize is logged and ignored, except for "none",
		// which is accepted without a message.
		if (Scope.getScope(deployScope, null) != null) {
			emitter.setScope(Scope.getScope(deployScope, null));
		} else if (!"none".equalsIgnoreCase(deployScope)) {
			cat.info(ModuleLegacy.resources.get("axis.wscgen.badscope1") + " " + deployScope + ModuleLegacy.resources.get("axis.wscgen.badscope2"));
		}
		if (!namespaceMap.isEmpty()) {
			emitter.setNamespaceMap(namespaceMap);
		}
		if (useDefaultNamespace) {
			emitter.setPackageName(packageName);
		}
		emitter.setTestCaseWanted(testCase);
		emitter.setHelperWanted(helperGen);
		if (factory != null) {
			emitter.setFactory(factory);
		}
		emitter.setImports(!noImports);
		emitter.setAllWanted(all);
		emitter.setOutputDir(output);
		emitter.setServerSide(server);
		emitter.setSkeletonWanted(skeletonDeploy);
		emitter.setVerbose(verbose);
		emitter.setTypeMappingVersion(tm);
		emitter.setWrapArrays(wrapArrays);
		emitter.setNowrap(noWrap);
		emitter.setTimeout(timeout);

		//Set default Authenticator to use value from java.net.Authenticator
		Authenticator.setDefault(new DefaultAuthenticator(null,null));

		if (cat.isDebugEnabled()) cat.debug("WSDL2Java " + url);

		//Pre-parse the WSDL document.
		WSUtilities.WSDLResults results = WSUtilities.processWSDL(url, justJarName, true);
		
		try {
			emitter.run(url, results != null ? results.getDocument() : org.apache.axis.utils.XMLUtils.newDocument(url));
		} catch (DuplicateFileException e) {
			String fileName = e.getFileName();
			String className = "";
			try {
				// For a path such as ".../pkg/Foo.java" this extracts "Foo". If the path has no
				// ".java" or is null, the name stays empty and the generic message is used.
				className = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.indexOf(".java"));
			} catch (Exception e1) {
				// ignore it here because it was not important
			}
			StringBuffer buf = new StringBuffer();
			if (className.length() > 0) {
				buf.append(ModuleWS.resources.get("autogen.dynexec.axis.AxisWSClientGenerator.str.8")).append(className).append(".\n\n");
			} else {
				buf.append(ModuleWS.resources.get("autogen.dynexec.axis.AxisWSClientGenerator.str.10"));
			}
			buf.append(ModuleWS.resources.get("autogen.dynexec.axis.AxisWSClientGenerator.str.11"));
			throw new DuplicateFileException(buf.toString(), fileName);
		}

		// The cast relies on the emitter returning an ArrayList of class names; these are the
		// names compiled later.
		return (ArrayList) emitter.getGeneratedClassNames();
	}

	/**
	 * fetch contents of a url
	 * @param url the url
	 * @return contents
	 * @exception IOException any problem reading stream
	 * @exception TestRunException any problem
	 */
	public static String readURLComtents(String url) throws IOException, TestRunException {
		String results;
		// Any location starting with "http" (which includes https) is fetched with an HTTP GET;
		// everything else is read as a local file path.
		if (url.startsWith("http")) {
			CommTrans ct = new CommTrans(TestExec.makeSimpleTestExec());
			try {
				ct.sendGET(new URL(url));
				results = ct.getResult();
			} finally {
				ct.close();
			}
			ct = null;
		} else {
			results = StreamHelp.readFileIntoString(url);
		}
		return results;
	}

	/**
	 * set the java package name
	 * @param pkgname name
	 */
	public void setPackageName(String pkgname) {
		packageName = pkgname;
	}

	/**
	 * set verbose mode on or off
	 * @param verbose trace messages as well
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * set server mode on or off
	 * @param parameter true for server mode
	 */
	public void setServerSide(boolean parameter) {
		server = parameter;
	}

	/**
	 * set skeleton deploy mode on or off
	 * @param parameter do or not
	 */
	public void setSkeletonDeploy(boolean parameter) {
		skeletonDeploy = parameter;
	}

	/**
	 * set junit mode on or off
	 * @param parameter do or not
	 */
	public void setTestCase(boolean parameter) {
		testCase = parameter;
	}

	/**
	 * generate helper class on or off
	 * @param parameter do or not
	 */
	public void setHelperGen(boolean parameter) {
		helperGen = parameter;
	}

	/**
	 * set class to use that extends BeanFactory
	 * @param parameter name of factory
	 */
	public void setFactory(String parameter) {
		factory = parameter;
	}

	/**
	 * generate imports on or off
	 * @param parameter do or not
	 */
	public void setNoImports(boolean parameter) {
		noImports = parameter;
	}

	/**
	 * set the output directory
	 * @param parameter the dir
	 * @exception IOException dir problem
	 */
	public void setOutput(File parameter) throws IOException {
		// The canonical path is stored so the generated output directory does not depend on the
		// current working directory.
		output = parameter.getCanonicalPath();
	}

	/**
	 * set the deploy scope
	 * @param parameter the scope
	 */
	public void setDeployScope(String parameter) {
		deployScope = parameter;
	}

	/**
	 * set the wsdl (or url) to build against
	 * @param parameter the thing to build against
	 */
	public void setURL(String parameter) {
		url = parameter;
	}

	/**
	 * set all on or off.
	 * @param parameter do or not
	 */
	public void setAll(boolean parameter) {
		all = parameter;
	}

	/**
	 * set the TypeMappingVersion, ignored if empty
	 * @param parameter tm version
	 */
	public void setTypeMappingVersion(String parameter) {
		if (!StrUtil.isEmpty(parameter)) 
			tm = parameter;
	}

	/**
	 * set the timeout
	 * @param parameter timeout in ms
	 */
	public void setTimeout(String parameter) {
		try {
			// A value that is not a number is logged and ignored, keeping the previous timeout
			// (45000 ms by default).
			timeout = Long.parseLong(parameter);
		} catch (NumberFormatException e) {
			cat.debug("Could not convert " + parameter + " to a number");
		}
	}

	/**
	 * @return the noWrap
	 */
	public boolean isNoWrap() {
		return noWrap;
	}

	/**
	 * @param noWrap the noWrap to set
	 */
	public void setNoWrap(boolean noWrap) {
		this.noWrap = noWrap;
	}

	// Namespace => Package pair
	/**
	 * set a mapping of namespace to package
	 * @param namespace the namespace
	 * @param pkg what to call it's classes
	 */
	public void addNamespaceMapping(String namespace, String pkg) {
		namespaceMap.put(namespace, pkg);
	}

	// Namespace => Package pair
	/**
	 * set a mapping of namespace to package from original TC
	 * @param namespaces list of ns/cls
	 */
	public void setNamespaceMapping(ParameterList namespaces) {
		if (namespaces != null && namespaces.size() > 0) {
			if (namespaceMap == null)
				namespaceMap = new HashMap();
			String ns[] = namespaces.getKeyArray();
			String pkg[] = namespaces.getValueArray();
			for (int i = 0; i < ns.length; i++) {
				// Keys and values are passed through HtmlUtils.encodeDecodeString before being
				// stored; null entries are stored as they are.
				String key = ns[i] != null ? HtmlUtils.encodeDecodeString(ns[i], 0) : ns[i];
				String value = pkg[i] != null ? HtmlUtils.encodeDecodeString(pkg[i], 0) : pkg[i];
				namespaceMap.put(key, value);
			}
		}
	}

	/**
	 * @return the useDefaultNamespace
	 */
	public boolean isUseDefaultNamespace() {
		return useDefaultNamespace;
	}

	/**
	 * @param useDefaultNamespace the useDefaultNamespace to set
	 */
	public void setUseDefaultNamespace(boolean useDefaultNamespace) {
		this.useDefaultNamespace = useDefaultNamespace;
	}

	private static final Map<String, ReentrantLock> jarLockMap = new HashMap<String, ReentrantLock>();

	/**
	 * generates the client jar, puts it in hot deploy and cleans up the work files
	 * @param wsdlURL URL to build from
	 * @param pkgName package
	 * @param jarName jar name
	 * @param namespace ns
	 * @param useDefaultNamespace def ns
	 * @param forceNoWrap force no wrap
	 * @param uddiResult result from UDDI browser
	 * @exception Exception problems
	 */
	public static void generateWebServiceClientDeployAndCleanup(String wsdlURL, String pkgName, String jarName, final ParameterList namespace, final boolean useDefaultNamespace, boolean forceNoWrap, UDDIBrowser.UDDIResult uddiResult) throws Exception {
		cat.debug("Trying to get jarLock object");
		ReentrantLock vmlock;
		// The map lookup and insert are synchronized so that two threads using the same jarName
		// always share one ReentrantLock. Entries are never removed, so the map grows by one entry
		// for each distinct jar name.
		synchronized (jarLockMap) {
			if (!jarLockMap.containsKey(jarName)) {
				jarLockMap.put(jarName, new ReentrantLock());
			}
			vmlock = jarLockMap.get(jarName);
		}
		cat.debug("jarLock object obtained " + vmlock);
		try {
			cat.debug("attempting (try) to get a lock on the jarLock object " + vmlock);
			// The per-name ReentrantLock is tried first: the thread that wins generates the jar;
			// any other thread in this VM falls to the else branch, blocks until the winner
			// finishes, and then returns without generating anything.
			if (vmlock.tryLock()) {
				cat.debug("lock aquired on the jarLock object " + vmlock);
				if (cat.isDebugEnabled()) cat.debug("Generating [" + wsdlURL + "] into [" + pkgName + "] in jar [" + jarName + "]");
				File tmp = com.obvelor.lisa.test.Environment.getTempDir();
				File subtmp = new File(tmp.getCanonicalPath() + File.separator + "wsdlGen" + File.separator + jarName);
				FileLock flock = null;
				File genLockFile = new File(subtmp, ".genlock");
				String fileLockFileName = genLockFile.getCanonicalPath();
				FileChannel genLockChannel = null;
				try {
					if (!subtmp.exists()) {
						if (!subtmp.mkdirs()) throw new IOException(ModuleWS.resources.get("autogen.dynexec.axis.AxisWSClientGenerator.str.14", subtmp));
					}
					if (!genLockFile.exists()) {
						if (!genLockFile.createNewFile()) throw new IOException(ModuleWS.resources.get("autogen.dynexec.axis.AxisWSClientGenerator.str.15", genLockFile));
					}
					RandomAccessFile genLock = new RandomAccessFile(genLockFile, MODE_RW);
					genLockChannel = genLock.getChannel();
					boolean hadToWait = false;
					cat.debug("Attempting to get file lock on " + fileLockFileName);
					// The file lock on .genlock coordinates separate VMs sharing the temp
					// directory. tryLock returning null means another VM holds it; we still wait
					// for the lock so that we return only after that VM has finished.
					if (null == (flock = genLockChannel.tryLock())) {
						hadToWait = true;
						cat.debug("Waiting for file lock on " + fileLockFileName);
						flock = genLockChannel.lock();
					}
					cat.debug("Obtained file lock on " + fileLockFileName);
					// Having waited means another VM already produced and deployed the jar, so
					// this call returns; the finally block still removes the work directory and
					// releases the file lock.
					if (hadToWait) {
						cat.debug("Skipping jar generation process " + jarName + " - someone beat me to it (different vm)");
						return;
					}
					// cleanup possible existing files
					cleanup(subtmp, false);
					byte[] jarBytes = generateWebServiceClient(subtmp.getCanonicalPath(), wsdlURL, pkgName, namespace, useDefaultNamespace, forceNoWrap, jarName, uddiResult);
					putInHotDeploy(jarName, jarBytes);
				} finally {
					try {
						// cleanup rubbish
						cleanup(subtmp);
					} finally {
						try {
							if (flock != null) {
								flock.release();
								cat.debug("File lock on " + jarName + " released");
							}
						} catch (IOException e1) {
							cat.error("Unable to release file lock on " + fileLockFileName, e1);
						}
						try {
							if (genLockChannel != null) genLockChannel.close();
						} catch (IOException e2) {
							cat.error("Unable to close " + fileLockFileName, e2);
						}
					}
				}
			} else {
				cat.debug("Waiting for sync lock for " + jarName);
				cat.debug("attempting (get) to get a lock on the jarLock object " + vmlock);
				vmlock.lock();
				cat.debug("lock aquired on the jarLock object " + vmlock);
				cat.debug("Skipping jar generation process " + jarName + " - someone beat me to it (same vm)");
			}
		} finally {
			cat.debug("unlocking the jarLock object " + vmlock);
			// The isLocked check covers the path where neither branch took the lock, for example
			// when an exception is thrown before tryLock.
			if (vmlock.isLocked()) vmlock.unlock();
		}
	}

	/**
	 * utility routine to cleanup all files in a directory
	 * @param dir the directory
	 * @exception IOException the exception
	 */
	private static void cleanup(File dir) throws IOException {
		cleanup(dir, true);
	}

	/**
	 * utility routine to cleanup all files in a directory
	 * @param dir the directory
	 * @param removeDir to remove the dir as well?
	 * @exception IOException the exception
	 */
	private static void cleanup(File dir, boolean removeDir) throws IOException {
		if (dir != null) {
			File[] entries = dir.listFiles();
			if (entries != null) {
				for (File entry : entries) {
					if (entry.isDirectory()) {
						cleanup(entry);
					} else {
						if (!removeDir) {
							// Only the top-level call passes removeDir false; nested directories
							// go through cleanup(entry), which removes them completely.
							if (".genlock".equals(entry.getName())) continue;
						}
						if(!entry.delete()) {
							cat.debug("Can't remove file " + entry);
						}
					}
				}
			}
			if(removeDir && !dir.delete()) {
				cat.debug("Can't remove dir " + dir);
			}
		}
	}

	/**
	 * move to hot deploy
	 * @param jarName jar
	 * @param output bytes
	 * @exception IOException if problem
	 */
	public static void putInHotDeploy(String jarName, byte[] output) throws IOException {
		// This requires the environment's class loader to be a HotDeployClassLoader; any other
		// loader causes a ClassCastException.
		HotDeployClassLoader hot = (HotDeployClassLoader) com.obvelor.lisa.test.Environment.getClassLoader();
		hot.putInHotDeployPath(jarName, new ByteArrayInputStream(output));
		cat.info("Hot) " + ModuleLegacy.resources.get("axis.wscgen.wrote") + " " + jarName);
	}

	// **************************************************************************************************************************
	// ***************************************** private helpers start here *****************************************************
	// **************************************************************************************************************************

	/**
	 * Used to go from a wsdlURL to a Jar file using Axis utils
	 * @param workdir the directory
	 * @param wsdlURL url
	 * @param pkgName package
	 * @param namespace ns
	 * @param useDefaultNamespace bool
	 * @param forceNoWrap bool
	 * @param jarName jar
	 * @param uddiResult uddi
	 * @return bytes
	 * @exception Exception problems
	 */
	private static byte[] generateWebServiceClient(String workdir, String wsdlURL, String pkgName, final ParameterList namespace, final boolean useDefaultNamespace, boolean forceNoWrap, String jarName, UDDIBrowser.UDDIResult uddiResult) throws Exception {
		if (!workdir.endsWith(File.separator)) {
			workdir += File.separator;
		}
		// The jar name must contain a dot, otherwise indexOf returns -1 and substring throws. For
		// example, "svc.v2.jar" gives "svc".
		String justJarName = jarName.substring(0, jarName.indexOf("."));
		AxisWSClientGenerator test = new AxisWSClientGenerator();

		test.setVerbose(true);
		test.setDeployScope("none");
		test.setOutput(new File(workdir));
		test.setPackageName(pkgName);

		if (namespace != null && namespace.size() > 0) {
			test.setNamespaceMapping(namespace);
		}
		test.setUseDefaultNamespace(useDefaultNamespace);
		test.setURL(wsdlURL);
		test.setTypeMappingVersion(System.getProperty("lisa.webservices.encode.version", "1.1"));
		test.setNoWrap(forceNoWrap);
		test.setJustJarName(justJarName);
		List files = test.execute();
		if (cat.isDebugEnabled()) cat.debug("Files generated: " + files.toString());
		CompilerFE compiler = new CompilerFE(workdir);
		String version = System.getProperty("lisa.axis.compiler.version");
		compiler.compile(files, version, "ws");
		// This marker file and the properties written below are packed into the jar next to the
		// compiled classes; they record how the jar was built.
		String verFile = workdir + justJarName + "-tcversion-5";
		StreamHelp.writeFileOfString(verFile, ModuleWS.resources.get("autogen.dynexec.axis.AxisWSClientGenerator.str.17"));

		StringBuffer buf = new StringBuffer();
		// The keys written below match the JAR_TESTCASE_VERSION, WSDL_URL, NAMESPACE_MAPPING,
		// USE_DEFAULT_NAMESPACE and FORCE_NO_WRAP constants.
		buf.append("jar-testcase-version=2d");
		buf.append(System.getProperty("line.separator"));

		buf.append("wsdl-url=").append(wsdlURL.replace("\\", "\\\\"));
		buf.append(System.getProperty("line.separator"));
		String namespaceStr = "";
		if (namespace != null) {
			namespaceStr = namespace.toString();
		}
		buf.append("namespace-mapping=").append(namespaceStr);
		buf.append(System.getProperty("line.separator"));
		buf.append("use-default-namespace=").append(useDefaultNamespace);
		buf.append(System.getProperty("line.separator"));
		buf.append("force-no-wrap=").append(forceNoWrap);
		buf.append(System.getProperty("line.separator"));
		if(uddiResult != null && 
			uddiResult.getUddiSelection() != null && 
			uddiResult.getUddiSelection().getInquiryURL() != null) {
			//write the full UDDI result
			uddiResult.write(buf);
		}

		// Pre-parse the WSDL document to get the imported files. 
		WSUtilities.WSDLResults results = WSUtilities.processWSDL(wsdlURL, justJarName, true);
		// Copy all imported files. 
		int importNum = 0;
		Map importedFiles = new HashMap();
		if (results != null) {
			importNum = processDefinitions(results.getDefinition(), justJarName, importNum, importedFiles, workdir, results.getLocator());
		}
		cat.debug("Created " + importNum + " import files for later comparison");
		for (Object aImportedFiles : importedFiles.entrySet()) {
			Map.Entry entry = (Map.Entry) aImportedFiles;
			// Import locations are URL-encoded in UTF-8 so that characters such as ':' and '=' in
			// a URI do not break the key=value line format. Each value is the local copy's file
			// name.
			buf.append(URLEncoder.encode(entry.getKey().toString(), "UTF-8")).append("=").append(entry.getValue());
			buf.append(System.getProperty("line.separator"));
		}

		StreamHelp.writeFileOfString(workdir + justJarName + ".properties", buf.toString());
		
		//Copy the original WSDL file. 
		if (results != null) {
			StreamHelp.writeFileOfStreamContents(workdir + justJarName + ".wsdl", results.getWsdlContents().getAsBytes());
		} else {
			try (InputStream wsdlStream = WSDLBundleUtils.getContentStream(wsdlURL)) {
				StreamHelp.writeFileOfStream(workdir + justJarName + ".wsdl", wsdlStream);
			}
		}

		// make the jar
		ByteArrayOutputStream bos = new ByteArrayOutputStream(32 * 1024);
		List<JarMaker.FileToJar> fileList = JarMaker.getAllFiles(Arrays.asList(new File(workdir).
				getCanonicalPath()), null);
		// Only the first .genlock entry is removed, and the loop breaks at once, because removing
		// from the list while the for-each loop continues would throw
		// ConcurrentModificationException.
		for (JarMaker.FileToJar fileToJar : fileList) {
			if (fileToJar.getFilename().endsWith(".genlock")) {
				fileList.remove(fileToJar);
				break;
			}
		}
		JarMaker.jar(fileList, bos);
		bos.flush();
		bos.close();
		byte[] ret = bos.toByteArray();
		return ret;
	}

	/**
	 * Set the prefix for the temporary filenames.
	 */
	private void setJustJarName(String justJarName) {
		this.justJarName = justJarName; 
	}
	
	/**
	 * Copies the xsd imports for this Definition into the same directory as the Java code.
	 * This is used later to make sure that the generate files have the same imports. 
	 * @param def Definition for this wsdl 
	 * @param justJarName prefix for the filenames to copy to.
	 * @param importNum number of imported files so far.
	 * @param importedFiles map containing copied imports files.
	 * @param workdir directory to write files to.
	 * @param locator the WS.zip file ({@code null} for local WSDL).
	 * @return number of imported files.
	 * @throws IOException unable to copy imported files for later reconciliation.
	 * @throws TestRunException unable to obtain contents of imported stuff from WS.zip.
	 */
	public static int processDefinitions(Definition def, String justJarName, int importNum, Map importedFiles, final String workdir, WSDLLocator locator) throws IOException, TestRunException {
		// There should be only one import type element, but in the general case it is possible
		// to have multiple import elements associated to a namespace.
		Map importsMap = def.getImports();
		Collection imports = null;
		if (importsMap != null) {
			imports = importsMap.values();
		}
		importNum = processImports(imports, def.getDocumentBaseURI(), justJarName, importNum, importedFiles, workdir, locator);
		
		Types types = def.getTypes();
		List extensibilityElements = null;
		if (types != null) {
			extensibilityElements = types.getExtensibilityElements();
		}
		importNum = processExtensibilityElements(extensibilityElements, def.getDocumentBaseURI(), justJarName, importNum, importedFiles, workdir, locator);
		return importNum;
	}

	private static int processExtensibilityElements(List extensibilityElements, String docBaseUri, String justJarName, int importNum, Map importedFiles, String workdir, WSDLLocator locator) throws IOException, TestRunException {
		if (extensibilityElements != null) {
			for (int j = 0; j < extensibilityElements.size(); j++) {
				// Every extensibility element under types is cast to Schema; any other element
				// type would raise a ClassCastException.
				Schema schema = (Schema) extensibilityElements.get(j);
				importNum = processSchema(schema, docBaseUri, justJarName, importNum, importedFiles, workdir, locator);
			}
		}
		return importNum;
	}

	private static int processSchema(Schema schema, String docBaseUri, String justJarName, int importNum, Map importedFiles, String workdir, WSDLLocator locator) throws IOException, TestRunException {
		if (schema != null) {
			importNum = processImports(schema.getImports().values(), docBaseUri, justJarName, importNum, importedFiles, workdir, locator);
			importNum = processIncludes(schema.getIncludes(), docBaseUri, justJarName, importNum, importedFiles, workdir, locator);
		}
		return importNum;
	}

	private static int processIncludes(List includes, String contextURI, String justJarName, int importNum, Map importedFiles, String workdir, WSDLLocator locator) throws IOException, TestRunException {
		if (includes != null) {
			for (int i = 0; i < includes.size(); i++) {
				SchemaReference include = (SchemaReference) includes.get(i);
				String locationURI = include.getSchemaLocationURI();
				if (locationURI != null) {
					URL importURL = getImportURL(locationURI, contextURI);
					int oldNum = importNum;
					importNum = processDcoument(locationURI, contextURI, justJarName, importNum, importedFiles, workdir, locator);
					// The nested schema is walked only when processDcoument actually copied a new
					// file. An already-seen location leaves the count unchanged, which stops
					// include cycles from recursing forever.
					if (oldNum < importNum) {
						// Relative references inside the included schema are resolved against the
						// include's own absolute URL, not the parent document's URL.
						importNum = processSchema(include.getReferencedSchema(), importURL.toString(), justJarName, importNum, importedFiles, workdir, locator);
					}
				}
			}
		}
		return importNum;
	}

	private static int processImports(Collection imports, String contextURI, String justJarName, int importNum, Map importedFiles, String workdir, WSDLLocator locator) throws IOException, TestRunException {
		if (imports != null) {
			for (Iterator iterator = imports.iterator(); iterator.hasNext();) {
				List importList = (List) iterator.next();
				for (int i = 0; i < importList.size(); i++) {
					Object o = importList.get(i);
					if (o instanceof Import) {
						Import anImport = (Import) o;
						String locationURI = anImport.getLocationURI();
						if (locationURI != null) {
							int oldNum = importNum;
							importNum = processDcoument(locationURI, contextURI, justJarName, importNum, importedFiles, workdir, locator);
							// An unchanged count means this WSDL import was already copied, so its
							// definition is not walked again; this guards against cyclic imports.
							if (oldNum < importNum) {
								importNum = processDefinitions(anImport.getDefinition(), justJarName, importNum, importedFiles, workdir, locator);
							}
						}
					} else if (o instanceof SchemaImport) {
						SchemaImport schemaImport = (SchemaImport) o;
						String locationURI = schemaImport.getSchemaLocationURI();
						if (locationURI != null) {
							int oldNum = importNum;
							importNum = processDcoument(locationURI, contextURI, justJarName, importNum, importedFiles, workdir, locator);
							if (oldNum < importNum) {
								URL importURL = getImportURL(locationURI, contextURI);
								importNum = processSchema(schemaImport.getReferencedSchema(), importURL.toString(), justJarName, importNum, importedFiles, workdir, locator);
							}
						}
					}
				}
			}
		}
		return importNum;
	}

	private static int processDcoument(String locationURI, String contextURI, String justJarName, int importNum, Map importedFiles, String workdir, WSDLLocator locator) throws IOException, TestRunException {
		// Copies are keyed by the raw locationURI rather than the resolved URL, so the same
		// relative path used under two different bases is copied only once.
		if (importedFiles.containsKey(locationURI)) {
			cat.debug("The same locationURI was previous processed. " + "This might be a problem if the same URI maps to two different real files: " + locationURI);
			//just do nothing
		} else {
			// Copies are numbered in the order they are found, for example "svc-import0.xsd",
			// "svc-import1.xsd". The counter goes up only when a new file is written.
			String filename = justJarName + "-import" + importNum + ".xsd";
			importedFiles.put(locationURI, filename);
			importNum++;
			
			// Try Locator from WS.zip, if available...
			InputStream stream;
			if (locator != null) {
				stream = locator.getImportInputSource(contextURI, locationURI).getByteStream();
			} else {
				// ...otherwise try to obtain resource from external URL.
				URL importURL = getImportURL(locationURI, contextURI);
				stream = WSDLBundleUtils.getContentStream(importURL.toString());
			}
			// The try-with-resources block closes the stream whether it came from the locator or
			// from the URL, even if writing the file fails.
			try (InputStream streamToClose = stream) {
				StreamHelp.writeFileOfStream(workdir + filename, streamToClose);
			}
		}
		return importNum;
	}

	public static URL getImportURL(String locationURI, String contextURI) throws MalformedURLException {
		// A null context is passed through as a null base, so locationURI must then be absolute or
		// resolvable on its own.
		URL contextURL = contextURI != null ? StringUtils.getURL(null, contextURI) : null;
		URL importURL = StringUtils.getURL(contextURL, locationURI);
		return importURL;
	}
}

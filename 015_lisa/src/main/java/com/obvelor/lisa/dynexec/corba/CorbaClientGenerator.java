/*
 * Turns a set of IDL files into a CORBA client jar and loads it for hot deployment.
 * generateCorbaClient builds one shared option list, runs CorbaCompilerWrapper once per IDL file
 * into <workdir>/corbatmp/src, and then calls compileAndJar. compileAndJar compiles those sources
 * into a classes dir, writes a marker file, jars classes, sources and IDL files in memory, and
 * passes the bytes to putInHotDeploy. checkPackageNameValid stands alone and is called by the
 * dialog before generation.
 */
package com.obvelor.lisa.dynexec.corba;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.app.helpers.WSXMLHelper;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.ejb.ModuleJ2EE;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.CompilerFE;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.JarMaker;
import com.obvelor.util.StreamHelp;
import com.sun.tools.corba.ee.idl.InvalidArgument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;

public class CorbaClientGenerator {

	/**
	 * Supplies the suffix that compileAndJar appends to the marker file name.
	 */
	private static final WSXMLHelper WSXML_HELPER = ModuleUtils.getModuleHelper(WSXMLHelper.class);

	private static final Log log = LogFactory
			.getLog("com.obvelor.lisa.dynexec.corba.CorbaClientGenerator");
	
	/**
	 * The greedy first group captures everything before the last slash or backslash, which is the
	 * file's directory: "/a/b/T.idl" gives "/a/b". A bare name with no separator doesn't match and
	 * adds no include dir.
	 */
	@NonNls
	static Pattern WITHOUT_EXT = Pattern.compile("(.*)[/\\\\](.*)");

	
	/**
	 * 
	 * @param workdir where to put generated sources
	 * @param idlfiles full paths to my idl files
	 * @param includes additional dirs where to look for included items; may be null
	 */
	public static void generateCorbaClient(
			String workdir,
			String[] idlfiles,
			String includes[], 
			String prefixi[], 
			String pkgName,
			String jarName, 
			boolean cleanup)
			throws IOException, InvalidArgument, IllegalAccessException, InvocationTargetException, CompilerFE.CompilerErrorException, ClassNotFoundException {
		
		// The caller's dir is replaced by "<workdir>/corbatmp". An existing corbatmp/src left
		// behind by an earlier run (cleanup false) is reused.
		workdir = makeSubOfWorkDir(workdir);
		
		try {
		
			// build params for corba
			List params = new ArrayList();
			params.add("-v");
			params.add("-fall");
			params.add("-td");
			// The output root is <workdir>/src, which is the same directory compileAndJar later
			// scans for .java files.
			params.add("" + workdir + "" + File.separator + "src");
	
			
			// getting all includeddir
			Set includeSet = new TreeSet();
			for (int i = 0; i < idlfiles.length; i++) {
				String idlFile = idlfiles[i];
				Matcher matcher = WITHOUT_EXT.matcher(idlFile);
				if (matcher.matches()) {
					String includedir = matcher.group(1);
					includeSet.add(includedir);
				}
			}
			if (includes!=null) {
				for (int i = 0; i < includes.length; i++) {
					String include = includes[i];
					includeSet.add(include);
				}
			}
			for (Iterator iterator = includeSet.iterator(); iterator.hasNext();) {
				String includedir = (String) iterator.next();
				params.add("-i");
				params.add(includedir);
			}
			// Each prefix adds three arguments, so every prefix is mapped to the same pkgName.
			if (prefixi!=null) {
				for (int i = 0; i < prefixi.length; i++) {
					String prefix = prefixi[i];
					params.add("-pkgPrefix");
					params.add(prefix);				
					params.add(pkgName);
				}
			}
			
			// Each IDL file gets its own wrapper call. The file is appended as the last argument
			// and removed after the call, so the next call sees only the shared options plus its
			// own file. Without the remove, the files would pile up across calls.
			for (int i = 0; i < idlfiles.length; i++) {
				String idlFile = idlfiles[i];
				params.add(idlFile);
				CorbaCompilerWrapper.getInstance().mystart((String[])params.toArray(new String[0]), pkgName); // last added is same one
				params.remove(params.size()-1);
			}
			
			// Runs once after all files, so it compiles the combined output of every IDL file.
			compileAndJar(idlfiles, workdir, jarName, false);
		} finally {
			// Runs even when generation or compiling throws, so with cleanup set the whole
			// corbatmp tree is removed on failure too.
			if (cleanup)
				StreamHelp.removeDirectory(workdir);
		}
	}

	/**
	 * Appends a separator only if one is missing, so "/w" and "/w/" both give "/w/corbatmp". It
	 * creates corbatmp/src or throws IOException. The returned path has no trailing separator.
	 */
	private static String makeSubOfWorkDir(String workdir) throws IOException {
		String newdir = workdir;
		if (!newdir.endsWith(File.separator))
			newdir = newdir + File.separator;
		newdir = "" + newdir + "corbatmp";
		File tmpDir = new File(""+ newdir + "" + File.separator + "src");
		if (!(tmpDir.isDirectory() || tmpDir.mkdirs()))
			throw new IOException(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGenerator.str.8", new Object[]{tmpDir}));
		return newdir;
	}
	/**
	 * Rejects a leading dot, a trailing dot, "a..b" and "a.1b". After a dot, ++i consumes the next
	 * char, so that char is checked only as an identifier start. The first char is checked
	 * with isJavaIdentifierStart, so "1a" is rejected. Empty input throws
	 * StringIndexOutOfBoundsException.
	 */
	public static void checkPackageNameValid(String name)
			throws IllegalArgumentException {
		if (!Character.isJavaIdentifierStart(name.charAt(0))) {
			throw new IllegalArgumentException(name);
		}
		// For "a.b": at i=1 the dot is found, ++i checks 'b' as an identifier start, and the loop
		// ends at i=3.
		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) == '.') {
				if (i == name.length() - 1
						|| !Character.isJavaIdentifierStart(name.charAt(++i))) {
					throw new IllegalArgumentException(name);
				}
			} else if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				throw new IllegalArgumentException(name);
			}
		}
	}

	private static void compileAndJar(String[] idlfiles, String outputLocation,
			String jarName, boolean verbose) throws IOException,
			IllegalAccessException, InvocationTargetException,
			CompilerFE.CompilerErrorException, ClassNotFoundException {

		// Compiled classes go to <outputLocation>/classes, created here if absent.
		String classesDir = ""+ outputLocation + "" + File.separator
				+ "classes";
		File f = new File(classesDir);
		if (!(f.isDirectory() || f.mkdirs())) {
			throw new IOException(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGenerator.str.10", new String[]{classesDir}));
		}
		CompilerFE compiler = new CompilerFE(classesDir);
		// The source level is the compiler's own unless the system property sets one.
		String version = System.getProperty("lisa.axis.compiler.version");
		
		List allFiles = JarMaker.getAllFiles(Arrays.asList(new String[] { outputLocation + File.separator
				+ "src" }), ".*\\.java");
		
		// Rebuilds each found source's path by joining its base dir and file name with '/'.
		List concatFiles = new ArrayList();
		for (int i = 0; i < allFiles.size(); i++) {
			JarMaker.FileToJar filesToJar = (JarMaker.FileToJar) allFiles.get(i);
			concatFiles.add( filesToJar.getBaseDir() + "/" + filesToJar.getFilename());
		}

		
		compiler.compile(concatFiles, version, true, "corba");
		
		// The jar takes the classes dir, the src dir and every original IDL file, so sources and
		// IDL ship alongside the classes.
		List files = new ArrayList();
		files.add(classesDir);
		files.add(""+ outputLocation + "" + File.separator + "src");
		for (int i = 0; i < idlfiles.length; i++) {
			files.add(idlfiles[i]);
		}
		
		JarMaker jarmaker = new JarMaker((String[]) files.toArray(new String[0]));
		

		// For "bank.jar" the name is "bank" plus the suffix. A jar name without a dot makes
		// indexOf return -1, and substring throws. The file must be written after compiling and
		// before jar() so that it is inside the jar.
		String verFile = classesDir + File.separator + jarName.substring(0, jarName.indexOf(".")) + WSXML_HELPER.getWebServiceNodeTestCaseVersion();
		StreamHelp.writeFileOfString(verFile, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGenerator.str.12"));
		
		// The jar is built fully in memory, and the 32768-byte buffer grows as needed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(32768);
		jarmaker.jar(bos);
		bos.flush();
		bos.close();

		byte[] output = bos.toByteArray();

		putInHotDeploy(jarName, output);
	}

	/**
	 * Casts the environment's class loader to HotDeployClassLoader, so any other loader type
	 * throws ClassCastException here.
	 */
	static void putInHotDeploy(String jarName, byte[] output) throws IOException {
		HotDeployClassLoader hot = (HotDeployClassLoader) Environment
				.getClassLoader();
		hot.putInHotDeployPath(jarName, new ByteArrayInputStream(output));
		log.info("Hot) " + ModuleLegacy.resources.get("axis.wscgen.wrote") + " " + jarName);
	}

	/**
	 * A sample run with empty includes and prefixes and cleanup false, so corbatmp is left on
	 * disk. Exceptions are only printed.
	 */
	@NonNls
	public static void main(String[] args) {
		BasicConfigurator.configure();
		try {
			generateCorbaClient("/Volumes/WINDOWSXP/Home/code/sandbox/tmp/corba", new String[] { "/Volumes/WINDOWSXP/Home/code/sandbox/tmp/corba/idl/Test.idl", "/Volumes/WINDOWSXP/Home/code/sandbox/tmp/corba/idl/Test2.idl" }, new String[] {}, new String[] {}, "com.obvelor.corbagen", "corbasample2.jar", false );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}

package com.obvelor.lisa.app;

import com.obvelor.lisa.app.helpers.LisaCoreHelper;
import com.obvelor.lisa.app.helpers.ModuleUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command-line check that scans Java sources for module resource lookups and reports keys missing
 * from bundles and icon files that cannot be found.
 */
public class VerifyResources {

	/**
	 * Sources are decoded as ISO-8859-15; bytes outside it never fail here, but other encodings
	 * may yield wrong key text.
	 */
	private static final Charset charset = Charset.forName("ISO-8859-15");
	private static final CharsetDecoder decoder = charset.newDecoder();
	/**
	 * Filled by loadDirectory as a side effect and shared across all scans in this process.
	 */
	private static List<String> srcPaths = new Vector<String>();
	static FileSystem defaultFileSystem = FileSystems.getDefault();

	public static void main(String args[]) {
		if (args.length !=1) {
			System.out.println("usage 'VerifyResouces <inputDirectories seperated by ':'>'");
			return;
		}
		String directories = args[0];
		// ":" separates directories, so paths that contain a colon cannot be given.
		String[] directoryStringArray = directories.split(":");
		File[] directoryFiles = new File[ directoryStringArray.length];
		for (int i=0; i<directoryStringArray.length; i++) {
			directoryFiles[i] = new File(directoryStringArray[i]);
		}
		try {
			Result result = searchDirectoriesVerifyResource(directoryFiles) ;
			System.out.println("Matched "+result.fileCount+" java files.");
			System.out.println( "Out of "+result.hits+" attempts at retrieving i18n values "+result.keyNotFoundFailure+
				" failed, there were "+result.iconFileNotFoundFailure +" references to non-existent icon files and "+
				result.skipped +" were skipped due to syntax issues." );
		}
		catch(IOException ex) {
			System.err.println(ex.toString());
		}
	}

	 public static Result searchDirectoryVerifyResource(File directory) throws IOException {
			File[] directoryArray = new File[1];
			directoryArray[0] = directory;
			return(searchDirectoriesVerifyResource(directoryArray));
	 }

	 /**
      * walk *.java files.
      * For each string requested to i8n module find bad references.
		*/
	 public static Result searchDirectoriesVerifyResource(File[] directories) throws IOException {
		 Result result = new Result();
		 Set<File> javaFiles = new HashSet<File>();
		 for (File directory:directories) {
			 loadDirectory(javaFiles, directory, ".java");
		 }
		 for (File f: javaFiles) {
			 // The whole srcPaths list is passed, including directories from earlier scans.
			 Result singleFileResult = findBadResourceRefs(f, srcPaths);
			 result.keyNotFoundFailure += singleFileResult.keyNotFoundFailure;
			 result.iconFileNotFoundFailure += singleFileResult.iconFileNotFoundFailure;
			 result.hits += singleFileResult.hits;
			 result.skipped += singleFileResult.skipped;
		 }
		 // Counts distinct files; the set removes duplicates when given directories overlap.
		 result.fileCount += javaFiles.size();
		 return result;
	 }


	/**
	 *  Scans a java file for Module*.resources.get...(...) calls and checks that each key
	 *  is present and, for icon calls, that the icon resource is found.
	 *  Calls whose key can not be extracted are counted as skipped.
	 */
	 public static Result findBadResourceRefs(File f, List<String> srcPaths) throws IOException {
		 Result result = new Result();

		 CharBuffer cb = memoryMapFile(f);
		 Matcher matcher = BETWEEN_PAREN.matcher(cb);
		 // The pattern stops at the first ")", so arguments that contain nested calls are cut
		 // short and usually end up skipped.
		 while (matcher.find()) {	// find next "Module*.resources.get..(..)"
			 result.hits++;
			 boolean foundFirstArg;
			 String moduleClassName = matcher.group(1);
			 String getMethodName = matcher.group(2);
			 // The icon check applies only when the whole argument list is one quoted key; the
			 // later paths pass false.
			 boolean isIconCall = getMethodName.contains("Icon");
			 String arguments = matcher.group(3);
				 if (true==isKeyValid(arguments)) {	// whole argument list is a single quoted key
					 processKeyHandleOutput(moduleClassName, arguments, result, f, isIconCall, srcPaths);
					 continue;
				 }
			 // Next tries the text before the first comma, e.g. "\"a.b\", x" gives "a.b".
			 Matcher firstArgMatcher = FIRST_ARG.matcher(arguments);
			 foundFirstArg = firstArgMatcher.find();
			 String firstarg="";
			 if ( (foundFirstArg) &&  (true==isKeyValid( firstarg = firstArgMatcher.group(1)))) {
				 processKeyHandleOutput(moduleClassName, firstarg, result, f, false, srcPaths);
				 continue;
			 }
			 // Finally a quoted prefix concatenated with something else, e.g. "\"a.\" + n", checks
			 // the prefix through getAll.
			 firstArgMatcher = MATCHES_CONCAT_KEY_PATTERN.matcher(arguments);
			 foundFirstArg = firstArgMatcher.find();
			 if ( (foundFirstArg) &&  (true==isKeyValid( firstarg = firstArgMatcher.group(1)))) {
				 processKeyHandleOutput(moduleClassName, firstarg, result, f, false, srcPaths);
				 continue;
			 }

			 printFileIfNeeded(result, f);
			 System.out.println("\t(skipped) "+matcher.group(0)+" due to syntax issue");
			 result.skipped++;
		 }

		return result;
	}// findBadResourceRefs


	/**
	 * Logic for processing a key for error checking and output formatting
	 * @return true on success (good key)
	 */
	static boolean processKeyHandleOutput(String moduleClassName, String keyToCheck, Result result, File f, boolean isIcon, List<String> srcPaths ) {
		try {
			String[] values = getKeyExist(moduleClassName, keyToCheck);
			if (null==values) {
				 printFileIfNeeded(result, f);
				 System.out.println("\t"+moduleClassName+" missing bundle key "+keyToCheck);
				 result.keyNotFoundFailure++;
				 return(false);
			}
			if (isIcon) {
				boolean success = true;
				Resources.Wrapper resources = resourceMap.get(moduleClassName);
				for (String value: values) {
					// Every value is checked, and each value that is not found is reported.
					URL url = getResource(value);
					if (null == url) {
						printFileIfNeeded(result, f);
						System.out.println("\t"+moduleClassName+" for key: "+keyToCheck+" missing icon file \""+value+"\"");
						result.iconFileNotFoundFailure++;
						success = false;
					}
				}
				return success;
			}
			return(true); //passed
		}
		catch(ResourceModuleNotFoundException e) {
			 printFileIfNeeded(result, f);
			 System.out.println("\t(skipped) Could not load module: "+moduleClassName);
			 result.skipped++;
			 // A module that cannot be resolved is counted as skipped, not as a failure.
			 return(true); //passed
		}
	}

	/**
	* Looks the resource up through the resource loader class, then the class loader,
	* then the class loader under the com/obvelor/lisa/resources/ package.
	*/
	private static URL getResource(String resourceName) {
		 LisaCoreHelper coreHelper = ModuleUtils.getModuleHelper(LisaCoreHelper.class);
		 URL result = coreHelper.getResourceLoaderClass().getResource(resourceName);
		 if (result == null) {
			 result = coreHelper.getClassLoader().getResource(resourceName);
			 if (result == null) {
				 result = coreHelper.getClassLoader().getResource("com/obvelor/lisa/resources/"+resourceName);
			 }
		 }
		 return result;
	}

	private static void printFileIfNeeded(Result result, File f) {
		 // Prints the file header only before the first problem reported for this file, since
		 // every counter is still zero then.
		 if ( (result.skipped ==0) &&
		      (result.keyNotFoundFailure ==0) &&
		      (result.iconFileNotFoundFailure ==0 ) ) {
			  System.out.println("File "+f.getAbsoluteFile());
		 }
	}

  /**
	* key can be 'getKeyXYZ' or 'getKeyXYZ.'
	* @return strings found for a given key or key. where null == no matches.
	*/
	static String[] getKeyExist(String moduleClassName, String key) throws ResourceModuleNotFoundException {

		// Quotes and spaces are stripped, so "\"a.b\"" becomes a.b.
		key = cleanKey(key);

		 Resources.Wrapper resources = resourceMap.get(moduleClassName);
		 if (null == resources){
			 throw new ResourceModuleNotFoundException();
		 }
		 String found = resources.get( key);
		 // A value equal to its key is treated as not found, matching how Resources reports a
		 // missing key.
		 if ( (null!=found) && (!found.equals(key)) ) {
			 // key found with a value of its own
			 return new String[] {found} ;
		 }
		 if (!key.endsWith(".")) {
			 // Tries the key as a numbered list prefix, e.g. "menu" becomes "menu." and then
			 // menu.1, menu.2, and so on.
			 key += ".";  // getAll needs the '.' separated prefix
		 }
		 String[] results = resources.getAll( key);
		 if (null!= results && results.length>0) {
			 return(results);
		 }
		 return(null);
	}


	public static class ResourceModuleNotFoundException extends Exception {
	}

	private static CharBuffer memoryMapFile(File f) throws IOException {
			FileInputStream fis = new FileInputStream(f);
			FileChannel fc = fis.getChannel();
			// Files larger than Integer.MAX_VALUE bytes would overflow this cast.
			int sz = (int)fc.size();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);
			CharBuffer cb = decoder.decode(bb);
			// The map stays valid after the channel closes; the input stream itself is not closed
			// here.
			fc.close();
			return cb;
	}

	public static void loadDirectory(Set<File> set, File dir, String extensionMatch) throws IOException {

		// Directories with this name are skipped anywhere in the tree.
		if (dir.getName().equals("wsdlGen")) {
			//these are auto generated and do not need to be processed.
			return;
		}

		if (!dir.exists()) {
			throw new IOException("Directory not found "+dir.getAbsolutePath());
		}
		if (!dir.isDirectory()) {
			throw new IOException("Not a directory! " + dir.getAbsolutePath());
		}
		if (!dir.canRead()) {
			return;		// unreadable directories are skipped silently
		}

		File[] files = dir.listFiles();

		// add any files to the list and recursively call on any directories found.
		for (File f : files) {
			// Matches by name, so a directory whose name ends in ".java" is also added as if it
			// were a file.
			if (f.getName().endsWith(extensionMatch)) 
			{
				set.add(f);
			}
			if (f.isDirectory()) {
				loadDirectory(set, f, extensionMatch);
			}
		}

		// record the source directories that were loaded.
		if (dir.getPath().endsWith("src")) {
			srcPaths.add(dir.getAbsolutePath());
		}
	}

	/**
    * populate the Module class names with the Resources objects so that we can call
	 * getKeyExist() with a string reference to a modules Resources.
	 */
	private static Map<String, Resources.Wrapper> populateModules() {
		Map<String, Resources.Wrapper> map = new HashMap<String, Resources.Wrapper>();
      LisaCoreHelper coreHelper = ModuleUtils.getModuleHelper(LisaCoreHelper.class);
		Module[] modules = coreHelper.getModules();
		for (Module module: modules) {
			try {
				// Expects a public static field named resources of type Resources.Wrapper; modules
				// without one are reported and left out.
				Field resourcesField = module.getClass().getField("resources");
				Resources.Wrapper resources = (Resources.Wrapper)resourcesField.get(null);
				// Keyed by simple class name, which is the name the source scan captures before
				// ".resources".
				map.put(module.getClass().getSimpleName(), resources);
			} catch(NoSuchFieldException|IllegalAccessException nsfe) {
				System.out.println("problems with reflection: "+nsfe.toString() + " for "+ module.getClass());
			}
		}
		return(map);
	}

	/** Matches Module*.resources.get...(...) calls: module class name, method name and arguments. */
	final static Pattern BETWEEN_PAREN = Pattern.compile( "(Module[a-zA-Z]*?)\\.resources.(get.*?)\\((.*?)\\){1}?", Pattern.COMMENTS | Pattern.MULTILINE );

	final static Pattern FIRST_ARG = Pattern.compile("^(.*?)," , Pattern.COMMENTS | Pattern.MULTILINE );
	/**
	 * The key must be one quoted string with no inner quotes and nothing besides surrounding
	 * whitespace.
	 */
	final static Pattern MATCHES_KEY_PATTERN  = Pattern.compile( "\\s*\"([^\"]+)\"\\s*",  Pattern.COMMENTS | Pattern.MULTILINE );
	final static Pattern MATCHES_CONCAT_KEY_PATTERN  = Pattern.compile( "\\s*(\".+\")\\s*\\+.*",  Pattern.COMMENTS | Pattern.MULTILINE );
	/**
	 * Declared after the patterns so they are set first; building this map loads every module when
	 * the class initializes.
	 */
	private static final Map<String, Resources.Wrapper> resourceMap = populateModules();

	public static class Result {
		public int hits;
		public int keyNotFoundFailure; // number of missing keys in resourceBundles
		public int iconFileNotFoundFailure; // number of missing icon files
		public int fileCount; // number of java files
		public int skipped;
		public String summary;
	}

	static String cleanKey(String key) {
		 key = key.replace( "\"", "");
		 key = key.replaceAll(" ", "");
		 return(key);
	}

	static boolean isKeyValid(String key) {
		return( (null!= key) && MATCHES_KEY_PATTERN.matcher( key ).matches() && !key.isEmpty());
	}
}

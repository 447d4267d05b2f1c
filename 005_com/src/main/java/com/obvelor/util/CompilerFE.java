/*
 * Runs a Java compiler, loaded by reflection, over source files under a working directory and
 * turns its text output into CompilerError objects. setup loads the class named by a system
 * property, defaulting to the javac main class. It caches an instance and its compile(String[],
 * PrintWriter) method in static fields shared by all instances. compile builds the argument list,
 * invokes that method and returns when the result prints as 0. Otherwise parseModernStream splits
 * the captured output into errors, which are thrown inside a CompilerErrorException.
 * getAllJavaFiles walks the directory to produce the relative names that the no-argument compile
 * passes on.
 */
package com.obvelor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompilerFE
{
  private static final Log LOG = LogFactory.getLog(CompilerFE.class.getName());
  private static final String COMP_CLASS = "com.obvelor.util.CompilerFE.compilerClass";
  private static final String DEF_COMP_CLASS = "com.sun.tools.javac.Main";

  /**
   * Compared with the trimmed message of the first parsed error when the detection type is ws.
   */
  public static final String CANNOT_FIND_SYMBOL = "cannot resolve symbol";
  public static final String AUTO_ERROR_DETECTION_TYPE_WEB_SERVICE = "ws";
  public static final String AUTO_ERROR_DETECTION_TYPE_CORBA = "corba";

  /**
   * setup leaves compiler and compile either both set or both null.
   */
  private static String compilerClass = null;
  private static Object compiler = null;
  private static Method compile = null;

  private String baseDir = null;
  private String classPath = null;
  private boolean debugOn = true;

  public static class CompilerErrorException extends Exception
  {
    /**
     * Matches the compiler's trailing count summary, for example 2 errors followed by a newline,
     * so that the summary is not reported as an error.
     */
    private static final Pattern PATTERN_ERRORS = Pattern.compile("\\d+ errors?\n");

    private List errors;

    public CompilerErrorException(String str, List errors)
    {
      super(str);
      this.errors = errors;
    }

    @Override
    public void printStackTrace(PrintWriter s)
    {
      for (int i = 0; i < this.errors.size(); i++)
      {
        CompilerError error = (CompilerError)this.errors.get(i);
        s.println(error);
      }
      super.printStackTrace(s);
    }

    /**
     * Collects lines until one ends with a caret, which closes a diagnostic, and parses that
     * block. At end of input, any leftover text that is not just the count summary becomes a raw
     * error. The method adds to the caller's list and returns it.
     */
    protected static List parseModernStream(BufferedReader input, List errors)
      throws IOException
    {
      String line = null;
      StringBuffer buffer = null;
      while (true)
      {
        buffer = new StringBuffer();
        while ((line = input.readLine()) != null)
        {
          buffer.append(line);
          buffer.append('\n');

          if (line.endsWith("^"))
          {
            errors.add(parseModernError(buffer.toString()));
            break;
          }
        }

        // The outer loop ends only here; the break above restarts it with a fresh buffer.
        if (line == null)
        {
          if ((buffer.length() > 0) && (!PATTERN_ERRORS.matcher(buffer.toString()).matches()))
          {
            errors.add(new CompilerError("\n" + buffer.toString()));
          }
          return errors;
        }
      }

    }

    private static CompilerError parseModernError(String error)
    {
      StringTokenizer tokens = new StringTokenizer(error, ":");
      try
      {
        String file = tokens.nextToken();
        // a single character is a drive letter, so the path continues in the next token
        if (file.length() == 1)
        {
          file = new StringBuffer(file).append(":").append(tokens.nextToken()).toString();
        }

        int line = Integer.parseInt(tokens.nextToken());
        // Switching the delimiter to newline takes the rest of the line, starting at the colon
        // after the number; substring drops that colon and leaves a leading space.
        String message = tokens.nextToken("\n").substring(1);

        int startcolumn = -1;
        StringBuffer restOfMessage = new StringBuffer();
        try {
          // Scans the following lines for a caret. If none has one, startcolumn stays -1, and
          // running out of tokens ends the loop.
          while (true) {
            String pointer = tokens.nextToken("\n");
            restOfMessage.append(pointer).append("\n");
            startcolumn = pointer.indexOf("^");

            if (startcolumn >= 0)
              break;
          }
        }
        catch (NoSuchElementException e)
        {
        }

        return new CompilerError(file, line, startcolumn, message, restOfMessage.toString());
      }
      catch (NoSuchElementException nse)
      {
        // A missing file, line or message token ends up here with the raw text; an unparsable line
        // number falls through to the generic message below.
        return new CompilerError("no more tokens " + error);
      }
      catch (Exception nse)
      {
      }
      return new CompilerError("Can't parse error: " + error);
    }
  }

  public static boolean setup()
  {
    try
    {
      // Once setup succeeds, the cached pair is reused, so later changes to the property have no
      // effect.
      if ((compiler != null) && (compile != null))
      {
        return true;
      }

      compilerClass = getCompilerClassName();

      ClassLoader cl = Dependencies.getClassLoader();

      // Falls back to this class's own loader when Dependencies supplies none.
      if (cl == null)
      {
        cl = CompilerFE.class.getClassLoader();
      }

      Class compilerType = cl.loadClass(compilerClass);
      compiler = compilerType.newInstance();
      compile = compilerType.getMethod("compile", new Class[] { new String[0].getClass(), PrintWriter.class });
      return true;
    }
    catch (Exception ex)
    {
      // Any failure, including a missing class or method, is logged and leaves both cached values
      // null, so the next call tries again.
      LOG.info("Live Code Compiler setup failed.  Code generation/compiling will fail.", ex);
      compiler = null;
      compile = null;
    }
    return false;
  }

  public CompilerFE(String workdir)
  {
    this(workdir, null);
  }

  public CompilerFE(String workdir, String classPath)
  {
    this(workdir, classPath, true);
  }

  public CompilerFE(String workdir, String classPath, boolean debugOn)
  {
    // Trailing separators are removed so that paths built later with a slash do not double it; a
    // null directory becomes an empty string.
    this.baseDir = trimTrailingSlashes(workdir);
    this.classPath = classPath;
    this.debugOn = debugOn;

    if (classPath == null)
    {
      // Only a null class path falls back to the computed one; an empty string is used as given.
      this.classPath = getCompilerClasspath();
      LOG.info("Using classpath: " + this.classPath);
    }
  }

  public String getCompilerClasspath() {
    String compilerClasspath = System.getProperty("java.class.path");
    String name = getClass().getClassLoader().getClass().getName();

    // The loader's class name decides the source: with the prefix checked here, the entries come
    // reflectively from a platform plugin instead of the java.class.path property.
    if (name.startsWith("org.eclipse.osgi")) {
      try {
        Class<?> pluginClass = Class.forName("com.obvelor.lisa.platform.LisaPlatformPlugin");
        Method getDefaultMethod = pluginClass.getMethod("getDefault", (Class[])null);
        Method getClassPathEntriesMethod = pluginClass.getMethod("getClassPathEntries", (Class[])null);

        Object lisaPlatformPlugin = getDefaultMethod.invoke(null, (Object[])null);

        // Entries are joined with the platform path separator and none after the last, so a.jar
        // and b.jar become a.jar:b.jar on Unix-like systems.
        List<String> entries = (List)getClassPathEntriesMethod.invoke(lisaPlatformPlugin, (Object[])null);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
          sb.append(entries.get(i));
          if (i != entries.size() - 1) {
            sb.append(File.pathSeparatorChar);
          }
        }
        compilerClasspath = sb.toString();
      } catch (Exception e) {
        // A failure here, such as the plugin class being absent, escapes the three-argument
        // constructor as an unchecked exception when no class path was given.
        throw new RuntimeException(e);
      }
    }

    return compilerClasspath;
  }

  public List getAllJavaFiles()
    throws FileNotFoundException, IOException
  {
    File workDir = new File(this.baseDir);

    List all = new ArrayList();
    addDir(workDir, workDir.getCanonicalPath(), all);

    System.out.println(all.toString());
    return all;
  }

  private void addDir(File dir, String base, List out) throws FileNotFoundException, IOException
  {
    File[] entries = dir.listFiles();
    // listFiles returns null for a path that is not a directory or on an I/O error, so such a path
    // contributes nothing.
    if (entries == null) {
      return;
    }
    for (int i = 0; i < entries.length; i++) {
      File entry = entries[i];
      if (entry.isDirectory())
      {
        addDir(entry, base, out);
      }
      else
      {
        String rname = entry.getCanonicalPath();
        if (rname.endsWith(".java")) {
          // Strips the canonical base directory by length. Example: base /w and /w/a/B.java
          // give a/B.
          rname = rname.substring(base.length());
          rname = trimLeadingSlashes(rname);
          // Drops the extension and keeps the platform separator in the name; getCompilerArguments
          // replaces only dots, so these names reach the compiler as paths.
          rname = rname.substring(0, rname.length() - ".java".length());
          out.add(rname);
        }
      }
    }
  }

  public void compile() throws IOException, FileNotFoundException, IllegalAccessException, InvocationTargetException, CompilerFE.CompilerErrorException, ClassNotFoundException
  {
    // The result is ignored here; the compile call below runs setup again and throws if it still
    // fails.
    setup();

    List all = getAllJavaFiles();
    compile(all, "");
  }

  public void compile(List files, String errorDetection)
    throws IllegalAccessException, InvocationTargetException, CompilerFE.CompilerErrorException, ClassNotFoundException, IOException
  {
    compile(files, null, errorDetection);
  }

  public void compile(List files, String version, String errorDection)
    throws IllegalAccessException, InvocationTargetException, CompilerFE.CompilerErrorException, ClassNotFoundException, IOException
  {
    compile(files, version, false, errorDection);
  }

  public void compile(List files, String version, boolean rawFile, String errorDetection)
    throws IllegalAccessException, InvocationTargetException, CompilerFE.CompilerErrorException, ClassNotFoundException, IOException
  {
    if (!setup())
    {
      // The exception carries the class name that setup tried to load.
      throw new ClassNotFoundException(compilerClass);
    }
    Object[] args = getCompilerArguments(files, version, rawFile);
    StringWriter compilerOutput = new StringWriter(10240);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Compiling with the '" + compiler.getClass().getName() + "' compiler and the following options:");
      for (Object arg : args)
      {
        LOG.debug("    " + arg);
      }
    }
    // Diagnostics go to the string buffer rather than the console, so they can be parsed below.
    Object result = compile.invoke(compiler, args, new PrintWriter(compilerOutput));

    if ((result != null) && (LOG.isDebugEnabled()))
    {
      LOG.debug("CompilerFE output is " + result.toString());
    }
    // Success is judged by the string form of the returned value, so a null result is handled as a
    // failure.
    if ((result != null) && (result.toString().equals("0")))
    {
      return;
    }
    BufferedReader br = new BufferedReader(new StringReader(compilerOutput.getBuffer().toString()));
    List errors = new ArrayList();
    try
    {
      CompilerErrorException.parseModernStream(br, errors);
    } catch (IOException e) {
      LOG.error("Unable to parse compiler errors", e);
    }
    // The wrapped-style hint is given only with detection type ws and a first error of exactly
    // cannot resolve symbol; all other cases reach the generic exception.
    if ((AUTO_ERROR_DETECTION_TYPE_WEB_SERVICE.equals(errorDetection)) && (errors.size() > 0) && (CANNOT_FIND_SYMBOL.equals(((CompilerError)errors.get(0)).getMessage().trim())))
    {
      throw new CompilerErrorException("There was an error trying to compile classes. Typically this error indicates that there was a problem \nwith the automatic style detection. \n\nOpen the Advanced dialog and select the 'Ignore possible wrapped style' option and retry.", errors);
    }

    // Each parsed error is echoed to standard error and the debug log before the generic exception
    // is thrown.
    for (int i = 0; i < errors.size(); i++)
    {
      CompilerError error = (CompilerError)errors.get(i);
      System.err.println(error);
      LOG.debug(error);
    }

    throw new CompilerErrorException("There was an unexpected error trying to compile classes. Please see stack trace for detailed compiler messages.", errors);
  }

  private String[] getCompilerArguments(List files, String version, boolean rawFile)
  {
    ArrayList args = new ArrayList();

    // -g adds debug information; the shorter constructors turn it on.
    if (this.debugOn) {
      args.add("-g");
    }
    // The same version is used for both -source and -target.
    if (version != null) {
      args.add("-source");
      args.add(version);
      args.add("-target");
      args.add(version);
    }

    String encoding = System.getProperty("lisa.compiler.file.encoding", "UTF-8");
    args.add("-encoding");
    args.add(encoding);

    // Class files are written under baseDir, the same root the sources are read from.
    args.add("-d");
    args.add(this.baseDir);
    args.add("-classpath");
    args.add(this.classPath);

    for (int i = 0; i < files.size(); i++) {
      String file = (String)files.get(i);
      // Non-raw names are treated as dotted class names, so a.B becomes baseDir/a/B.java; raw
      // names are passed unchanged.
      if (!rawFile) {
        file = file.replace('.', '/');
        file = this.baseDir + "/" + file + ".java";
      }
      if (LOG.isDebugEnabled())
        LOG.debug("Compiling " + file);
      args.add(file);
    }
    String[] emptyArray = new String[0];
    return (String[])args.toArray(emptyArray);
  }

  public static String getCompilerClassName() {
    // Reads the same property name that COMP_CLASS holds, with the same default as DEF_COMP_CLASS.
    return System.getProperty("com.obvelor.util.CompilerFE.compilerClass", "com.sun.tools.javac.Main");
  }

  protected String trimTrailingSlashes(String path)
  {
    if (path == null) {
      return "";
    }
    // Forward slashes are removed first, then backslashes, so a\/ becomes a but a/\ becomes a/.
    while (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    while (path.endsWith("\\")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  protected String trimLeadingSlashes(String path)
  {
    if (path == null) {
      return "";
    }

    // Same order as trimTrailingSlashes: /\a becomes a, but \/a becomes /a.
    while (path.startsWith("/")) {
      path = path.substring(1, path.length());
    }
    while (path.startsWith("\\")) {
      path = path.substring(1, path.length());
    }

    return path;
  }

  public static void main(String[] args)
  {
    try {
      // Expects exactly one argument, the working directory; compile errors are printed and do not
      // change the exit status.
      if (args.length != 1) {
        System.out.println("Compile: <path>");
        System.exit(1);
      }

      String workDir = args[0];
      CompilerFE compiler = new CompilerFE(workDir);
      compiler.compile();
      System.out.println("Done.");
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}

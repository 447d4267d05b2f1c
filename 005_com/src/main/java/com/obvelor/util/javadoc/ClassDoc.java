package com.obvelor.util.javadoc;

import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.thoughtworks.qdox.JavaDocBuilder;
import com.thoughtworks.qdox.directorywalker.DirectoryScanner;
import com.thoughtworks.qdox.directorywalker.FileVisitor;
import com.thoughtworks.qdox.directorywalker.SuffixFilter;
import com.thoughtworks.qdox.model.AbstractInheritableJavaEntity;
import com.thoughtworks.qdox.model.DocletTag;
import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaMethod;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Category;

/**
 * Represents a class in the application source, giving access to its
 * javadoc.
 * 
 */
public class ClassDoc
{
  /**
   * The category name differs from this class's package, so logging configuration must use the
   * name given here.
   */
  private static Category cat = Category.getInstance(
      "com.obvelor.lisa.util.javadoc.ClassDoc");
  
//Lazy setup, we get a JavaDocBuilder from a call to the static
//initialize(..) method; if it was not called, it is called with no paths the
//first time the builder is needed. The method is public in case someone wants
//to load a new project into the builder.
  private static JavaDocBuilder builder;
  
  /**
   * use this to set the builder to null, and then use the initialize(..) method
   * to specify paths to gather ahead of time before building classdocs.
   */
  public static void reset()
  {
    // Only drops the builder; the next use of getBuilder or a new ClassDoc rebuilds it with no
    // paths unless initialize is called first.
    builder = null;
  }
  
  /**
   * Initialize the JavaDocBuilder we use, the user can give us paths to search
   * while the tool is running...
   */
  public static void initialize(String[] paths)
  {
    // Always replaces any earlier builder, so sources added before are lost.
    builder = new JavaDocBuilder();
    // Lets qdox resolve types through the application's class loader even when no sources are
    // given.
    builder.getClassLibrary().addClassLoader(Dependencies.getClassLoader());
    
    if (paths == null || paths.length == 0)
    {
      return;
    }
    
    
    for (int i = 0; i < paths.length; i++)
    {
      String path = paths[i];
      File f = new File(path);
      // A missing path is only logged, so one bad entry does not stop the others from loading.
      if (f.exists())
      {
        if (f.isDirectory())
        {
          addSourceTree(f);
        }
        else
        {
          // Any existing non-directory is read as a zip or jar archive.
          addSourceFile(f);
        }
      }
      else
      {
        cat.info("The Source File/Folder '"+path+"' does not exist");
      }
    }
  }
  
  //Add the java files of a zip file to the qdox engine
  private static void addSourceFile(File file)
  {
    FileInputStream fis = null;
    ZipInputStream zis = null;
    ZipFile zfile = null;
    try
    {
      // The entries are listed from the stream, but their contents are read from ZipFile; zfile is
      // closed in the finally block.
      zfile = new ZipFile(file);
      fis = new FileInputStream(file);
      zis = new ZipInputStream(new BufferedInputStream(fis));
      
      ZipEntry entry;
      while((entry = zis.getNextEntry()) != null)
      {
        if(entry.isDirectory())
          continue;
          
        String fname = StrUtil.safeString(entry.getName());
        if(fname.endsWith(".java") == false)
          continue;
        
        InputStream is = null;
        try
        {
          is = zfile.getInputStream(entry);
          InputStreamReader r = new InputStreamReader(is);
          builder.addSource(r);
        }
        catch(Throwable tw)
        {
          // A source that fails to parse is skipped, so the rest of the archive still loads.
          cat.debug("Couldn't parse: " + fname, tw);
        }
        finally
        {
          StreamHelp.close(is);
        }
      }
      
    }
    catch(Exception e)
    {
      // An unreadable archive is only logged at debug level and adds nothing.
      cat.debug("Could not add: " + file.toString(), e);
    }
    finally
    {
      StreamHelp.close(zis);
      StreamHelp.close(fis);
      StreamHelp.close(zfile);
    }
  }
  
  //add a directory structure to the qdox engine
  private static void addSourceTree(File file)
  {
    long s = System.currentTimeMillis();
    DirectoryScanner scanner = new DirectoryScanner( file );
    scanner.addFilter( new SuffixFilter(".java") );
    scanner.scan(new FileVisitor()
    {
      public void visitFile(File currentFile)
      {
        // Each file is parsed on its own so one bad file does not abort the scan.
        try{ builder.addSource(currentFile); }
        catch(Throwable e)
        {
          cat.debug("Parse Error on : " + currentFile.getName(), e);
          System.out.println("Could not parse: " + currentFile.getName());
        }
      }
    });
    long e = System.currentTimeMillis() - s;
    cat.debug("Parse took " + e);
  }
  
  /**
   * set up w/default path if not already set up
   */
  static JavaDocBuilder getBuilder()
  {
    if (builder == null)
    {
      initialize(null);
    }
    return builder;
  }
  
  //info about this class
  private JavaClass classInfo;
  
  public ClassDoc(Class clazz)
  {
    if(builder == null)
      initialize(null);
    
    // Proxy classes have no source, so their chosen interface is looked up instead.
    clazz = JavaDocUtils.translateGeneratedProxy(clazz);
    // qdox may return null for a class not among the sources, which the accessors below would then
    // dereference.
    classInfo = builder.getClassByName(clazz.getName());
  }
  
  public String getShortName()
  {
    return classInfo.getName();
  }
  
  public String getFullName()
  {
    return classInfo.getFullyQualifiedName();
  }
  
  public MethodDoc[] getMethods()
  {
    JavaMethod[] methods = classInfo.getMethods();
    // One MethodDoc per qdox method, in the order qdox gives them.
    MethodDoc[] mdocs = new MethodDoc[methods.length];
    for (int i = 0; i < methods.length; i++)
    {
      JavaMethod method = methods[i];
      mdocs[i] = new MethodDoc(method);
    }
    return mdocs;
  }
  
  public String getShortDoc()
  {
    return classInfo.getComment();
  }
  
  public String getFullJavaDocHTML()
  {
    return genFullJavaDocHTML(classInfo,classInfo.getFullyQualifiedName());
  }
  
  /**
   * get qdox class info
   */
  JavaClass getJavaClass()
  {
    return classInfo;
  }
  
  /**
   * generate full java doc HTML from qdox engine info
   */
  static String genFullJavaDocHTML(AbstractInheritableJavaEntity info, String title)
  {
    StringBuffer jdoc = new StringBuffer(512);
    // Comment and tag text is inserted without HTML escaping.
    jdoc.append("<html><body><p><b>").append(info.getName()).append("</b></p>");
    jdoc.append("<p>").append(title).append("</p>");
    String comment = info.getComment();
    if(comment != null)
      jdoc.append("<p>").append(comment).append("</p>");
    DocletTag[] tags = info.getTags();
    if (tags != null)
    {
      // The table is only opened when there are tags, so an entity with none yields no empty
      // table.
      if(tags.length > 0)
        jdoc.append("<table cols=2>");
      for (int i = 0; i < tags.length; i++)
      {
        DocletTag tag = tags[i];
        jdoc.append("<tr>");
        jdoc.append("<td>").append(tag.getName()).append("</td>");
        jdoc.append("<td>").append(tag.getValue()).append("</td>");
        jdoc.append("</tr>");
      }
      if(tags.length > 0)
        jdoc.append("</table>");
    }
    jdoc.append("</body></html>");
    String s = jdoc.toString();
    return s;
  }
  
  //test
  public static void main(String[] args)
  {
    // Test entry point; the source path is fixed, and one argument names another class to
    // document.
    initialize(new String[] { "/home/dev/projects/misc/itko-util/src" });
    PrintStream ps = System.out;
    Class clazz = StrUtil.class;
    if (args.length == 1)
    {
      try {
        clazz = Class.forName(args[0]);
      }
      catch (ClassNotFoundException e) { e.printStackTrace(); }
    }
    ClassDoc cd = new ClassDoc(clazz);
    ps.println(cd.getFullJavaDocHTML());
    MethodDoc[] mdocs = cd.getMethods();
    for (int i = 0; i < mdocs.length; i++)
    {
      MethodDoc mdoc = mdocs[i];
      ps.println(mdoc.getFullJavaDocHTML());
      
      for (int index = 0; index < mdoc.getNumParams(); index++)
      {
        String pname = mdoc.getParamName(index);
        String type  = mdoc.getParamType(index);
        String doc   = mdoc.getParamDoc(pname);
        ps.println("Param " + type + " " + pname + " doc is " + doc);
      }
    }
  }
}

/*
 * Keeps an ordered list of search roots as URIs and walks the file-scheme ones to find apps. The
 * list is built from a semicolon-separated string, by default the lisa.mobile.app.path property,
 * and the Xcode DerivedData folder is appended when it exists as a directory; prepend and append
 * change the list later. search and listAvailableApps both recurse depth-first through each root
 * in list order. A directory whose name ends in ".app" is treated as one candidate and is not
 * descended into.
 */
package com.obvelor.lisa.mobile.config;

import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.LisaUtils;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppPath
{
  private static final Log LOGGER = LogFactory.getLog(AppPath.class);
  
  public static final String SEPARATOR = ";";
  
  private final List<URI> path = new ArrayList<URI>();
  
  public AppPath(String s)
  {
    if ((s != null) && (!s.isEmpty()))
    {
      // Pieces are not trimmed, so a space beside ";" becomes part of the path; split drops
      // trailing empty pieces, but an empty middle piece, as in "a;;b", becomes a File for the
      // working directory.
      String[] uris = s.split(SEPARATOR);
      for (String uri : uris)
      {
        try
        {
          // Each piece becomes a file URI, resolved against the working directory when relative; a
          // piece that fails conversion is printed and skipped.
          path.add(toURI(uri));
        }
        catch (URISyntaxException e)
        {
          e.printStackTrace();
        }
      }
    }
    
    // Added after the configured entries, so it is searched after them.
    File xcodeOutputDir = getXcodeOutputDir();
    
    if (xcodeOutputDir.isDirectory())
    {
      append(xcodeOutputDir);
    }
  }
  
  public AppPath()
  {
    // An unset property gives the empty string, which adds no configured entries.
    this(LisaUtils.getProperty("lisa.mobile.app.path", ""));
  }
  
  public void prepend(File f)
  {
    // Entries at the front are searched first, so their matches come first in search results.
    path.add(0, f.toURI());
  }
  
  public void prepend(URL url)
  {
    try
    {
      path.add(0, url.toURI());
    }
    catch (URISyntaxException e)
    {
      // A URL that is not a valid URI is rejected, with the cause attached.
      throw new IllegalArgumentException(e);
    }
  }
  
  public void append(File f)
  {
    path.add(f.toURI());
  }
  
  public void append(URL url)
  {
    try
    {
      path.add(url.toURI());
    }
    catch (URISyntaxException e)
    {
      throw new IllegalArgumentException(e);
    }
  }
  
  public File getXcodeOutputDir()
  {
    // Only builds the path; the constructor checks whether it is a directory.
    File xcodeOutputDir = new File(new File(System.getProperty("user.home")), "Library/Developer/Xcode/DerivedData");
    return xcodeOutputDir;
  }
  
  public List<File> search(FileFilter filter)
  {
    List<File> result = new ArrayList<File>();
    for (URI uri : path)
    {
      String scheme = uri.getScheme();
      // Only file URIs are searched; entries with any other scheme add nothing.
      switch (scheme)
      {
        case "file":
          search(new File(uri), filter, result);
          break;
      }
    }
    return result;
  }
  
  public Map<File, Map<String, Object>> listAvailableApps()
  {
    Map<File, Map<String, Object>> result = new HashMap<File, Map<String, Object>>();
    for (URI uri : path)
    {
      String scheme = uri.getScheme();
      switch (scheme)
      {
        case "file":
          listAvailableApps(new File(uri), result);
          break;
      }
    }
    return result;
  }
  
  private void listAvailableApps(File dir, Map<File, Map<String, Object>> result)
  {
    // A path that does not exist, or is a file, goes to the else branch just like a ".app"
    // directory.
    if (dir.isDirectory() && !dir.getName().endsWith(".app"))
    {
      // Search within the directory
      File[] files = dir.listFiles();
      // listFiles returns null on an I/O error, and this is treated as an empty directory.
      for (File f : (files != null) ? files : new File[0])
      {
        listAvailableApps(f, result);
      }
    }
    else
    {
      try
      {
        Map<String, Object> appInfo = FileUtils.getApplicationInfo(dir);
        if (!appInfo.isEmpty())
        {
          // Keyed by File, so a file reached from two overlapping roots is stored once, and the
          // later info replaces the earlier.
          result.put(dir, appInfo);
        }
      }
      catch (FileException e)
      {
        LOGGER.warn("Failed to read App Info for " + dir, e);
      }
      catch (Throwable t)
      {
        // Any other error is logged and skipped, so one bad file does not end the listing.
        LOGGER.error("Failed to read App Info for " + dir, t);
      }
    }
  }
  
  private void search(File dir, FileFilter filter, List<File> result)
  {
    if (dir.isDirectory() && !dir.getName().endsWith(".app"))
    {
      // Search within the directory
      File[] files = dir.listFiles();
      for (File f : (files != null) ? files : new File[0])
      {
        search(f, filter, result);
      }
    }
    else if (filter.accept(dir))
    {
      // Unlike listAvailableApps, this list can hold the same file twice when roots overlap.
      result.add(dir);
    }
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (URI uri : path)
    {
      // Joins the entries with ";" in list order, including the appended Xcode folder.
      if (sb.length() > 0) sb.append(SEPARATOR);
      sb.append(uri.toString());
    }
    return sb.toString();
  }
  
  private URI toURI(String s) throws URISyntaxException
  {
    try
    {
      File f = new File(s);
      return f.toURI();
    }
    catch (Throwable t)
    {
      return new URI(s);
    }
  }
}

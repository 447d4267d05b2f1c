/*
 * Runs the Homebrew executable at a fixed path as a child process and turns its output into
 * Version and Formula objects. getVersion runs "brew --version" and keeps the result in a field
 * until refresh clears it. getFormula runs "brew info <name>", scans the output for the "<name>:
 * stable|devel <version>" line and builds a formula object, using a special type for
 * ios-webkit-debug-proxy. Every method except isAvailable is synchronized on the instance, so
 * callers sharing Brew.INSTANCE run brew one at a time. Process failures are logged rather than
 * thrown.
 */
package com.obvelor.lisa.mobile.brew.impl;

import com.obvelor.lisa.mobile.brew.Brew;
import com.obvelor.lisa.mobile.brew.Formula;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.ProcessUtils;
import com.obvelor.lisa.mobile.utils.Return;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.version.Version;
import com.obvelor.lisa.mobile.utils.version.VersionUtils;
import com.obvelor.lisa.mobile.utils.version.impl.VersionImpl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrewImpl implements Brew
{
  private static final Log LOGGER = LogFactory.getLog(BrewImpl.class);
  
  /**
   * Group 2 captures the dotted version, so "stable 1.8.5 (bottled)" yields "1.8.5"; each part may
   * have several digits, so "1.10" matches as well.
   */
  private static final Pattern REGEX_VERSION = Pattern.compile("(\\bstable\\b|\\bdevel\\b)\\s+(\\d+(\\.\\d+)*)(\\s+\\(bottled\\))?");
  
  /**
   * Looked up by name in getFormula and emptied by refresh.
   */
  private Map<String, Formula> formulas = new HashMap<>();
  
  /**
   * Version from the last successful "brew --version"; null means it is not known yet and the next
   * getVersion call runs brew.
   */
  private Version version;
  
  public BrewImpl()
  {
    version = null;
  }
  
  @Override
  public synchronized Formula getFormula(String name)
  {
    LOGGER.debug("getFormula: begin");
    
    // Rejects an empty name before the map lookup and before brew is run.
    AssertUtils.assertArgument(!StringUtils.isEmpty(name), "The name cannot be empty");
    
    Formula formula = formulas.get(name);
    
    if (formula != null)
    {
      return formula;
    }
    
    try
    {
      // For example this runs "/usr/local/bin/brew info ios-webkit-debug-proxy".
      ProcessUtils.Result result = ProcessUtils.run(getPath(), COMMAND_INFO, name);
      
      int exitCode = result.getExitCode();
      String err = result.getErr();
      
      // Any text on stderr counts as failure even when the exit code is 0, and a nonzero exit code
      // counts as failure even when stderr is empty.
      if (!StringUtils.isEmpty(err) || (exitCode != 0))
      {
        LOGGER.warn(String.format("getFormula: brew returned an error: [%d] %s", exitCode, err));
        // If control leaves through the Return catch below, formula is still null, so the method
        // returns null.
        Return.value(null);
      }
      
      String out = result.getOut();
      
      // Expected version line: "<name>: stable|devel <version> [(bottled)]"
      
      Version version = null;
      
      // Each line that starts with "<name>:" is tried; when several lines fit the regex, the last
      // one sets the version.
      for (String line : out.split("\n"))
      {
        if (StringUtils.isEmpty(line)) continue;
        
        String prefix = name + ":";

        if (!line.startsWith(prefix)) continue;
        
        LOGGER.debug(String.format("getFormula: found formula version line: %s", line));

        line = line.substring(prefix.length());
        // After this the regex sees, for example, "devel 2.0", which gives group 2 "2.0" with no
        // bottled suffix.
        line = line.trim();
        
        Matcher matcher = REGEX_VERSION.matcher(line);
        
        // matches() needs the whole rest of the line to fit, so any text after the version or
        // after "(bottled)" means this line is not used.
        if (matcher.matches())
        {
          String versionString = matcher.group(2);
          version = new VersionImpl(versionString, VersionUtils.getVersionCode(versionString, 3));
        }
      }
      
      // When no line fits, for example when brew prints no "<name>:" line, the method takes the
      // same Return path as above.
      if (version == null)
      {
        LOGGER.debug(String.format("getFormula: cannot extract the version for formula %s, maybe the formula is not installed?", name));
        Return.value(null);
      }
      
      // Only ios-webkit-debug-proxy gets the subtype with an executable path and availability
      // check; every other name gets a plain FormulaImpl.
      if (FORMULA_IOS_WEBKIT_DEBUG_PROXY.equals(name))
      {
        formula = new FormulaIosWebkitDebugProxyImpl(version);
      }
      else
      {
        formula = new FormulaImpl(name, version);
      }
    }
    catch (Return vc)
    {
      // do nothing
    }
    catch (IOException | InterruptedException e)
    {
      // Catching InterruptedException clears the interrupt flag, so it is set again for callers to
      // see; formula is still null here, so null is returned.
      if (e instanceof InterruptedException)
      {
        Thread.currentThread().interrupt();
      }
      LOGGER.error(String.format("An error occurred while retrieving formula %s", name), e);
    }
    
    LOGGER.debug(String.format("getFormula: end, returning %s", formula));

    return formula;
  }

  @Override
  public synchronized String getPath()
  {
    return DEFAULT_PATH;
  }
  
  @Override
  public synchronized Version getVersion()
  {
    // A null field, whether never set, left by an earlier failure or cleared by refresh, makes
    // this call run brew again.
    if (version != null)
    {
      return version;
    }
    
    try
    {
      ProcessUtils.Result result = ProcessUtils.run(getPath(), COMMAND_VERSION);
      
      String err = result.getErr();
      int exitCode = result.getExitCode();
      
      if (!StringUtils.isEmpty(err) || (exitCode != 0))
      {
        // Thrown only to reach the shared catch below, which logs it and leaves the field null.
        throw new RuntimeException(String.format("getVersion: brew returned an error: [%d] %s", exitCode, err));
      }
      
      String out = result.getOut();

      // The full stdout string is used both as the version text and as the input for the version
      // code.
      version = new VersionImpl(out, VersionUtils.getVersionCode(out, 3));
    }
    catch (IOException | InterruptedException | RuntimeException e)
    {
      if (e instanceof InterruptedException)
      {
        Thread.currentThread().interrupt();
      }
      LOGGER.error("getVersion: an error occurred", e);
    }
    
    return version;
  }
  
  @Override
  public boolean isAvailable()
  {
    // When OsUtils.isMac is false, no file check is made and brew counts as unavailable.
    if (!OsUtils.isMac())
    {
      return false;
    }
    
    String path = getPath();
    
    AssertUtils.assertArgument(!StringUtils.isEmpty(path), "The path cannot be empty");
    
    File file = new File(path);
    
    // True only when the path names an existing regular file that the current process may execute.
    return file.exists() && file.isFile() && file.canExecute();
  }
  
  @Override
  public synchronized void refresh()
  {
    // After both caches are cleared, the next getVersion runs brew again and getFormula finds
    // nothing in the map.
    version = null;
    formulas.clear();
  }
}

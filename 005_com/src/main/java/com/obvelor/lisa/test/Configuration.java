package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A test configuration: a named set of properties that is applied to a test run. An external
 * configuration is a {@code .config} file of a project (a properties file) and is read again when
 * the file has changed since it was last read.
 */
public class Configuration implements Serializable {

  /** Copyright notice */
  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Vendor Ltd.  All rights reserved";

  private static final long serialVersionUID = 1L;

  static Log log = LogFactory.getLog("com.obvelor.lisa.test.Configuration");

  /** Keys with a meaning of their own for a run; their values are put into the run's state. */
  @NonNls
  public static final String[] SPECIAL_KEYS = { "RESOURCE_GROUP", "selenium.browser.type" };

  private String name;
  private String location;
  private String projectRoot;
  private boolean external;
  private boolean projectDefault;
  private ParameterList props;
  private long lastRead;

  public Configuration() {
    this("", new ParameterList());
  }

  public Configuration(String name, ParameterList props) {
    this.name = name;
    this.props = props == null ? new ParameterList() : props;
  }

  /**
   * Load a configuration file of a project.
   *
   * @param projectRoot the project directory, or null when the name is a full path
   * @param name the file, relative to the project directory or a full path
   * @param state the state used to resolve property references in the name, or null
   * @return the configuration, or null when the file cannot be read
   */
  public static Configuration loadConfig(String projectRoot, String name, Map<?, ?> state) {
    return loadConfig(projectRoot, name, state, false);
  }

  /**
   * As {@link #loadConfig(String, String, Map)}; with quiet, a file that cannot be read is not
   * logged as an error.
   */
  public static Configuration loadConfig(String projectRoot, String name, Map<?, ?> state, boolean quiet) {
    if (name == null || name.length() == 0)
      return null;
    String path = resolve(name, state);
    path = path.replace(Project.CURLY_LISA_PROJ, projectRoot == null ? "" : projectRoot);
    path = path.replace(Project.CURLY_LISA_RELATIVE_PROJ, projectRoot == null ? "" : projectRoot);
    File f = new File(path);
    if (!f.isAbsolute() && projectRoot != null)
      f = new File(projectRoot, path);
    Configuration c = new Configuration();
    c.setName(f.getName());
    c.setLocation(f.getPath());
    c.setExternal(true);
    c.projectRoot = projectRoot;
    c.setProjectDefault(projectRoot != null && ProjectManager.isDefaultProjectConfig(projectRoot, f.getPath()));
    try {
      c.reloadExternalProps(state);
    } catch (TestDefException e) {
      if (quiet)
        log.debug(e.getMessage());
      else
        log.error(e.getMessage(), e);
      return null;
    }
    return c;
  }

  /** Replace the {{key}} references whose key is in the state. */
  private static String resolve(String s, Map<?, ?> state) {
    if (state == null || s.indexOf("{{") < 0)
      return s;
    for (Map.Entry<?, ?> e : state.entrySet()) {
      if (e.getKey() != null && e.getValue() != null)
        s = s.replace("{{" + e.getKey() + "}}", e.getValue().toString());
    }
    return s;
  }

  /**
   * The properties of this configuration. An external configuration whose file changed since it
   * was read is read again first.
   *
   * @param state the state used to resolve property references in the location, or null
   */
  public ParameterList getProps(Map<?, ?> state) throws TestDefException {
    if (external && location != null) {
      File f = new File(resolve(location, state));
      if (!f.exists() || f.lastModified() != lastRead)
        reloadExternalProps(state);
    }
    return props;
  }

  public void setProps(ParameterList props) {
    this.props = props == null ? new ParameterList() : props;
  }

  /** Add the properties of the list, replacing those with the same keys. */
  public void addProps(ParameterList pl) {
    if (pl == null)
      return;
    for (Parameter p : pl)
      props.setParameterValue(p.getKey(), p.getValue());
  }

  /** Read the properties of an external configuration from its file. */
  public void reloadExternalProps(Map<?, ?> state) throws TestDefException {
    if (location == null)
      throw new TestDefException("No file for the configuration " + name, null);
    File f = new File(resolve(location, state));
    ParameterList pl = new ParameterList();
    try {
      pl.readEncryptedPropertyFile(f.getPath());
    } catch (IOException e) {
      throw new TestDefException("Cannot read the configuration " + f.getPath() + ": " + e.getMessage(), e);
    }
    props = pl;
    lastRead = f.lastModified();
  }

  /** Write the properties of an external configuration back to its file. */
  public void saveExternalConfig() throws FileNotFoundException {
    if (!external || location == null)
      return;
    File f = new File(location);
    PrintWriter pw = new PrintWriter(new FileOutputStream(f));
    try {
      props.writeEncryptedPropsFile(pw);
    } finally {
      pw.close();
    }
    lastRead = f.lastModified();
  }

  /** Writes the properties in the form of an external configuration file. */
  public void saveExternalConfig(OutputStream out) {
    PrintWriter pw = new PrintWriter(out);
    props.writeEncryptedPropsFile(pw);
    pw.flush();
  }

  /** Put the values of the special keys of this configuration into the state of the run. */
  public void applySpecialConfiguration(TestCase test, TestExec exec) throws TestRunException {
    ParameterList pl;
    try {
      pl = getProps(test == null ? null : test.getLaunchState());
    } catch (TestDefException e) {
      throw new TestRunException(e.getMessage(), e);
    }
    for (String key : SPECIAL_KEYS) {
      String value = pl.getParameterValue(key);
      if (value != null)
        exec.setStateValue(key, exec.parseInState(value));
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
    this.lastRead = 0;
  }

  /**
   * @return the location with the project directory written as {{LISA_PROJ_ROOT}}, so it is
   *         found again under the project root of the run that parses it
   */
  public String getSubstitutedLocation() {
    if (location == null || projectRoot == null)
      return location;
    String root = new File(projectRoot).getPath();
    if (location.startsWith(root + File.separator))
      return Project.CURLY_LISA_PROJ + location.substring(root.length());
    return location;
  }

  public boolean isExternal() {
    return external;
  }

  public void setExternal(boolean external) {
    this.external = external;
  }

  public boolean isProjectDefault() {
    return projectDefault;
  }

  public void setProjectDefault(boolean projectDefault) {
    this.projectDefault = projectDefault;
  }

  @Override
  public String toString() {
    return name;
  }
}

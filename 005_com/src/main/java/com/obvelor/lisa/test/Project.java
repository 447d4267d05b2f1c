package com.obvelor.lisa.test;

import com.ca.l2w.gui.NavigationManager;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectVersion;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A single project. This class is responsible for
 * maintaining the .project file in the project directory.
 *
 */
public class Project implements java.io.Serializable {

  /** Copyright notice */
  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Vendor Ltd.  All rights reserved";
  
  private static final long serialVersionUID = -3273206852313344158L;

  /** Logger */
  static Log log = LogFactory.getLog("com.obvelor.lisa.test.Project");

  /** The XML top level tag */
  public static final String PROJECT_TAG = "Project";
  public static final String NAME_TAG = "Name";
  public static final String VERSION_TAG = "Version";
  public static final String ACTIVE_CONFIG_TAG = "ActiveConfig";
  public static final String NOTES_TAG = "Notes";
  public static final String PROJECT_PREFS_TAG = "ProjectPrefs";
  public static final String PREF_TAG = "Pref";
  public static final String KEY_TAG = "Key";
  public static final String VALUE_TAG = "Value";

  public static final String CURLY_LISA_RELATIVE_PROJ= "{{LISA_RELATIVE_PROJ_ROOT}}";                     // current directory
  public static final String CURLY_LISA_PROJ= "{{LISA_PROJ_ROOT}}";  // Absolute path
  
  //The name of the directory containing all the project files
  private File projectDir;

  // The default config
  private Configuration defaultConfig;

  // The active config
  private Configuration activeConfig;

  // Project notes
  private String notes;

  // Project file version
  private ProjectVersion version = ProjectVersion.getLatest();

  // The preferences for current Project
  private Hashtable<String, Serializable> projectPrefs = null;
  
  private NavigationManager nav;
  
  // This lock should be used by the entire application for access to the .project file
  private static final Lock projectFileLock = new ReentrantLock();

  private Project(File projectDir) {
    // load the canonical root
    try {
      projectDir = projectDir.getCanonicalFile();
    } catch (IOException e) {
      log.debug("Error converting the project path to canonical form", e);
      projectDir = projectDir.getAbsoluteFile();
    }
    this.projectDir = projectDir;
    defaultConfig = getDefaultConfig();
    nav = new NavigationManager();
  }
  
  /**
   * @return the path to the project directory
   */
  public Path getProjectDirPath() {
    return projectDir.toPath();
  }

  /** @return the project directory */
  public File getProjectDir() {
    return projectDir;
  }

  /** @return the absolute path of the project */
  public String getAbsoluteProjectPath() {
    return projectDir.getAbsolutePath();
  }
  /** Set the project directory */
  public void setProjectDir(File projectDir) {
   this.projectDir= projectDir;
  }

  /**
   * @return the active config
   * 
   * Note that this never returns null, null gets converted
   * to the default config
   */
  public Configuration getActiveConfig() {
    if (activeConfig == null) {
      activeConfig = getDefaultConfig();
    }
    return activeConfig;
  }

  /** Set the active config to the passed value */
  public void setActiveConfig(Configuration configuration) {
    activeConfig = configuration;
    writeDotProjectXml();
  }

  /** Set the current note */
  public void setNotes(String notes) {
    this.notes = notes;
    writeDotProjectXml();
  }

  /** Get the current note */
  public String getNotes() {
    return notes;
  }

  /**
   * Set the project version
   *
   * @param version
   *          The project file version
   */
  public void setVersion(ProjectVersion version) {
    this.version = version;
    writeDotProjectXml();
  }

  /** Get the project version, the latest one if none is set */
  public ProjectVersion getVersion() {
    if (version == null) {
      return ProjectVersion.getLatest();
    }
    return version;
  }

  /** @return the name of the project */
  public String getName() {
    return projectDir.getName();
  }

  /** @return the name of the default config */
  public String getDefaultConfigFile() {
    String[] configs = getAllConfigs();
    if ((configs == null) || (configs.length == 0)) {
      return ProjectManager.addDefaultConfigToProject(projectDir.getPath()).getPath();
    }

    for (String config : configs) {
      if (ProjectManager.isDefaultProjectConfig(projectDir.getPath(), config)) {
        return config;
      }
    }

    return ProjectManager.addDefaultConfigToProject(projectDir.getPath()).getPath();
  }

  /** @return the default config for the file */
  public Configuration getDefaultConfig() {
    if (defaultConfig == null) {
      if (activeConfig != null && ProjectManager.isDefaultProjectConfig(activeConfig.getLocation(), this)) {
        defaultConfig = activeConfig;
      } else {
        defaultConfig = Configuration.loadConfig(projectDir.getPath(), getDefaultConfigFile(), null);
      }
    }
    return defaultConfig;
  }

  /** @return the directory for settings */
  public String getSettingsDir() {
    return ProjectManager.getSettingsPath(this);
  }

  /**
   * @return all the config files in the project directory as full paths from the project dir
   */
  public String[] getAllConfigs() {
    return ProjectManager.getAllConfigs(this);
  }

  /**
   * Get the configuration of the current project
   *
   * @param props
   *          The properties to append
   * @throws RuntimeException
   *           On failures while reading the properties
   */
  public void getProjectConfigProps(ParameterList props) {
    try {
      // Add props from the default configuration file
      props.addAll(getDefaultConfig().getProps(null), false);

      // Do not re-load the properties from a configuration that in turn is the default config
      Configuration activeConfig = getActiveConfig();
      if (activeConfig != null && !activeConfig.isProjectDefault()) {
        props.addAll(activeConfig.getProps(null), false);
      }

    } catch (Exception e) {
      throw new RuntimeException(ModuleCore.resources.get("autogen.test.Project.str.0"), e);
    }
  }

  /**
   * Get the known ProjectManger based on this version of the Project
   * 
   * @return the {@link ProjectManager}
   */
  public ProjectManager getProjectManager() {
    return this.getVersion().getProjectManager();
  }

  /**
   * Attempt to load the .project file and set the config to be the active one
   *
   * Note in the case of an old project file in which the active config is not valid, this
   * will leave the active config unset so that the default config is used, and resave
   * itself.
   *
   * @param projectDir
   *          The directory containing the .project file
   * @return an instance of project, or null if the directory does not exist
   */
  public static Project loadProject(File projectDir) {
    boolean save = false;
    
    Project project = null;
    if (projectDir != null && projectDir.exists()) {
      project = new Project(projectDir);

      projectFileLock.lock();
      try {
        // The lock is reentrant, so writing the project file from this thread
        // while it is held does not hang.
        Document doc = XMLUtils.openXMLDoc(ProjectManager.getDotProjectPath(project), false);

        if (doc != null) {
          Element docRoot = doc.getDocumentElement();
          if (docRoot != null) {
            String activeConfigFile = getActiveConfigAbsolutePath(projectDir, docRoot);

            if (activeConfigFile != null) {
              // Set the active config to be the default config
              // we don't need to attempt to load it again.  This prevents
              // cyclic loading of settings if the default config is invalid
              if (activeConfigFile.trim().equals(project.getDefaultConfigFile())) {
                project.activeConfig = project.getDefaultConfig();
              } else {
                // Active config is something other than the (possibly invalid?)
                // default config.  Try to load it.
                project.activeConfig = Configuration.loadConfig(projectDir.getPath(),
                                                                activeConfigFile.trim(),
                                                                null, true);
                if (project.activeConfig == null) {
                  // the active config got removed, set the default config instead
                  save = true;
                }
              }
            } else {
              project.activeConfig = project.getDefaultConfig();
            }

            project.notes = XMLUtils.findChildGetItsText(docRoot, NOTES_TAG);

            String version = XMLUtils.findChildGetItsText(docRoot, "Version");
            if (version == null) {
              project.version = ProjectVersion.V1;
            } else {
              project.version = ProjectVersion.valueOf(version);
            }
            
            // Set the current project version so that it will be used if we need to generate a config
            ProjectManager.setCurrentProjectVersion(project.version);
            
            // Load the project preferences, if we have any.
            Element topC = XMLUtils.findChildElement(docRoot, PROJECT_PREFS_TAG);
            if (topC != null) {
              NodeList nl = topC.getElementsByTagName(PREF_TAG);
              if (nl != null && nl.getLength() > 0) {
                project.projectPrefs = new Hashtable<String, Serializable>();
                for (int i = 0; i < nl.getLength(); i++) {
                  Element pref = (Element)nl.item(i);
                  String key = XMLUtils.findChildGetItsText(pref, KEY_TAG);
                  String value = XMLUtils.findChildGetItsText(pref, VALUE_TAG);

                  // Deserialize the xml value
                  try {
                    Object valObject = XMLObjectSerialization.xmlToObject(value);
                    if (valObject instanceof Serializable) {
                      project.projectPrefs.put(key, (Serializable)valObject);
                    } else {
                      log.debug("The saved pref object was not a serializable. So, ignoring the pref" +
                                "  with key \"" + key + "\"& moving on.");
                    }
                  } catch (RuntimeException e) {
                    // Preferences with the "rh.proj" prefix are only logged at debug level
                    if (key.startsWith("rh.proj")) {
                      log.debug("Unable to understand project preference " + key + " with value " + value, e);
                    } else {
                      log.error("Unable to understand project preference " + key + " with value " + value, e);
                    }
                  }
                }
              }
            }
          }
        }
        if (save) {
          project.saveProject();
        }
      } catch (IOException e) {
        log.debug("Error finding .project file", e);
      } catch (SAXException e) {
        log.debug("Error finding .project file", e);
      } catch (RuntimeException e) {
        log.debug("Error finding .project file", e);
      } finally {
        projectFileLock.unlock();
      }
    }
    return project;
  }
  
  
  /**
   * Determine the absolute path to the "Active Config" in the xml doc for the given location in  &lt;ActiveConfig&gt; tag 
   * e.g.
   * &lt;ActiveConfig&gt;client-props.config&lt;/ActiveConfig&gt;
   * @param projectDir the project directory
   * @param docRoot the project file xml element
   * @return <code>String</code> absolute file path to active config
   */
  private static String getActiveConfigAbsolutePath(File projectDir, Element docRoot) {
    
    String activeConfigFile = XMLUtils.findChildGetItsText(docRoot, ACTIVE_CONFIG_TAG);

    if (activeConfigFile!=null){
      // backslash-escaped copies of the configured path and the project root
      String escaped_activeConfigFile= StringUtils.replace(activeConfigFile,"\\","\\\\");
      String proj_root= StringUtils.replace(projectDir.getPath(),"\\","\\\\");

      if (proj_root !=null) {
        if (activeConfigFile.contains(CURLY_LISA_PROJ)) {
          activeConfigFile= escaped_activeConfigFile.replace(CURLY_LISA_PROJ, proj_root);
        } else if (activeConfigFile.contains(CURLY_LISA_RELATIVE_PROJ)) {
          activeConfigFile= escaped_activeConfigFile.replace(CURLY_LISA_RELATIVE_PROJ, proj_root); 
        }  
        activeConfigFile= StringUtils.replace(activeConfigFile,"\\\\","\\");
      }
    }
    activeConfigFile= StringUtils.replace(activeConfigFile,"\\","/");
    
    try {
      if (activeConfigFile != null) {
        activeConfigFile = new File(activeConfigFile.trim()).getCanonicalPath();
      }
    } catch (IOException e) {
      log.debug("Error converting the active config path to canonical form", e);
    }
    return activeConfigFile;
  }

  /**
   * Get the configuration of the current project
   *
   * @param projectRoot
   *          The root of the project
   * @param props
   *          The properties to append
   * @throws RuntimeException
   *           On failures while reading the properties
   */
  public static void getProjectConfigProps(String projectRoot, ParameterList props) {
    if (props == null) {
      return;
    }
    Project project = ProjectManager.loadProject(new File(projectRoot));
    if (project != null) {
      project.getProjectConfigProps(props);
    }
  }

  /**
   * Create a new project in the passed directory
   *
   * @param projectDir
   *          The directory containing the .project file
   * @return the new project
   */
  public static Project createNewProject(File projectDir) {
    Project project = new Project(projectDir);
    project.writeDotProjectXml();
    return project;
  }

  /**
   * Save the project settings to the .project file
   */
  public void saveProject() {
    writeDotProjectXml();
  }

  /** Write out the current .project file */
  protected void writeDotProjectXml() {
    StreamHelp.FileWriter fw = null;

    projectFileLock.lock();
    try {
      fw = new StreamHelp.FileWriter(ProjectManager.getDotProjectPath(this), false, null);
      try {
        writeHeader(fw.getPW());
        // write project preferences.
        writeProjectPrefs(fw.getPW());
        writeFooter(fw.getPW());
      } finally {
        fw.close();
      }
    } catch (IOException e) {
      log.debug("Error in writing lisa.project file for project " + projectDir, e);
    } finally {
      projectFileLock.unlock();
    }
  }

  /** write out the header of the xml */
  private void writeHeader(PrintWriter ps) throws IOException {
    XMLUtils.streamXMLHeader(ps);
    XMLUtils.streamOpenTag(ps, PROJECT_TAG);
    XMLUtils.streamTagAndChild(ps, NAME_TAG, getName());
    if (getVersion() != null) {
      XMLUtils.streamTagAndChild(ps, VERSION_TAG, getVersion().toString());
    }
    XMLUtils.streamTagAndChild(ps, NOTES_TAG, notes == null ? "" : notes.trim());
    if (activeConfig != null) {
      // replace the project directory path in the activeConfig location with CURLY_LISA_RELATIVE_PROJ
      XMLUtils.streamTagAndChild(ps, ACTIVE_CONFIG_TAG, getActiveConfigRelativePath());
    }
    ps.flush();
  }
  
  /**
   * Determine the {@link #CURLY_LISA_RELATIVE_PROJ} path of the active config that will be
   * used in the {@link #ACTIVE_CONFIG_TAG} in the project file. Replaces the absolute project root
   * file name in the activeConfig. 
   * 
   * e.g.  activeConfig= <br>
   *  C:/projects/Sample.project/Configs/mysettings.config <br>
   * returned value= <br>
   * {{LISA_RELATIVE_PROJ_ROOT}}/Configs/mysettings.config
   *   
   * @return <code>String</code>
   */
  private String getActiveConfigRelativePath() {
    String activeConfigPath= StringUtils.replace(activeConfig.getLocation(),"\\","/");
    String projectPath= StringUtils.replace(getProjectDir().getPath(),"\\","/");
    String relativeProjectPath= CURLY_LISA_RELATIVE_PROJ;
    
    String relativeActiveConfigPath=null;
    if ((activeConfigPath !=null) && (projectPath !=null) && (relativeProjectPath !=null)) {
      relativeActiveConfigPath= activeConfigPath.replace(projectPath, relativeProjectPath); 
    }
    return relativeActiveConfigPath;
  }

  /**
   * Drop the cached configs whose files no longer exist on the file system
   * and save the project.
   */
  public void refreshConfigsFromFileSystem() throws TestDefException {
    // clean up cached reference
    if (defaultConfig != null && defaultConfig.getLocation() != null && !new File(defaultConfig.getLocation()).exists()) {
      defaultConfig = null;
    }
    if (activeConfig != null && activeConfig != defaultConfig && activeConfig.getLocation() != null
        && !new File(activeConfig.getLocation()).exists()) {
      activeConfig = null;
    }
    saveProject();
  }

  /** writes out the current project preferences to xml */
  private void writeProjectPrefs(PrintWriter ps) throws IOException {
    if (projectPrefs == null || projectPrefs.size() == 0) {
      return;
    }
    XMLUtils.streamOpenTag(ps, PROJECT_PREFS_TAG);

    Set<String> keys = projectPrefs.keySet();
    for (String key : keys) {
      Serializable object = projectPrefs.get(key);

      XMLUtils.streamOpenTag(ps, PREF_TAG);
      XMLUtils.streamTagAndChild(ps, KEY_TAG, key == null ? "" : key);

      XMLUtils.streamTagAndChild(ps, VALUE_TAG, XMLObjectSerialization.safeObjectToXML(object));
      XMLUtils.streamCloseTag(ps, PREF_TAG);
    }
    XMLUtils.streamCloseTag(ps, PROJECT_PREFS_TAG);
    ps.flush();
  }

  /** write out the footer of the file */
  private void writeFooter(PrintWriter ps) {
    XMLUtils.streamCloseTag(ps, PROJECT_TAG);
    ps.flush();
  }

  /**
   * Adds a new project preference. This preference will be persisted to the .project
   * file and thus, would be available across executions of the project in the
   * same disk location.
   *
   * @param key - preference key
   * @param value -preference value. This object needs to be bean property compatible i.e. must have a
   * default no-arg constructor and getter setters for properties.
   */
  public void addProjectPref(String key, Serializable value) {

    if (projectPrefs == null) {
      projectPrefs = new Hashtable<String, Serializable>();
    }
    projectPrefs.put(key, value);
    saveProject();
  }

  /* If a project preference has already been added,
  * Gets this value for the key passed.
   * If not found, it returns null.
   */
  public Serializable getProjectPref(String key) {
    return (projectPrefs == null ? null : projectPrefs.get(key));
  }

  /*
   * Gets all the project preferences that are currently loaded in memory.
   * If none, returns null.
   */
  public Hashtable<String, Serializable> getAllProjectPrefs() {
    return projectPrefs;
  }

  /* Removes from the in memory hash table first.
   * Next, attempts to remove from the persisted storage.
   * Will fail silently if value not persisted or doesn't exist there or
   * a persistence problem occurs.
   */
  public void removeProjectPref(String key) {
    if (projectPrefs == null || projectPrefs.size() == 0) {
      return;
    }
    synchronized (projectPrefs) {
      projectPrefs.remove(key);
    }
    saveProject();
  }

  public NavigationManager getNavigationManager() {
    return nav;
  }
}

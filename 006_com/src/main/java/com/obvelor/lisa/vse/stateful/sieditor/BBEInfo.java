package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.editor.Intersections;
import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Binary body editor information.
 *
 */

public final class BBEInfo {

  private static final Log            log                   = LogFactory.getLog(BBEInfo.class.getName());

  /**
   * A static for BinaryBody editer class name to BBEInfo map.
   * It is initialize by "static" block
   */
  private static final Map<String, BBEInfo>  classNameToBBEInfoMap = new LinkedHashMap<String, BBEInfo>();  // ordered

  /**
   * A static for BinaryBody editer name to BBEInfo map.
   * It is initialize by "static" block
   */
  private static final Map< String, BBEInfo> nameToBBEInfoMap = new LinkedHashMap<String, BBEInfo>();  // ordered

  private String               name;
  private String               className;
  private String               description;

  /**
   * Retrieves the information of for the given editor class name.
   *
   * @param className The name of the implemetation class of BBE editor.
   * @return The information object or null if no such object exists.
   */

  public static final BBEInfo getInfo( String className ) {
    // Returns null for an unregistered class name.
    return classNameToBBEInfoMap.get(className);
  }

  
  /**
   * <p>Retrieves the information of for the given editor by BBE editor name.</p>
   *
   * @param name The name of the implementation BBE editor.
   * @return The information object or null if no such object exists.
   */

  public static final BBEInfo getInfoByName( String name ) {
    return nameToBBEInfoMap.get(name);
  }

  /**
   * Get all registered/cached details about binary body editors (BBEs)
   *
   * @return all BBEInfo objects registered in the cache
   */

  public static final BBEInfo [] getAllInfos() {
    // Insertion order of the registry is kept, so editors come back in the order the category
    // listed them.
    BBEInfo [] result = new BBEInfo[classNameToBBEInfoMap.size()];
    return classNameToBBEInfoMap.values().toArray(result);
  }

//------------------------------------------------------------------------------
// Private Implementation
//------------------------------------------------------------------------------

  /**
   * BBE Information constructor
   *
   * @param name The name of the BBE editor
   * @param className The class name of the editor implementation
   * @param description The description of the BBE editor
   */

  private BBEInfo( String name, String className, String description ) {
    this.name        = name;
    this.className   = className;
    this.description = description;
  }

  /**
   * Get the class name of the editor implementation.
   *
   * @return The class name of the editor implementation
   */

  public String getClassName() {
    return className;
  }

  /**
   * Get the description.
   *
   * @return The description.
   */

  public String getDescription() {
    return description;
  }

  /**
   * Create editor implementation.
   *
   * @return The editor implementation.
   */

  public Editor createEditor() {
    try {
     // Every failure, including linkage errors, is wrapped in a RuntimeException naming this
     // editor.
     return (Editor)Class.forName(className,true,Dependencies.getClassLoader()).newInstance();
    } catch (Throwable e) {
      throw new RuntimeException("Cannot create an editor instance for " + this, e);
    }
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * A static constructor to populate BBE editer class name to  BBEInfo map
   */
  static {
    Properties typeMap;
    // Fills both registries once at class load from the vseBinaryBodyEditors category.
    typeMap = Intersections.getTypeMap();

    for (String className : Intersections.getNodesInCategory("vseBinaryBodyEditors")) {
      String    source;
      String [] pieces;
      BBEInfo   bbeInfo;
      
      // The type map entry wins; a system property with the class name as key is the fallback.
      source = typeMap.getProperty(className);
      source = (source == null) ? System.getProperty(className) : source;
      // The value must be "name,description"; a missing value or one without a comma makes class
      // loading fail here.
      pieces = StrUtil.makeArrayFromCommas(source);
      bbeInfo = new BBEInfo(pieces[0], className, pieces[1]);
      classNameToBBEInfoMap.put(className, bbeInfo);
      // A repeated editor name replaces the earlier entry in the name map while both stay in the
      // class-name map.
      nameToBBEInfoMap.put(bbeInfo.toString(), bbeInfo);
    }
  }

}

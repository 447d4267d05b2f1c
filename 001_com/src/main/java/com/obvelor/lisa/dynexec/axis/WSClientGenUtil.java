package com.obvelor.lisa.dynexec.axis;

import com.ibm.wsdl.util.xml.DOMUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.schema.SchemaReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * This class holds some routines that walk a WSDL definition to collect its
 * namespaces and deduce package names for them.
 */
public class WSClientGenUtil {
  private static final Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.WSClientGenUtil");

  /** 
   * Given a wsdl Definition object, this will walk through it and any
   * imports, extracting the namespaces and assigning them unique
   * prefixes.
   *
   * @return Map keyed by <unique prefix> to <namespace URI>
   */
  public static Map processWsdlForNamespaces(Definition def)
    throws Exception
  {
    // The definition's own prefix-to-namespace map is copied into a TreeMap, so new prefixes are
    // chosen around existing ones and results iterate sorted by prefix.
    Map namespaces = def.getNamespaces();
    Map processed  = new HashMap();
    Map nsps       = new TreeMap();
    nsps.putAll(namespaces);
    processDefinitionsForNamespaces(def, nsps, processed);
    return nsps;
  }

  /**
   * prescan a definition object
   */
  public static void processDefinitionsForNamespaces(Definition def, Map nsps, Map processed) {
    // The document base URI is the cycle guard. Definitions that import each other, or repeat an
    // import, are walked only once.
    if (processed.containsKey(def.getDocumentBaseURI()))
      return;
    processed.put(def.getDocumentBaseURI(), def);

    // first do the direct imports
    Map imports = def.getImports();
    processImportNamespaces(imports, nsps, processed);

    // next do the types list
    Types types = def.getTypes();
    if (types != null) {
      List extElements = types.getExtensibilityElements();
      processExtensibilityElementsForNamespaces(extElements, nsps, processed);
    }
  }

  /**
   * prescan the extensibility element list
   */
  public static void processExtensibilityElementsForNamespaces(List extElements, Map nsps, Map processed) {
    // all top-level schemas load the namespace map
    for (int i = 0; i < extElements.size(); i++) {
      Object ee = extElements.get(i);
      if (ee instanceof Schema) {
        Schema schema = (Schema) ee;
        // Top-level schemas call the unguarded variant, so inline schemas that share the WSDL's
        // base URI are not skipped by that WSDL's own entry in the processed map.
        processSchemaForNamespaces0(schema, nsps, processed);
      }
    }
  }

  /**
   * prescan a schema object
   */
  private static void processSchemaForNamespaces(Schema schema, Map nsps, Map processed) {
    if (schema == null)
      return;
    // Referenced schemas are keyed by base URI, so includes and imports that form a cycle stop
    // here.
    if (processed.containsKey(schema.getDocumentBaseURI()))
      return;
    processed.put(schema.getDocumentBaseURI(), schema);
    processSchemaForNamespaces0(schema, nsps, processed);
  }

  /**
   * prescan a schema object, for internal use (users shouldn't use this)
   */
  private static void processSchemaForNamespaces0(Schema schema, Map nsps, Map processed) {
    if (schema == null) 
      return;

    Element defEl = schema.getElement();
    if (defEl != null) {
      String targetNamespace = DOMUtils.getAttribute(defEl, "targetNamespace");
      addUniquePrefixNS(nsps, targetNamespace);
      NamedNodeMap attrs = defEl.getAttributes();
      int size = attrs.getLength();
      for (int i = 0; i < size; i++) {
        Attr attr = (Attr) attrs.item(i);
        String namespaceURI = attr.getNamespaceURI();
        String value = attr.getValue();
        // Only namespace declaration attributes count. Their value is the declared URI, which is
        // added under a fresh prefix.
        if (namespaceURI != null && namespaceURI.equals("http://www.w3.org/2000/xmlns/")) {
          addUniquePrefixNS(nsps, value);
        }
      }
    }

    // find all the imports types
    Map imports = schema.getImports();
    processImportNamespaces(imports, nsps, processed);
    processIncludeNamespaces(schema.getIncludes(), nsps, processed);
  }

  /**
   * prescan a list of includes objects
   */
  public static void processIncludeNamespaces(List includes, Map nsps, Map processed) {
    for (int i = 0; i < includes.size(); i++) {
      Object o = includes.get(i);
      if (o instanceof SchemaReference) {
        SchemaReference schemaReference = (SchemaReference) o;
        Schema schema = schemaReference.getReferencedSchema();
        if (schema != null)
          processSchemaForNamespaces(schema, nsps, processed);
      }
    }
  }

  /**
   * prescan a list of imports objects
   */
  public static void processImportNamespaces(Map imports, Map nsps, Map processed) {
    Set keys = imports.keySet();
    for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
      String ns = (String) iterator.next();
      addUniquePrefixNS(nsps, ns);
      Object o = imports.get(ns);
      // Only the first import registered for a namespace is followed. Others in the list are
      // ignored, and an empty list leaves the list itself in o, which matches neither branch
      // below.
      if (o instanceof List) {
        List ol = (List) o;
        if (ol.size() != 1) {
          // Only the first element of a list of imports is handled
        }
        if (ol.size() > 0)
          o = ol.get(0);
      }
      if (o instanceof Import) {
        Import wsdlImport = (Import) o;
        String locationURI = wsdlImport.getLocationURI();
        // Imports without a location are recorded only by namespace and not descended into.
        if (locationURI != null) {
          processDefinitionsForNamespaces(wsdlImport.getDefinition(), nsps, processed);
        }
      } else if (o instanceof SchemaImport) {
        SchemaImport schemaImport = (SchemaImport) o;
        Schema schema = schemaImport.getReferencedSchema();
        if (schema != null)
          processSchemaForNamespaces(schema, nsps, processed);
      }
    }
  }

  /**
   * add namespace if not yet present, with a unique prefix a0..a19, b0..b19, ... z0, z1, ...
   */
  private static void addUniquePrefixNS(Map nsps, String ns) {
    // Null and empty namespaces never get a prefix. A namespace already present under any key is
    // skipped, so each URI appears once however often it is met.
    if (ns != null && ns.length() != 0) {
      char let = 'a';
      int num = 0;
      boolean allowMore = false;
      if (!nsps.containsValue(ns)) {
        // Probes keys in order a0..a19, b0..b19, up to y19, then z0..z19, and the first free one
        // wins. When z19 is taken the letter stays 'z' and the number keeps growing (z20, z21,
        // ...) with no upper limit.
        while (nsps.containsKey("" + let + num)) {
          num++;
          if (num > 19 && !allowMore) {
            num = 0;
            let++;
            // Past 'z' the counter goes on from z20 rather than reusing z0..z19, which the letter
            // walk has already probed and found taken.
            if (let > 'z') {
              let = 'z';
              num = 20;
              allowMore = true;
            }
          }
        }
        nsps.put("" + let + num, ns);
      }
    }
  }

  /**
   * Main public entry point for namespace -> package deduction
   */
  public static ParameterList prepopulateNSMap(Definition def, ParameterList nspl, String name, String defaultPkgName) {
    // A null definition returns nspl as given, possibly null. Otherwise a non-null list is always
    // returned.
    if (def != null) {
      if (nspl == null)
        nspl = new ParameterList();
      try {
        ParameterList newParams = new ParameterList(false);
        Map nsps = WSClientGenUtil.processWsdlForNamespaces(def);
        for (Iterator iterator = nsps.entrySet().iterator(); iterator.hasNext();) {
          Map.Entry entry = (Map.Entry) iterator.next();
          String prefix = (String) entry.getKey();
          String assocNamespaceURI = (String) entry.getValue();

          boolean found = false;
          String[] keyArray = nspl.getKeyArray();
          for (int i = 0; i < keyArray.length; i++) {
            String s = keyArray[i];
            // A namespace the caller already mapped keeps its package. Only unmapped namespaces
            // get a generated one.
            if (s.equals(assocNamespaceURI)) {
              found = true;
              break;
            }
          }
          if (!found) {
            // Generated package: for example defaultPkgName "com.acme." with name "svc" and prefix
            // "a3" gives "com.acme.svc.a3".
            StringBuilder value = new StringBuilder(defaultPkgName + name);
            if (prefix != null && prefix.length() > 0) {
              value.append(".").append(prefix);
            }
            newParams.addParameter(new Parameter(assocNamespaceURI, value.toString()));
          }
        }
        // New entries are collected first and added at the end, so a failure inside the loop adds
        // none of them.
        nspl.addAll(newParams);
      }
      catch (Exception ex) {
        log.error("Unable to add auto-populatd namespace mapping", ex);
      }
    }

    return nspl;
  }

}

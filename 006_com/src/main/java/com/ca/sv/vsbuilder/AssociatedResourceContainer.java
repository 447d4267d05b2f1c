package com.ca.sv.vsbuilder;

import java.util.Map;

/**
 * Defines a contract for file-backed Builder Traffic Handlers to be associated with additional resources in the Virtual Service.
 */
public interface AssociatedResourceContainer {

  /**
   * Get a collection of all resources which are associated with the Traffic Handler.
   * @return A map of resource identifiers (key) to file locations (value)
   */
  Map<String, String> getAssociatedResources();

  /**
   * Add an additional resource to the Traffic Handler (such as a schema for use by a Data Protocol Handler).
   * @param id The identifier by which the resource will be referred to.
   * @param filename The absolute filename of the file to add.
   */
  void addAssociatedResource(final String id, final String filename);
}

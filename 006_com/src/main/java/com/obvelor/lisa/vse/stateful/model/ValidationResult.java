/*
 * Validation outcomes, each with a display name looked up from module resources when the enum
 * loads.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.vse.ModuleVSE;

public enum ValidationResult {
  /**
   * NONE is the default TrackedSession uses for no result.
   */
  NONE(
      ModuleVSE.resources.get("vse.validation.result.none")),
  MATCH(
      ModuleVSE.resources.get("vse.validation.result.match")),
  BODY_MISMATCH(
      ModuleVSE.resources.get("vse.validation.result.body.mismatch")),
  NAVIGATION_MISMATCH(
      ModuleVSE.resources.get("vse.validation.result.navigation.mismatch"));

  ValidationResult(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  private String name;
}

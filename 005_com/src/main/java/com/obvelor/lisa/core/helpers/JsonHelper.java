package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;

import org.json.JSONObject;

/**
 * Module helper for JSON comparison; diffJson gives the differences between a base and a current
 * object as text.
 */
public interface JsonHelper extends ModuleHelper {

  /** Compare two JSONObject and return a diff in string format. */
  String diffJson(JSONObject base, JSONObject current);


}

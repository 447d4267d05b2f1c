/*
 * A build session that carries the inputs for generating a baseline test: steps, custom headers,
 * template, a magic-date switch, encoded HTTP authorization and an operation flag. The frame-based
 * constructor copies the selected request's "accept" header into the custom headers. Map getters
 * substitute one shared empty map for null fields.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaselineBuildSession extends BuildSession {

  /**
   * Collections.emptyMap is immutable, so callers that get this map from a getter cannot put into
   * it.
   */
  private static final Map<String,String> EMPTY_MAP = Collections.emptyMap();
  private Map<String,String> customHeaders;
  private String testTemplate;
  private Map<String,String> testSteps;
  private Map<String, String> selectedRequestHeaders;
  private boolean applyMagicDates;
  private String httpAuthorizationEnc;
  private long operationFlag;
  
  /**
   * Each flag is a distinct power of two, so combinations such as 2|8 = 10 fit in operationFlag
   * and can be tested with a bitwise AND.
   */
  public static final long BASELINE_FLAG_BASE = 1L;
  public static final long BASELINE_FLAG_PARAMETERIZE_MATCH_VALUE = 2L;
  public static final long BASELINE_FLAG_PARAMETERIZE_MATCH_KEY_VALUE = 4L;
  public static final long BASELINE_FLAG_ASSERTION_FAIL_NODE = 8L;
  public static final long BASELINE_FLAG_ASSERTION_CONTINUE_NODE = 16L;
  public static final long BASELINE_FLAG_ASSERTION_CONTINUE_QUITE_NODE = 32L;
  
  /**
   * selectedFrame must be non-null, because its state is parsed here. The request headers are read
   * from the "RequestHeaders" state as Name/Value pairs. A value under the exact key "accept" is
   * put into a new LinkedHashMap when none was passed; otherwise it goes into the caller's own
   * map, replacing any "accept" entry already there.
   */
  public BaselineBuildSession(String pfiPath, TransactionFrame selectedFrame, LinkedHashMap<String,String> testSteps, Map<String,String> customHeaders, String testTemplate, boolean applyMagicDates, String httpAuthorizationEnc, long operationFlag) {
    super(pfiPath, selectedFrame);
    this.testTemplate = testTemplate;
    this.testSteps = testSteps;    
    // If we have "accept" header present in selected request, we copy it into the custom headers
    selectedRequestHeaders  = XMLUtils.parseState(selectedFrame.getState(), "RequestHeaders", "Name", "Value");
    String acceptVal = null;
    if (selectedRequestHeaders != null)
      acceptVal = selectedRequestHeaders.get("accept");
    if (acceptVal != null){
      if (customHeaders == null)
        customHeaders = new java.util.LinkedHashMap<String,String>();
      customHeaders.put("accept", acceptVal);
    }
    this.customHeaders = customHeaders;
    this.applyMagicDates = applyMagicDates;
    this.operationFlag = operationFlag;
    this.httpAuthorizationEnc = httpAuthorizationEnc;
  }

  /**
   * Without a selected frame no request headers are parsed, so getSelectedRequestHeaders returns
   * the empty map and no "accept" header is copied.
   */
  public BaselineBuildSession(String pfiPath, LinkedHashMap<String,String> testSteps, Map<String,String> customHeaders, String testTemplate, boolean applyMagicDates, String httpAuthorizationEnc, long operationFlag) {
    super(pfiPath);
    this.testTemplate = testTemplate;
    this.testSteps = testSteps;
    this.customHeaders = customHeaders;
    this.applyMagicDates = applyMagicDates;
    this.operationFlag = operationFlag;
    this.httpAuthorizationEnc = httpAuthorizationEnc;
  }
  
  public Map<String,String> getCustomHeaders() {
    return customHeaders == null ? EMPTY_MAP : customHeaders;
  }
  
  public Map<String, String> getSelectedRequestHeaders() {
    return selectedRequestHeaders == null ? EMPTY_MAP : selectedRequestHeaders;
  }

  public String getTestTemplate() {
    return testTemplate;
  }
  
  public Map<String,String> getTestSteps() {
    return testSteps == null ? EMPTY_MAP : testSteps;
  }

  /**
   * Sets the list of steps to be validated and parameterized.
   * @param testSteps
   */
  public void setTestSteps(LinkedHashMap<String, String> testSteps) {
    this.testSteps = testSteps;
  }

  /**
   * Signals whether "magic" dates should be converted to timestamps.
   * 
   * @return boolean to signal whether "magic" dates should be converted to timestamps
   */
  public boolean isApplyMagicDates() {
    return applyMagicDates;    
  }

  public long getOperationFlag() {
    return operationFlag;
  }


  /**
   * Sets the flag signaling the selected baseline operation
   * @param operationFlag
   */
  public void setOperationFlag(int operationFlag) {
    this.operationFlag = operationFlag;
  }
  
  public String getHttpAuthorizationEnc(){
    return httpAuthorizationEnc;
  }
  
  public void sethttpAuthorizationEnc(String httpAuthorizationEnc){
    this.httpAuthorizationEnc = httpAuthorizationEnc;
  }
  
  /**
   * True only for a non-null, non-empty template.
   */
  public boolean isTestTemplateAttached(){
      return (testTemplate != null && (testTemplate.length() > 0));
  }
}

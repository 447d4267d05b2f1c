/*
 * Holds five transport-protocol options as strings keyed by name, with every default "false"
 * except the export file, which takes the inherited NULL_DEFAULT. Each option has a reset to its
 * default, a get and set of the raw unparsed string, and a parsed getter that resolves the value
 * against a TestExec. Only the all-stateless setter has a side effect: it can make an attached
 * LineJudge reset its lines. The judge is attached by package-private code and may be absent.
 */
package com.obvelor.lisa.vse.stateful.protocol;

import com.google.common.collect.ImmutableMap;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.common.LisaComponentConfig;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.util.Map;

public class TransportProtocolConfiguration extends LisaComponentConfig {
  @NonNls
  public static final String ALL_ARE_STATELESS = "allAreStateless";
  @NonNls
  private static final String AS_OBJECT = "asObject";
  @NonNls
  private static final String DESENSITIZE = "desensitize";
  @NonNls
  public static final String DUP_TXN = "duptxns";
  @NonNls
  private static final String EXPORT_FILE = "exportFile";

  /**
   * Base defaults for every instance; subclasses add their own through the map constructor.
   */
  private static final ImmutableMap<String, String> defaults = ImmutableMap
      .<String, String>builder()
      .put(ALL_ARE_STATELESS, "false")
      .put(AS_OBJECT, "false")
      .put(DESENSITIZE, "false")
      .put(DUP_TXN, "false")
      .put(EXPORT_FILE, NULL_DEFAULT)
      .build();

  /**
   * Stays null until setLineJudge is called, so the reset in setAllAreStatelessUnparsed is skipped
   * before then.
   */
  private LineJudge lineJudge;

  @NonNls
  public TransportProtocolConfiguration() {
    super(defaults);
  }

  public TransportProtocolConfiguration(Map<String, String> addlDefaults) {
    // Guava's builder rejects duplicate keys when it builds, so addlDefaults must not repeat any
    // of the five keys here.
    super(ImmutableMap.<String, String>builder().putAll(defaults).putAll(addlDefaults).build());
  }

  public void resetAllAreStateless() {
    setDefault(ALL_ARE_STATELESS);
  }

  public void resetAsObject() {
    setDefault(AS_OBJECT);
  }

  public void resetDesensitize() {
    setDefault(DESENSITIZE);
  }

  public void resetAllowingDupTxns() {
    setDefault(DUP_TXN);
  }

  public void resetExportFile() {
    setDefault(EXPORT_FILE);
  }

  public String getAllAreStatelessUnparsed() {
    return getUnparsed(ALL_ARE_STATELESS);
  }

  public void setAllAreStatelessUnparsed(String allAreStateless) {
    String oldVal = getUnparsed(ALL_ARE_STATELESS);
    putUnparsed(ALL_ARE_STATELESS, allAreStateless);
    // Resets lines when the value changes or the judge asks for it, e.g. "false" to "true" resets,
    // and "false" to "false" resets only if needsReset() is true.
    if(lineJudge != null && (!StrUtil.safeEquals(oldVal, allAreStateless) || lineJudge.needsReset())) {
      lineJudge.resetLines();
    }
  }

  public String getAsObjectUnparsed() {
    return getUnparsed(AS_OBJECT);
  }

  public void setAsObjectUnparsed(String asObject) {
    putUnparsed(AS_OBJECT, asObject);
  }

  public String getDesensitizeUnparsed() {
    return getUnparsed(DESENSITIZE);
  }

  public void setDesensitizeUnparsed(String desensitize) {
    putUnparsed(DESENSITIZE, desensitize);
  }

  public String getAllowingDupTxnsUnparsed() {
    return getUnparsed(DUP_TXN);
  }

  public void setAllowingDupTxnsUnparsed(String dupTxns) {
    putUnparsed(DUP_TXN, dupTxns);
  }

  public String getExportFileUnparsed() {
    return getUnparsed(EXPORT_FILE);
  }

  public void setExportFileUnparsed(String exportFile) {
    putUnparsed(EXPORT_FILE, exportFile);
  }

  public boolean getAllAreStatelessParsed(TestExec testExec) {
    return getParsedBoolean(ALL_ARE_STATELESS, testExec);
  }

  public boolean getAsObjectParsed(TestExec testExec) {
    return getParsedBoolean(AS_OBJECT, testExec);
  }

  public boolean getDesensitizeParsed(TestExec testExec) {
    return getParsedBoolean(DESENSITIZE, testExec);
  }

  public boolean getAllowingDupTxnsParsed(TestExec testExec) {
    return getParsedBoolean(DUP_TXN, testExec);
  }

  public String getExportFileParsed(TestExec testExec) {
    return getParsed(EXPORT_FILE, testExec);
  }

  void setLineJudge(LineJudge lineJudge) {
    this.lineJudge = lineJudge;
  }
}

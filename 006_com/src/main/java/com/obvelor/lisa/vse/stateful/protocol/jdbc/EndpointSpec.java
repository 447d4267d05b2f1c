/*
 * Holds one endpoint: a host and a base and max port kept as text, which may contain TestExec
 * state references; the numeric rules apply only when neither port holds state. Setters trim, fill
 * in defaults and keep max at or above base. isEditorValid reports the first problem, overlaps
 * compares ranges on the same host, and the resolve methods evaluate the text against a TestExec.
 * Each spec owns a Status that tracks connected endpoints in a BitSet and renders a
 * "[connected/total]" string prefixed by an error or a message.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.util.BitSet;

final class EndpointSpec {
  private String host;
  private String basePort;
  private String maxPort;
  private Status status;

  /**
   * No host and the single-port range 2999–2999.
   */
  EndpointSpec() { this(null, "2999", "2999"); }

  EndpointSpec(String theHost, String theBasePort, String theMaxPort) {
    host = theHost;
    basePort = theBasePort;
    maxPort = theMaxPort;
    status = new Status(this);
  }

  String getHost() { return host; }
  void setHost(String theHost) { host = StrUtil.isEmpty(theHost) ? null : theHost.trim(); }

  String getBasePort() { return basePort; }
  void setBasePort(String thePort) {
    basePort = StrUtil.isEmpty(thePort) ? "2999" : thePort.trim();
    adjustAsNecessary();
  }

  /**
   * Raises max to base when both parse and max is lower: base 3005 with max 3000 gives max 3005.
   * Text that does not parse is left alone for isEditorValid to report.
   */
  private void adjustAsNecessary() {
    if (TestExec.hasState(basePort) || TestExec.hasState(maxPort)) return;
    try {
      int i = Integer.parseInt(basePort);
      int j = Integer.parseInt(maxPort);
      if (j < i) maxPort = basePort;
    } catch (NumberFormatException nfe) { }
  }

  String getMaxPort() { return maxPort; }
  void setMaxPort(String thePort) {
    // An empty max copies base, which makes a single-port range.
    maxPort = StrUtil.isEmpty(thePort) ? basePort : thePort.trim();
    adjustAsNecessary();
  }

  /**
   * Checks run in a fixed order and stop at the first failure: host, base port, max port, then
   * range. The parses cannot fail, because both ports already passed validate and contain no
   * state.
   */
  String isEditorValid() {
    String l_msg = null;
    if (StrUtil.isEmpty(host)) {
      l_msg = ModuleLegacy.resources.get("vse.jdbc.endpoints.missing.host");
      return l_msg;
    }
    l_msg = validate(basePort, "vse.jdbc.endpoints.bad.base.port");
    if (l_msg == null) l_msg = validate(maxPort, "vse.jdbc.endpoints.bad.max.port");
    if (l_msg == null && !TestExec.hasState(basePort) && !TestExec.hasState(maxPort)) {
      int iBasePort = Integer.parseInt(basePort);
      int iMaxPort = Integer.parseInt(maxPort);
      if (iMaxPort < iBasePort) l_msg = ModuleLegacy.resources.get("vse.jdbc.endpoints.bad.port.range");
    }
    return l_msg;
  }

  private String validate(String thePort, String theResourcesKey) {
    if (!TestExec.hasState(thePort)) {
      try {
        int i = Integer.parseInt(thePort);
        // The accepted range is 1024 to 65535 inclusive. Text that holds state is not checked.
        if (i < 1024 || i > 65535) return ModuleLegacy.resources.get(theResourcesKey);
      }
      catch (NumberFormatException nfe) { return ModuleLegacy.resources.get(theResourcesKey); }
    }
    return null;
  }

  /**
   * Returns false when either spec lacks a host or has a state port. Hosts must match exactly. The
   * four tests together detect any shared port between the closed ranges: 3000–3005 and 3005–3010
   * overlap at 3005.
   */
  boolean overlaps(EndpointSpec theOther) {
    if (host == null || TestExec.hasState(basePort) || TestExec.hasState(maxPort)) return false;
    if (theOther.host == null || TestExec.hasState(theOther.basePort) || TestExec.hasState(theOther.maxPort)) return false;
    if (!host.equals(theOther.host)) return false;
    int thisLowPort = Integer.parseInt(basePort);
    int thisHighPort = Integer.parseInt(maxPort);
    int hisLowPort = Integer.parseInt(theOther.basePort);
    int hisHighPort = Integer.parseInt(theOther.maxPort);
    return ((hisLowPort >= thisLowPort && hisLowPort <= thisHighPort) ||
            (hisHighPort >= thisLowPort && hisHighPort <= thisHighPort) ||
            (thisLowPort >= hisLowPort && thisLowPort <= hisHighPort) ||
            (thisHighPort >= hisLowPort && thisHighPort <= hisHighPort));
  }

  String resolveHost(TestExec theTestExec) { return theTestExec.parseInState(host); }
  /**
   * The resolved text is passed to safeIntValue with -1 as the fallback.
   */
  int resolveBasePort(TestExec theTestExec) { return StrUtil.safeIntValue(theTestExec.parseInState(basePort), -1); }
  int resolveMaxPort(TestExec theTestExec) { return StrUtil.safeIntValue(theTestExec.parseInState(maxPort), -1); }

  Status getStatus() { return status; }

  static final class Status {
    private EndpointSpec spec;
    private int endpoints;
    /**
     * Bits are set by connected and cleared by unconnected.
     */
    private BitSet connected; // indicates which index, into table of endpoints, has a connection
    private String message;
    private String error;

    Status(EndpointSpec endpointSpec) {
      spec = endpointSpec;
      endpoints = 0;
      connected = new BitSet();
      error = null;
    }

    /**
     * Starts a new count of endpoints and clears the connected bits, the message and the error.
     */
    void reset(int theEndpoints) {
      endpoints = theEndpoints;
      connected = new BitSet(theEndpoints);
      message = null;
      error = null;
    }

    void setMessage(String theMessage) { message = theMessage; }
    void setError(String theError) { error = theError; }
    void connected(int theIndex) { connected.set(theIndex); }
    void unconnected(int theIndex) { connected.clear(theIndex); }
    /**
     * With zero endpoints and no bits set, both this and isAllUnconnected return true.
     */
    boolean isAllConnected() { return connected.cardinality() == endpoints; }
    boolean isAllUnconnected() { return connected.isEmpty(); }

    void getConnectionsString(StringBuilder l_sb) {
      // Before any reset the total is unknown, so "[?/?]" is shown.
      if (endpoints == 0) l_sb.append("[?/?]");
      else l_sb.append('[').append(connected.cardinality()).append('/').append(endpoints).append(']');
    }

    /**
     * An error takes the place of the message. The message "Listening" with 2 of 3 connected gives
     * "Listening [2/3]".
     */
    @Override
    public String toString() {
      StringBuilder l_sb = new StringBuilder();
      getConnectionsString(l_sb);
      if (error == null) {
        if (message != null) {
          l_sb.insert(0, ' ');
          l_sb.insert(0, message);
        }
      } else {
        l_sb.insert(0, ' ');
        l_sb.insert(0, error);
      }
      return l_sb.toString();
    }
  }
}

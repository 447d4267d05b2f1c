package com.obvelor.lisa.gui.quickstart;

/**
 * Constants shared by the HTTP Web Service virtual service model form classes.
 */
public interface NewHTTPWSModelPanelConstants {

  /**
   * The lowest valid port number.
   */
  int MIN_PORT_NUMBER = 1;

  /**
   * The maximum port number.
   */
  int MAX_PORT_NUMBER = 65535;

  /**
   * The constant corresponding to the HTTP default port and the http protocol
   * scheme.
   */
  int DEFAULT_HTTP_PORT = 80;

  /**
   * The constant corresponding to the HTTPS default port and the https protocol
   * scheme.
   */
  int DEFAULT_HTTPS_PORT = 443;

  /**
   * Compared with the start of a target URL followed by "://", so it must stay lower case.
   */
  String PROTOCOL_HTTP = "http";

  /**
   * Checked as a prefix of the target URL to choose SSL and the default port 443.
   */
  String PROTOCOL_HTTPS = "https";

}

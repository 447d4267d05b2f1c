package com.obvelor.lisa.gui.quickstart;

/**
 * The logical/state model of the {@link NewHTTPWSVSModelPanelView} form.
 */
public class NewHTTPWSVSModelPanelState {

  /**
   * The local listen port.
   */
  private int listenOn = 0;

  /**
   * The target host.
   */
  private String targetHost = "";

  /**
   * The target port.
   */
  private int targetPort = 0;

  /**
   * The URL of the recorded Web Service.
   */
  private String targetUrl = "";

  /**
   * Should SSL be used for recording.
   */
  private boolean useSsl = false;

  /**
   * The Virtual Service Model name.
   */
  private String vsmFileName = "";

  /**
   * The VSI file name to be created.
   */
  private String vsiFileName = "";

  /**
   * @return the listenOn
   */
  public int getListenOn() {
    // Starts at 0, which validateModel rejects until a port in 1..65535 is entered.
    return this.listenOn;
  }

  /**
   * @param listenOn
   *          the listenOn to set
   */
  public void setListenOn(int listenOn) {
    this.listenOn = listenOn;
  }

  /**
   * @return the targetHost
   */
  public String getTargetHost() {
    // Empty by default; an empty host and an empty URL together fail validation.
    return this.targetHost;
  }

  /**
   * @param targetHost
   *          the targetHost to set
   */
  public void setTargetHost(String targetHost) {
    this.targetHost = targetHost;
  }

  /**
   * @return the targetPort
   */
  public int getTargetPort() {
    // Values outside 1..65535 make the controller fall back to the URL port or the protocol
    // default.
    return this.targetPort;
  }

  /**
   * @param targetPort
   *          the targetPort to set
   */
  public void setTargetPort(int targetPort) {
    this.targetPort = targetPort;
  }

  /**
   * @return the targetUrl
   */
  public String getTargetUrl() {
    // A non-empty value here overrides the host, SSL flag and, when no explicit port is given, the
    // port.
    return this.targetUrl;
  }

  /**
   * @param targetUrl
   *          the targetUrl to set
   */
  public void setTargetUrl(String targetUrl) {
    this.targetUrl = targetUrl;
  }

  /**
   * @return the useSsl
   */
  public boolean isUseSsl() {
    // Ignored by the controller whenever a target URL is present.
    return this.useSsl;
  }

  /**
   * @param useSsl
   *          the useSsl to set
   */
  public void setUseSsl(boolean useSsl) {
    this.useSsl = useSsl;
  }

  /**
   * @return the vsmFileName
   */
  public String getVsmFileName() {
    // Passed unchanged to the recording session as the model file name.
    return this.vsmFileName;
  }

  /**
   * @param vsmFileName
   *          the vsmFileName to set
   */
  public void setVsmFileName(String vsmFileName) {
    this.vsmFileName = vsmFileName;
  }

  /**
   * @return the vsiFileName
   */
  public String getVsiFileName() {
    // Set by the panel before validation and again before execution; a null value fails
    // validation.
    return this.vsiFileName;
  }

  /**
   * @param vsiFileName
   *          the vsiFileName to set
   */
  public void setVsiFileName(String vsiFileName) {
    this.vsiFileName = vsiFileName;
  }

}

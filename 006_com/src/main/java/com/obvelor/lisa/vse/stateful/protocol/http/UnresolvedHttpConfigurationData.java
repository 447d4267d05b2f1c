package com.obvelor.lisa.vse.stateful.protocol.http;

/**
 * Holds onto the raw configuration data for an HTTP virtual service. These are
 * unresolved and may take the form of string-references (e.g. "${foo-bar}").
 */
public class UnresolvedHttpConfigurationData {

    /**
     * Resolving each of these string fields is left to the code that reads them; none of them is
     * checked or parsed here.
     */
    private String keystoreFile;
    private String keystorePassword;
    private String listenPort;
    private String targetHost;
    private String targetPort;
    private String useGateway;
    /**
     * Boolean flags cannot hold references, so they are already in their final form.
     */
    private boolean useSSLToClient;
    private boolean useSSLToServer;
    
    /**
     * Get the keystoreFile. May contain unresolved references such as ${foo-bar}.
     */
    public String getKeystoreFile() {
        return keystoreFile;
    }

    /**
     * Get the keystorePassword. May contain unresolved references such as ${foo-bar}.
     */
    public String getKeystorePassword() {
        return keystorePassword;
    }

    /**
     * Get the listenPort. May contain unresolved references such as ${foo-bar}.
     */
    public String getListenPort() {
        return listenPort;
    }

    /**
     * Get the targetHost. May contain unresolved references such as ${foo-bar}.
     */
    public String getTargetHost() {
        return targetHost;
    }

    /**
     * Get the targetPort. May contain unresolved references such as ${foo-bar}.
     */
    public String getTargetPort() {
        return targetPort;
    }

    /**
     * Get the useGateway. May contain unresolved references such as ${foo-bar}.
     */
    public String getUseGateway() {
        return useGateway;
    }

    /**
     * Get the useSSLToClient.
     */
    public boolean isUseSSLToClient() {
        return useSSLToClient;
    }

    /**
     * Get the useSSLToServer.
     */
    public boolean isUseSSLToServer() {
        return useSSLToServer;
    }

    /**
     * Set the keystoreFile. May contain unresolved references such as ${foo-bar}.
     */
    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    /**
     * Set the keystorePassword. May contain unresolved references such as ${foo-bar}.
     */
    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    /**
     * Set the listenPort. May contain unresolved references such as ${foo-bar}.
     */
    public void setListenPort(String listenPort) {
        this.listenPort = listenPort;
    }

    /**
     * Set the targetHost. May contain unresolved references such as ${foo-bar}.
     */
    public void setTargetHost(String targetHost) {
        this.targetHost = targetHost;
    }

    /**
     * Set the targetPort. May contain unresolved references such as ${foo-bar}.
     */
    public void setTargetPort(String targetPort) {
        this.targetPort = targetPort;
    }

    /**
     * Set the useGateway. May contain unresolved references such as ${foo-bar}.
     */
    public void setUseGateway(String useGateway) {
        this.useGateway = useGateway;
    }

    /**
     * Set the useSSLToClient.
     */
    public void setUseSSLToClient(boolean useSSLToClient) {
        this.useSSLToClient = useSSLToClient;
    }

    /**
     * Set the useSSLToServer.
     */
    public void setUseSSLToServer(boolean useSSLToServer) {
        this.useSSLToServer = useSSLToServer;
    }
}

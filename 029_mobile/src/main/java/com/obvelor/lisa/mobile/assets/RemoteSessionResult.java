package com.obvelor.lisa.mobile.assets;

/**
 * The outcome of starting a session on a remote mobile host: the result code ("OK", the value of
 * RestClient.OK, until an error is set), an error message, the session id, the path of the
 * uploaded app on the remote host and the port of the remote Appium server.
 */
public class RemoteSessionResult {

    private String result = "OK";
    private String errorMessage;
    private String sessionId;
    private String pathOfRemoteApp;
    private int remoteAppiumPort;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPathOfRemoteApp() {
        return pathOfRemoteApp;
    }

    public void setPathOfRemoteApp(String pathOfRemoteApp) {
        this.pathOfRemoteApp = pathOfRemoteApp;
    }

    public int getRemoteAppiumPort() {
        return remoteAppiumPort;
    }

    public void setRemoteAppiumPort(int remoteAppiumPort) {
        this.remoteAppiumPort = remoteAppiumPort;
    }
}

/*
 * Holds the settings needed to reach a Hawk domain in one of two modes, and the constructor used
 * picks the mode. In rv mode it holds service, network and daemon values; in server mode it holds
 * a URL, credentials and SSL parameters. Both constructors go through init, which sets the fields
 * of the unused mode to null and sets rvMode to match. The setters can later change any field
 * without checking the mode, and instances are Serializable.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import com.obvelor.util.ParameterList;

import java.io.Serializable;

public class HawkConnection
        implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -2057827549318217205L;
    private String hawkDomain;
    private String rvService;
    private String rvNetwork;
    private String rvDaemon;
    private String serverURL;
    private String userName;
    private String password;
    private ParameterList sslParameters;
    /**
     * Defaults to true, but every constructor overwrites it through init.
     */
    private boolean rvMode = true;

    public HawkConnection(String hawkDomain, String rvService, String rvNetwork, String rvDaemon) {
        // rv mode: the server URL, user name, password and SSL parameters stay null.
        init(hawkDomain, rvService, rvNetwork, rvDaemon, null, null, null, null, true);
    }

    public HawkConnection(String hawkDomain,
                          String serverURL,
                          String userName,
                          String password,
                          ParameterList sslParameters) {
        // Server mode: the three rv fields stay null and rvMode becomes false.
        init(hawkDomain, null, null, null, serverURL, userName, password, sslParameters, false);
    }

    /**
     * Assigns every field, so a new instance holds only the values of its own mode.
     */
    private void init(String hawkDomain,
                      String rvService,
                      String rvNetwork,
                      String rvDaemon,
                      String serverURL,
                      String userName,
                      String password,
                      ParameterList sslParameters,
                      boolean rvMode) {

        this.rvMode = rvMode;

        this.hawkDomain = hawkDomain;
        this.rvService = rvService;
        this.rvNetwork = rvNetwork;
        this.rvDaemon = rvDaemon;

        this.serverURL = serverURL;
        this.userName = userName;
        this.password = password;
        this.sslParameters = sslParameters;
    }

    public String getHawkDomain() {
        return hawkDomain;
    }

    public void setHawkDomain(String hawkDomain) {
        this.hawkDomain = hawkDomain;
    }

    public String getRvService() {
        return rvService;
    }

    public void setRvService(String rvService) {
        this.rvService = rvService;
    }

    public String getRvNetwork() {
        return rvNetwork;
    }

    public void setRvNetwork(String rvNetwork) {
        this.rvNetwork = rvNetwork;
    }

    public String getRvDaemon() {
        return rvDaemon;
    }

    public void setRvDaemon(String rvDaemon) {
        this.rvDaemon = rvDaemon;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ParameterList getSslParameters() {
        return sslParameters;
    }

    public void setSslParameters(ParameterList sslParameters) {
        this.sslParameters = sslParameters;
    }

    public boolean isRvMode() {
        return rvMode;
    }

    /**
     * Switching the mode changes no other field, so the fields of the newly chosen mode may still
     * be null.
     */
    public void setRvMode(boolean rvMode) {
        this.rvMode = rvMode;
    }
}

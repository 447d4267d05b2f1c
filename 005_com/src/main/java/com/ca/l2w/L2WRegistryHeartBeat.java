package com.ca.l2w;

import com.ca.devtest.util.retrofit.SelfSigningClientBuilder;
import com.ca.l2w.gui.VSEClient;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.UserL2W;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.squareup.okhttp.OkHttpClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

/**
 * This class pings the service registry to figure out if it is alive or not.
 * <p/>
 * Attaches property change events so any calling code can perform things depending on what is the registry last
 * status.
 * <p/>
 */
public class L2WRegistryHeartBeat implements PulseCallback {

  private static final Logger LOGGER = LoggerFactory.getLogger(L2WRegistryHeartBeat.class);

    private static final String X_SECURITY_TOKEN = "X-Security-Token";
    private static final String SLASH_SUFFIX = "/";

  // property change listener support classes
  private EventListenerList eventListenerList = new EventListenerList();
  // status constants
  public static final String REGISTRY_IS_ALIVE = "REGISTRY_IS_ALIVE";
  public static final String REGISTRY_IS_NOT_ALIVE = "REGISTRY_IS_NOT_ALIVE";
  public static final String REGISTRY_IS_DISCONECTED = "REGISTRY_IS_DISCONECTED";
  private  String lastState = REGISTRY_IS_DISCONECTED;
  public static final String REFRESH_VSES = "REFRESH_VSES";
  private  String registryURL = null;
  private  Set<String> currentVseNames = null;
  private Map<String, String> vses = null;
  /**
   * Instance of L2WRegistryHeartBeat
   */
  private static L2WRegistryHeartBeat instance = null;

  /**
   * Returns instance of L2WRegistryHeartBeat
   * @return instance
   */
  public static L2WRegistryHeartBeat retrieveInstance() {
    if (instance == null ) {
      instance = new L2WRegistryHeartBeat();
    }

    return instance;
  }


  protected L2WRegistryHeartBeat() {
    init();
  }


    public Set<String> getCurrentVseNames() {
        return currentVseNames;
    }

    public void setCurrentVseNames(Set<String> currentVseNames) {
        this.currentVseNames = currentVseNames;
    }

    public Map<String, String> getVses() {
        return vses;
    }

    public void setVses(Map<String, String> vses) {
        this.vses = vses;
    }

    private void init() {
    Pulse.addObject(this, StrUtil.safeIntValue(Environment.getProperty("lisa.defaultRegistry.pulseInterval"), 30));
  }

  public void stop() {
    registryURL = null;
    executeFirePropertyChangeIfNeeded(REGISTRY_IS_DISCONECTED);
      resetRetrofitBean();
  }
  public Map<String,String> retrieveVSEList(){
      vses = new HashMap<>();
      boolean firePC = false;
      try {
          if (this.registryURL != null && REGISTRY_IS_ALIVE.equalsIgnoreCase(lastState)) {
                VSEClient vseClient = new VSEClient(this.registryURL);
                vses=vseClient.getVSEs();
          }
          if (currentVseNames == null || !vses.keySet().equals(currentVseNames)){
              setCurrentVseNames(vses.keySet());
              firePC = true;
          }
          if (firePC) {
              firePropertyChange(LisaSecurityManager.class, "state", lastState, REFRESH_VSES);
          }
        } catch (Exception e1) {
            LOGGER.error("Exception while retrieving VSE's ",e1);
        }
      return vses;
  }

  public void start(String registryURL) {
        // assign our new registry URL
        this.registryURL = registryURL;
        createRetrofitBean(this.registryURL);
        executeFirePropertyChangeIfNeeded(REGISTRY_IS_ALIVE);
        this.currentVseNames = null;
        setVses(retrieveVSEList());
  }
   /**
     * Executes a firePropertyChange when the new state is different from the previous one.
     * @param newState the new state to fire the event to.
     */
    private void executeFirePropertyChangeIfNeeded(String newState) {
        synchronized (this) {
            if (!newState.equalsIgnoreCase(lastState)) {
                firePropertyChange(LisaSecurityManager.class, "state", lastState,
                                   newState);
            }

            lastState = newState;
        }
    }

/**
   * Here to allow someone to register a property change listener on this class, registers the property change
   * listener.
   *
   * @param propertyChangeListener registry state change listener
   * @return a registry state change listener
   */
  public PropertyChangeListener addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
    eventListenerList.add(PropertyChangeListener.class, propertyChangeListener);
    return propertyChangeListener;
  }

  /**
   * Removes an existing registry state change listener
   *
   * @param propertyChangeListener the registry state change listener
   */
  public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
    eventListenerList.remove(PropertyChangeListener.class, propertyChangeListener);
  }

    /**
     * Fires the property change event to all registered listeners
     * @param source propertyChange Source
     * @param propertyName propertyName
     * @param oldValue oldValue
     * @param newValue new Value
     */
    private void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue) {
        PropertyChangeEvent propertyChangeEvent = null;
        Object[] listenerList = eventListenerList.getListenerList();

        for (int i = listenerList.length - 2; i >= 0; i -= 2) {
            if (listenerList[i] == PropertyChangeListener.class) {
                if (propertyChangeEvent == null) {
                    propertyChangeEvent = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
                }
                ((PropertyChangeListener) listenerList[i + 1]).propertyChange(propertyChangeEvent);
            }
        }
    }

  @Override
  public void pulse() {
    if (this.registryURL != null && !this.registryURL.trim().isEmpty() && heartBeatService != null) {
      // ping the user session on the registry to check it is still alive
      if (isRegistryUserSessionValid()) {
        executeFirePropertyChangeIfNeeded(REGISTRY_IS_ALIVE);
          setVses(retrieveVSEList());
      } else {
          executeFirePropertyChangeIfNeeded(REGISTRY_IS_NOT_ALIVE);
      }
    }
  }

  public String getLastState() {
    return lastState;
  }

    /**
     * Check if the current user session is still valide in the registry
     * @return true when the registry answers the session ping with status 200
     */
    public boolean isRegistryUserSessionValid() {
        String securityToken = null;
        User user = LisaSecurityManager.getCurrentLocalUser();
        if (user instanceof UserL2W) {
            securityToken = ((UserL2W) user).getSecurityToken();
            try {
                Response response = heartBeatService.pingUserSession(securityToken, "");
                if ( 200 != response.getStatus()) {
                    return false;
                }
                return true;
            } catch (Exception ex) {
              LOGGER.error("Exception when trying to get hearbeat from Registry at: " + registryURL, ex);
              return false;
            }
        }

        return false;
  }

  /****** RETROFIT *****
   *
   */

    /**
     * base URL
     */
    private String baseUrl = null;
    // service
    private L2WRegistryHeartBeatRetrofitBean heartBeatService;
    private void createRetrofitBean(String baseUrl) {
        if (baseUrl.endsWith(SLASH_SUFFIX)) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        OkHttpClient okHttpClient = new SelfSigningClientBuilder().createOkHttpClient();
        final OkClient okClient = new OkClient(okHttpClient);

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(baseUrl).setClient(okClient)
                .setLogLevel(LOGGER.isDebugEnabled() ? RestAdapter.LogLevel.FULL :
                        RestAdapter.LogLevel.NONE)
                .build();

        this.baseUrl = baseUrl;
        heartBeatService = restAdapter.create(L2WRegistryHeartBeatRetrofitBean.class);
    }

    private void resetRetrofitBean() {
        heartBeatService=null;
    }
    interface L2WRegistryHeartBeatRetrofitBean {
        // to check security token
        // ok when 200
        @POST("/api/Dcm/ACL/pingUserSession")
        Response pingUserSession(@Header(X_SECURITY_TOKEN) String securityToken, @Body String user);

    }

  /****** END RETROFIT ********
   *
   */
}

package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.VirtualServiceCoordClient;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.util.MonitoredRemoteObject;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

/**
 * Remote VSE contract; every method can fail with RemoteException because calls may go over RMI.
 */
public interface VirtualServiceEnvironment
  extends
    ServiceManagerSupport, MonitoredRemoteObject, Adaptable
{
  /**
   * Fixed target name, unlike DEF_VSE_NAME, which can be overridden.
   */
  @NonNls static public final String TARGET_NAME = "vse";
  /**
   * Read once when the interface is initialised; without the lisa.vseName property the name is
   * "VSE".
   */
  static public final String DEF_VSE_NAME =
    System.getProperty( "lisa.vseName", "VSE" );

  /**
   * VSE status codes differ from the VirtualService ones: there is no 0, and -1 means unknown. Do
   * not compare these with VirtualService constants.
   */
  public static final int STATUS_UNKNOWN = -1;
  public static final int STATUS_STARTING = 1;
  public static final int STATUS_RUNNING = 2;
  public static final int STATUS_STOPPING = 3;
  
  /**
   * @return The name of this VSE
   * @throws RemoteException
   */
  String getName()
    throws RemoteException;
  
  /**
   * @return the Unix timestamp of when the VSE was started.
   * @throws RemoteException
   */
  long getStartTime()
    throws RemoteException;
  
  /**
   * @return LISA custom version info for tracablity
   * @throws RemoteException
   */
  String getLisaVersion()
    throws RemoteException;
  
  /**
   * @return operating system name (linux|windows|etc)
   * @throws RemoteException
   */
  String getOsName()
    throws RemoteException;
  
  /**
   * @return The version of java launched
   * @throws RemoteException
   */
  String getJavaVersion()
    throws RemoteException;
  
  /**
   * Provides the names of the services held by this virtual service environment
   * @return the set of service names
   * @throws RemoteException
   */
  Set<String> getServiceNames()
    throws RemoteException;
  
  /**
   * Return the Map of all services that this VSE is currently running
   * @return the map of virtual service coordinators.
   * @throws RemoteException
   */
  Map<String,VirtualServiceCoordClient> getServices()
    throws RemoteException;
  
  /**
   * Return the Map of all Virtual Services managed by this VSE
   * @return the map of virtual services.
   * @throws RemoteException
   */
  Map<String,VirtualServiceStatus> getServiceInfo()
    throws RemoteException;
  
  /**
   * Return the complete VirtualService object, lookup based on the Name
   * @return the virtual service object @see VirtualService
   * @throws RemoteException
   */
  VirtualService getService(String vsName)
    throws IllegalArgumentException,
      RemoteException;

  /**
   * Return the ModleArchive for the specified name
   * @return the ModelArchive object
   * @throws RemoteException
   */
  ModelArchive getModelArchive(String vsName)
    throws RemoteException, IllegalArgumentException; 

  /**
   * Called to put a new service into this VSE, from the web gui. Note that this is a throws Exception
   * in order to allow the throwing of the appropriate exceptions during setup based on the type of service
   * @param vsap the archive to add
   * @throws RemoteException
   * @throws Exception
   */
  void addService( ModelArchive vsap )
    throws Exception;

  /**
   * Called to put a new service into this VSE, from the web gui. Note that this is a throws Exception
   * in order to allow the throwing of the appropriate exceptions during setup based on the type of service
   * @param archive the archive to add
   * @throws IllegalArgumentException
   * @throws RemoteException
   * @throws Exception
   */
  void updateService(ModelArchive archive)
    throws IllegalArgumentException,
            RemoteException, Exception;

  /**
   * Removes a virtual service from the VSE based on the name. If there is no service, then nothing should happen
   * @param name the name of the service to delete.
   * @throws IllegalArgumentException
   * @throws RemoteException
   */
  void removeService(String name)
    throws IllegalArgumentException,
      RemoteException;

  /**
   * Starts the service, IF the service is stopped.
   * @param name the name of the service to start
   * @throws IllegalArgumentException
   * @throws IllegalStateException
   * @throws RemoteException
   * @throws Exception
   */
  void startService(String name)
    throws IllegalArgumentException,
      IllegalStateException,
      RemoteException,
      Exception;

  /**
   * Stops the service, IF the service is running.
   * @param name the name of the service to stop
   * @throws IllegalArgumentException
   * @throws IllegalStateException
   * @throws RemoteException
   * @throws Exception
   */
  void stopService(String name)
    throws IllegalArgumentException,
      IllegalStateException,
      RemoteException,
      Exception;

  /**
   * Stops the virtual service environment will will subsequently stop ALL services it holds
   * @throws RemoteException
   */
  void stopEnvironment()
    throws RemoteException;
  
  /**
   * Retrieves the current rolling transaction count.
   * @return the entire transaction count processed so far.
   * @throws RemoteException
   */
  long getRollingTransactionCount()
    throws RemoteException;

  /**
   * Retrieves the lifetime transaction count.
   * @return the lifetime transaction count.
   * @throws RemoteException
   */
  long getLifetimeTransactionCount()
    throws RemoteException;

  /**
   * Sets the execution mode on the specified service
   * @param name the name of the service
   * @param mode the execution mode to set
   * @throws IllegalArgumentException
   * @throws IllegalStateException
   * @throws TestDefException
   * @throws RemoteException
   */
  void setExecutionMode(String name, ExecutionMode mode)
    throws IllegalArgumentException,
      IllegalStateException,
      TestDefException,
      RemoteException;
  
  /**
   * @return the current delete thread cycle period in milliseconds.
   * @throws RemoteException
   */
  public long getDeleteCyclePeriod()
    throws RemoteException;

  /**
   * @return age in miliseconds that a mirrored file will be retained on disk. 
   * @throws RemoteException
   */
  public long getDeleteDataAge()
    throws RemoteException;

  /**
   * Update the delete sweep thread with the appropriate values. Note that if the
   * period == 0, then the sweep thread will be stopped. If period != 0, then
   * the cycle period will be updated. If dataAge is != 0, then the age of data 
   * files to delete will be updated.
   *
   * @param cyclePeriod - the ms of time to wait for each cycle.
   * @param dataAge - the age in miliseconds that a mirrorred file will be retained.
   * @throws RemoteException
   */
  public void configureDeleteSweepThread( long cyclePeriod, long dataAge)
    throws RemoteException;
  
  /**
   * @return the current status of the virtual service environment.
   * @throws RemoteException
   */
  int getStatus()
    throws RemoteException;
  
  /**
   * This method will attempt to check the resource against policy, to ensure that this VSE
   * can actually deploy the resource. Will handle all cases for what kind of resource and use policy
   * to determine if deploy is possible.
   * @param result - the URI to check.
   * @return - <code>true</code> if this resource can be deployed, <code>false</code> otherwise.
   * @throws RemoteException
   */
  public boolean canDeployResource( URI result )
    throws RemoteException;
  
  /**
   * @return a set of all group tags that the VSE understands. This should be able to used on the wire between components.
   * @throws RemoteException
   */
  public Set<String> getGroupTags()
    throws RemoteException;
  
}

/*
 * Keeps an in-memory picture of the projects and environments on a Service Mesh endpoint, turns
 * each environment into a Lab, and launches, scales and kills those labs through the endpoint's
 * REST calls. Setting the server runs a first load and schedules periodic refreshes; each refresh
 * rebuilds the project map with one thread per project link, then builds the lab map with one
 * thread per project, and swaps both in whole. Labs and environments launched here are kept in
 * separate maps and merged back into each rebuilt cache, so a refresh never drops them. killLab is
 * what removes them from those maps.
 */
package com.obvelor.lisa.cloud.serviceMesh;

import com.obvelor.lisa.cloud.DCMMessages;
import com.obvelor.lisa.cloud.ModuleCloud;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.LabKey;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.AutoRefreshObject;
import com.obvelor.util.StrUtil;
import com.servicemesh.agility.api.v1_0.Link;
import com.servicemesh.agility.api.v1_0.Linklist;
import com.servicemesh.agility.api.v1_0.Project;
import com.servicemesh.agility.api.v1_0.Task;
import com.servicemesh.agility.api.v1_0.Topology;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceMeshLabManager {

    /**
     * One logger shared by every instance and by the worker threads started below.
     */
    private static Log log = LogFactory.getLog(ServiceMeshLabManager.class);
    /**
     * A single daemon thread that runs the periodic refresh scheduled in setServer.
     */
    private ScheduledExecutorService labCacheRefreshTaskPool;
    /**
     * Set once by setServer; every GET, PUT and POST in this class goes through it.
     */
    private ServiceMeshEndpoint _server;
    /**
     * Project id to project. loadThyProjects replaces the whole map; between refreshes only
     * putEnvironment and removeEnvironment change its contents.
     */
    protected Map<Integer, ServiceMeshProject> _projectCache = new ConcurrentHashMap<Integer, ServiceMeshProject>();
    /**
     * Lab id to Lab. Each refresh replaces the whole map, and launchNewLab adds entries keyed by
     * the environment id as a string.
     */
    protected HashMap<String, Lab> _labCache = new HashMap<String, Lab>();
    /**
     * Labs launched by this manager, keyed by environment id string. Each refresh copies them over
     * the rebuilt lab cache, so they survive until killLab removes them.
     */
    protected HashMap<String, Lab> _startedLabs = new HashMap<String, Lab>();
    /**
     * Cloned environments keyed by their id. updateCacheWithStartedEnvironments puts them back
     * into each rebuilt project map.
     */
    protected HashMap<Integer, ServiceMeshEnvironment> _startedEnvironments = new HashMap<Integer, ServiceMeshEnvironment>();
    /**
     * Most recent project link list; populateProjectCache reads it right after loadThyProjects
     * sets it.
     */
    private Linklist _projects;
    /**
     * Time budget for a clone task: with the 3-second pause in getNewEnvironmentFromTaskId this
     * allows 100 polls.
     */
    private static final int SECS_TO_WAIT = 300;
    /**
     * Seconds, default 120; a value that is not an integer throws NumberFormatException while the
     * object is being constructed.
     */
    private int labCacheTimeoutSec = Integer.parseInt(
            Environment.getProperty("lisa.dcm.lab.cache.sec", "120"));
    /**
     * Lifetime in milliseconds is labCacheTimeoutSec * 1000, e.g. 120000 with the default;
     * LabCacheRefresher is the factory it calls for a new object.
     */
    protected AutoRefreshObject labCacheRefresher = new AutoRefreshObject(labCacheTimeoutSec * 1000,
            new LabCacheRefresher());
    /**
     * One permit, so only one project load runs at a time.
     */
    protected Semaphore projectCacheSemaphore = new Semaphore(1);
    /**
     * One permit; the refresher only tries it, so a refresh that overlaps a running one returns at
     * once instead of queuing.
     */
    protected Semaphore labCacheSemaphore = new Semaphore(1);

   /**
    * Run by the scheduled task. Whether a rebuild actually happens is left to labCacheRefresher.
    */
   private void refresh() {
        labCacheRefresher.getObject();
    }
   
    /**
     * Matches on project id. A started environment whose project is not in the new map is skipped
     * here but stays in _startedEnvironments for later refreshes.
     */
    private void updateCacheWithStartedEnvironments(Map<Integer, ServiceMeshProject> tmpProjectCache) {
        synchronized(_startedEnvironments) {
         for (ServiceMeshEnvironment env : _startedEnvironments.values()) {
             if (tmpProjectCache.containsKey(env.getProjId())) {
                 tmpProjectCache.get(env.getProjId()).putEnvironment(env);
             }
         }
        }
    }
    
    /**
     * Fetches the project links, builds a new project map off to the side, adds the started
     * environments, then swaps it in. Readers keep using the old map until the swap.
     */
    private void loadThyProjects() {
        try {
            Calendar start = Calendar.getInstance();
            log.info("About to load project list from Service Mesh");
            projectCacheSemaphore.acquire();
            _projects = getProjectLinks();
            // Blocks until every project thread has finished. The result is empty if the fetch of
            // links or the wait fails.
            Map<Integer, ServiceMeshProject> tmpProjectCache = populateProjectCache();
            // update the newly constructed cache with the previously started environments
            updateCacheWithStartedEnvironments(tmpProjectCache);
            // Locks the map object being replaced, not the new one.
            synchronized(_projectCache) {
                _projectCache = tmpProjectCache;
            }

            Calendar end = Calendar.getInstance();
            // Logs the project count and the elapsed time in milliseconds.
            log.info(String.format(ModuleCloud.resources.get(
                    "autogen.cloud.serviceMesh.ServiceMeshLabManager.str.0", new String[0]),
                                   _projectCache.size(),
                                   end.getTimeInMillis() - start.getTimeInMillis()));
        } catch (InterruptedException e) {
            log.error("Error trying to acquire project cache lock. " + e.getMessage(), e);
        } finally {
            projectCacheSemaphore.release();
        }        
    }

    /**
     * The Object it returns is only a placeholder. The real result is the side effect of replacing
     * _projectCache and _labCache.
     */
    class LabCacheRefresher implements AutoRefreshObject.Factory {
        public Object makeObject() {
            if (!labCacheSemaphore.tryAcquire()) {
                return new Object();
            }
            try {
                // Projects must load first because populateLabMap walks _projectCache.
                loadThyProjects();
                Calendar start = Calendar.getInstance();
                log.info("About to load lab list from Service Mesh");
                
                HashMap<String, Lab> tempCache = populateLabMap();
                // launchNewLab adds to _labCache under this same lock. A launch that lands before
                // the swap is copied from _startedLabs, and one that lands after goes straight
                // into the new map, so the new lab is never lost.
                synchronized(_startedLabs) {
                    _labCache =  tempCache;
                    // Started labs overwrite refreshed entries with the same id, e.g. a refreshed
                    // "42" is replaced by the started "42".
                    _labCache.putAll(_startedLabs);
                }
                Calendar end = Calendar.getInstance();
                log.info(String.format(ModuleCloud.resources.get(
                                    "autogen.cloud.serviceMesh.ServiceMeshLabManager.LabCacheRefresher.str.0",
                                    new String[0]),
                                           _labCache.size(),
                                           end.getTimeInMillis() - start.getTimeInMillis()));
            } catch (Exception ex) {
                // Any failure before the swap leaves the previous lab cache in place.
                log.error("Error occurred trying to populate lab cache. " + ex.getMessage(), ex);
            } finally {
                // Released in finally, so a failed refresh does not block every later refresh.
                labCacheSemaphore.release();
            }
            return new Object();
        }
    }

    /**
     * Static, so thread-name numbers stay unique across all instances.
     */
    private static final AtomicInteger count = new AtomicInteger();

    /**
     * The constructor returns only after setServer has made its first refresh request, which may
     * load every project and lab on the calling thread.
     */
    public ServiceMeshLabManager(ServiceMeshEndpoint server) {
        labCacheRefreshTaskPool = Executors.newScheduledThreadPool(1, 
                                                                   new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = Executors.defaultThreadFactory().newThread(r);
                    // Daemon, so the refresh thread never keeps the JVM alive.
                    t.setDaemon(true);
                    t.setName(
                        ModuleCloud.resources
                                             .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.1",
                                                  new Object[]{count.incrementAndGet()}));
                    return t;
                }
            });
        setServer(server);
    }

    /**
     * Starts one thread per project link. Each thread builds a ServiceMeshProject, and failed
     * links are logged and left out of the result. Any exception outside the threads, including an
     * interrupted wait, produces an empty map.
     */
    private Map<Integer, ServiceMeshProject> populateProjectCache() {
        final HashMap<Integer, ServiceMeshProject> localProjects = new HashMap<Integer, ServiceMeshProject>();
        try {
            // The latch is sized to the link count and every thread counts down in finally. With
            // zero links the wait returns at once with an empty map.
            final CountDownLatch latch = new CountDownLatch(_projects.getLinks().size());
            for (final Link link : _projects.getLinks()) {
                // Captures the manager so each project can call back into it, e.g. through
                // getObjectFromLink.
                final ServiceMeshLabManager me = this;
                Thread projThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ServiceMeshProject p = new ServiceMeshProject(me, link);
                            // The HashMap is not thread-safe, so puts are serialized. If two links
                            // share a project id, the last thread to finish wins.
                            synchronized (localProjects) {
                                localProjects.put(p.getProject().getId(), p);
                            }
                        } catch (Exception ex) {
                            log.error("Project with link: " + link.getHref() + " is invalid. " + ex.getMessage(),
                                      ex);
                        } finally {
                            latch.countDown();
                        }
                    }
                });
                projThread.setName(
                    ModuleCloud.resources
                                         .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.2",
                                              new String[]{link.getName()}));
                projThread.start();
            }
            // Waits for all threads, whether they succeeded or failed.
            latch.await();
            return localProjects;
        } catch (Exception ex) {
            log.error("Something happened while populating project cache.  Message:" + ex.getMessage(),
                      ex);
        }
        return new HashMap<Integer, ServiceMeshProject>();
    }

    /**
     * Starts one thread per cached project and builds a Lab for each of its environments with
     * provider prefix "AGL", keyed by lab id. An exception stops the remaining environments of
     * that project only.
     */
    private HashMap<String, Lab> populateLabMap() {
        final HashMap<String, Lab> labs = new HashMap<String, Lab>();
        // The latch is sized from the current project map, the same one the loop walks.
        final CountDownLatch latch = new CountDownLatch(_projectCache.values().size());
        for (final ServiceMeshProject proj : _projectCache.values()) {
            Thread projThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        log.debug(
                            String.format(ModuleCloud.resources
                                                   .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.3",
                                                        new String[0]),
                                          proj.getName(),
                                          String.valueOf(proj.getEnvironments().size())));
                        for (ServiceMeshEnvironment env : proj.getEnvironments()) {
                            log.debug(
                                String.format(ModuleCloud.resources
                                                       .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.4",
                                                            new String[0]),
                                              env.getName()));
                            Lab aLab = env.buildDCMLab();
                            aLab.setProviderPrefix("AGL");
                            // All project threads share this map, so each put locks it.
                            synchronized (labs) {
                                labs.put(aLab.getId(), aLab);
                            }
                        }
                    } catch (Exception ex) {
                        log.error(
                            "There was an error processing the project's environment. Error:" +
                            ex.getMessage(),
                            ex);
                    } finally {
                        log.debug(
                            String.format(ModuleCloud.resources
                                                   .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.5",
                                                        new String[0]),
                                          proj.getName()));
                        // Counting down in finally means a failing project cannot hang the wait
                        // below.
                        latch.countDown();
                    }
                }
            });
            projThread.setName(
                ModuleCloud.resources
                                     .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.6",
                                          new String[]{proj.getName()}));
            projThread.start();
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error(
                "There was an waiting for the project countown latch to complete. Error:" +
                e.getMessage(),
                e);
        } catch (Throwable e) {
            // ignored; the labs collected so far are returned
        }
        // After an interrupted wait this may hold only the labs collected so far.
        return labs;
    }

    private Linklist getProjectLinks() {
        // GET "/project"; the result is cast to Linklist.
        return (Linklist)_server.invokeGet("/project", Linklist.class);
    }


    /**
     * Collects template links from fixed orders, then any orders, then manual startups. Each link
     * whose type contains "Topology" is fetched and searched recursively. For example, template A
     * plus topology T holding template B gives [A, B]. A link whose type contains both words is
     * added and also searched.
     */
    public List<Link> getTemplateLinksFromTopologyOrEnvironment(Topology aTopOrEnv) {
        List<Link> templates = new ArrayList<Link>();
        List<Link> topOrEnvs = new ArrayList<Link>();
        topOrEnvs.addAll(aTopOrEnv.getFixedOrders());
        topOrEnvs.addAll(aTopOrEnv.getAnyOrders());
        topOrEnvs.addAll(aTopOrEnv.getManualStartups());
        for (Link link : topOrEnvs) {
            if (link.getType().contains("Template")) {
                templates.add(link);
            }
            if (link.getType().contains("Topology")) {
                Topology aTopology = getObjectFromLink(link, Topology.class);
                templates.addAll(getTemplateLinksFromTopologyOrEnvironment(aTopology));
            }
        }
        return templates;
    }


    /**
     * Guards operations that need the endpoint before they make any REST call.
     */
    private void checkServer() throws LabException {
        if (getServer() == null) {
            throw new LabException(ServiceMeshErrors.SERVER_NOT_SET);
        }
    }

    public ServiceMeshEndpoint getServer() {
        return _server;
    }

    /**
     * The first call wins and later calls return at once. It then makes a first refresh request on
     * the calling thread and schedules refresh after 120 seconds and every 60 seconds from then
     * on.
     */
    private void setServer(ServiceMeshEndpoint server) {
        if (getServer() != null) {
            // ignore this -- already set
            return;
        }
        _server = server;
        log.trace(String.format(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.7",
                                                          new String[0]),
                                _server.getUrl(), 
                                _server.getUserId()));

        
        labCacheRefresher.getObject();
        // The 120/60-second schedule is fixed here and does not read labCacheTimeoutSec.
        labCacheRefreshTaskPool.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    refresh();
                }
            }, 120, 60, TimeUnit.SECONDS);        
    }


    /**
     * Returns a copy of the values, so callers can change the list without touching the cache. It
     * is empty when the cache is null.
     */
    public Collection<Lab> getCachedLabs() {
        ArrayList<Lab> labs = new ArrayList<Lab>();
        if (_labCache != null) {
            labs.addAll(_labCache.values());
        }
        return labs;
    }

    /**
     *  Start a new lab in Service Mesh
     */
    public Lab launchNewLab(String labNameToLaunch, String roleNameToKeep, int totalKeptRole,
                            String newLabName) throws LabException {
        // The lab cache is checked before any parsing or server work.
        if (_labCache == null) {
            throw new LabException(
                ModuleCloud.resources
                                     .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.8",
                                          new String[0]));
        }
        
        log.info(String.format(DCMMessages.LAUNCHING_LAB,
                               StrUtil.safeString(String.valueOf(labNameToLaunch), "")));
        // split takes a regular expression. The parts must number at least three: part 1 is the
        // project name and part 2 the environment name, e.g. "x", "Proj", "Env".
        String[] labPath = labNameToLaunch.split(Lab.NAMESPACE_DELIMITER);
        if (labPath.length < 3) {
            throw new LabException(
                ModuleCloud.resources
                                     .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.9",
                                          new String[]{Lab.NAMESPACE_DELIMITER, Lab.NAMESPACE_DELIMITER}));
        }
        // If user asked for a subset of instances, check to see if it has
        // even been set
        if (!StrUtil.isEmpty(roleNameToKeep) && (totalKeptRole < 1)) {
            log.error("ILLEGAL CONFIGURATION:  The roleNameToKeep was provided but the total number to start was < 1");
            throw new LabException(
                ModuleCloud.resources
                                     .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.10",
                                          new String[0]));
        }
        // The server is checked only after the arguments are validated.
        checkServer();
        ServiceMeshEnvironment env = launchClonedEnvironment(labPath, newLabName);
        // if user overrode instance count then scale to number of instances they specified
        if (!StrUtil.isEmpty(roleNameToKeep)) {
            // Trimming happens before start, so only the kept templates are started, at the
            // requested count.
            fixEnvironmentToRoleCount(env, roleNameToKeep, totalKeptRole);
        }
        env.start();
        // Refreshing after start lets buildDCMLab read the state after the start.
        env.refresh();

        // This string is the key in both maps; killLab parses it back to an int.
        String envId = String.valueOf(env.getEnvironment().getId());
        // Both labs are built before the lock is taken: building reads the instances from the
        // server, and the cache refresher waits on the same lock.
        Lab startedLab = env.buildDCMLab();
        // The two builds give distinct objects. The copy in _startedLabs is the one restored on
        // later refreshes, and the copy in the cache is returned.
        Lab newLab = env.buildDCMLab();
        synchronized (_startedLabs) {
            _startedLabs.put(envId, startedLab);

            // Add the newly started lab to the cache
            _labCache.put(envId, newLab);
        }
        return newLab;
    }

    public Lab launchNewLabById(String labId, String newLabName) throws LabException {
        if (_labCache == null) {
            throw new LabException(
                ModuleCloud.resources
                                     .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.8",
                                          new String[0]));
        }
        checkServer();
        // A labId that is not in the cache fails with a LabException.
        Lab cachedLab = _labCache.get(labId);
        if (cachedLab == null) {
            throw new LabException(
                ModuleCloud.resources
                                  .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.14",
                                       new Object[]{labId}));
        }
        String labName = cachedLab.getFullyQualifiedName();
        // Null role and -1 skip the role trim and launch the full environment.
        Lab lab = launchNewLab(labName, null, -1, newLabName);
        log.info(String.format(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.11",
                                                         new String[0]),
                               lab.getId(),
                               lab.getName()));
        return lab;
    }

    /**
     * Matches by substring of the template name. Every matching template gets the full count, and
     * the rest are killed. For example, role "web" with templates "web-tier" and "db" gives
     * web-tier set to n and db killed.
     */
    private void fixEnvironmentToRoleCount(ServiceMeshEnvironment env, String roleNameToKeep,
                                           int totalKeptRole) throws LabException {
        for (ServiceMeshTemplate temp : env.getTemplates()) {
            if (temp.getName().contains(roleNameToKeep)) {
                temp.getTemplate().setNumInstances(totalKeptRole);
                temp.update();
                temp.refresh();
            } else {
                temp.kill();
            }
        }
        // Refreshes so the environment reflects the killed and resized templates before it is
        // started.
        env.refresh();
    }

    /**
     * Expands only the first template whose link name contains the role, then returns the same
     * labId. A non-numeric labId throws NumberFormatException.
     */
    public String expandLab(String labId, String roleNameToExpand,
                            int expandBy) throws LabException {
        log.debug("About to expandlab for labId " + labId);
        // Looks up the environment in the project cache, not the lab cache.
        ServiceMeshEnvironment envFromCache = getEnvironmentFromProjCache(Integer.parseInt(labId));
        if (envFromCache == null) {
            throw new LabException(
                ModuleCloud.resources
                                     .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.12",
                                          new String[]{labId}));
        }
        log.info("Found environment to expand.  Checking to see if role: " + roleNameToExpand +
                 " is present.");
        for (ServiceMeshTemplate t : envFromCache.getTemplates()) {
            if (t.getTemplateLink().getName().contains(roleNameToExpand)) {
                // Adds to the current count, e.g. 2 instances expanded by 3 gives 5.
                int numInst = t.getTemplate().getNumInstances() + expandBy;
                log.info("Found role name in template: " + t.getName() +
                         "with template id: " + t.getTemplateLink().getId() +
                         " will increase instance count by: " + String.valueOf(expandBy) +
                         " to a total of " + String.valueOf(numInst) + " instances.");
                t.getTemplate().setNumInstances(numInst);
                // Update sends the new count before start launches the added instances.
                t.update();
                t.start();
                log.info("Instances should be starting.");
                return labId;
            }
        }
        // Reached when no template matches the role.
        throw new LabException(String.format(ModuleCloud.resources
                                                      .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.13",
                                                           new String[0]),
                                             roleNameToExpand));
    }


    /**
     * labCache null means the lab is not found and false is returned. Otherwise the environment is
     * killed and then its id is removed from every local map, so a later refresh does not bring it
     * back from _startedLabs or _startedEnvironments. An id missing from the project cache also
     * returns false.
     */
    public boolean killLab(LabKey key) throws LabException {
        if (_labCache == null) {
            return false;
        }
        checkServer();
        // Lab ids are parsed as environment ids; a non-numeric id throws NumberFormatException.
        ServiceMeshEnvironment envFromCache = getEnvironmentFromProjCache(Integer.parseInt(key.getId()));
        if (envFromCache == null) {
            return false;
        }
        // The kill runs first, so if it throws, every local map is left unchanged.
        envFromCache.kill();
        // Locks _startedLabs and then _startedEnvironments. The other code that takes either lock
        // takes only one of them.
        synchronized (_startedLabs) {
        if (_startedLabs.containsKey(key.getId())) {
            _startedLabs.remove(key.getId());
        }
        synchronized (_startedEnvironments) {
        if (_startedEnvironments.containsKey(Integer.valueOf(key.getId()))) {
            _startedEnvironments.remove(Integer.valueOf(key.getId()));
        }
        }
        if (_labCache.containsKey(key.getId())) {
            _labCache.remove(key.getId());
        }
        }
        // The project cache is cleaned last, outside the locks.
        removeEnvironmentFromProjectCache(Integer.parseInt(key.getId()));
        return true;
    }

    /**
     * GET on the link's href with an unchecked cast to T.
     */
    public <T> T getObjectFromLink(Link theTemplate, Class<T> objectToGet) {
        T anObject = (T)_server.invokeGet(theTemplate.getHref(), objectToGet);
        return anObject;
    }

    /**
     * Builds a fresh Lab from a refreshed environment on every call instead of returning the
     * cached Lab.
     */
    public Lab getLab(int labId) throws LabException {
        ServiceMeshEnvironment env = getEnvironmentFromProjCache(labId);
        if (env != null) {
            env.refresh();
            return env.buildDCMLab();
        }
        log.error("Could not find lab with id" + labId);
        throw new LabException(
            ModuleCloud.resources
                              .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.14",
                                   new Object[]{labId}));
    }

    /**
     * Linear scan of the lab cache returning the first exact match on fully qualified name.
     * Nothing is refreshed.
     */
    public Lab getLab(String fqName) throws LabException {
        if (_labCache != null) {
            for (Lab lab : _labCache.values()) {
                if (lab.getFullyQualifiedName().equals(fqName)) {
                    return lab;
                }
            }
        }
        log.error("Could not find lab with name" + fqName);
        throw new LabException(
            ModuleCloud.resources
                              .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.15",
                                   new String[]{fqName}));
    }

    /**
     * Returns the environment from the first project that has this id, or null when none does.
     */
    private ServiceMeshEnvironment getEnvironmentFromProjCache(int envId) {
        for (ServiceMeshProject proj : _projectCache.values()) {
            if (proj.getEnvironment(envId) != null) {
                return proj.getEnvironment(envId);
            }
        }
        return null;
    }
    
    /**
     * Removes the id from the first project that holds it, then stops.
     */
    private void removeEnvironmentFromProjectCache(int envId) {
        log.info("About to remove lab: " + String.valueOf(envId) + "from project cache.");
        for (ServiceMeshProject proj : _projectCache.values()) {
            if (proj.getEnvironment(envId) != null) {
                proj.removeEnvironment(envId);
                log.info("Found lab: " + String.valueOf(envId) + "in project: " + proj.getName() + " and removed it.");
                return;
            }
        }
    }
    
    /**
     * Finds the project by envPath[1] and the environment by envPath[2], clones it on the server,
     * and waits for the clone. The clone is recorded in _startedEnvironments and in the project,
     * so id lookups find it and later refreshes keep it.
     */
    private ServiceMeshEnvironment launchClonedEnvironment(String[] envPath,
                                                           String newLabName) throws LabException {
        ServiceMeshProject proj = getProjectFromName(envPath[1]);
        ServiceMeshEnvironment envToClone = null;
        ServiceMeshEnvironment clonedEnv = null;
        // An unknown project has already thrown in getProjectFromName; an unknown environment
        // throws just below.
        envToClone = proj.getEnvironment(envPath[2]);
        if (envToClone == null) {
            throw new LabException(
                ModuleCloud.resources
                                  .get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.15",
                                       new String[]{buildTemplateFromEnvPath(envPath)}));
        }
        envToClone.setTemplateName(buildTemplateFromEnvPath(envPath));
        Task cloneTask = cloneEnvironment(String.valueOf(envToClone.getEnvironment().getId()),
                                          proj.getProject());
        clonedEnv = getClonedEnvironmentFromTask(cloneTask, newLabName);
        clonedEnv.setTemplateName(buildTemplateFromEnvPath(envPath)); 
        synchronized (_startedEnvironments) {
            _startedEnvironments.put(clonedEnv.getId(), clonedEnv);
        }
        proj.putEnvironment(clonedEnv);
        return clonedEnv;
    }

    /**
     * Always joins with "/" whatever Lab.NAMESPACE_DELIMITER is, e.g. ["a","b","c"] gives "a/b/c".
     * An empty array gives "".
     */
    private String buildTemplateFromEnvPath(String[] envPath) {
        String templateName = "";
        for (int i = 0; i < envPath.length; i++) {
            templateName += envPath[i];
            if (i != (envPath.length - 1)) {
                templateName += "/";
            }
        }
        return templateName;
    }
    
    private ServiceMeshEnvironment getClonedEnvironmentFromTask(Task cloneTask,
                                                                String newLabName) throws LabException {
        // The task id is all that is needed; polling and renaming happen in the callee.
        ServiceMeshEnvironment newEnv = getNewEnvironmentFromTaskId(cloneTask.getId(), newLabName);
        return newEnv;
    }

    /**
     * Sleeps first and then polls GET "/task/<id>" up to 300 / 3 = 100 times, about 300 seconds.
     * Once the task is completed, its result link is renamed and wrapped in a refreshed
     * environment.
     */
    private ServiceMeshEnvironment getNewEnvironmentFromTaskId(int taskId,
                                                               String newLabName) throws LabException {
        int pause = 3; //seconds
        ServiceMeshEnvironment env = null;
        for (int i = 0; i < (SECS_TO_WAIT / pause); i++) {
            try {
                Thread.sleep(pause * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag before turning the interruption into a LabException.
                Thread.currentThread().interrupt();
                throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.17",
                                                                 new String[]{e.getMessage()}));
            }
            String resourceString = String.format("/task/%s", String.valueOf(taskId));
            Task cloneTask = (Task)_server.invokeGet(resourceString, Task.class);
            if (!cloneTask.isCompleted()) {
                continue;
            }
            try {
                updateEnvironmentName(cloneTask.getResult(), newLabName);
                env = new ServiceMeshEnvironment(this, null, cloneTask.getResult());
                env.refresh();
                return env;
            } catch (Exception e) {
                log.error("There was an error getting the environment from the Task.  Error:" +
                          e.getMessage(), e);
                throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.17",
                                                                 new String[]{e.getMessage()}));
            }
        }
        // Reached when all 100 polls pass without the task completing.
        throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.18",
                                                         new String[]{String.valueOf(SECS_TO_WAIT)}));
    }

    /**
     * Fetches the environment, renames it to newLabName + "-" + id, e.g. "demo" and 57 give
     * "demo-57", then PUTs it back to "/environment/<id>".
     */
    private void updateEnvironmentName(Link env, String newLabName) {
        com.servicemesh.agility.api.v1_0.Environment smEnv =
            getObjectFromLink(env, com.servicemesh.agility.api.v1_0.Environment.class);
        smEnv.setName(newLabName + "-" + env.getId());
        String resourceString = String.format("/environment/%s", env.getId());
        _server.invokePut(resourceString, smEnv, com.servicemesh.agility.api.v1_0.Environment.class);
    }

    /**
     * POSTs the parent Project to "/environment/<id>/clone"; the clone runs on the server and is
     * tracked by the returned Task.
     */
    private Task cloneEnvironment(String envIdToClone, Project parent) {
        String resourceString = String.format("/environment/%s/clone", envIdToClone);
        Task cloneTask = (Task)_server.invokePost(resourceString, parent, Task.class);
        return cloneTask;
    }

    /**
     * Returns the first project whose name matches exactly, and throws when none does.
     */
    private ServiceMeshProject getProjectFromName(String s) throws LabException {
        for (ServiceMeshProject proj : _projectCache.values()) {
            if (proj.getName().equals(s)) {
                return proj;
            }
        }
        throw new LabException(String.format(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshLabManager.str.20",
                                                                       new String[0]),
                                             s));
    }

}

/*
 * Maps caller-supplied session keys to generated IDs in a file-backed key map, and loads the
 * FileBasedBuilderSession for each ID from the builder session directory into a soft-valued cache.
 * Every key-map operation runs under a read/write lock kept per key-map file in a static map, so
 * catalogs built on the same directory share one lock. In every shown caller, the per-instance
 * cache lock is taken inside that key-map lock. A pulse callback, or in L2 weight mode a direct
 * call at construction and shutdown, runs clearBuilderSessions to delete finished, stale sessions,
 * and shutdown undoes the registration.
 */
package com.ca.sv.vsbuilder;

import com.ca.devtest.util.collections.FileBackedMap;
import com.ca.devtest.util.collections.PersistentMap;
import com.ca.lisa.core.json.LisaJSON;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.util.DateUtils;
import com.obvelor.util.GUID;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages VSBuilderSessions
 *
 */
public class VSBuilderSessionCatalog
{
	private static final Logger log = LoggerFactory.getLogger(VSBuilderSessionCatalog.class.getName());

	/**
	 * Loads a {@link VSBuilderSession} project without associating the project with the VSTS.
	 * @param sessionFile relative path to session JSON.
	 * @return session object.
	 * @throws IOException
	 */
	public static VSBuilderSession loadUntrackedSession(Path sessionFile) throws IOException
	{
		// use the session file to determine the project root
		Path projectDir = Paths.get(ProjectManager.getProjectRoot(sessionFile.toString()));
		// Delegates to the two-argument form with the project root derived from the session file's
		// own location.
		return loadUntrackedSession(projectDir, sessionFile);
	}

	/**
	 * Loads a {@link VSBuilderSession} untracked session with an arbitrary project base directory.
	 *
	 * Does not track or cache the session - use when you know it won't be used again.
	 *
	 * @param projectDir project base directory
	 * @param sessionFile session file.
	 * @return loaded session.
	 *
	 * @throws IOException
	 */
	public static VSBuilderSession loadUntrackedSession(Path projectDir, Path sessionFile) throws IOException
	{
		// The entry is built directly, never put in the cache or the key map, so each call reloads
		// the project and session from disk.
		return new VSBuilderSessionCatalogEntry(null, sessionFile,
			ProjectManager.loadProject(projectDir.toFile()));
	}

	/**
	 * One lock per key-map file, shared by all catalogs that resolve to the same file; shutdown
	 * removes it only once no catalog's callback remains registered for that file.
	 */
	private final static Map<Path,ReadWriteLock> mapLocks = new ConcurrentHashMap<Path, ReadWriteLock>();
	/**
	 * Acts as a reference count: each live catalog adds its callback under its key-map file, and
	 * shutdown checks for an empty entry before dropping the shared lock.
	 */
	private final static SetMultimap<Path,PulseCallback> mapCallbacks = Multimaps.synchronizedSetMultimap(HashMultimap.<Path,PulseCallback>create());

	private Path builderSessionDirectory;
	private PersistentMap<String, String> sessionKeysMap;
	private final Path sessionKeyMapFile;
	private final ReadWriteLock sessionKeyMapLock;
	@NonNls private static final String SESSION_KEYS_FILENAME = "session_keys.vsk";

	private final Lock catalogCacheLock;
	/**
	 * Soft values let the garbage collector drop sessions under memory pressure; a later lookup
	 * then reloads the session from disk through getFromCache.
	 */
	private Cache<String, FileBasedBuilderSession> catalogCache = CacheBuilder.newBuilder().softValues().build();

	private final PulseCallback pcb = () -> {
        log.debug("Clear Builder Sessions Pulse");
        clearBuilderSessions();
    };

	/**
	 * Create a VSBuilderSessionCatalog
	 *
	 * @param vseServiceName
	 */
	public VSBuilderSessionCatalog(ServiceName vseServiceName)
	{
		builderSessionDirectory = Rules.getVseBuilderSessionDirectory(vseServiceName);

		sessionKeyMapFile = builderSessionDirectory.resolve(SESSION_KEYS_FILENAME);
		// computeIfAbsent makes a second catalog for the same file pick up the existing lock
		// rather than create its own.
		ReadWriteLock lockToUse = mapLocks.computeIfAbsent(sessionKeyMapFile, k -> new ReentrantReadWriteLock());
		lockToUse.writeLock().lock();
		try
		{
			// The map is opened while holding the file's write lock, so two catalogs cannot open
			// the same key file at the same time.
			this.sessionKeysMap = FileBackedMap.<String, String>builder().build(builderSessionDirectory.resolve(SESSION_KEYS_FILENAME));
			mapCallbacks.put(sessionKeyMapFile, pcb);
			mapLocks.putIfAbsent(sessionKeyMapFile, lockToUse);
			// Reads back whatever lock the map holds for this file, which every later method uses.
			sessionKeyMapLock = mapLocks.get(sessionKeyMapFile);
		}
		finally
		{
			lockToUse.writeLock().unlock();
		}

		catalogCacheLock=new ReentrantLock();

		//Clean up the Build Sessions
		//For non L2 weight, this is scheduled on the clean-up task interval.
		//For L2 weight it is done once here.
		if (!Environment.isL2w())
		{
			// Schedules the callback at the clean-up task interval; shutdown removes it again.
			Pulse.addObject(pcb, Rules.getCleanUpTaskInterval());
		}
		else
		{
			clearBuilderSessions();
		}
	}

	/**
	 * Removes finished builder sessions not modified within the clean-up interval,
	 * and drops session keys whose session can no longer be loaded
	 */
	void clearBuilderSessions()
	{
		log.debug("Pulse hit: clearBuilderSessions()");

		// The write lock is needed because entries are removed while iterating.
		// removeBuilderSession and hasBuilderSession re-acquire locks on this thread, which the
		// reentrant lock permits.
		sessionKeyMapLock.writeLock().lock();
		log.debug("DEBUG SESSION:VSBuilderSessionCatalog.clearBuilderSessions");

		try
		{
			long deleteCyclePeriod = Rules.getCleanUpInterval();

			for (String sessionKey : sessionKeysMap.keySet())
			{
				String keyId = sessionKeysMap.get(sessionKey);

				log.debug("DEBUG SESSION:found keyId " + keyId + " for sessionKey " + sessionKey );

				// Loading here also fills the cache. A key whose session cannot be loaded is
				// dropped from the key map, not removed from disk.
				VSBuilderSession builderSession = getFromCacheOrNull(keyId);
				if (builderSession == null)
				{
					sessionKeysMap.remove(sessionKey);
					continue;
				}

				long currTime = new Date().getTime();
				Calendar cal = DateUtils.ISO8601toCalendar(builderSession.getModifyDate());

				long modifiedBuilderSessionTime = cal.getTimeInMillis();

				log.debug("DEBUG SESSION:currTime        = " + currTime );
				log.debug("DEBUG SESSION:modBSessionTime = " + modifiedBuilderSessionTime);
				log.debug("DEBUG SESSION:sesTimeoutTime  = " + (deleteCyclePeriod + modifiedBuilderSessionTime));

				// The interval is added to epoch milliseconds, so it is treated as milliseconds.
				// Example: with an interval of 3600000 and a modify time of T, the session
				// qualifies only once the current time exceeds T + 3600000.
				boolean modifyTimeOlderThanDeleteCyclePeriod = (currTime > (deleteCyclePeriod + modifiedBuilderSessionTime));
				// Sessions are removed only if both tests hold. A session that is old but not
				// Finished is kept however stale it is.
				boolean buildersessionStatusFinished = builderSession.getJSONConfig().get(VSBuilderSession.STATUS_KEY).equals(VSBuilderSession.Status.FINISHED.getValue());

				log.debug("DEBUG SESSION:modifyTimeOlderThanDeleteCyclePeriod = " + modifyTimeOlderThanDeleteCyclePeriod );

				if (buildersessionStatusFinished && modifyTimeOlderThanDeleteCyclePeriod)
				{
					removeBuilderSession(sessionKey);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the whole pass, so keys after the failing one are not checked
			// until the next run.
			log.error("Error while clearing Building Session", e);
			return;
		}
		finally
		{
			sessionKeyMapLock.writeLock().unlock();
		}
	}

	/**
	 * Clean up all the things.
	 */
	public void shutdown()
	{
		// Without L2 weight the scheduled callback is unregistered. With L2 weight there is no
		// schedule, so one last cleanup runs instead.
		if (!Environment.isL2w())
		{
			Pulse.removePulseCallback(pcb);
		}
		else
		{
			clearBuilderSessions();
		}

		sessionKeyMapLock.writeLock().lock();
		try
		{
			// After this block the key map is null, so no other method of this catalog may be
			// called after shutdown.
			mapCallbacks.remove(sessionKeyMapFile, pcb);
			if (sessionKeysMap != null)
			{
				sessionKeysMap.closeDataStore();
			}
			sessionKeysMap = null;
			// The shared lock is dropped only when no other catalog is still registered for the
			// same key file.
			if (!mapCallbacks.containsKey(sessionKeyMapFile))
			{
				mapLocks.remove(sessionKeyMapFile, sessionKeyMapLock);
			}
		}
		finally
		{
			sessionKeyMapLock.writeLock().unlock();
		}
	}

	/**
	 * Adds or updates a file backed building session (designated by sessionKey arg)
	 * with the specified json config
	 *
	 * @param sessionKey
	 * @param config
	 * @return
	 * @throws IOException
	 */
	public VSBuilderSession addOrUpdateBuilderSession(String sessionKey, LisaJSON config) throws IOException
	{
		FileBasedBuilderSession entry = null;
		sessionKeyMapLock.writeLock().lock();
		try
		{
			String keyId = sessionKeysMap.get(sessionKey);
			// A new key gets a fresh GUID, and the mapping is stored before the session is built
			// from the supplied config.
			if (keyId == null)
			{
				keyId = GUID.newGUID();
				sessionKeysMap.put(sessionKey, keyId);
				entry = getFromCache(keyId, config);
				log.info("VSBuilderSession created for sessionKey {}, with an ID of {} ", sessionKey , keyId);
			}
			else
			{
				// An existing key must load from disk; if it cannot, the load fails with a
				// RuntimeException before the config is applied.
				entry = getFromCache(keyId);
				entry.initFromJSON(config);
			}

		}
		finally
		{
			sessionKeyMapLock.writeLock().unlock();
		}
		return entry;
	}

	/**
	 * Adds file backed building session that will be designated by the sessionKey arg
	 *
	 * @param sessionKey
	 * @param sessionMar
	 * @return
	 * @throws IOException
	 */
	public VSBuilderSession addBuilderSession(String sessionKey, byte[] sessionMar) throws IOException
	{
		FileBasedBuilderSession entry = null;
		sessionKeyMapLock.writeLock().lock();
		try
		{
			String keyId = sessionKeysMap.get(sessionKey);
			// Duplicate keys are rejected here, unlike addOrUpdateBuilderSession, which
			// re-initializes the existing session.
			if (keyId != null)
			{
				throw new IllegalArgumentException("Builder session already exists for the session key: " + sessionKey);
			}
			else
			{
				keyId = GUID.newGUID();
				sessionKeysMap.put(sessionKey, keyId);
				entry=getFromCache(keyId, sessionMar);
				log.info("VSBuilderSession created for sessionKey {}, with an ID of {} ", sessionKey , keyId);
			}
		}
		finally
		{
			sessionKeyMapLock.writeLock().unlock();
		}
		return entry;
	}

	/**
	 * Updates builder session (designated by the sessionKey arg) with session marshalled in
	 * the mar arg
	 *
	 * @param sessionKey
	 * @param mar
	 * @return
	 * @throws IOException
	 */
	public VSBuilderSession updateBuilderSession(String sessionKey, byte[] mar) throws IOException
	{
		sessionKeyMapLock.writeLock().lock();
		try
		{
			String keyId = sessionKeysMap.get(sessionKey);
			if (keyId == null)
			{
				throw new IllegalArgumentException("Could not find Builder Session for session key: " + sessionKey);
			}
			else
			{
				// Loads from the cache or disk, failing if the session files are missing, then
				// replaces the session's contents from the marshalled bytes.
				FileBasedBuilderSession entry=getFromCache(keyId);
				entry.updateSessionFromMar(mar);
				return entry;
			}
		}
		finally
		{
			sessionKeyMapLock.writeLock().unlock();
		}
	}

	/**
	 * Returns building session designated by sessionKey arg
	 */
	public VSBuilderSession getBuilderSession(String sessionKey)
	{
		sessionKeyMapLock.readLock().lock();
		try
		{
			// Re-acquiring the read lock inside hasBuilderSession is allowed because the lock is
			// reentrant.
			if (hasBuilderSession(sessionKey))
			{
				String keyId = sessionKeysMap.get(sessionKey);
				FileBasedBuilderSession retval=getFromCache(keyId);
				return retval;
			}
		}
		finally
		{
			sessionKeyMapLock.readLock().unlock();
		}
		return null;
	}

	/**
	 * Returns whether catalog contains a builder session or not
	 */
	public boolean hasBuilderSession(String sessionKey)
	{
		sessionKeyMapLock.readLock().lock();
		try
		{
			String keyId = sessionKeysMap.get(sessionKey);
			return (keyId != null);
		}
		finally
		{
			sessionKeyMapLock.readLock().unlock();
		}
	}

	/**
	 * Removes builder session designated by sessionKey arg
	 *
	 * @param sessionKey
	 * @throws IOException
	 */
	public void removeBuilderSession(String sessionKey) throws IOException
	{
		sessionKeyMapLock.writeLock().lock();
		try
		{
            //Debug code to track removal of sessions
            log.debug("DEBUG SESSION:attempting to remove builder session " + sessionKey, new Exception("DEBUG SESSION:attempting to remove builder session " + sessionKey ));
			if (hasBuilderSession(sessionKey))
            {
                String keyId = sessionKeysMap.get(sessionKey);
                FileBasedBuilderSession entry=null;
                // Fetch and invalidate happen under the cache lock, so no other thread can reload
                // this ID between the two. destroy runs after the lock is released.
                catalogCacheLock.lock();
                try
                {
                    // The OrNull loader is used so that a session whose files are already gone
                    // does not throw, and its key is still removed below.
                    entry = getFromCacheOrNull(keyId);
                    catalogCache.invalidate(keyId);
                }
                finally
                {
                    catalogCacheLock.unlock();
                }
                if (entry != null)
                {
                    entry.destroy();
                }
            }
			// Runs whether or not the key existed; for an unknown key it changes nothing.
			sessionKeysMap.remove(sessionKey);
		}
		finally
		{
			sessionKeyMapLock.writeLock().unlock();
		}
	}

	/**
	 * Gets all builder sessions.
	 */
	@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
	public SortedMap<String, VSBuilderSession> getBuilderSessions()
	{
		sessionKeyMapLock.readLock().lock();
		try
		{
			// TreeMap orders the result by session key. Sessions that fail to load are skipped but
			// stay in the key map, since only the read lock is held.
			SortedMap<String, VSBuilderSession> sessionMap = new TreeMap<>();
			for (String sessionKey : sessionKeysMap.keySet())
			{
				FileBasedBuilderSession session = getFromCacheOrNull(sessionKeysMap.get(sessionKey));
				if(session!=null)
				{
					sessionMap.put(sessionKey, session);
				}

			}
			return Collections.unmodifiableSortedMap(sessionMap);
		}
		finally
		{
			sessionKeyMapLock.readLock().unlock();
		}
	}

	/*
	 Cache methods
	 */

	private FileBasedBuilderSession getFromCache(String id, Callable<? extends FileBasedBuilderSession> callable) throws IOException
	{
		// The lookup, the load and the insert all happen under one lock. Two threads cannot build
		// the same session twice, but all loads are serialized.
		catalogCacheLock.lock();
		try
		{
			try
			{
				FileBasedBuilderSession session = catalogCache.getIfPresent(id);
				if(session!=null)
				{
					return session;
				}

				session=callable.call();

				if(session != null)
				{
					catalogCache.put(id, session);
				}

				return session;
			}
			catch(Exception e)
			{
				// IOException and unchecked exceptions pass through unchanged, while any other
				// checked exception from the loader is wrapped in a RuntimeException.
				if (e instanceof IOException)
				{
					throw (IOException) e;
				}
				else if (e instanceof RuntimeException)
				{
					throw (RuntimeException) e;
				}
				else
				{
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		}
		finally
		{
			catalogCacheLock.unlock();
		}
	}

	private FileBasedBuilderSession getFromCache(final String id)
	{
		try {
			// Loads an existing session from disk and fails if it is absent; the IOException is
			// rethrown unchecked so callers need no throws clause.
			return getFromCache(id, () -> FileBasedBuilderSession.builder(id, builderSessionDirectory)
				.loadFromDiskOrFail().build(VSBuilderSessionCatalogEntry::new));
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private FileBasedBuilderSession getFromCacheOrNull(final String id)
	{
		try {
			// Same as the previous method, but the loader may yield null for a missing session.
			// Null is returned and not cached, so a later call tries the disk again.
			return getFromCache(id, () -> FileBasedBuilderSession.builder(id, builderSessionDirectory)
				.loadFromDiskOrNull().build(VSBuilderSessionCatalogEntry::new));
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private FileBasedBuilderSession getFromCache(final String id, final LisaJSON initialConfig) throws IOException
	{
		// Builds a new session from the config only when the ID is not already cached; a cached
		// session is returned as is and the config is ignored.
		return getFromCache(id, () -> FileBasedBuilderSession.builder(id, builderSessionDirectory)
			.loadFromConfig(initialConfig).build(VSBuilderSessionCatalogEntry::new));
	}

	private FileBasedBuilderSession getFromCache(final String id, final byte[] sessionMar) throws IOException
	{
		// Same pattern as the config variant, but it builds the session from marshalled bytes.
		return getFromCache(id, () -> FileBasedBuilderSession.builder(id, builderSessionDirectory)
			.loadFromMar(sessionMar).build(VSBuilderSessionCatalogEntry::new));
	}

}

/*
 * Keeps live sessions in four aged levels, each a concurrent map from session key to session, with
 * new sessions entering the youngest level. A pulse callback ages them: any session idle longer
 * than its level's time moves one level older, and a session past the last level is dropped and
 * uncounted. Lookups by key search from the youngest level and move a hit back to level 0, while
 * findSession joins a request's values and hands them to ConcurrentSessionFinder, which was given
 * the same level array at startup. numSessions counts sessions across all levels, lets lookups
 * return at once when it is zero, and is exported with each level's size as metrics gauges.
 */
package com.obvelor.lisa.vse.stateful;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.text.StringGenerator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SessionManager {

	private static Log LOGGER = LogFactory.getLog(SessionManager.class.getName());

	private static final int PULSE_INTERVAL = 7;
	/**
	 * Read from a system property with 120000 as the fallback passed to safeIntValue, then floored
	 * at 90000, so a property of "30000" still gives 90000 ms.
	 */
	private static final int SESSION_TIMEOUT_MILLIS = Math.max(90000, StrUtil.safeIntValue(System.getProperty("lisa.vse.session.timeout.ms"), 120000));

	/**
	 * Idle-time threshold for each level, by index: level 0 keeps sessions idle up to 15 s, level
	 * 1 up to 30 s, level 2 up to 60 s, and level 3 up to the session timeout, after which the
	 * session expires.
	 */
	private static final int[] CACHE_LEVEL_TIMES = { 15000, 30000, 60000, SESSION_TIMEOUT_MILLIS };

	/**
	 * Incremented once per created session and decremented on expiry from the last level or on
	 * closeSession.
	 */
	private static AtomicInteger numSessions = new AtomicInteger();
	/**
	 * Index matches CACHE_LEVEL_TIMES; moves between levels put into the target map before
	 * removing from the source.
	 */
	private static final Map<String, Session>[] agedSessionMaps = new Map[CACHE_LEVEL_TIMES.length];
	static {
		for (int loop = 0; loop < CACHE_LEVEL_TIMES.length; loop++)
			agedSessionMaps[loop] = new ConcurrentHashMap<String, Session>();
	}

	/**
	 * Serialises session creation so the check that a generated key is unused and the insertion of
	 * the new session happen as one step.
	 */
	private static final Lock Identifier_Lock = new ReentrantLock();
	/**
	 * Held while a session moves between levels, so a promotion by a lookup and the pulse's aging
	 * or expiry never act on the same session at once.
	 */
	static final Lock Level_Lock = new ReentrantLock();
	/**
	 * Runs the level aging on every pulse registered below.
	 */
	private static final PulseCallback pcb = new PulseCallback() {
		public void pulse() {
			updateSessionCaches();
		}
	};
	private SessionManager() {
	}

	static {
		// Starts aging at PULSE_INTERVAL and gives the level array to the finder used by
		// findSession.
		Pulse.addObject(pcb, PULSE_INTERVAL);
		ConcurrentSessionFinder.spinUp(agedSessionMaps);
		MetricRegistry mr = Environment.getMetricsRegistry();
		mr.register(MetricRegistry.name(SessionManager.class, "sessionCache", "15 seconds"), new Gauge<Integer>() {
			public Integer getValue() {
				return agedSessionMaps[0].size();
			}});
		mr.register(MetricRegistry.name(SessionManager.class, "sessionCache", "30 seconds"), new Gauge<Integer>() {
			public Integer getValue() {
				return agedSessionMaps[1].size();
			}});
		mr.register(MetricRegistry.name(SessionManager.class, "sessionCache", "60 seconds"), new Gauge<Integer>() {
			public Integer getValue() {
				return agedSessionMaps[2].size();
			}});
		// The last gauge is named from the timeout in seconds, e.g. 120000 ms gives "120 seconds".
		mr.register(MetricRegistry.name(SessionManager.class, "sessionCache", String.valueOf(SESSION_TIMEOUT_MILLIS / 1000) + " seconds"), new Gauge<Integer>() {
			public Integer getValue() {
				return agedSessionMaps[3].size();
			}});
		mr.register(MetricRegistry.name(SessionManager.class, "sessionCache", "SessionCount"), new Gauge<Integer>(){
			public Integer getValue() {
				return numSessions.get();
			}});

	}

	/**
	 * Tries the image's conversations in order and returns the first session one of them creates,
	 * or null when none of them accepts the request.
	 */
	public static Session createSession(TestExec testExec, ServiceImage serviceImage, Request request) {
		for (Conversation conversation: serviceImage.getConversations()) {
			Session session = createSession(testExec, serviceImage, conversation, request);
			if (session != null)
				return session;
		}

		return null;
	}

	/**
	 * Returns null when the conversation has no enabled starter, an INSTANCE conversation gets no
	 * key, a TOKEN conversation has no token pattern, or the starter's request does not match this
	 * one.
	 */
	private static Session createSession(TestExec testExec, ServiceImage serviceImage, Conversation conversation, Request request) {
		TransactionNode initial = conversation.getStarter();
		if (initial == null || !initial.isEnabled())
			return null;

		// For a TOKEN conversation this may be null, in which case a key is generated from the
		// token pattern when the session is created.
		String sessionKey = request.getMetaData().get("lisa.vse.session.key");
		if (sessionKey == null && conversation.getType() == Conversation.Type.INSTANCE) {
			return null;  // Don't create if correlation token was expected but not present.
		}

		if (conversation.getTokenPattern() == null && conversation.getType() == Conversation.Type.TOKEN) {
			return null; // Don't create if session identifier pattern was not specified.
		}  // NOTE - Do we need to save a correlation token in the service image to enable ITR?

		Request startingRequest = initial.getRequest();
		if (startingRequest.matches(testExec, request)) {
			return createSession(testExec, serviceImage, conversation, sessionKey);
		}

		return null;
	}

	/**
	 * Generates a key for a TOKEN conversation without one, then stores the new session in level 0
	 * and counts it, all under Identifier_Lock.
	 */
	private static Session createSession(TestExec testExec, ServiceImage serviceImage, Conversation conversation, String sessionKey) {
		Identifier_Lock.lock();
		try {	// Lock - Used to ensure uniqueness of token.

			Session session;
			if (conversation.getType() == Conversation.Type.TOKEN && sessionKey == null) {
				StringGenerator generator = new StringGenerator(conversation.getTokenPattern());
				try {
					sessionKey = generator.generate();
					// Uses the non-promoting lookup so checking for a clash does not move an
					// existing session back to level 0; regenerates until no level holds the key.
					while (getSession(sessionKey, false) != null)  // Do a minimal check to see if the identifier has been used.
						sessionKey = generator.generate();
				}
				catch (PatternSyntaxException pse) {
					// A malformed token pattern surfaces as an unchecked exception wrapping the
					// PatternSyntaxException.
					throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.SessionManager.str.0"), pse);
				}
			}

			agedSessionMaps[0].put(sessionKey, (session = new Session(testExec, serviceImage, conversation, sessionKey)));
			numSessions.incrementAndGet();
			return session;
		}
		finally {
			Identifier_Lock.unlock();
		}
	}

	/**
	 * Package-level lookup that always promotes a hit found in an older level.
	 */
	static Session getSession(String identifier) {
		return getSession(identifier, true);
	}

	// NOTE - Do we need to check for expired this session?
	private static Session getSession(String identifier, boolean promote) {
		Session result = null;
		long startTime = System.currentTimeMillis();
		// No session exists anywhere, so the level maps are not searched.
		if (numSessions.longValue() == 0) {
		   return null;
		}

		boolean hit = false;
		try {
			for (int loop = 0; loop < CACHE_LEVEL_TIMES.length; loop++) {
				result = agedSessionMaps[loop].get(identifier);
				if (result != null) {
					if (promote) {
						if (loop > 0) {
							Level_Lock.lock();
							try {
								// Put before remove so the session is never absent from every level
								// while being promoted; skipped if the pulse moved or expired it meanwhile.
								if (agedSessionMaps[loop].get(identifier) == result) {
									agedSessionMaps[0].put(identifier, result); // Always promote.
									agedSessionMaps[loop].remove(identifier);
								}
							}
							finally {
								Level_Lock.unlock();
							}
						}
					}

					hit = true;
					return result;
				}
			}
		}
		finally {
			// Logs hit or miss, time taken and level sizes, e.g. "3/0/1/2/" for levels 0 to 3.
			if (LOGGER.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				for (Map<String, Session>  m : agedSessionMaps) {
					sb.append(m.size()).append("/");
				}
				LOGGER.debug("getSession (" + hit + ") took " + (System.currentTimeMillis() - startTime) + " ms. Cache sizes: " + sb.toString());
			}
		}

		return null;
	}

	/**
	 * Builds one string from every non-empty metadata value followed by every non-empty argument
	 * value, each followed by the character with code 1, and asks the finder for the session
	 * matching it. For metadata "abc", "" and argument "42" the string is "abc", char 1, "42",
	 * char 1. Returns null when no session exists.
	 */
	public static Session findSession (Request request) {
		if (numSessions.longValue() == 0) {
			 return null;
		}

		long startTime = System.currentTimeMillis();
		StringBuilder allValues = new StringBuilder();
		for (Parameter meta: request.getMetaData()) {
			String value = meta.getValue();
			if (StrUtil.isEmpty(value)) continue;
			allValues.append(value);
			allValues.append((char)1);
		}

		for (Parameter argument: request.getArguments()) {
			String value = argument.getValue();
			if (StrUtil.isEmpty(value)) continue;
			allValues.append(value);
			allValues.append((char)1);
		}

		String interned = allValues.toString().intern();
		Session session = null;
		try {
			session = ConcurrentSessionFinder.INSTANCE.find(interned);
			return session;
		}
		finally {
			if (LOGGER.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				for (Map<String, Session>  m : agedSessionMaps) {
					sb.append(m.size()).append("/");
				}
				boolean found = session != null;
				LOGGER.debug("findSession (" + found + ") took " + (System.currentTimeMillis() - startTime) + " ms. Cache sizes: " + sb.toString());
			}
		}
	}

	/**
	 * Acts only when the exec holds a current session: applies the given properties when the list
	 * is not null, finishes the session's request, then clears the session key state.
	 */
	public static void finalizeRequestProcessing(TestExec testExec, List<String> sessionProperties) {
		Session session = (Session) testExec.getStateObject("lisa.vse.current.session");
		if (session != null) {
			if (sessionProperties != null) {
				session.updateSessionData(testExec, sessionProperties);
			}
			session.finalizeRequestProcessing();
			testExec.setStateObject("lisa.vse.session.key", null);  // Clear the session key.
		}
	}

	/**
	 * Moves each session idle longer than its level's time into the next level, or drops and
	 * uncounts it from the last level. Because level 1 is scanned after level 0 in the same pass,
	 * a session idle 40 s that moved from level 0 may move on to level 2 in that pass if the level
	 * 1 iterator sees it.
	 */
	private static void updateSessionCaches() {
		if (LOGGER.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			for (Map<String, Session>  m : agedSessionMaps) {
				sb.append(m.size()).append("/");
			}
			LOGGER.debug("updateSessionCaches start cache sizes: " + sb.toString());
		}

		// Process each cache level.
		for (int loop = 0; loop < CACHE_LEVEL_TIMES.length; loop++) {
			final int next = loop + 1;
			Iterator<Session> iterator = agedSessionMaps[loop].values().iterator();
			while (iterator.hasNext()) {
				Session session = iterator.next();
				if (session != null && (session.getIdleTime() > CACHE_LEVEL_TIMES[loop])) {
					Level_Lock.lock();
					try {
						// A lookup may have promoted the session since the iterator read it; only a
						// session still in this level is moved or expired.
						if (agedSessionMaps[loop].get(session.getToken()) == session) {
							if (next < CACHE_LEVEL_TIMES.length) {
								agedSessionMaps[next].put(session.getToken(), session); // Store in older cache.
							} else {
								numSessions.decrementAndGet();
							}
							// Removes through the map's values view, so the entry leaves this
							// level's map.
							iterator.remove();  // Remove from younger.
						}
					}
					finally {
						Level_Lock.unlock();
					}
				}
			}
		}
		if (LOGGER.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			for (Map<String, Session>  m : agedSessionMaps) {
				sb.append(m.size()).append("/");
			}
			LOGGER.debug("updateSessionCaches end cache sizes: " + sb.toString());
		}
	}

	/**
	 * Removes the session's token from the first level that holds it, decrementing the count once.
	 * Nothing changes if no level holds it.
	 */
	public static void closeSession(Session session) {
		String token = session.getToken();
		for (int loop = 0; loop < CACHE_LEVEL_TIMES.length; loop++) {
			Object result  = agedSessionMaps[loop].remove(token);
			if (result != null) {
				numSessions.decrementAndGet();
			}
			if (result != null) return;
		}
	}

	public static long getNumSessions() {
		return numSessions.longValue();
	}
}

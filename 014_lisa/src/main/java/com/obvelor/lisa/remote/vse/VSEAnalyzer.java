package com.obvelor.lisa.remote.vse;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.MethodInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This helper class produces Smart Service recommendations from analyzing the
 * result of a sampling session after a load run.
 * 
 */
public class VSEAnalyzer {
	
	/**
	 * The weight of a class being a service point.
	 */
	private static int s_serviceWeight = 10;
	
	/**
	 * The weight of a class being an exit point.
	 */
	private static int s_exitWeight = 10;
	
	/**
	 * The weight of a class being CPU expensive.
	 */
	private static int s_cptWeight = 10;
	
	/**
	 * The weight of the class average ratio per call.
	 */
	private static int s_atpcWeight = 10;
	
	/**
	 * The weight of a class implementing an interface.
	 */
	private static int s_isWeight = 5;
	
	/**
	 * The weight of a class being a model class.
	 */
	private static int s_msWeight = 5;
	
	/**
	 * This method applies some heuristics to provide a list of recommendations
	 * for interception. To know whether a class may represent a VSE point or
	 * not, each identified class is given a score. The score is computed by
	 * using several rules:
	 * 
	 * <ul>
	 * <li>If the class is a service point, its weight is added.</li>
	 * <li>If the class is an exit point, its weight is added.</li>
	 * <li>The weighted average ratio per call is added.</li>
	 * </ul>
	 * 
	 * Classes whose score is zero are dropped.
	 * 
	 * @see VSEScore
	 * 
	 * @param info
	 *            the agent to query for service and exit points
	 * @param frame
	 *            the call stack for a particular hit count
	 * @return a sorted List of VSEScores with the points to intercept
	 * @throws JMSInvocationException
	 */
    public static List analyze(final IAgentInfo info, final SamplingFrame frame)
            throws JMSInvocationException {

		/* gather service points */
        final Map servicePointCats = AgentClient.getInstance()
                .getDiscoveryClient().getServicePoints(info);

        final Set servicePoints = new HashSet(servicePointCats.keySet());
		
		/* gather exit points */
        final Set exitPointMethods = AgentClient.getInstance()
                .getDiscoveryClient().getExitPoints(info);

        final Set exitPoints = new HashSet();

        for (final Iterator i = exitPointMethods.iterator(); i.hasNext();) {
            final MethodInfo mi = (MethodInfo) i.next();
            exitPoints.add(mi.getClassName());
        }

        // The starting total is the sum of hits over the root's direct children, one per sampled
        // thread.
        long totalTime = 0;
        for (final Iterator i = frame.getChildren().iterator(); i.hasNext();) {
            final SamplingFrame thread = (SamplingFrame) i.next();
            totalTime += thread.getHits();
        }

        // first run to compute average time/call
        final Map clientClasses = new HashMap();
        addClientClasses(servicePoints, clientClasses, frame, totalTime);

        final Map scores = new HashMap();

        for (final Iterator i = clientClasses.entrySet().iterator(); i
                .hasNext();) {
            final Map.Entry e = (Map.Entry) i.next();
            final String clazz = (String) e.getKey();
            // 0 is total hits (inclusive), 1 is total parent hits
            final Long[] duration = (Long[]) e.getValue();
            final VSEScore score = new VSEScore();
            score.setClass(clazz);
            score.setService(servicePoints.contains(clazz));
            score.setExitPoint(exitPoints.contains(clazz));
            // Share of the enclosing total spent in this class, e.g. 30 hits against a parent
            // total of 120 gives 0.25, which adds round(10 * 0.25) = 3 to the score; a total of
            // zero divides to NaN or infinity.
            score.setAvgRatioPerCall(((double) duration[0]) / duration[1]);
            scores.put(clazz, score);
        }

        for (final Iterator i = servicePoints.iterator(); i.hasNext();) {
            final String clazz = (String) i.next();
            if (clazz != null && !ClassUtils.isFrameworkClass(clazz)) {
                VSEScore score = (VSEScore) scores.get(clazz);
                if (score == null) {
                    // A service point that never appeared in the sampled frames still gets a score
                    // with no average ratio, so its score comes from the service weight alone.
                    scores.put(clazz, score = new VSEScore());
                    score.setClass(clazz);
                    score.setService(true);
                    score.setExitPoint(exitPoints.contains(clazz));
                }
            }
        }

        for (final Iterator i = exitPoints.iterator(); i.hasNext();) {
            final String clazz = (String) i.next();
            if (clazz != null && !ClassUtils.isFrameworkClass(clazz)) {
                VSEScore score = (VSEScore) scores.get(clazz);
                if (score == null) {
                    // An exit point missing from the sampled frames is added as a non-service
                    // entry, so its score is the exit weight alone.
                    scores.put(clazz, score = new VSEScore());
                    score.setClass(clazz);
                    score.setService(false);
                    score.setExitPoint(true);
                }
            }
        }

        for (final Iterator i = scores.entrySet().iterator(); i.hasNext();) {
            final Map.Entry e = (Map.Entry) i.next();
            final VSEScore score = (VSEScore) e.getValue();
            int s = 0;
            if (score.isService()) {
                s += s_serviceWeight;
            }
            if (score.isExitPoint()) {
                s += s_exitWeight;
            }
            // Math.round on a double returns a long, and the compound assignment narrows it back
            // to int.
            s += Math.round(s_atpcWeight * score.getAvgRatioPerCall());
            score.setScore(s);
            // Entries are removed through the iterator, because removing from the map directly
            // while iterating would throw ConcurrentModificationException.
            if (s == 0) {
                i.remove();
            }
        }

        final List scoreList = new ArrayList(scores.values());
        // Ordering comes from VSEScore's own compareTo, so every element must be a VSEScore.
        Collections.sort(scoreList);

        return scoreList;
    }

    private static void addClientClasses(final Set servicePoints,
            final Map clientClasses, final SamplingFrame frame, long total) {

        final String className = frame.getClassName();
        // Below a service point, ratios are measured against that service point's hits instead of
        // the inherited total; the reset passes to all its descendants.
        if (servicePoints.contains(className)) {
            total = frame.getHits();
        }

        // Null and framework class names are not recorded, but their children are still walked and
        // inherit the current total.
        if (className != null && !ClassUtils.isFrameworkClass(className)) {
            Long[] hits = (Long[]) clientClasses.get(className);
            if (hits != null) {
                hits[0] = new Long(hits[0].longValue() + frame.getHits());
                hits[1] = new Long(hits[1].longValue() + total);
            } else {
                hits = new Long[2];
                hits[0] = new Long(frame.getHits());
                hits[1] = new Long(total);
            }
            // The array is updated in place when it already exists, so this put only matters for a
            // class seen for the first time.
            clientClasses.put(frame.getClassName(), hits);
        }

        for (final Iterator i = frame.getChildren().iterator(); i.hasNext();) {
            addClientClasses(servicePoints, clientClasses,
                    (SamplingFrame) i.next(), total);
        }
    }
}

/*
 * A test companion that delays virtual service responses so they go out in scheduled batches. Its
 * settings come from XML in initialize or from configureWallClockScheduler, and both paths create
 * a DefaultScheduleFactory. testStarting builds the schedule from that factory and clears the
 * current bucket. getThinkTime then pulls buckets until one lies in the future and accepts the
 * request, and returns the milliseconds until that bucket's time. testEnded swaps NullSchedule
 * back in, so a factory must be configured before each test starts.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@Companion(nameKey="com.obvelor.lisa.vse.companion.BatchResponseThinkTimeCompanion.name",
	descriptionKey="com.obvelor.lisa.vse.companion.BatchResponseThinkTimeCompanion.description",
	moduleKey="com.obvelor.lisa.vse.ModuleVSE",
	category="vsecomps",
	controller="com.obvelor.lisa.editor.CompanionController",
	editor="com.obvelor.lisa.vse.companion.BatchResponseThinkTimeEditor")
public class BatchResponseThinkTimeCompanion extends CompanionBase implements ThinkTimeCompanion {
	
	private static final Logger log = LoggerFactory.getLogger(BatchResponseThinkTimeCompanion.class);
	
	private static final String BATCH_RESPONSE_COMPANION_TAG = "batchResponseCompanion";
	private static final String ENABLED_ATTR = "enabled";
	private static final String SCHEDULE_END_TIME_ATTR = "scheduleEndTime";
	private static final String REPEAT_DAILY_ATTR = "repeatDaily", SEND_ALL_AT_ONCE_ATTR = "sendAllAtOnce";
	private static final String BATCH_RESPONSE_SCHEDULE_TAG = "schedule";
					
	private static final String SCHEDULE_TYPE_ATTR = "type";
	
	private String scheduleEndTime = "";
	private boolean enabled = false, repeatDaily = true, sendAllAtOnce = false;
	private List<ScheduleEntry> scheduleEntries = new LinkedList<ScheduleEntry>();
	
	/**
	 * Stays NullSchedule until testStarting builds a real schedule, and reverts to it in
	 * testEnded.
	 */
	private BatchResponseSchedule schedule = NullSchedule.INSTANCE;

	/**
	 * The bucket currently taking requests; null forces getThinkTime to fetch a fresh one.
	 */
	private Bucket bucket;
	/**
	 * All "now" readings, in this class and in the factory it configures, come from this provider;
	 * the one-argument constructor lets a different clock be supplied.
	 */
	DateTimeProvider dateTimeProvider;
	
	private DefaultScheduleFactory.ScheduleType scheduleType = DefaultScheduleFactory.ScheduleType.WALL_CLOCK;

	/**
	 * Null until configureWallClockScheduler, initialize or setScheduleFactory runs; testStarting
	 * dereferences it.
	 */
	private ScheduleFactory scheduleFactory;
	
	public BatchResponseThinkTimeCompanion() {
		this.dateTimeProvider = new DefaultDateTimeProvider();
	}

	public BatchResponseThinkTimeCompanion(DateTimeProvider provider) {
		this.dateTimeProvider = provider;		
	}

	@Override
	public long getThinkTime(Request request, TransientResponse response) {
		if (!enabled) {
			// Long.MIN_VALUE is returned both when the companion is disabled and when the schedule
			// has no buckets left.
			return Long.MIN_VALUE;
		}		

		// A new bucket is fetched when there is none, when its time is not strictly after now, or
		// when add() refuses the request. For example, a bucket due at 12:00 with now at 12:00 is
		// replaced.
		while (bucket == null || !bucket.getScheduledTime().isAfter(dateTimeProvider.now()) || !bucket.add()) {			
			bucket = schedule.getNextBucket();			
		}

		if (bucket == Bucket.NULL) {
			log.debug("No more scheduled buckets available");
			return Long.MIN_VALUE;
		}

		log.debug("Got scheduled time " + bucket.getScheduledTime());
		// Computed against a fresh reading of now. For example, a bucket at 12:15:00.000 and now
		// at 12:14:30.000 give 30000 ms.
		return (bucket.getScheduledTime().getMillis() - dateTimeProvider.now().getMillis());
	}
	
	@Override
	public boolean isEnabled(){
		return enabled;
	}
	
	public boolean isRepeatDaily() {
		return repeatDaily;
	}
	
	public List<ScheduleEntry> getScheduleEntries() {
		log.info("getScheduleEntries cloning {}", scheduleEntries.size());
		// Returns a shallow copy. The cast requires the field to be a LinkedList, which holds for
		// its initial value but otherwise depends on the list given to
		// configureWallClockScheduler.
		return (List<ScheduleEntry>) ((LinkedList<ScheduleEntry>) scheduleEntries).clone();
	}
	
	public void configureWallClockScheduler(
			boolean enabled, boolean repeatDaily, boolean sendAllAtOnce, String scheduleEndTime, List<ScheduleEntry> scheduleEntries) {
		
		this.enabled = enabled;
		this.repeatDaily = repeatDaily;
		this.sendAllAtOnce = sendAllAtOnce;
		// The caller's list is stored by reference, so the caller's later changes, and
		// initialize's clear(), act on the same list.
		this.scheduleEntries = scheduleEntries;		
		this.scheduleType = DefaultScheduleFactory.ScheduleType.WALL_CLOCK;
		this.scheduleEndTime = scheduleEndTime;
		
		this.scheduleFactory = 
				new DefaultScheduleFactory(scheduleType, scheduleEntries, repeatDaily, sendAllAtOnce, scheduleEndTime);
		
		// The factory receives this companion's clock.
		scheduleFactory.setDateTimeProvider(dateTimeProvider);
	}
	
	@Override
	public void testStarting(TestExec ts) throws TestRunException {
		// Each run builds a new schedule, and clearing the bucket makes the first getThinkTime
		// draw from it.
		schedule = scheduleFactory.build();
		bucket = null;
		this.setLongMsg(true, scheduleType.toString());
	}

	@Override
	public void testEnded(TestExec ts) throws TestRunException {		
		schedule = NullSchedule.INSTANCE;	
	}

	@Override
	public String getTypeName()throws Exception{
		return ModuleVSE.resources.get(
				"com.obvelor.lisa.vse.companion.BatchResponseThinkTimeCompanion.name", new String[] {});
	}

	@Override
	public void initialize(Element element) throws TestDefException {
		
		// Clears the existing list in place before refilling it from the XML.
		scheduleEntries.clear();
		
		Element batchResponseCompanionTag = XMLUtils.findChildElement(element, BATCH_RESPONSE_COMPANION_TAG);
		enabled = StrUtil.safeBooleanValue(batchResponseCompanionTag.getAttribute(ENABLED_ATTR), false);
				
		Element scheduleTag = XMLUtils.findChildElement(batchResponseCompanionTag, BATCH_RESPONSE_SCHEDULE_TAG);
		// valueOf throws IllegalArgumentException if the attribute does not name a ScheduleType
		// constant.
		scheduleType = DefaultScheduleFactory.ScheduleType.valueOf(scheduleTag.getAttribute(SCHEDULE_TYPE_ATTR));
		
		scheduleEndTime = StrUtil.safeString(scheduleTag.getAttribute(SCHEDULE_END_TIME_ATTR));
		
		repeatDaily = StrUtil.safeBooleanValue(scheduleTag.getAttribute(REPEAT_DAILY_ATTR), true);		
		sendAllAtOnce = StrUtil.safeBooleanValue(scheduleTag.getAttribute(SEND_ALL_AT_ONCE_ATTR), false);
		
		Element[] batchResponsePointTags = XMLUtils.findChildElements(scheduleTag, "scheduleEntry");
		for (Element batchResponsePointTag : batchResponsePointTags) {
			ScheduleEntry entry = new ScheduleEntry();
			entry.initialize(batchResponsePointTag);
			scheduleEntries.add(entry);
		}
		
		// The factory is given WALL_CLOCK; the parsed scheduleType is kept for writeSubXML,
		// equals, hashCode and the message set in testStarting.
		this.scheduleFactory = new DefaultScheduleFactory(
				DefaultScheduleFactory.ScheduleType.WALL_CLOCK, scheduleEntries, repeatDaily, sendAllAtOnce, scheduleEndTime);				
	}
	
	/**
	 * Writes the same tag and attribute names that initialize reads, with the entries nested
	 * inside the schedule tag, so the output can be read back.
	 */
	public void writeSubXML(PrintWriter out) {

		Map<String, String> batchResponseAttributes = new HashMap<String, String>();
		batchResponseAttributes.put(ENABLED_ATTR, String.valueOf(enabled));
		XMLUtils.streamOpenTag(out, BATCH_RESPONSE_COMPANION_TAG, batchResponseAttributes);
		out.println();
		
		Map<String, String> scheduleAttributes = new HashMap<String, String>();
		scheduleAttributes.put(SCHEDULE_TYPE_ATTR, scheduleType.name());
		scheduleAttributes.put(REPEAT_DAILY_ATTR, String.valueOf(repeatDaily));
		scheduleAttributes.put(SEND_ALL_AT_ONCE_ATTR, String.valueOf(sendAllAtOnce));
		log.debug("Saving scheduleEndTime " + scheduleEndTime);
		// String.valueOf writes "null" if the end time was set to null through
		// configureWallClockScheduler.
		scheduleAttributes.put(SCHEDULE_END_TIME_ATTR, String.valueOf(scheduleEndTime));
		XMLUtils.streamOpenTag(out, BATCH_RESPONSE_SCHEDULE_TAG, scheduleAttributes);
		out.println();
								
		for (ScheduleEntry entry : scheduleEntries) {
			entry.writeSubXML(out);
			out.println();
		}		
		
		XMLUtils.streamCloseTag(out, BATCH_RESPONSE_SCHEDULE_TAG);
		out.println();
		XMLUtils.streamCloseTag(out, BATCH_RESPONSE_COMPANION_TAG);
		out.println();
	}

	/**
	 * Replaces the factory used to build the schedule when a test starts.
	 * @param scheduleFactory
	 */
	public void setScheduleFactory(ScheduleFactory scheduleFactory) {
		this.scheduleFactory = scheduleFactory;		
	}	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses. sendAllAtOnce and scheduleEndTime
		// are left out, matching equals.
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + (repeatDaily ? 1231 : 1237);
		result = prime * result
				+ ((scheduleEntries == null) ? 0 : scheduleEntries.hashCode());
		result = prime * result
				+ ((scheduleType == null) ? 0 : scheduleType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BatchResponseThinkTimeCompanion other = (BatchResponseThinkTimeCompanion) obj;
		if (enabled != other.enabled)
			return false;
		if (repeatDaily != other.repeatDaily)
			return false;
		if (scheduleEntries == null) {
			if (other.scheduleEntries != null)
				return false;
		} else if (!scheduleEntries.equals(other.scheduleEntries))
			return false;
		if (scheduleType != other.scheduleType)
			return false;
		return true;
	}

	public boolean isSendAllAtOnce() {
		return sendAllAtOnce;
	}

	public String getScheduleEndTime() {
		return scheduleEndTime;
	}
}

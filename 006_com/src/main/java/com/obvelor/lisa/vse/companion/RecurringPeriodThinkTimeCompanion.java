/*
 * Delays virtual service responses so they go out in batches on a recurring schedule. Settings
 * come in through initialize (from XML) or configure (from the editor), and both build the
 * schedule factory. Either one must run before testStarting, because testStarting dereferences
 * scheduleFactory and scheduleType. testStarting builds a fresh schedule from that factory, and
 * getThinkTime then draws buckets from it, keeping the current bucket across calls. testEnded puts
 * the schedule back to NullSchedule. writeSubXML writes the same tag and attribute layout that
 * initialize reads.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.companion.BaseRecurringSchedule.StartTimeBoundary;
import com.obvelor.lisa.vse.companion.DefaultScheduleFactory.ScheduleType;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.PeriodType;
import org.joda.time.ReadablePeriod;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@Companion(nameKey = "RecurringPeriodThinkTimeCompanion.name", descriptionKey = "RecurringPeriodThinkTimeCompanion.description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = "vsecomps", controller = "com.obvelor.lisa.editor.CompanionController", editor = RecurringPeriodThinkTimeEditor.CLASS)
public class RecurringPeriodThinkTimeCompanion extends CompanionBase implements ThinkTimeCompanion {

	private static final Logger log = LoggerFactory.getLogger(RecurringPeriodThinkTimeCompanion.class);
	
	public static final String RECURRING_PERIOD_COMPANION_TAG = "RecurringPeriodCompanion";
	public static final String ENABLED_ATTR = "enabled";

	public static final String REPEAT_DAILY_ATTR = "repeatDaily";
	public static final String SEND_ALL_AT_ONCE_ATTR = "sendAllAtOnce";
	public static final String RECURRING_PERIOD_SCHEDULE_TAG = "RecurringPeriodSchedule";
	public static final String START_TIME_BOUNDARY_ATTR = "startTimeBoundary";
	public static final String PERIOD_ATTR = "period";
	public static final String QUANTITY_ATTR = "quantity";
	public static final String SCHEDULE_TYPE_ATTR = "type";
	
	/**
	 * Starts false, so getThinkTime returns the Long.MIN_VALUE sentinel until initialize or
	 * configure turns it on.
	 */
	private boolean enabled = false;
	private boolean repeatDaily = true;
	private boolean sendAllAtOnce = false;
	private StartTimeBoundary startTimeBoundary = StartTimeBoundary.IMMEDIATE;
	private ReadablePeriod period = Minutes.ONE;
	private PeriodType periodType = PeriodType.minutes();
	/**
	 * Batch size for each bucket; initialize or configure must set it, since it has no default.
	 */
	private long quantity;
	/**
	 * One clock shared by getThinkTime and the schedule factory, so the bucket times and "now"
	 * come from the same source.
	 */
	private DateTimeProvider dateTimeProvider = new DefaultDateTimeProvider();
	/**
	 * Holds NullSchedule whenever no test is running; testStarting swaps in a built schedule.
	 */
	private BatchResponseSchedule schedule = NullSchedule.INSTANCE;
	/**
	 * The bucket currently taking responses, kept across getThinkTime calls; null forces the next
	 * call to fetch a new bucket.
	 */
	private Bucket bucket;
	/**
	 * Read from XML in initialize, but derived from sendAllAtOnce in configure.
	 */
	private ScheduleType scheduleType;
	/**
	 * Stays null until initialize, configure or setScheduleFactory runs; testStarting needs it.
	 */
	private ScheduleFactory scheduleFactory;
	/**
	 * Prints the period in ISO form for writeSubXML: Minutes.minutes(60) prints "PT60M" and
	 * Hours.hours(2) prints "PT2H". initialize can parse both forms back.
	 */
	private static PeriodFormatter isoPeriodFormatter = ISOPeriodFormat.standard();
	/**
	 * initialize compares the ISO period's last character with these suffixes to pick the minutes
	 * or hours parser.
	 */
	public static final String MINUTE_SUFFIX = "M";
	public static final String HOUR_SUFFIX = "H";

	public RecurringPeriodThinkTimeCompanion() {
	}

	/**
	 * Lets the caller supply the clock used by getThinkTime and passed to the factory in
	 * initialize.
	 */
	public RecurringPeriodThinkTimeCompanion(final DateTimeProvider dateTimeProvider) {
		this.dateTimeProvider = dateTimeProvider;
	}

	@Override
	public void testStarting(TestExec ts) throws TestRunException {
		// A new schedule each run restarts the buckets from the start boundary. Clearing bucket
		// stops a bucket left over from the previous run from being reused.
		schedule = scheduleFactory.build();
		bucket = null;
		setLongMsg(true, scheduleType.toString());
	}

	@Override
	public void testEnded(TestExec ts) throws TestRunException {
		schedule = NullSchedule.INSTANCE;
	}

	@Override
	public String getTypeName() throws Exception {
		return ModuleVSE.resources.get("RecurringPeriodThinkTimeCompanion.name", new String[0]);
	}
	
	public PeriodType getPeriodType() {
		return periodType;
	}

	@Override
	public long getThinkTime(Request request, TransientResponse response) {
		
		// Same sentinel as an exhausted schedule.
		if(!enabled) {
			return Long.MIN_VALUE;
		}

		// skip buckets that are already due or full until one can take this response
		while (bucket == null || !bucket.getScheduledTime().isAfter(dateTimeProvider.now()) || !bucket.add()) {
			bucket = schedule.getNextBucket();
		}
		
		// The schedule signals exhaustion by returning Bucket.NULL, for example when quantity is
		// below one.
		if (bucket == Bucket.NULL) {
			log.debug("Got null bucket. No more scheduled buckets available");
			return Long.MIN_VALUE;
		}

		log.debug("Got scheduled time " + bucket.getScheduledTime());

		// Delay in milliseconds until the bucket fires: a bucket at 10:00:00 with now at 09:58:30
		// gives 90000.
		return bucket.getScheduledTime().getMillis() - dateTimeProvider.now().getMillis();
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	// expected usage:
	// <RecurringPeriodCompanion enabled="true">
	// <RecurringPeriodSchedule type="RECURRING_PERIOD" repeatDaily="true"
	// sendAllAtOnce="false" startTimeBoundary="IMMEDIATE" period="PT60M"
	// quantity="6" />
	// </RecurringPeriodCompanion>
	public void initialize(Element element) throws TestDefException {

		// DOM getAttribute returns "" for a missing attribute. A missing type or startTimeBoundary
		// therefore makes valueOf throw IllegalArgumentException, and a missing quantity makes
		// Long.valueOf throw NumberFormatException.
		Element recurringPeriodCompanionTag = XMLUtils.findChildElement(element, RECURRING_PERIOD_COMPANION_TAG);
		enabled = StrUtil.safeBooleanValue(recurringPeriodCompanionTag.getAttribute(ENABLED_ATTR), false);
		Element recurringPeriodConfigTag = XMLUtils.findChildElement(recurringPeriodCompanionTag, RECURRING_PERIOD_SCHEDULE_TAG);
		scheduleType = ScheduleType.valueOf(recurringPeriodConfigTag.getAttribute(SCHEDULE_TYPE_ATTR));
		repeatDaily = StrUtil.safeBooleanValue(recurringPeriodConfigTag.getAttribute(REPEAT_DAILY_ATTR), true);
		sendAllAtOnce = StrUtil.safeBooleanValue(recurringPeriodConfigTag.getAttribute(SEND_ALL_AT_ONCE_ATTR), false);
		startTimeBoundary = StartTimeBoundary.valueOf(recurringPeriodConfigTag.getAttribute(START_TIME_BOUNDARY_ATTR));
		String recurringPeriodStr = recurringPeriodConfigTag.getAttribute(PERIOD_ATTR);
		// "PT60M" parses to Minutes 60 with a minutes type, and "PT2H" parses to Hours 2 with an
		// hours type. The editor uses periodType to pick which unit to show.
		if (recurringPeriodStr.endsWith(MINUTE_SUFFIX)) {
			period = Minutes.parseMinutes(recurringPeriodStr);
			periodType = PeriodType.minutes();
		} else if (recurringPeriodStr.endsWith(HOUR_SUFFIX)) {
			period = Hours.parseHours(recurringPeriodStr);
			periodType = PeriodType.hours();
		} else {
			// Any other period string, such as "PT30S", aborts initialization.
			throw new RuntimeException("Unsupported period string " + recurringPeriodStr);
		}
		quantity = Long.valueOf(recurringPeriodConfigTag.getAttribute(QUANTITY_ATTR));
		log.debug("scheduleType " + scheduleType.name());
		// sendAllAtOnce is not passed to the factory. Here it is kept only so the editor and
		// writeSubXML can show it.
		scheduleFactory = new DefaultScheduleFactory(scheduleType, repeatDaily, startTimeBoundary, period,
				quantity);
		scheduleFactory.setDateTimeProvider(dateTimeProvider);
	}

	@Override
	public void writeSubXML(PrintWriter out) {
		// Output has the shape of the usage comment on initialize, with one nested schedule tag
		// closed inside the companion tag.
		Map<String, String> companionAttributes = new HashMap<String, String>();
		companionAttributes.put(ENABLED_ATTR, String.valueOf(enabled));
		XMLUtils.streamOpenTag(out, RECURRING_PERIOD_COMPANION_TAG, companionAttributes);
		out.println();
		
		Map<String, String> scheduleAttributes = new HashMap<String, String>();
		scheduleAttributes.put(SCHEDULE_TYPE_ATTR, scheduleType.name());
		scheduleAttributes.put(REPEAT_DAILY_ATTR, Boolean.toString(repeatDaily));
		scheduleAttributes.put(SEND_ALL_AT_ONCE_ATTR, Boolean.toString(sendAllAtOnce));
		scheduleAttributes.put(START_TIME_BOUNDARY_ATTR, startTimeBoundary.name());
		// Written in ISO form so the suffix check in initialize can read it back.
		scheduleAttributes.put(PERIOD_ATTR, isoPeriodFormatter.print(period));
		scheduleAttributes.put(QUANTITY_ATTR, String.valueOf(quantity));
		XMLUtils.streamOpenTag(out, RECURRING_PERIOD_SCHEDULE_TAG, scheduleAttributes);
		XMLUtils.streamCloseTag(out, RECURRING_PERIOD_SCHEDULE_TAG);
		XMLUtils.streamCloseTag(out, RECURRING_PERIOD_COMPANION_TAG);
	}

	public boolean isRepeatDaily() {
		return repeatDaily;
	}

	public boolean isSendAllAtOnce() {
		return sendAllAtOnce;
	}
	/**
	 * A null period leaves periodType unchanged, so the editor keeps its previous unit. The
	 * schedule type follows sendAllAtOnce: true gives RECURRING_PERIOD and false gives
	 * RECURRING_SPREAD_SCHEDULE.
	 */
	public void configure(boolean enabled, boolean repeatDaily, boolean sendAllAtOnce, StartTimeBoundary startTimeBoundary, ReadablePeriod period,
			long quantity) {
		this.enabled = enabled;
		this.repeatDaily = repeatDaily;
		this.sendAllAtOnce = sendAllAtOnce;
		this.period = period;
		if (period != null) {
			this.periodType = period.getPeriodType();
		}
		this.startTimeBoundary = startTimeBoundary;
		this.quantity = quantity;
		this.scheduleType = sendAllAtOnce ? ScheduleType.RECURRING_PERIOD : ScheduleType.RECURRING_SPREAD_SCHEDULE;
		scheduleFactory = new DefaultScheduleFactory(scheduleType, repeatDaily, startTimeBoundary, period,
				quantity);
	}
	
	/**
	 * The provider is set after the delegate call because that call replaces scheduleFactory.
	 * Setting it earlier would be lost on the old factory.
	 */
	public void configure(boolean enabled, boolean repeatDaily, boolean sendAllAtOnce, StartTimeBoundary startTimeBoundary, ReadablePeriod period,
			long quantity, DateTimeProvider provider) {
		log.debug("configuring with provider recurring period " + period);
		configure(enabled, repeatDaily, sendAllAtOnce, startTimeBoundary, period, quantity);
		this.dateTimeProvider = provider;
		scheduleFactory.setDateTimeProvider(provider);
	}
	
	/**
	 * Replaces the factory that the next testStarting uses. A later initialize or configure
	 * overwrites it again.
	 */
	public void setScheduleFactory(ScheduleFactory scheduleFactory) {
		this.scheduleFactory = scheduleFactory;
	}

	public StartTimeBoundary getStartTimeBoundary() {
		return startTimeBoundary;
	}

	public ReadablePeriod getPeriod() {
		return period;
	}

	public long getQuantity() {
		return quantity;
	}

	/**
	 * Hashes the same configuration fields that equals compares. The boolean constants 1231/1237
	 * match Boolean.hashCode. Runtime state (schedule, bucket, clock, factory) and periodType are
	 * left out.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + (repeatDaily ? 1231 : 1237);
		result = prime * result + (sendAllAtOnce ? 1231 : 1237);
		result = prime * result + ((period == null) ? 0 : period.hashCode());
		result = prime * result + (int) (quantity ^ (quantity >>> 32));
		result = prime * result + ((scheduleType == null) ? 0 : scheduleType.hashCode());
		result = prime * result + ((startTimeBoundary == null) ? 0 : startTimeBoundary.hashCode());
		return result;
	}

	/**
	 * Two companions are equal when their saved configuration matches; the clock and the run state
	 * are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RecurringPeriodThinkTimeCompanion other = (RecurringPeriodThinkTimeCompanion) obj;
		if (enabled != other.enabled) {
			return false;
		}
		if (repeatDaily != other.repeatDaily) {
			return false;
		}
		if (sendAllAtOnce != other.sendAllAtOnce) {
			return false;
		}
		if (period == null) {
			if (other.period != null) {
				return false;
			}
		} else if (!period.equals(other.period)) {
			return false;
		}
		if (quantity != other.quantity) {
			return false;
		}
		if (scheduleType != other.scheduleType) {
			return false;
		}
		if (startTimeBoundary != other.startTimeBoundary) {
			return false;
		}
		return true;
	}

}

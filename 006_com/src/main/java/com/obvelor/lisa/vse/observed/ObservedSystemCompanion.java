/*
 * Supplies think times for a virtual service from observed time-series samples matched against
 * each incoming request. Settings and a data provider are read from XML in initialize and written
 * back under the same tag names by writeSubXML. When the first of possibly several test runs
 * starts, the run goes to the provider, the provider's mapping strategy is taken and a
 * DataRefresher (built with this companion) is started. That refresher is stopped when the last
 * run ends. Samples are stored through setSampleData, and getThinkTime matches requests against
 * them at the refresher's current offset.
 */
package com.obvelor.lisa.vse.observed;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.companion.ThinkTimeCompanion;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This companion supplies think times taken from observed time-series
 * samples, matched against incoming requests.
 */
@Companion(
    nameKey = "com.obvelor.lisa.vse.observed.ObservedSystemCompanion.name",
    descriptionKey = "com.obvelor.lisa.vse.observed.ObservedSystemCompanion.description",
    moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
    category = "vsecomps",
    controller = "com.obvelor.lisa.editor.CompanionController",
    editor = "com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor")
public final class ObservedSystemCompanion extends CompanionBase implements ThinkTimeCompanion {
	protected static Log logger = LogFactory.getLog("com.obvelor.lisa.vse.observed.ObservedSystemCompanion");
	
	@NonNls
	private static final String START_TS               = "StartTimestamp";
	@NonNls
	private static final String END_TS                 = "EndTimestamp";
	@NonNls
	private static final String ASSUMED_RUN_LENGTH     = "AssumedRunLength";
	@NonNls
	private static final String ASSUMED_RUN_LENGTH_UNITS = "AssumedRunLengthUnits";
	@NonNls
	private static final String BUFFER_SIZE            = "BufferSize";
	@NonNls
	private static final String BUFFER_SIZE_UNITS        = "BufferSizeUnits";
	@NonNls
	private static final String ENABLED                = "Enabled";
	@NonNls
	private static final String DATA_PROVIDER          = "DataProvider";
	@NonNls
	private static final String DATA_PROVIDER_TYPE     = "type";
	
	/**
	 * The pattern comes from module resources, and one formatter both parses the timestamps in
	 * initialize and formats them in writeSubXML, so saved values read back in the same form.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(
			ModuleVSE.resources.get("autogen.vse.observed.ObservedSystemCompanion.str.9"))); //$NON-NLS-1$
	private ObservedSystemMappingStrategy mappingStrategy;
	/**
	 * Counts the test runs that have started but not ended on this instance, so that only the
	 * first start and the last end drive the refresher.
	 */
	private AtomicInteger useCount;
	private DataRefresher refresher;
	private Date startTS = new Date();
    /**
     * By default the window ends one hour (60*60*1000 = 3,600,000 ms) after the moment the
     * companion was created.
     */
    private Date endTS = new Date(startTS.getTime() + 60*60*1000);
    private int assumedRunLength = 1;
    /**
     * Unit code 10 is hours in convertToMilliseconds, so both the default run length and the
     * default buffer (1 of unit 10) are 3,600,000 ms.
     */
    private int assumedRunLengthUnit = 10;
    private int bufferSize = 1;
    private int bufferSizeUnit = 10;
    private boolean enabled = true;
    private ObservedSystemDataProvider provider;
    /**
     * Stays null until samples are stored, and getThinkTime returns Long.MIN_VALUE while it is
     * null.
     */
    private List<Sample> samples;
	
    public ObservedSystemCompanion() {
        useCount = new AtomicInteger(0);
        refresher = new DataRefresher(this);
    }
    
    /**
     * Initialises the companion
     */
    @Override
	public void initialize (Element e)
	throws TestDefException {
        initialize(e, null);
    }
    
    /**
     * Initialises the companion, passing any pre-existing launch state on to the data provider
     */
    @SuppressWarnings("boxing")
    @Override
	public void initialize (Element e, Map<String, Object> launchState)
	throws TestDefException {
        // Boolean.parseBoolean yields false for a missing element or any text other than "true" in
        // any case.
        setEnabled(Boolean.parseBoolean(XMLUtils.findChildGetItsText(e, ENABLED)));
        
        try {
            String txt = XMLUtils.findChildGetItsText(e, START_TS);
            // A missing or empty timestamp leaves the current value, which is the default or an
            // earlier setting.
            if (!StrUtil.isEmpty(txt)) {
                setStartTimestamp(sdf.parse(txt));
            }
            txt = XMLUtils.findChildGetItsText(e, END_TS);
            if (!StrUtil.isEmpty(txt)) {
                setEndTimestamp(sdf.parse(txt));
            }
        } 
        catch (ParseException ee) {
            throw new TestDefException(ModuleVSE.resources.get("autogen.vse.observed.ObservedSystemCompanion.str.10"), ee); //$NON-NLS-1$
        }
        
        // Unlike the timestamps, these four elements must hold integers, because Integer.valueOf
        // throws NumberFormatException on absent or non-numeric text.
        setAssumedRunLength(Integer.valueOf(XMLUtils.findChildGetItsText(e, ASSUMED_RUN_LENGTH)));
        setAssumedRunLengthUnit(Integer.valueOf(XMLUtils.findChildGetItsText(e, ASSUMED_RUN_LENGTH_UNITS)));
        setBufferSize(Integer.valueOf(XMLUtils.findChildGetItsText(e, BUFFER_SIZE)));
        setBufferSizeUnit(Integer.valueOf(XMLUtils.findChildGetItsText(e, BUFFER_SIZE_UNITS)));
        
        // Without a DataProvider element the existing provider, possibly null, is kept.
        Element child = XMLUtils.findChildElement(e, DATA_PROVIDER);
        if (child != null) {
            String type = child.getAttribute(DATA_PROVIDER_TYPE);
            // The type attribute selects the provider kind, and an unknown type stops
            // initialisation with a definition error that names it.
            DataProviderInfo info = DataProviderInfo.getInfo(type);
            if (info == null) {
                throw new TestDefException(ModuleVSE.resources.get("autogen.vse.observed.ObservedSystemCompanion.str.11", type), null); //$NON-NLS-1$
            }
            
            provider = info.createProvider();
            // The launch state is applied before provider.initialize so that the provider's own
            // initialisation can already use those values.
            if (launchState != null) {
                // the provider should also be able to make use of any pre-existing state
                provider.getTestExec().setStateValues(launchState, false);
            }
            
            provider.initialize(child);
        }
    }
    
    @Override
	public void writeSubXML (PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, ENABLED, String.valueOf(isEnabled()));
        // Null timestamps are left out here, and initialize then keeps its current values for
        // them.
        if (startTS != null) {
            XMLUtils.streamTagAndChild(pw, START_TS, sdf.format(startTS));
        }
        if (endTS != null) {
            XMLUtils.streamTagAndChild(pw, END_TS, sdf.format(endTS));
        }
        XMLUtils.streamTagAndChild(pw, ASSUMED_RUN_LENGTH, String.valueOf(getAssumedRunLength()));
        XMLUtils.streamTagAndChild(pw, ASSUMED_RUN_LENGTH_UNITS, String.valueOf(getAssumedRunLengthUnit()));
        XMLUtils.streamTagAndChild(pw, BUFFER_SIZE, String.valueOf(getBufferSize()));
        XMLUtils.streamTagAndChild(pw, BUFFER_SIZE_UNITS, String.valueOf(getBufferSizeUnit()));

        if (provider != null) {
            // The type attribute holds the provider's class name, and this is the value the
            // DataProvider element carries back into initialize.
            XMLUtils.streamOpenTag(pw, DATA_PROVIDER, DATA_PROVIDER_TYPE + "=\"" + provider.getClass().getName() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
            provider.writeSubXML(pw);
            XMLUtils.streamCloseTag(pw, DATA_PROVIDER);
        }
    }
    
    @Override
	public boolean isEnabled () {
        return enabled;
    }
    
    public void setEnabled (boolean enabled) {
        this.enabled = enabled;
    }
    
    @Override
	@SuppressWarnings("boxing")
    public void testStarting (TestExec te) throws TestRunException {
        // The && short-circuits, so a disabled companion never changes the count. Only the
        // transition from 0 to 1 wires the provider to the run and starts the refresher, so the
        // provider must already be set by then.
        if (isEnabled() && useCount.incrementAndGet() == 1) {
            provider.setTestExec(te);
            mappingStrategy = provider.getMappingStrategy();
            refresher.start();
            setLongMsg(true, ModuleVSE.resources.get("autogen.vse.observed.ObservedSystemCompanion.str.13"));
        }
    }
    
    /**
     * Package-private setter for the currently stored samples.
     */
    void setSampleData (List<Sample> samples) {
        this.samples = samples;
    }
    
    /**
     * Returns the currently stored samples.
     */
    protected List<Sample> getSampleData () {
        return samples;
    }
    
    /**
     * Implementation of {@link ThinkTimeCompanion#getThinkTime}.
     */
    @Override
	public long getThinkTime (Request req, TransientResponse resp) {
        // Long.MIN_VALUE serves as the no-think-time result, both before any samples exist and
        // when nothing matches.
        if (samples == null) {
            return Long.MIN_VALUE;
        }

        // The strategy is assigned only in testStarting, so once samples exist but no enabled run
        // has started, this call throws instead of matching.
        if (mappingStrategy == null) {
            throw new IllegalArgumentException(
            	ModuleVSE.resources.get("autogen.vse.observed.ObservedSystemCompanion.str.12")); //$NON-NLS-1$
        }
        // The strategy picks a sample using the request, the response, all current samples and the
        // refresher's position in the observed timeline, and that sample's response time becomes
        // the think time.
        Sample s = mappingStrategy.matchSample(req, resp, samples, refresher.getCurrentOffset());
        long ret = (s == null) ? Long.MIN_VALUE : s.getResponseTime();
        if (logger.isDebugEnabled()) {
            logger.debug("ObserverdThinkTimeCompanion is setting think time to " + ret + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        return ret;
    }
    
    @Override
	public void testEnded (TestExec te) throws TestRunException {
        // This mirrors the start condition, so the refresher stops only when the last enabled run
        // ends.
        if (isEnabled() && useCount.decrementAndGet() == 0) {
            refresher.stop();
        }
    }
    
    public String getTypeName () {
        return ModuleLegacy.resources.get("vsobservedsys.companion.name"); //$NON-NLS-1$
    }

    public Date getStartTimestamp () {
        return startTS;
    }
    
    public void setStartTimestamp (Date startTS) {
        this.startTS = startTS;
    }

    public Date getEndTimestamp () {
        return endTS;
    }
    
    public void setEndTimestamp (Date endTS) {
        this.endTS = endTS;
    }
    
    public int getBufferSize () {
        return bufferSize;
    }
    
    public void setBufferSize (int bufferSize) {
        this.bufferSize = bufferSize;
    }
    
    public int getBufferSizeUnit () {
        return bufferSizeUnit;
    }
    
    public void setBufferSizeUnit (int bufferSizeUnit) {
        this.bufferSizeUnit = bufferSizeUnit;
    }
    
    /**
     * For example, bufferSize 30 with unit 12 (minutes) gives 30 * 60,000 = 1,800,000 ms.
     */
    long getBufferSizeMillis () {
        return convertToMilliseconds(bufferSize, bufferSizeUnit);
    }

    public int getAssumedRunLength () {
            return assumedRunLength;
    }
    
    public void setAssumedRunLength (int assumedRunLength) {
            this.assumedRunLength = assumedRunLength;
    }
    
    public int getAssumedRunLengthUnit () {
            return assumedRunLengthUnit;
    }
    
    public void setAssumedRunLengthUnit (int assumedRunLengthUnit) {
            this.assumedRunLengthUnit = assumedRunLengthUnit;
    }

    /**
     * For example, the defaults of 1 and unit 10 give 3,600,000 ms.
     */
    long getAssumedRunLengthMillis () {
        return convertToMilliseconds(assumedRunLength, assumedRunLengthUnit);
    }

    public ObservedSystemDataProvider getProvider () {
            return provider;
    }
    
    public void setProvider (ObservedSystemDataProvider provider) {
            this.provider = provider;
    }
    
    // unit codes: 5 = day, 10 = hour, 12 = minute, 13 = second, 14 = millisecond
    private static long convertToMilliseconds (int num, int units) {
        // The 1000L factor makes the products long arithmetic, so 30 days = 2,592,000,000 ms does
        // not overflow int. Any unit code not listed gives 0 ms.
        switch (units) {
            case 5:
                return num * 1000L * 60 * 60 * 24;
            case 10:
                return num * 1000L * 60 * 60;
            case 12:
                return num * 1000L * 60;
            case 13:
                return num * 1000L;
            case 14:
                return num;
        }
        return 0;
    }

}

/*
 * Runs a configured subprocess whenever the test raises one of a chosen set of events, and can
 * first copy event attributes into test state properties. initialize reads the event names, the
 * event-component mapping and the subprocess from XML, and writeSubXML writes them back under the
 * same three tags. testStarting turns the event names into an index filter and registers an
 * anonymous listener with the test's event manager. For each event it receives, that listener
 * renames the shared subprocess node, fills state from the event and runs the node. Setters keep
 * event and component names in root-locale form, and the view getters convert them to the default
 * locale for display.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.stats.I18nString;
import com.obvelor.lisa.utils.ExecSubProcessNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This companion runs a subprocess each time an event occurs. The event can be filtered. Selected event
 * attributes can be copied into test state properties before the subprocess runs.
 */
@Companion(nameKey = "com.obvelor.lisa.test.EventSubprocessCompanion.name", descriptionKey = "com.obvelor.lisa.test.EventSubprocessCompanion.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "knowncomps", controller = "com.obvelor.lisa.editor.CompanionController", editor = "com.obvelor.lisa.editor.EventSubprocessCompanionEditor")
public class EventSubprocessCompanion extends CompanionBase implements Serializable {

    @NonNls
    public static final String EVENTS_TAG = "Events";
    /** XML tag */
    public static final String EVENT_COMPS_TAG = "EventComponents";
    /** XML tag */
    public static final String SUBPROCESS_TAG = "CompanionSubprocess";

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.test.EventSubprocessCompanion");
    private static final String TIMESTAMP_KEY = "Timestamp";
    private static final String longDescI18N =
        ModuleCore.resources.get("testevent.event.name.long.desc", new String[0]);

    /**
     * Event names to listen for, held as the keys of its parameters; testStarting uses only the
     * keys, never the values.
     */
    private ParameterList events;
    /**
     * Maps event attribute names (keys) to state property names (values); when empty, the listener
     * copies nothing into state.
     */
    private ParameterList eventComps;
    /**
     * One subprocess node reused for every event, so its name and test case are reset before each
     * run.
     */
    private ExecSubProcessNode subproc;
    /**
     * Turns an event into XML so setSubprocParams can read event values from the root element's
     * attributes.
     */
    private XStream xstream = TestEvent.getXStreamer();

    public String getTypeName() {
        return ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.typeNameMsg", new String[0]);
    }

    @Override
    public void initialize(Element compEl) throws TestDefException {
        // collect the test events to listen for
        Element pl = XMLUtils.findChildElement(compEl, EVENTS_TAG);
        // A missing element gives an empty list rather than null, so testStarting can call
        // getKeyArray and size without a null check.
        events = pl == null ? new ParameterList() : new ParameterList(pl);

        // collect the test event components
        pl = XMLUtils.findChildElement(compEl, EVENT_COMPS_TAG);
        eventComps = pl == null ? new ParameterList() : new ParameterList(pl);

        // instantiate the subprocess node
        subproc = new ExecSubProcessNode();

        // collect the XML used to reconstitute the subprocess
        pl = XMLUtils.findChildElement(compEl, SUBPROCESS_TAG);
        if (pl != null) {
            // A new node is always created above, but without the subprocess element it is left
            // uninitialized.
            subproc.initialize(null, pl);
        }
    }

    @Override
    public void writeSubXML(PrintWriter ps) {
        XMLUtils.streamOpenTag(ps, EVENTS_TAG);
        if (events != null) {
            // write all the filtered event names
            events.writeXML(ps, 4, false);
        }
        XMLUtils.streamCloseTag(ps, EVENTS_TAG);

        XMLUtils.streamOpenTag(ps, EVENT_COMPS_TAG);
        if (eventComps != null) {
            // write all the filtered event components
            ParameterList eventCompsModel = convertEventCompsForModel(eventComps);
            eventCompsModel.writeXML(ps, 4, false);
        }
        XMLUtils.streamCloseTag(ps, EVENT_COMPS_TAG);

        XMLUtils.streamOpenTag(ps, SUBPROCESS_TAG);

        // write the subprocess xml to replicate it
        if (subproc != null) {
            subproc.writeSubXML(ps);
        }
        XMLUtils.streamCloseTag(ps, SUBPROCESS_TAG);
    }

    /**
     * The display string and the filter are computed once, and one listener is registered for the
     * whole run; any Throwable, including one thrown during registration, is rethrown wrapped in a
     * TestRunException.
     */
    @Override
    public void testStarting(final TestExec ts) throws TestRunException {
        try {
            String[] keys = events.getKeyArray();
            String eventStr = makeString(keys);
            int[] evtFilter = makeEventFilter(keys);

            TestEventMgr evtMgr = ts.getTestEventMgr();
            evtMgr.addListener(new TestEventListener() {
                public void testEvent(TestEvent e) throws Exception {
                    /*
                     * We need to prevent a recursive event call from happening
                     */
                    StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                    // Inside the anonymous class getClass() is the listener class itself, so this
                    // name matches only frames of this listener's testEvent.
                    String methodName = getClass().getName() + ".testEvent";
                    // If this listener is already further up the stack, the nested event is
                    // skipped instead of starting a second subprocess run inside the first.
                    if (isRecursive(elements, methodName)) {
                        log.info(
                            "Event-driven subprocess companion will bypass the following event in order to avoid recursive situation: " +
                                e.toString());
                        /*
                         * This event will be bypassed, but the original event will continue being notified
                         */
                        return;
                    }

                    // Announces the listener call before the subprocess runs, naming the event,
                    // the subprocess and this companion's type.
                    ts.raiseEvent(TestEvent.EVENT_LISTENER_CALLED, ModuleLegacy.resources.get(
                        "com.obvelor.lisa.test.EventSubprocessCompanion.event.shortmsg", new String[] {e.getEventForView()}),
                        ModuleLegacy.resources.get(
                            "com.obvelor.lisa.test.EventSubprocessCompanion.event.longmsg", new String[] {
                                subproc.generateName(), e.getEventForView(), EventSubprocessCompanion.this.getTypeName()}));

                    // Reset on each event because the same node instance serves every call.
                    subproc.setName(subproc.generateName());
                    subproc.setTest(ts.getTestCase());

                    // do we want to pull properties out of the event first?
                    if (eventComps.size() > 0) {
                        // State is filled before doFullExec so the subprocess can read the copied
                        // properties.
                        setSubprocParams(ts, e, eventComps);
                    }

                    // run the subprocess
                    subproc.doFullExec(ts);
                }
            }, evtFilter);

            setLongMsg(true, ModuleLegacy.resources.get(
                "com.obvelor.lisa.test.EventSubprocessCompanion.starting", new String[] {subproc.generateName(), eventStr}));
        } catch (Throwable tw) {
            throw new TestRunException(ModuleLegacy.resources.get(
                "com.obvelor.lisa.test.EventSubprocessCompanion.error", new String[0]), tw);
        }
    }

    @Override
    public void testEnded(TestExec ts) throws TestRunException {
    }

    /**
     * Returns the indexes into TestEvent.eventNames that are not among the wanted events, and
     * testStarting passes this array as the listener filter. Each wanted name is used as a regular
     * expression via String.matches, and only its first matching master name counts. Example: with
     * five master names and one wanted name matching index 2, the result is {0, 1, 3, 4}.
     */
    protected static int[] makeEventFilter(String[] wantedEvents) {
        int[] retFilter = null;
        // treat a missing event list as empty
        wantedEvents = wantedEvents == null ? new String[0] : wantedEvents;
        int keySize = wantedEvents.length;
        int[] includeEvents = new int[keySize];
        for (int i = 0; i < keySize; i++) {
            includeEvents[i] = -1;
            // find index for event name
            // i comes from events list
            // j comes from master list
            for (int j = 0; j < TestEvent.eventNames.length; j++) {
                if (TestEvent.eventNames[j].matches(wantedEvents[i])) {
                    // A wanted name that matches nothing leaves its slot at -1, so no event index
                    // is treated as wanted for it.
                    includeEvents[i] = j;
                    break;
                }
            }
        }

        // the filter holds every event index that is not among the wanted events
        ArrayList<Integer> evtFilterList = new ArrayList<Integer>();
        // Every master index is tested against all wanted slots; -1 slots never equal an index, so
        // if no wanted name matched, every index ends up in the filter.
        for (int i = 0; i < TestEvent.eventNames.length; i++) {
            if (includeEvents.length > 0) {
                boolean found = false;
                for (int includeEvent : includeEvents) {
                    if (i == includeEvent) {
                        found = true;
                        break;
                    }
                }
                
                if (!found) {
                    evtFilterList.add(i);
                }
            } else {
    	        // With no wanted names at all, every index goes into the filter.
    	        evtFilterList.add(i);
            }
        }

        // Copied into a primitive array because that is the type the listener registration takes.
        int size = evtFilterList.size();
        retFilter = new int[size];
        for (int i = 0; i < size; i++) {
            retFilter[i] = evtFilterList.get(i);
        }

        return retFilter;
    }

    /**
     * Returns the stored list itself, unconverted.
     */
    public ParameterList getEvents() {
        return events;
    }
    
    /**
     * Returns a new list with default-locale names, for display.
     */
    public ParameterList getEventsForView() {
        return convertEventsForView(events);
    }

    public void setEvents(ParameterList events) {
        // Stored in root-locale form; a null list stays null.
        this.events = convertEventsForModel(events);
        return;
    }

    public ParameterList getEventComps() {
        // Returns the same default-locale copy as getEventCompsForView, not the stored root-locale
        // list.
        return convertEventCompsForView(eventComps);
    }
    
    public ParameterList getEventCompsForView() {
        return convertEventCompsForView(eventComps);
    }    

    public void setEventComps(ParameterList eventComps) {
        this.eventComps = convertEventCompsForModel(eventComps);
        return;
    }

    public ExecSubProcessNode getSubproc() {
        return subproc;
    }

    public void setSubproc(ExecSubProcessNode subproc) {
        this.subproc = subproc;
        return;
    }

    /**
     * Joins the three parts with no separator, skipping any that are null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (events != null) {
            sb.append(events.toString());
        }
        if (eventComps != null) {
            sb.append(eventComps.toString());
        }
        if (subproc != null) {
            sb.append(subproc.toString());
        }

        return sb.toString();
    }

    /**
     * Turns the event into XML and parses it. For each mapping it reads the root attribute named
     * by TestEvent.AttributeOf(key), adjusts two special keys, resolves state references in the
     * target property name, and stores the value. An absent attribute reads as an empty string,
     * per DOM getAttribute.
     */
    private void setSubprocParams(TestExec testExec, TestEvent evt, ParameterList propNames) throws IOException,
        SAXException {
        String evtXml = xstream.toXML(evt);
        Document doc = XMLUtils.openXMLDocFromStrBuffer(evtXml, false);
        Element root = doc.getDocumentElement();
        for (Parameter param : propNames) {
            String key = param.getKey();
            String attrName = TestEvent.AttributeOf(key);

            String attrValue = root.getAttribute(attrName);
            if (key.equals(TIMESTAMP_KEY)) {
                // The timestamp is epoch milliseconds, rewritten as java.sql Date text plus Time
                // text (yyyy-mm-dd hh:mm:ss in the JVM's time zone). An empty or non-numeric value
                // makes Long.parseLong throw NumberFormatException, which leaves the listener.
                long timestamp = Long.parseLong(attrValue);
                Date date = new Date(timestamp);
                Time time = new Time(timestamp);
                attrValue = date.toString() + " " + time.toString();
            } else if (key.equals(longDescI18N)) {
                attrValue = StrUtil.getMsgOnlyInEvent(attrValue);
            }

            String propertyName = param.getValue();
            // The property name may itself contain state references, so it is resolved before the
            // value is stored.
            propertyName = testExec.parseInState(propertyName);
            testExec.setStateValue(propertyName, attrValue, true);
        }
    }

    /**
     * Joins keys with ", "; for example {"A", "B"} gives "A, B", and an empty array gives "".
     */
    private String makeString(String[] keys) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : keys) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(key);
        }
        return sb.toString();
    }

    /**
     * Counts stack frames whose text contains methodName and stops once two are found. It returns
     * true only for two or more matches: one frame is the current call, and a second means the
     * call is nested.
     */
    private boolean isRecursive(StackTraceElement[] elements, String methodName) {
        int cnt = 0;
        for (StackTraceElement element : elements) {
            String el = element.toString();
            if (el.indexOf(methodName) != -1 && ++cnt >= 2) {
                break;
            }
        }
        return cnt > 1;
    }
    
    private ParameterList convertEventsForModel(ParameterList originalEvents) {
        return convertEventsWithLocale(originalEvents, Locale.ROOT);
    }
    
    private ParameterList convertEventsForView(ParameterList originalEvents) {
        return convertEventsWithLocale(originalEvents, Locale.getDefault());
    }    
    
    /**
     * Builds a new list in which every key that TestEvent.EventNameOf recognises is replaced by
     * that name's text in the given locale, keeping the value; unrecognised parameters are added
     * as the same objects. Null input returns null.
     */
    private ParameterList convertEventsWithLocale(ParameterList originalEvents, Locale locale) {
        if (originalEvents == null) {
            return originalEvents;
        }
        
        ParameterList convertedEvents = new ParameterList();
        for (int i = 0; i < originalEvents.size(); i++) {
            Parameter originalParam = originalEvents.get(i);
            I18nString eventName = TestEvent.EventNameOf(originalParam.getKey());
            if (eventName != null) {
                convertedEvents.addParameter(new Parameter(eventName.getLangString(locale), originalParam.getValue()));
            } else {
                convertedEvents.addParameter(originalParam);
            }
        }
        
        return convertedEvents;
    }
    
    private ParameterList convertEventCompsForModel(ParameterList originalEventComps) {
        return convertEventCompsWithLocale(originalEventComps, Locale.ROOT);
    }
    
    private ParameterList convertEventCompsForView(ParameterList originalEventComps) {
        return convertEventCompsWithLocale(originalEventComps, Locale.getDefault());
    }    
    
    /**
     * Works like convertEventsWithLocale, but looks keys up with TestEvent.getI18nAttribute, so it
     * converts attribute names rather than event names.
     */
    private ParameterList convertEventCompsWithLocale(ParameterList originalEventComps, Locale locale) {
        if (originalEventComps == null) {
            return null;
        }
        
        ParameterList convertedEventComps = new ParameterList();
        for (int i = 0; i < originalEventComps.size(); i++) {
            Parameter originalParam = originalEventComps.get(i);
            I18nString eventCompName = TestEvent.getI18nAttribute(originalParam.getKey());
            if (eventCompName != null) {
                convertedEventComps.addParameter(
                        new Parameter(eventCompName.getLangString(locale), originalParam.getValue())
                );
            } else {
                convertedEventComps.addParameter(originalParam);
            }
        }
        return convertedEventComps;
    }    
}

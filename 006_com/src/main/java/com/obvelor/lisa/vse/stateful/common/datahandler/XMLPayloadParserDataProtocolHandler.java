package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHDetector;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.lisa.xml.XMLXPathUtils;
import com.obvelor.util.Base64;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p/>
 * XML Payload Parser
 * <p/>
 * Applies a set of XPath actions to a single data source
 * Multiple operations to be done on the same dataSource
 */
@DPH(
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        nameKey = "XMLPayloadParserDataProtocolHandler.name",
        descriptionKey = "XMLPayloadParserDataProtocolHandler.description",
        id = "",
        forRequests = true,
        forResponses = false,
        forTransientResponses = false,
        detectors = {
                @DPHDetector("com.obvelor.lisa.vse.stateful.detection.detectors.xml.XMLContentDetector")
        },
        detectedWeight = 10,
        editors = {
        }
)
public final class XMLPayloadParserDataProtocolHandler extends DataProtocol {
    /**
     * Logger reference
     */
    private static final Log log = LogFactory.getLog(XMLPayloadParserDataProtocolHandler.class.getName());

    @NonNls
    private static final String DOCUMENT_SOURCE = "DocumentSource";
    @NonNls
    private static final String SET_META = "meta.";
    @NonNls
    private static final String SET_OPERATION = "SetOperation";
    @NonNls
    private static final String SET_REQUEST_BODY = "SetRequestBody";
    static final String XPATH_NAMESPACEMAP_TAG = "XPathListNamespaceMap";
    static final String XPATH_NAMESPACEMAP_MAPS_TAG = "XPathNamespaceMaps";

    private static final String SOURCE_TAG = "source";
    @NonNls
    private static final String SET_ATTR = "set";
    @NonNls
    private static final String NAME_ATTR = "name";
    private static final String ACTIONS_TAG = "actions";
    private static final String ACTION_TAG = "action";
    private static final String QUERY_TAG = "query";
    private static final String MAP_TAG = "map";
    private static final String ENTRY_TAG = "entry";

    //threading
    private static AtomicInteger threadCount = new AtomicInteger();
    // One cached pool is shared by every handler instance; it grows as needed, reuses idle
    // threads, and the counter only numbers thread names, so it increases for the life of the
    // class.
    private static ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            log.debug("Starting a new thread for XML payload parsing");
            t.setName(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDataProtocolHandler.str.6", new Object[]{Integer.valueOf(threadCount.incrementAndGet())}));
            return t;
        }
    });

    private GXPPAction.DataItem source;
    private List<GXPPAction> actions;

    private GXPPDPHEditor editor;

    /**
     * Constructor
     */
    public XMLPayloadParserDataProtocolHandler() {
        reset();
    }

    /**
     * Reset the internal data for this class
     */
    private void reset() {
        // Default source is the request body with no name; initialize() calls this first so a
        // configuration without a source element still reads the body.
        source = new GXPPAction.DataItem(GXPPAction.DataType.REQUEST_BODY, null);
        actions = new ArrayList<GXPPAction>();
    }

    /**
     * Getter for source
     *
     * @return the source
     */
    GXPPAction.DataItem getSource() {
        return source;
    }

    /**
     * Getter for actions
     *
     * @return the list of actions
     */
    List<GXPPAction> getActionList() {
        return actions;
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.vse.stateful.protocol.DataProtocol#getWizardSteps(com.obvelor.lisa.vse.stateful.recorder.RecordingWizard, com.obvelor.lisa.vse.stateful.recorder.WizardPhase)
     */
    @Override
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        return phase == WizardPhase.SESSION_ID ?
                new WizardStep[]{new XMLPayloadParserDPHWizardPanel(wizard, this)} :
                null;
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.vse.stateful.protocol.DataProtocol#updateRequest(com.obvelor.lisa.vse.stateful.model.Request)
     */
    @Override
    public void updateRequest(Request request) {
        // With no actions the source is not even read, and an empty or null source document leaves
        // the request untouched.
        if (actions.size() > 0) {
            String doc = getDocument(request);

            //no source data means no need to process anything
            if (StrUtil.isEmpty(doc)) {
                return;
            }

            try {
                if (XMLXPathUtils.useVtd()) { //we can do the processing in multiple threads
                    //latch will tell us when all actions have been applied
                    CountDownLatch bCount = new CountDownLatch(actions.size());
                    for (GXPPAction action : actions) {
                        // In this mode every action gets the raw string and parses it itself, so
                        // actions run concurrently against the same Request; whatever they write
                        // into it must tolerate concurrent updates.
                        executeInSeparateThread(request, doc, action, bCount);
                    }
                    //wait for it to be done  
                    bCount.await();
                } else  // We need to do this in a single thread
                {
                    //parse the document only once
                    Document d = XMLUtils.openXMLDocFromStrBuffer(doc, false);
                    for (GXPPAction action : actions) {
                        //if we get a false, warn the user that the xpath did not match anything in the xml
                        if (!action.apply(request, d)) {
                            log.info("Did not find following xpath element for Request arg: [ " + action.getQuery() + " ] ");
                        }
                    }
                }
            } catch (Exception e) {
                log.error("An error occurred processing the set of actions for the XML payload parser.", e);
            }
        }
    }

    /**
     * Get the document that we will work from
     *
     * @param request request to get the source data from
     * @return the source to work with
     */
    private String getDocument(Request request) {
        // A null name for the map lookups yields whatever those maps return for a null key; the
        // result may be null, which updateRequest treats as no document.
        switch (source.getType()) {
            case REQUEST_BODY:
                return request.getBodyText();
            case META_DATA:
                return request.getMetaData().get(source.getName());
            case ATTRIBUTE:
                return request.getAttributes().get(source.getName());
            //treat anything else as being a dynamic argument
            default:
                return request.getArguments().get(source.getName());
        }
    }

    /**
     * Execute the action in a separate thread
     *
     * @param request   the request to update
     * @param document  the document to parse
     * @param action    the action to perform
     * @param bCount    a latch to know when all actions are done
     */
    private void executeInSeparateThread(final Request request, final String document, final GXPPAction action, final CountDownLatch bCount) {
        threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    //if we get a false, warn the user that the xpath did not match anything in the xml
                    if (!action.apply(request, document)) {
                        log.info("Did not find following xpath element for Request arg: [ " + action.getQuery() + " ] ");
                    }
                } catch (Exception e) {
                    log.error("An error occurred processing the set of actions for the XML payload parser.", e);
                } finally {
                    bCount.countDown();
                }
            }

        });
    }

    @Override
    public JPanel getCustomEditor(Controller controller) {
        // The editor is created once and reused; isEditorValid and save do nothing until it
        // exists.
        if (editor == null) {
            editor = new GXPPDPHEditor(this, true);
        }
        return editor;
    }

    @Override
    public String isEditorValid() {
        return editor == null ? null : editor.isEditorValid();
    }

    @Override
    public void save() {
        if (editor != null) {
            editor.save();
        }
    }

    @Override
    public void initialize(Element parent) {
        reset();

        //is this from an old GXPP object
        if ("DataProtocolParameters".equals(parent.getTagName())) {
            migrateFrom(new ParameterList(XMLUtils.getChildText(parent)));
        } else {
            Element sourceE = XMLUtils.findChildElement(parent, SOURCE_TAG);
            Element actionsE = XMLUtils.findChildElement(parent, ACTIONS_TAG);

            //get the overall source for the different operations
            if (sourceE != null) {
                String setType, name;
                setType = sourceE.getAttribute(SET_ATTR);
                name = sourceE.getAttribute(NAME_ATTR);
                // The set attribute is upper-cased to match the enum constant; a missing or
                // unknown value makes valueOf throw, so the whole configuration fails to load.
                source.setType(GXPPAction.DataType.valueOf(setType.toUpperCase()));
                source.setName(name);
                if (source.isNotValid()) {
                    throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDataProtocolHandler.str.7", new String[0]));
                }
            }

            if (actionsE != null) {
                Element[] acts = XMLUtils.findChildElements(actionsE, ACTION_TAG);

                for (Element actE : acts) {
                    GXPPAction action = new GXPPAction();
                    String setType, name;
                    setType = actE.getAttribute(SET_ATTR);
                    name = actE.getAttribute(NAME_ATTR);
                    Element map = XMLUtils.findChildElement(actE, MAP_TAG);
                    Element[] mapEntry = map == null ? null : XMLUtils.findChildElements(map, ENTRY_TAG);
                    //get all the data
                    action.getTarget().setType(GXPPAction.DataType.valueOf(setType.toUpperCase()));
                    action.getTarget().setName(name);
                    action.setQuery(XMLUtils.findChildGetItsText(actE, QUERY_TAG));
                    // When an action has a map element its namespace map replaces the default one;
                    // without it the action keeps whatever map GXPPAction starts with.
                    if (mapEntry != null) {
                        Map<String, String> ns = action.getNSMap();
                        ns.clear();
                        for (Element e : mapEntry) {
                            String nsName = e.getAttribute(NAME_ATTR);
                            String nsVal = XMLUtils.getChildText(e);
                            ns.put(nsName, nsVal);
                        }
                    }

                    // Each action is validated as it is read, and the first invalid one aborts
                    // loading with its message; actions read before it stay in the list.
                    String m = action.isEditorValid();
                    if (m != null) {
                        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDataProtocolHandler.str.8", new String[]{m}));
                    }

                    //add it to the set
                    actions.add(action);
                }
            }
        }
    }

    /**
     * Convert from a previous version DPH into this one
     *
     * @param params the parameter list to convert
     */
    private void migrateFrom(ParameterList params) {
//      we need to migrate an old style DPHXMLPayloadParser into a more uniform GXPPAction

        //first off lets get the namespace maps out of the parameters
        Map<String, String> olderMap = getOlderMap(params);
        Map<String, Map<String, String>> newerMap = getNewerMap(params);

        //next iterate over the rest and translate it
        for (Parameter p : params) {
            String key = p.getKey(), val = p.getValue();
            boolean isMD;
            Map<String, String> nsm;
            GXPPAction.DataItem target;

            //is this the source arg
            if (DOCUMENT_SOURCE.equals(key)) {
                // A meta. prefix marks metadata, so "meta.foo" becomes source META_DATA named
                // "foo"; anything else is treated as an argument name.
                isMD = val.startsWith(SET_META);
                if (isMD) {
                    val = val.substring(SET_META.length());
                }
                source = new GXPPAction.DataItem(isMD ? GXPPAction.DataType.META_DATA : GXPPAction.DataType.ARGUMENT, val);
            } else {
                //build the action out
                GXPPAction act = new GXPPAction();
                target = act.getTarget();
                isMD = key.startsWith(SET_META);
                // A per-key map from the newer format wins; the single older map is the fallback
                // for all actions, and both may be null.
                nsm = newerMap == null ? null : newerMap.get(key);
                if (nsm == null) {
                    nsm = olderMap;
                }

                if (isMD) {
                    key = key.substring(SET_META.length());
                }

                //check if it's an operation element
                if (SET_OPERATION.equals(key)) {
                    target.setType(GXPPAction.DataType.OPERATION);
                    target.setName(null);
                } else if (SET_REQUEST_BODY.equals(key)) {
                    target.setType(GXPPAction.DataType.REQUEST_BODY);
                    target.setName(null);
                }
                //it's not so lets get the name of the argument or metadata
                else {
                    target.setType(isMD ? GXPPAction.DataType.META_DATA : GXPPAction.DataType.ARGUMENT);
                    target.setName(key);
                }
                act.setQuery(val);
                act.setNSMapFrom(nsm);
                actions.add(act);
            }
        }

    }

    /**
     * Get the older namespace map from a parameter list
     *
     * @param params the parameter list to parse
     * @return the older map or null
     */
    private Map<String, String> getOlderMap(ParameterList params) {
        // Returns null when the parameter is absent; the value is Base64 text of zipped
        // XML-serialized map.
        Parameter nsMapP = params.getParameter(XPATH_NAMESPACEMAP_TAG);
        String nsMap = nsMapP == null ? null : nsMapP.getValue();
        Map<String, String> rtn = null;

        //Remove the xpathnamespacemap from the parameterlist
        params.removeParameter(XPATH_NAMESPACEMAP_TAG);

        if (nsMap != null) {
            rtn = (Map) XMLObjectSerialization.xmlToObject(new String(Base64.decodeAndUnzip(nsMap)));
        }

        return rtn;
    }

    /**
     * Get the newer namespace map from a parameter list
     *
     * @param params the parameter list to parse
     * @return the newer map or null
     */
    private Map<String, Map<String, String>> getNewerMap(ParameterList params) {
        Parameter nsMapP = params.getParameter(XPATH_NAMESPACEMAP_MAPS_TAG);
        String nsMap = nsMapP == null ? null : nsMapP.getValue();
        Map<String, Map<String, String>> rtn = null;

        //Remove the xpathnamespacemaps from the parameterlist
        params.removeParameter(XPATH_NAMESPACEMAP_MAPS_TAG);

        if (nsMap != null) {
            String v = new String(Base64.decodeAndUnzip(nsMap));
            rtn = (Map) XMLObjectSerialization.xmlToObject(v);
        }

        return rtn;
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.vse.stateful.protocol.DataProtocol#writeSubXML(java.io.PrintWriter)
     */
    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);

        Map<String, String> attrs = new LinkedHashMap<String, String>();

        //write the source
        setAttrs(attrs, source);
        // The source is always written, even when it is the default body source.
        XMLUtils.streamOpenTag(out, SOURCE_TAG, attrs, false);

        // Actions are omitted entirely when there are none, which initialize() reads back as an
        // empty list.
        if (actions != null && actions.size() > 0) {
            XMLUtils.streamOpenTag(out, ACTIONS_TAG);
            for (GXPPAction action : actions) {
                // The attribute map is reused: setAttrs and the entry loop clear it before each
                // tag, so no attribute leaks from one tag into the next.
                setAttrs(attrs, action.getTarget());
                XMLUtils.streamOpenTag(out, ACTION_TAG, attrs, true);
                out.println();
                XMLUtils.streamTagAndChild(out, QUERY_TAG, action.getQuery());
                XMLUtils.streamOpenTag(out, MAP_TAG);
                for (Map.Entry<String, String> e : action.getNSMap().entrySet()) {
                    attrs.clear();
                    attrs.put(NAME_ATTR, e.getKey());
                    XMLUtils.streamOpenTag(out, ENTRY_TAG, attrs, true);
                    // Namespace values are encoded before writing so reserved XML characters
                    // survive the round trip through getChildText in initialize().
                    out.print(XMLUtils.encodeString(e.getValue()));
                    XMLUtils.streamCloseTag(out, ENTRY_TAG);
                }
                XMLUtils.streamCloseTag(out, MAP_TAG);
                XMLUtils.streamCloseTag(out, ACTION_TAG);
            }
            XMLUtils.streamCloseTag(out, ACTIONS_TAG);
        }
    }

    private void setAttrs(Map<String, String> attrs, GXPPAction.DataItem item) {
        attrs.clear();
        //write the type and optional name of the item
        attrs.put(SET_ATTR, item.getType().name().toLowerCase());
        if (item.getName() != null) {
            attrs.put(NAME_ATTR, item.getName());
        }
    }

}

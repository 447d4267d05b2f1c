/*
 * Converts the serialized event-list XML between the plain form, whose events are elements such as
 * <DOMEvent>, and the recorder's form, where each event is a <WebEvent> whose xsi:type attribute
 * names its kind and the root carries the xsi and xsd namespace declarations. serverToClientEvent
 * adds the recorder form and clientToServerEvent turns it back. Both are static and keep no state,
 * so calls may come in any order.
 */
package com.obvelor.lisa.web20.driver;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Helper class for adding proper namespace information to the serialized event
 * list sent to the recorder, and then stripping it out.
 */
class SerializationHelper {

    /**
     * Matched only as this exact text, so a root tag that already has attributes or whitespace is
     * left unchanged.
     */
    @NonNls
    private static final String ARRAY_OF_EVENT_BUCKET    = "<ArrayOfEventBucket>";
    /**
     * Same root tag, declaring the xsi prefix that the xsi:type attributes below rely on.
     */
    @NonNls
    private static final String ARRAY_OF_EVENT_BUCKET_NS = "<ArrayOfEventBucket " +
                                                                 "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                                                                 "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";

    /**
     * Common start of all six typed tags, used to locate the next event whatever its type.
     */
    @NonNls
    private static final String WEB_EVENT_PREFIX   = "<WebEvent xsi:type=";
    @NonNls
    private static final String DOM_WEB_EVENT      = "<WebEvent xsi:type=\"DOMEvent\">";
    @NonNls
    private static final String APPLET_WEB_EVENT   = "<WebEvent xsi:type=\"AppletEvent\">";
    @NonNls
    private static final String NATIVE_WEB_EVENT   = "<WebEvent xsi:type=\"NativeEvent\">";
    @NonNls
    private static final String ACTIVEX_WEB_EVENT  = "<WebEvent xsi:type=\"ActiveXEvent\">";
    @NonNls
    private static final String EXTERNAL_WEB_EVENT = "<WebEvent xsi:type=\"ExternalEvent\">";
    @NonNls
    private static final String FLEX_WEB_EVENT     = "<WebEvent xsi:type=\"FlexEvent\">";
    /**
     * All six kinds share this one closing tag, so the reverse pass must take the kind from the
     * opening tag.
     */
    @NonNls
    private static final String WEB_EVENT_END      = "</WebEvent>";

    @NonNls
    private static final String DOM_EVENT          = "<DOMEvent>";
    @NonNls
    private static final String DOM_EVENT_END      = "</DOMEvent>";

    @NonNls
    private static final String APPLET_EVENT          = "<AppletEvent>";
    @NonNls
    private static final String APPLET_EVENT_END      = "</AppletEvent>";

    @NonNls
    private static final String NATIVE_EVENT          = "<NativeEvent>";
    @NonNls
    private static final String NATIVE_EVENT_END      = "</NativeEvent>";

    @NonNls
    private static final String ACTIVEX_EVENT          = "<ActiveXEvent>";
    @NonNls
    private static final String ACTIVEX_EVENT_END      = "</ActiveXEvent>";

    @NonNls
    private static final String EXTERNAL_EVENT          = "<ExternalEvent>";
    @NonNls
    private static final String EXTERNAL_EVENT_END      = "</ExternalEvent>";

    @NonNls
    private static final String FLEX_EVENT          = "<FlexEvent>";
    @NonNls
    private static final String FLEX_EVENT_END      = "</FlexEvent>";

    /**
     * Add the namespace information for the recorder.
     *
     * @param xml serialized event bucket
     * @return edited xml
     */
    public static String serverToClientEvent(String xml) {
        // replaceFirst reads the pattern as a regex, but these tags contain no special characters,
        // so the match is literal; only the first root tag is rewritten.
        xml = xml.replaceFirst(ARRAY_OF_EVENT_BUCKET, ARRAY_OF_EVENT_BUCKET_NS);
        // Example: <DOMEvent>x</DOMEvent> becomes <WebEvent xsi:type="DOMEvent">x</WebEvent>; only
        // tags without attributes match.
        xml = xml.replaceAll(DOM_EVENT, DOM_WEB_EVENT).replaceAll(DOM_EVENT_END, WEB_EVENT_END);
        xml = xml.replaceAll(APPLET_EVENT, APPLET_WEB_EVENT).replaceAll(APPLET_EVENT_END, WEB_EVENT_END);
        xml = xml.replaceAll(NATIVE_EVENT, NATIVE_WEB_EVENT).replaceAll(NATIVE_EVENT_END, WEB_EVENT_END);
        xml = xml.replaceAll(ACTIVEX_EVENT, ACTIVEX_WEB_EVENT).replaceAll(ACTIVEX_EVENT_END, WEB_EVENT_END);
        xml = xml.replaceAll(EXTERNAL_EVENT, EXTERNAL_WEB_EVENT).replaceAll(EXTERNAL_EVENT_END, WEB_EVENT_END);
        xml = xml.replaceAll(FLEX_EVENT, FLEX_WEB_EVENT).replaceAll(FLEX_EVENT_END, WEB_EVENT_END);
        return xml;
    }

    /**
     * Turn the typed WebEvent elements that the recorder uses back into plain event elements.
     *
     * @param xml serialized event bucket
     * @return edited xml
     */
    public static String clientToServerEvent(String xml) {

        // Sized to the input, since each plain tag is shorter than its typed form.
        StringBuffer newXml = new StringBuffer(xml.length());
        int start = 0;
        int end;
        while(start < xml.length()) {
            // With no further typed event, the loop ends and the remainder is copied after it.
            int eventStart = xml.indexOf(WEB_EVENT_PREFIX, start);
            if (eventStart == -1) {break;}
            // The first closing tag after the opening one is taken as this event's end.
            end = xml.indexOf(WEB_EVENT_END, eventStart);
            if (end == -1) {break;}

            newXml.append(xml.substring(start, eventStart));
            // An element whose type matches none of the six appends nothing, so it is left out of
            // the output.
            if (xml.startsWith(DOM_WEB_EVENT, eventStart)) {
                // Keeps the text between the typed opening tag and </WebEvent>, wrapped in the
                // matching plain tags.
                newXml.append(DOM_EVENT).append(xml.substring(eventStart+DOM_WEB_EVENT.length(), end)).append(DOM_EVENT_END);
            }
            else if (xml.startsWith(APPLET_WEB_EVENT, eventStart)) {
                newXml.append(APPLET_EVENT).append(xml.substring(eventStart+APPLET_WEB_EVENT.length(), end)).append(APPLET_EVENT_END);
            }
            else if (xml.startsWith(NATIVE_WEB_EVENT, eventStart)) {
                newXml.append(NATIVE_EVENT).append(xml.substring(eventStart+NATIVE_WEB_EVENT.length(), end)).append(NATIVE_EVENT_END);
            }
            else if (xml.startsWith(ACTIVEX_WEB_EVENT, eventStart)) {
                newXml.append(ACTIVEX_EVENT).append(xml.substring(eventStart+ACTIVEX_WEB_EVENT.length(), end)).append(ACTIVEX_EVENT_END);
            }
            else if (xml.startsWith(EXTERNAL_WEB_EVENT, eventStart)) {
                newXml.append(EXTERNAL_EVENT).append(xml.substring(eventStart+EXTERNAL_WEB_EVENT.length(), end)).append(EXTERNAL_EVENT_END);
            }
            else if (xml.startsWith(FLEX_WEB_EVENT, eventStart)) {
                newXml.append(FLEX_EVENT).append(xml.substring(eventStart+FLEX_WEB_EVENT.length(), end)).append(FLEX_EVENT_END);
            }

            // Resumes after </WebEvent>; the text between events is copied at the next pass.
            start = end + WEB_EVENT_END.length();
        }

        // Copies the tail, including the root closing tag; the root's namespace attributes pass
        // through unchanged.
        newXml.append(xml.substring(start));
        return newXml.toString();
    }
}

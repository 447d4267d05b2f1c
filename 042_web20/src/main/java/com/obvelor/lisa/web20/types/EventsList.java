/*
 * Keeps a recorded web session as an ordered list of event buckets, plus list-level filters and
 * assertions, and moves it to and from XML. add either takes a whole EventBucket, or routes a
 * single IWebEvent into the newest bucket or a fresh one, dropping some repeated events on the
 * way. toXML and fromXML use the same XStream element names, and fromXML restores the bucket and
 * event back pointers that add sets. pullURLMap turns the servers, user names and passwords in DOM
 * event URLs into {{NAME}} placeholders and returns those names, while pushURLMap writes host
 * values from a map back into the URLs.
 */
package com.obvelor.lisa.web20.types;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

public class EventsList implements IEventsList {

    private String m_guid = "";
    private String m_name = "";
    private String m_version = "";
    /**
     * Buckets in recording order; size, get, indexOf and contains all work on this list alone, so
     * filters and assertions are never counted by them.
     */
    private ArrayList<IEventBucket> m_buckets = new ArrayList<IEventBucket>();
    private ArrayList<IEventFilter> m_filters = new ArrayList<IEventFilter>();
    private ArrayList<IEventAssertion> m_assertions = new ArrayList<IEventAssertion>();


    public EventsList() {
    }

    public String getGuid() {
        return m_guid;
    }

    public String getVersion() {
        return m_version;
    }

    public String getName() {
        return m_name;
    }

    public int size() {
        return m_buckets.size();
    }

    public IEventBucket get(int i) {
        return m_buckets.get(i);
    }

    public int indexOf(IEventBucket bucket) {
        return m_buckets.indexOf(bucket);
    }

    public boolean contains(IEventBucket bucket) {
        return m_buckets.contains(bucket);
    }

    /**
     * Always returns true, even when the event is skipped. The argument must be an EventBucket or
     * an IWebEvent; any other object fails with ClassCastException at the cast in the else branch.
     */
    public boolean add(Object o) {
        // check for a "whole" bucket
        if (o instanceof EventBucket) {
            // A whole bucket is appended as it is, without belongs or skip checks; only the links
            // are set so each of its events and the bucket itself point back to their owners.
            EventBucket bucket = (EventBucket) o;
            // sync up the bucket and events
            for (Object o1 : bucket.getPhysicalEvents()) {
                IWebEvent evt = (IWebEvent) o1;
                evt.setBucket(bucket);
            }

            bucket.setContainer(this);
            m_buckets.add(bucket);
            return true;
        } else {
            // The newest bucket and the one before it, each null when the list is too short; with
            // exactly one bucket, currentBucket is set and lastBucket is null.
            IEventBucket currentBucket = (size() < 1) ? null : get(size() - 1);
            IEventBucket lastBucket = (size() < 2) ? null : get(size() - 2);
            IWebEvent currentEvent = (IWebEvent) o;
            // lastEvent is what skip compares against; on an empty list it is null, so the very
            // first event is never skipped.
            IWebEvent lastEvent = (currentBucket != null) ? currentBucket.getLast() : ((lastBucket != null) ? lastBucket.getLast() : null);
            if (skip(currentEvent, lastEvent)) return true; // ignore
            // An event joins the newest bucket only when that bucket's belongs accepts it;
            // otherwise a fresh bucket is tried, with the current bucket passed in as its
            // predecessor.
            if (currentBucket != null && currentBucket.belongs(currentEvent)) {
                currentBucket.add(currentEvent, lastBucket);  // add to existing bucket
            } else {
                IEventBucket newBucket = new EventBucket();
                newBucket.add(currentEvent, currentBucket); // can add to old bucket
                // A fresh bucket that is still empty after add is not stored, so this branch never
                // puts an empty bucket into the list.
                if (newBucket.size() > 0) {
                    newBucket.setContainer(this);
                    m_buckets.add(newBucket);
                }
            }
            return true;
        }
    }

    private boolean skip(IWebEvent currentEvent,
                         IWebEvent lastEvent) {
        // Drops an event only when it repeats the one before it. That means two filedialog, two
        // mousedown or two mouseup events in a row, or a focusin after a focusin with the same
        // browser id, frame path and path. For example, mousedown then mousedown skips the second,
        // but mousedown, mouseup, mousedown keeps all three. A null on either side never skips.
        if (currentEvent == null || lastEvent == null) return false;
        // file dialogs
        if (currentEvent.getType().equals("filedialog") &&
                lastEvent.getType().equals("filedialog")) return true;
        // mouse down
        if (currentEvent.getType().equals("mousedown") &&
                lastEvent.getType().equals("mousedown")) return true;
        // mouse up
        if (currentEvent.getType().equals("mouseup") &&
                lastEvent.getType().equals("mouseup")) return true;
        // focus in
        if (currentEvent.getType().equals("focusin") &&
                "focusin".equals(lastEvent.getType()) &&
                currentEvent.getBrowserId() == lastEvent.getBrowserId() &&
                currentEvent.getFramePath().equals(lastEvent.getFramePath()) &&
                currentEvent.getPath().equals(lastEvent.getPath())) return true;

        return false;
    }

    public void toXML(Writer w) {
        // Writes this whole list with XStream; the aliases set here must stay identical to those
        // in fromXML, or files written here will not read back the same way.
        XStream xs = new XStream();
        // setup list of objects to stream
        xs.alias("ArrayOfEventBucket", EventsList.class);
        xs.alias("EventBucket", EventBucket.class);
        xs.alias("WebEvent", WebEvent.class);
        xs.alias("DOMEvent", DOMEvent.class);
        xs.alias("AppletEvent", AppletEvent.class);
        xs.alias("NativeEvent", NativeEvent.class);
        xs.alias("ActiveXEvent", ActiveXEvent.class);
        xs.alias("ExternalEvent", ExternalEvent.class);
        xs.alias("FlexEvent", FlexEvent.class);
        xs.alias("EventFilter", EventFilter.class);
        xs.alias("EventAssertion", EventAssertion.class);
        // Events List
        xs.aliasField("EventBuckets", EventsList.class, "m_buckets");
        xs.aliasField("Filters", EventsList.class, "m_filters");
        xs.aliasField("Assertions", EventsList.class, "m_assertions");
        xs.aliasField("Guid", EventsList.class, "m_guid");
        xs.aliasField("Name", EventsList.class, "m_name");
        xs.aliasField("Version", EventsList.class, "m_version");
        // Event Bucket
        xs.aliasField("PhysicalEvents", EventBucket.class, "m_physicalEvents");
        xs.aliasField("LogicalIndex", EventBucket.class, "m_logicalIndex");
        xs.aliasField("UniqueIndex", EventBucket.class, "m_uniqueIndex");
        // Event Bucket Filters properties
        xs.aliasField("Filters", EventBucket.class, "m_filters");
        xs.aliasField("Assertions", EventBucket.class, "m_assertions");

        // Implicit collections make buckets, filters and assertions appear directly under the root
        // element with no wrapper element, each item told apart by its element name.
        xs.addImplicitCollection(EventsList.class, "m_buckets", EventBucket.class);
        xs.addImplicitCollection(EventsList.class, "m_filters", EventFilter.class);
        xs.addImplicitCollection(EventsList.class, "m_assertions", EventAssertion.class);


        xs.toXML(this, w);
    }

    /**
     * Builds and returns a new EventsList from the reader and leaves this instance unchanged. The
     * root element must map to EventsList, otherwise the cast below throws ClassCastException.
     */
    public IEventsList fromXML(Reader r) {
        // support the ability to remove old code
        XStream xs = new XStream() {
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new MapperWrapper(next) {
                    // Makes XStream skip an XML element whose field is declared neither on the
                    // class nor on its direct superclass, so files that hold fields no longer
                    // present still load. Only those two classes are searched, not deeper
                    // ancestors.
                    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                        // let proper collections fall through
                        if (EventsList.class.equals(definedIn) &&
                                ("EventBucket".equals(fieldName) ||
                                        "EventFilter".equals(fieldName) ||
                                        "EventAssertion".equals(fieldName))) {
                            // The names EventBucket, EventFilter and EventAssertion under
                            // EventsList are implicit collection items, not declared fields, so
                            // they go straight to the default decision instead of the field
                            // lookup.
                            return super.shouldSerializeMember(definedIn, fieldName);
                        }
                        try {
                            definedIn.getDeclaredField(fieldName);
                        } catch (NoSuchFieldException nsfe) {
                            // see if this is part of a super class also
                            if (definedIn.getSuperclass() != null) {
                                try {
                                    definedIn.getSuperclass().getDeclaredField(fieldName);
                                } catch (NoSuchFieldException insfe) {
                                    return false; // ignore field
                                }
                            }
                        }
                        return super.shouldSerializeMember(definedIn, fieldName);
                    }
                };
            }
        };
        // setup list of objects to stream
        xs.alias("ArrayOfEventBucket", EventsList.class);
        xs.alias("EventBucket", EventBucket.class);
        xs.alias("WebEvent", WebEvent.class);
        xs.alias("DOMEvent", DOMEvent.class);
        xs.alias("AppletEvent", AppletEvent.class);
        xs.alias("NativeEvent", NativeEvent.class);
        xs.alias("ActiveXEvent", ActiveXEvent.class);
        xs.alias("ExternalEvent", ExternalEvent.class);
        xs.alias("FlexEvent", FlexEvent.class);
        xs.alias("EventFilter", EventFilter.class);
        xs.alias("EventAssertion", EventAssertion.class);
        // Events List
        xs.aliasField("EventBuckets", EventsList.class, "m_buckets");
        xs.aliasField("Filters", EventsList.class, "m_filters");
        xs.aliasField("Assertions", EventsList.class, "m_assertions");
        xs.aliasField("Guid", EventsList.class, "m_guid");
        xs.aliasField("Name", EventsList.class, "m_name");
        xs.aliasField("Version", EventsList.class, "m_version");
        // Event Bucket
        xs.aliasField("PhysicalEvents", EventBucket.class, "m_physicalEvents");
        xs.aliasField("LogicalIndex", EventBucket.class, "m_logicalIndex");
        xs.aliasField("UniqueIndex", EventBucket.class, "m_uniqueIndex");
        // Event Bucket Filters properties
        xs.aliasField("Filters", EventBucket.class, "m_filters");
        xs.aliasField("Assertions", EventBucket.class, "m_assertions");

        xs.addImplicitCollection(EventsList.class, "m_buckets", EventBucket.class);
        xs.addImplicitCollection(EventsList.class, "m_filters", EventFilter.class);
        xs.addImplicitCollection(EventsList.class, "m_assertions", EventAssertion.class);

        // restrict the types that may be loaded
        xs.addPermission(NoTypePermission.NONE);
        // With NONE added first, loading is limited to null, primitives, arrays, any Collection or
        // Map, String, Date and the classes in this package or its subpackages. Any other class
        // named in the XML makes fromXML fail.
        xs.addPermission(NullPermission.NULL);
        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xs.addPermission(ArrayTypePermission.ARRAYS);
        xs.allowTypeHierarchy(Collection.class);
        xs.allowTypeHierarchy(Map.class);
        xs.allowTypes(new Class[]{String.class, Date.class});
        xs.allowTypesByWildcard(new String[]{EventsList.class.getPackage().getName() + ".**"});

        // load in object
        EventsList ret = (EventsList) xs.fromXML(r);
        // attach back pointer
        for (Object m_bucket : ret.m_buckets) {
            // Mirrors add for whole buckets: each loaded bucket is linked to the new list and each
            // of its events to the bucket.
            EventBucket bucket = (EventBucket) m_bucket;
            bucket.setContainer(ret);
            // sync up the bucket and events
            for (Object o : bucket.getPhysicalEvents()) {
                IWebEvent evt = (IWebEvent) o;
                evt.setBucket(bucket);
            }
        }
        return ret;
    }

    /**
     * Method pullURLMap
     *
     * @param pmap
     * @return map from the generated template names to the original servers, user names and passwords
     */
    public Map<String, String> pullURLMap(Map<String, String> pmap) {

        // Reverse of pmap, value to name, so a user name, password or server already present in
        // pmap reuses its name. If two names share one value, only one of them survives, depending
        // on HashMap iteration order.
        Map<String, String> rpmap = new HashMap<String, String>(pmap.size());
        for (Map.Entry<String, String> e : pmap.entrySet()) {
            rpmap.put(e.getValue(), e.getKey());
        }

        // Records the names made up in this call, from original value to bare name such as
        // SERVER0. It is shared by servers, user names and passwords, so equal strings in
        // different roles get one name.
        DualHashBidiMap map = new DualHashBidiMap();

        // Next numbers to try for SERVER, USERNAME and PASSWORD names; each one only grows, and
        // the while loops below step past any number whose name is already a key of pmap.
        int scnt = 0;
        int ucnt = 0;
        int pcnt = 0;

        for (IEventBucket bucket : m_buckets) {

            for (IWebEvent evt : bucket.getPhysicalEvents()) {
                if (evt instanceof IDOMEvent) {
                    // Only DOM events are rewritten; a URL that java.net.URL cannot parse leaves
                    // its event untouched.
                    String szurl = ((IDOMEvent) evt).getUrl();

                    try {
                        // get the URL
                        URL url = new URL(szurl);
                        // rebuild the host + port
                        String host = url.getHost();
                        int port = url.getPort();
                        String server = host + (port > 0 ? ":" + port : "");
                        String userInfo = url.getUserInfo();
                        if (userInfo == null) userInfo = "";
                        int colonIndex = userInfo.indexOf(':');
                        // Credentials split at the first colon, so in a:b:c the user name is a and
                        // the password is b:c. User info without any colon is left out of the
                        // rebuilt URL.
                        if (colonIndex != -1) {
                            String username = userInfo.substring(0, colonIndex);
                            String password = userInfo.substring(colonIndex + 1);
                            // 1. username
                            String ut = username;
                            // A part counts as already templated when it starts with {{, ends with
                            // }} or starts with its prefix (USERNAME, PASSWORD or SERVER), and is
                            // then kept exactly as written.
                            String pt = password;
                            //    a. username
                            if (!(username.startsWith("{{") || username.endsWith("}}") || username.startsWith("USERNAME"))) {
                                //       look for it in our map
                                ut = (String) map.get(username);
                                // Names from this call win over names from pmap; a new name is
                                // made only when both lookups miss.
                                if (ut == null) {
                                    //       look for it in supplied map
                                    ut = rpmap.get(username);
                                    if (ut == null) {
                                        //       just make up a name for it
                                        while (pmap.containsKey("USERNAME" + ucnt + ""))
                                            ucnt++;
                                        map.put(username, "USERNAME" + ucnt + "");
                                        // Example: with pmap holding USERNAME0, a new user name
                                        // bob is stored as USERNAME1 and written as {{USERNAME1}},
                                        // and ucnt moves on to 2.
                                        ut = "{{USERNAME" + ucnt++ + "}}";
                                    } else ut = "{{" + ut + "}}";
                                } else ut = "{{" + ut + "}}";
                            }
                            //    b. password
                            if (!(password.startsWith("{{") || password.endsWith("}}") || password.startsWith("PASSWORD"))) {
                                //       look for it in our map
                                pt = (String) map.get(password);
                                // Same scheme as user names, using PASSWORD numbers and pcnt.
                                if (pt == null) {
                                    //       look for it in supplied map
                                    pt = rpmap.get(password);
                                    if (pt == null) {
                                        //       just make up a name for it
                                        while (pmap.containsKey("PASSWORD" + pcnt + ""))
                                            pcnt++;
                                        map.put(password, "PASSWORD" + pcnt + "");
                                        pt = "{{PASSWORD" + pcnt++ + "}}";
                                    } else pt = "{{" + pt + "}}";
                                } else pt = "{{" + pt + "}}";
                            }
                            //    c. replace
                            userInfo = "" + ut + ":" + pt + "@";
                        } else userInfo = "";
                        // 2. host + port
                        String template = server;
                        //    a. is this surrounded by {}'s?
                        if (!(server.startsWith("{{") || server.endsWith("}}") || server.startsWith("SERVER"))) {
                            //    b. is it in our map?
                            template = (String) map.get(server);
                            if (template == null) {
                                template = rpmap.get(server);
                                if (template == null) {
                                    //    c. no.. just make it up
                                    while (pmap.containsKey("SERVER" + scnt + "")) scnt++;
                                    // The map keeps the bare name; only the URL text gets the
                                    // braces.
                                    map.put(server, "SERVER" + scnt + "");
                                    template = "{{SERVER" + scnt++ + "}}";
                                } else { // d.. yes... reuse it
                                    template = "{{" + template + "}}";
                                }
                            } else template = "{{" + template + "}}";
                        }
                        String templateUrl = "" + url.getProtocol() + "://" + userInfo + "" + template + "" + url.getFile() + "" + ((url.getRef() != null) ? "#" + url.getRef() : "") + "";
                        ((IDOMEvent) evt).setUrl(templateUrl);
                    } catch (MalformedURLException e) {
                        // ignore
                    }
                    // can't do anything
                }
            }
        }

        // Returns the inverse, bare name to original value, holding only the names made up in this
        // call; names reused from pmap are not included. For the example above it holds SERVER0 to
        // example.com:8080, USERNAME0 to bob and PASSWORD0 to pw.
        return ((BidiMap) map).inverseBidiMap();
    }

    /**
     * Replaces the host of every DOM event URL with its value from the given map.
     *
     * @param map
     */
    public void pushURLMap(Map map) {
        // Looks up the host of each DOM event URL as a key in map. When found, the mapped value
        // replaces both host and port, so the URL's own port is dropped; when not found, host and
        // port are kept. User info, path, query and fragment are copied unchanged, and URLs that
        // cannot be parsed are left alone.
        for (IEventBucket bucket : m_buckets) {

            for (IWebEvent evt : bucket.getPhysicalEvents()) {
                if (evt instanceof IDOMEvent) {
                    String templateurl = ((IDOMEvent) evt).getUrl();

                    try {
                        // get the URL
                        URL url = new URL(templateurl);
                        // find and replace host
                        String serverKey = url.getHost();
                        String server = (map.containsKey(serverKey)) ? (String) map.get(serverKey) : serverKey;
                        String userInfo = (url.getUserInfo() != null) ? url.getUserInfo() + "@" : "";
                        String port = (!map.containsKey(serverKey) && url.getPort() != -1) ? ":" + url.getPort() : "";

                        String actualUrl = "" + url.getProtocol() + "://" + userInfo + server + port + "" + url.getFile() + "" + ((url.getRef() != null) ? "#" + url.getRef() : "") + "";
                        ((IDOMEvent) evt).setUrl(actualUrl);
                    } catch (MalformedURLException e) {
                        // ignore
                    }
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
    }
}

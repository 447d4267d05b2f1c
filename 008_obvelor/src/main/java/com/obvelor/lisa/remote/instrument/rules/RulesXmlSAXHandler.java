package com.obvelor.lisa.remote.instrument.rules;

import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.instrument.Rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the rule model from a rules XML document through SAX events. Attributes of the current
 * rule tag collect in m_currentTagValues and are applied in endElement to the innermost group or
 * agent on m_objectStack. Tag names are compared ignoring case, except in the s_containerTags
 * lookup. Structural errors are printed and then raised as RuntimeException.
 */
public class RulesXmlSAXHandler extends DefaultHandler implements RulesXMLConstants{
    
    private Stack<String> m_elementStack = new Stack<>();
    private Stack<Object> m_objectStack = new Stack<>();
    private Stack<String> m_containerStack = new Stack<>();
    private Map<String, String> m_currentTagValues = new HashMap<>();
    private StringBuilder m_currentText = new StringBuilder();
    
    /**
     * Names of container elements. The final branch of startElement checks this list for names
     * that have no branch of their own.
     */
    private static List<String> s_containerTags = new ArrayList<>(); // tags which do get put into stack
    
    static {
        s_containerTags.add("rules");
        s_containerTags.add("group");
        s_containerTags.add("agent");
        s_containerTags.add("track");
        s_containerTags.add("pause");
        s_containerTags.add("virtualize");
        s_containerTags.add("intercept");
        s_containerTags.add("exclude");
        s_containerTags.add("include");
        s_containerTags.add("database");
        s_containerTags.add("category");
        s_containerTags.add("property");
        s_containerTags.add("whitelist");
        s_containerTags.add("loadbalancer");
        s_containerTags.add("exception");
        s_containerTags.add("broker");
        s_containerTags.add("console");
        s_containerTags.add("respond");
    }

    @Override
    public void startDocument() throws SAXException {
        
        // do nothing
    }
    
    @Override
    public void endDocument() throws SAXException {
        
        // do nothing
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        
        m_elementStack.push(qName);
        m_currentText.setLength(0);
        
        // validate parent is null (ie: this is the first node)
        if ("rules".equalsIgnoreCase(qName) && this.currentElementParent() == null) {
            // push onto the stack
            m_containerStack.push(qName);
        // validate parent is 'rules'
        } else if ("group".equalsIgnoreCase(qName) && "rules".equalsIgnoreCase(this.currentElementParent())) {
            // validate for attributes
            String name = attributes.getValue("name");
            if (name != null && !name.isEmpty()) {
                // add to group list
                GroupRulesType groupRule =  new GroupRulesType(name);
                // Groups are registered in the shared Rules map under their name, so a later group
                // with the same name replaces the earlier entry.
                Rules.getGroupRulesList().put(name, groupRule);
                
                // add to object stack
                m_objectStack.push(groupRule);
                
                // push onto the container stack
                m_containerStack.push(qName);
            } else {
                System.err.println("Error parsing 'group' tag, 'name' attribute is null/empty.["+ name +"]");
                throw new RuntimeException();
            }
        // validate parent is 'rules' (ie: this is an actual sub-node)
        } else if ("broker".equalsIgnoreCase(qName) && "rules".equalsIgnoreCase(this.currentElementParent())) {
            // push onto the container stack
            m_containerStack.push(qName);
        // validate parent is 'rules' (ie: this is an actual sub-node)
        } else if ("console".equalsIgnoreCase(qName) && "rules".equalsIgnoreCase(this.currentElementParent())) {
            // push onto the container stack
            m_containerStack.push(qName);
        } else if ("agent".equalsIgnoreCase(qName)) {
            // validate parent is group
            if ("group".equalsIgnoreCase(this.currentElementParent())) {
                // validate for attributes
                Object containerTag = m_objectStack.peek();
                // Only a GroupRulesType may hold nested agents. Nothing has been pushed by this
                // tag yet, so this pop removes the enclosing object, which is already there,
                // before failing.
                if (containerTag instanceof GroupRulesType) {
                    Map<String, AgentRulesType> agents = ((GroupRulesType)containerTag).getAgents();
                    this.processAgentTag(qName, attributes, agents);
                } else {
                    // error - can occur when the parentTag is wrong in the XML.
                    m_objectStack.pop(); // we remove the one which has been pushed on.
                    System.err.println("Error parsing 'agent' tag, with 'name' attribute. Container type is wrong type:["+ containerTag.getClass().getName()+"]");
                    throw new RuntimeException();
                }
                
             // validate parent is rules - ie the 'agent' is located in the 'Standalone' section.
            } else if ("rules".equalsIgnoreCase(this.currentElementParent())) {
                // validate for attributes
                Map<String, AgentRulesType> agents = Rules.getAgentRulesList();
                this.processAgentTag(qName, attributes, agents);
            }
            
        } else if ("feature".equalsIgnoreCase(qName)) {            
            // -- no need to validate parent as it can come from all sorts aka group & agents.
            
            // store them in temp map
            this.retrieveSelectedAttributes(new String[] {"name", "weight"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
        } else if ("property".equalsIgnoreCase(qName)) {
            // -- no need to validate parent as it can come from all sorts aka group & agents.
            this.retrieveSelectedAttributes(new String[] {"key", "value", "comment"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("exclude".equalsIgnoreCase(qName) || "include".equalsIgnoreCase(qName)) {
            // no need to validate parent because they can be included in agent section or global section
            this.retrieveSelectedAttributes(new String[] {"class", "method", "signature"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("intercept".equalsIgnoreCase(qName)) {
            // -- no need to validate parent as it can come from all sorts aka group & agents.
            this.retrieveSelectedAttributes(new String[] {"class", "method", "signature", "delay", "bytecodes", "vars"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("virtualize".equalsIgnoreCase(qName)) {
            // -- no need to validate parent as it can come from all sorts aka group & agents.
            this.retrieveSelectedAttributes(new String[] {"class", "method", "signature"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("track".equalsIgnoreCase(qName)) {
            
            // --- it can be of type 'track', or of type 'virtualize => track'
            if ("virtualize".equalsIgnoreCase(this.currentElementParent())) {
                this.retrieveSelectedAttributes(new String[] {"class", "method", "signature", "push"}, attributes);
            } else {
                this.retrieveSelectedAttributes(new String[] {"class"}, attributes);
            }
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("transform".equalsIgnoreCase(qName)) {
            // -- parent is checked when the tag ends.
            this.retrieveSelectedAttributes(new String[] {"class"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("pause".equalsIgnoreCase(qName)) {
            // -- no need to validate parent as it can come from all sorts aka group & agents.
            this.retrieveSelectedAttributes(new String[] {"class", "method", "signature", "undocumented"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("exception".equalsIgnoreCase(qName)) {
            // -- no need to validate parent as it can come from all sorts aka group & agents.
            this.retrieveSelectedAttributes(new String[] {"class"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("database".equalsIgnoreCase(qName)) {
            // -- parent is checked when the tag ends.
            this.retrieveSelectedAttributes(new String[] {"driver", "url", "user", "password", "password_enc"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("category".equalsIgnoreCase(qName)) {
            // -- parent is checked when the tag ends.
            this.retrieveSelectedAttributes(new String[] {"class", "value"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("loadbalancer".equalsIgnoreCase(qName)) {
            // -- parent is checked when the tag ends.
            this.retrieveSelectedAttributes(new String[] {"ip"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("whitelist".equalsIgnoreCase(qName)) {
            // -- parent is checked when the tag ends.
            this.retrieveSelectedAttributes(new String[] {"package"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if ("respond".equalsIgnoreCase(qName)) {
            // -- no need to validate parent as it can come from all sorts aka group & agents.
            this.retrieveSelectedAttributes(new String[] {"class", "method", "signature", "args", "source", "return", "auto"}, attributes);
            
            // push onto the stack
            m_containerStack.push(qName);
            
        } else if (s_containerTags.contains(qName)) {
            // this is the one we have not yet handled!
            Object containerTag = m_objectStack.peek();
            if (!(containerTag instanceof AgentRulesType)) {
                // error - can occur when the parentTag is wrong in the XML.
                System.err.println("Error parsing '"+ qName +"' tag. Container type is wrong type:["+ containerTag.getClass().getName()+"]");
                throw new RuntimeException();
            }
            
            // push onto the stack
            m_containerStack.push(qName);
        }
        
    }

    /**
     * Agents are keyed by guid, not by name. A missing or empty guid, or a guid already in the
     * target map, stops the parse with a RuntimeException. On success the agent becomes the
     * current object for nested rule tags and 'agent' is pushed as a container.
     */
    private void processAgentTag(String qName, Attributes attributes, Map<String, AgentRulesType> agents) {
        // validate for attributes
        String name = attributes.getValue("name");
        String guid = attributes.getValue("guid");
        
        if (guid != null && !guid.isEmpty()) {
            // make sure it's not already present
            if (agents.containsKey(guid)) {
                System.err.println("Error parsing 'agent' tag, 'name' attribute has already been parsed within 'StandAlone' agents. ["+ name +"]["+ guid +"]");
                throw new RuntimeException();
            }
            
            // add to agent list of the group;
            AgentRulesType anAgent = new AgentRulesType(name, guid);
            agents.put(guid, anAgent);
            
            // add to object stack
            m_objectStack.push(anAgent);
            
            // push onto the container stack
            m_containerStack.push(qName);
            
        } else {
            System.err.println("Error parsing 'agent' tag, 'guid' attribute is null/empty.["+ guid +"]");
            throw new RuntimeException();
        }
    }

    /**
     * Copies only the listed attributes that are present. Values left from an earlier tag are not
     * removed here; each endElement branch clears the map itself.
     */
    private void retrieveSelectedAttributes(String[] targets, Attributes attributes) {
        // get the attributes
        if (attributes != null && attributes.getLength() > 0 && targets != null && targets.length > 0) {
            // get all the targeted attributes for a container.
            for (int i=0; i < targets.length; i++) {
                String value = attributes.getValue(targets[i]);
                if (value != null) {
                    m_currentTagValues.put(targets[i], value);
                }
            }
        }        
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        m_currentText.setLength(0);
        if ("feature".equalsIgnoreCase(qName)) {
            String key    = m_currentTagValues.get("name");
            String weight = m_currentTagValues.get("weight");
            
            // With no group or agent open, the feature is reported and skipped instead of stopping
            // the parse. Its values are still cleared below so they do not leak into the next tag.
            if (!m_objectStack.isEmpty()) {
                Object containerObj = m_objectStack.peek();
                if (containerObj instanceof AgentRulesType) {
                    ((AgentRulesType)containerObj).addFeatures(key, weight);
                } else {
                    // error - can occur when the parentTag is wrong in the XML.
                    System.err.println("Error parsing 'feature' tag. Container type is wrong type:["+ containerObj.getClass().getName()+"]");
                    throw new RuntimeException();
                }
            } else {
                System.err.println("Invalid tag: " + this.currentElementParent());
            }
            
            // clear the current tags
            m_currentTagValues.clear();
            
        } else if ("property".equalsIgnoreCase(qName)) {
            String key     = m_currentTagValues.get("key");
            String value   = m_currentTagValues.get("value");
            String comment = m_currentTagValues.get("comment");
            
            // the parent decides where the property goes: broker, console or the current agent/group
            if ("broker".equalsIgnoreCase(this.currentElementParent())) {
                // log it in the properties map in rules (ie: the broker section)
                Rules.addProperty(key, value);
                Rules.setAgentProperty(key, value, true);
                
            } else if ("console".equalsIgnoreCase(this.currentElementParent())) {
                Rules.addProperty(key, value);
                
            } else if (!m_objectStack.isEmpty()) {
                Object containerObj = m_objectStack.peek();
                if (containerObj instanceof AgentRulesType) {
                    ((AgentRulesType)containerObj).addProperty(key, value, comment);
                } else {
                    // error - can occur when the parentTag is wrong in the XML.
                    System.err.println("Error parsing 'property' tag. Container type is wrong type:["+ containerObj.getClass().getName()+"]");
                    throw new RuntimeException();
                }
            } else {
                System.err.println("Unrecognized tag: " + this.currentElementParent());
            }
            // clear the current tags
            m_currentTagValues.clear();
            
        } else if ("exclude".equalsIgnoreCase(qName)) {
            
            String clazz     = m_currentTagValues.get("class");
            String method    = m_currentTagValues.get("method");
            String signature = m_currentTagValues.get("signature");
            
            if (!m_objectStack.isEmpty()) {
                Object containerObj = m_objectStack.peek();
                if (containerObj instanceof AgentRulesType) {
                    ((AgentRulesType)containerObj).addExclude(clazz, method, signature);
                } else {
                    // error - can occur when the parentTag is wrong in the XML.
                    System.err.println("Error parsing 'exclude' tag. Container type is wrong type:["+ containerObj.getClass().getName()+"]");
                    throw new RuntimeException();
                }
            } else {
                System.err.println("Invalid tag: " + this.currentElementParent());
            }
            
            // clear the current tags
            m_currentTagValues.clear();
            
        } else if ("include".equalsIgnoreCase(qName)) {
            
            String clazz     = m_currentTagValues.get("class");
            String method    = m_currentTagValues.get("method");
            String signature = m_currentTagValues.get("signature");
            
            if (!m_objectStack.isEmpty()) {
                Object containerObj = m_objectStack.peek();
                if (containerObj instanceof AgentRulesType) {
                    ((AgentRulesType)containerObj).addInclude(clazz, method, signature);
                } else {
                    // error - can occur when the parentTag is wrong in the XML.
                        System.err.println("Error parsing 'include' tag. Container type is wrong type:["+ containerObj.getClass().getName()+"]");
                        throw new RuntimeException();
                    }
                } else {
                    System.err.println("Invalid tag: " + this.currentElementParent());
                }
            
            // clear the current tags
            m_currentTagValues.clear();
            
        } else if ("intercept".equalsIgnoreCase(qName)) {
            String clazz     = m_currentTagValues.get("class");
            String method    = m_currentTagValues.get("method");
            String signature = m_currentTagValues.get("signature");
            boolean delay    = this.getLowerCaseBooleanValue("delay");
            Integer minCodeLength = this.getIntegerValue("bytecodes");
            Integer minCodeVars   = this.getIntegerValue("vars");
              
          if (!m_objectStack.isEmpty()) {
              Object containerObj = m_objectStack.peek();
              if (containerObj instanceof AgentRulesType) {
                  ((AgentRulesType)containerObj).addIntercept(clazz, method, signature, delay, minCodeLength, minCodeVars);
              } else {
                  // error - can occur when the parentTag is wrong in the XML.
                      System.err.println("Error parsing 'intercept' tag. Container type is wrong type:["+ containerObj.getClass().getName()+"]");
                      throw new RuntimeException();
                  }
              } else {
                  System.err.println("Invalid tag: " + this.currentElementParent());
              }
          
          // clear the current tags
          m_currentTagValues.clear();
            
        } else if ("virtualize".equalsIgnoreCase(qName)) {
            
            // it has just ended and has not parsed any tracks, so add it to the map
            if (m_currentTagValues.isEmpty() == false) {
              // sometimes virtualize can be at the end w/o any 'virtualize' tag elements.
                if (m_currentTagValues.containsKey("class")     ||
                    m_currentTagValues.containsKey("method")    ||
                    m_currentTagValues.containsKey("signature")) {
                    String clazz     = m_currentTagValues.get("class");
                    String method    = m_currentTagValues.get("method");
                    String signature = m_currentTagValues.get("signature");
                  
                    if (!m_objectStack.isEmpty()) {
                      Object containerObj = m_objectStack.peek();
                        if (containerObj instanceof AgentRulesType) {
                          ((AgentRulesType)containerObj).addVirtualize(clazz, method, signature);
                        } else {
                            // error - can occur when the parentTag is wrong in the XML.
                            System.err.println("Error parsing 'track' tag. Container type is wrong type:["+ containerObj.getClass().getName()+"]");
                            throw new RuntimeException();
                        }
                    } else {
                        System.err.println("Invalid tag: " + this.currentElementParent());
                    }
                    
                    // clear the current tag
                    m_currentTagValues.clear();
                }
            }
            
        } else if ("track".equalsIgnoreCase(qName)) {

            // store the track in the current agent/group
            if (!m_objectStack.isEmpty()) {
                Object containerObj = m_objectStack.peek();
                if (containerObj instanceof AgentRulesType) {
                    // is it of type 'track' or in a 'virtualize' block
                    if ("virtualize".equalsIgnoreCase(this.currentElementParent())) {
                        String clazz     = m_currentTagValues.get("class");
                        String method    = m_currentTagValues.get("method");
                        String signature = m_currentTagValues.get("signature");
                        String code      = m_currentTagValues.get("code");
                        boolean push     = this.getLowerCaseBooleanValue("push");
                      
                        ((AgentRulesType)containerObj).addSessionTracker(clazz, method, signature, code, push);
                    } else {
                        String clazz = m_currentTagValues.get("class");
                        ((AgentRulesType)containerObj).addTrack(clazz);
                    }
                } else {
                        // error - can occur when the parentTag is wrong in the XML.
                        System.err.println("Error parsing 'track' tag. Container type is wrong type:["+ containerObj.getClass().getName()+"]");
                        throw new RuntimeException();
                    }
                } else {
                System.err.println("Invalid tag: " + this.currentElementParent());
            }

            // clear the current tag
            m_currentTagValues.clear();
            
        } else if ("transform".equalsIgnoreCase(qName)) {
            
            if (!m_objectStack.isEmpty()) {
                Object containerObj = m_objectStack.peek();
                if (containerObj instanceof AgentRulesType) {
                    // transform is only accepted inside a 'virtualize' block
                    if ("virtualize".equalsIgnoreCase(this.currentElementParent())) {
                        String clazz     = m_currentTagValues.get("class");
                        String code      = m_currentTagValues.get("code");
                        
                        ((AgentRulesType)containerObj).addVirtualizeTransform(clazz, code);
                    } else {
                        System.err.println("Error parsing 'transform' tag. Incorrect parent container: ["+ this.currentElementParent()+"]");
                    }
                } else {
                        // error - can occur when the parentTag is wrong in the XML.
                        System.err.println("Error parsing 'transform' tag. Container type is wrong type:["+ containerObj.getClass().getName()+"]");
                        throw new RuntimeException();
                    }
                } else {
                System.err.println("Invalid tag: " + this.currentElementParent());
            }

            // clear the current tag
            m_currentTagValues.clear();
            
        } else if ("pause".equalsIgnoreCase(qName)) {
            String clazz     = m_currentTagValues.get("class");
            String method    = m_currentTagValues.get("method");
            String signature = m_currentTagValues.get("signature");
            // The result is discarded; 'undocumented' is read but has no effect on the pause
            // method.
            this.getLowerCaseBooleanValue("undocumented");              
            
            if (!m_objectStack.isEmpty()) {
                Object containerObj = m_objectStack.peek();
                if (containerObj instanceof AgentRulesType) {
                    ((AgentRulesType)containerObj).setPauseMethod(clazz, method, signature);
                } else {
                    // error - can occur when the parentTag is wrong in the XML.
                        System.err.println("Error parsing 'track' tag. Container type is wrong type:["+ containerObj.getClass().getName()+"]");
                        throw new RuntimeException();
                    }
                } else {
                System.err.println("Invalid tag: " + this.currentElementParent());
            }

            // clear the current tag
            m_currentTagValues.clear();
            
        } else if ("exception".equalsIgnoreCase(qName)) {
            String clazz = m_currentTagValues.get("class");
            
            if (!m_objectStack.isEmpty()) {
                Object containerObj = m_objectStack.peek();
                if (containerObj instanceof AgentRulesType) {
                    // Throws NullPointerException when the 'class' attribute is missing. A
                    // trailing '*' is cut off, so "java.io.*" is stored as the prefix "java.io.".
                    if (clazz.endsWith("*")) {
                        clazz = clazz.substring(0, clazz.length() - 1); // remove the "*"
                    }
                    ((AgentRulesType)containerObj).addExceptions(clazz);
                } else {
                        // error - can occur when the parentTag is wrong in the XML.
                        System.err.println("Error parsing 'exception' tag. Container type is wrong type:["+ containerObj.getClass().getName()+"]");
                        throw new RuntimeException();
                    }
                } else {
                System.err.println("Invalid tag: " + this.currentElementParent());
            }

            // clear the current tag
            m_currentTagValues.clear();
            
        } else if ("database".equalsIgnoreCase(qName)) {
            String driver = m_currentTagValues.get("driver");
            String url    = m_currentTagValues.get("url");
            String user   = m_currentTagValues.get("user");
            String password = m_currentTagValues.get("password");
            boolean isPasswordEnc = this.getLowerCaseBooleanValue("password_enc");
            
            // database entries are only allowed in the broker section
            if (!"broker".equalsIgnoreCase(this.currentElementParent())) {
                System.err.println("Error parsing 'database' tag. Container type is wrong type:["+ this.currentElementParent()+"]");
                throw new RuntimeException();
            }
            
            // decrypt the password if it is flagged as encrypted
            if (isPasswordEnc) {
                try {
                    password = AgentSM.lisaDecrypt(password);
                } catch (Throwable t) {
                    t.printStackTrace(System.err);
                }
            }
            
            // register the sink
            Rules.addSink(driver + "::" + url + "::" + user + "::" + password);
             
            // clear the current tag
            m_currentTagValues.clear();
            
        } else if ("category".equalsIgnoreCase(qName)) {
            // category entries are only allowed in the broker section
            if (!"broker".equalsIgnoreCase(this.currentElementParent())) {
                System.err.println("Error parsing 'category' tag. Container type is wrong type:["+ this.currentElementParent()+"]");
                throw new RuntimeException();
            }
            
            String  clazz    = m_currentTagValues.get("class");
            // Integer.valueOf throws NumberFormatException for non-numeric text; a missing 'value'
            // attribute passes null.
            Integer category = this.getIntegerValue("value");
            Rules.addCategory(clazz, category);
            
            // clear the current tag
             m_currentTagValues.clear();
                
        } else if ("loadbalancer".equalsIgnoreCase(qName)) {
            // loadbalancer entries are only allowed in the broker section
            if (!"broker".equalsIgnoreCase(this.currentElementParent())) {
                System.err.println("Error parsing 'loadbalancer' tag. Container type is wrong type:["+ this.currentElementParent()+"]");
                throw new RuntimeException();
            }
            
            String ip = m_currentTagValues.get("ip");
            // A missing 'ip' attribute adds null to the list.
            Rules.getLoadBalancers().add(ip);
            
            // clear the current tag
             m_currentTagValues.clear();
             
        } else if ("whitelist".equalsIgnoreCase(qName)) {
            // whitelist entries are only allowed in the console section
            if (!"console".equalsIgnoreCase(this.currentElementParent())) {
                System.err.println("Error parsing 'whitelist' tag. Container type is wrong type:["+ this.currentElementParent()+"]");
                throw new RuntimeException();
            }
            
            String pack = m_currentTagValues.get("package");
            // Same rule as for 'exception': "com.foo.*" becomes "com.foo.", and a missing
            // 'package' attribute throws NullPointerException.
            if (pack.endsWith("*")) {
                pack = pack.substring(0, pack.length() - 1); // remove the "*"
            }
            Rules.getWhiteList().add(pack);
            
            // clear the current tag
            m_currentTagValues.clear();
            
        } else if ("respond".equalsIgnoreCase(qName)) {
            
            // no need to validate parents as it can come from all sorts aka group & agents.
            String clazz = m_currentTagValues.get("class");
            String method = m_currentTagValues.get("method");
            String signature = m_currentTagValues.get("signature");
            String args = m_currentTagValues.get("args");
            String source = m_currentTagValues.get("source");
            String aReturn = m_currentTagValues.get("return");
            
            // Unlike the primitive helpers, this keeps null when 'auto' is absent, so the
            // responder can tell "not set" apart from false.
            Boolean auto = this.getUpperCaseBooleanValue("auto");
            
            // Missing or blank matchers default to "*". A blank class becomes the empty string,
            // and the return value is passed on as is, possibly null.
            if (clazz == null) clazz = "";
            if (method == null || method.trim().isEmpty()) method = "*";
            if (signature == null || signature.trim().isEmpty()) signature = "*";
            if (args == null || args.trim().isEmpty()) args = "*";
            if (source == null || source.trim().isEmpty()) source = "*";
            
            if (!m_objectStack.isEmpty()) {
              Object containerObj = m_objectStack.peek();
                if (containerObj instanceof AgentRulesType) {
                    ((AgentRulesType)containerObj).addResponder(clazz, method, signature, args, source, aReturn, auto);
                } else {
                    // error - can occur when the parentTag is wrong in the XML.
                        System.err.println("Error parsing 'respond' tag. Container type is wrong type:["+ containerObj.getClass().getName()+"]");
                        throw new RuntimeException();
                    }
                } else {
                System.err.println("Invalid tag: " + this.currentElementParent());
            }

            // clear the current tag
            m_currentTagValues.clear();
            
        } else if ("group".equalsIgnoreCase(qName) || "agent".equalsIgnoreCase(qName)) {
            
            // Balances the push made in startElement for a valid 'group' or agent. A tag that
            // pushed nothing, because its parent was not a valid container, does not pop here.
            String parent = this.currentElementParent();
            if ("rules".equalsIgnoreCase(parent) || ("agent".equalsIgnoreCase(qName) && "group".equalsIgnoreCase(parent))) {
                m_objectStack.pop(); // remove the group/agent pushed when the tag started.
            }
            
        }
        
        // A container tag is popped only when the element now ending is the one on top of the
        // stack, so tags that never pushed (for example an 'agent' whose parent is neither 'group'
        // nor 'rules') leave the container stack as it is. The peek assumes at least one container
        // was pushed, normally 'rules'; an unrecognised root element with no container tags makes
        // this peek throw EmptyStackException.
        if (m_containerStack.peek().equalsIgnoreCase(this.currentElement())) {
            m_containerStack.pop();
        }
        
        // The element stack must be popped last: every check above uses currentElementParent(),
        // which reads the entry below the element that is ending.
        m_elementStack.pop();
    }
    
    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks; the chunks are collected and the
        // trimmed text so far is stored for the element.
        m_currentText.append(ch, start, length);
        String value = m_currentText.toString().trim();
        if (value.length() == 0) return; // ignore white space
        
        // Text content is stored under the lower-cased element name, so <code>...</code> inside
        // 'track' or 'transform' becomes the "code" entry read in endElement. The same map also
        // holds attributes, so a child element named like an attribute overwrites that attribute's
        // value.
        String currentElementName = this.currentElement().toLowerCase();
        m_currentTagValues.put(currentElementName, value);
    }
    
    
    @Override
    public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
        // ignore this event
    }
    
    private String currentElement() {
        return m_elementStack.peek();
    }
    
    private String currentElementParent() {
        // Returns null at the root, which is how 'rules' is recognised as the first element.
        if (m_elementStack.size() < 2) return null;
        return m_elementStack.get(m_elementStack.size()-2);
    }
    
    /**
     * Treats an absent key as false. Boolean.valueOf is true only for "true" in any case, so any
     * other text counts as false.
     */
    private boolean getLowerCaseBooleanValue(String key) {
        Boolean value = this.getUpperCaseBooleanValue(key);
        return value == null ? false : value;
    }
    private Integer getIntegerValue(String key) {
        Object value = m_currentTagValues.get(key);
        // Integer.valueOf rejects non-numeric text with NumberFormatException, which stops the
        // parse.
        return value == null ? null : Integer.valueOf(m_currentTagValues.get(key));
    }
    private Boolean getUpperCaseBooleanValue(String key) {
        Object value = m_currentTagValues.get(key);
        return value == null ? null : Boolean.valueOf((String)value);
    }
    
}

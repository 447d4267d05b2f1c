/*
 * Drives TIBCO Rendezvous through its Java API as a JMS-style engine. prepare opens the shared RV
 * manager and then reads the node settings into fields: the transport parameters, the publish and
 * subscribe queues and subjects, the payload field name and the certified-messaging options. It
 * also builds the outgoing TibrvMsg once. sendReceive creates the transport if there is none,
 * publishes in one of three modes (plain send, reply to a stored request, or request/reply with a
 * timeout), and for subscribers registers a listener whose callbacks run on a dispatcher thread.
 * prepare must come before sendReceive, which depends on pubQueue, subQueue and sendMsg. Nearly
 * every method synchronizes on the engine.
 */
package com.obvelor.lisa.jms.tibco;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.msg.MappedMessage;
import com.obvelor.lisa.esb.msg.MappedMessageField;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.obvelor.lisa.test.TestEvent;

public class TibcoRVJavaEngine extends JMSEngine implements TibcoRVEngineCallBacks {
    
    
    //TibcoRV Api objects
    protected static Log log = LogFactory.getLog(TibcoRVJavaEngine.class);
    /**
     * Created on the first sendReceive and kept across calls until closeTibcoRv clears it. It
     * holds either the process transport or an rvd transport.
     */
    protected TibrvTransport transport;
    protected String service;
    protected String network;
    protected String daemon;
    /**
     * Set by getPublishQueue and used by makeTibcoRVMessage as the send subject.
     */
    protected String pubSubject;
    /**
     * Set by getSubscribeQueue and used as the subject the listener subscribes to.
     */
    protected String subSubject;
    /**
     * Non-null only when this engine publishes. sendReceive skips the whole publish half when it
     * is null.
     */
    protected TibrvQueue pubQueue;
    /**
     * Non-null only when this engine subscribes to a fixed subject. Listener callbacks are queued
     * here and run by the dispatcher thread.
     */
    protected TibrvQueue subQueue;
    /**
     * Built once in tibrvCoreSetup and reused on every send. It is null for subscribers.
     */
    protected TibrvMsg sendMsg;
    /**
     * Holds the request/reply answer or a value stored through setMessageResponse. It is set to
     * null for async receivers.
     */
    protected TibrvMsg respMsg;
    /**
     * Field name under which text and plain Serializable payloads are added. It defaults to
     * lisa-field when it is empty.
     */
    protected String sendFieldName;
    protected TibrvListener tibRvListener;
    protected String inbox;
    /**
     * A received TibrvMsg read from test state in inbox reply mode. sendReceive sends its reply to
     * this message's reply subject.
     */
    protected Object inboxReplyObject;
    protected String cmName;
    /**
     * Certified-messaging settings read from the node in tibrvCoreSetup.
     */
    protected String cmConfirmAdvisorySubject;
    private boolean certified;
    /**
     * This default is kept when the configured limit does not parse as an integer.
     */
    protected int cmTimeLimitSeconds = 30;
    
    
    /**
     * Re-reads service, network and daemon from the node as a side effect, then joins them with
     * colons, using an empty string for null. For example, service 7500, no network and daemon
     * tcp:7500 give 7500::tcp:7500.
     */
    protected synchronized String describeConnection() {
        service = ts.parseInState(n.getTibRvService()); 
                       network = ts.parseInState(n.getTibRvNetwork()); 
                       daemon = ts.parseInState(n.getTibRvDaemon()); 
                       return (service==null?(""):(service)) +":" +(network==null?(""):(network))+":" + (daemon==null?(""):(daemon)); 
                      }  
                      
        /**
         * Prefers the queue's name, then the resolved subject. It parses the node setting only
         * when neither is set, for example before setup has run or when publishing is off.
         */
        protected synchronized String describePublishDestination() {
            if (pubQueue != null) { 
                return pubQueue.getName(); 
                }else if (pubSubject != null) { 
                    return pubSubject; 
                    } else{ 
                        return ts.parseInState(n.getPublishDestination()); 
                        } 
                        } 

        /**
         * Uses the same fallback order as describePublishDestination, applied to the subscribe
         * side.
         */
        protected synchronized String describeSubscribeDestination() { 
                if (subQueue != null) { 
                    return subQueue.getName(); 
                    }else if (subSubject != null) { 
                        return subSubject; 
                        } else { 
                            return ts.parseInState(n.getSubscribeDestination()); 
                            } 
                            } 


        /**
         * The manager is opened before tibrvCoreSetup because the queue lookups inside setup go
         * through TibcoRVManager.
         */
        public synchronized void prepare() throws Exception { 
                TibcoRVManager.getInstance().open(false); 
                tibrvCoreSetup(); 
                if (log.isDebugEnabled()) log.debug("TIBCO-RV-JAVA Executing Java Mode..."); 
                }

        protected synchronized boolean getCertified() {
            return this.certified;
            }

        
        /**
         * getPublishQueue runs before makeTibcoRVMessage because it sets pubSubject, which the
         * message builder stamps as the send subject.
         */
        protected synchronized void tibrvCoreSetup() throws Exception {
            //1. Get values...
            service = ts.parseInState(n.getTibRvService());
            network = ts.parseInState(n.getTibRvNetwork());
            daemon = ts.parseInState(n.getTibRvDaemon());
            
            pubQueue = getPublishQueue();
            subQueue = getSubscribeQueue();
            sendFieldName = ts.parseInState(n.getTibRvSendFieldName());
            cmName = ts.parseInState(n.getTibRvCmName());
            cmConfirmAdvisorySubject = ts.parseInState(n.getTibRvCmConfirmAdvisorySubject());
            this.certified = n.isTibRvCertifiedMsgEnabled();
            // A missing or non-numeric limit makes parseInt throw (null included), which leaves
            // the current value in place, 30 unless changed earlier.
            try {
             cmTimeLimitSeconds = Integer.parseInt(ts.parseInState(n.getTibRvCmTimeLimitSeconds()));
            } catch(Exception e) {
             if(log.isDebugEnabled())
              log.debug("RV CM Timeout was not a integer so we default to " + cmTimeLimitSeconds + " seconds.");
            }
            
            if(StrUtil.isEmpty(this.sendFieldName))
             sendFieldName = "lisa-field";
            
            //2. Create Send Message, if necessary
            sendMsg = makeTibcoRVMessage();
            
            //3. OTHER
            if (n.isTibRvInBoxReplyMode())
             this.inboxReplyObject = ts.getStateObject(n.getTibRvInBoxReplyObjKey());
            
            
        }
        
        /**
         * Only a publisher with publishing enabled gets a queue from the shared manager. The
         * subject is recorded for the message builder.
         */
        protected synchronized TibrvQueue getPublishQueue() throws Exception {
            TibrvQueue pq = null;
            if (n.isPublishEnabled() && PUBLISHER) {
                String dest = ts.parseInState(n.getPublishDestination());
                if (log.isDebugEnabled()) log.debug("TIBCO-RV Publish " + instanceName + " dest name: " + dest);
                //Create the pub Queue
                pq = TibcoRVManager.getInstance().getQueue();
                this.pubSubject = dest;
            }else{
                if (log.isDebugEnabled()) log.debug("TIBCO-RV Publish " + instanceName + " is not enabled to send... ");
            }
            return pq;
        }
        
        /**
         * Returns null for publishers, when subscribing is off, or when temporary destinations are
         * requested, which are not supported. In that last case no subject is set either, so
         * sendReceive does not listen.
         */
        protected synchronized TibrvQueue getSubscribeQueue() throws Exception {
            if (!PUBLISHER) {
                if (!n.isSubscribeEnabled()) { return null; }
                TibrvQueue rq = null;
                if (n.isUseTempEnabled()) {
                    if (log.isDebugEnabled()) log.debug("TIBCO-RV-JAVA Publish:: Tmp destinations not supported...");
                }else{
                    String dest = ts.parseInState(n.getSubscribeDestination());
                    if (log.isDebugEnabled()) log.debug("TIBCO-RV-JAVA Subscribe " + instanceName + " dest name: " + dest);
                    //Create the sub Queue
                    rq = TibcoRVManager.getInstance().getQueue();
                    this.subSubject = dest;
                }
                return rq;
            }else{
                return null;
            }
        }
        
        /**
         * Builds the outgoing message according to the node's message type and returns null for
         * subscribers. Object, bytes, message and mapped types take their payload from test state
         * (or from the node's mapped message) and unwrap a DynObject. A ready TibrvMsg is used as
         * it is, a MappedMessage is converted field by field, and any other Serializable is
         * wrapped under sendFieldName.
         */
        protected synchronized TibrvMsg makeTibcoRVMessage() throws Exception {
            if (!PUBLISHER) { return null; }
            
            TibrvMsg m = null;
            if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_EMPTY)) {
                if (log.isDebugEnabled()) log.debug("TIBCO API CALL: new TibrvMsg()");
                m = new TibrvMsg();
            } //EMPTY
            else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_OBJECT) || 
                    n.getMsgType().equals(JMSNode.MESSAGE_TYPE_BYTES) || 
                     n.getMsgType().equals(JMSNode.MESSAGE_TYPE_MESSAGE) || 
                     n.getMsgType().equals(JMSNode.MESSAGE_TYPE_MAPPED)) {
                     Object o = null;
                     if(n.getMsgType().equals(JMSNode.MESSAGE_TYPE_MAPPED))  o = n.getMappedMessage();
                     else o = ts.getStateObject(n.getMessage());
                // A null payload fails the step before any message is built.
                if (o == null) throw new TestRunException(ModuleLegacy.resources.get("jms.engine.null.send.error", new String[0]), null); 
                ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleESB.resources.get("autogen.jms.tibco.TibcoRVJavaEngine.str.1",  new String [] {n.getName()}), o.toString()); 
                if (o instanceof DynObject) {
                    o = ((DynObject)o).getValue();
                }
                // A ready TibrvMsg is used directly, so the send and reply subjects set below
                // change the object held in test state itself.
                if (o instanceof TibrvMsg) {
                    m = (TibrvMsg)o;
                }
                else if (o instanceof MappedMessage) {
                    //Send a Map Message to Tibco
                    if (log.isDebugEnabled()) log.debug("TIBCO API CALL: new TibrvMsg()");
                    m = new TibrvMsg();
                    mapMappedMessageToTibRV( (MappedMessage)o, m);
                }
                else if (o instanceof Serializable) {
                    if (log.isDebugEnabled()) log.debug("TIBCO API CALL: new TibrvMsg()");
                    m = new TibrvMsg();
                    m.add(sendFieldName, o);
                }
                else {
                    // A payload that is neither a TibrvMsg, a MappedMessage nor Serializable
                    // cannot be carried, so the step fails.
                    throw new TestRunException(ModuleLegacy.resources.get("jms.engine.msg.payload.not.ser.error", new String[0]), null);
                }
            } 
            //OBJECT BYTES
           else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_TEXT)) {
               String sendMe = ts.parseInState(n.getMessage());
            ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleESB.resources.get("autogen.jms.tibco.TibcoRVJavaEngine.str.1",  new String [] {n.getName()}), sendMe); 
               if (log.isDebugEnabled()) log.debug("TIBCO API CALL: new TibrvMsg()");
               m = new TibrvMsg();
               m.add(sendFieldName, sendMe);               
           } // TEXT       
            
            
            // m is still null when the message type matches none of the branches, and null is then
            // returned.
            if (m!=null) {
             if (log.isDebugEnabled()) log.debug("TIBCO API CALL: TibrvMsg.setSendSubject(" + pubSubject + ")");
             m.setSendSubject(pubSubject);
            }
                
                
             // For non-inbox nodes, a configured reply-to subject is always applied. Inbox modes
             // set the reply subject later, in sendReceive.
             if(!this.n.isTibRvInboxType()) {
              // if the user entered a reply-to, then lets always use it...
              String replyToQ =  ts.parseInState(n.getReplyToName());
              if(!StrUtil.isEmpty(replyToQ) && m != null)
               m.setReplySubject(replyToQ);
             } 
                

            return m;
        }
        
        /**
         * Adds each field using the TibrvMsg.add overload for its declared type. Numbers and
         * booleans are parsed after state substitution, so type Integer with a value resolving to
         * 42 adds the int 42, and a non-numeric value throws NumberFormatException out of the
         * message build.
         */
        private synchronized void mapMappedMessageToTibRV(MappedMessage map, TibrvMsg tm) throws Exception {
            // A null or empty map leaves the message unchanged.
            if(map == null || map.size() < 1) return;
            MappedMessageField mmf = null;
            String type = null;
            String key  = null;
            String value = null;
            for(int i = 0; i < map.size(); i++) {
             mmf = map.getField(i);
             type = mmf.getType();
             key  = mmf.getName();
             value = mmf.getValue();
             
             // Type names are matched case-sensitively. Any name not listed below falls through to
             // the string branch.
             if(type.equals("Byte")) {
              byte addValue = java.lang.Byte.parseByte(ts.parseInState(value));
              if(log.isDebugEnabled())
               log.debug("TIBCO API CALL: TibrvMsg.add(" + key + ", " + addValue + ")");
              tm.add(key, addValue);
             } else if(type.equals("Bytes")) {
              // Bytes and Object values are looked up as state objects rather than parsed from
              // text. A state object that is not a byte[] makes this cast throw
              // ClassCastException.
              byte [] addValue = (byte [])this.getObjectFromState4MappedMessage(value);
              if(log.isDebugEnabled())
               log.debug("TIBCO API CALL: TibrvMsg.add(" + key + ", " + (addValue==null?null:new String(addValue)) + ")");
              tm.add(key, addValue);
             } else if(type.equals("Object")) {
              Object addValue = this.getObjectFromState4MappedMessage(value);
              if(log.isDebugEnabled())
               log.debug("TIBCO API CALL: TibrvMsg.add(" + key + ", " + addValue + ")");
              tm.add(key, addValue);
             } else if(type.equals("Boolean")) {
              // Boolean parsing never throws: any text other than true (ignoring case) gives
              // false.
              boolean addValue = (new Boolean(ts.parseInState(value))).booleanValue();
              if(log.isDebugEnabled())
               log.debug("TIBCO API CALL: TibrvMsg.add(" + key + ", " + addValue + ")");
              tm.add(key, addValue);
             } else if(type.equals("Integer")) {
              int addValue = java.lang.Integer.parseInt(ts.parseInState(value));
              if(log.isDebugEnabled())
               log.debug("TIBCO API CALL: TibrvMsg.add(" + key + ", " + addValue + ")");
              tm.add(key, addValue);
             } else if(type.equals("Double")) {
              double addValue = java.lang.Double.parseDouble(ts.parseInState(value));
              if(log.isDebugEnabled())
               log.debug("TIBCO API CALL: TibrvMsg.add(" + key + ", " + addValue + ")");
              tm.add(key, addValue);
             } else if(type.equals("Float")) {
              float addValue = java.lang.Float.parseFloat(ts.parseInState(value));
              if(log.isDebugEnabled())
               log.debug("TIBCO API CALL: TibrvMsg.add(" + key + ", " + addValue + ")");
              tm.add(key, addValue);
             } else if(type.equals("Long")) {
              long addValue = java.lang.Long.parseLong(ts.parseInState(value));
              if(log.isDebugEnabled())
               log.debug("TIBCO API CALL: TibrvMsg.add(" + key + ", " + addValue + ")");
              tm.add(key, addValue);
             }  else if(type.equals("Short")) {
              short addValue = java.lang.Short.parseShort(ts.parseInState(value));
              if(log.isDebugEnabled())
               log.debug("TIBCO API CALL: TibrvMsg.add(" + key + ", " + addValue + ")");
              tm.add(key, addValue);
             } else { // else take it as a string
              String addValue = ts.parseInState(value);
              if(log.isDebugEnabled())
               log.debug("TIBCO API CALL: TibrvMsg.add(" + key + ", " + addValue + ")");
              tm.add(key, addValue);
             }
            }
        }

        
        
        /**
         * Runs the publish half when pubQueue is set and then the subscribe half when subQueue is
         * set. It returns respMsg as it stands at the end of these steps.
         */
        public synchronized Object sendReceive() throws Exception {
            try {
             // With service, network or daemon configured, a network transport built from them is
             // created once and kept until close; otherwise the shared process transport is used.
             if (transport == null) {
              if (StrUtil.isEmpty(service) && StrUtil.isEmpty(network) && StrUtil.isEmpty(daemon)) {
               if (log.isDebugEnabled()) log.debug("TIBCO API CALL: Tibrv.processTransport()");
               transport = Tibrv.processTransport(); // the process-wide transport
              } else {
               if (log.isDebugEnabled()) log.debug("TIBCO API CALL: new TibrvRvdTransport(" + service + ", " + network + ", " + daemon + ")");
               transport = new TibrvRvdTransport(service, network, daemon);
              }
             }
             // Three publish modes are chosen by the node: a plain send, a reply to a stored
             // request, or a request that waits for an answer.
             if (pubQueue != null) {
               // A plain publish is a one-way send. The sent message is then recorded through
               // savePublishedMessage.
               if (!n.isTibRvInboxType()) {
                if (log.isDebugEnabled()) log.debug("TIBCO API CALL: TibrvTransport.send(TibrvMsg)");
                transport.send(sendMsg);
                savePublishedMessage(sendMsg);
                } else if(n.isTibRvInBoxReplyMode()) {
                 // Reply mode needs a received TibrvMsg from state to answer. A missing object or
                 // one of any other type fails the step.
                 if(inboxReplyObject == null || (!(inboxReplyObject instanceof TibrvMsg))) {
                  String msg = ModuleESB.resources.get("autogen.jms.tibco.TibcoRVJavaEngine.str.4", new String[0]);
                  log.error(msg);
                  throw new TestRunException(ts.getCurrentNodeName(), msg, null);
                 }
                 
                 TibrvMsg trvm = (TibrvMsg)inboxReplyObject;
                 // since the reply obejct is set, then auto set reply to the sender...
                 String repto = trvm.getReplySubject();
                 // Without the request's reply subject there is no address to reply to, so the
                 // step fails.
                 if(StrUtil.isEmpty(repto))  {
                  String errMsg = ModuleESB.resources.get("autogen.jms.tibco.TibcoRVJavaEngine.str.3", new String[0]);
                  throw new TestRunException(ts.getCurrentNodeName(), errMsg, null);
                 }
                 if(log.isDebugEnabled())
                  log.debug("TIBCO API CALL: TibrvMsg.setReplySubject(" + repto + ")");
                 sendMsg.setReplySubject(repto);
                 ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleESB.resources.get("autogen.jms.tibco.TibcoRVJavaEngine.str.2",  new String [] {n.getName()}), repto); 
                 if(log.isDebugEnabled())
                  log.debug("TIBCO API CALL: TibrvTransport.sendReply(TibrvMsg, TibrvMsg)");
                 transport.sendReply(sendMsg, (TibrvMsg)inboxReplyObject);
                } else {
                 // The timeout is given in seconds as text. An empty value falls back to 20, and a
                 // non-numeric value makes parseDouble throw NumberFormatException.
                 String tout = n.getTibRvInBoxTimeOut();
                 if (StrUtil.isEmpty(tout)) {
                  tout = "20";
                  log.warn("Using default RV Inbox timeout of " +tout);
                 }
                 if (log.isDebugEnabled()) log.debug("TIBCO API CALL: TibrvTransport.createInbox()");
                 // A new inbox is created on every call and stored in state under
                 // lisa.<node>.rv.inbox, so later steps can refer to it.
                 inbox = transport.createInbox();
                 if (log.isDebugEnabled()) log.debug("TIBCO API CALL: TibrvMsg.setReplySubject(" + inbox +")");
                 sendMsg.setReplySubject(inbox);
                 ts.setStateValue("lisa." + ts.getCurrentNodeName() +".rv.inbox",inbox);
                 ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleESB.resources.get("autogen.jms.tibco.TibcoRVJavaEngine.str.5",  new String [] {n.getName()}), inbox); 
                 if (log.isDebugEnabled()) log.debug("TIBCO API CALL: TibrvTransport.sendRequest(TibrvMsg, " + tout + ")");
                 // sendRequest blocks until a reply arrives or the timeout passes, and returns
                 // null on timeout.
                 respMsg = transport.sendRequest(sendMsg, Double.parseDouble(tout));
                }
               } //end pubQueue != null
               if(subQueue != null ){
                int wait = n.getSubscribeWaitInt(ts);
                if(log.isDebugEnabled())
                 log.debug("In wait for TIBCO-RV-JAVA " + instanceName + " response notification: wait ["+wait+"] ");
                    // get the control
                    
                 if (n.isAsyncReceiver()) {
                  // Async receivers get their queue wrapper from the test's control. The listener
                  // created below receives it through getAsyncQueueWR.
                  AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ts);
                  setAsyncQueueWR(aqc.instanceAsyncQueueWrapper( n.getAsyncPropKey(), ts, 2, this));
                 }
                  
                TibcoRVMsgListener tListener = new TibcoRVMsgListener(this, getAsyncQueueWR(), instanceName);
                if (log.isDebugEnabled()) log.debug("TIBCO API CALL: new TibrvListener(" + subQueue +" TibrvMsgCallback, listener, TibrvTransport, " + subSubject + ", null)");
                // Creating the listener registers interest in subSubject. Its callbacks are only
                // placed on subQueue and run when that queue is dispatched.
                tibRvListener = new TibrvListener(subQueue, tListener, transport, subSubject, null);
                if (log.isDebugEnabled()) log.debug("TIBCO API CALL: new TibcoRVDispatcherThread(" + subQueue +", TibRVEngineCallBacks)");
                // A new dispatcher thread is started on each call. It keeps running callbacks
                // until dispatch throws.
                Thread t = new Thread(new TibcoRVDispatcherThread(subQueue, this));
                t.start();
                ts.getRobot();
                ts.getInstance();
                // For async receivers the response is delivered through the async queue, so this
                // call returns null.
                if (n.isAsyncReceiver()) {
                        respMsg = null; // No message for you       
                } 
               } //end subQueue != null
                    
            } // end TibrvTRV try
            catch (TibrvException e) {
                // RV and LISA failures set dirtyEngine before being rethrown. Other exceptions
                // propagate without setting it.
                this.dirtyEngine = true;
                throw e;
            }
            catch (LisaException e) {
                this.dirtyEngine = true;
                throw e;
            }
            return respMsg;
        }
        
        /**
         * Async receivers keep the transport and manager open so their listener keeps receiving
         * after the step ends.
         */
        public synchronized void close() throws Exception {
            if (log.isDebugEnabled()) log.debug("TIBCO-RV - ENGINE - CLOSE CALLED...");
            if (this.n.isAsyncReceiver()) {
                if (log.isDebugEnabled()) log.debug("Keeping Tibrv open as we are an ASYNC Listener");
            }
            else {
                closeTibcoRv();
            }
        }
        
        /**
         * Any Throwable, Errors included, is caught, logged only when debug logging is on, and
         * rethrown wrapped in a plain Exception.
         */
        protected void closeTibcoRv() throws Exception {
            Throwable lastT = null;
            try {
                // The shared process transport is left open, as closing it affects every engine.
                if (transport != null && transport != Tibrv.processTransport()) transport.destroy();
                // Clearing the field makes the next sendReceive create a fresh transport.
                transport = null;
                TibcoRVManager.getInstance().close();
            }
            catch (Throwable t) {
                lastT = t;
                if (log.isDebugEnabled()) log.error(t);
            }
            if (lastT!=null) throw new Exception(lastT);
        }

        /**
         * Nothing is released here. Teardown happens in close.
         */
        public synchronized void destroy() throws Exception {
            if (log.isDebugEnabled()) log.debug("TIBCO-RV - ENGINE - DESTROY CALLED...");
        }
        
        /**
         * Returns the latest response without clearing it, so repeated calls see the same message
         * until a new one replaces it.
         */
        public synchronized TibrvMsg getFirstRespMessage() {
            if (log.isDebugEnabled()) log.debug("TIBCO-RV: requesting Resp Message. " + (
                    respMsg == null?(ModuleESB.resources.get("autogen.jms.tibco.TibcoRVJavaEngine.str.6", new String[0]) ):(ModuleESB.resources.get("autogen.jms.tibco.TibcoRVJavaEngine.str.7", new String[0]) ) ));
            return respMsg;
        }
        /**
         * Synchronized on the engine, so a caller on another thread waits for any running
         * sendReceive to finish before the response is replaced.
         */
        public synchronized void setMessageResponse(TibrvMsg msg) {
            this.respMsg = msg;
        }

        /**
         * Hands the wait for a subscribed message to TibcoRVUtilities, passing this engine. The
         * method itself is not synchronized, so it holds no engine lock while it waits.
         */
        public Object processTibcoRVSubscribe(int wait) throws Exception {
         return TibcoRVUtilities.processSubscribe(wait, this);
        }
    }

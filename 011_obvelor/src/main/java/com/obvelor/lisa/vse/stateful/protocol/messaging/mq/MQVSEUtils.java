package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.mq.MQUtilities;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RequestWrapper;
import com.obvelor.lisa.vse.stateful.protocol.messaging.ResponseWrapper;
import com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsMessageProperties;
import com.obvelor.util.Base64;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A utils class for IBM MQ messaging, consumes both JMS interaction and Native MQ.
 */
public class MQVSEUtils {
	
	private static Log log = LogFactory.getLog(MQVSEUtils.class);
	/**
	 * Creates a MQ Message from the traffic response, to be returned to the MQ queue
	 * @param ts test state
	 * @param trafficResponse traffic response object
	 * @param pl parameter list contains properties of the MQ message
	 * @param destProps MQ destination properties
	 * @return MQ Message object.
	 * @throws Exception If it fails to create the MQ Message
	 */
	public static Object createMQMessageForResponse(TestExec ts, TransientResponse trafficResponse, ParameterList pl, MQDestinationProperties destProps) throws Exception {
		MQMessage m = new MQMessage();
		String tmpStr = ts.parseInState(pl.getParameterValue("msg.applicationIdData"));
		if(tmpStr!=null) m.applicationIdData = tmpStr;
		tmpStr = ts.parseInState(pl.getParameterValue("msg.applicationOriginData"));
		if(tmpStr!=null) m.applicationOriginData = tmpStr;
		tmpStr = ts.parseInState(pl.getParameterValue("msg.format"));
		if(tmpStr!=null) m.format = tmpStr;
		tmpStr = ts.parseInState(pl.getParameterValue("msg.putApplicationName"));
		if(tmpStr!=null) m.putApplicationName = tmpStr;
		tmpStr = ts.parseInState(pl.getParameterValue("msg.replyToQueueManagerName"));
		if(tmpStr!=null) m.replyToQueueManagerName = tmpStr;
		tmpStr = ts.parseInState(pl.getParameterValue("msg.replyToQueueName"));
		if(tmpStr!=null) m.replyToQueueName = tmpStr;
		tmpStr = ts.parseInState(pl.getParameterValue("msg.userId"));
		if(tmpStr!=null) m.userId = tmpStr;
		String tmpInt = ts.parseInState(pl.getParameterValue("msg.backoutCount"));
		if(!StrUtil.isEmpty(tmpInt)) m.backoutCount = Integer.parseInt(tmpInt);
		tmpInt = ts.parseInState(pl.getParameterValue("msg.characterSet"));
		if(!StrUtil.isEmpty(tmpInt)) m.characterSet = Integer.parseInt(tmpInt);
		tmpInt = ts.parseInState(pl.getParameterValue("msg.encoding"));
		if(!StrUtil.isEmpty(tmpInt)) m.encoding = Integer.parseInt(tmpInt);
		tmpInt = ts.parseInState(pl.getParameterValue("msg.expiry"));
		if(!StrUtil.isEmpty(tmpInt)) m.expiry = Integer.parseInt(tmpInt);
		tmpInt = ts.parseInState(pl.getParameterValue("msg.feedback"));
		if(!StrUtil.isEmpty(tmpInt)) m.feedback = Integer.parseInt(tmpInt);
		tmpInt = ts.parseInState(pl.getParameterValue("msg.getVersion"));
		if(!StrUtil.isEmpty(tmpInt)) m.setVersion(Integer.parseInt(tmpInt));
		tmpInt = ts.parseInState(pl.getParameterValue("msg.messageFlags"));
		if(!StrUtil.isEmpty(tmpInt)) m.messageFlags = Integer.parseInt(tmpInt);
		tmpInt = ts.parseInState(pl.getParameterValue("msg.messageType"));
		if(!StrUtil.isEmpty(tmpInt)) m.messageType = Integer.parseInt(tmpInt);
		tmpInt = ts.parseInState(pl.getParameterValue("msg.persistence"));
		if(!StrUtil.isEmpty(tmpInt)) m.persistence = Integer.parseInt(tmpInt);
		tmpInt = ts.parseInState(pl.getParameterValue("msg.priority"));
		if(!StrUtil.isEmpty(tmpInt)) m.priority = Integer.parseInt(tmpInt);
		tmpInt = ts.parseInState(pl.getParameterValue("msg.putApplicationType"));
		if(!StrUtil.isEmpty(tmpInt)) m.putApplicationType = Integer.parseInt(tmpInt);
		tmpInt = ts.parseInState(pl.getParameterValue("msg.report"));
		if(!StrUtil.isEmpty(tmpInt)) m.report = Integer.parseInt(tmpInt);
		String tmp = ts.parseInState(pl.getParameterValue("msg.accountingToken"));
		if(!StrUtil.isEmpty(tmp)) m.accountingToken = getBytesFromHEXStringForIDs(tmp);
		tmp = ts.parseInState(pl.getParameterValue("msg.groupId"));
		if(!StrUtil.isEmpty(tmp)) m.groupId = getBytesFromHEXStringForIDs(tmp);
		if(destProps!=null){
			Object o = ts.getStateObject("lisa.vse.session.key");
			if(o!=null){
				byte[] sessionid = getBytesFromHEXStringForIDs((String)o);
				if(ts.debug()) ts.log("vse id for tracking", "hex form: "+o);
				ts.log("vse id for tracking", "non hex/bytes form: " + getStringFromBytesForIDs(sessionid));
				if(destProps.isUseCorrelationID4SessionTracking())
					ts.setStateObject(JMSNode.HIDDEN_MQ_CORRELATION_ID_BYTE_PROP_KEY, sessionid);
				else
				if(destProps.isUseMessageID4SessionTracking())
					ts.setStateObject(JMSNode.HIDDEN_MQ_MESSAGE_ID_BYTES_PROP_KEY, sessionid);
			}
		}		
		if(trafficResponse.isBinary()){
			m.write(trafficResponse.getBodyBytes());
		}else{
			String body = trafficResponse.getBodyText();
			m.writeString(ts.parseInState(body));
		}		
		return m;
	}
	/**
	 * Extract MQMessageID, CorrelationID or any other bytes to an easy to read string.
	 * @param bytes the id bytes, read up to the first zero byte
	 * @return the bytes as characters
	 */
	public static String getStringFromBytesForIDs(byte[] bytes){
		StringBuffer sb = new StringBuffer(24);
		for(int i=0; i<bytes.length && bytes[i]!=0; i++)
			sb.append((char)bytes[i]);
		return sb.toString();
	}
	/**
	 * Serialize the given object to a XML String
	 * @param o object to be serialized to String
	 * @return xml representation of the given object if it can be serialized.
	 */
	public static String getXStreamStringFromObject(Object o){
		String out = null;
		if(o!=null){
			XStream privateXStream = new XStream();
			out = privateXStream.toXML(o);
		}
		return out;
	}
	/**
	 * Deserialize the given xml string to an object. It handles null xml well.
	 * @param s to be deserialized to an object
	 * @return the object identified by the given String
	 */
	public static Object getObjectFromXStreamString(String s){
		Object o = null;
		if(!StrUtil.isEmpty(s)){
			XStream privateXStream = new XStream();
			o = privateXStream.fromXML(s);
		}
		return o;
	}
	/**
	 * Transform the bytes to a save String in hex form, to be stored and retrieved as String
	 * @param bytes to be transformed to String
	 * @return the String form of the bytes
	 */
	public static String getHEXStringFromBytesForIDs(byte[] bytes){
		return new String(Hex.encodeHex(bytes));
	}
	/**
	 * Transform the hex String to the bytes that represents it, when the string is not valid, 
	 * then an exception will be seen, not sure if there is a way to validate the string though.
	 * It returns a empty byte[] if "" or null is detected
	 * @param s hex String
	 * @return the hex value as the byte form
	 * @throws Exception if the hex string can't be converted to the bytes, then this will happen.
	 */
	public static byte[] getBytesFromHEXStringForIDs(String s) throws Exception{
		if(StrUtil.isEmpty(s)){
			return new byte[0];
		}else{
			return Hex.decodeHex(s.toCharArray());
		}
	}
	/**
	 * Constructs a VSE request from a JMS or MQMessage and MQ destination properties
	 * @param dest MQ destination properties
	 * @param message either JMS or MQ Message
	 * @param r VSE Request to be populated
	 */
	public static void buildRequest(MQDestinationProperties dest, Object message, Request r) {
		String messageBody = null;
		ParameterList pl = r.getMetaData();
		if(message instanceof MQMessage){
			MQMessage m = (MQMessage) message;
			pl.addParameter(new Parameter("msg.applicationIdData",m.applicationIdData));
			pl.addParameter(new Parameter("msg.applicationOriginData",m.applicationOriginData));
			pl.addParameter(new Parameter("msg.backoutCount",m.backoutCount+"", Integer.class));
			pl.addParameter(new Parameter("msg.characterSet",m.characterSet+"", Integer.class));
			pl.addParameter(new Parameter("msg.encoding",m.encoding+"", Integer.class));
			pl.addParameter(new Parameter("msg.expiry",m.expiry+"", Integer.class));
			pl.addParameter(new Parameter("msg.feedback",m.feedback+"", Integer.class));
			pl.addParameter(new Parameter("msg.format",m.format));
			pl.addParameter(new Parameter("msg.getVersion",m.getVersion()+"", Integer.class));
			pl.addParameter(new Parameter("msg.messageFlags",m.messageFlags+"", Integer.class));
			pl.addParameter(new Parameter("msg.messageSequenceNumber",m.messageSequenceNumber+"", Integer.class));
			pl.addParameter(new Parameter("msg.messageType",m.messageType+"", Integer.class));
			pl.addParameter(new Parameter("msg.offset",m.offset+"", Integer.class));
			pl.addParameter(new Parameter("msg.originalLength",m.originalLength+"", Integer.class));
			pl.addParameter(new Parameter("msg.persistence",m.persistence+"", Integer.class));
			pl.addParameter(new Parameter("msg.priority",m.priority+"", Integer.class));
			pl.addParameter(new Parameter("msg.putApplicationName",m.putApplicationName));
			pl.addParameter(new Parameter("msg.putApplicationType",m.putApplicationType+"", Integer.class));
			pl.addParameter(new Parameter("msg.replyToQueueManagerName",m.replyToQueueManagerName));
			pl.addParameter(new Parameter("msg.replyToQueueName",m.replyToQueueName));
			pl.addParameter(new Parameter("msg.report",m.report+"", Integer.class));
			pl.addParameter(new Parameter("msg.userId",m.userId));
			//helping with byte form
			pl.addParameter(new Parameter("msg.accountingToken",getHEXStringFromBytesForIDs(m.accountingToken)));
			pl.addParameter(new Parameter("msg.correlationId",getHEXStringFromBytesForIDs(m.correlationId)));
			pl.addParameter(new Parameter("msg.groupId",getHEXStringFromBytesForIDs(m.groupId)));
			pl.addParameter(new Parameter("msg.messageId",getHEXStringFromBytesForIDs(m.messageId)));
			if(dest.isUseCorrelationID4SessionTracking())
				pl.addParameter(new Parameter("lisa.vse.session.key",getHEXStringFromBytesForIDs(m.correlationId)));
			else
			if(dest.isUseMessageID4SessionTracking())
				pl.addParameter(new Parameter("lisa.vse.session.key",getHEXStringFromBytesForIDs(m.messageId)));
			if(m.putDateTime != null)
				pl.addParameter(new Parameter("msg.putDateTime", (m.putDateTime.getTimeInMillis()) +"", Long.class));
			try{
				messageBody = MQUtilities.extractMQSTRPayLoad(null, m);
				byte[] messageBodyBytes = MQUtilities.extractMQBytesPayload(m);
					if(XMLUtils.isAllSafeXMLBytes(messageBody)){
						r.setBodyText(messageBody);
						r.getAttributes().put("recorded_raw_request", messageBody);
					}
					else
						r.setBodyBytes(messageBodyBytes);
				//the raw bytes are always kept as well
				r.getAttributes().put("recorded_raw_request_bytes", Base64.encodeBytes(messageBodyBytes));
			}catch(Exception e){
				log.error("Error extracting MQMessage messageBody for request side. ", e);
			}
		}else if(message instanceof Message){
			JmsMessageProperties mp = JmsMessageProperties.getInstance((Message) message);
			try{
				mp.writeAllToParameters(pl, false);
				ParameterList ar = r.getArguments();
				if(dest.isArgumentsAll())
					mp.writeAllToParameters(ar, true);
				else{
					if(dest.isArgumentsCorrelationId())
						mp.writeCorrelationIdToParameters(ar, true);
					if(dest.isArgumentsProperties())
						mp.writePropertiesToParameters(ar, true);
				}
				mp.getBody(new RequestWrapper(r));
			}catch(JMSException e){
				log.error("Error extracting JMS Message messageBody for request side. ", e);
			}
			if(dest.isUseCorrelationID4SessionTracking())
				pl.addParameter(new Parameter("lisa.vse.session.key",pl.getParameterValue("msg.correlationid")));
			else
			if(dest.isUseMessageID4SessionTracking())
				pl.addParameter(new Parameter("lisa.vse.session.key",pl.getParameterValue("msg.messageid")));
		}else{
			log.error("Unknown message type: " + (message==null?"null":message.getClass()));
		}
		if(dest!=null){
			r.setOperation(dest.getDestination());
			dest.writeToParameters(pl);
		}
	}
	/**
	 * Constructs a VSE response from a JMS or MQMessage and MQ destination properties
	 * @param dest MQ destination properties
	 * @param message either JMS or MQ Message
	 * @return the VSE Response that can be used as the metadata of the VSE response
	 */
	public static Response buildResponse(MQDestinationProperties dest, Object message){
		Response r = new Response();
		ParameterList pl = r.getMetaData();
		if(message instanceof MQMessage){
			MQMessage m = (MQMessage) message;
			pl.addParameter(new Parameter("msg.applicationIdData",m.applicationIdData));
			pl.addParameter(new Parameter("msg.applicationOriginData",m.applicationOriginData));
			pl.addParameter(new Parameter("msg.backoutCount",m.backoutCount+"", Integer.class));
			pl.addParameter(new Parameter("msg.characterSet",m.characterSet+"", Integer.class));
			pl.addParameter(new Parameter("msg.encoding",m.encoding+"", Integer.class));
			pl.addParameter(new Parameter("msg.expiry",m.expiry+"", Integer.class));
			pl.addParameter(new Parameter("msg.feedback",m.feedback+"", Integer.class));
			pl.addParameter(new Parameter("msg.format",m.format));
			pl.addParameter(new Parameter("msg.getVersion",m.getVersion()+"", Integer.class));
			pl.addParameter(new Parameter("msg.messageFlags",m.messageFlags+"", Integer.class));
			pl.addParameter(new Parameter("msg.messageSequenceNumber",m.messageSequenceNumber+"", Integer.class));
			pl.addParameter(new Parameter("msg.messageType",m.messageType+"", Integer.class));
			pl.addParameter(new Parameter("msg.offset",m.offset+"", Integer.class));
			pl.addParameter(new Parameter("msg.originalLength",m.originalLength+"", Integer.class));
			pl.addParameter(new Parameter("msg.persistence",m.persistence+"", Integer.class));
			pl.addParameter(new Parameter("msg.priority",m.priority+"", Integer.class));
			pl.addParameter(new Parameter("msg.putApplicationName",m.putApplicationName));
			pl.addParameter(new Parameter("msg.putApplicationType",m.putApplicationType+"", Integer.class));
			pl.addParameter(new Parameter("msg.replyToQueueManagerName",m.replyToQueueManagerName));
			pl.addParameter(new Parameter("msg.replyToQueueName",m.replyToQueueName));
			pl.addParameter(new Parameter("msg.report",m.report+"", Integer.class));
			pl.addParameter(new Parameter("msg.userId",m.userId));
			//helping with byte form
			pl.addParameter(new Parameter("msg.accountingToken",getHEXStringFromBytesForIDs(m.accountingToken)));
			pl.addParameter(new Parameter("msg.correlationId",getHEXStringFromBytesForIDs(m.correlationId)));
			pl.addParameter(new Parameter("msg.groupId",getHEXStringFromBytesForIDs(m.groupId)));
			pl.addParameter(new Parameter("msg.messageId",getHEXStringFromBytesForIDs(m.messageId)));

			if(dest.isUseCorrelationID4SessionTracking())
				pl.addParameter(new Parameter("lisa.vse.session.key",getHEXStringFromBytesForIDs(m.correlationId)));
			else
			if(dest.isUseMessageID4SessionTracking())
				pl.addParameter(new Parameter("lisa.vse.session.key",getHEXStringFromBytesForIDs(m.messageId)));
			else
			if(dest.isUseMessageID4SessionTracking())
				pl.addParameter(new Parameter("lisa.vse.session.key",getHEXStringFromBytesForIDs(m.correlationId)));
			if(m.putDateTime != null)
				pl.addParameter(new Parameter("msg.putDateTime", (m.putDateTime.getTimeInMillis()) +"", Long.class));

			try{
				String messageBody = MQUtilities.extractMQSTRPayLoad(null, m);
				byte[] messageBodyBytes = MQUtilities.extractMQBytesPayload(m);
				if(XMLUtils.isAllSafeXMLBytes(messageBody)){
					r.setBodyText(messageBody);
				}else{
					r.setBodyBytes(messageBodyBytes);
				}
				r.getMetaData().put("recorded_raw_response_bytes", Base64.encodeBytes(messageBodyBytes));
			}catch(Exception e){
				log.error("Error extracting MQMessage messageBody for response side. ", e);
			}
		}else if(message instanceof Message){
			JmsMessageProperties mp = JmsMessageProperties.getInstance((Message) message);
			try{
				mp.writeAllToParameters(pl, false);
				mp.getBody(new ResponseWrapper(r));
			}catch(JMSException e){
				log.error("Error extracting JMS Message messageBody for response side. ", e);
			}
			if(dest.isUseCorrelationID4SessionTracking())
				pl.addParameter(new Parameter("lisa.vse.session.key",pl.getParameterValue("msg.correlationid")));
			else
			if(dest.isUseMessageID4SessionTracking())
				pl.addParameter(new Parameter("lisa.vse.session.key",pl.getParameterValue("msg.messageid")));
		}else{
			log.error("Unknown message type: " + (message==null?"null":message.getClass()));
		}
		if(dest!=null){
			dest.writeToParameters(pl);
		}
		return r;
	}
	/**
	 * Populate the given IBMMQstep with the given destination properties. For MQ extra data, its getter and setters
	 * might not be updated.
	 * @param mqstep the step to be configured
	 * @param mqdp the MQ destination properties to copy from
	 */
	public static void configureIBMMQStep(IBMMQStep mqstep, MQDestinationProperties mqdp){
		//basic 
		mqstep.setPublishDestination(mqdp.getDestination());
		mqstep.setSubscribeDestination(mqdp.getDestination());
		mqstep.setSubscribeType(mqdp.getDestinationType());
		mqstep.setPublishType(mqdp.getDestinationType());
		mqstep.setConnectionType("MQ");
		//info
		mqstep.setMqHost(mqdp.getHost());
		mqstep.setMqPort(mqdp.getPort());
		mqstep.setMqQManager(mqdp.getQManager());
		mqstep.setMqChannel(mqdp.getChannel());
		mqstep.setMqCCID(mqdp.getCCID());
		mqstep.setUser(mqdp.getUser());
		mqstep.setPassword(mqdp.getPassword());
		mqstep.setMqConnectionMode(mqdp.getConnectionMode());
		mqstep.setMqEnvironmentProperties(mqdp.getEnvironmentProperties());
		mqstep.setMqExtMsgProperties(mqdp.getExtMsgProperties());
		mqstep.setMqOverrideQMan(mqdp.getOverrideQMan());
		mqstep.setMqReceiveExit(mqdp.getReceiveExit());
		mqstep.setMqSecurityExit(mqdp.getSecurityExit());
		mqstep.setMqSendExit(mqdp.getSendExit());
		mqstep.setMqUseCorreclationIDOnSubscribe(mqdp.isUseCorrelationIDOnSubscribe());
		mqstep.setMqTempQueueModel(mqdp.getTempQueueModel());
		mqstep.setUseTempEnabled(mqdp.isTemp());
	}
	
}

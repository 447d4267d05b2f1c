package com.obvelor.lisa.pathfinder.adapter;

import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.test.LisaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MQPFFrameBuilder {
	private InputStream m_inputStream;
	private DocumentBuilder m_dBuilder;
	private Document m_doc;
	
	private PFMQTransaction m_pfMQTransaction;
	private List<PFMQTransaction> m_pfMQTransactionList;
	
	private static final Log log = LogFactory.getLog(MQPFFrameBuilder.class);
	/**
	 * <pre>
	 * Constructor
	 * </pre>
	 */
	public MQPFFrameBuilder(InputStream inputFile){
		m_inputStream = inputFile;
	}
	/**
	 * <pre>
	 * Parses the input and builds the MQ frames
	 * </pre>
	 */
	public void buildMQFrames(){
		// Parsing must complete before assembly, because AssembleMQFrames reads the transaction
		// list that parseMQMessagesFromFile fills.
		try{
			parseMQMessagesFromFile();
			AssembleMQFrames();
		}catch(ParserConfigurationException e){
			log.error(e.getMessage(),e);
		}catch(LisaException e){
			log.error(e.getMessage(),e);
		}catch(SAXException e){
			log.error(e.getMessage(),e);
		}catch(IOException e){
			log.error(e.getMessage(),e);
		}
	}
	
	
	/*
	 * parse MQMessage data xml file
	 */
	void parseMQMessagesFromFile() throws ParserConfigurationException, SAXException, IOException, LisaException{
		//read file in dom document
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		//do not resolve external entities
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Both external entity features are switched off before the builder is created; a builder
		// made earlier would not pick them up.
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		m_dBuilder = dbFactory.newDocumentBuilder();
		m_doc = m_dBuilder.parse(m_inputStream);
		// Normalizing merges adjacent text nodes, so the text read later comes from a single node
		// per element.
		m_doc.getDocumentElement().normalize();
		//get transaction to handle
		NodeList mqTrans = m_doc.getElementsByTagName("MQTransaction");
		//Iterate transactions
		for(int i=0; i<mqTrans.getLength(); i++){
			// The field is replaced for each MQTransaction element because handleMQMessages and
			// handleMQMessage add messages to whatever transaction it holds at that moment.
			m_pfMQTransaction = new PFMQTransaction();
			// Every message in this transaction shares this id whenever it has neither a MessageId
			// nor a CorrelationId of its own.
			m_pfMQTransaction.m_messageID = generateMessageId();
			handleMQMessages(mqTrans.item(i));
			//add if not null
			if(m_pfMQTransaction.m_pfMQMessageList != null){
				// The list stays null until a transaction with at least one message is found, so
				// an input with no usable transactions leaves it null.
				if(m_pfMQTransactionList==null)
					m_pfMQTransactionList = new ArrayList<PFMQTransaction>();
				m_pfMQTransactionList.add(m_pfMQTransaction);
			}
		}
	}
	
	
	/*
	 * Handle m_pfMQMessageList in single transaction
	 */
	void handleMQMessages(Node mqTran){

		//Get message list to handle
		NodeList childNodes = mqTran.getChildNodes();
		//if dont have any children, we dont have any messages, so ignore
		if(childNodes.getLength()==0) return;
		//Iterates all messages
		for (int i=0; i<childNodes.getLength(); i++){

			//if is a element type, and is MQMessage then process
			if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE &&
					childNodes.item(i).getNodeName().trim().equalsIgnoreCase("MQMessage"))
			{
				// A message that fails validation is logged inside handleMQMessage and skipped, so
				// the rest of the transaction is still processed.
				handleMQMessage(childNodes.item(i));
			}
		}
	}

	/**
	 * Handle each m_pfMQMessage
	 * 
	 * 
	 * Build an xml frame with the following:
	 * 
	 * <MQMessage>
	 * 			<MessageType></MessageType>
	 * 			<MessageId></MessageId>
	 * 			<CorrelationId></CorrelationId>
	 *  		<Format></Format>
	 * 			<PutApplicationName></PutApplicationName>
	 *			<CharacterSet></CharacterSet>
	 *			<BackoutCount></BackoutCount>
	 *			<Encoding></Encoding>
	 * 			<Expiry></Expiry>
	 * 			<Feedback></Feedback>
	 * 			<OriginalLength></OriginalLength>
	 * 			<MessageFlags></MessageFlags>
	 * 			<MessageSequenceNumber></MessageSequenceNumber>
	 * 			<OriginalLength></OriginalLength>
	 * 			<Persistence></Persistence>
	 * 			<Priority></Priority>
	 * 			<PutApplicationType></PutApplicationType>
	 * 			<Report></Report>
	 * 			<PutDateTime></PutDateTime>
	 *			
	 * 			<QueueConnection>
	 * 				<AgentId></AgentId>
	 * 				<Queue></Queue>
	 * 				<QueueManager></QueueManager>
	 * 				<Host></Host>
	 * 				<Port></Port>
	 * 				<Options></Options>
	 * 				<Channel></Channel>
	 * 				<Username></Username>
	 * 				<Password></Password>
	 * 				<Transport></Transport>
	 * 				<Ccsid></Ccsid>
	 * 				<SendExit></SendExit>
	 * 				<ReceiveExit></ReceiveExit>
	 * 				<SecurityExit></SecurityExit>
	 * 			</QueueConnection>
	 * </MQMessage>
	 *     
	 * @param message
	 */
	void handleMQMessage(Node message){
		// The tags are appended in a fixed order, so this order is the element order of the state
		// XML; OriginalLength is emitted twice.
		try{
			PFMQMessage pfMsg = new PFMQMessage();//PayLoad for Frame
			StringBuilder stateBuilder = new StringBuilder();
			//parse xml to components
			buildMQComponentMap(message, pfMsg);
			//validate Map h not empty
			if((pfMsg.m_mqMessageMap.size() == 0) || (pfMsg.m_mqConnectionMap.size() == 0)){
				// Both the message fields and a QueueConnection block are required; a message with
				// either one empty is rejected here.
				throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.MQPFFrameBuilder.datafile.error", new String[0]),null);
			}
			//now fill-in data from maps
			stateBuilder.append("<MQMessage>");
			//MessageType
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "MessageType", "");;
			//If one of the id's has a value use it
			//If not both have values generate a random one
			pfMsg.m_mid = pfMsg.m_mqMessageMap.get("MessageId".toUpperCase()) == null?
					"":pfMsg.m_mqMessageMap.get("MessageId".toUpperCase());
			// The raw ids are read before handleMQItem, so the fallback id is used only when both
			// are missing or empty.
			pfMsg.m_cid = pfMsg.m_mqMessageMap.get("CorrelationId".toUpperCase()) == null?
					"":pfMsg.m_mqMessageMap.get("CorrelationId".toUpperCase());
			if(pfMsg.m_mid.isEmpty() && pfMsg.m_cid.isEmpty()){
				// For example, with neither id set, MessageId is given the transaction id, but
				// CorrelationId stays empty.
				pfMsg.m_mid = handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "MessageId", m_pfMQTransaction.m_messageID);
			}else{
				pfMsg.m_mid = handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "MessageId","" );
			}
			//CorrelationId
			pfMsg.m_cid = handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "CorrelationId","");;
			//ReplyToQueue
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "ReplyToQueue","");
			//ReplyToQueueManager
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "ReplyToQueueManager","");
			//ApplicationIdData
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "ApplicationIdData","");
			//Format
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "Format","");
			//PutApplicationName
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "PutApplicationName","");
			//CharacterSet
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "CharacterSet","");
			//BackoutCount
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "BackoutCount","");
			//Encoding
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "Encoding","");
			//Expiry
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "Expiry","");
			//Feedback
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "Feedback","");
			//OriginalLength
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "OriginalLength","");
			//MessageFlags
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "MessageFlags","");
			//MessageSequenceNumber
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "MessageSequenceNumber","");
			//OriginalLength
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "OriginalLength","");
			//Persistence
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "Persistence","");
			//Priority
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "Priority","");
			//PutApplicationType
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "PutApplicationType","");
			//Report
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "Report","");
			//PutDateTime
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "PutDateTime","");
			//GroupId
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "GroupId","");
			//AccountingToken
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "AccountingToken","");			
			//IsResponse
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "IsResponse","");
			//BinaryPayload
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "BinaryPayload","");
			//IsBinary
			handleMQItem(stateBuilder, pfMsg.m_mqMessageMap, "IsBinary","");
			//QueueConnection
			stateBuilder.append("<QueueConnection>");
			//AgentId
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "AgentId","");
			//Queue
			pfMsg.m_queueName = handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "Queue","");
			//QueueManager
			pfMsg.m_queueManagerName = handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "QueueManager","");
			//OverrideQueueManager
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "OverrideQueueManager","");
			//Host
			pfMsg.m_remoteIP = handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "Host","");
			// If the host cannot be resolved, m_remoteIP keeps the text as given and processing
			// continues.
			try{
				pfMsg.m_remoteIP = InetAddress.getByName(pfMsg.m_remoteIP).getHostAddress();
			}catch(Exception e){
				log.debug("Unable to get ip adress from hostname: "+e);
			}
			//Port
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "Port","");
			//Options
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "Options","");
			//Channel
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "Channel","");
			//Username
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "Username","");
			//Password
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "Password","");
			//Transport
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "Transport", "MQSeries Client");
			//Ccsid
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "Ccsid","");
			//SendExit
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "SendExit","");
			//ReceiveExit
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "ReceiveExit","");
			//SecurityExit
			handleMQItem(stateBuilder, pfMsg.m_mqConnectionMap, "SecurityExit","");
			//QueueConnection
			stateBuilder.append("</QueueConnection>");
			//MQMessage tag
			stateBuilder.append("</MQMessage>");
			//mask the password before logging
			log.debug(stateBuilder.toString().replaceAll("(?s)<Password>.*?</Password>", "<Password>****</Password>"));
			//update state
			pfMsg.m_state = stateBuilder.toString();
			
			// Request and Response are read straight from the map rather than through
			// handleMQItem, so they are kept out of the state XML.
			pfMsg.m_request = StringUtils.toUnescapedXMLString(pfMsg.m_mqMessageMap.get("Request".toUpperCase()));
			pfMsg.m_response = StringUtils.toUnescapedXMLString(pfMsg.m_mqMessageMap.get("Response".toUpperCase()));
			String isClient = pfMsg.m_mqMessageMap.get("IsClient".toUpperCase());
			// A missing or blank IsClient counts as "true", so a message is treated as client side
			// by default.
			pfMsg.m_client = (isClient == null || isClient.trim().isEmpty())?"true":isClient.trim();
			
			//Add current message to my transaction list
			 if(m_pfMQTransaction.m_pfMQMessageList == null)
				 m_pfMQTransaction.m_pfMQMessageList = new ArrayList<PFMQMessage>();
			 // The message is added only after every step above has succeeded; a failure leaves
			 // the transaction's message list unchanged.
			 m_pfMQTransaction.m_pfMQMessageList.add(pfMsg);
		}catch(TransformerConfigurationException e){
			log.error("Catch TransformerConfigurationException: "+e.getMessage());
		}catch(TransformerException e){
			log.error("Catch TransformerException: "+e.getMessage());
		}catch (LisaException e) {
			log.error("Catch LisaException: "+e.getMessage());
		}
	}
	
	/**
	 * Parse mqMessage Component and put it to the hashMap
	 * @param message
	 *	<MQMessage>
	 * 			<MessageType></MessageType>
	 * 			<MessageId></MessageId>
	 * 			<CorrelationId></CorrelationId>
	 * 			<ReplyToQueue></ReplyToQueue>
	 * 			<ReplyToQueueManager></ReplyToQueueManager>
	 * 			<ApplicationIdData></ApplicationIdData>
	 * 			<Format></Format>
	 * 			<PutApplicationName></PutApplicationName>
	 *			<CharacterSet></CharacterSet>
	 *			<BackoutCount></BackoutCount>
	 *			<Encoding></Encoding>
	 * 			<Expiry></Expiry>
	 * 			<Feedback></Feedback>
	 * 			<OriginalLength></OriginalLength>
	 * 			<MessageFlags></MessageFlags>
	 * 			<MessageSequenceNumber></MessageSequenceNumber>
	 * 			<OriginalLength></OriginalLength>
	 * 			<Persistence></Persistence>
	 * 			<Priority></Priority>
	 * 			<PutApplicationType></PutApplicationType>
	 * 			<Report></Report>
	 * 			<PutDateTime></PutDateTime>
	 * 			<GroupId></GroupId>
	 * 			<AccountingToken></AccountingToken>
	 * 			<IsResponse></IsResponse>
	 * 			<IsBinary></IsBinary>
	 * 			<BinaryPayload></BinaryPayload>
	 * 			<Request></Request>
	 * 			<Response></Response>
	 * 			<QueueConnection>
	 * 				<AgentId></AgentId>
	 * 				<Queue></Queue>
	 * 				<QueueManager></QueueManager>
	 * 				<OverrideQueueManager></OverrideQueueManager>
	 * 				<Host></Host>
	 * 				<Port></Port>
	 * 				<Options></Options>
	 * 				<Channel></Channel>
	 * 				<Username></Username>
	 * 				<Password></Password>
	 * 				<Transport></Transport>
	 * 				<Ccsid></Ccsid>
	 * 				<SendExit></SendExit>
	 * 				<ReceiveExit></ReceiveExit>
	 * 				<SecurityExit></SecurityExit>
	 * 			</QueueConnection>
	 * </MQMessage> 
	 * 	
	 * @param pfMsg message whose maps are filled
	 * @throws TransformerConfigurationException 
	 * @throws TransformerException 
	 */
	void buildMQComponentMap(Node message, PFMQMessage pfMsg) throws TransformerConfigurationException, TransformerException{
		NodeList nodes = message.getChildNodes();
		pfMsg.m_mqMessageMap = new HashMap<String, String>();
		for (int i=0; i<nodes.getLength(); i++){
			Node node = nodes.item(i);
			// Only element children are used; whitespace text between tags is ignored.
			if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE){
				// The result of this call is discarded.
				node.getNodeName();
				// Tag names are matched ignoring case and stored upper-cased, so lookups must use
				// toUpperCase on the tag name.
				if(node.getNodeName().trim().equalsIgnoreCase("QueueConnection"))
					buildMQComponentMap_Connection(node,pfMsg);
				else if(node.getNodeName().trim().equalsIgnoreCase("Request")||
						node.getNodeName().trim().equalsIgnoreCase("Response")||
						node.getNodeName().trim().equalsIgnoreCase("BinaryPayload")){
					//node has xml in it so convert it to string
					StringBuilder content = new StringBuilder();
					NodeList children = node.getChildNodes();
					for(int k=0; k<children.getLength(); k++)
						content.append(getPartialXMLAsString(children.item(k)));
					String value = content.toString();
					// The stored value is the serialized content of the element, without its own
					// tags.
					pfMsg.m_mqMessageMap.put(node.getNodeName().trim().toUpperCase(), value);
				}
				else{
					// A repeated tag overwrites the earlier value, so the last one wins.
					pfMsg.m_mqMessageMap.put(node.getNodeName().trim().toUpperCase(), node.getTextContent().trim());
				}
			}
		}
	}
	
	/**
	 * Parse mqMessageConnection component and put it to the hashMap
	 * @param connection
	 * @param pfMsg message whose connection map is filled
	 */
	void buildMQComponentMap_Connection(Node connection,PFMQMessage pfMsg){
		NodeList nodes = connection.getChildNodes();
		// A second QueueConnection replaces the map built from the first one instead of adding to
		// it.
		pfMsg.m_mqConnectionMap = new HashMap<String, String>();
		for (int j=0; j<nodes.getLength(); j++){
			Node node = nodes.item(j);
			if(nodes.item(j).getNodeType() == Node.ELEMENT_NODE){
				pfMsg.m_mqConnectionMap.put(node.getNodeName().trim().toUpperCase(), node.getTextContent().trim());
			}
		}
	}
	
	/**
	 * Get the node's value as a String
	 * @param node
	 * @return partial xml as a String
	 * @throws TransformerConfigurationException 
	 * @throws TransformerException 
	 */
	public String getPartialXMLAsString(Node node) throws TransformerConfigurationException, TransformerException { 
	        TransformerFactory tFactory = TransformerFactory.newInstance();
	        Transformer transformer = tFactory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT,"no");
	        // Omitting the declaration keeps the fragment usable as an embedded value.
	        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
	        StringWriter sw = new StringWriter();
	        StreamResult result = new StreamResult(sw);
	        DOMSource source = new DOMSource(node);
	        transformer.transform(source, result);
	        String value = sw.toString();
		return value;
	}
	
	/**
	 * Handle mapItem append to string builder a String value with pre/post specific tag notation
	 * Example:  <tag>value</tag>
	 * @param StringBuilder
	 * @param Map<String,String>
	 * @param String
	 * @param String
	 * @return value
	 */
	String handleMQItem(StringBuilder strBuilder
			, Map<String,String> mqItemMap
			, String tag
			,String defaultValue){
		
		// An empty string counts as missing, so the default also replaces an element that is
		// present but empty.
		String value =   (mqItemMap.get(tag.toUpperCase()) != null ) && (!(mqItemMap.get(tag.toUpperCase()).equals("")))?
				mqItemMap.get(tag.toUpperCase()):defaultValue;
		//escape XML markup characters for the state XML
		String escaped = StringUtils.toEscapedXMLString(value);
		// The value is appended escaped, so markup characters in it stay text in the state XML.
		strBuilder.append("<").append(tag.trim()).append(">").append(escaped)
		.append("</").append(tag.trim()).append(">");
		//return value for specific handling like queuename
		return value;
	}
	
	/*
	 * Build Transaction Ready to execute
	 */
	void AssembleMQFrames(){
		//position to handle
		if(m_pfMQTransactionList!=null){
			// Frames are built in input order; this matters because fillFrameWithMessageInfo links
			// each frame to the one before it in the same transaction.
			for(int i=0;i<m_pfMQTransactionList.size();i++){
				//skip transactions without messages
				if(m_pfMQTransactionList.get(i).m_pfMQMessageList == null)
					continue;
				for(int j=0;j<m_pfMQTransactionList.get(i).m_pfMQMessageList.size();j++){
					TransactionFrame tf = createBasicFrame(m_pfMQTransactionList.get(i),m_pfMQTransactionList.get(i).m_pfMQMessageList.get(j));
					fillFrameWithMessageInfo(m_pfMQTransactionList.get(i),tf,m_pfMQTransactionList.get(i).m_pfMQMessageList.get(j));
				}
			}
		}
	}
	
	/**
	 * <pre>
	 * Create basic fram to fill with info
	 * </pre>
	 * @return the basic frame
	 */
	private TransactionFrame createBasicFrame(PFMQTransaction pfTrans, PFMQMessage pfMsg){
		TransactionFrame frame = new TransactionFrame();
		frame.setAgentGuid(new AgentInfo2().getGuid());
		frame.setThreadName(ThreadUtils.toString(Thread.currentThread()));
		// The time is set again below and may be reset once more for inbound frames.
		frame.setTime(System.currentTimeMillis());
		frame.setLocalAddress(SocketUtils.getHostName());
		frame.setLocalIP(SocketUtils.getLocalIP());
		frame.setRemoteIP(pfMsg.m_remoteIP);
		// The category code is fixed for every MQ frame built here.
		frame.setCategory(TransactionFrame.CATEGORY_MQ);
		frame.setTime(System.currentTimeMillis());
		frame.setFrameId(UUID.newUUID());
		long lDateTime = new Date().getTime();
		// The session id comes from the wall clock in milliseconds, so frames built in the same
		// millisecond share a session id.
		frame.setSessionId(Long.toString(lDateTime));
		return frame;
	}

	/**
	 * <pre>
	 * Finish to fill frame with message info
	 * </pre>
	 * @param pfTrans
	 * @param frame
	 * @param pfMsg
	 */
	private void fillFrameWithMessageInfo(PFMQTransaction pfTrans,TransactionFrame frame, PFMQMessage pfMsg){
		
		//get payLoads 
		String request = pfMsg.m_request;
		String response = pfMsg.m_response;
		String method="put";
		boolean isRequest=false;
		boolean isResponse = false;
		boolean inbound = true; //inbound of outbound
		// Any value other than "true", ignoring case, means server side.
		boolean bClient = pfMsg.m_client.equalsIgnoreCase("true")?true:false;		//originating client or server
		//client side
		if(bClient==true){
			method="put";
			frame.setIncoming(false);
			frame.setOutgoing(true);
			
			// On the client side a request takes precedence; with both payloads set, only the
			// request is recorded, as an outgoing put.
			if(!StringUtils.isNullOrEmpty(request,true)){
				isRequest=true;
				isResponse = !isRequest;
				method="put";
				inbound = false;
				frame.setIncoming(false);
				frame.setOutgoing(true);
			} else if(!StringUtils.isNullOrEmpty(response,true)) {
				isResponse = true;
				isRequest = !isResponse;
				method="get";
				inbound = true;
				frame.setIncoming(true);
				frame.setOutgoing(false);
			}
			
			// With neither payload set, a client frame stays an outgoing put and still counts as
			// inbound, so its time is reset.
			frame.setMethod(method);
			if(isRequest){
				frame.setRequest(request);
			}
			if(isResponse){
				frame.setResponse(response);
			}
			if(inbound){
				frame.setTime(System.currentTimeMillis());
			}
			
		} //else on the server side
		else{
			// bClient == false
			method="get";
			// On the server side the response takes precedence, as an outgoing put; a request
			// alone is an incoming get.
			if(!StringUtils.isNullOrEmpty(response,true)){
				isRequest=false;
				isResponse = !isRequest;
				method="put";
				inbound = false;
				frame.setIncoming(false);
				frame.setOutgoing(true);
			} else if(!StringUtils.isNullOrEmpty(request,true)) {
				isRequest = true;
				isResponse = !isRequest;
				method="get";
				inbound = true;
				frame.setIncoming(true);
				frame.setOutgoing(false);
			}
			
			// With neither payload set, a server frame keeps "get" and has no direction flags set.
			frame.setMethod(method);
			if(isRequest){
				frame.setRequest(request);
			}
			if(isResponse){
				frame.setResponse(response);
			}
			if(inbound){
				frame.setTime(System.currentTimeMillis());
			}
		}
		frame.setAsynchronous(true);
		//set MQ
		frame.setState(pfMsg.m_state);		
		frame.set("lisaAsNativeMQ", "true");
		// Queue and operation take the form manager.queue; a missing name is written as an empty
		// string, not null.
		frame.setQueue(pfMsg.m_queueManagerName+"."+pfMsg.m_queueName);
		frame.setOperation(pfMsg.m_queueManagerName+"."+pfMsg.m_queueName);
		frame.setDisplay(frame.getClassName()+"."+frame.getMethod()+" {"+frame.getOperation()+"}");
		
		// Only the first frame of a transaction goes into m_pfFrameList; each later frame is
		// reached through its parent's children, which form a chain.
		if(pfTrans.m_lastTransactionFrame == null){
	    	// we don't have one yet so don't set a parent
			pfTrans.m_lastTransactionFrame = frame;
			if(pfTrans.m_pfFrameList == null)
				pfTrans.m_pfFrameList = new ArrayList<TransactionFrame>();
			pfTrans.m_pfFrameList.add(frame);
	    }else{
	    	frame.setParent(pfTrans.m_lastTransactionFrame);
	        frame.setParentId(pfTrans.m_lastFrameID);
	        //create new List
	        List<TransactionFrame> childrenFrame = new ArrayList<TransactionFrame>();
	        	//Add new frame to child List
	        childrenFrame.add(frame);
	        //Set it as the parent's children list
	        frame.getParent().setChildren(childrenFrame);
	        pfTrans.m_lastTransactionFrame = frame;
	    }
		// This must follow the linking above, so the next frame takes this frame's id as its
		// parent id.
		pfTrans.m_lastFrameID = frame.getFrameId();

	}
	
	/*
	 * transaction list getter
	 */
	List<PFMQTransaction> getFransactionList(){
		return m_pfMQTransactionList;
	}
	
	/*
	 * Generates a messageId for a given transaction, The same id is going to be use
	 * accross all messages in order to relate them in the same transaction.
	 */
	String generateMessageId(){
		// Each byte is a lowercase letter from 97 to 122, and the hex form doubles the length to
		// 64 characters.
		Random random = new Random();
		byte[] bytes = new byte[32];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (random.nextInt(26) + 97);
		}
		// The result of this call is discarded; only the second call is returned.
		StringUtils.toHexString(bytes);
		return StringUtils.toHexString(bytes);
	}

}

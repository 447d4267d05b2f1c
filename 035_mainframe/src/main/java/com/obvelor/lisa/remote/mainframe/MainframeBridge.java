package com.obvelor.lisa.remote.mainframe;

import com.obvelor.activemq.command.ActiveMQMessage;
import com.obvelor.activemq.command.DataStructure;
import com.obvelor.activemq.command.DestinationInfo;
import com.obvelor.jms.Destination;
import com.obvelor.jms.JMSException;
import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.FactoryMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.plumbing.IAgentEventListener;
import com.obvelor.lisa.remote.utils.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class MainframeBridge {

	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	private static final Log log = Log.getLogger(MainframeBridge.class.getName());
	private static final boolean trace	= Rules.mainframe_packet_trace_client.get();

	// Client members
	private static com.obvelor.jms.Session				s_session;
	private static com.obvelor.jms.MessageProducer		s_replyProducer;

	// Server members
	private static ServerSocket s_sSocket;
	private static Socket		s_cSocket = null;
	private static Socket		s_aSocket;
	private static ArrayList<LPARConnection> s_lparConnections	= new ArrayList<LPARConnection>();
	private static HashMap<Integer,Destination>	s_clientConnections	= new HashMap<Integer, Destination>();
	private static Runnable	s_mainframeListener;
	private static Thread	s_mainframeListenerThread;

	public static enum BridgeMode { Client, Server }
	private static BridgeMode s_mode;

	// Client mode specific members
	private static String s_ServerHost = "";
	private static int    s_ServerPort = 0;

	public static final String HANDSHAKE_REQUEST = "EchoRequest";
	public static final String HANDSHAKE_RESPONSE = "EchoResponse";

	public static void initMainframeBridge(com.obvelor.jms.Session session){

		String logMsg = "";

		s_session = session;

		try {

			com.obvelor.jms.Destination dest = s_session.createTopic("lisa.broker.mainframe");
			com.obvelor.jms.MessageConsumer mainframeConsumer = s_session.createConsumer(dest);

			// This handles messages that clients send for the mainframe
			mainframeConsumer.setMessageListener(new com.obvelor.jms.MessageListener() {
				@Override
				public void onMessage(com.obvelor.jms.Message m) {
					MainframeBridge.onMessage(m);
				}});

			// The producer has no fixed destination, so every send names its own reply
			// destination.
			s_replyProducer	= s_session.createProducer(null);
			s_replyProducer.setDeliveryMode(com.obvelor.jms.DeliveryMode.NON_PERSISTENT);

			com.obvelor.jms.Destination advisoryTopic = s_session.createTopic("ActiveMQ.Advisory.TempTopic");
			final com.obvelor.jms.MessageConsumer advisoryConsumer = s_session.createConsumer(advisoryTopic);

			// Will handle the JMS topic destruction and do the appropriate clean up
			advisoryConsumer.setMessageListener(new com.obvelor.jms.MessageListener() {
				@Override
				public void onMessage(com.obvelor.jms.Message m) {
					MainframeBridge.onAdvisoryMessage(m);
				}});


		} catch (JMSException ex) {

			logMsg = "A JMS exception occurred during bridge initialization";
			log.error(logMsg, ex);
			throw new RuntimeException(logMsg);
		}

		AgentTopology.addAgentStatusListener(new IAgentEventListener() {
			@Override
			public void onAgentOnline(IAgentInfo info) {
			}
			@Override
			public void onAgentStatusChanged(IAgentInfo info, long oldFlags, long newFlags) {
			}
			@Override
			public void onAgentOffline(IAgentInfo arg) {

				String agentDescription = arg.getName();
				String tokenName = arg.getToken();

				// TODO Need to remove the agent at this point. What is the key?
			}
		});

		// The code page used to convert mainframe data must be supported,
		// otherwise an exception is thrown.

		boolean encodingSupported = false;
		try {
			// A malformed charset name throws instead of returning false, and is treated as
			// unsupported.
			encodingSupported = Charset.isSupported(Rules.mainframe_code_page.get());
		} catch (IllegalCharsetNameException ex) {
			// NOP do nothing
		}

		if (!encodingSupported) {
			logMsg = "The specified code page to convert mainframe data is not supported.";
			log.error(logMsg);
			throw new RuntimeException(logMsg);
		}

		// Any value other than "client", in any case, selects server mode.
		String tmpMode = System.getProperty("lisa.mainframe.bridge.mode", "server");
		if (tmpMode.equalsIgnoreCase("client")) {
			s_mode = BridgeMode.Client;
			initBridgeAsClient();
		} else {
			s_mode = BridgeMode.Server;
			initBridgeAsServer();
		}
	}

	public static void initBridgeAsClient() {

		s_ServerHost = "localhost";
		s_ServerHost = System.getProperty("lisa.mainframe.bridge.server.host", "localhost");
		s_ServerPort = 3997;
		try {
			// If the port cannot be parsed, the default 3997 set above is kept.
			s_ServerPort = Integer.parseInt(System.getProperty("lisa.mainframe.bridge.server.port", "3997"));
		} catch (NumberFormatException ex) {}

		log.info("The Mainframe Bridge starting in client mode. Server: " + s_ServerHost + ":" + s_ServerPort);
		new Thread(IAgent.AGENT_GROUP, new ConnectToMainframe(s_ServerHost, s_ServerPort), "LPAR Agent Initial Connection").start();
	}

	public static void initBridgeAsServer() {

		log.info("The Mainframe Bridge starting in server mode.");


		// Get the port number the listener will listen on. If it can not be parsed
		// the default port is used.

		int port = 61617;	// Default port to listen on
		try {
			// If the port cannot be parsed, the default 61617 is kept.
			port = Integer.parseInt(System.getProperty("lisa.mainframe.bridge.port", "61617"));
		} catch (NumberFormatException ex) {
			// The port number could not be parsed, default to 61617
			log.error("The specified port number could not be parsed correctly. The default port will be used.");
		}

		try {
			s_sSocket = new ServerSocket(port);
			log.info(MessageFormat.format("The Mainframe Bridge is listening on port {0} for LPAR Agent connections.", new Integer(port)));

		} catch (IOException ex) {
			// Only log the error, the product continues loading
			log.error("An IO exception occurred during bridge initialization.  The Bridge will not be started. Error: " + ex, ex);
			return;
		}

		// Create a thread that will wait for LPAR Agent connections
		s_mainframeListener = new MainframeListener();
		// The listener thread is started only when the server socket was created.
		s_mainframeListenerThread = new Thread(IAgent.AGENT_GROUP, s_mainframeListener, "LPAR Agent Listener");
		s_mainframeListenerThread.start();
	}
	
	private static synchronized LPARConnection findLPARConnection(byte[] linkID) {
		
		// Link ids are compared by their hex text, so two arrays with the same bytes match even
		// when they are different array objects.
		for (LPARConnection lpar: s_lparConnections) {
			String lparLinkHex = AbstractMainframePDU.byteArrayToHexString(lpar.getLinkID());
			String linkHex = AbstractMainframePDU.byteArrayToHexString(linkID);
			if (lparLinkHex.equals(linkHex)) {
				return lpar;
			}
			
		}
		return null;
	}
	
	///// Event Handlers
	// These event handlers are configured during the bridge initialization.
	//
	// onAdvisoryMessage will be called when a JMS topic is deleted.
	// This typically happens when a client disconnect (clean close) happens.
	// When a client abnormally disconnects, this can be done on the broker.
	// If we receive a message that a topic is being deleted, we will clean
	// up any program registrations that may have been in place. Basically
	// "END" their ISVRCOM.307
	//
	// onMessage will be called when a message is sent to the broker on
	// "lisa.broker.mainframe".
	//
	//
	private static void onAdvisoryMessage(com.obvelor.jms.Message m) {

		if ( (s_lparConnections == null) || (s_lparConnections.size() == 0) ) {
			// There are no LPARs to inform of the client disconnect
			return;
		}

		DataStructure tmpDS = ((ActiveMQMessage)m).getDataStructure();
		// Only topic removals matter here. Additions are ignored.
		if (((DestinationInfo)tmpDS).getOperationType() != DestinationInfo.REMOVE_OPERATION_TYPE) {
			return;
		}

		// Get the ID of the client that is being deleted
		String topic = ((DestinationInfo)tmpDS).getDestination().toString();

		// Perhaps some other queue is being deleted and it is not one that had a client
		// "register" for ISVRCOM.307
		if (!VirtualizedPrograms.hasClient(topic)) {
			return;
		}

		// This client was registered, so we need to "END" ISVRCOM.307 for these agent programs
		for (VirtualizedPrograms.VPEntry vpe : VirtualizedPrograms.getEntryByClient(topic)) {

			// TODO if there is no lparID, need to respond back to the client (sender)
			byte[] linkID = AbstractMainframePDU.hexStringToByteArray(vpe.linkID);

			ProgramUpdate pdu = new ProgramUpdate();
			pdu.setLinkID(linkID);
			pdu.setClientID(vpe.clientID);
			pdu.setAgentSysID(vpe.agentID);
			// USE_ALL ends every program that this client registered on that agent.
			pdu.setUsage(ProgramUpdate.Usage.USE_ALL);

			LPARConnection lp = findLPARConnection(linkID);
			if (lp != null) {
				lp.putDataToLPARAgent(pdu);
			}
		}

		// Registrations are removed after the END packets are queued, whether or not their LPAR
		// connection still exists.
		VirtualizedPrograms.removeAllByClient(topic);
	}

	private static void onMessage(com.obvelor.jms.Message m) {
			handleMessageFromClient(m);
	}

	public static void handleMessageFromClient(com.obvelor.jms.Message message) {

		byte[] inBuff = null;

		// We need to process all incoming messages from the client
		// System info, ECI, LCA
		com.obvelor.jms.BytesMessage bMsg = null;
		int bMsgLen = 0;
		try {

			// Handle the case where this is responding to a ActiveMQ handshake
			if (message instanceof com.obvelor.jms.TextMessage) {
				// A handshake text message gets a text reply and is never parsed as a PDU. Any
				// other text message is ignored.
				if (((com.obvelor.jms.TextMessage)message).getText().equalsIgnoreCase(HANDSHAKE_REQUEST)) {
					synchronized (MainframeBridge.class) {
						com.obvelor.jms.TextMessage reply = s_session.createTextMessage();
						reply.setText(HANDSHAKE_RESPONSE);
						s_replyProducer.send(message.getJMSReplyTo(), reply);
					}
				}
				return;
			}

			bMsg = (com.obvelor.jms.BytesMessage)message;
			// The body length is narrowed to int, and the whole body is read into one buffer.
			bMsgLen = (int)bMsg.getBodyLength();
			inBuff = new byte[bMsgLen];
			bMsg.readBytes(inBuff);

			if (trace) {
				TraceMessage(inBuff, inBuff.length, 'I', 'C');
			}

			AbstractMainframePDU pdu = FactoryMainframePDU.getPDU(inBuff, bMsgLen);

			if (pdu instanceof SystemInformation) {
				// TODO this is client to mainframe only, send response and return
				respondToClientSystemInfo(message);
				return;
			} 

			///////////////////////////
			// These are all packets that go to the mainframe

			Integer client = null;
			// A correlation id that is not numeric throws NumberFormatException. That is an
			// IllegalArgumentException, so it is logged below as a parse error and the packet is
			// dropped.
			pdu.setCorrelationID(Integer.parseInt(message.getJMSCorrelationID())); 

			// Find the client id (hashing)
			synchronized (MainframeBridge.class) {
			for (Map.Entry<Integer,Destination> e : s_clientConnections.entrySet()) {
				Destination destination = e.getValue();
	            if (destination.equals(message.getJMSReplyTo())) {
	                client = e.getKey();
	                pdu.setClientID(client);
	                break;
	            }
			}
			}

			if (client == null) {
				log.error("Unable to find the client information for message" + message.getJMSReplyTo() + ". ");
				log.error("Packet has been discarded: " + pdu);
				return;
			}

			// If a client wants to disconnect, we'll remove all instances of this so they do not get sent
			// over to the mainframe. The client can flush the responses from the queue though.
			if (pdu.getMsgType() == AbstractMainframePDU.MsgType.ClientDisconnect) {
				synchronized (MainframeBridge.class) {
					s_clientConnections.remove(client);
				}
				return;
			}

			// We need the connection id
			byte[] lpar = pdu.getLinkID();

			// The client can "END" an ISVRCOM.307 set (Program Update message) we need
			// to remove our virtualized program data for this client. This data is used
			// for a client disconnect, but the mainframe keeps track of the programs for
			// each client.
			if (pdu.getMsgType() == AbstractMainframePDU.MsgType.ProgramUpdate) {

				ProgramUpdate puPDU = (ProgramUpdate)pdu;

				ProgramUpdate.Programs pgms[] = puPDU.getPrograms();

				String topic = message.getJMSReplyTo().toString();
				// The mode of the first program decides whether the whole update counts as an END.
				if (pgms[0].getMode() == ProgramUpdate.Programs.Mode.END) {
					// If this is just "END" for all the programs for the given connection/program/client,
					// we will remove all the program vp data.
					if (puPDU.getUsage() == ProgramUpdate.Usage.USE_ALL) {
						VirtualizedPrograms.removeAllByClient(topic);
					} else {
						// We are just taking some of the programs away
						VirtualizedPrograms.removeByClient(topic, puPDU);
					}
				}
			}

			if (s_lparConnections != null) {
				LPARConnection lparConnection = findLPARConnection(lpar);
				if (lparConnection != null) {
					if (lparConnection.putDataToLPARAgent(pdu)) {
						// Looks like the socket connection is broken somehow, so we will log
						// The packet
						log.error("Trying to send a message to an LPAR but the connection has closed.");
						log.error("Packet: " + pdu);
					}
				} else {
					log.error("A packet with an invalid LPAR connection id has been discarded.");
					log.error("Packet: " + pdu);
				}
			}

		} catch (JMSException ex) {
			log.error("A JMS exception occurred while sending a message to the LPAR Agent");
			log.error("Exception: " + ex);
		} catch (IllegalArgumentException ex) {
			log.error("A parse exception occurred while building a message. The packet has been discarded.");
			String hexBuff = "";
			// Only the first 20 bytes at most are dumped, or fewer if the body is shorter.
			for (int i=0; i<Math.min(20, bMsgLen); i++) {
				hexBuff += AbstractMainframePDU.byteArrayToHexString(inBuff[i]);
			}
			log.error("Packet: " + hexBuff);
		}
	}	

	private static synchronized void respondToClientSystemInfo(com.obvelor.jms.Message message) {

		boolean sentPackets = false;

		try {

			boolean clientExists = false;

			// A client that asks again keeps the id it already has.
			for (Destination destination : s_clientConnections.values()) {
	            if (destination.equals(message.getJMSReplyTo())) {
	            	clientExists = true;
	                break;
	            }
	        }

			if (!clientExists) {
				// See if we can create a unique key value for this client connection. 
				// Remember that the client can get disconnected, so we loop here until we find an unused key value
				Random r = new Random();
				int clientID = 0;
				for (int i=0; i<1000; i++) {
					clientID = r.nextInt();
					// Zero is skipped because a client id of 0 from the mainframe means "all
					// clients" in handleMessagesFromMainframe.
					if (clientID != 0) {
						if (!s_clientConnections.containsKey(clientID)) {
							// We have a new unique key
							break;
						}
					}
				}
				// A zero id is never stored, since it would be taken as a broadcast.
				if (clientID == 0) {
					log.error("Can't create unique key for this client connection.");
					return;
				}
				s_clientConnections.put(new Integer(clientID), message.getJMSReplyTo());
			}

			// One SystemInformation reply is sent per agent of every LPAR connection, all tagged
			// with the request's correlation id.
			for (LPARConnection lpar : s_lparConnections) {

				for (AgentConnection agent : lpar.getAgents().values()) {

					com.obvelor.jms.BytesMessage bresp = s_session.createBytesMessage();

					SystemInformation pdu = agent.getSysInfo();
					bresp.writeBytes(pdu.toByteArray());
					bresp.setJMSCorrelationID(message.getJMSCorrelationID());

					if (trace) {
						TraceMessage(pdu.toByteArray(), pdu.toByteArray().length, 'O', 'C');
					}

					s_replyProducer.send(message.getJMSReplyTo(), bresp);
					sentPackets = true;
				}

			}

			// Now we have to send a SysInfo with NumberLPARs and that is the
			// indicator that no more data is occurring.

			com.obvelor.jms.BytesMessage endMessage = s_session.createBytesMessage();

			// This CONTROL packet is always sent last, even when no agents exist, so the client
			// knows the list has ended.
			SystemInformation pdu = new SystemInformation();
			pdu.setSysType(SystemInformation.SysInfoType.CONTROL);
			// The count field is a short, so the count is clamped. For example, 40000 connections
			// are reported as 32767.
			short nbrLPARAgents = (s_lparConnections.size() > Short.MAX_VALUE) ? Short.MAX_VALUE : (short)s_lparConnections.size();
			pdu.setNbrLPARAgents(nbrLPARAgents);

			endMessage.writeBytes(pdu.toByteArray());

			endMessage.setJMSCorrelationID(message.getJMSCorrelationID());

			if (trace) {
				TraceMessage(pdu.toByteArray(), pdu.toByteArray().length, 'O', 'C');
			}

			s_replyProducer.send(message.getJMSReplyTo(), endMessage);

			if (!sentPackets) {
			}

		} catch (JMSException ex) {
			log.error("A JMS exception occurred while responding to a request for connected agents.");
			log.error("Exception: " + ex);
		}
	}

	/**
	 * Returns null, not an empty list, when no programs were registered for this link and agent.
	 * Otherwise it returns one USE_LIST update per registered client, carrying that client's
	 * programs.
	 */
	public static ArrayList<ProgramUpdate> checkForRestart(SystemInformation sysinfo) {

		// The LinkID is required to lookup the clients that "ENABLE"d for
		// this given Mainframe
		
		String linkID = AbstractMainframePDU.byteArrayToHexString(sysinfo.getLinkID());
		
		String agentID = sysinfo.getAgentSysID();

		ArrayList<VirtualizedPrograms.VPEntry> vpEntries = VirtualizedPrograms.getProgramsByAgent(linkID, agentID);
		
		if (vpEntries.size() == 0) {
			
			// If we are going to really do this, we need to talk to the LISA client that we
			// determined that the agent came back. Perhaps a Log activity??? Then maybe
			// create the virtual terminal (response agent) and then update link
			return null;
		} 
		
		ArrayList<ProgramUpdate> puArray = new ArrayList<ProgramUpdate>();

		// We should get only one entry returned, but it may be necessary
		// to change this implementation
		for (VirtualizedPrograms.VPEntry vpe : vpEntries) {

			
			ProgramUpdate pdu = new ProgramUpdate();
			pdu.setLinkID(sysinfo.getLinkID());
			pdu.setClientID(vpe.clientID);
			pdu.setAgentSysID(sysinfo.getAgentSysID());
			pdu.setUsage(ProgramUpdate.Usage.USE_LIST);

			ProgramUpdate.Programs pgmArray[] = vpe.Programs.toArray(new ProgramUpdate.Programs[vpe.Programs.size()]);
			pdu.setPrograms(pgmArray);
			
			puArray.add(pdu);
		}
		
		return puArray;
	}

	/**
	 * Synchronized so that broadcast and individual sends through the shared session and producer
	 * are serialized.
	 */
	private static synchronized void handleIndividualMessageFromMainframe(int clientID, AbstractMainframePDU pdu) {

		DecimalFormat fmt = new DecimalFormat("0000");
		// The correlation id is zero-padded to four digits. For example, 7 becomes "0007", while
		// 12345 stays "12345".
		String correlation = fmt.format(pdu.getCorrelationID());

		try {
			// Each message returned on a client connection has to be a separate JMS message
			com.obvelor.jms.BytesMessage bresp = s_session.createBytesMessage();
			bresp.writeBytes(pdu.toByteArray());

			bresp.setJMSCorrelationID(correlation);

			if (trace) {
				TraceMessage(pdu.toByteArray(), pdu.toByteArray().length, 'O', 'C');
			}

			Integer clInt = new Integer(clientID);
			if (!s_clientConnections.containsKey(clInt)) {
				log.error("A packet with an unknown client id was discarded.");
				log.error("Packet: " + pdu);
			} else {
				Destination dest = s_clientConnections.get(clInt);
				s_replyProducer.send(dest, bresp);
				
				// Program registrations are recorded only after the reply has been sent to a known
				// client, keyed by the destination text.
				if (pdu.getMsgType() == AbstractMainframePDU.MsgType.ProgramUpdate) {
					String topic = dest.toString();
					VirtualizedPrograms.addPrograms(topic, (ProgramUpdate)pdu);	
				}
			}

		} catch (JMSException ex) {

			log.error("A JMS exception occurred while responding to a client request.");
			log.error("Exception: " + ex);
		}
	}

	public static synchronized void handleMessagesFromMainframe(AbstractMainframePDU pdu) {
		
		Integer clientID = new Integer(pdu.getClientID());
		// A client id of 0 means the packet goes to every connected client.
		if (clientID != 0) {
			handleIndividualMessageFromMainframe(clientID, pdu);
		} else {

			// This is the client id for all clients, so we'll send the packet to each
			// of the clients.
			for (Integer key : s_clientConnections.keySet()) {
				handleIndividualMessageFromMainframe(key, pdu);
			}
		}
	}

	/**
	 * Only client mode reconnects. The old socket is closed and a fresh connect thread is started.
	 * The return value tells whether the connection was in the list.
	 */
	public static boolean removeLPARConnection(LPARConnection lpar, boolean reconnect) {

		// If the LISA Agent in LPAR mode disconnects, then we should attempt to reconnect, if we are in client mode
		if (reconnect && (s_mode == BridgeMode.Client) ) {
			try {
				s_cSocket.close();
			} catch (IOException ex) {}

			s_cSocket = null;
			new Thread(IAgent.AGENT_GROUP, new ConnectToMainframe(s_ServerHost, s_ServerPort), "LPAR Agent Reconnection").start();
		}

		synchronized (MainframeBridge.class) {
			return s_lparConnections.remove(lpar);
		}
	}

	public static boolean removeLPARConnection(LPARConnection lpar) {
		// Just pass a false (no reconnect flag) to call the real function
		return removeLPARConnection(lpar, false);
	}

	/**
	 * Writes 32 bytes per line, each line starting with a 4-byte hex offset. A dash is placed
	 * after 16 bytes and a space after every 4 bytes. The bytes that are letters or digits are
	 * then shown as text. For example, a 40-byte message prints two lines, and the second starts
	 * at offset 00000020.
	 */
	public static void TraceMessage(byte[] message, int msglen, char direction, char type) {

		String textBuff = "";
		String hexBuff	= "";

		String date = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSSS").format(new Date());
		String dir = (direction == 'I') ? "In  <= " : "Out => ";

		log.info(type + " " + dir + " " + date + "  " + msglen + " bytes  ");

		int i=0;
		int j=0;
		while (i<msglen) {
			hexBuff = "";
			textBuff = "";
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.putInt(i);

			hexBuff += AbstractMainframePDU.byteArrayToHexString(bb.array()) + "  ";

			for (j=0; (j<32) && (i<msglen); j++,i++) {
				if ((j==16) && (i<msglen)) {
					hexBuff += "- ";
				}
				hexBuff += AbstractMainframePDU.byteArrayToHexString(message[i]);
				if ( ((j+1) % 4) == 0) {
					hexBuff += " ";
				}
				// The raw byte is tested, not a code-page conversion of it, so characters other
				// than letters and digits show as dots.
				if (Character.isLetterOrDigit(message[i])) {
					textBuff += (char)(message[i] + 0);
				} else {
					textBuff += ".";
				}
			}
            // Pads a short last line so its text column lines up with the full lines above.
            for (; j<=32; j++) {
            	if (j==16) {
            		hexBuff += "  ";
            	}
            	hexBuff += "  ";
 				if ( ((j+1) % 4) == 0) {
					hexBuff += " ";
				}            	
            }
            log.info(hexBuff + textBuff );
		}
	}

	///////////////// Inner Classes //////////////////////
	// Classes to wait and service connections
	///////////////////////////////////////////////////////

	private static class MainframeListener implements Runnable {

		String logMsg = "";

		@Override
		public void run() {

			String peerIP = "";
			LPARConnection lp = null;
			
			while (!Thread.currentThread().isInterrupted()) {
				
				try {
					// This will wait for an LPAR connection
					peerIP = "";
					s_aSocket = s_sSocket.accept();
					peerIP = s_aSocket.getInetAddress().toString();

					// See if we can create a unique id (linkID) value for this LPAR connection
					// Remember that the Agent could reconnect, so we loop here until we find an
					// unused id value.

					Random r = new Random();
					byte[] tmpLinkID = null;
					int incr;
					int incrLimit = 10000;
					for (incr=0; incr<incrLimit; incr++) {

						// The remainder lies between -65534 and 65534 and the short cast wraps it
						// into two bytes. For example, 40000 becomes -25536 and is stored
						// big-endian as 0x9C40.
						short rndNbr = (short)(r.nextInt() % 65535);
						ByteBuffer bbShort = ByteBuffer.allocate(2);
						bbShort.putShort(rndNbr);
						tmpLinkID = bbShort.array();
						// The id only has to be unique among the current LPAR connections, so an
						// id freed by a disconnected agent can be handed out again.
						if (findLPARConnection(tmpLinkID) == null) {
							// We have a new unique key
							break;
						}
					}

					// If all 10000 tries collide, the accepted socket is closed and the listener
					// goes back to waiting instead of registering a duplicate id.
					if (incr >= incrLimit) {
						// Unable to find a free id value, so we close the connection and
						// continue waiting for a connection.
						log.error("Unable to create unique link id for " + peerIP + ". Closing connection.");
						s_aSocket.close();
						continue;
					}
					
					// In server mode the bridge assigns the link id. In client mode
					// ConnectToMainframe passes null instead.
					lp = new LPARConnection(s_aSocket, s_mode, tmpLinkID);

				} catch (IOException ex) {

					// An empty peerIP means accept() itself failed, so there is no socket to
					// close.
					if (!com.obvelor.lisa.remote.utils.StringUtils.isEmpty(peerIP)) {
						logMsg = "A connection from " + peerIP + " has an error. The connection is terminated";
						try {
							s_aSocket.close();
						} catch (IOException e) {}
					} else {
						logMsg = "An IO exception occurred during an LPAR connection. The connection was not established.";
					}

					log.error(logMsg, ex);
					continue;
				}

				// Register and start the connection for this LPAR Agent.

				synchronized (MainframeBridge.class) {
					s_lparConnections.add(lp);
				}
				new Thread(IAgent.AGENT_GROUP, lp, "LPAR Agent Connection").start();

				log.info("Received a connection request from an LPAR Agent at " + s_aSocket.getInetAddress() + ".");
			}
		}
	}

	private static class ConnectToMainframe implements Runnable {

		private String host;
		private int port;

		public ConnectToMainframe(String host, int port) {
			this.host = host;
			this.port = port;
		}

		@Override
		public void run() {

			LPARConnection lp = null;

			boolean firstPass = true;
			int timeout = Rules.mainframe_client_connect_timeout.get();

			// The rule value is in seconds. For example, 5 becomes 5000 ms between retries.
			timeout = timeout * 1000; // Convert to milliseconds

			while (!Thread.currentThread().isInterrupted()) {

				try {
					s_cSocket = new Socket(host, port);
					// Keep-alive lets a dead connection to the agent be detected eventually.
					s_cSocket.setKeepAlive(true);

				} catch (UnknownHostException e) {

					// Only the first failed attempt is logged, so retries do not flood the log.
					if  (firstPass)
						log.error("The specified host can't be resolved. The Bridge will not be started. Error: " + e);

				} catch (IOException e) {

					if  (firstPass)
						log.error("An error occurred during the socket connect. The Bridge will not be started. Error: " + e);
				}

				// The loop ends as soon as a socket was created.
				if (s_cSocket != null) {
					break;
				}

				// Only the first failed attempt is logged; the connection is retried.
				if (firstPass) {
					firstPass = false;
					log.info("The connection to the LPAR Agent failed. The Bridge will retry the connection.");
				}

				try {
					Thread.sleep(timeout);
				} catch (InterruptedException ex) {
					// NOP, do nothing, timer just cancelled which is fine
				}
			}

			log.info("The Bridge has connected to the LPAR Agent.");

			try {
				lp = new LPARConnection(s_cSocket, s_mode, null);
			} catch (IOException e) {
				log.error("An error occurred the creation of the LPARConnection. The Bridge will not be started. Error: " + e);
				return;
			}

			synchronized (MainframeBridge.class) {
				s_lparConnections.add(lp);
			}
			new Thread(IAgent.AGENT_GROUP, lp, "LPAR Agent Connection").start();
		}
	}

	private static class VirtualizedPrograms {

		private static class VPEntry {
			private String JMSClientID;
			private int clientID;
			private String linkID;
			private String lparID;
			private String agentID;
			private ArrayList<ProgramUpdate.Programs> Programs;
		}

		private static ArrayList<VPEntry> VPEntries = new ArrayList<VPEntry>();

		private static synchronized void addPrograms(String JMSClientID, ProgramUpdate puPDU) {

			VPEntry vpe = null;

			String linkID = AbstractMainframePDU.byteArrayToHexString(puPDU.getLinkID());
			String agentID = puPDU.getAgentSysID();
			int clientID = puPDU.getClientID();

			// Verify if a entry already exists, if so, just update its program list
			boolean newEntry = true;
			for (VPEntry vpentry : VPEntries) {
				// An entry is keyed by client id, link id and agent id. A match only gets new
				// programs added to it.
				if (vpentry.clientID == clientID) {
					if (vpentry.linkID.equals(linkID)) {
						if (vpentry.agentID.equals(agentID)) {
							vpe = vpentry;
							newEntry = false;
							break;
						}
					}
				}
			}

			if (newEntry) {
				vpe = new VPEntry();
				vpe.JMSClientID = JMSClientID;
				vpe.linkID = linkID;
				vpe.agentID = agentID;
				vpe.clientID = clientID;
				vpe.Programs = new ArrayList<ProgramUpdate.Programs>();
			}

			// Now add the programs for this packet to the list we have
			for (ProgramUpdate.Programs program : puPDU.getPrograms()) {

				// Only care about the ones that are successfull
				if (program.getResponse() == ProgramUpdate.Programs.Response.SUCCESS) {
					// Check if this already exists in list
					boolean addProgram = true;
					for (ProgramUpdate.Programs currProgram : vpe.Programs) {
						// Programs are matched by name, so one program is stored once per entry.
						if (currProgram.getProgram().equals(program.getProgram())) {
							addProgram = false;
							break;
						}
					}
					if (addProgram) {
						vpe.Programs.add(program);
					}
				}
			}

			// A new entry is kept only if at least one program succeeded.
			if (newEntry && (vpe != null) && (vpe.Programs.size() > 0)) {
				VPEntries.add(vpe);
			}
		}

		private static void removePrograms(String JMSClientID, ProgramUpdate puPDU) {

			String linkID = AbstractMainframePDU.byteArrayToHexString(puPDU.getLinkID());
			String agentID = puPDU.getAgentSysID();

			for (VPEntry vpe : VPEntries) {

				// Check to see if we should remove all the programs register
				if (vpe.JMSClientID.equals(JMSClientID)) {
					if (vpe.linkID.equals(linkID)) {
						if (vpe.agentID.equals(agentID)) {

							// Ok, we have a vp entry for this client, lpar, and agent
							// Now we check to see if this program is in the list we have for
							// this VP data.

							for (ProgramUpdate.Programs program : puPDU.getPrograms()) {
								for (Iterator<ProgramUpdate.Programs> iterator = vpe.Programs.iterator(); iterator.hasNext();) {
									ProgramUpdate.Programs currProgram = iterator.next();
									// Every copy with a matching name is removed, but the entry
									// itself is kept even when its list becomes empty.
									if (currProgram.getProgram().equals(program.getProgram())) {
										iterator.remove();
									}
								}
							}
						}
					}
				}
			}
		}

		private static synchronized boolean hasClient(String JMSClientID) {

			for (VPEntry vpe : VPEntries) {
				if (vpe.JMSClientID.equals(JMSClientID)) {
					return true;
				}
			}

			return false;
		}

		private static synchronized ArrayList<VPEntry> getEntryByClient(String JMSClientID) {

			ArrayList<VPEntry> agents = new ArrayList<VPEntry>();

			for (VPEntry vpe : VPEntries) {
				if (vpe.JMSClientID.equals(JMSClientID)) {
					agents.add(vpe);
				}
			}

			return agents;
		}

		private static synchronized void removeAllByClient(String JMSClientID) {

			// Remove _ALL_ entries for this client id
			for (Iterator<VPEntry> iterator = VPEntries.iterator(); iterator.hasNext();) {
				VPEntry vpe = iterator.next();
				if (vpe.JMSClientID.equals(JMSClientID)) {
					iterator.remove();
				}
			}
		}

		private static synchronized void removeByClient(String JMSClientID, ProgramUpdate puPDU) {

			// Remove just the programs in the PDU

			// Loop over all the vpEntries
			for (Iterator<VPEntry> vpeIterator = VPEntries.iterator(); vpeIterator.hasNext();) {
				VPEntry vpe = vpeIterator.next();
				if (vpe.JMSClientID.equals(JMSClientID)) {

					// Loop over all the programs in the packet that were to be removed
					for (ProgramUpdate.Programs program : puPDU.getPrograms()) {

						// Loop over all the vp program entries to see if it has the program in the array
						for (Iterator<ProgramUpdate.Programs> pgmIterator = vpe.Programs.iterator(); pgmIterator.hasNext();) {
							ProgramUpdate.Programs vpProgram = pgmIterator.next();
							if (program.getProgram().equals(vpProgram.getProgram())) {
								pgmIterator.remove();
								// Only the first matching program is removed for each program in
								// the packet.
								break;
							}
						}
					}
				}
				// Entries left with no programs are dropped, including entries of other clients
				// that are already empty.
				if (vpe.Programs.size() == 0) {
					vpeIterator.remove();
				}
			}
		}

		/**
		 * Returns matches for every client on this link and agent, and an empty list when there
		 * are none.
		 */
		private static synchronized ArrayList<VPEntry> getProgramsByAgent(String linkID, String agentID) {

			ArrayList<VPEntry> vpeArray = new ArrayList<VPEntry>();

			for (VPEntry vpe : VPEntries) {
				if (vpe.linkID.equals(linkID)) {
					if (vpe.agentID.equals(agentID)) {
						vpeArray.add(vpe);
					}
				}
			}

			return vpeArray;
		}
	}
}

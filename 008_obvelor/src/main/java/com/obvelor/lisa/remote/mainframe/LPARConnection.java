/*
 * Runs one socket link to an LPAR agent on its own thread. run() first exchanges a four-byte
 * handshake: the client side sends first, and the server side checks it, replies, then sends a
 * LINKID control PDU. After that it reads length-prefixed packets in a loop. getDataFromLPARAgent
 * reads each packet into the shared inBuff, which grows to fit, and the factory turns it into a
 * PDU for dispatch: keepalives are echoed, LINKID messages replace the connection ID,
 * SystemInformation PDUs register an AgentConnection under the PDU's agent application ID, and
 * other PDUs go to the matching agent and, if it accepts them, to MainframeBridge. A read failure
 * after the handshake removes the connection from MainframeBridge and cleans up every registered
 * agent.
 */
package com.obvelor.lisa.remote.mainframe;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU.MsgType;
import com.obvelor.lisa.remote.mainframe.pdu.ControlMessage;
import com.obvelor.lisa.remote.mainframe.pdu.FactoryMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.MainframePDUHeader;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.remote.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;

public class LPARConnection implements Runnable
{
    public static final String copyrightNotice = "Copyright 2013 Example Co.  All rights reserved";
    /**
     * Number of leading handshake bytes compared to tell a version mismatch (same leading bytes,
     * different tail) from a wholly wrong handshake.
     */
    private final static int HANDSHAKE_HEADER_LENGTH = 2;
    /**
     * Handshake the client side sends and the server side expects; its last two bytes are what the
     * log reports as the version.
     */
    private final static byte[] HANDSHAKE_I = new byte[] { (byte) 0xCA, (byte) 0xCA, (byte) 0x07, (byte) 0x05 };
    /**
     * Handshake the server side sends back and the client side expects.
     */
    private final static byte[] HANDSHAKE_O = new byte[] { (byte) 0xCB, (byte) 0xCB, (byte) 0x07, (byte) 0x05 };
    private static final Log log = Log.getLogger(LPARConnection.class.getName());
    /**
     * Size of the big-endian length prefix on every packet; the handshake is also read as one such
     * four-byte unit.
     */
    private final static int PACKETLEN = 4;

    private Socket lparSocket;
    /**
     * Receive buffer shared by every read: the length prefix sits at offset 0 and the body follows
     * at PACKETLEN. The array is replaced by a larger one when a packet does not fit, so a
     * reference taken before a read may point to the old array.
     */
    private byte[] inBuff;
    private MainframeBridge.BridgeMode mode;
    /**
     * Link ID, replaced by the constructor argument and later by the ID carried in a LINKID
     * control PDU.
     */
    private byte[] connectionID = new byte[2];
    /**
     * Agents seen on this link, keyed by the agent application ID from their SystemInformation
     * PDU; only run() adds and removes entries, but getAgents() hands out the map itself.
     */
    private HashMap<String, AgentConnection> agents = new HashMap<String, AgentConnection>();
    private BufferedInputStream inStream;
    private BufferedOutputStream outStream;
    /**
     * When true, every PDU and handshake sent and every packet received is passed to
     * MainframeBridge.TraceMessage.
     */
    private boolean trace = Rules.mainframe_packet_trace_lpar.get();
    private static final int initialPacketBufferSize = Rules.mainframe_initial_packet_buffer_size.get();

    /**
     * Sizes both socket buffers and both stream buffers to the configured initial packet size;
     * IOExceptions from the socket calls propagate to the caller, and nothing is read until run()
     * is called.
     */
    public LPARConnection(Socket lparSocket, MainframeBridge.BridgeMode mode, byte[] connectionID)
            throws IOException
    {
        inBuff = new byte[initialPacketBufferSize]; // It will be resized as needed.
        this.lparSocket = lparSocket;
        this.mode = mode;
        this.connectionID = connectionID;
        this.lparSocket.setReceiveBufferSize(inBuff.length);  // Set the initial size of the buffers
        this.lparSocket.setSendBufferSize(inBuff.length);     // Set the initial size of the buffers
        inStream = new BufferedInputStream(this.lparSocket.getInputStream(), inBuff.length);
        outStream = new BufferedOutputStream(this.lparSocket.getOutputStream(), inBuff.length);
    }


    /**
     * Reads one packet into inBuff and returns its total length including the prefix, or -1 when
     * the stream ends, the length is invalid or a socket error occurs. On the first pass it reads
     * only four bytes, the handshake, with a 10-second timeout; if that expires the bytes are
     * zeroed and 4 is returned, so the handshake check in run() fails instead of blocking.
     */
    private int getDataFromLPARAgent(boolean firstPass)
    {
        int packetLen = 0;

        try
        {
            if (firstPass)
            {
                // If this is the first time in the run() loop, set the socket timeout
                // so a read action during the initial handshake will not block forever.
                lparSocket.setSoTimeout(10000);
            }

            // Get the packet length
            if (readFully(0, PACKETLEN) < 0)
            {
                log.info("LPAR agent socket closed retrieving packet length.");
                return -1;
            }

            if (firstPass)
            {
                // Reset the socket timeout then return.
                lparSocket.setSoTimeout(0);
                // The first pass never decodes a length: the four bytes are the peer's handshake
                // and run() compares them as they are.
                return PACKETLEN;
            }

            // Set up a ByteBuffer on the input.
            ByteBuffer bb = ByteBuffer.wrap(inBuff, 0, PACKETLEN);
            // ByteBuffer reads big-endian by default, so bytes 00 00 00 0C give a 12-byte packet:
            // the 4-byte prefix plus 8 bytes of body.
            packetLen = bb.getInt();

            // The packet length includes the length header itself.
            if (packetLen < PACKETLEN)
            {
                log.error("Invalid packet length " + packetLen + " received from the LPAR agent for connection "
                          + AbstractMainframePDU.byteArrayToHexString(connectionID) + ".");
                return -1;
            }

            // Check to see if the buffer needs to grow.
            if (packetLen > inBuff.length)
            {
                String fmt = "The input buffer for the LPAR Agent at {0} has increased from {1} to {2} bytes.";
                log.warn(MessageFormat.format(fmt,
                                              lparSocket.getInetAddress(),
                                              new Integer(inBuff.length),
                                              new Integer(packetLen)));
                // Keep the length header already read.
                byte[] newBuff = new byte[packetLen];
                System.arraycopy(inBuff, 0, newBuff, 0, PACKETLEN);
                // The new array is exactly packetLen long, so the buffer grows only to the largest
                // packet seen so far and never shrinks.
                inBuff = newBuff;
            }

            // Wait for all of the bytes to arrive from the socket before reading.
            while (!Thread.currentThread().isInterrupted()
                   && inStream.available() < packetLen - PACKETLEN)
            {
                // mark() with a limit of packetLen lets the blocking readFully below consume the
                // whole body and reset() rewind the stream, so after one pass available() covers
                // the body and the loop ends; the read after the loop then copies those bytes
                // again.
                inStream.mark(packetLen);
                if (readFully(PACKETLEN, packetLen - PACKETLEN) < 0)
                {
                    log.info("LPAR agent socket closed retrieving packet.");
                    return -1;
                }
                inStream.reset();
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
            }

            // Finally, get the packet.
            if (inStream.read(inBuff, PACKETLEN, packetLen - PACKETLEN) < 0)
            {
                log.info("LPAR agent socket closed retrieving packet.");
                return -1;
            }

        }
        catch (SocketException ex)
        {
            log.error("LPAR agent socket error: SocketException for connection " + AbstractMainframePDU.byteArrayToHexString(connectionID) + ".");
            log.error(ex.toString());
            return -1;
        }
        catch (SocketTimeoutException ex)
        {
            // A timeout can only happen on the first pass, because the timeout is set back to 0
            // (no limit) as soon as the handshake bytes arrive.
            log.error("Timeout waiting for handshake response.");
            // Set the data received to zeroes.
            inBuff[0] = inBuff[1] = inBuff[2] = inBuff[3] = 0;
            // Four zero bytes match neither handshake, not even the two leading bytes, so run()
            // logs a failed handshake and closes the socket.
            return PACKETLEN;
        }
        catch (IOException ex)
        {
            log.error("LPAR agent socket error: IOException for connection " + AbstractMainframePDU.byteArrayToHexString(connectionID) + ".");
            log.error(ex.toString());
            return -1;
        }
        return packetLen;
    }


    /**
     * Reads exactly len bytes into inBuff starting at off, looping over short reads; returns len,
     * or -1 if the stream ends first, leaving any bytes already read in the buffer. A len of 0
     * returns 0 without reading.
     */
    private int readFully(int off, int len) throws IOException
    {
        int total = 0;
        while (total < len)
        {
            int n = inStream.read(inBuff, off + total, len - total);
            if (n < 0)
            {
                return -1;
            }
            total += n;
        }
        return total;
    }


    /**
     * Writes the PDU's wire form, toByteArray(true), and flushes, while trace gets the
     * toByteArray(false) form. Returns true when the write failed and false on success; run()
     * ignores the result.
     */
    public boolean putDataToLPARAgent(AbstractMainframePDU pdu)
    {
        if (trace)
        {
        	MainframeBridge.TraceMessage(pdu.toByteArray(false), pdu.toByteArray(false).length, 'O', 'M');
        }
        try
        {
            outStream.write(pdu.toByteArray(true));
            outStream.flush();
        }
        catch (IOException ex)
        {
            log.error("An IO error occurred during a write to the LPAR Agent.");
            return true;
        }
        return false;
    }


    /**
     * Writes the raw handshake bytes with no length prefix and flushes; like putDataToLPARAgent it
     * returns true on failure.
     */
    private boolean sendHandShake(byte[] handShake)
    {
        if (trace) MainframeBridge.TraceMessage(handShake, handShake.length, 'O', 'M');
        try
        {
            outStream.write(handShake);
            outStream.flush();
        }
        catch (IOException ex)
        {
            log.error("An IO error occurred during handshake to the LPAR Agent.");
            return true;
        }
        return false;
    }




    /**
     * Drives the link until the thread is interrupted, the handshake fails or a read fails. Only
     * the first pass handles the handshake; every later pass decodes and dispatches one packet and
     * then sleeps 10 ms.
     */
    public void run()
    {
        boolean firstPass = true;
        int nbrBytes = 0;

        // If it is configured as a client, initiate the handshake.
        if (mode == MainframeBridge.BridgeMode.Client)
        {
        	// The client speaks first; the server waits in getDataFromLPARAgent for these four
        	// bytes.
        	sendHandShake(HANDSHAKE_I);
        }

        while (!Thread.currentThread().isInterrupted())
        {
            nbrBytes = getDataFromLPARAgent(firstPass);
            if (nbrBytes < 0)
            {
                // There was an error communicating with the LPAR Agent.
                try
                {
                   lparSocket.close();
                }
                catch (IOException ex)
                {
                    // ignore the close error.
                }
                // A failure on the first pass removes the connection with false, which the log
                // reports as no retry, and skips agent cleanup since no agent can be registered
                // yet; a later failure passes true and cleans up every agent on this link.
                if (firstPass)
                {
                    MainframeBridge.removeLPARConnection(this, false);
                    log.error("The connection from the LPAR Agent has closed during the initial handshake. The connection will not be retried.");
                }
                else
                {
                    MainframeBridge.removeLPARConnection(this, true);
                    log.info("The connection from the LPAR Agent has closed.");
                    for (AgentConnection agent : agents.values())
                    {
                        agent.cleanUp();
                    }
                }
                return;
            }
            if (trace)
            {
            	MainframeBridge.TraceMessage(inBuff, nbrBytes, 'I', 'M');
            }

            // The first PDU received from the LPAR Agent must be the version handshake.
            // A CONTROL_LINKID PDU must immediately follow the version handshake.
            if (firstPass)
            {
                // Cleared before the checks so every later pass goes through packet decoding.
                firstPass = false;
                if (mode == MainframeBridge.BridgeMode.Server)
                {
                    // It's the server.
                    // Check the handshake bytes received from the client.
                    byte[] tmpArr = new byte[HANDSHAKE_I.length];
                    System.arraycopy(inBuff, 0, tmpArr, 0, HANDSHAKE_I.length);
                    if (Arrays.equals(tmpArr, HANDSHAKE_I))
                    {
                        // The handshake from the client is good. Reply with the server's handshake then
                        // send the LinkID PDU to the client.
                        sendHandShake(HANDSHAKE_O);
                        byte[] tmpConnID = connectionID;
                        ControlMessage linkIDPDU = new ControlMessage(MsgType.CONTROL_LINKID);
                        linkIDPDU.setData(tmpConnID);
                        putDataToLPARAgent(linkIDPDU);
                        continue;
                    }
                    else
                    {
                        // The handshake from the client was not good.
                        MainframeBridge.removeLPARConnection(this);
                        byte[] tmpArr1 = new byte[HANDSHAKE_HEADER_LENGTH];
                        System.arraycopy(inBuff, 0, tmpArr1, 0, HANDSHAKE_HEADER_LENGTH);
                        byte[] tmpArr2 = new byte[HANDSHAKE_HEADER_LENGTH];
                        System.arraycopy(HANDSHAKE_I, 0, tmpArr2, 0, HANDSHAKE_HEADER_LENGTH);
                        // Matching leading bytes with a different tail is logged as a version
                        // mismatch, and the server still replies with its own handshake before
                        // closing.
                        if (Arrays.equals(tmpArr1, tmpArr2))
                        {
                            sendHandShake(HANDSHAKE_O);
                            log.info("The handshake from the LPAR Agent has a version mismatch."
                                     + " Expected: "
                                     + AbstractMainframePDU.byteArrayToHexString(Arrays.copyOfRange(HANDSHAKE_O, 2, HANDSHAKE_I.length))
                                     + " Received: "
                                     + AbstractMainframePDU.byteArrayToHexString(Arrays.copyOfRange(tmpArr, 2, tmpArr.length)));
                        }
                        else
                        {
                            log.info("The handshake from the LPAR Agent has failed.");
                        }
                        log.error("The connection to the LPAR Agent is closed.");
                        try
                        {
                           lparSocket.close();
                        }
                        catch (IOException ex)
                        {
                            // ignore the close error.
                        }
                        // break ends run() without touching the agents map, which is still empty
                        // this early.
                        break;
                    }
                }
                else
                {
                    // It's the client.
                    // Check the handshake bytes received from the server.
                    byte[] tmpArr = new byte[HANDSHAKE_O.length];
                    System.arraycopy(inBuff, 0, tmpArr, 0, HANDSHAKE_O.length);
                    // On a good server handshake the client sends nothing more here; later
                    // packets, such as the server's LINKID PDU, are handled below.
                    if (Arrays.equals(tmpArr, HANDSHAKE_O))
                    {
                        continue;
                    }
                    else
                    {
                        // The handshake from the server was not good.
                        MainframeBridge.removeLPARConnection(this);
                        byte[] tmpArr1 = new byte[HANDSHAKE_HEADER_LENGTH];
                        System.arraycopy(inBuff, 0, tmpArr1, 0, HANDSHAKE_HEADER_LENGTH);
                        byte[] tmpArr2 = new byte[HANDSHAKE_HEADER_LENGTH];
                        System.arraycopy(HANDSHAKE_O, 0, tmpArr2, 0, HANDSHAKE_HEADER_LENGTH);
                        // Unlike the server branch, the client sends no handshake back on a
                        // mismatch.
                        if (Arrays.equals(tmpArr1, tmpArr2))
                        {
                            log.info("The handshake from the LPAR Agent has a version mismatch."
                                     + " Expected: "
                                     + AbstractMainframePDU.byteArrayToHexString(Arrays.copyOfRange(HANDSHAKE_O, 2, HANDSHAKE_O.length))
                                     + " Received: "
                                     + AbstractMainframePDU.byteArrayToHexString(Arrays.copyOfRange(tmpArr, 2, tmpArr.length)));
                        }
                        else
                        {
                            log.info("The handshake from the LPAR Agent has failed.");
                        }
                        log.error("The connection to the LPAR Agent is closed and will not be retried automatically.");
                        try
                        {
                           lparSocket.close();
                        }
                        catch (IOException ex)
                        {
                            // ignore the close error.
                        }
                        break;
                    }
                }
            }

            // Handshake stage is over, check for other processing.
            // Use the MainframePDU factory
            AbstractMainframePDU pdu;
            try
            {
                // The factory decodes the first nbrBytes bytes of inBuff into a typed PDU; a
                // packet it rejects is logged and skipped, and the link stays open.
                pdu = FactoryMainframePDU.getPDU(inBuff, nbrBytes, true);
            }
            catch (IllegalArgumentException e)
            {
                log.error("An error occurred building a mainframe PDU. The packet has been discarded.");
                log.error(e.getMessage());
                String hexBuff = "";
                // Only the first 20 bytes, or fewer for a short packet, are logged in hex.
                for (int i = 0; i < Math.min(20, nbrBytes); i++)
                {
                    hexBuff += AbstractMainframePDU.byteArrayToHexString(inBuff[i]);
                }
                log.error("Packet: " + hexBuff);
                continue;
            }

            // Process Keepalive control messages immediately
            if (pdu.getMsgType() == MsgType.CONTROL_KEEPALIVE)
            {
                // The keepalive PDU object itself is written back as the reply and is not passed
                // to any agent.
                putDataToLPARAgent(pdu);
                continue;
            }

            // If it is a control LinkID message, take over the connection ID it carries.
            if (pdu.getMsgType() == MsgType.CONTROL_LINKID)
            {
                // The packet is decoded again as a ControlMessage so its data, the link ID, can be
                // read.
                ControlMessage cmPDU = new ControlMessage(inBuff, nbrBytes, true);
                byte[] pduConnID = cmPDU.getData();
                byte[] tmpConnID;
                if (mode == MainframeBridge.BridgeMode.Server)
                {
                    // The server adopts the ID the client sent and does not reply.
                    tmpConnID = pduConnID;
                }
                else
                {
                    String cfgConnID = System.getProperty("lisa.mainframe.bridge.connid");
                    if (cfgConnID == null)
                    {
                        tmpConnID = pduConnID;
                    }
                    else
                    {
                        // Pads or truncates the property to exactly two characters: "7" becomes
                        // "70" and "ABC" becomes "AB"; getBytes() then encodes them in the
                        // platform default charset.
                        cfgConnID = (cfgConnID + "00").substring(0, 2);
                        tmpConnID = cfgConnID.getBytes();
                    }
                    byte[] tmpArr = tmpConnID;
                    ControlMessage linkIDPDU = new ControlMessage(MsgType.CONTROL_LINKID);
                    linkIDPDU.setData(tmpArr);
                    // The client answers with a LINKID PDU carrying the ID it chose.
                    putDataToLPARAgent(linkIDPDU);
                }
                log.info("Current connection id is " + AbstractMainframePDU.byteArrayToHexString(tmpConnID));
                // LINKID handling does not continue the loop, so this PDU still goes through the
                // agent dispatch below.
                connectionID = tmpConnID;
            }

            // An AgentDisconnect removes the agent here, so the lookup in the else branch further
            // down finds no entry for that ID and does nothing more.
            if (pdu instanceof MainframePDUHeader)
            {
                if (pdu.getMsgType() == MsgType.AgentDisconnect)
                {
                    AgentConnection agent = agents.get(pdu.getAgentApplID());
                    if (agent != null)
                    {
                        agent.cleanUp();
                        agents.remove(pdu.getAgentApplID());
                    }
                }
            }

            if (pdu instanceof SystemInformation)
            {
                // Each SystemInformation PDU creates a new AgentConnection, given this link and
                // its local address and port, and put() replaces any agent already stored under
                // the same ID.
                AgentConnection agent = new AgentConnection(this, pdu.getAgentApplID(), (SystemInformation) pdu,
                                                            lparSocket.getLocalAddress().getHostAddress(),
                                                            lparSocket.getLocalPort());
                agents.put(pdu.getAgentApplID(), agent);
            }
            else
            {
                AgentConnection agent = agents.get(pdu.getAgentApplID());
                // PDUs for unknown agent IDs are dropped; a known agent decides, through its
                // return value, whether the PDU is also passed to MainframeBridge.
                if (agent != null && agent.processPDUFromMainframe(pdu))
                {
                    MainframeBridge.handleMessagesFromMainframe(pdu);
                }
            }
            try
            {
                // An interrupt during this pause restores the flag, so the loop condition then
                // ends run().
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns the same map run() updates, not a copy.
     */
    public HashMap<String, AgentConnection> getAgents()
    {
        return agents;
    }

    public AgentConnection getAgents(String agent)
    {
        return agents.get(agent);
    }

    /**
     * Returns the current link ID array itself, which is replaced each time a LINKID PDU is
     * processed.
     */
    public byte[] getLinkID()
    {
        return connectionID;
    }

    public boolean getTrace()
    {
        return trace;
    }

    /**
     * Takes effect on the next send or receive, since every trace check reads this field.
     */
    public void setTrace(boolean trace)
    {
        this.trace = trace;
    }

}

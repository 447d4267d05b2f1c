/*
 * Serves one client connection of a virtual gateway. Each message starts with a four-byte
 * eye-catcher and is read into a single reused gateway structure. The first message must be a
 * handshake, which is answered at once with details taken from the server. After that, pongs feed
 * the ping task, close requests get a close reply, and other messages go to the server, which
 * answers through replyWith. The reader field marks a message in progress. It is cleared after a
 * send completes or a pong arrives, and the ping task only acts while it is null.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.sio.ProtocolHandler;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.versioneddata.BufferReader;
import com.obvelor.util.versioneddata.DataItem;
import com.obvelor.util.versioneddata.Structure;
import com.obvelor.util.versioneddata.Version;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Interaction extends ProtocolHandler
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(Interaction.class);

    /**
     * Read once when the class loads, and used as both the first delay and the period of each ping
     * task.
     */
    private static final long PING_INTERVAL = Rules.getCTGPingInterval();

    /**
     * One daemon timer is shared by every interaction, so all ping tasks run on its single thread
     * and none of them keeps the JVM alive.
     */
    @NonNls private static final Timer TIMER = new Timer("CTG-Interaction-Ping-Send", true);

    private CTGServer server;
    private String clientId;
    private boolean firstMessage;
    /**
     * Reused for every message: it holds the last request read and is then changed in place for
     * the handshake and close replies.
     */
    private Structure gatewayMessage;
    /**
     * Volatile because the ping task reads it on the timer thread while input is handled
     * elsewhere.
     */
    private volatile BufferReader reader;
    private Version version;
    private ThatWhichPings thatWhichPings;
    private boolean closeUpShop;

    Interaction(CTGServer aServer, boolean aPing, String aClientId)
    {
        server = aServer;
        clientId = aClientId;
        firstMessage = true;
        gatewayMessage = (Structure)CTGConstants.FACTORY.createDataItem("Gateway");
        reader = null;
        closeUpShop = false;

        if (aPing)
        {
            thatWhichPings = new ThatWhichPings();
            // With an interval of 30000 ms, the first ping is due after 30 seconds and the next
            // ones every 30 seconds after that.
            TIMER.schedule(thatWhichPings, PING_INTERVAL, PING_INTERVAL);
        }
    }

    String getClientId()
    {
        return clientId;
    }

    @Override
    protected boolean processInput(ByteBuffer aReadBuffer)
    {
        if (reader == null)
        {
            // Nothing is consumed here, so the same bytes are still at the front on the next call
            // with more input.
            if (aReadBuffer.remaining() < 4)
            {
                // Need more to do anything here. Wait.
                return false;
            }
            else
            {
                int eyeCatcher = aReadBuffer.getInt();

                // Input without the expected eye-catcher ends the connection as a normal close,
                // not an error.
                if (eyeCatcher != 1197569125)
                {
                    close(false);
                    return true;
                }
            }

            reader = new BufferReader(gatewayMessage);
        }

        // readFrom returns true while the message still needs bytes, so a partial message returns
        // false. A full one returns the handler's result, and the reader stays set until
        // sendComplete clears it.
        return !reader.readFrom(aReadBuffer) && handleNewMessage();
    }

    private boolean handleNewMessage()
    {
        // The result is false only for a pong, the one case that sends nothing back.
        boolean result = true;

        if (firstMessage)
        {
            handleHandshakeMessage();
        }
        else if (CTGUtils.isPong(gatewayMessage))
        {
            if (thatWhichPings != null)
            {
                thatWhichPings.notePongReceived();
            }
            // No reply follows a pong, so sendComplete will not clear the reader; it is cleared
            // here so the next bytes start a new message.
            reader = null;
            result = false;
        }
        else if (CTGUtils.isClose(gatewayMessage))
        {
            // Respond quickly.
            sendCloseReply();
        }
        else
        {
            // Normal flow, hand the request to the server.
            if (log.isTraceEnabled())
            {
                // The eye-catcher and message are serialized again only for the hex dump, and only
                // when trace is on.
                byte[] buffer =
                                CTGConstants.FACTORY.toByteArray(new DataItem[]{CTGConstants.EYE_CATCHER_FIELD,
                                    gatewayMessage});
                log.trace(CTGUtils.toHexDump(buffer, buffer.length));
            }

            // The server answers later by calling replyWith on this interaction.
            server.handleRequest(this);
        }

        return result;
    }

    private void handleHandshakeMessage()
    {
        if (CTGUtils.isHandshake(gatewayMessage))
        {
            // The client's version is kept so the handshake payload is built in the format that
            // client sent.
            version = CTGUtils.getVersion(gatewayMessage);
            createHandshakeResponse();

            // createHandshakeResponse has already changed gatewayMessage, so the reply keeps the
            // client's header fields with the server's security flag and payload.
            byte[] response =
                              CTGConstants.FACTORY.toByteArray(new DataItem[]{CTGConstants.EYE_CATCHER_FIELD,
                                  gatewayMessage});

            respondImmediately(response);

            // Cleared only after a good handshake, so a bad first message closes the connection
            // instead.
            firstMessage = false;
        }
        else
        {
            // Oops, not what we were expecting, close shop.
            close(true);
        }
    }

    Structure getRequestMessage()
    {
        return gatewayMessage;
    }

    Request getRequest()
    {
        return CTGUtils.toRequest(gatewayMessage);
    }

    void replyWith(List<TransientResponse> aResponse)
    {
        Structure structure = CTGUtils.fromResponse(gatewayMessage, aResponse);
        byte[] response =
                          CTGConstants.FACTORY.toByteArray(new DataItem[]{CTGConstants.EYE_CATCHER_FIELD, structure});

        if (log.isTraceEnabled())
        {
            log.trace(CTGUtils.toHexDump(response, response.length));
        }

        sendResponse(response);
    }

    private void createHandshakeResponse()
    {
        Structure handshake = (Structure)CTGConstants.FACTORY.createDataItem("Handshake",
            version);
        ServerInfo serverInfo = server.getServerInfo();
        Locale locale = serverInfo.getLocale();

        // A null locale sends null language and country.
        handshake.setString("Language", locale == null ? null : locale.getLanguage());
        handshake.setString("Country", locale == null ? null : locale.getCountry());
        handshake.setString("JVMText", serverInfo.getJvmText());
        handshake.setString("ServerClass", serverInfo.getServerClass());
        handshake.setString("CApplId", serverInfo.getClientApplId());
        gatewayMessage.setBoolean("HasSecurity", serverInfo.hasSecurity());
        gatewayMessage.setData("Payload", CTGConstants.FACTORY.toByteArray(new DataItem[]{handshake}));
    }

    private void sendPing()
    {
        // Pings use the configured server version, not the version from the client's handshake.
        Version version = server.getServerInfo().getVersion();
        Structure message =
                            CTGUtils.createControlMessage(version, 7);
        byte[] response = CTGConstants.FACTORY.toByteArray(new DataItem[]{CTGConstants.EYE_CATCHER_FIELD, message});
        sendResponse(response);
    }

    private void sendCloseReply()
    {
        // keep most of the request message.
        Version version = server.getServerInfo().getVersion();
        // Only version, flow type and return code are overwritten; the other fields of the close
        // request go back unchanged.
        gatewayMessage.setInt("Version", CTGUtils.fromVersion(version));
        gatewayMessage.setInt("FlowType", 4);
        gatewayMessage.setInt("ReturnCode", 61444);

        respondImmediately(CTGConstants.FACTORY.toByteArray(new DataItem[]{CTGConstants.EYE_CATCHER_FIELD,
            gatewayMessage}));

        // Makes sendComplete return true once this reply has gone out.
        closeUpShop = true;
    }

    @Override
    protected boolean shouldEncryptionStart(ByteBuffer aBuffer)
    {
        boolean result;

        // With fewer than four bytes buffered there is nothing to compare yet, so the answer is
        // false.
        if (aBuffer.position() < 4)
        {
            result = false;
        }
        else
        {
            // Absolute read of the first four bytes, which leaves the position alone; any value
            // but the eye-catcher counts as encrypted traffic.
            result = aBuffer.getInt(0) != 1197569125;
        }

        return result;
    }

    /**
     * Invoked after a send has completed.
     */
    @Override
    protected boolean sendComplete()
    {
        // Clearing the reader lets the next input start a fresh message and lets the ping task run
        // again.
        reader = null;
        return closeUpShop;
    }

    @Override
    public void close(boolean aDueToError)
    {
        // The ping task is cancelled before closing and dropped, so later pongs no longer reach
        // it.
        if (thatWhichPings != null)
        {
            thatWhichPings.cancel();
            thatWhichPings = null;
        }

        super.close(aDueToError);
    }

    /**
     * Periodically pings the client and closes the interaction when no pong came back.
     */
    private final class ThatWhichPings extends TimerTask
    {
        /**
         * Volatile because the I/O side sets it on a pong and the timer thread reads and clears
         * it.
         */
        private volatile boolean pongReceived;

        ThatWhichPings()
        {
            // Starts as true so the first run sends a ping instead of closing.
            notePongReceived();
        }

        void notePongReceived()
        {
            pongReceived = true;
        }

        @Override
        public void run()
        {
            // Skipped while a message is being read or answered.
            if (reader == null)
            {
                // Each run needs a pong since the last ping. With interval T, a ping goes out at
                // T; if no pong has come by 2T, the connection closes as an error.
                if (pongReceived)
                {
                    pongReceived = false;
                    sendPing();
                }
                else
                {
                    close(true);
                }
            }
        }
    }
}

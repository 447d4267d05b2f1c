package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.versioneddata.BufferReader;
import com.obvelor.util.versioneddata.Structure;
import com.obvelor.util.versioneddata.VariableField;
import com.obvelor.util.versioneddata.Version;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits the two directions of one proxied connection into gateway messages and pairs each request
 * with its responses as a transaction. Each side keeps its own reader, leftover bytes and dead
 * flag, so the two sides can be fed from different threads; only the transaction queue and its
 * entries are guarded by the lock.
 */
final class Coordinator
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(Coordinator.class);

    private static final String ASYNC = CTGUtils.convertCallType(2);
    private static final String REQUEST = CTGUtils.convertFlowType(1);

    private CTGProtocolHandler protocolHandler;
    private boolean shookHands;

    private Structure requestGatewayMessage;
    private BufferReader requestReader;
    private byte[] requestLeftovers;
    private boolean requestSideDead;

    private Structure responseGatewayMessage;
    private BufferReader responseReader;
    private byte[] responseLeftovers;
    private boolean responseSideDead;

    private LinkedList<TxnData> txnDataQueue;
    private Lock lock;

    Coordinator(CTGProtocolHandler aProtocolHandler)
    {
        protocolHandler = aProtocolHandler;
        shookHands = false;
        requestGatewayMessage =
                                (Structure)CTGConstants.FACTORY.createDataItem("Gateway");
        requestReader = null;
        requestSideDead = false;
        responseGatewayMessage =
                                 (Structure)CTGConstants.FACTORY.createDataItem(
                                     "Gateway");
        responseReader = null;
        responseSideDead = false;
        txnDataQueue = new LinkedList();
        lock = new ReentrantLock();
    }

    /**
     * Acquire a chunk of bytes from the intercepted flow.
     *
     * @param aBuffer
     * @param aSize
     *
     * @return An updated (if any) buffer of bytes to send through the flow.
     */
    public byte[] handleRequestChunk(byte[] aBuffer, int aSize)
    {
        if (log.isTraceEnabled())
        {
            log.trace("CTG raw request buffer:" + CTGUtils.toHexDump(aBuffer, aSize));
        }

        if (requestSideDead)
        {
            // No transformations in the request side thanks to the code path it got here from.
            return null;
        }

        ByteBuffer buffer = wrap(aBuffer, aSize, true);

        while (buffer.hasRemaining())
        {
            if (requestReader == null)
            {
                // Fewer than four bytes cannot hold the eye catcher, so they are saved and
                // prepended to the next chunk by wrap.
                if (buffer.remaining() < 4)
                {
                    requestLeftovers = getLeftovers(buffer);
                    break;
                }

                int eyeCatcher = buffer.getInt();

                // A stream that does not start with the eye catcher is not gateway traffic; the
                // side stops parsing for good and later chunks pass through untouched.
                if (eyeCatcher != 1197569125)
                {
                    requestSideDead = true;
                    break;
                }

                requestReader = new BufferReader(requestGatewayMessage);
            }

            // readFrom returns true while the message is still incomplete; the reader is kept so
            // the next chunk continues the same message.
            if (requestReader.readFrom(buffer))
            {
                // Keep on reading.
                break;
            }

            handleNextRequest();
            // Clearing the reader makes the next loop pass expect a new eye catcher.
            requestReader = null;
        }

        // No transformations in the request side thanks to the code path it got here from.
        return null;
    }

    private void handleNextRequest()
    {
        // The first request must be a handshake; shookHands is set only on the response side once
        // the handshake reply is seen.
        if (!shookHands)
        {
            if (!CTGUtils.isHandshake(requestGatewayMessage))
            {
                // Oops... shutdown this side. Shutdown the response side too.
                requestSideDead = true;
                responseSideDead = true;
            }
            // else just wait for the handshake response.
        }
        else if (CTGUtils.isPong(requestGatewayMessage))
        {
            // Ignore this one.
        }
        else if (CTGUtils.isClose(requestGatewayMessage))
        {
            // Shutdown the request side. Shutdown the response side.
            requestSideDead = true;
            responseSideDead = true;
        }
        else
        {
            // See if there is an extant TxnData with a null request.
            // If so, use that otherwise create a new one and queue it up.
            lock.lock();
            try
            {
                TxnData txnData = findTxnData(true);
                // The message structure is reused for every read, so it is converted into a request
                // here before the next message overwrites it.
                txnData.setRequest(requestGatewayMessage);
            }
            finally
            {
                lock.unlock();
            }
            publishWhatsReady();
        }
    }

    /**
     * Joins any saved leftover bytes in front of the new chunk. For example, 2 leftover bytes and
     * a 10 byte chunk give a 12 byte buffer. The leftovers are cleared so they are used only once.
     */
    private ByteBuffer wrap(byte[] aBuffer, int aSize, boolean aRequest)
    {
        byte[] leftovers = aRequest ? requestLeftovers : responseLeftovers;
        if (leftovers != null)
        {
            if (aRequest)
            {
                requestLeftovers = null;
            }
            else
            {
                responseLeftovers = null;
            }

            byte[] temp = new byte[leftovers.length + aSize];
            System.arraycopy(leftovers, 0, temp, 0, leftovers.length);
            System.arraycopy(aBuffer, 0, temp, leftovers.length, aSize);
            aBuffer = temp;
            aSize += leftovers.length;
        }

        return ByteBuffer.wrap(aBuffer, 0, aSize);
    }

    private byte[] getLeftovers(ByteBuffer aBuffer)
    {
        byte[] result = null;
        int size = aBuffer.remaining();

        if (size > 0)
        {
            result = new byte[size];
            aBuffer.get(result);
        }

        return result;
    }

    /**
     * The queue holds the newest entries at the front and complete entries toward the back. The
     * scan stops at the first complete entry, and the last match found before it is the oldest
     * open one. For a request, only an entry still without a request qualifies; for a response,
     * any open entry qualifies. With no match, a new entry goes to the front.
     */
    private TxnData findTxnData(boolean aRequest)
    {
        lock.lock();
        try
        {
            TxnData result = null;
            for (TxnData txnData : txnDataQueue)
            {
                if (txnData.isComplete())
                {
                    break;
                }

                if ((aRequest && !txnData.hasRequest()) || !aRequest)
                {
                    result = txnData;
                }
            }

            if (result == null)
            {
                txnDataQueue.addFirst(result = new TxnData());
            }

            return result;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Acquire a chunk of bytes from the intercepted flow.
     *
     * @param aBuffer
     * @param aSize
     *
     * @return An updated (if any) buffer of bytes to send through the flow.
     */
    public byte[] handleResponseChunk(byte[] aBuffer, int aSize)
    {
        if (log.isTraceEnabled())
        {
            log.trace("CTG raw response buffer:" + CTGUtils.toHexDump(aBuffer, aSize));
        }

        if (responseSideDead)
        {
            // Don't consume anything, especially bytes.
            return null;
        }

        ByteBuffer buffer = wrap(aBuffer, aSize, false);

        while (buffer.hasRemaining())
        {
            if (responseReader == null)
            {
                if (buffer.remaining() < 4)
                {
                    responseLeftovers = getLeftovers(buffer);
                    break;
                }

                int eyeCatcher = buffer.getInt();

                if (eyeCatcher != 1197569125)
                {
                    responseSideDead = true;
                    break;
                }

                responseReader = new BufferReader(responseGatewayMessage);
            }

            if (responseReader.readFrom(buffer))
            {
                // Keep on reading.
                break;
            }

            handleNextResponse();
            responseReader = null;
        }

        return null;
    }

    /**
     * Before the handshake reply arrives, every response other than a handshake is dropped.
     */
    private void handleNextResponse()
    {
        if (!shookHands)
        {
            if (CTGUtils.isHandshake(responseGatewayMessage))
            {
                storeServerInfo();
                shookHands = true;
                // Wait for next round of input from the request side.
            }
            return;
        }

        if (CTGUtils.isPing(responseGatewayMessage))
        {
            // Ignore this one.
        }
        else if (responseGatewayMessage.getInt("FlowType") == 2)
        {
            // Ignore this one, too.
        }
        else
        {
            // See if there is an extant TxnData with a pending request.
            // If so, add response otherwise make a new one and queue it up
            lock.lock();
            try
            {
                TxnData txnData = findTxnData(false);
                txnData.addResponse(responseGatewayMessage);
            }
            finally
            {
                lock.unlock();
            }
            publishWhatsReady();
        }
    }

    /**
     * Copies what the server reported in its handshake into the configuration, so playback can
     * answer clients the same way. If the payload cannot be read, nothing is stored.
     */
    private void storeServerInfo()
    {
        CTGConfiguration configuration = protocolHandler.getConfig();
        boolean hasSecurity =
                              responseGatewayMessage.getBoolean("HasSecurity");

        Version version = CTGUtils.getVersion(responseGatewayMessage);
        VariableField payload =
                                (VariableField)(Object)responseGatewayMessage.getItem("Payload");
        Structure handshake;

        try
        {
            handshake =
                        (Structure)CTGConstants.FACTORY.readDataItem("Handshake", version,
                            payload);
        }
        catch (IOException ignore)
        {
            return;
        }

        String language = handshake.getString("Language");
        String country = handshake.getString("Country");
        String jvmText = handshake.getString("JVMText");
        String serverClass = handshake.getString("ServerClass");
        String clientAppId = handshake.getString("CApplId");

        configuration.setVersionUnparsed(version.toString());
        configuration.setLocale(Locale.forLanguageTag(language + "-" + country));
        configuration.setHasSecurityUnparsed(Boolean.toString(hasSecurity));
        // Empty strings are stored as null.
        configuration.setJVMTextUnparsed(StrUtil.isEmpty(jvmText) ? null : jvmText);
        configuration.setServerClassUnparsed(StrUtil.isEmpty(serverClass) ? null : serverClass);
        configuration.setClientAppIdUnparsed(StrUtil.isEmpty(clientAppId) ? null : clientAppId);
    }

    /**
     * Publishes complete transactions from the back of the queue, oldest first. It stops at the
     * first incomplete one so transactions are never posted out of order.
     */
    private void publishWhatsReady()
    {
        lock.lock();
        try
        {
            while (!txnDataQueue.isEmpty())
            {
                TxnData txnData = txnDataQueue.getLast();
                if (!txnData.isComplete())
                {
                    break;
                }
                txnDataQueue.removeLast();
                txnData.publish(protocolHandler);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Publishes what is already complete, then drops any half-built transactions.
     */
    void cleanup()
    {
        publishWhatsReady();
        lock.lock();
        try
        {
            txnDataQueue.clear();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public String toString()
    {
        String qSize =
                       txnDataQueue == null ? ModuleVSE.resources.get("Coordinator.Message.Support.Live.Invocation",
                           new String[0]) : "[queueSize=" + txnDataQueue.size() + "]";
        return getClass().getSimpleName() + qSize;
    }

    /**
     * A recorded request together with the responses collected for it.
     */
    private static final class TxnData
    {
        private Request request;
        private List<Response> responses = new ArrayList();
        private long startTime;

        TxnData()
        {
            startTime = System.currentTimeMillis();
        }

        boolean hasRequest()
        {
            return request != null;
        }

        void setRequest(Structure aRequestStructure)
        {
            request = CTGUtils.toRequest(aRequestStructure);
        }

        /**
         * Think time is measured from when the entry was created and is set only on the first
         * response from this message.
         */
        void addResponse(Structure aResponseStructure)
        {
            int firstNewOne = responses.size();
            String thinkTimeSpec = String.valueOf(System.currentTimeMillis() - startTime);
            responses.addAll(CTGUtils.toResponse(aResponseStructure));

            if (firstNewOne < responses.size())
            {
                // We had at least one response so insert thinkTime
                responses.get(firstNewOne).setThinkTimeSpec(thinkTimeSpec);
            }
        }

        boolean isComplete()
        {
            return (request != null) && (responses.size() != 0);
        }

        void publish(CTGProtocolHandler aProtocolHandler)
        {
            Response[] respArr = new Response[responses.size()];
            responses.toArray(respArr);
            Transaction transaction = Transaction.promote(request, respArr);
            aProtocolHandler.postTransaction(transaction);
        }
    }
}

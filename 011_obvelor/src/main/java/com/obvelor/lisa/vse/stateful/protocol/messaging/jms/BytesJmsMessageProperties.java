/*
 * Copies message bodies between JMS bytes messages and RequestResponseWrapper objects in both
 * directions, through the create, write and read hooks overridden here. Reading picks its path by
 * whether the message carries the _HQ_LARGE_SIZE property: if so, the body is pulled through a
 * save-stream property; if not, the bytes are read directly. A body read on the stream path is
 * tagged in the wrapper's metadata under HQ_LARGE_MESSAGE, so writing that wrapper back out takes
 * the matching stream-property path instead of writeBytes.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RequestResponseWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BytesJmsMessageProperties extends JmsMessageProperties<BytesMessage> {

    private static final Log logger = LogFactory.getLog(BytesJmsMessageProperties.class);

    protected static Class<BytesMessage> messageClass = BytesMessage.class;

    /** Metadata key flagging a body that was read as a HornetQ large message */
    public static final String HQ_LARGE_MESSAGE = "hq.large.message";

    public BytesJmsMessageProperties() {
        super(messageClass);
    }

    public BytesJmsMessageProperties(BytesMessage message) {
        super(messageClass, message);
    }

    @Override
    protected BytesMessage createNewMessage(Session jmsSession) throws JMSException {
        return jmsSession.createBytesMessage();
    }

    @Override
    protected void setBody(BytesMessage message, RequestResponseWrapper httpMessage) throws JMSException {
        final byte[] requestBody = httpMessage.getBodyBytes();
        // A null body writes nothing and leaves the new message's body empty; only the exact
        // string "true" in the metadata selects the stream path.
        if (requestBody != null) {

            // check to see if it's HornetQ
            if ("true".equals(httpMessage.getMetaData().getParameterValue(HQ_LARGE_MESSAGE)))
                writeHq(message, requestBody);
            else
                writeNormal(message, requestBody);
        }
    }

    private void writeHq(BytesMessage message, byte[] requestBody) throws JMSException {
        logger.info("Writing HornetQ large message, size: " + requestBody.length);
        // This size property is what getBody checks for, so a message written here is read back
        // through readHq.
        message.setLongProperty("_HQ_LARGE_SIZE", requestBody.length);
        message.setObjectProperty("JMS_HQ_InputStream", new BufferedInputStream(new ByteArrayInputStream(requestBody)));
    }

    private void writeNormal(BytesMessage message, byte[] requestBody) throws JMSException {
        message.writeBytes(requestBody);
    }

    @Override
    protected void getBody(BytesMessage message, RequestResponseWrapper httpMessage) throws JMSException {

        // check to see if it's HornetQ
        if (message.propertyExists("_HQ_LARGE_SIZE"))
            readHq(message, httpMessage);
        else
            readNormal(message, httpMessage);
    }

    private void readHq(BytesMessage message, RequestResponseWrapper httpMessage) throws JMSException {
        long size = message.getLongProperty("_HQ_LARGE_SIZE");
        // Sizes above Integer.MAX_VALUE are rejected because the cast to int would overflow:
        // 3,000,000,000 would turn into a negative buffer capacity.
        if (size > Integer.MAX_VALUE)
            throw new JMSException(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.BytesJmsMessageProperties.str.0",size));
        try {
            logger.info("Reading HornetQ large message, size: " + size);

            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) size);
            BufferedOutputStream bos = new BufferedOutputStream(baos);

            message.setObjectProperty("JMS_HQ_SaveStream", bos);
            // Flushing moves any bytes still held in the buffer into baos; without it, toByteArray
            // could miss the tail of the body.
            bos.flush();

            httpMessage.setBodyBytes(baos.toByteArray());
            // Marking the metadata makes a later setBody choose writeHq for this body.
            httpMessage.getMetaData().setParameterValue(HQ_LARGE_MESSAGE, "true");

            // reset it after the read
            message.reset();
        } catch (IOException e) {
            // The IOException is rethrown as a JMSException that carries only its message,
            // matching the method's declared exception type.
            throw new JMSException(e.getMessage());
        }
    }

    private void readNormal(BytesMessage message, RequestResponseWrapper httpMessage) throws JMSException {
        long size = message.getBodyLength();
        // This is the same int-range check as in readHq, since the whole body must fit in one byte
        // array.
        if (size > Integer.MAX_VALUE)
            throw new JMSException(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.BytesJmsMessageProperties.str.0",size));
        byte[] data = new byte[(int) size];
        int n = message.readBytes(data);
        // The size > 0 guard lets an empty body pass even when readBytes reports fewer bytes, such
        // as -1 at the end of the body; for a non-empty body, any short read fails.
        if (size > 0 && n < size)
            throw new JMSException(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.BytesJmsMessageProperties.str.1",n,size));
        httpMessage.setBodyBytes(data);
        // reset puts the body back into read-only mode at its start, so the message can be read
        // again afterwards.
        message.reset();
    }

}

package com.obvelor.lisa.messaging.providers.rabbitmq.asset;

import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.test.LisaException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ExceptionHandler;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.TopologyRecoveryException;
import com.rabbitmq.client.impl.DefaultExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Utility methods used by LISA assets to work with RabbitMQ.
 */
public class RabbitMqUtils {

    /**
     * Registers the consumer to receive messages from a queue on a channel.
     * 
     * @param channel the channel
     * @param queue the queue
     * @param autoAcknowledge the auto-acknowledge flag
     * @param exclusive the exclusive flag
     * @param noLocal the no-local flag
     * @param consumerTag a client-generated consumer tag to establish context
     * @param arguments a set of arguments for the consume
     * @param listener the listener that receives the deliveries
     * @return the consumer tag returned by the channel
     * @throws LisaException
     */
	static public String addConsumer(Channel channel,
                                     QueueInfo queue,
                                     Boolean autoAcknowledge,
                                     Boolean noLocal,
                                     Boolean exclusive,
                                     String consumerTag,
                                     Map<String,Object> arguments,
                                     RabbitMqAsyncListener listener) throws LisaException {
		try {
			// A null Boolean fails on unboxing with NullPointerException. That exception is caught
			// below and wrapped like an I/O failure.
			String returnedConsumerTag = channel.basicConsume(queue.getQueueName(),
                                                              autoAcknowledge.booleanValue(),
                                                              consumerTag,
                                                              noLocal.booleanValue(),
                                                              exclusive.booleanValue(),
                                                              arguments,
                                                              listener);
			return returnedConsumerTag;
		} 
        catch (IOException|RuntimeException exception) {
			throw new LisaException(
					ModuleRabbitMq.resources.get(
							"autogen.messaging.providers.rabbitmq.asset.RabbitMqUtils.str.0", 
							queue.getQueueName(), 
							exception.getMessage()
							),
					exception);
		}
	}

    /**
     * Cancels a consumer on the listener's channel. The consumer should not be
     * removed unless it was added to the channel via a consume call. Only
     * pass in the consumer tag that was returned from the external consumer
     * registration call.
     * 
     * @param instance the asset which added the consumer
     * @param queueName the name of the queue (logging purposes)
     * @param consumerTag the consumer tag to be removed from the channel
     * @throws LisaException if anything goes wrong
     */
    static public void removeConsumer(RabbitMqAsyncListener instance,
                                      String queueName, 
                                      String consumerTag) throws LisaException {
        try {
            // Runtime failures are wrapped as well, so callers see only LisaException; queueName
            // is used only in the message.
            instance.getChannel().basicCancel(consumerTag);
        } 
        catch (IOException|RuntimeException exception) {
            throw new LisaException(
                    ModuleRabbitMq.resources.get(
                            "autogen.messaging.providers.rabbitmq.asset.RabbitMqUtils.str.1", 
                            queueName, 
                            exception.getMessage()
                            ),
                    exception);
        }
    }
    
    /**
     * Performs a synchronous get from the queue.
     * 
     * @param channel the channel
     * @param queueInfo the queue
     * @param consumeWithoutAcknowledge whether the server auto-acknowledges; if false, the message is acknowledged here
     * @return the message or null if there was no message
     * @throws LisaException
     */
    static public MessageInfo synchronousGet(Channel channel,
                                             QueueInfo queueInfo,
                                             boolean consumeWithoutAcknowledge) throws LisaException {
        GetResponse response;
        
        try {
            // basicGet returns null when the queue is empty. With consumeWithoutAcknowledge true,
            // the server treats the message as acknowledged on delivery.
            response = channel.basicGet(queueInfo.getQueueName(), consumeWithoutAcknowledge);
        } 
        catch (IOException|RuntimeException exception) {
            throw new LisaException(
                    ModuleRabbitMq.resources.get(
                            "autogen.messaging.providers.rabbitmq.asset.RabbitMqUtils.str.2",  
                            exception.getMessage()
                            ),
                    exception);
        }
    
        if (response==null) return null;
            
        MessageInfo result = new MessageInfo(response.getEnvelope(), response.getProps(), response.getBody());
    
        if (!consumeWithoutAcknowledge) {
            try {
                // multiple=false acknowledges only this delivery tag. If the ack throws, the
                // message already taken is never returned to the caller.
                channel.basicAck(result.getEnvelope().getDeliveryTag(), false);
            } 
            catch (IOException|RuntimeException exception) {
                throw new LisaException(
                        ModuleRabbitMq.resources.get(
                                "autogen.messaging.providers.rabbitmq.asset.RabbitMqUtils.str.3", 
                                exception.getMessage()
                                ),
                        exception);
            }
        }
        
        return result;
    }

    /**
     * Configures a caching exception handler for a connection factory.
     * 
     * @param factory
     */
    static public void setExceptionHandler(ConnectionFactory factory) {
        // Exceptions from the client's callbacks are then held on this handler until
        // checkExceptionHandler is called for the connection.
        factory.setExceptionHandler(new CachingExceptionHandler());
    }

    /**
     * Checks to see if an exception has been raised by the callback handler
     * for the connection.
     * 
     * @param instance
     * @throws LisaException
     */
    static public void checkExceptionHandler(Connection instance) throws LisaException {
        ExceptionHandler tempHandler = instance.getExceptionHandler();
        // Only connections whose factory went through setExceptionHandler carry a
        // CachingExceptionHandler. Any other handler is skipped and nothing is checked.
        if (tempHandler instanceof CachingExceptionHandler) {
            ((CachingExceptionHandler) tempHandler).checkForExceptions();
        }
    }

    /**
     * A RabbitMQ exception handler that will collect exceptions so
     * the test framework can pick them up and raise at the proper
     * time.
     */
    static public class CachingExceptionHandler extends DefaultExceptionHandler {
        
        private List<Throwable> exceptionList;
        
        private synchronized void addException(Throwable exception) {
            // The list is created lazily, so a handler that has seen no exceptions holds none.
            if (null==exceptionList) {
                exceptionList = new LinkedList<Throwable>();
            }
            exceptionList.add(exception);
        }
        
        public synchronized List<Throwable> getExceptions() {
            // The list is handed over and cleared under one lock, so each cached exception is
            // reported only once. Null means nothing arrived since the last call.
            List<Throwable> result = exceptionList;
            exceptionList = null;
            return result;
        }
        
        public void checkForExceptions() throws LisaException {
            // Only the first exception becomes the cause. With several, the rest are lost once
            // this throws, because getExceptions has already cleared them.
            List<Throwable> exceptionList = getExceptions();
            if (null != exceptionList && !exceptionList.isEmpty()) {
                if (exceptionList.size() == 1) {
                    Throwable exception = exceptionList.get(0);
                    throw new LisaException(
                            ModuleRabbitMq.resources.get(
                                    "autogen.messaging.providers.rabbitmq.asset.RabbitMqUtils.CachingExceptionHandler.str.0",
                                    exception.getMessage()),
                            exception);
                }
                else {
                    Throwable exception = exceptionList.get(0);
                    throw new LisaException(
                            ModuleRabbitMq.resources.get(
                                    "autogen.messaging.providers.rabbitmq.asset.RabbitMqUtils.CachingExceptionHandler.str.1",
                                    exception.getMessage()),
                            exception);
                }
            }
        }
        
        /* (non-Javadoc)
         * @see com.rabbitmq.client.impl.DefaultExceptionHandler#handleUnexpectedConnectionDriverException(com.rabbitmq.client.Connection, java.lang.Throwable)
         */
        public void handleUnexpectedConnectionDriverException(Connection conn, Throwable exception) {
            // Each callback below only stores the exception and none calls the superclass, so
            // DefaultExceptionHandler's own handling for these cases does not run.
            addException(exception);
        }
        
        /* (non-Javadoc)
         * @see com.rabbitmq.client.impl.DefaultExceptionHandler#handleReturnListenerException(com.rabbitmq.client.Channel, java.lang.Throwable)
         */
        public void handleReturnListenerException(Channel channel, Throwable exception) {
            addException(exception);
        }
        
        /* (non-Javadoc)
         * @see com.rabbitmq.client.impl.DefaultExceptionHandler#handleFlowListenerException(com.rabbitmq.client.Channel, java.lang.Throwable)
         */
        public void handleFlowListenerException(Channel channel, Throwable exception) {
            addException(exception);
        }
        
        /* (non-Javadoc)
         * @see com.rabbitmq.client.impl.DefaultExceptionHandler#handleConfirmListenerException(com.rabbitmq.client.Channel, java.lang.Throwable)
         */
        public void handleConfirmListenerException(Channel channel, Throwable exception) {
            addException(exception);
        }
        
        /* (non-Javadoc)
         * @see com.rabbitmq.client.impl.DefaultExceptionHandler#handleBlockedListenerException(com.rabbitmq.client.Connection, java.lang.Throwable)
         */
        public void handleBlockedListenerException(Connection connection, Throwable exception) {
            addException(exception);
        }
        
        /* (non-Javadoc)
         * @see com.rabbitmq.client.impl.DefaultExceptionHandler#handleConsumerException(com.rabbitmq.client.Channel, java.lang.Throwable, com.rabbitmq.client.Consumer, java.lang.String, java.lang.String)
         */
        public void handleConsumerException(Channel channel, 
                                            Throwable exception, 
                                            Consumer consumer, 
                                            String consumerTag, 
                                            String methodName) {
            addException(exception);
        }
        
        /* (non-Javadoc)
         * @see com.rabbitmq.client.impl.DefaultExceptionHandler#handleConnectionRecoveryException(com.rabbitmq.client.Connection, java.lang.Throwable)
         */
        public void handleConnectionRecoveryException(Connection conn, Throwable exception) {
            addException(exception);
        }
        
        /* (non-Javadoc)
         * @see com.rabbitmq.client.impl.DefaultExceptionHandler#handleChannelRecoveryException(com.rabbitmq.client.Channel, java.lang.Throwable)
         */
        public void handleChannelRecoveryException(Channel ch, Throwable exception) {
            addException(exception);
        }
        
        /* (non-Javadoc)
         * @see com.rabbitmq.client.impl.DefaultExceptionHandler#handleTopologyRecoveryException(com.rabbitmq.client.Connection, com.rabbitmq.client.Channel, com.rabbitmq.client.TopologyRecoveryException)
         */
        public void handleTopologyRecoveryException(Connection conn, Channel ch, TopologyRecoveryException exception) {
            addException(exception);
        }

        /* (non-Javadoc)
         * @see com.rabbitmq.client.impl.DefaultExceptionHandler#handleChannelKiller(com.rabbitmq.client.Channel, java.lang.Throwable, java.lang.String)
         */
        protected void handleChannelKiller(Channel channel, Throwable exception, String what) {
            addException(exception);
        }

        /* (non-Javadoc)
         * @see com.rabbitmq.client.impl.DefaultExceptionHandler#handleConnectionKiller(com.rabbitmq.client.Connection, java.lang.Throwable, java.lang.String)
         */
        protected void handleConnectionKiller(Connection connection, Throwable exception, String what) {
            addException(exception);
        }

    }
    
	/**
	 * Each encoding pairs an encode with its inverse, so decode(encode(b)) yields the same bytes
	 * as b.
	 */
	private interface ContentEncoding {
		byte[] encode(byte[] bytes) throws IOException;
		byte[] decode(byte[] bytes) throws IOException;
	}

	static public byte[] encode(String contentEncodingName, byte[] bytes) throws LisaException {
		final ContentEncoding contentEncoding = nameToContentEncoding.get(contentEncodingName);
		if (contentEncoding == null) {
			// No exception exists to chain here; the unknown name is carried in the message.
			throw new LisaException(
					ModuleRabbitMq.resources.get(
							"autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.5",
							contentEncodingName
							), 
					null);
		}
		try {
			return contentEncoding.encode(bytes);
		} catch (final IOException e) {
			throw new LisaException(
					ModuleRabbitMq.resources.get(
							"autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.6",
							contentEncodingName,
							e.getMessage()
							), 
					null);
		}
	}

	static public byte[] decode(String contentEncodingName, byte[] bytes) throws LisaException {
		final ContentEncoding contentEncoding = nameToContentEncoding.get(contentEncodingName);
		if (contentEncoding == null) {
			throw new LisaException(
					ModuleRabbitMq.resources.get(
							"autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.5",
							contentEncodingName
							), 
					null);
		}
		try {
			return contentEncoding.decode(bytes);
		} catch (final IOException e) {
			throw new LisaException(
					ModuleRabbitMq.resources.get(
							"autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.6",
							contentEncodingName,
							e.getMessage()
							), 
					e);
		}
	}

	static private final Map<String, ContentEncoding> nameToContentEncoding;
	static {
		// Keys are case-insensitive, so "GZIP" and "gzip" select the same encoding. Names not in
		// this map make encode and decode throw LisaException.
		nameToContentEncoding = new TreeMap<String, ContentEncoding>(String.CASE_INSENSITIVE_ORDER);
		nameToContentEncoding.put("identity", new ContentEncoding() {
			public byte[] encode(byte[] bytes) throws IOException {
				// The input array itself is returned, so the caller and the result share it.
				return bytes;
			}
			public byte[] decode(byte[] bytes) throws IOException {
				return bytes;
			}
		});
		nameToContentEncoding.put("gzip", new ContentEncoding() {
			public byte[] encode(byte[] bytesIn) throws IOException {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final OutputStream out = new GZIPOutputStream(baos);
				out.write(bytesIn);
				// close() writes the gzip trailer; taking baos before it would give a truncated
				// stream that decode cannot read.
				out.close();
				return baos.toByteArray();
			}
			public byte[] decode(byte[] bytesIn) throws IOException {
				// The GZIPInputStream constructor reads the header, so input that is not gzip
				// throws IOException here, which decode reports as LisaException.
				try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytesIn))) {
					return in.readAllBytes();
				}
			}			
		});
		nameToContentEncoding.put("deflate", new ContentEncoding() {
			public byte[] encode(byte[] bytesIn) throws IOException {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// DeflaterOutputStream with a default Deflater writes zlib-wrapped data, not a raw
				// deflate stream.
				final OutputStream out = new DeflaterOutputStream(baos);
				out.write(bytesIn);
				// As with gzip, close() flushes the remaining compressed bytes before the array is
				// taken.
				out.close();
				return baos.toByteArray();
			}
			public byte[] decode(byte[] bytesIn) throws IOException {
				// Input without a zlib header fails on the first read with ZipException, an
				// IOException.
				try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytesIn))) {
					return in.readAllBytes();
				}
			}			
		});
	}
}

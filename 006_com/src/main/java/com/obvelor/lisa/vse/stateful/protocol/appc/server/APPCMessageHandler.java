package com.obvelor.lisa.vse.stateful.protocol.appc.server;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.remote.LiveVSERemoteMessageServerFactory;
import com.obvelor.lisa.vse.remote.VSEAgentMode;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServer;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServerFactory;
import com.obvelor.lisa.vse.remote.engine.VSEMessageHandlerCallback;
import com.obvelor.lisa.vse.stateful.model.PendingRequest;
import com.obvelor.lisa.vse.stateful.model.PendingResponse;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProvider;
import com.obvelor.lisa.vse.stateful.protocol.VSEMessageHandler;
import com.obvelor.lisa.vse.stateful.protocol.appc.agent.CPICMessage;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles messages for the APPC protocol.
 */
public class APPCMessageHandler implements VSEMessageHandlerCallback<CPICMessage>, VSEMessageHandler, TransactionProvider {

	/** Simple logger */
	private static final Logger log = LoggerFactory.getLogger( APPCMessageHandler.class );
	/**
	 * A special 'payload' used to see if a
	 * {@link VSERemoteMessageServerFactory} has said that the VSE is not going to
	 * send any response.
	 */
	static final CPICMessage NO_RESPONSE_FLAG = new CPICMessage();
	/** APPC cache size. */
	static final int CACHE_SIZE = Rules.getAppcMessageHandlerCacheSize();
	/** cache TTL. */
	static final int CACHE_TIMEOUT = Rules.getAppcMessageHandlerCacheTtl();
	/** Instance responsible for building the remote message servers. */
	private static VSERemoteMessageServerFactory<CPICMessage> serverFactory = new LiveVSERemoteMessageServerFactory<CPICMessage>();
	/** Lock for the factory. */
	private static final ReadWriteLock factoryLock = new ReentrantReadWriteLock();

	/**
	 * Set the {@link VSERemoteMessageServerFactory} to use when creating remote
	 * message servers.
	 * 
	 * @param factory a {@link VSERemoteMessageServerFactory}
	 */
	public static void setRemoteMessageServerFactory( VSERemoteMessageServerFactory<CPICMessage> factory ) {
		// The write lock keeps a swap from happening while a handler is being built from the old
		// factory.
		Preconditions.checkNotNull( factory, ModuleVSE.resources.get( "appc.server.APPCMessageHandler.EX.nullServerFactory" ) );
		factoryLock.writeLock().lock();
		try {
			serverFactory = factory;
			}
		finally {
			factoryLock.writeLock().unlock();
			}
		}

	/**
	 * Cache of shutdown message handlers.  We hold these in a cache so that they can be used later if needed.  If we
	 * don't, the cache will automatically drop them.
	 */
	private static Cache<String, APPCMessageHandler> messageHandlerSkidBuffer = CacheBuilder.newBuilder()
			.softValues()
			.expireAfterWrite( CACHE_TIMEOUT, TimeUnit.SECONDS )
			.maximumSize( CACHE_SIZE )
			.build();
	
	/**
	 * Cache of live message handlers, created on demand per endpoint.
	 */
	private static LoadingCache<String, APPCMessageHandler> liveMessageHandlers = CacheBuilder.newBuilder()
			.build( new CacheLoader<String, APPCMessageHandler>() {
				
				@Override
				public APPCMessageHandler load( String endpoint ) throws Exception {
					// The read lock lets many handlers be built at once while blocking a
					// concurrent factory swap.
					factoryLock.readLock().lock();
					try {
						return new APPCMessageHandler( endpoint ); 
						}
					finally {
						factoryLock.readLock().unlock();
						}
					}
				} );
					
	
	/**
	 * Gets an instance of a {@link VSEMessageHandler}.
	 * 
	 * @param endpoint the APPC wire endpoint.
	 * @return a {@link VSEMessageHandler}.
	 * @throws RemoteException
	 */
	public static synchronized VSEMessageHandler getInstance( String endpoint ) throws RemoteException {
		// Null is rejected before the suffix is appended, which would otherwise turn null into
		// "null_VSE_SERVICE".
		Preconditions.checkNotNull( endpoint, ModuleVSE.resources.get( "appc.server.APPCMessageHandler.EX.nullEndpoint" ) );			
		// the handler is registered under a VSE service specific endpoint name.
		String serviceEndpoint = endpoint + "_VSE_SERVICE";
		
		// A stopped handler is reused before any new one is built, so its correlator and state
		// survive a stop/start cycle. Both caches are keyed by the suffixed name.
		APPCMessageHandler handler = messageHandlerSkidBuffer.getIfPresent( serviceEndpoint );
		if ( handler == null )
			handler = getHandlerFromCache( serviceEndpoint );
		return handler; 
		}
	
	/**
	 * Gets a handler from the live cache.
	 * @param serviceEndpoint the endpoint.
	 * @return a {@link APPCMessageHandler}
	 * @throws RemoteException if there is an issue
	 */
	private static APPCMessageHandler getHandlerFromCache( String serviceEndpoint ) throws RemoteException {
		try {
			return liveMessageHandlers.get( serviceEndpoint );
			}
		catch ( ExecutionException e ) {
			// RemoteException from the constructor is unwrapped so callers see the declared
			// exception. Any other cause is rethrown unchecked.
			if ( e.getCause() instanceof RemoteException )
				throw ( RemoteException ) e.getCause();
			throw new UncheckedExecutionException( e.getCause() );
			}
		}
	
	/**
	 * Shut down a handler and move the reference over to the skid buffer.
	 * @param handler the {@link APPCMessageHandler} to shutdown.
	 */
	private static synchronized void shutdownLiveHandler( APPCMessageHandler handler ) {
		// Invalidating the live entry is what makes alive() return false, so this must happen for
		// a stop to take effect.
		liveMessageHandlers.invalidate( handler.getEndpoint() );
		messageHandlerSkidBuffer.put( handler.getEndpoint(), handler );
		}
	
	/**
	 * Resurrect a handler that is in the skid buffer.
	 * @param handler a {@link APPCMessageHandler} to resurrect.
	 */
	private static synchronized void resurrectHandler( APPCMessageHandler handler ) {
		// Putting the handler back in the live cache makes alive() true again. The skid-buffer
		// copy is dropped so only one cache holds the endpoint.
		liveMessageHandlers.put( handler.getEndpoint(), handler );
		messageHandlerSkidBuffer.invalidate( handler.getEndpoint() );
		}

	/**
	 * Flag used to signify that the server has been shutdown, and to populate when
	 * stopped.
	 */
	private static final PendingRequest SHUTDOWN_FLAG = new PendingRequest( null, null );

	/** the correlator. */
	private final APPCMessageCorrelator correlator;
	/** the APPC endpoint. */
	private String endpoint;
	/** queue of pending requests needing responses. */
	private BlockingQueue<PendingRequest> pendingRequests;
	/** the remote message server. */
	private VSERemoteMessageServer<CPICMessage> remoteMessageServer;
	/** factory for the message server */
	private VSERemoteMessageServerFactory<CPICMessage> remoteMessageServerFactory;
	/** set of objects that must each request a stop before the handler is stopped. */
	private Set<Object> activeStoppers;
	/** the current agent mode */
	private VSEAgentMode mode;

	/**
	 * Private constructor.
	 * 
	 * @param endpoint the remote wire endpoint.
	 * @throws RemoteException
	 */
	private APPCMessageHandler( String endpoint ) throws RemoteException {
		this.endpoint = endpoint;
		correlator = new APPCMessageCorrelator();
		pendingRequests = new LinkedBlockingQueue<PendingRequest>();
		// The factory is captured once, so restarts keep using the factory this handler was
		// created with, even after setRemoteMessageServerFactory.
		remoteMessageServerFactory = serverFactory;
		remoteMessageServer = remoteMessageServerFactory.getNewMessageServer( endpoint, this );
		activeStoppers = Collections.synchronizedSet( new HashSet<Object>() );
		}

	@Override
	public void registerActiveStopper( Object stopper ) {
		log.debug( "Registering active stopper: {}", debugStopperString( stopper ) );
		activeStoppers.add( stopper );
		}

	@Override
	public void startRecording() throws RemoteException {
		log.debug( "Starting recording." );
		restartIfNeeded();
		setAgentMode( VSEAgentMode.RECORD );
		}

	@Override
	public void startPlayback() throws RemoteException {
		log.debug( "Starting playback." );
		restartIfNeeded();
		setAgentMode( VSEAgentMode.PLAYBACK );
		}

	@Override
	public void requestStopOnBehalfOfActiveStopper( Object stopper ) throws RemoteException {
		log.debug( "Requesting stop on behalf of active stopper: {}", debugStopperString( stopper ) );
		activeStoppers.remove( stopper );
		// The handler stops only when the last registered stopper asks. With no stoppers
		// registered, any single request stops it.
		if ( activeStoppers.size() == 0 )
			doStop();
		}		

	/**
	 * Stops the handler if it is alive, moving it from the live message handlers cache to the skid buffer.
	 * 
	 * @throws RemoteException
	 */
	private void doStop() throws RemoteException {
		if ( log.isDebugEnabled() )
			log.debug( "Asked to stop.  Currently alive? {}", alive() );
		if ( alive() ) {
			log.debug( "Stopping" );
			try {
				// The mode is switched to PASSTHROUGH before the server shuts down. The finally
				// block still removes the handler from the live cache and drains the correlator if
				// either step throws.
				setAgentMode( VSEAgentMode.PASSTHROUGH );
				shutdownServer();
				}
			finally {
				shutdownLiveHandler( this );
				// This runs after shutdownLiveHandler, so alive() is already false and
				// receiveMessage drops late messages.
				correlator.finalizeAllTransactions();
				log.debug( "Stopped." );
				}
			}
		}

	@Override
	@SuppressFBWarnings( value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "Can't do anything about it." )
	public PendingRequest getNextRequest() {
		try {
			// This blocks until a request or the shutdown sentinel arrives. Interruption returns
			// null.
			PendingRequest preq = pendingRequests.take();
			// if its not the shutdown flag, return it.
			if ( preq != SHUTDOWN_FLAG )
				return preq;
			// we've been stopped, so put the shut down flag back in the queue.
			pendingRequests.offer( SHUTDOWN_FLAG );
			}
		catch ( InterruptedException ignore ) {
			}
		return null;
		}

	/**
	 * Sends a list of {@link PendingResponse}s to the remote endpoint.
	 * 
	 * @param responses the responses to send.
	 * @throws RemoteException if the responses cannot be passed to the message server.
	 */
	@Override
	public void sendResponses( List<PendingResponse> responses ) throws RemoteException {
		// Responses for a stopped handler are dropped silently rather than sent to a shut-down
		// server.
		if ( !alive() ) {
			return;
			}
		List<CPICMessage> rspPayloads = new ArrayList<CPICMessage>();
		convertResponsesToPayloads( responses, rspPayloads );
		remoteMessageServer.addResponses( rspPayloads );
		}

	/**
	 * Converts {@link PendingResponse}s to {@link CPICMessage}s.
	 * 
	 * @param responses   the responses.
	 * @param rspPayloads the outbound payload.
	 */
	private void convertResponsesToPayloads( List<PendingResponse> responses, List<CPICMessage> rspPayloads ) {
		for ( PendingResponse response : responses )
			rspPayloads.add( convertResponseToPayload( response ) );
		}

	/**
	 * Converts {@link PendingResponse}s to {@link CPICMessage}s.
	 * 
	 * @param response the pending response.
	 * @return the {@link CPICMessage}.
	 */
	private CPICMessage convertResponseToPayload( PendingResponse response ) {
		CPICMessage rspPayload = APPCMessageConverter.convertBodyCarrier( response.getResponse(), response.getThinkTime() );
		// The response carries the original request's message id, so the server can pair it with
		// the waiting client.
		rspPayload.setMessageId( response.getMessageId() );
		return rspPayload;
		}

	@Override
	public Transaction getNextTransaction() throws InterruptedException {
		return correlator.getNextTransaction();
		}


	@Override
	public void receiveMessage( CPICMessage payload ) {
		if ( !alive() )
			return;
		// In any other mode, including PASSTHROUGH or a null mode before the first start, the
		// message is ignored.
		if ( mode == VSEAgentMode.RECORD )
			receivePayloadForRecording( payload );
		else if ( mode == VSEAgentMode.PLAYBACK )
			receiveRequestForPlayback( payload );
		}

	@Override
	public boolean isNoResponseFlag( CPICMessage payload ) {
		return payload == NO_RESPONSE_FLAG;
		}

	/**
	 * Sends a payload to the correlator to create a {@link Transaction}.
	 * 
	 * @param payload the {@link CPICMessage}.
	 */
	private void receivePayloadForRecording( CPICMessage payload ) {
		correlator.handleBodyCarrier( APPCMessageConverter.convertPayload( payload ) );
		}

	/**
	 * Adds a request to the pending requests queue during playback.
	 * 
	 * @param payload the {@link CPICMessage}.
	 */
	@SuppressFBWarnings( value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "Can't do anything about it." )
	private void receiveRequestForPlayback( CPICMessage payload ) {
		// The cast assumes playback only receives requests. A response payload here throws
		// ClassCastException.
		pendingRequests.offer( new PendingRequest( ( Request ) APPCMessageConverter.convertPayload( payload ), payload.getMessageId() ) );
		}

	/**
	 * Shuts down the server.
	 */
	@SuppressFBWarnings( value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "Can't do anything about it." )
	private void shutdownServer() throws RemoteException {
		log.debug( "Stopping remote message server and clearing the request queue." );
		remoteMessageServer.shutdown();
		// The queue is cleared before the sentinel is offered, so the sentinel is the only entry
		// and is seen on the very next take.
		pendingRequests.clear();
		pendingRequests.offer( SHUTDOWN_FLAG );
		}

	/**
	 * Sets the current agent mode from the caller and sets it on the remote message
	 * server. This has no effect if the new mode is the same as the current mode.
	 * 
	 * @param mode the new agent mode
	 * @throws RemoteException
	 */
	private void setAgentMode( VSEAgentMode mode ) throws RemoteException {
		log.debug( "Setting agent mode to {}, currently {}", mode, this.mode );
		// An unchanged mode is not resent to the server. Because of this, a restart sets this.mode
		// again only if it differs.
		if ( this.mode != mode ) {
			this.mode = mode;
			remoteMessageServer.setAgentMode( mode );
			}
		}

	/**
	 * Gets the APPC wire endpoint.
	 * 
	 * @return the endpoint.
	 */
	public String getEndpoint() {
		return endpoint;
		}

	/**
	 * Restarts the handler only if they are no longer alive.
	 * 
	 * @throws RemoteException in case there is an issue creating the remote message
	 *                         server.
	 */
	private void restartIfNeeded() throws RemoteException {
		if ( log.isDebugEnabled() )
			log.debug( "Checking to see if we need to restart.  Currently alive? {}", alive() );
		if ( !alive() ) {
			log.debug( "Restarting" );
			// reset clears the finalized flag left by doStop, so getNextTransaction resumes
			// polling. The queue is cleared to remove the old shutdown sentinel.
			correlator.reset();
			pendingRequests.clear();
			// A new server is required because shutdownServer ended the old one. The handler then
			// re-enters the live cache.
			remoteMessageServer = remoteMessageServerFactory.getNewMessageServer( endpoint, this );
			resurrectHandler( this );
			}
		}

	/**
	 * Checks to see if the handler is still live.
	 *  
	 * @return true if the message handler is in the handler map, false otherwise 
	 */
	boolean alive() { 
		// This locks on the class so the check cannot interleave with the synchronized static
		// cache moves.
		synchronized (APPCMessageHandler.class) {
			return liveMessageHandlers.getIfPresent( getEndpoint() ) == this;
			}
		}

	/**
	 * Helper method that gets debug info for debug logging.
	 * 
	 * @param stopper the stopper to debug log for
	 * @return a string representation of the stopper.
	 */
	private String debugStopperString( Object stopper ) {
		// The identity string is built only when debug logging is on. Otherwise an empty string is
		// returned.
		if ( log.isDebugEnabled() && stopper != null ) {
			return stopper.getClass().getName() + "@" + Integer.toHexString( System.identityHashCode( stopper ) );
			}
		return "";
		}

	}

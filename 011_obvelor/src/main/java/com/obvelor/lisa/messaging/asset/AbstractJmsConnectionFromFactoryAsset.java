/*
 * Opens a JMS connection from a separately configured connection factory asset, with an optional
 * username and password, and maps those settings to and from test steps and virtual-service
 * carrier metadata. createInstance opens the factory through the asset runtime and picks the
 * connection call by the runtime domain: common, queue or topic. It then attaches a
 * TrackingExceptionListener and starts the connection, and isInstanceOpen later reads that
 * listener's flag to report whether the connection is still usable. Unless
 * retainConnectionFactoryInstance is set, the factory instance is closed again when createInstance
 * finishes, whether it returned or threw. Subclasses pass their supported domains to the
 * constructor and fix the connection type C.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.esb.jcaps.JCapsNativeMessagingStep;
import com.obvelor.lisa.esb.sonic.SonicMQStep;
import com.obvelor.lisa.esb.tibco.TibcoDirectJMSStep;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * C is the connection type returned by createInstance. It is reached by unchecked casts from the
 * Connection, QueueConnection or TopicConnection that the chosen domain branch creates.
 */
public abstract class AbstractJmsConnectionFromFactoryAsset<C extends Connection> extends AbstractJmsMultiVersionAsset<C>
        implements PortableAsset<C>, RuntimeAsset<C> {

	
	/**
	 * Shared with the nested TrackingExceptionListener, which logs through it as well.
	 */
	private static Log logger = LogFactory.getLog( AbstractJmsConnectionFromFactoryAsset.class );

	
	/**
	 * Tags of the two credential payloads; their label and description texts come from the
	 * messaging resource bundle.
	 */
	@NonNls
	private static final String TAG_USERNAME = "Username";

	@NonNls
	private static final String TAG_PASSWORD = "Password";

	
	/**
	 * The domains passed here decide which branches of createInstance are possible.
	 * readFromTestNode also refuses every step unless COMMON is among them.
	 */
	protected AbstractJmsConnectionFromFactoryAsset(JmsDomain... domains) {
		super(domains);
	}

	
	/**
	 * Static templates shared by all instances; the per-instance username and password fields
	 * start as cloneMetaData copies of these.
	 */
	private static final SpecPayload<String> FIELD_SPEC_USERNAME = new SpecStringPayload(TAG_USERNAME,
			ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.16"),
			ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.17"), Spec.CATEGORY_BASIC);

	
	/**
	 * Built as a password payload rather than a plain string payload, unlike the username template
	 * above.
	 */
	private static final SpecPayload<String> FIELD_SPEC_PASSWORD = new SpecPasswordPayload(TAG_PASSWORD,
			ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.18"),
			ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.19"), Spec.CATEGORY_BASIC);

	
	/**
	 * When both this and password resolve to null, createInstance uses the factory's no-argument
	 * connection call.
	 */
	private final SpecPayload<String> username = FIELD_SPEC_USERNAME.cloneMetaData();

	
	private final SpecPayload<String> password = FIELD_SPEC_PASSWORD.cloneMetaData();
	
	
	/**
	 * Refers to the connection factory asset that createInstance opens; it also decides the
	 * runtime domain through getParameterDomainAwareAsset.
	 */
	private final SpecAsset<ConnectionFactory> connectionFactoryAsset = JmsAssetConstants.ASSET_SPEC_CONNECTIONFACTORY.cloneMetaData();

	
	/**
	 * Defaults to false, so the factory instance opened in createInstance is closed again before
	 * that method returns.
	 */
	private boolean retainConnectionFactoryInstance;

	
	public void setRetainConnectionFactoryInstance( boolean retainConnectionFactoryInstance ) {
		this.retainConnectionFactoryInstance = retainConnectionFactoryInstance;
	}

	// **************************************************************
	// AbstractJmsMultiVersionAsset Implementation
	// **************************************************************
	@Override
	public String getType() {
		// Every subclass reports the plain javax.jms.Connection class name here, whatever its C
		// is.
		return Connection.class.getName();
	}

	
	@Override
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		// The parameter order is factory, username, password; Arrays.asList gives a fixed-size
		// list.
		return Arrays.asList( connectionFactoryAsset, username, password );
	}

	
	@Override
	protected Asset<?> getParameterDomainAwareAsset() {
		// The factory asset, not this one, decides which JMS domain applies.
		return getConnectionFactoryAsset();
	}

	// **************************************************************
	// RuntimeAsset Implementation
	// **************************************************************
	@Override
	public C createInstance( AssetContext context, ProgressCallback progress ) throws LisaException {
		// Determine the actual domain used by the inner connection factory asset
		JmsDomain domain = getRuntimeDomain();
		// Open the connection factory the connection is created from
		Asset<? extends ConnectionFactory> connectionFactoryAsset = this.connectionFactoryAsset.getValue();
		// Opening the factory takes the first half of the progress range. It sits outside the try,
		// so if opening fails the finally block never runs and no close is attempted.
		ConnectionFactory cf = (ConnectionFactory)context.getAssetRuntime().openAsset( context, connectionFactoryAsset,
				ProgressUtils.wrap( progress, 0, .5 ) );
		try {
			// Extract username and password if necessary
			String password = this.password.getValueInstance( context );
			// Both credentials are resolved against the context. If only one of them is null, the
			// branches below still take the credentialed call and pass that null through.
			String username = this.username.getValueInstance( context );
			// From here on, progress covers only the second half of the original range, and the
			// finally block wraps this narrowed callback.
			progress = ProgressUtils.wrap( progress, 0.5, 1.0 );
			// Create connection from connection factory
			C connection;
			// A null domain makes this switch throw NullPointerException before any branch runs.
			switch( domain ) {
			// COMMON calls the generic createConnection and does no type check on the factory.
			case COMMON:
				// Attempt to create common connection
				if( progress != null ) {
					progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.21"));
				}
				if( username == null && password == null ) {
					try {
						connection = (C)cf.createConnection();
					} catch( JMSException e ) {
						throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.1", AssetUtils.getAssetName( context, connectionFactoryAsset ), e
								.getMessage() ), e );
					}
				} else {
					try {
						connection = (C)cf.createConnection( username, password );
					} catch( JMSException e ) {
						// The error text names the factory and the username, but never the
						// password.
						throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.0", AssetUtils.getAssetName( context, connectionFactoryAsset ), username, e
								.getMessage() ), e );
					}
				}
				break;
			// The queue domain requires a QueueConnectionFactory; any other factory is rejected
			// with its class named in the message and no cause attached.
			case POINT_TO_POINT:
				// Must be a queue connection factory
				if( !( cf instanceof QueueConnectionFactory ) )
					throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.2", AssetUtils.getAssetName( context, connectionFactoryAsset ), cf.getClass() ), null );
				if( progress != null ) {
					progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.22"));
				}
				if( username == null && password == null ) {
					try {
						connection = (C)( (QueueConnectionFactory)cf ).createQueueConnection();
					} catch( JMSException e ) {
						throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.4", AssetUtils.getAssetName( context, connectionFactoryAsset ), e
								.getMessage() ), e );
					}
				} else {
					try {
						connection = (C)( (QueueConnectionFactory)cf ).createQueueConnection( username, password );
					} catch( JMSException e ) {
						throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.3", AssetUtils.getAssetName( context, connectionFactoryAsset ), username, e
								.getMessage() ), e );
					}
				}
				break;
			// Mirrors the queue branch, but with TopicConnectionFactory and topic connections.
			case PUB_SUB:
				if( !( cf instanceof TopicConnectionFactory ) )
					throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.5", AssetUtils.getAssetName( context, connectionFactoryAsset ), cf.getClass() ), null );
				if( progress != null ) {
					progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.23"));
				}
				if( username == null && password == null ) {
					try {
						connection = (C)( (TopicConnectionFactory)cf ).createTopicConnection();
					} catch( JMSException e ) {
						throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.7", AssetUtils.getAssetName( context, connectionFactoryAsset ), e
								.getMessage() ), e );
					}
				} else {
					try {
						connection = (C)( (TopicConnectionFactory)cf ).createTopicConnection( username, password );
					} catch( JMSException e ) {
						throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.6", AssetUtils.getAssetName( context, connectionFactoryAsset ), username, e
								.getMessage() ), e );
					}
				}
				break;
			default:
				// Any domain other than the three above is rejected, and the message shows its
				// value.
				throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.8", domain ), null );
			}
			// Setup the exception listener
			try {
				// The listener is installed before start, so an asynchronous failure reported
				// after start is flagged for isInstanceOpen.
				connection.setExceptionListener(new TrackingExceptionListener<C>( context, this, connection));
			} catch( JMSException e ) {
				// A failure to install the listener is only logged. isInstanceOpen then finds no
				// tracking listener and keeps answering true.
				logger.warn(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.9", AssetUtils.getAssetName( context, this ), e.getMessage() ), e);
			}
			// Now start the connection
			try {
				if( progress != null ) {
					// Marks the start step as half of the remaining range.
					progress.setDeterminate( 0.5 );
					progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.24"));
				}
				connection.start();
			} catch( JMSException e ) {
				try {
					// The unstarted connection is closed before the start failure is reported. If
					// this close also fails, the close error is dropped and the same start-failure
					// message and cause are thrown.
					connection.close();
				} catch( Throwable e2 ) {
					throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.10", AssetUtils.getAssetName( context, this ), e
							.getMessage() ), e );
				}
				throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.10", AssetUtils.getAssetName( context, this ), e.getMessage() ), e );
			}
			// The finally block still runs after this return, so the factory instance may be
			// closed while the returned connection stays open.
			return connection;
		} finally {
			// Runs on success and on any exception thrown after the factory was opened. It is
			// skipped only when the retain flag is set.
			if( !retainConnectionFactoryInstance )
				context.getAssetRuntime().closeAsset( context, connectionFactoryAsset, cf, ProgressUtils.wrap( progress, 0.75, 1.0 ) );
		}
	}

	
	@Override
	public boolean isInstanceOpen( AssetContext context, C instance, ProgressCallback progress ) throws LisaException {
		ExceptionListener listener;
		try {
			// A failure to read the listener is reported as an error, not as a closed connection.
			listener = instance.getExceptionListener();
		} catch( JMSException e ) {
			throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.11", AssetUtils.getAssetName( context, this ), e.getMessage() ), e );
		}
		// Only a TrackingExceptionListener that has recorded an exception makes this false. A
		// missing or foreign listener leaves the connection reported as open.
		if( listener instanceof TrackingExceptionListener )
			return !( (TrackingExceptionListener<C>)listener ).hadException();
		return true;
	}

	
	@Override
	public void closeInstance( AssetContext context, C instance, ProgressCallback progress ) throws LisaException {
		if( progress != null ) {
			progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.25"));
		}
		try {
			// The connection is stopped before it is closed. If stop fails, close is still tried
			// before the method throws.
			instance.stop();
		} catch( JMSException e ) {
			try {
				// In this path a close failure is only logged at debug level, and the stop failure
				// is the one thrown.
				instance.close();
			} catch( JMSException e2 ) {
				logger.debug( e2.getMessage(), e2 );
			}
			throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.12", AssetUtils.getAssetName( context, this ), e.getMessage() ), e );
		}
		if( progress != null ) {
			progress.setDeterminate( 0.5 );
			progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.26"));
		}
		try {
			// Reached only when stop succeeded; a failure here is wrapped with its own message.
			instance.close();
		} catch( JMSException e ) {
			throw new LisaException( ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.13", AssetUtils.getAssetName( context, this ), e.getMessage() ), e );
		}
	}

	// **************************************************************
	// Accessors
	// **************************************************************

	
	public String getUsername() {
		// Uses the no-context form of getValueInstance, unlike createInstance and writeToTestNode,
		// which pass the AssetContext.
		return username.getValueInstance();
	}

	
	public void setUsername( String username ) {
		this.username.setValueInstance( username );
	}

	
	public String getPassword() {
		return password.getValueInstance();
	}

	
	public void setPassword( String password ) {
		this.password.setValueInstance( password );
	}

	
	public Asset<? extends ConnectionFactory> getConnectionFactoryAsset() {
		return connectionFactoryAsset.getValue();
	}

	
	public void setConnectionFactoryAsset( Asset<? extends ConnectionFactory> connectionFactoryAsset ) {
		this.connectionFactoryAsset.setValue( connectionFactoryAsset );
	}

	
	public String getPrefix( AssetContext context ) {
		// Derives from the factory's registered prefix: a parent prefix of "jms.cf" gives
		// "jms.cf.conn", and no parent prefix gives just "conn".
		String parent = context.getAssetPrefixRegistry().getPrefix( context, connectionFactoryAsset.getValue() );
		return parent != null ? ( parent + ".conn" ) : "conn";
	}

	/**
	 * Generates an acceptable name for this asset instance based on all the data
	 * in this instance
	 */
	
	@Override
	public String generateName( AssetContext context ) {
		// With a username set, the name combines it with the factory name through a bundle text;
		// otherwise the factory name is used alone.
		if( username.getValueInstance() != null )
			return ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.14", username.getValueInstance(), AssetUtils.getAssetName( context, connectionFactoryAsset.getValue() ) );
		return AssetUtils.getAssetName( context, connectionFactoryAsset.getValue() );
	}

	// **************************************************************
	// PortableAsset Implementation
	// **************************************************************

	
	@Override
	public TestNode createTestNode( AssetContext context ) {
		// Only delegates; the credentials are added afterwards by writeToTestNode.
		return super.createTestNode( context );
	}

	
	@Override
	public boolean readFromTestNode( AssetContext context, TestNode testNode, TestExec testExec ) {
		// Checks run in this order: step type, COMMON support, then the superclass read. Any false
		// means this asset cannot stand for the step.
		if( !isCorrectType( context, testNode, testExec ) )
			return false;
		if( !getSupportedDomains().contains( JmsDomain.COMMON ) )
			return false;
		if( !super.readFromTestNode( context, testNode, testExec ) )
			return false;
		// Extract the optional username and password from the step
		String username = null;
		String password = null;
		// The specific step types are tested before the general JMSNode branch. Step types not
		// listed leave both credentials null.
		if( testNode instanceof SonicMQStep ) {
			SonicMQStep node = (SonicMQStep)testNode;
			username = node.getSonicBrokerUser();
			password = node.getSonicBrokerPassword();
		} else if( testNode instanceof IBMMQStep ) {
			IBMMQStep node = (IBMMQStep)testNode;
			// An IBM MQ step counts only in JMS connection mode; any other mode rejects the step.
			if( !JMSNode.MQ_JMS_MODE.equals( node.getMqConnectionMode() ) )
				return false;
			username = node.getUser();
			password = node.getPassword();
		} else if( testNode instanceof JCapsNativeMessagingStep ) {
			JCapsNativeMessagingStep node = (JCapsNativeMessagingStep)testNode;
			username = node.getUser();
			password = node.getPassword();
		} else if( testNode instanceof TibcoDirectJMSStep ) {
			TibcoDirectJMSStep node = (TibcoDirectJMSStep)testNode;
			username = node.getUser();
			password = node.getPassword();
		} else if( testNode instanceof JMSNode ) {
			JMSNode node = (JMSNode)testNode;
			// A plain JMS step gives credentials only when second-level auth is on; otherwise both
			// stay null.
			if( node.isSecondLevelAuthEnabled() ) {
				username = node.getSecondLevelAuthUser();
				password = node.getSecondLevelAuthPwd();
			}
		}
		try {
			// Values are evaluated against the test run first. An evaluation failure is logged at
			// debug level and makes the whole read fail.
			this.username.setValueInstance( context, AssetUtils.evaluateValue( testExec, username ) );
			this.password.setValueInstance( context, AssetUtils.evaluateValue( testExec, password ) );
		} catch( LisaException e ) {
			logger.debug("Error reading connection info: " + e.getMessage(), e);
			return false;
		}
		return connectionFactoryAsset != null;
	}

	
	@Override
	public void writeToTestNode( AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset ) throws LisaException {
		super.writeToTestNode( context, testNode, config, dataset );
		// The registry prefix plus a dot, e.g. "conn" becomes "conn.", is handed to
		// getPropertyOrValue with the jmsUser and jmsPassword names.
		String prefix = context.getAssetPrefixRegistry().getPrefix( context, this ) + ".";
		// Resolve values
		String username = this.username.getValueInstance( context );
		String password = this.password.getValueInstance( context );
		// Always include connection username and password if set
		if( username != null || password != null ) {
			// When both credentials are null this block is skipped, and the step keeps whatever
			// credentials it already had.
			username = AssetUtils.getPropertyOrValue( username, prefix, "jmsUser", config );
			password = AssetUtils.getPropertyOrValue( password, prefix, "jmsPassword", config );
			if( testNode instanceof SonicMQStep ) {
				SonicMQStep node = (SonicMQStep)testNode;
				node.setSonicBrokerUser( username );
				node.setSonicBrokerPassword( password );
			} else if( testNode instanceof IBMMQStep ) {
				IBMMQStep node = (IBMMQStep)testNode;
				// The mode is forced to JMS mode, which is the mode readFromTestNode requires when
				// reading the step back.
				node.setMqConnectionMode( JMSNode.MQ_JMS_MODE );
				node.setUser( username );
				node.setPassword( password );
			} else if( testNode instanceof JCapsNativeMessagingStep ) {
				JCapsNativeMessagingStep node = (JCapsNativeMessagingStep)testNode;
				node.setUser( username );
				node.setPassword( password );
			} else if( testNode instanceof TibcoDirectJMSStep ) {
				TibcoDirectJMSStep node = (TibcoDirectJMSStep)testNode;
				node.setUser( username );
				node.setPassword( password );
			} else if( testNode instanceof JMSNode ) {
				JMSNode node = (JMSNode)testNode;
				node.setSecondLevelAuthUser( username );
				node.setSecondLevelAuthPwd( password );
				// Second-level auth is switched on so that readFromTestNode picks these values up
				// again.
				node.setSecondLevelAuthEnabled( true );
			} else {
				// Unsupported step types only get a warning; the credentials are dropped without
				// an exception.
				logger.warn("Connection-level username and password is not currently supported for this step type: "
						+ testNode.getClass() );
			}
		}
	}

	// **************************************************************
	// VSE carrier support
	// **************************************************************

	
	@Override
	public void writeToVseCarrier( AssetContext context, IBodyCarrier carrier, ParameterList config ) throws LisaException {
		super.writeToVseCarrier( context, carrier, config );
		String prefix = context.getAssetPrefixRegistry().getPrefix( context, this ) + ".";
		ParameterList md = carrier.getMetaData();
		// Only values that differ from their spec default are written, under the same jmsUser and
		// jmsPassword keys that readFromVseCarrier reads.
		if( !username.equalsDefault() )
			md.setParameterValue( "jmsUser", AssetUtils.getPropertyOrValue( username
					.getValueInstance(), prefix, "jmsUser", config ) );
		if( !password.equalsDefault() )
			md.setParameterValue( "jmsPassword", AssetUtils.getPropertyOrValue( password
					.getValueInstance(), prefix, "jmsPassword", config ) );
	}

	
	@Override
	public boolean readFromVseCarrier( AssetContext context, IBodyCarrier carrier, TestExec testExec ) {
		// The factory spec reads first, then the superclass; either one failing stops the read
		// before the credentials are touched.
		if( !connectionFactoryAsset.readFromVseCarrier( context, carrier, testExec ) )
			return false;
		if( !super.readFromVseCarrier( context, carrier, testExec ) )
			return false;
		ParameterList md = carrier.getMetaData();
		// Uses the no-context setValueInstance, unlike readFromTestNode, which passes the context.
		username.setValueInstance( AssetUtils.evaluateValue( testExec, md.get( "jmsUser" ) ) );
		password.setValueInstance( AssetUtils.evaluateValue( testExec, md.get( "jmsPassword" ) ) );
		return true;
	}

	// **************************************************************
	// Misc
	// **************************************************************

	
	@Override
	public boolean equals( Object o ) {
		if( !super.equals( o ) )
			return false;
		// The cast relies on super.equals having already returned false for objects of an
		// unrelated class.
		AbstractJmsConnectionFromFactoryAsset<?> that = (AbstractJmsConnectionFromFactoryAsset<?>)o;
		// Compares the factory spec, then password, then username; any mismatch returns false.
		if( connectionFactoryAsset != null ? !connectionFactoryAsset.equals( that.connectionFactoryAsset )
				: that.connectionFactoryAsset != null )
			return false;
		if( password != null ? !password.equals( that.password ) : that.password != null )
			return false;
		if( username != null ? !username.equals( that.username ) : that.username != null )
			return false;
		return true;
	}

	
	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Mixes in the same three fields that equals compares, using the usual multiply-by-31
		// scheme.
		result = 31 * result + ( username != null ? username.hashCode() : 0 );
		result = 31 * result + ( password != null ? password.hashCode() : 0 );
		result = 31 * result + ( connectionFactoryAsset != null ? connectionFactoryAsset.hashCode() : 0 );
		return result;
	}

	
	/**
	 * Records whether its connection has failed. Nothing shown ever resets the flag, so once set,
	 * isInstanceOpen reports that connection as closed for good.
	 */
	private static class TrackingExceptionListener<C extends Connection> implements ExceptionListener {

		private final AssetContext context;
		private final AbstractJmsConnectionFromFactoryAsset<C> asset;
		private final C connection;
		private boolean hadException;

		
		private TrackingExceptionListener( AssetContext context, AbstractJmsConnectionFromFactoryAsset<C> asset,
				C connection
			) {
			this.context = context;
			this.asset = asset;
			this.connection = connection;
		}

		
		@Override
		public synchronized void onException( JMSException e ) {
			LisaException error = new LisaException("An error occurred with "
					+ AssetUtils.getAssetName( context, asset ) + ": " + e.getMessage(),
					e );
			if( logger.isDebugEnabled() ) {
				logger.debug( error.getMessage(), e );
			}
			// The flag is set before the runtime is notified, so a check made during onError
			// already sees the failure.
			hadException = true;
			// The connection and a wrapped error go to the asset runtime; the last argument is
			// passed as null.
			context.getAssetRuntime().onError( context, asset, connection, error, null );
		}

		
		public synchronized boolean hadException() {
			return hadException;
		}

		
		@Override
		public String toString() {
			return  "TrackingExceptionListener";
		}
	}
}

/*
 * Traces calls through the Java Connector Architecture. loadRules registers connection allocation,
 * connection and result set close, result set iteration, message listener and interaction execute
 * methods. alwaysDispatch reports true for the two connection-allocation calls. postProcess turns
 * an Interaction.execute into a JCA frame whose state is the serialized object
 * ConnectionDispatcher holds for that connection, adds the serialized request and response when
 * capture is on, and links a result set to a DataSet accumulator; onMessage calls become JCA
 * frames with an optional request and response.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.wrappers.jca.ConnectionManager;
import com.obvelor.lisa.remote.transactions.wrappers.jca.Interaction;
import com.obvelor.lisa.remote.transactions.wrappers.jca.ManagedConnection;
import com.obvelor.lisa.remote.utils.YStream;

import java.sql.ResultSet;

/**
 * Class Intercepting the Java Connector Architecture (JCA)
 */
public class JCAInterceptor extends AbstractInterceptor {
  private static final String INTERACTION        = "javax.resource.cci.Interaction";
  private static final String ALLOCATE_CONNECTION = "allocateConnection";
  private static final String GET_CONNECTION     = "getConnection";
  private static final String EXECUTE            = "execute";
  private static final String ON_MESSAGE         = "onMessage";
  
  protected void loadRules() {
    // These five rules pass ConnectionDispatcher's class name as an extra first argument, unlike
    // the three registered below.
    Rules.addIntercept(ConnectionDispatcher.class.getName(),
                       "javax.resource.spi.ConnectionManager", ALLOCATE_CONNECTION,
                       "(Ljavax/resource/spi/ManagedConnectionFactory;Ljavax/resource/spi/ConnectionRequestInfo;)Ljava/lang/Object;", false);
    Rules.addIntercept(ConnectionDispatcher.class.getName(),
                       "javax.resource.spi.ManagedConnection", GET_CONNECTION,
                       "(Ljavax/security/auth/Subject;Ljavax/resource/spi/ConnectionRequestInfo;)Ljava/lang/Object;", false);

    // Intercept to collect information while closing the CCI Connection
    Rules.addIntercept(ConnectionDispatcher.class.getName(), "javax.resource.cci.Connection", "close","()V", false);
    Rules.addIntercept(ConnectionDispatcher.class.getName(), "javax.resource.cci.ResultSet", "close","()V", false);
    Rules.addIntercept(ConnectionDispatcher.class.getName(), "javax.resource.cci.ResultSet", "next","()Z", false);

    Rules.addIntercept("javax.resource.cci.MessageListener", ON_MESSAGE,
                       "(Ljavax/resource/cci/Record;)Ljavax/resource/cci/Record;", false);

    // Both execute overloads are registered: the two-argument one returns an output Record, while
    // the three-argument one fills a supplied output Record and returns a boolean.
    Rules.addIntercept(INTERACTION, EXECUTE, "(Ljavax/resource/cci/InteractionSpec;Ljavax/resource/cci/Record;)Ljavax/resource/cci/Record;", false);
    Rules.addIntercept(INTERACTION, EXECUTE, "(Ljavax/resource/cci/InteractionSpec;Ljavax/resource/cci/Record;Ljavax/resource/cci/Record;)Z", false);
  }

  public boolean alwaysDispatch(Object src, String spec, String clazz, String method) {
    // Matches on the method name plus a check that the source object is a ConnectionManager or a
    // ManagedConnection, so same-named methods on other types give false.
    return (ALLOCATE_CONNECTION.equals(method) && ConnectionManager.is(src)) ||
           (GET_CONNECTION.equals(method) && ManagedConnection.is(src));
  }

  public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method,
                          String signature, Object args[], Object ret)
  {
    if (INTERACTION.equals(spec) && EXECUTE.equals(method)) {
      frame.setCategory(TransactionFrame.CATEGORY_JCA);
      Interaction ia = new Interaction(src);
      // The lookup is keyed by the interaction's underlying connection; a null result leaves the
      // frame state unset.
      Object cri = ConnectionDispatcher.getJCAConnections().get(ia.getConnection().getSource());
      YStream serializer = new YStream(true);

      if (cri != null) {
        frame.setState(serializer.toXML(cri));
      }

      // Request and response are captured only when TransactionDispatcher enables it; the whole
      // argument array is serialized as the request.
      if (TransactionDispatcher.isCaptureRequestResponse()) {
        frame.setRequest(serializer.toXML(args));
        frame.setResponse(serializer.toXML(ret));
      }

      // A ResultSet gets a DataSet accumulator that is attached to the frame and registered with
      // ConnectionDispatcher under that result set; in the two-argument form it is the return
      // value, in the three-argument form the output record in args[2]. Any other record type gets
      // no accumulator.
      if (args.length == 2 && ret instanceof ResultSet) {
        DataSet accumulator = new DataSet((ResultSet) ret);
        frame.setAccumulator(accumulator);
        ConnectionDispatcher.setResulSetDataset((ResultSet) ret, accumulator);
      }
      else if (args.length == 3 && args[2] instanceof ResultSet) {
        DataSet accumulator = new DataSet((ResultSet) args[2]);
        frame.setAccumulator(accumulator);
        ConnectionDispatcher.setResulSetDataset((ResultSet) args[2], accumulator);
      }
    }

    // Matched on spec, like the execute branch.
    if ("javax.resource.cci.MessageListener".equals(spec) && ON_MESSAGE.equals(method)) {
      frame.setCategory(TransactionFrame.CATEGORY_JCA);
      // This serializer is built without the true flag given to the execute branch's serializer.
      YStream serializer = new YStream();        
      if (TransactionDispatcher.isCaptureRequestResponse()) {
        frame.setRequest(serializer.toXML(args));
        frame.setResponse(serializer.toXML(ret));
      }
    }
    return false;
  }
}

package com.obvelor.lisa.vse.stateful.protocol.tcp.playback;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.sio.CloseListener;
import com.obvelor.lisa.vse.sio.PortServer;
import com.obvelor.lisa.vse.sio.ProtocolHandler;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens on one socket address, creates one Transaction per accepted socket, and queues each
 * parsed request with its originating Transaction. Instances are shared per address through the
 * static cache.
 */
public class TCPServerImpl implements TCPServer, RequestTransactionPublisher, CloseListener
{
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; //$NON-NLS-1$
  /**
   * Logs under the TCPServer interface name rather than this class name.
   */
  private static final Log log = LogFactory.getLog(TCPServer.class.getName());

  /** The port server */
  private PortServer portServer;

  /** The request transaction pairs */
  private LinkedBlockingQueue<RequestTransactionPair> transactions;

  /** The request delimiter that identifies the end of a request */
  private TCPDelimiter requestDelimiter;

  /** Indicates if the server is shutting down. */
  private volatile boolean shuttingDown = false;

  /** Indicates the request format */
  private boolean treatRequestAsText;
  
  /**
   * Holds the character set that is used to designate a request is in text
   * format
   */
  private Charset requestCharset;

  /**  The  Encryption profile  */
  private VSESSLContext.SSLServerContext sslContext = null;

  /** A cache of servers. Used to manage instances of the servers. */
  private static final Map<SocketAddress, TCPServer> cache = new HashMap<SocketAddress, TCPServer>();


  /**
   * Constructs an instance of a TCPServer that will listen for requests on the
   * given socket address. The method used to end data is defined. When loading
   * the components, defines how the request will be handled.
   *
   * @param sa                 The socket address to listen on
   * @param endOfRequest       The method used to determine if the end of a request has been
   *                           detected
   * @param loadAsRequestInfo  Indicates if the server is loading the transaction data into
   *                           the request information section
   * @param encryptProfile     The encryption profile
   * @throws IOException  if the server cannot be created
   */
  public TCPServerImpl(InetSocketAddress sa, TCPDelimiter endOfRequest, boolean loadAsRequestInfo, VSESSLContext.SSLServerContext encryptProfile) throws IOException
  {
    this(sa, endOfRequest, loadAsRequestInfo, encryptProfile, Rules.getDefaultCharset());
  }

  /**
   * Constructs an instance of a TCPServer that will listen for requests on the
   * given socket address. The method used to end data is defined. When loading
   * the components, defines how the request will be handled. The request is
   * encoded in the provided character set
   *
   * @param sa                 The socket address to listen on
   * @param endOfRequest       The method used to determine if the end of a request has been
   *                           detected
   * @param loadAsRequestInfo  Indicates if the server is loading the transaction data into
   *                           the request information section
   * @param encryptProfile     The encryption profile
   * @param requestCharset     The character set that is used to designate a
   *                           request is in text format.
   * @throws IOException  if the server cannot be created
   */
  public TCPServerImpl(InetSocketAddress sa, TCPDelimiter endOfRequest, boolean loadAsRequestInfo, VSESSLContext.SSLServerContext encryptProfile, Charset requestCharset) throws IOException
  {
    // The remaining fields are assigned before the port server is created, so a connection
    // accepted at once sees requestDelimiter, requestCharset and the queue already set.
    sslContext = encryptProfile;
    requestDelimiter = endOfRequest;
    treatRequestAsText = loadAsRequestInfo;
    this.requestCharset = requestCharset;
    transactions = new LinkedBlockingQueue<RequestTransactionPair>();
    portServer = PortServer.createPortServer(sa, this, encryptProfile);
    portServer.addCloseListener(this);
  }

  /**
   * Obtains a server to manage request/response transactions.
   *
   * @param sa             The socket address that accepts connections
   * @param canCreate      Indicates if a server will be created
   * @param endOfRequest   The method used to determine if the end of a request
   *                       has been detected
   * @param loadAsRequestInfo
   *                       Indicates if the server is loading the transaction
   *                       data into the request information section
   * @param encryptProfile The encryption profile
   * @return a TCPServer that is used to accept connections on the given
   *         socket address
   * @throws IOException if the server cannot be created
   */
  public static synchronized TCPServer getServer(InetSocketAddress sa, boolean canCreate, TCPDelimiter endOfRequest, boolean loadAsRequestInfo, VSESSLContext.SSLServerContext encryptProfile) throws IOException
  {
    return getServer(sa, canCreate, endOfRequest, loadAsRequestInfo, encryptProfile, Rules.getDefaultCharset());
  }

  /**
   * Obtains a server to manage request/response transactions.
   *
   * @param sa             The socket address that accepts connections
   * @param canCreate      Indicates if a server will be created
   * @param endOfRequest   The method used to determine if the end of a request
   *                       has been detected
   * @param loadAsRequestInfo
   *                       Indicates if the server is loading the transaction
   *                       data into the request information section
   * @param encryptProfile The encryption profile to be used.
   * @param requestCharset The character set that is used to designate a
   *                       request is in text format.
   * @return a TCPServer that is used to accept connections on the given
   *         socket address
   * @throws IOException if the server cannot be created
   */
  public static synchronized TCPServer getServer(InetSocketAddress sa, boolean canCreate, TCPDelimiter endOfRequest, boolean loadAsRequestInfo, VSESSLContext.SSLServerContext encryptProfile, Charset requestCharset) throws IOException
  {
    // Returns the cached server for this address if one exists, ignoring the other arguments; they
    // take effect only when a new server is created. Returns null when nothing is cached and
    // canCreate is false.
    TCPServer ps = cache.get(sa);
    if (ps == null && canCreate)
      cache.put(sa, ps = new TCPServerImpl(sa, endOfRequest, loadAsRequestInfo, encryptProfile, requestCharset));
    return ps;
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.sio.ProtocolHandlerFactory#createProtocolHandler(java.net.Socket)
   */
  public ProtocolHandler createProtocolHandler(Socket socket) throws IOException
  {
    String id = socket.getInetAddress().toString() + ":" + socket.getPort();
    return new Transaction(this, requestDelimiter, treatRequestAsText, id, requestCharset);
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.sio.CloseListener#serverClosed(com.obvelor.lisa.vse.sio.PortServer)
   */
  public void serverClosed(PortServer ps)
  {
    // Removes every cache entry mapped to this server so a later getServer for the address builds
    // a fresh one.
    synchronized (TCPServerImpl.class)
    {
      cache.values().remove(this);
    }
    shuttingDown = true;
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.stateful.protocol.tcp.playback.RequestTransactionPublisher#handleRequest(com.obvelor.lisa.vse.stateful.model.Request, com.obvelor.lisa.vse.stateful.protocol.tcp.playback.Transaction)
   */
  public void handleRequest(Request request, Transaction originatingTransaction)
  {
    String id = originatingTransaction.getId();
    
    // Use the transaction ID as the session key.
    request.getMetaData().setParameterValue("lisa.vse.session.key", id);
    
    RequestTransactionPair p = new RequestTransactionPairImpl(request, originatingTransaction);
    // The queue is unbounded, so offer fails only if the queue reaches Integer.MAX_VALUE entries;
    // the request is then dropped after logging.
    if (!transactions.offer(p))
      log.error("Unable to post a transaction for processing.");
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.stateful.protocol.tcp.playback.TCPServer#getNextRequestTransactionPair()
   */
  public RequestTransactionPair getNextRequestTransactionPair() throws InterruptedException
  {
    // Waits at most 500 ms and returns null on timeout, letting callers poll isShuttingDown or
    // isClosed between waits. After close() the queue field is null and this call throws
    // NullPointerException.
    return transactions.poll(500, TimeUnit.MILLISECONDS);
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.stateful.protocol.tcp.playback.TCPServer#close()
   */
  public void close()
  {
    // Closing the port server may trigger serverClosed through the close listener, which sets
    // shuttingDown.
    if (portServer != null)
      portServer.close();

    if (transactions != null)
    {
      transactions.clear();
      // A null queue is what marks the server as closed for isClosed.
      transactions = null;
    }

  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.stateful.protocol.tcp.playback.TCPServer#isClosed()
   */
  public boolean isClosed()
  {
    return transactions == null;
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.stateful.protocol.tcp.playback.TCPServer#isShuttingDown()
   */
  public boolean isShuttingDown()
  {
    return shuttingDown;
  }

  /**
   * Gets the port server.
   * 
   * @return the portServer
   */
  public PortServer getPortServer()
  {
    return portServer;
  }

/* (non-Javadoc)
 * @see com.obvelor.lisa.vse.stateful.protocol.tcp.playback.RequestTransactionPublisher#isSecure()
 */
public boolean isSecure()
{
    return sslContext != null;
}
}

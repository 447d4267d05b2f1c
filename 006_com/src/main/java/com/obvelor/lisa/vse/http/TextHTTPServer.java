/*
 * Keeps one text/HTTP server per socket address in a static cache and routes each connection's
 * requests to endpoints chosen by base path. getServer builds a server on demand, and its
 * constructor starts a port server that uses this object to create a Transaction per connection
 * and to get close notice. handleRequest offers each URI to the endpoints in their sorted order,
 * and the first that handles it wins; otherwise a not-found response is sent. Endpoints are
 * counted per interested party, and removing the last endpoint closes the port server, while
 * serverClosed closes the endpoints and drops the cache entry.
 */
package com.obvelor.lisa.vse.http;

import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.sio.CloseListener;
import com.obvelor.lisa.vse.sio.PortServer;
import com.obvelor.lisa.vse.sio.ProtocolHandler;
import com.obvelor.lisa.vse.sio.ProtocolHandlerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Text/HTTP server bound to a socket address; dispatches incoming transactions to registered endpoints.
 */
public final class TextHTTPServer implements CloseListener, ProtocolHandlerFactory {
   private static final String CLIENT_DNS_LOOKUP_PROPERTY =
      "lisa.vse.http.server.lookup.client.names";
   /**
    * Boolean.getBoolean is read once at class load, so the property must be set to "true" before
    * this class is first used; with it off, clients are named by IP address.
    */
   private static final boolean DO_REVERSE_DNS =
      Boolean.getBoolean(CLIENT_DNS_LOOKUP_PROPERTY);

   /**
    * Used as a format string that takes the body length, while the body format takes the requested
    * URI.
    */
   private static final String NOT_FOUND_RESPONSE_HEADER =
      ModuleVSE.resources.get("autogen.vse.http.TextHTTPServer.str.0"); //$NON-NLS-1$
   private static final String NOT_FOUND_RESPONSE_BODY =
      ModuleVSE.resources.get("autogen.vse.http.TextHTTPServer.str.1"); //$NON-NLS-1$

   public static final char NULL_CHAR = '\0';

   /**
    * One server per socket address; all access holds the class lock, through the synchronized
    * getServer or the removal in serverClosed.
    */
   private static final Map<SocketAddress, TextHTTPServer> cache =
      new HashMap<SocketAddress, TextHTTPServer>();

   /**
    * NULL_CHAR selects HTTP parsing with CR/LF line ends in Transaction.readLine; any other value
    * is a plain record terminator kept in each line.
    */
   private char recordTerminator;
   private PortServer portServer;
   private final List<Endpoint> endpoints;

   /**
    * When a server exists for the address, sslContext and recordTerminator are ignored, and with
    * create false a missing server yields null; a constructor IOException leaves nothing cached.
    */
   public static final synchronized TextHTTPServer getServer(
         SocketAddress address, boolean create,
         VSESSLContext.SSLServerContext sslContext, char recordTerminator)
         throws IOException {
      TextHTTPServer server = cache.get(address);
      if (server == null && create) {
         cache.put(address,
            server =
               new TextHTTPServer(address, sslContext, recordTerminator));
      }
      return server;
   }

   private TextHTTPServer(SocketAddress address,
         VSESSLContext.SSLServerContext sslContext, char recordTerminator) throws IOException {
      super();
      this.recordTerminator = recordTerminator;
      this.endpoints = new ArrayList<Endpoint>();
      // The port server gets this object as its handler factory, so connections may arrive as soon
      // as it is created.
      this.portServer = PortServer.createPortServer(address, this, sslContext);
      this.portServer.addCloseListener(this);
   }

   char getRecordTerminator() {
      return recordTerminator;
   }

   public ProtocolHandler createProtocolHandler(Socket socket) {
      String clientName =
         DO_REVERSE_DNS ? socket.getInetAddress().getHostName() : socket
            .getInetAddress().getHostAddress();
      int port = socket.getPort();
      int slashIndex = clientName.indexOf('/');
      if (slashIndex == 0) {
         clientName = clientName.substring(1);
      } else if (slashIndex > 0) {
         clientName = clientName.substring(0, slashIndex);
      }
      return new Transaction(this, clientName + ":" + port);
   }

   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="VA_FORMAT_STRING_USES_NEWLINE", justification="newlines per HTTP spec")
   void handleRequest(Transaction transaction, String uri) {
      // Iterates over a copy taken under the endpoints lock that the register and deregister methods take.
      List<Endpoint> current;
      synchronized (endpoints) {
         current = new ArrayList<Endpoint>(endpoints);
      }
      for (Endpoint endpoint : current) {
         if (endpoint.handled(uri, transaction)) {
            return;
         }
      }

      // The body is formatted first so that its length can fill the Content header format.
      String notFound = String.format(NOT_FOUND_RESPONSE_BODY, uri);

      try {
         transaction.setResponse(
            String.format(NOT_FOUND_RESPONSE_HEADER, notFound.length())
               + notFound, "US-ASCII"); //$NON-NLS-1$
      } catch (UnsupportedEncodingException e) {
         // Won't happen
      }
   }

   public boolean nobodyInterested(String basePath) {
      synchronized (endpoints) {
         return getEndpoint(basePath) == null;
      }
   }

   /**
    * A new endpoint re-sorts the list, which fixes the order handleRequest tries; an existing one
    * just counts one more interested party.
    */
   public void registerInterest(String basePath) {
      synchronized (endpoints) {
         Endpoint endpoint = getEndpoint(basePath);
         if (endpoint == null) {
            endpoints.add(new Endpoint(basePath));
            Collections.sort(endpoints);
         } else {
            endpoint.anotherInterestedParty();
         }
      }
   }

   public void deregisterInterest(String basePath) {
      synchronized (endpoints) {
         Endpoint endpoint = getEndpoint(basePath);
         // The endpoint is removed only once anotherDisinterestedParty reports true, and removing
         // the last one closes the whole server.
         if (endpoint != null && endpoint.anotherDisinterestedParty()) {
            endpoint.close();
            endpoints.remove(endpoint);
            if (endpoints.isEmpty()) {
               close();
            }
         }
      }
   }

   /**
    * Throws IllegalArgumentException for a base path with no endpoint. The lookup here is
    * synchronized on endpoints.
    */
   public Transaction getNextTransaction(String basePath) {
      Endpoint endpoint;
      synchronized (endpoints) {
         endpoint = getEndpoint(basePath);
      }
      if (endpoint == null) {
         throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.http.TextHTTPServer.str.3", basePath)); //$NON-NLS-1$
      }
      // Called after the lock is released, so register and deregister calls are not held up by it.
      return endpoint.getNextTransaction();
   }

   /**
    * Closes the underlying port server; endpoints are cleaned up in serverClosed.
    */
   public void close() {
      portServer.close();
   }

   // called when portServer is shutting down
   public void serverClosed(PortServer server) {
      // Locks endpoints and then the class lock, one after the other, never nested.
      synchronized (endpoints) {
         // need to close all Endpoints
         for (Endpoint endpoint : endpoints) {
            endpoint.close();
         }
         endpoints.clear();
      }
      synchronized (TextHTTPServer.class) {
         // Removal by value, so no address needs to be kept; the next getServer for that address
         // with create true builds a new server.
         cache.values().remove(this);
      }
      shuttingDown = true;
   }

   private volatile boolean shuttingDown = false;

   public boolean isShuttingDown() {
      return shuttingDown;
   }

   /**
    * Linear exact-match search that callers run while holding the endpoints lock; a null basePath
    * throws NullPointerException.
    */
   private Endpoint getEndpoint(String basePath) {
      for (Endpoint endpoint : endpoints) {
         if (basePath.equals(endpoint.getBasePath())) {
            return endpoint;
         }
      }
      return null;
   }
}

package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.VersionUtils;

public class SocketInterceptor extends AbstractInterceptor {
  public SocketInterceptor() {
    super();
  }
  /**
   * Registers socket and NIO channel calls for SocketDispatcher; the last argument of each rule
   * differs by class and by JVM.
   */
  protected void loadRules() {
    // On an IBM JVM the ServerSocket rules get false as their last argument, while the plain
    // Socket bind, connect and close rules keep true.
    boolean coldSwapOnly = VersionUtils.isIbm();
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.Socket", "bind", "(Ljava/net/SocketAddress;)V", true);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.Socket", "connect", "(Ljava/net/SocketAddress;I)V", true);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.Socket", "close", "()V", true);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.ServerSocket", "bind", "(Ljava/net/SocketAddress;I)V", !coldSwapOnly);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.ServerSocket", "close", "()V", !coldSwapOnly);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.ServerSocket", "accept", "()Ljava/net/Socket;", !coldSwapOnly);
    // Stream reads and writes are registered with false on every JVM.
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.SocketInputStream", "read", "([BII)I", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.SocketOutputStream", "socketWrite", "([BII)V", false);
    // With NioSocketImpl (e.g. Java 17) a Socket's streams are its inner streams; loaded before the agent starts
    // (its own broker connection), so they are hot swapped like the delayed stream rules
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.Socket$SocketInputStream", "read", "([BII)I", true);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.net.Socket$SocketOutputStream", "write", "([BII)V", true);
    // NIO channel and adaptor rules are added only when neither DEBUG nor NO_SOCKET_NIO is set and
    // the minor Java version is above 4; every rule below uses this same test.
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.nio.channels.SocketChannel", "connect", "(Ljava/net/SocketAddress;)Z", true);
    }
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.nio.channels.SocketChannel", "read", "(Ljava/nio/ByteBuffer;)I", true);
    }
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.nio.channels.SocketChannel", "read", "([Ljava/nio/ByteBuffer;II)J", true);
    }
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.nio.channels.SocketChannel", "write", "(Ljava/nio/ByteBuffer;)I", true);
    }
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.nio.channels.SocketChannel", "write", "([Ljava/nio/ByteBuffer;II)J", true);
    }
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "java.nio.channels.ServerSocketChannel", "accept", "()Ljava/nio/channels/SocketChannel;", true);
    }
    // The sun.nio.ch adaptor classes are JDK internals, so these two adaptor groups only match
    // where those classes exist.
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "sun.nio.ch.SocketAdaptor", "bind", "(Ljava/net/SocketAddress;)V", true);
    }
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "sun.nio.ch.SocketAdaptor", "connect", "(Ljava/net/SocketAddress;I)V", true);
    }
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "sun.nio.ch.SocketAdaptor", "close", "()V", true);
    }
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "sun.nio.ch.ServerSocketAdaptor", "bind", "(Ljava/net/SocketAddress;I)V", true);
    }
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "sun.nio.ch.ServerSocketAdaptor", "close", "()V", true);
    }
    if (!Rules.DEBUG && !Rules.NO_SOCKET_NIO && VersionUtils.getMinorVersion() > 4) {
      Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher", "sun.nio.ch.ServerSocketAdaptor", "accept", "()Ljava/net/Socket;", true);
    }
  }
}

/*
 * Stand-in for pcap.reconst.beans.TcpConnection (the pcap-reconst TCP reassembler, not served by any
 * registry): one TCP connection, named by its client and server address and port.
 */
package pcap.reconst.beans;

import java.util.Objects;

public class TcpConnection {
    private final String clientAddress;
    private final int clientPort;
    private final String serverAddress;
    private final int serverPort;

    public TcpConnection(String clientAddress, int clientPort, String serverAddress, int serverPort) {
        this.clientAddress = clientAddress;
        this.clientPort = clientPort;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public int getClientPort() {
        return clientPort;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TcpConnection)) {
            return false;
        }
        TcpConnection c = (TcpConnection) o;
        return clientPort == c.clientPort && serverPort == c.serverPort && clientAddress.equals(c.clientAddress)
                && serverAddress.equals(c.serverAddress);
    }

    public int hashCode() {
        return Objects.hash(clientAddress, clientPort, serverAddress, serverPort);
    }

    public String toString() {
        return clientAddress + ":" + clientPort + " -> " + serverAddress + ":" + serverPort;
    }
}

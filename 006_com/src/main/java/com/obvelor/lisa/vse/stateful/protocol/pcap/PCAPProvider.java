package com.obvelor.lisa.vse.stateful.protocol.pcap;

import com.obvelor.lisa.vse.ModuleVSE;

import org.jnetpcap.Pcap;
import org.jnetpcap.PcapBpfProgram;
import org.jnetpcap.packet.PcapPacketHandler;

/**
 * <p>
 * This class provides calls to the jnetpcap Pcap classes.
 * </p>
 */
public class PCAPProvider {

    /**
     * Null until openFile succeeds and again after close; one provider holds at most one open
     * file.
     */
    private Pcap pcap;
    private PcapBpfProgram program = new PcapBpfProgram();
    /**
     * Filled by openOffline with the failure text; it is never cleared, so later messages append
     * to earlier ones.
     */
    private StringBuilder errorBuffer = new StringBuilder();

    /**
     * <p>
     * Opens a PCAP file.
     * </p>
     * 
     * @param file
     *            the absolute path of the PCAP file to open.
     * @return if the file was opened or not.
     * @see Pcap
     */
    public boolean openFile(String file) {
        // A second open without close is refused so the earlier handle is not lost.
        if (this.pcap != null) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.pcap.PCAPProvider.str.0", 
                    new String[0]));
        }
        this.pcap = Pcap.openOffline(file, errorBuffer);
        return (this.pcap != null);
    }

    /**
     * <p>
     * Gets the last error message occurred during the opening of the PCAP file.
     * </p>
     * 
     * @return the last error message when trying to open or parse the PCAP
     *         file.
     */
    public String getLastErrorMessage() {
        return this.errorBuffer.toString();
    }

    /**
     * <p>
     * Closes the underlying Pcap instance.
     * </p>
     * 
     */
    public void close() {
        if (this.pcap != null) {
            this.pcap.close();
            this.pcap = null;
        }
    }

    public void setFilter(String filter, int optimize, int netmask) {
        if (this.pcap == null) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.pcap.PCAPProvider.str.1", 
                    new String[0]));
        }
        // Compiles the BPF expression into program; a non-zero result means the filter text was
        // rejected.
        if (this.pcap.compile(this.program, filter, optimize, netmask) != 0) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.vse.stateful.protocol.pcap.PCAPProvider.str.2", 
                            new String[0]));
        }
        // Applies the compiled program; on failure the library's error text becomes the exception
        // message.
        if (this.pcap.setFilter(this.program) != 0) {
            String errorMsg = this.pcap.getErr();
            throw new RuntimeException(errorMsg);
        }
    }

    public int loop(int count, PcapPacketHandler<Object> handler,
                    Object user) {
        // Requires an open file; count follows the libpcap loop rules, where a negative value
        // reads until end of file.
        return this.pcap.loop(count, handler, user);
    }

}

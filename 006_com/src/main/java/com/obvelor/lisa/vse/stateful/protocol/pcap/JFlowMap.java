package com.obvelor.lisa.vse.stateful.protocol.pcap;

import com.obvelor.lisa.vse.ModuleVSE;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jnetpcap.packet.JFlow;
import org.jnetpcap.packet.JFlowKey;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.packet.PcapPacketHandler;

/**
 * <p>
 * JFlowMap is a LinkedHashMap between a {@link JFlowKey} and a
 * {@link JFlow}.
 * </p>
 */
public class JFlowMap extends LinkedHashMap<JFlowKey, JFlow> implements
        PcapPacketHandler<Object> {

    /**
     * Counts every packet handed to nextPacket, so it can exceed the number of flows (size()) and
     * equals the sum of all flow packet counts.
     */
    private int count = 0;

    /**
     * Constructs an empty JFlowMap instance.
     * 
     */
    public JFlowMap() {
        super();
    }

    /**
     * Constructs an empty JFlowMap instance with the specified initial
     * capacity.
     * 
     * @param initialCapacity
     *            the initial capacity of the JFlowMap.
     */
    public JFlowMap(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Constructs a JFlowMap with the same mappings as the specified map.
     * 
     * @param m
     *            the map whose mappings are to be placed in this JFlowMap.
     */
    public JFlowMap(Map<? extends JFlowKey, ? extends JFlow> m) {
        super(m);
    }

    public JFlowMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public void nextPacket(PcapPacket packet, Object user) {
        // The handler's packet may be reused by the capture loop, so a copy is stored in the flow
        // instead of the live buffer.
        packet = new PcapPacket(packet);
        JFlowKey key = packet.getState().getFlowKey();
        // Insertion order of the LinkedHashMap keeps flows in the order their first packet
        // arrived, which toString indexes from 0.
        JFlow flow = super.get(key);
        if (flow == null) {
            // The flow gets its key from a further copy, so it does not share the key object held
            // by the map entry.
            flow = new JFlow(new PcapPacket(packet).getState().getFlowKey());
            super.put(key, flow);
        }
        flow.add(packet);
        count++;
    }

    public int getTotalPacketCount() {
        return count;
    }

    public String toString() {
        // Preallocates about 50 KB, since each flow's own text is appended and typical dumps are
        // large.
        StringBuilder b = new StringBuilder(50 * 1024);

        b.append(ModuleVSE.resources.get("autogen.vse.stateful.protocol.pcap.JFlowMap.str.0", 
                new String[0])).append(count).append("\n");
        b.append(ModuleVSE.resources.get("autogen.vse.stateful.protocol.pcap.JFlowMap.str.1", 
                new String[0])).append(size()).append("\n");

        int i = 0;
        for (JFlow flow : this.values()) {
            b.append(ModuleVSE.resources.get("autogen.vse.stateful.protocol.pcap.JFlowMap.str.2", 
                    new String[0])).append(i ++).append(']').append(' ');
            b.append(flow.toString());
            b.append(ModuleVSE.resources.get("autogen.vse.stateful.protocol.pcap.JFlowMap.str.3", 
                    new String[0]));
        }

        return b.toString();
    }
    
}

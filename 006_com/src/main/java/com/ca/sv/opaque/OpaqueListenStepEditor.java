/*
 * Empty subclass of the TCP listen step editor, so all editing behavior comes from that base
 * class.
 */
package com.ca.sv.opaque;

import com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStepEditor;

import java.awt.event.ActionListener;

public final class OpaqueListenStepEditor extends TCPListenStepEditor implements ActionListener {

}

/*
 * Callback interface through which mainframe-side responses reach a consumer: the handshake
 * result, connected agents, the connections and programs of a region, the start of recording or
 * playback, playback images, virtualized program status, and a final cleanup call.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.mainframe.pdu.ConnectionList;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramStatus;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand;

import java.util.ArrayList;
import java.util.HashMap;

public interface CICSProtocolUser {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	public void respHandshake(boolean ok);

	public void respConnectedAgents(SystemInformation lparAgents);

	public void respConnectionsForRegion(byte[] authToken, String lparName, ArrayList<ConnectionList.Connections> connectionsList);

	public void respProgramsForRegion(byte[] authToken, String lparName, ArrayList<String> availablePgmsList);

	/**
	 * Receives a map from each system to its virtualized programs, together with the list of
	 * playback agents.
	 */
	public void respBeginRecordingOrPlayback(HashMap<SystemInformation, ArrayList<ProgramUpdate.Programs>> listOfVirtualizedPgms, ArrayList<SystemInformation> listOfPlaybackAgents);
	
	public void respPlaybackImage(AbstractCICSImageCommand stepPlaybackImagePDU);

	public void respVirtualizedPrograms(ProgramStatus s);

	public void cleanup();
}

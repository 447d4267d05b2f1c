package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.IAgentInfo;

/**
 * Functions to aid in dealing with the IAgentInfo object
 */
public class AgentInfoUtils {

	/**
	 * Return a string of true flags currently set. These flags are currently
	 * examined: LOCAL_PROFILING GLOBAL_PROFILING TRACKING DISPATCHING
	 * IN_ALARM DEADLOCKED GC_TRASHING OOM_HEAP OOM_PERMGEN CPU_THRASHING
	 * MSG_FLOODING EXCEPTION_THRASHING VSE_RECORDING VSE_PLAYING
	 * VSE_VALIDATING
	 * 
	 * @param aAgentInfo
	 *            the agent info object to use
	 * @return the string representing the set flags
	 */
	public static String getFlagsDebug(IAgentInfo aAgentInfo) {
		StringBuffer ret = new StringBuffer();
		if (aAgentInfo.isCPULocalProfiling()) {
			ret.append("LOCAL_PROFILING ");
		}
		if (aAgentInfo.isCPUGlobalProfiling()) {
			ret.append("GLOBAL_PROFILING ");
		}
		if (aAgentInfo.isAllocationTracking()) {
			ret.append("TRACKING ");
		}
		if (aAgentInfo.isDispatching()) {
			ret.append("DISPATCHING ");
		}
		if (aAgentInfo.isInAlarm()) {
			ret.append("IN_ALARM ");
		}
		if (aAgentInfo.isDeadlocked()) {
			ret.append("DEADLOCKED ");
		}
		if (aAgentInfo.isGCThrashing()) {
			ret.append("GC_TRASHING ");
		}
		if (aAgentInfo.isOOMHeap()) {
			ret.append("OOM_HEAP ");
		}
		if (aAgentInfo.isOOMPermGen()) {
			ret.append("OOM_PERMGEN ");
		}
		if (aAgentInfo.isCPUThrashing()) {
			ret.append("CPU_THRASHING ");
		}
		if (aAgentInfo.isFlooding()) {
			ret.append("MSG_FLOODING ");
		}
		if (aAgentInfo.isExceptionThrashing()) {
			ret.append("EXCEPTION_THRASHING ");
		}
		if (aAgentInfo.isVSERecording()) {
			ret.append("VSE_RECORDING ");
		}
		if (aAgentInfo.isVSEPlayingBack()) {
			ret.append("VSE_PLAYING ");
		}
		if (aAgentInfo.isVSEValidating()) {
			ret.append("VSE_VALIDATING ");
		}
		return ret.toString();
	}
}

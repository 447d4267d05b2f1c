/*
 * Says whether the companion is enabled and gives a think time for a request and its response.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

public interface ThinkTimeCompanion
{
	public abstract boolean isEnabled();

	public abstract long getThinkTime(Request resolvedRequest, TransientResponse response);
}

package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.utils.BreakPointInfo;

/**
 * Hears break points being hit in an agent.
 */
public interface IDebugListener {

    void onBreakPointHit(long guid, BreakPointInfo bp, StackView view);
}

/*
 * Classifies each frame seen while collecting: 1 for an untruncated frame the referer matches, -1
 * once the limit is reached, otherwise 0.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.List;

/**
 * Callback to use while collecting frames.  Stops us from collecting too many frames.
 */
public class GenerationCallback implements TransactionsClient.QueryCallback
{
	private TransactionFrame  m_referer;
	private int               m_maxFrames;

	public GenerationCallback(TransactionFrame referer, int maxFrames) 
	{
		m_referer = referer;
		m_maxFrames = maxFrames;
	}

	@Override
	public int execute(List<TransactionFrame> frames, TransactionFrame frame, int index) 
	{
		if (m_referer.matches(frame) == 0 && !frame.isTruncated())
		{
			return 1;
		}

		// Checked after the match test, so a matching untruncated frame still returns 1 even when
		// the list is already full.
		if (frames.size() >= m_maxFrames)
		{
			return -1;
		}

		return 0;
	}

}

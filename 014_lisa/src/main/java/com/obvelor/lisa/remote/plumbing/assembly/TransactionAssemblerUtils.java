/*
 * Helpers for assembling transaction frames into trees. stitch links a child under a parent by
 * giving the parent a new id. isServerComplete walks the frames a tree's root selects with
 * OutboundTraversal and decides whether more frames are still expected. buildSecondaryMap
 * re-indexes frames by their property values. Two functions shrink a delay or a factor as a batch
 * grows, and uploadExtension writes bytes into the agent directory.
 */
package com.obvelor.lisa.remote.plumbing.assembly;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.transactions.ITransactionTraversal;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.UUID;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionAssemblerUtils {
	// constants --------------------------------------------------------------

	private static final Log s_logger = Log.getLogger(TransactionAssembler.class.getName());

	// methods ----------------------------------------------------------------

	// gives the parent a fresh frame id and links the child to it
	public static void stitch(TransactionFrame parent, TransactionFrame child) {
		// The parent's id is replaced here, so only this child gets the new id as its parent id;
		// earlier children keep whatever parent id they were given.
		String newFrameId = UUID.newUUID();

		parent.setFrameId(newFrameId);

		child.setParentId(newFrameId);
		child.setParent(parent);

		parent.getChildren().add(child);

		s_logger.debug("Assembled " + parent + " [" + parent.getFrameId() + "]" + " -> " + child + " [" + child.getFrameId() + "]");
	}

	public static boolean isServerComplete(TransactionFrame frame, final Set loadBalancedIPs) {
		// Only broker and console processes may call this; any other process gets
		// UnsupportedOperationException.
		if (!JMSConnectionConstants.isBrokerProcess() && !JMSConnectionConstants.isConsoleProcess()) {
			throw new UnsupportedOperationException("isServerComplete must only be called in broker or console processes");
		}

		TransactionFrame root = frame.getRoot();

		// A root that is not the global root means frames above it have not arrived yet.
		if (!root.isGlobalRoot()) {
			s_logger.dev("TransactionFrame " + root + " [" + root.getFrameId() + "] is incomplete upwards");
			return false;
		}

		final List leaves = root.selectAll(new OutboundTraversal());

		// Branches are tested in order for each leaf, and the first branch that returns decides
		// the result for the whole tree.
		for (Iterator i = leaves.iterator(); i.hasNext();) {
			final TransactionFrame leaf = (TransactionFrame) i.next();

			if (leaf.getCategory() == TransactionFrame.CATEGORY_JDBC) {
				// frames of category 50 are skipped
				continue;
			} else if (leaf.isAlwaysWait()) {
				return false;
			} else if (!leaf.isAsynchronous()) {
				// A synchronous call counts as still open when a live agent sits at its remote
				// address or its IP is in the load-balanced set.
				IAgentInfo info = AgentTopology.getLiveAgent(leaf.getRemoteAddress());

				if (info != null || loadBalancedIPs.contains(leaf.getRemoteIP())) {
					s_logger.dev("TransactionFrame " + leaf + " [" + leaf.getFrameId() + "] is incomplete downwards");

					return false;
				}

				s_logger.dev("No Agent at " + leaf.getRemoteAddress() + ": TransactionFrame " + leaf + " [" + leaf.getFrameId() + "] is complete downwards");
			} else if (leaf.isInstrumented() || leaf.isForwarded()) {
				s_logger.dev("TransactionFrame " + leaf + " [" + leaf.getFrameId() + "] is incomplete downwards");

				return false;
			} else if (leaf.getQueue() != null) {
				// The lookup key joins the agent guid and the queue name with a colon.
				IAgentInfo info = AgentTopology.getOtherLiveAgentForQueue(leaf.getAgentGuid() + ":" + leaf.getQueue());

				if (info != null && !info.isConsole()) {
					// Searches the whole tree from the root for an incoming frame on the same
					// queue.
					final TransactionFrame incoming = root.selectOne(new ITransactionTraversal() {
						public boolean traverse(TransactionFrame frame) {
							return frame.isIncoming() && leaf.getQueue().equals(frame.getQueue());
						}
					});

					if (incoming != null) {
						// The incoming frame is moved from its current parent to under this leaf,
						// so the consumer side hangs below the producer.
						incoming.getParent().getChildren().remove(incoming);

						leaf.getChildren().add(incoming);

						incoming.setParent(leaf);
					}

					return (incoming != null);
				} else {
					// With no other live non-console agent on the queue, the tree is complete only
					// when the leaf has no extra message frame info.
					return (MessagingTransactionHelper.getExtraMessageFrameInfo(leaf) == null);
				}
			} else {
				return true;
			}
		}

		return true;
	}

	/**
	 * Each value of m must be a TransactionFrame; its key joins the values of keys in order, with
	 * nulls as "", so {"a","b"} with "x" and null gives "x". When two frames make the same key,
	 * the one met later in m's order wins.
	 */
	public static Map buildSecondaryMap(String[] keys, Map m) {
		Map res = new HashMap(m.size());

		for (Iterator i = m.values().iterator(); i.hasNext();) {
			TransactionFrame frame = (TransactionFrame) i.next();

			String key = "";

			for (int j = 0; j < keys.length; j++) {
				key += (frame.get(keys[j]) != null ? frame.get(keys[j]) : "");
			}

			if (key.trim().length() == 0) {
				// frames with a blank key are left out
				continue;
			}

			res.put(key, frame);
		}

		return res;
	}

	/**
	 * Halves base once for each threshold passed, using integer division: base 1000 gives 1000 for
	 * size 10, 500 for 50, 250 for 500 and 125 for 2000.
	 */
	public static long getExpiryMultiplier(long base, int size) {
		long delay = base;

		if (size > 10) {
			delay /= 2;
		}

		if (size > 100) {
			delay /= 2;
		}

		if (size > 1000) {
			delay /= 2;
		}

		return delay;
	}

	/**
	 * Same steps as getExpiryMultiplier starting from 1.0: 0.5 above 10, 0.25 above 100, 0.125
	 * above 1000.
	 */
	public static double getWaitMultiplier(int size) {
		double pmult = 1.0;

		if (size > 10) {
			pmult /= 2;
		}

		if (size > 100) {
			pmult /= 2;
		}

		if (size > 1000) {
			pmult /= 2;
		}

		return pmult;
	}

	// extensions -------------------------------------------------------------

	public static void uploadExtension(String name, byte[] data) {
		try {
			String dir = String.valueOf(FileUtils.getAgentDir());
			// Both paths are made canonical, so ".." segments and links are resolved before the
			// check.
			File base = new File(dir).getCanonicalFile();
			File target = new File(dir + File.separator + name).getCanonicalFile();
			// The trailing separator stops a sibling directory that shares the name's prefix from
			// passing the check.
			String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
			if (!target.getPath().startsWith(prefix)) {
				throw new IOException("Extension " + name + " resolves outside of " + base.getPath());
			}
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));
			try {
				bos.write(data);
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (Exception e) {
			s_logger.error("upload", e);
		}
	}
}

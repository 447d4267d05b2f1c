package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * utility to combine service images
 * 
 */
public final class ServiceImageCombiner {

	private ServiceImage targetSI;
	private String targetFile;
	private boolean favorSource;
	private boolean somethingChanged;

	/**
	 * create a combiner for the given target file
	 * 
	 * @param targetFile
	 *            the target file
	 * @param favorSource
	 *            true if we should update existing target with the contents of
	 *            the source
	 */
	public ServiceImageCombiner(String targetFile, boolean favorSource) {
		// Reading the target happens in the constructor, so a read failure comes up here rather
		// than at save.
		this.targetFile = targetFile;
		this.favorSource = favorSource;
		targetSI = ServiceImageContext.readServiceImage(targetFile);
	}

	/**
	 * create a combiner for the given target; must call setTargetFile before
	 * save if the file has never been set, otherwise an
	 * UnsupportedOperationException will be thrown by that method
	 * 
	 * @param targetSI
	 *            the target service image to combine with
	 * @param favorSource
	 *            true if we should update existing target with the contents of
	 *            the source
	 */
	public ServiceImageCombiner(ServiceImage targetSI, boolean favorSource) {
		this.targetSI = targetSI;
		this.favorSource = favorSource;
	}

	/**
	 * combine the source with the target
	 * 
	 * @param fileName
	 *            the source file
	 */
	public void combineWith(String fileName) {
		ServiceImage si = ServiceImageContext.readServiceImage(fileName);
		combineWith(si);
	}

	/**
	 * combine the source with the target
	 * 
	 * @param sourceSI
	 *            the source service image
	 */
	public void combineWith(ServiceImage sourceSI) {
		// we will update the last modified time only if something changes
		somethingChanged = false;

		combineNotes(sourceSI, targetSI);
		combineUnknownResponses(sourceSI, targetSI);
		combineConversations(sourceSI, targetSI);
		// Stateless nodes have no parent, so null is passed; with a null parent, unmatched nodes
		// are added as stateless transactions.
		combineTransactionNodes(null, sourceSI.getStatelessTransactions(), targetSI.getStatelessTransactions());

		// lastModified is bumped only when some step set somethingChanged, so merging an identical
		// image leaves the date as it was.
		if (somethingChanged) {
			targetSI.setLastModified(new Date());
		}
	}

	/**
	 * add the source notes to the target notes if they do not exist already
	 * 
	 * @param sourceSI
	 *            the source SI
	 * @param targetSI
	 *            the target SI
	 */
	private void combineNotes(ServiceImage sourceSI, ServiceImage targetSI) {
		String sourceNotes = sourceSI.getNotes();
		String targetNotes = targetSI.getNotes();

		if (!StrUtil.isEmpty(sourceNotes)) {
			if (StrUtil.isEmpty(targetNotes)) {
				targetSI.setNotes(sourceNotes);
			} else if (targetNotes.indexOf(sourceNotes) < 0) {
				// Changing the notes does not set somethingChanged, so a merge that changes only
				// the notes leaves lastModified as it was.
				targetSI.setNotes("" + targetNotes + "\n\n" + sourceNotes //$NON-NLS-1$ //$NON-NLS-2$
						+ ""); //$NON-NLS-1$
			}
		}
	}

	/**
	 * copy source unknowns to target if they don't exist; copy source unknowns
	 * to target if we are to favor source
	 * 
	 * @param sourceSI
	 *            the source SI
	 * @param targetSI
	 *            the target SI
	 */
	private void combineUnknownResponses(ServiceImage sourceSI, ServiceImage targetSI) {
		// first conversational
		Response sourceResponse = sourceSI.getUnknownConversationalRequestResponse();
		Response targetResponse = targetSI.getUnknownConversationalRequestResponse();

		if (sourceResponse == null) {
			// nothing to do
		} else if (targetResponse == null) {
			// A missing target response gets a copy, so later edits to the source do not reach the
			// target.
			targetSI.setUnknownConversationalRequestResponse(sourceResponse.createCopy());
			somethingChanged = true;
		} else if (favorSource) {
			// An existing target response is overwritten only when the source is favoured;
			// otherwise the target keeps its own.
			targetResponse.copyFrom(sourceResponse);
			somethingChanged = true;
		}

		// second stateless
		sourceResponse = sourceSI.getUnknownStatelessRequestResponse();
		targetResponse = targetSI.getUnknownStatelessRequestResponse();

		if (sourceResponse == null) {
			// nothing to do
		} else if (targetResponse == null) {
			targetSI.setUnknownStatelessRequestResponse(sourceResponse.createCopy());
			somethingChanged = true;
		} else if (favorSource) {
			targetResponse.copyFrom(sourceResponse);
			somethingChanged = true;
		}
	}

	/**
	 * combine conversational starting nodes; if they start with the same kick
	 * off, combine them under the first conversation
	 * 
	 * @param sourceSI
	 *            the source SI
	 * @param targetSI
	 *            the target SI
	 */
	private void combineConversations(ServiceImage sourceSI, ServiceImage targetSI) {
		// The loop walks a copy of the source list, so adding to the target cannot disturb it,
		// even when source and target are the same image.
		LinkedList<Conversation> sources = new LinkedList<Conversation>(sourceSI.getConversations());
		while (sources.size() > 0) {
			Conversation source = sources.removeFirst();
			TransactionNode sourceStarter = source.getStarter();

			// A copy of a conversation with no starter is added and marks the target as changed.
			if (sourceStarter == null) {
				// just copy
				targetSI.getConversations().add(source.createCopy());
				somethingChanged = true;
			} else {
				// look for first starter that matches
				boolean placed = false;
				for (Conversation target : targetSI.getConversations()) {
					TransactionNode targetStarter = target.getStarter();
					if (targetStarter == null) {
						continue;
					}
					// Only the first target conversation with a combinable starter takes the
					// source; later matches are not tried.
					if (sourceStarter.isCombineableWith(targetStarter)) {
						combineTransactionNodes(sourceStarter, targetStarter);
						placed = true;
					}

					if (placed) {
						break;
					}
				}

				if (!placed) {
					Conversation conversation = source.createCopy();
					// This check always passes here, because the null-starter case was handled
					// above.
					if (sourceStarter != null) {
						conversation.setStarter(copyTransactionNode(sourceStarter));
					}
					targetSI.getConversations().add(conversation);
					somethingChanged = true;
				}
			}
		}
	}

	/**
	 * combine source nodes with target nodes
	 * 
	 * @param parent
	 *            parent in context of target service image
	 * @param sources
	 *            the source nodes; must not be null
	 * @param targets
	 *            the target nodes; must not be null
	 */
	private void combineTransactionNodes(TransactionNode parent, List<TransactionNode> sources, List<TransactionNode> targets) {
		// Each source node merges into the first combinable target node; nodes that match nothing
		// are deep-copied, including their children.
		LinkedList<TransactionNode> nodes = new LinkedList<TransactionNode>(sources);
		while (nodes.size() > 0) {
			// get the next node to combine
			TransactionNode source = nodes.removeFirst();

			// look for match
			boolean placed = false;
			for (TransactionNode target : targets) {
				if (target.isCombineableWith(source)) {
					combineTransactionNodes(source, target);
					placed = true;
					break;
				}
			}

			if (!placed) {
				// copy it with its children
				TransactionNode node = copyTransactionNode(source);
				somethingChanged = true;

				if (parent == null) {
					targetSI.addStatelessTransaction(node);
				} else {
					// A child that has no match is attached under the target parent through
					// setParentTransaction.
					node.setParentTransaction(parent);
				}
			}
		}
	}

	/**
	 * combine a source node under the target node
	 * 
	 * @param source
	 *            the source node
	 * @param target
	 *            the target node
	 */
	private void combineTransactionNodes(TransactionNode source, TransactionNode target) {
		// The target's transaction fields and node settings are overwritten only when the source
		// is favoured. Specifics and children are merged either way.
		if (favorSource) {
			combineTransactions(source, target);

			// copy navigation tolerance and multiplicity settings
			target.setNavigationTolerance(source.getNavigationTolerance());
			target.setAllowDupSpecifics(source.isAllowDupSpecifics());
			target.setDeclineBeingCurrent(source.isDeclineBeingCurrent());

			somethingChanged = true;
		}

		combineSpecifics(source, target);
		// The recursion goes down the source tree, and each level is matched against the children
		// of the matched target.
		combineTransactionNodes(target, source.getChildren(), target.getChildren());
	}

	/**
	 * combine a source transaction into the target transaction
	 * 
	 * @param sourceTxn
	 *            the source transaction
	 * @param targetTxn
	 *            the target transaction
	 */
	private void combineTransactions(Transaction sourceTxn, Transaction targetTxn) {
		if (favorSource) {
			targetTxn.setEnabled(sourceTxn.isEnabled());
			combineRequests(sourceTxn.getRequest(), targetTxn.getRequest());

			// copy responses from source up to limit of target
			List<Response> sourceResponses = sourceTxn.getResponses();
			List<Response> targetResponses = targetTxn.getResponses();

			// Responses are copied over pairwise, and any extra source responses are appended. For
			// example, with 3 source and 1 target responses, 1 is overwritten and 2 are added,
			// while extra target responses are kept.
			int max = StrictMath.min(sourceResponses.size(), targetResponses.size());
			int loop = 0;
			for (; loop < max; loop += 1) {
				targetResponses.get(loop).copyFrom(sourceResponses.get(loop));
			}

			// add any more in source we need to copy to target
			for (; loop < sourceResponses.size(); loop += 1) {
				targetTxn.addResponse(sourceResponses.get(loop).createCopy());
			}

			somethingChanged = true;
		}
	}

	/**
	 * copy source onto target
	 * 
	 * @param sourceRequest
	 *            the source
	 * @param targetRequest
	 *            the target
	 */
	private void combineRequests(Request sourceRequest, Request targetRequest) {
		String sourceScript = sourceRequest.getMatchScript();
		String sourceScriptLanguage = sourceRequest.getMatchScriptLanguage();

		if (!StrUtil.isEmpty(sourceScript)) {
			targetRequest.setMatchScript(sourceScript);
		}
		if (!StrUtil.isEmpty(sourceScriptLanguage)) {
			targetRequest.setMatchScriptLanguage(sourceScriptLanguage);
		}

		// Arguments are copied only for EXACT match tolerance, and they are cloned so source and
		// target do not share one list.
		if (sourceRequest.getMatchTolerance() == MatchTolerance.EXACT) {
			targetRequest.setArguments((ParameterList) sourceRequest.getArguments().clone());
		}
	}

	/**
	 * merge source specific transactions into target specific transactions
	 * 
	 * @param source
	 *            the source transactions
	 * @param target
	 *            the target transactions
	 */
	private void combineSpecifics(TransactionNode source, TransactionNode target) {
		// these are the specifics from source
		List<Transaction> specifics = source.getSpecifics();

		// do we place dups? (look for specific dups when not allowed)
		boolean noDupes = !target.isAllowDupSpecifics();

		for (Transaction sourceTxn : specifics) {
			boolean placed = false;

			// When duplicates are allowed, every source specific is added as a new copy and none
			// are matched.
			if (noDupes) {
				for (Transaction targetTxn : target.getSpecifics()) {
					if (targetTxn.isCombineableWith(sourceTxn)) {
						combineTransactions(sourceTxn, targetTxn);
						placed = true;
						break;
					}
				}
			}

			if (!placed) {
				Transaction t = sourceTxn.createCopy();
				// The copy is attached to the target node through setParentTransaction.
				t.setParentTransaction(target);
				somethingChanged = true;
			}
		}
	}

	/**
	 * copy a subgraph of transaction nodes to a new group
	 * 
	 * @param node
	 *            the node to copy
	 * @return the copy
	 */
	private TransactionNode copyTransactionNode(TransactionNode node) {
		TransactionNode result = node.createNodeCopy();
		for (TransactionNode child : node.getChildren()) {
			// Children are copied depth-first, and each copy is attached to the new parent.
			child = copyTransactionNode(child);
			child.setParentTransaction(result);
		}
		return result;
	}

	/**
	 * set the target file to use for saving
	 * 
	 * @param targetFile
	 *            the new target
	 */
	public void setTargetFile(String targetFile) {
		this.targetFile = targetFile;
	}

	/**
	 * write the combiner target to the target file
	 * 
	 * @throws UnsupportedOperationException
	 *             if no target file has been set
	 */
	public void save() throws UnsupportedOperationException {
		// An image-based combiner has no file until setTargetFile is called.
		if (targetFile == null) {
			throw new UnsupportedOperationException(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageCombiner.str.0")); //$NON-NLS-1$
		}

		ServiceImageContext.writeXML(targetFile, targetSI);
	}

}

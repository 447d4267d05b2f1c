package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.ConversationalStep;
import com.obvelor.lisa.vse.stateful.Session;
import com.obvelor.lisa.vse.stateful.common.MagicStringGenerator;
import com.obvelor.lisa.vse.stateful.common.VSEDateUtil;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.ValidationResult;
import com.obvelor.util.StrUtil;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lets a Virtual Service with learning enabled update its service image from live responses
 * that did not match.
 * <ul>
 *   <li>Body changes update an existing Transaction or add an instance of a Transaction Template.</li>
 *   <li>Navigation changes (an unmatched node) add a new transaction node.</li>
 * </ul>
 * <p>Dates are generalized and Magic Strings are created on the learned transaction, and the
 * updated image is replaced in the local VSE.</p>
 */
public final class LearningModeHandler {
	/** Our copyright. */
	@NonNls
	public static final String copyrightNotice = "Copyright 2014 CA, Inc.  All rights reserved";
	
	/** Our logger. */
	private static final Log log = LogFactory.getLog(LearningModeHandler.class);

	/**
	 * Adjust the service image based upon a tracked response that did not match.
	 * 
	 * @param testExec <t>the</t> test.
	 * @param tracker the tracked response holding the validation result and live data.
	 */
	public static void learnFrom(TestExec testExec, TrackedResponse tracker) {
		ValidationResult validationResult = tracker.getValidationResult();
		// MATCH and NONE need no learning; only the two mismatch kinds continue.
		if (validationResult == ValidationResult.MATCH || validationResult == ValidationResult.NONE) {
			return;
		}
		
		VirtualServiceImpl virtualService = getVirtualService(testExec);

		ConversationalStep lookupStep = getLookupStep(testExec);
		String imageName = (lookupStep == null) ? null : cleanse(lookupStep.getVSISource());
		ServiceImage image = (lookupStep == null) ? null : lookupStep.getServiceImage();
		// Nothing to learn into without a service and its image
		if (virtualService == null || image == null || StrUtil.isEmpty(imageName)) {
			return;
		}

		VirtualServiceEnvironmentImpl environment = (VirtualServiceEnvironmentImpl)virtualService.getLocalVSE();
		Transaction transactionSpecific = getRespondingTransaction(testExec);
		
		String serviceName = virtualService.getPublicName();
		Transaction currentTransaction = tracker.createLiveTransaction();
		
		String projectName = testExec.getTestCase().getProjectPath();
		int index = projectName.lastIndexOf(File.separator);
		// The image name is qualified with the last segment of the project path; for example,
		// "C:\proj\Demo" and "images/x.vsi" give "Demo/images/x.vsi". lastIndexOf returns -1 when
		// there is no separator, which keeps the whole path.
		imageName = projectName.substring(index + 1) + "/" + imageName;

		switch (validationResult) {
			case BODY_MISMATCH:
				// fix the problem by adding the new info
				if (transactionSpecific == null) {
					log.warn("Body mismatch on a transaction is missing the VSE responding transaction.");
					return;
				}
				learnFromBodyMismatch(transactionSpecific, currentTransaction);
				break;

			case NAVIGATION_MISMATCH:
				// A navigation mismatch means no recorded transaction answered, so a responding
				// transaction here is treated as inconsistent and nothing is learned.
				if (transactionSpecific != null) {
					log.warn("Navigation mismatch on a transaction actually has the VSE responding transaction.");
					return;
				}
				learnFromNavMismatch(ConversationalStep.getSession(testExec), image, currentTransaction);
				break;
				
			default:
				throw new InternalError("Unsupported validation enum entry: " + validationResult);	
		}

		// The image object was changed in place above; this pushes it to the local VSE under the
		// qualified name.
		environment.replaceServiceImage(serviceName, imageName, image);
	}
	
	private static VirtualServiceImpl getVirtualService(TestExec testExec) {
		Object object = testExec.getStateObject("LISA_VIRTUAL_SERVICE");
		return (object instanceof VirtualServiceImpl) ? (VirtualServiceImpl)object : null;
	}
	
	private static ConversationalStep getLookupStep (TestExec testExec) {
		TestCase model = testExec.getTestCase();
		// The first ConversationalStep in the node map's iteration order is used.
		for (TestNode node : model.getNodes().values()) {
			if (node instanceof ConversationalStep) {
				return (ConversationalStep)node;
			}
		}
		return null;
	}

	/** Strips a leading {{...}} prefix and a leading slash from the image source. */
	private static String cleanse(String value) {
		if (value.startsWith("{{")) {
			int mark = value.indexOf("}}");
			// With no closing "}}", the prefix is kept as it is; for example, "{{ROOT}}/a.vsi"
			// becomes "a.vsi".
			if (mark > 0) {
				value = value.substring(mark + 2);
			}
		}
		if (value.startsWith("/")) {
			value = value.substring(1);
		}
		return value;
	}

	
	private static Transaction getRespondingTransaction(TestExec testExec) {
		Object object = testExec.getStateObject("lisa.vse.responding.transaction");
		return (object instanceof Transaction) ? (Transaction)object : null;
	}
	
	private static void learnFromBodyMismatch(Transaction transactionNode, Transaction currentMatchNode) {
		if (transactionNode.isTransactionTemplate()) {
			// If the node is a template, add this as an instance of the template
			currentMatchNode.setParentTransaction((TransactionNode)transactionNode);
			// For a template, dates and magic strings are generalized on the new instance, and the
			// template itself is left unchanged.
			transactionNode = currentMatchNode;
		} else {
			// If this transaction is not a template, update its responses
			transactionNode.replaceResponsesFrom(currentMatchNode);
		}

		// Generalize dates
		VSEDateUtil.generalizeDates(transactionNode);
		
		// Create Magic Strings for body changes
		MagicStringGenerator.createMagicStrings(transactionNode);
	}

	private static void learnFromNavMismatch(Session session, ServiceImage image, Transaction currentMatchNode) {
		// Generalize dates
		VSEDateUtil.generalizeDates(currentMatchNode);

		MagicStringGenerator.createMagicStrings(currentMatchNode);
		// Without a session the transaction is added as stateless; with one, it goes under the
		// previous transaction or starts a new conversation.
		if (session == null) {
			image.addStatelessTransaction(promoteToNode(null, currentMatchNode));
		} else {
			TransactionNode previous = session.getPreviousTransaction();
			if (previous == null) {
				// no previous transaction, start a new conversation
				Conversation conversation = image.addConversation();
				conversation.setStarter(promoteToNode(null, currentMatchNode));
			} else {
				promoteToNode(previous, currentMatchNode);
			}
		}
	}
	
	/**
	 * Adds a node to the conversation. The request tolerances for child and leaf-parent are adjusted.
	 * 
	 * @param parent the parent to use, may be <code>null</code>.
	 * @param transaction to add as a child.
	 * @return the node
	 */
	private static TransactionNode promoteToNode(TransactionNode parent, Transaction transaction) {
		TransactionNode node = new TransactionNode(transaction);

		// Generate a new loose node
		node.setNavigationTolerance(NavigationTolerance.LOOSE);
		// A loose leaf parent that gains its first child is widened to WIDE, and the new child
		// starts out LOOSE.
		if (parent != null && parent.getChildren().size() == 0 && 
				parent.getNavigationTolerance() == NavigationTolerance.LOOSE) {
			parent.setNavigationTolerance(NavigationTolerance.WIDE);
		}

		// Link the node and the transaction
		node.setParentTransaction(parent);
		transaction.setParentTransaction(node);
		
		return node;
	}
}

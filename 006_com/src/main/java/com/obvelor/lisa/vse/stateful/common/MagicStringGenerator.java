package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.vse.common.MagicStringGeneratorConstants;
import com.obvelor.lisa.vse.stateful.common.magic.MagicStringResponseProcessorFactory;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.sieditor.TransactionProxy;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for creating, updating, and deleting magic strings.
 *
 */
public class MagicStringGenerator {

    // Read from system properties
    private static final boolean defaultMagicStringXmlTags = Boolean.getBoolean("lisa.magic.string.xml.tags");
    // Should we pretty print XML responses for the GUI display?
    private static final boolean defaultPrettyPrintXmlResponses = Boolean
            .getBoolean("lisa.vse.response.xml.prettyprint");

    private static final Logger logger = LoggerFactory.getLogger(MagicStringGenerator.class.getName());
    // instance can be replaced for testing
    private static MagicStringGenerator instance;

    /**
     * Package-private hook so that tests can install their own generator before the first call to
     * getInstance.
     */
    static void setTestingInstance(final MagicStringGenerator _instance) {
        instance = _instance;
    }

    /**
     * Synchronized so that the lazy creation from system properties happens at most once.
     */
    private static synchronized MagicStringGenerator getInstance() {
        // no double checked locking.
        if (instance == null) {
            // Throws NumberFormatException if the property is not an integer.
            final int minLength = Integer.valueOf(System
                    .getProperty("lisa.magic.string.min.length", "1"));
            final String exclusionString = System.getProperty(
                    "lisa.magic.string.exclusion", "");
            final String wordBoundaryType = System.getProperty(
                    "lisa.magic.string.word.boundary.type", "none")
                    .toLowerCase();
            instance = new MagicStringGenerator(minLength, exclusionString,
                    wordBoundaryType);
        }
        return instance;
    }

    private MagicStringResponseProcessorFactory processorFactory;

    public MagicStringGenerator(final int minLength,
                                final String exclusionString, final String wordBoundary) {
        final String myWordBoundary;
        // Any unrecognised boundary value, including upper case passed to the public constructor,
        // falls back to "none".
        if (!("none".equals(wordBoundary) || "start".equals(wordBoundary)
                || "end".equals(wordBoundary) || "both".equals(wordBoundary))) {
            myWordBoundary = "none";
        } else {
            // boundary is one of the four allowed values
            myWordBoundary = wordBoundary;
        }

        final List<String> magicStringExclusionList = new LinkedList<>();
        // use comma or space as delimiters
        final StringTokenizer tokenizer = new StringTokenizer(exclusionString,
                ", ", false);
        while (tokenizer.hasMoreTokens()) {
            magicStringExclusionList.add(tokenizer.nextToken());
        }

        this.processorFactory = new MagicStringResponseProcessorFactory(minLength, magicStringExclusionList, myWordBoundary,
                defaultMagicStringXmlTags,
                defaultPrettyPrintXmlResponses);
    }

    /**
     * Creates magic strings for the given transaction and its ancestors.
     *
     * @param transaction The transaction whose request arguments are checked for values.
     *                    The transaction will also be used for the replacement responses.
     */
    public static void createMagicStrings(final Transaction transaction) {
        getInstance().createMagicStringsInternal(transaction);
    }

    private void createMagicStringsInternal(final Transaction transaction) {
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "We're in createMagicStrings(Transaction transaction, Transaction parent) for transaction={}",
                    transaction);
        }
        // The list is captured before processing, and ancestor matching is applied to this same
        // list.
        final List<Response> responses = transaction.getResponses();

        // Create magic strings based on the transaction itself
        this.processorFactory.getNew().with(transaction).process();

        // Get magic string information from ancestor transactions
        this.createMagicStringsFromAncestors(transaction, responses);

        if (logger.isDebugEnabled()) {
            logger.debug("New Request: {}", transaction.getRequest().getArguments().toArgumentString());
            final XStream xstream = new XStream();
            logger.debug("New Responses: {}", xstream.toXML(transaction.getResponses()));
        }

    }

    /**
     * Creates magic strings for the first transaction and then replaces any matches in subsequent ones
     *
     * @param iterator The iterator to the ordered list of transaction to create/replace magic strings
     *                 in
     */
    public static void createMagicStrings(final Iterator<Transaction> iterator) {
        getInstance().createMagicStringsInternal(iterator);
    }

    private void createMagicStringsInternal(final Iterator<Transaction> iterator) {
        if (logger.isDebugEnabled()) {
            logger.debug("We're in createMagicStrings(Iterator<Transaction> iterator){}",
                    iterator);
        }

        if ((iterator == null) || !iterator.hasNext()) {
            return;
        }

        // Put the transactions into a list so they can be accessed out of order
        final ArrayList<Transaction> transList = this.getListFromIterator(iterator);
        // The first transaction is the target, and every later one contributes magic strings to
        // its responses using ancestor naming.
        Transaction currentTrans = transList.get(0);

        // Create magic strings for the first one
        this.processorFactory.getNew().with(currentTrans).process();

        // Now, using successive transactions, update the first one
        for (int j = 1; j < transList.size(); j++) {
            final Transaction fromTrans = transList.get(j);
            this.processorFactory.getNew().with(fromTrans).usingAncestorNaming()
                    .process(currentTrans.getResponses());
        }

    }

    /**
     * Create or update magic strings for a transaction when a request argument
     * changes. For example, the value for a query parameter changes from
     * "value1" to "value2". You do <b>NOT</b> need to call this routine for
     * transactions that are being created the first time or arguments that are
     * not changing.
     *
     * @param proxy    The transaction proxy whose request arguments will be used to
     *                 update the magic strings.
     * @param argument The request argument that was changed, deleted, or added.
     */
    public static void updateMagicStringsFromRequestArgument(
            final TransactionProxy proxy, final Parameter argument) {
        getInstance().updateMagicStringsFromRequestArgumentInternal(proxy, argument);
    }

    private void updateMagicStringsFromRequestArgumentInternal(
            final TransactionProxy proxy, final Parameter argument) {
        final Transaction transaction = proxy.getTransaction();
        updateMagicStringsFromRequestArgumentInternal(transaction, argument);
    }

    /**
     * Variation of the method above, but operates directly on Transaction
     * instead of TransactionProxy.
     *
     * @param transaction Transaction whose request arguments will be used to
     *                    update the magic strings.
     * @param argument    The request argument that was changed, deleted, or added.
     */
    public static void updateMagicStringsFromRequestArgument(
            final Transaction transaction, final Parameter argument) {
        getInstance().updateMagicStringsFromRequestArgumentInternal(transaction, argument);
    }

    private void updateMagicStringsFromRequestArgumentInternal(
            final Transaction transaction, final Parameter argument) {


        // If the type of the parameter is now a magic string type, replace the value
        // in the responses
        if (ArgumentType.getType(argument).isMagicString()) {
            this.processorFactory.getNew().with(transaction).forArgument(argument).process();

            if (transaction instanceof TransactionNode) {
                this.addMagicStringsInChildren((TransactionNode) transaction, argument);
            }
        } else {
            // Not a magic string type, so replace existing magic strings with the argument value
            this.deleteMagicStringsInTransaction(transaction, argument, false);

            if (transaction instanceof TransactionNode) {
                // Check the children too
                this.deleteMagicStringsFromChildren((TransactionNode) transaction, argument);
            }
        }


    }


    /**
     * Create magic strings based on the transaction's ancestors.
     *
     * @param transaction    The transaction whose ancestors are used
     * @param responsesForMS The <code>Response</code> list in which magic strings are created
     */
    private void createMagicStringsFromAncestors(final Transaction transaction,
                                                 final List<Response> responsesForMS) {

        final Transaction parent = transaction.getParent();

        if (parent == null) {
            return; // No parent to check, so we're done
        }

        // Walks up one parent at a time until the root, so every ancestor contributes to the same
        // responses.
        this.processorFactory.getNew().with(parent).usingAncestorNaming().process(responsesForMS);

        this.createMagicStringsFromAncestors(parent, responsesForMS);
    }

    /**
     * Returns a list of transactions from an iterator object
     *
     * @return The list of transactions extracted from the iterator
     */
    private ArrayList<Transaction> getListFromIterator(final Iterator<Transaction> iterator) {
        final ArrayList<Transaction> transList = new ArrayList<>();

        while (iterator.hasNext()) {
            transList.add(iterator.next());
        }

        return transList;
    }

    /**
     * This method recurses down the tree of a given node and adds magic strings for any argument sync'ing
     * argument values.
     *
     * @param node The transaction node that needs to have itself and all children check for magic strings
     * @param argument
     */
    private void addMagicStringsInChildren(final TransactionNode node, final Parameter argument) {

        for (int loop = 0; loop < node.getChildren().size(); loop++) {
            // This cast assumes every child is a TransactionNode.
            final TransactionNode child = node.getChildren().get(loop);
            this.processorFactory.getNew().with(child).forArgument(argument).usingAncestorNaming().process();

            // Check the children of this child, if it has any
            this.addMagicStringsInChildren(child, argument);
        }
    }

    /**
     * This method recurses down the tree of a given node and deletes magic strings for any argument sync'ing
     * argument values.
     *
     * @param node The transaction node that needs to have itself and all children check for magic strings
     * @param argument
     */
    private void deleteMagicStringsFromChildren(final TransactionNode node, final Parameter argument) {

        for (int loop = 0; loop < node.getChildren().size(); loop++) {
            final TransactionNode child = node.getChildren().get(loop);
            this.deleteMagicStringsInTransaction(child, argument, true);

            // Now check the children of this child, if it has any
            this.deleteMagicStringsFromChildren(child, argument);
        }

    }

    /**
     * Replace the magic string in the responses with the argument value.
     * EG. replace All the occurrences of
     * <pre>{{=magic_string;/* comment *&#47;
     * }}</pre>
     * with the <code>Parameter</code>.getValue();
     *
     * @param transaction The transaction to replace the magic strings in.
     * @param argument    The Parameter with the value to use when replacing the magic string.
     * @param isAncestor  From an ancestor transaction? If true, search for the argument type's
     *                    session name, otherwise for the property name of the argument's key
     * @return true if the magic string existed in the responses and was
     * replaced by the argument value; false otherwise.
     */
    @SuppressWarnings("boxing")
    private boolean deleteMagicStringsInTransaction(final Transaction transaction,
                                                    final Parameter argument, final boolean isAncestor) {

        boolean changed = false;
        // Go through all responses and replace the magic string with the new value
        final List<Response> responses = transaction.getResponses();

        if (responses != null) {
            final String startSearch;
            // For the transaction itself, the search uses the key-based property name. For
            // descendants it uses only the type's session name, and it returns early when that
            // name is null.
            if (!isAncestor) {
                // From this transaction, so search for all of the magic strings
                // regardless of type changes
                startSearch = "{{=" + MagicStringGeneratorConstants.toLISAPropertyName(argument.getKey(), true) + ";";
            } else {

                // From an ancestor, so only search for a particular type
                // e.g. only header magic strings
                if (ArgumentType.getType(argument).getNameInSession() == null) {
                    return false;
                }
                startSearch = "{{=" + ArgumentType.getType(argument).getNameInSession() + ";";
            }

            for (Response response : responses) {
                // Binary or empty bodies are skipped, and setBody is still called on every other
                // response even when nothing was replaced.
                if (response.isBinary() || StrUtil.isEmpty(response.getBodyAsString())) {
                    // Nothing to do on binary or empty responses
                    continue;
                }

                final StringBuilder strB = new StringBuilder(
                        response.getBodyAsString());
                int start;
                // The description is enclosed by /* */.
                // Find the beginning and end of the magic string and replace
                // everything with the new value
                while ((start = strB.indexOf(startSearch)) != -1) {
                    final int commentStartIndex = start + startSearch.length() + "/*".length();
                    final int commentEndIndex = strB.indexOf("*/}}", commentStartIndex);
                    final String commentStr = strB.substring(commentStartIndex, commentEndIndex);

                    logger.debug("Comment in response = {}", commentStr);

                    // The plus 2 covers the length of "}}", so the replaced range includes the
                    // closing braces.
                    final int end = strB.indexOf("}}", start) + 2;
                    logger.debug("start index={}, end index={}", start, end);
                    changed = true;
                    strB.replace(start, end, argument.getValue());
                }

                // Set the updated body for the response
                response.setBody(strB.toString());

            }

        }

        return changed;

    }

}

/*
 * Checks an in-memory ServiceImage for structural errors and gathers statistics, collecting both
 * into a ServiceImageSummary instead of throwing. validate creates a fresh summary in the shared
 * summary field. It then checks the image's own name, dates and unknown-request responses, walks
 * each conversation from its starter through specifics and children, and finally checks each
 * stateless transaction, with every check adding messages or posting metrics to that one summary.
 * validateTransaction recurses over the tree and hands each transaction to validateRequest and
 * validateResponses. The static main and validateServiceImage first read an image from a source
 * string, then validate it.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.text.StringGenerator;

import java.util.Date;
import java.util.List;

/**
 * Loads and validates a Service Image context file. The validator
 * can be run programatically or via the main method.
 */

public final class ServiceImageValidator
{
    private ServiceImage serviceImage;
    /**
     * Replaced at the start of each validate call; the private check methods all write into it, so
     * they may only run after validate has assigned it.
     */
    private transient ServiceImageSummary summary;

    public ServiceImageValidator(ServiceImage serviceImage)
    {
        // A null image is rejected here, so the check methods can call the image's getters without
        // testing it first.
        if (serviceImage == null)
        {
            throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.0")); //$NON-NLS-1$
        }
        this.serviceImage = serviceImage;
    }

    public ServiceImageSummary validate()
    {
        // Calling validate again discards the earlier summary and checks the image from scratch,
        // so each returned summary reflects exactly one full pass.
        summary = new ServiceImageSummary();
        validateTrafficObject();
        validateConversations();
        validateStatelessTransactions();
        return summary;
    }

    private void validateTrafficObject()
    {
        // check name and dates
        Date created = serviceImage.getCreated();
        Date lastModified = serviceImage.getLastModified();
        // Name, created and lastModified each report their own error when null. The ordering check
        // below runs only when both dates exist, so a missing date yields one error, not two. A
        // lastModified equal to created passes, since Date.before is strict.
        if (serviceImage.getName() == null)
        {
            summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.1")); //$NON-NLS-1$
        }
        if (created == null)
        {
            summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.2")); //$NON-NLS-1$
        }
        if (lastModified == null)
        {
            summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.3")); //$NON-NLS-1$
        }
        if (created != null && lastModified != null)
        {
            if (lastModified.before(created))
            {
                summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.4")); //$NON-NLS-1$
            }
        }

        // Passing a null transaction tells validateResponse that a missing response is acceptable
        // here; such a response still posts a body size of 0.
        validateResponse(null, serviceImage.getUnknownConversationalRequestResponse());
        validateResponse(null, serviceImage.getUnknownStatelessRequestResponse());

    }

    private void validateConversations()
    {
        List<Conversation> convList = serviceImage.getConversations();
        // A null list is one error; an empty list passes with nothing checked.
        if (convList == null)
        {
            summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.5")); //$NON-NLS-1$
        }
        else
        {
            for (Conversation c : convList)
            {
                Conversation.Type type = c.getType();
                String tokenPattern = c.getTokenPattern();
                TransactionNode starter = c.getStarter();
                // The type checks form one chain: a null type skips the token checks, an INSTANCE
                // conversation must have no token pattern, and a TOKEN conversation needs a
                // pattern that StringGenerator accepts. The starter check below runs whatever the
                // type result was.
                if (type == null)
                {
                    summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.6", c)); //$NON-NLS-1$
                }
                else
                if (type == Conversation.Type.INSTANCE && tokenPattern != null)
                {
                    summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.7", c)); //$NON-NLS-1$
                }
                else
                if (type == Conversation.Type.TOKEN)
                {
                    if (tokenPattern == null)
                    {
                        summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.8", c)); //$NON-NLS-1$
                    }
                    else
                    if (!StringGenerator.isValidPattern(tokenPattern))
                    {
                        summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.9", tokenPattern, c)); //$NON-NLS-1$
                    }
                }
                if (starter == null)
                {
                    summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.10", c)); //$NON-NLS-1$
                }
                else
                {
                    // The starter begins at depth 1 in conversational mode and must be a
                    // TransactionNode, which also requires a navigation tolerance and an owning
                    // conversation.
                    validateTransaction(starter, true, true, 1);
                }
            }
        }
    }

    private void validateStatelessTransactions()
    {
        List<TransactionNode> stlesList = serviceImage.getStatelessTransactions();
        for (TransactionNode tn : stlesList)
        {
            // Stateless transactions begin at depth 0 in non-conversational mode, where a node
            // must have no navigation tolerance, no conversation and no children.
            validateTransaction(tn, true, false, 0);
        }
    }

    /**
     * requireNode says whether t must be a TransactionNode (starters, children and stateless
     * entries) or must not be one (specifics); convTrans selects the conversational rules; depth
     * is the node's level in its conversation and feeds only the depth metric.
     */
    private void validateTransaction(Transaction t, boolean requireNode, boolean convTrans, int depth)
    {
        TransactionNode tn = null;
        if (t instanceof TransactionNode)
        {
            tn = (TransactionNode)t;
        }
        if (tn != null)
        {
            // Each node posts its count of specifics, zero included, so the metric covers every
            // node visited.
            summary.getSpecificsPerNodeMetric().post(tn.getSpecifics().size());
        }
        if ((requireNode && tn == null) || (!requireNode && tn != null))
        {
            summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.11", requireNode, t)); //$NON-NLS-1$
        }
        if (tn != null && convTrans && tn.getNavigationTolerance() == null)
        {
            summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.12", t)); //$NON-NLS-1$
        }
        if (tn != null && !convTrans && tn.getNavigationTolerance() != null)
        {
            summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.13", t)); //$NON-NLS-1$
        }
        TransactionNode parent = t.getParent();
        // A transaction that is not a node, such as a specific, must point at a parent node.
        if (tn == null && parent == null)
        {
            summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.14", t)); //$NON-NLS-1$
        }
        if (tn != null)
        {
            // Only leaf nodes record depth, so the metric describes path lengths. For a starter at
            // depth 1 with one leaf child, the starter posts nothing and the child posts 2.
            if (convTrans && tn.getChildren().size() == 0)
            {
                summary.getConversationalDepthMetric().post(depth);
            }
            // Specifics are validated before depth is incremented below, so they share their
            // node's depth, while children receive depth plus one.
            for (Transaction spec : tn.getSpecifics())
            {
                validateTransaction(spec, false, convTrans, depth);
            }
        }
        if (convTrans)
        {
            depth++;
            if (tn != null && tn.getConversation() == null)
            {
                summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.15", t)); //$NON-NLS-1$
            }
        }
        else
        if (tn != null)
        {
            if (tn.getConversation() != null)
            {
                summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.16", t)); //$NON-NLS-1$
            }
            if (tn.getChildren().size() != 0)
            {
                summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.17", t)); //$NON-NLS-1$
            }
        }
        // Children are followed only from transactions that were required to be nodes, so a
        // specific that is itself a node is not descended into.
        if (requireNode && tn != null)
        {
            for (TransactionNode tnc : tn.getChildren())
            {
                validateTransaction(tnc, true, convTrans, depth);
            }
        }

        // These checks run after the subtree has been visited, so request and response errors for
        // a node appear after those of its descendants.
        validateRequest(t, requireNode);
        validateResponses(t);
    }
    private void  validateRequest(Transaction t, boolean isConversational)
    {
        // Each missing part of a request is its own error, so one request can add several
        // messages; a null request adds one error and skips the rest.
        Request r = t.getRequest();
        if (r == null)
        {
            summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.18", t)); //$NON-NLS-1$
        }
        else
        {
            ParameterList pl = r.getArguments();
            if (r.getOperation() == null)
            {
                summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.19", r)); //$NON-NLS-1$
            }
            if (r.getAttributes() == null)
            {
                summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.20", r)); //$NON-NLS-1$
            }
            if (r.getMetaData() == null)
            {
                summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.21", r)); //$NON-NLS-1$
            }
            if (pl == null)
            {
                summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.22", r)); //$NON-NLS-1$
            }
            else
            {
                for (Parameter p : pl)
                {
                    // A parameter with no type passes; only a type of some class other than
                    // ArgumentType is reported.
                    if (p.getType() != null && !(p.getType() instanceof ArgumentType))
                    {
                        summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.23", p, r)); //$NON-NLS-1$
                    }
                }
            }
            // A null tolerance is reported on its own, and the EXACT test is reached only when a
            // tolerance is present.
            if (r.getMatchTolerance() == null)
            {
                summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.24", r)); //$NON-NLS-1$
            }
            else
            if (isConversational && r.getMatchTolerance() == MatchTolerance.EXACT)
            {
                summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.25", r)); //$NON-NLS-1$
            }
        }
    }

    private void validateResponses(Transaction t)
    {
        List<Response> rList = t.getResponses();
        if (rList == null)
        {
            summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.26", t)); //$NON-NLS-1$
        }
        else
        {
            // An empty list gives one error and the loop then runs zero times, while a null list
            // skips the loop entirely.
            if (rList.size() == 0)
            {
                summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.27", t)); //$NON-NLS-1$
            }
            for (Response r : rList)
            {
                validateResponse(t, r);
            }
        }
    }

    private void  validateResponse(Transaction t, Response r)
    {
        // A null response is an error only inside a transaction's list; with a null transaction it
        // falls through and posts size 0. When the error branch is taken, no size is posted.
        if (t != null && r == null)
        {
            summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.28", t)); //$NON-NLS-1$
        }
        else
        {
            int size = 0;
            if (r != null)
            {
                if (r.getMetaData() == null)
                {
                    summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.29", r)); //$NON-NLS-1$
                }
                // Binary bodies are measured in bytes and text bodies in characters; a null body
                // counts as 0.
                if (r.isBinary())
                {
                    try
                    {
                        byte[] data = r.getBodyBytes();
                        size = data == null ? 0 : data.length;
                    }
                    catch (Throwable e)
                    {
                        // A failure reading the binary body is recorded as an error and leaves
                        // size at 0, so the metric still gets a value and validation continues.
                        summary.addError(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.30", r)); //$NON-NLS-1$
                    }
                }
                else
                {
                    String text = r.getBodyText();
                    size = text == null ? 0 : text.length();
                }
            }
            summary.getResponseBodySizeMetric().post(size);
        }
    }


    /**
     * Main entry point for running the validator.
     */

    public static void main(String[] args)
    {
        // The environment and banner are set up before the arguments are checked, so they appear
        // even when only the usage message is printed.
        new Environment(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.31"), 6); //$NON-NLS-1$
        Environment.banner(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.32")); //$NON-NLS-1$
        try
        {
            if (args.length == 0)
            {
                throw new IllegalArgumentException();
            }
            // The flag is lower-cased, so -VSI and -vsi both select image validation.
            String flag = args[0].toLowerCase();
            if ("-vsi".equals(flag)) //$NON-NLS-1$
            {
                doValidateImage(args);
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }
        catch (IllegalArgumentException iae)
        {
            // An IllegalArgumentException without a message means bad arguments and prints a fixed
            // resource message; one with a message, possibly raised while reading or validating,
            // prints that message instead. Any other failure prints a stack trace.
            if (iae.getMessage() == null)
            {
                System.out.println(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.34")); //$NON-NLS-1$
            }
            else
            {
                System.out.println(iae.getMessage());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private static void doValidateImage(String[] args)
    {
        // Exactly two arguments, the flag and the image source, are accepted; any other count
        // throws a message-less exception that main turns into its fixed message.
        if (args.length == 2)
        {
            ServiceImageSummary summary = validateServiceImage(args[1]);
            List<String> errorList = summary.getErrors();
            System.out.println(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.35", summary.getSpecificsPerNodeMetric())); //$NON-NLS-1$
            System.out.println(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.36", summary.getConversationalDepthMetric())); //$NON-NLS-1$
            System.out.println(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.37", summary.getResponseBodySizeMetric())); //$NON-NLS-1$
            // The three metrics print on every run, while the error heading and list appear only
            // when at least one error was found.
            if (errorList.size() > 0)
            {
                System.out.println();
                System.out.println(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImageValidator.str.38")); //$NON-NLS-1$
                System.out.println("----------------------------"); //$NON-NLS-1$
                for (String error : errorList)
                {
                    System.out.println(error);
                }
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Parses and validates the service image. A validation summary is returned.
     *
     * @param vsiSource the service image source. This parameter is passed to
     * ServiceImageContext.readServiceImage.
     * @return a serviceImageSummary object for further processing of the
     * summary info.
     */

    public static ServiceImageSummary validateServiceImage(String vsiSource)
    {
        ServiceImage serviceImage = ServiceImageContext.readServiceImage(vsiSource);
        // If reading yields null, this constructor throws a NullPointerException instead of a
        // summary being returned.
        ServiceImageValidator validator = new ServiceImageValidator(serviceImage);
        return validator.validate();
    }
}

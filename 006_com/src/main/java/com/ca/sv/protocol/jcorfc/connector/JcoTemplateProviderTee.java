/*
 * Wraps another JcoTemplateProvider so that each template it hands out is also recorded. A lookup
 * goes to the delegate; a null result becomes a VseRfcConnectorException, and a found template is
 * turned into a transaction by JcoTemplateToTransaction.format and passed to the
 * TransactionProcessor before it is returned. Instances come from the nested Builder, which takes
 * the delegate and the processor in either order before build is called.
 */
package com.ca.sv.protocol.jcorfc.connector;

import com.google.common.base.Preconditions;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class
    JcoTemplateProviderTee
    implements JcoTemplateProvider
{
    @NonNls
    public static final String copyrightNotice =
        "Copyright 2013 Example Vendor.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger
        (JcoTemplateProviderTee.class);

    private final JcoTemplateProvider delegate;
    private final TransactionProcessor processor;

    protected
        JcoTemplateProviderTee
        (JcoTemplateProvider delegate_param, TransactionProcessor processor_param)
    { delegate = delegate_param; processor = processor_param; }

    @Override
    public
        JCoFunctionTemplate
        getFunctionTemplate
        (String functionName)
        throws JCoException
    {
        JCoFunctionTemplate template =
            delegate.getFunctionTemplate(functionName);

        // A null template counts as a failed registration: it is logged and thrown as an unchecked
        // exception, so nothing is published for it.
        if (template == null) {
            log.error("Registering function {} failed", functionName);
            throw new VseRfcConnectorException(ModuleVSE.resources.get
                ("com.ca.sv.protocol.jcorfc.invalidfunction"));
        }

        // Publishing comes before the return, so an exception from the processor propagates and
        // the caller never receives the template.
        processor.processTransaction(JcoTemplateToTransaction.format(template));

        return template;
    }

    public static class Builder {
        private JcoTemplateProvider delegate;
        private TransactionProcessor processor;

        public Builder() { delegate = null; processor = null; }

        public
            Builder
            getTemplatesFrom
            (JcoTemplateProvider delegate_param)
        { delegate = Preconditions.checkNotNull(delegate_param); return this; }

        public
            Builder
            publishTemplatesAsTransactionsTo
            (TransactionProcessor processor_param)
        { processor = Preconditions.checkNotNull(processor_param); return this; }

        public
            JcoTemplateProviderTee
            build
            ()
        { return new JcoTemplateProviderTee(delegate, processor); }
    }
}

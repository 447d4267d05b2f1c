/*
 * Converts JCo function templates to and from recorded transactions so they can be kept in a
 * service image and read back. format builds a request with operation GET_TEMPLATE and the
 * function name as its argument, plus a response whose body is the template as XML. isATemplate
 * recognizes such transactions by the operation alone, and parse rebuilds a template from the
 * first response body. isATemplate and parse return false or null when the transaction, request or
 * responses are missing.
 */
package com.ca.sv.protocol.jcorfc.connector;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.sap.conn.jco.JCoFunctionTemplate;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoTemplateToTransaction {

    @NonNls
    public static final String copyrightNotice =
        "Copyright 2013 Example Vendor.  All rights reserved";

    private static final Logger log =
        LoggerFactory.getLogger(JcoTemplateToTransaction.class);

    @NonNls
    public static final String GET_TEMPLATE = "GET TEMPLATE";
    public static final String FUNCTION_PARAM_NAME = "function";

    public
        static
        Transaction
        format
        (JCoFunctionTemplate template)
    {
        Request req = new Request();
        req.setOperation(GET_TEMPLATE);
        req.getArguments().put(FUNCTION_PARAM_NAME, template.getName());

        Response response = new Response();
        response.setBody(Streamer.toXML(template));

        Transaction result = Transaction.promote(req, response);

        // The guard skips serializing the whole transaction to JSON when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug
                ("Converted template {} into result {}",
                 template.toString(),
                 result.toJSONString());
        }

        return result;
    }

    public
        static
        boolean
        isATemplate
        (Transaction transaction)
    {
        if (transaction == null) { return false; }

        Request r = transaction.getRequest();

        if (r == null) { return false; }

        // Only the operation is compared, so any request whose operation equals GET_TEMPLATE
        // counts, whatever its arguments.
        return GET_TEMPLATE.equals(r.getOperation());
    }

    public
        static
        JCoFunctionTemplate
        parse
        (Transaction transaction)
    {
        if (transaction == null) { return null; }

        List<Response> responses = transaction.getResponses();

        if ((responses == null) || responses.isEmpty()) { return null; }

        // Only the first response is used; any further responses are ignored.
        Response response = transaction.getResponses().get(0);

        if (response == null) { return null; }

        // The body string goes through TestExec.parseWithoutState before deserialization, and the
        // cast throws ClassCastException if the XML holds some other type.
        JCoFunctionTemplate result = (JCoFunctionTemplate) Streamer.fromXML
            (TestExec.parseWithoutState(response.getBodyAsString()));

        if (log.isDebugEnabled()) {
            log.debug
                ("Converted transaction {} into template {}",
                 transaction.toJSONString(),
                 String.valueOf(result));
        }

        return result;
    }
}

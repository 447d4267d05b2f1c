/*
 * Builds ODP responses for virtual service requests. One of three synchronized setters first
 * builds a single shared Responder: from a service image's transactions, from an interaction
 * library, or from a cluster list. Matching settings come from "com.ca.sv.opaque" environment
 * properties, optionally overridden by an ODP transport configuration. generateOpaqueResponses
 * converts each request to a bilby Message, asks the responder, and converts the answers back. If
 * the responder gives no answer, it sends a fixed default response instead.
 */
package com.ca.sv.opaque;

import com.ca.calabs.bilby.InteractionLibrary;
import com.ca.calabs.bilby.MatchingNode;
import com.ca.calabs.bilby.Message;
import com.ca.calabs.bilby.RecordingAnalyser;
import com.ca.calabs.bilby.Responder;
import com.ca.calabs.bilby.Transformation;
import com.ca.calabs.bilby.cluster.ClusterList;
import com.ca.calabs.bilby.factory.BilbyParams;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpaqueResponseGenerator implements OPP {

    private static final Logger log = LoggerFactory.getLogger(OpaqueResponseGenerator.class);

    /**
     * Stays null until one of the setters runs; each setter call replaces it completely.
     */
    private Responder responder;

    @Override
    public synchronized void setTransactionLibrary(ServiceImage vsi) {
        // Falls back to BilbyConverter.getTrans when the image has no stateless transactions,
        // whether the list is null or empty.
        List<TransactionNode> tns = vsi.getStatelessTransactions();
        if (tns == null || tns.size() == 0) {
            tns = BilbyConverter.getTrans(vsi);
        }

        InteractionLibrary ilib = BilbyConverter.extractPayloads(tns);
        BilbyParams bParams = getBilbyParamsUsingLisaProperties();
        // Both whole-library setters turn clustering off and match against every recorded payload.
        bParams.setDoCluster(false);
        List<MatchingNode> nodes = RecordingAnalyser.createWholeLibraryMatchers(ilib, bParams.getMatchingDistanceF());
        Transformation trans = bParams.getTransformation();
        responder = RecordingAnalyser.createResponder(nodes, trans);
    }

    @Override
    public synchronized void setInteractionLibrary(InteractionLibrary ilib, ODPTransportProtocolConfiguration opaqueParams) {
        // Unlike setTransactionLibrary, property values here are overridden by the ODP
        // configuration settings.
        BilbyParams bParams = getOdpParams(opaqueParams);
        bParams.setDoCluster(false);
        List<MatchingNode> nodes = RecordingAnalyser.createWholeLibraryMatchers(ilib, bParams.getMatchingDistanceF());
        Transformation trans = bParams.getTransformation();
        responder = RecordingAnalyser.createResponder(nodes, trans);
    }

    @Override
    public synchronized void setClusterList(ClusterList clusterList, ODPTransportProtocolConfiguration opaqueParams) {
        BilbyParams bParams = getOdpParams(opaqueParams);
        // The cluster path builds matchers from the cluster list using the params' cluster
        // settings instead of the matching distance.
        List<MatchingNode> matchers = RecordingAnalyser.createClusterMatchers(clusterList, bParams.getClusterParams());
        Transformation trans = bParams.getTransformation();
        responder = RecordingAnalyser.createResponder(matchers, trans);
    }

    @Override
    public List<TransientResponse> generateOpaqueResponses(TestExec testExec, Request request, TrackedResponse trackedResponse) {

        // Stays null and is returned as null when no setter has run yet; the request is still
        // converted to a Message first.
        List<TransientResponse> lisarps = null;
        
        Message bilbyrq = BilbyConverter.lisaRqToBilby(request);
        List<Message> bilbyrps = null;

        if (responder != null) {

            try {
                // Any Throwable from the responder is logged with its stack trace, and the request
                // falls through to the default response.
                bilbyrps = responder.generateResponse(bilbyrq);
            } catch (Throwable th) {
                log.error("There was an error finding response with ODP responder", th);
            }

            // A null or empty result, including one left null by a caught Throwable, produces a
            // single default response rather than an empty list.
            if (bilbyrps != null && bilbyrps.size() > 0) {
                lisarps = BilbyConverter.bilbyRspsToLisa(bilbyrps);
            } else {//A Valid message has to be sent back to the client
                lisarps = new ArrayList<>();
                Response defaultResponse =  new Response();
                // getBytes() with no argument encodes with the platform default charset.
                defaultResponse.setBody("No Response found for this Request".getBytes());
                lisarps.add(new TransientResponse(defaultResponse));
            }
        }

        return lisarps;
    }

    private static BilbyParams getOdpParams(ODPTransportProtocolConfiguration opaqueParams) {
        //merge properties of both Lisa and Opaque Tab
        BilbyParams params = getBilbyParamsUsingLisaProperties();
        // These eight settings are set after the property-based params are built, so the
        // configuration values take precedence over any matching properties.
        params.setIsFixed(opaqueParams.getUseFixedWidth());
        params.setIsBinary(opaqueParams.getIsBinaryTransactions());
        params.setEntropyScaling(opaqueParams.getScalingLevel());
        params.setUseMagicStrings(opaqueParams.getUseMagicStrings());
        params.setMagicStringDelimiters(opaqueParams.getMagicStringDelimiter().toCharArray());
        params.setMagicStringMinLength(opaqueParams.getMagicStringMinLength());
        params.setMagicStringPaddingChars(opaqueParams.getMagicStringPaddingChar().toCharArray());
        params.setMatchOnSpecificTransactions(opaqueParams.getMatchOnSpecificTransactions());

        return params;
    }

    private static BilbyParams getBilbyParamsUsingLisaProperties() {
        // Copies the environment entries whose keys start with "com.ca.sv.opaque" into a new
        // Properties object that BilbyParams reads its settings from.
        Properties opaqueProps = new Properties();
        opaqueProps.putAll(Environment.propsStartingWith("com.ca.sv.opaque"));
        return new BilbyParams(opaqueProps);
    }
}

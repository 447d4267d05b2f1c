/*
 * Declares a generator of opaque responses. It takes an interaction library, a transaction library
 * and a cluster list, and returns a list of responses for each request and tracked response.
 */
package com.ca.sv.opaque;

import com.ca.calabs.bilby.InteractionLibrary;
import com.ca.calabs.bilby.cluster.ClusterList;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.util.List;

/**
 * Provides opaque payload generation based on the available transaction library,
 * interactions and clusters.
 */
public interface OPP {

  /**
   * The interaction and cluster setters also receive the ODP configuration, which the transaction
   * setter does not.
   */
  public void setInteractionLibrary(InteractionLibrary interactions, ODPTransportProtocolConfiguration config);
  public void setTransactionLibrary(final ServiceImage transactionLibrary);
  public void setClusterList(final ClusterList clusterList, final ODPTransportProtocolConfiguration config);

  public List<TransientResponse> generateOpaqueResponses(final TestExec testExec, final Request request, final TrackedResponse response);

}

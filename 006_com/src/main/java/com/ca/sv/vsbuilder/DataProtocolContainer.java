package com.ca.sv.vsbuilder;

import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;

import java.util.List;

/**
 * Defines a contract for containing DataProtocols.
 */
public interface DataProtocolContainer {

  /**
   * Adds the given DataProtocol to the container.
   * @param forRequest If true, add the DP in a place that's suitable for requests.  Otherwise,
   *                   add it in a place that's suitable for responses.
   */
  void addDataProtocol(final DataProtocol dataProtocol, final boolean forRequest);

  /**
   * Returns all contained DataProtocols, optionally restricting on the DataProtocol type (request Vs response).
   * @param forRequest If true, return only the data protocols that should be used to parse request elements.
   *                   If false, return all data protocols that parse response elements.
   */
  List<DataProtocol> getDataProtocols(boolean forRequest);
}

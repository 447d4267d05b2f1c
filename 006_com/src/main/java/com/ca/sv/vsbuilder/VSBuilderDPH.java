/*
 * Wraps a VSBuilderDataProtocol together with its transport, a protocol ID and a flag saying
 * whether it parses requests or responses. The flag is checked by isForRequest against the DPHInfo
 * found by the wrapped protocol's type ID. getJSONConfig writes the flag back under "forRequest",
 * so its output can be fed to update or initFromJSON again. Other configuration calls go straight
 * to the wrapped protocol.
 */
package com.ca.sv.vsbuilder;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.remote.VSProtocolJSON;
import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;
import com.obvelor.lisa.vse.extensions.VseExtensionMetaData;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.util.GUID;

import java.io.IOException;

/**
 * A holder class for associating a DataProtocol config with the associated transport and protocol ID.
 */
class VSBuilderDPH implements VSBuilderDataProtocol {
  /**
   * JSON key for the request/response side; read by isForRequest and written by getJSONConfig.
   */
  private static final String FOR_REQUEST = "forRequest";
  private VSBuilderDataProtocol dataProtocol;
  private boolean forRequest;

  private String protocolId;
  private VSBuilderTransport transportProtocol;

  /**
   * Builds the wrapped protocol from the JSON, then works out its side from the same JSON plus the
   * metadata for its type; the protocol ID is taken from dpConfig.
   */
  public static VSBuilderDPH getInstance(final VSBuilderTransport transportProtocol,
                                        final VSProtocolJSON dpConfig) throws IOException {
    final VSBuilderDataProtocol dp = VSBuilderDataProtocol.getFor(dpConfig.getJSON());

    final DPHInfo dpi =
        VseExtensionMetaData.findDPHById(dp.getTypeId());
    final boolean forRequest = isForRequest(dpConfig.getJSON(), dpi);

    return new VSBuilderDPH(transportProtocol, dp, dpConfig.getProtocolId(), forRequest);
  }

  /**
   * The caller fixes the side here with no metadata check, and a fresh GUID becomes the protocol
   * ID.
   */
  public static VSBuilderDPH getInstance(final VSBuilderTransport transportProtocol,
                                        final VSBuilderDataProtocol dataProtocol,
                                        final boolean forRequest) throws IOException {
    return new VSBuilderDPH(transportProtocol, dataProtocol, GUID.newGUID(), forRequest);
  }

  /**
   * The forRequest flag is validated before the wrapped protocol is reconfigured, so a rejected flag
   * leaves the existing configuration in place.
   */
  public void update(final VSProtocolJSON dpConfig) throws IOException {
    final DPHInfo dpi =
        VseExtensionMetaData.findDPHById(dataProtocol.getTypeId());
    final boolean newForRequest = isForRequest(dpConfig.getJSON(), dpi);

    dataProtocol.initFromJSON(dpConfig.getJSON());
    protocolId = dpConfig.getProtocolId();
    forRequest = newForRequest;
  }

  private VSBuilderDPH(final VSBuilderTransport transport, final VSBuilderDataProtocol dataProtocol, final String id, final boolean forRequest) {
    this.transportProtocol = transport;
    this.dataProtocol = dataProtocol;
    this.protocolId = id;
    this.forRequest = forRequest;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTypeId() {
    return dataProtocol.getTypeId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void initFromJSON(LisaJSON config) throws IOException {
    final DPHInfo dpi = VseExtensionMetaData.findDPHById(dataProtocol.getTypeId());
    /*
     * Just verify that the forRequest flag is set properly to flag that we're configuring the right thing to have
     * asked for.
     */
    forRequest = isForRequest(config, dpi);

    // Runs only after the flag has passed the metadata check, so a mismatching flag throws before
    // the wrapped protocol is touched.
    dataProtocol.initFromJSON(config);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LisaJSON getJSONConfig() {
    LisaJSON config = dataProtocol.getJSONConfig();
    // The side is not part of the wrapped protocol's own config, so it is added here; for example,
    // a response-side handler yields "forRequest": false next to its settings.
    config.put(FOR_REQUEST, forRequest);
    return config;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LisaJSON getJSONSchema() throws IOException {
    return dataProtocol.getJSONSchema();
  }

  /**
   * Indicates if this is for parsing requests.  Otherwise response.
   */
  boolean isForRequest() {
    return forRequest;
  }

  /**
   * Returns a DataProtocol instance, fully configured with this VSBuilderDPH instance.
   */
  @Override
  public DataProtocol toDataProtocol() {
    return dataProtocol.toDataProtocol();
  }

  public VSBuilderTransport getTransportProtocol() {
    return transportProtocol;
  }

  public VSBuilderDataProtocol getBuilderDataProtocol() {
    return dataProtocol;
  }

  public String getProtocolId() {
    return protocolId;
  }

  /**
   * A present flag of true is rejected unless the type handles requests, and false is rejected
   * unless it handles responses or transient responses (&& binds tighter than ||). With no flag,
   * request support wins, so a type that handles both sides defaults to true.
   */
  private static boolean isForRequest(LisaJSON config, final DPHInfo dpi) throws IOException {
    if (config.has(FOR_REQUEST)) {
      boolean forRequest = config.getBoolean(FOR_REQUEST);
      if (forRequest && !dpi.getForRequests() || !forRequest && !dpi.getForResponses() && !dpi.getForTransientResponses()) {
        throw new IOException("The forRequest flag value in the JSON doesn't match the DataProtocol definition");
      }

      return config.getBoolean(FOR_REQUEST);
    }
    else {
      if (dpi.getForRequests()) {
        return true;
      }
      else if (dpi.getForResponses() || dpi.getForTransientResponses()) {
        return false;
      }
    }

    // Reached only when the flag is absent and the metadata marks the type for neither requests,
    // responses nor transient responses.
    throw new IOException("Cannot identify DataProtcol type (request Vs response) from the given JSON");
  }
}

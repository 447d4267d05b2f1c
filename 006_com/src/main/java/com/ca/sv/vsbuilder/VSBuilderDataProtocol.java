package com.ca.sv.vsbuilder;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.json.JSONIdentifiableResource;
import com.ca.sv.json.JSONIdentifiableResourceBuilder;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;

import java.io.IOException;

/**
 * Implementations act as their own JSON serializer and are built from JSON via the resource
 * builder.
 */
public interface VSBuilderDataProtocol extends JSONIdentifiableResource, JSONSerializer {
  static VSBuilderDataProtocol getFor(LisaJSON json) throws IOException {
    return (VSBuilderDataProtocol) JSONIdentifiableResourceBuilder.get(json).defaultSubtypeConfigurer(VSBuilderDataProtocol.class).build();
  }

  @Override
  default JSONSerializer getJSONSerializer() {
    return this;
  }

  /**
   * Returns a DataProtocol instance, fully configured with the configuration returned by  {@link #getJSONConfig()}.
   * This method should be used to get the DataProtocol.
   *
   * @return The DataProtocol instance that matches this VSBuilderDataProtocol.
   */
  default DataProtocol toDataProtocol() {
    // Implementations that are not DataProtocols themselves must override this, or it throws
    // IllegalStateException.
    if (!DataProtocol.class.isInstance(this)) {
      throw new IllegalStateException(this.getClass().getName() + " is marked as a VSBuilderDataProtocol, but isn't a DataProtocol at all.");
    }

    return (DataProtocol) this;
  }
}

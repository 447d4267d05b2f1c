package com.obvelor.lisa.vse.jdbc.driver;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * An extension to the {@link VSEPooledConnection} implementation that adds the
 * XA transaction semantics by holding the XAResource passed to the constructor.
 */
public class VSEXAConnection extends VSEPooledConnection implements XAConnection {
 
  /**
   * Held as given and returned unchanged; this class never calls it.
   */
  private XAResource xaResource;
  
  VSEXAConnection(java.sql.Connection con, XAResource res) {
    super(con);
    this.xaResource = res;
  }

  public XAResource getXAResource() {
    return xaResource;
  }
}

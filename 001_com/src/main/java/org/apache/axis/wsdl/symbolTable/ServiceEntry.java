package org.apache.axis.wsdl.symbolTable;

import javax.wsdl.Service;

/**
 * A symbol table entry for a service.
 */
public class ServiceEntry extends SymTabEntry {

  /**
   * <code>Service</code> corresponding to this entry
   */
  private Service service;

  
  /**
   * Original service name, since the SymTabEntry name may get mangled by
   * name manipulation rules, etc.
   */
  private String originalServiceName;

  /**
   * Constructor.
   * 
   * @param service <code>Service</code>.
   */
  public ServiceEntry(Service service) {
    // service must be non-null, and its QName becomes the entry name.
    super(service.getQName());
    this.service = service;
  }

  /**
   * Gets the originalServiceName attribute of the ServiceEntry object
   * 
   * @return The originalServiceName value
   */
  public String getOriginalServiceName() {
    // Stays null until setOriginalServiceName is called, so it can differ from the possibly
    // renamed entry name.
    return originalServiceName;
  }

  /**
   * Sets the originalServiceName attribute of the ServiceEntry object
   * 
   * @param originalName The new originalServiceName value
   */
  public void setOriginalServiceName(String originalName) {
    this.originalServiceName = originalName;
  }

  /**
   * Gets <code>Service</code>.
   * 
   * @return <code>Service</code>.
   */
  public Service getService() {
    return service;
  }

  /**
   * Only delegates, so it behaves exactly like SymTabEntry.setName.
   */
  @Override
  public void setName(String name) {
    super.setName(name);
  }
}

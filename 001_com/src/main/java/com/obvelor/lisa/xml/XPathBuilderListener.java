package com.obvelor.lisa.xml;

import java.util.Map;

/**
 * anyone who wants to listen for broadcast of xpath results can implement this.  notice these aren't main model objects
 * which have logic to accompany them.  they're ui listeners and whenever possible, the logic should be in the main model object so
 * it can be executed in a non-ui context.  it should merely broadcast logic executed in the main lisa model, and added in ui as a
 * convenience
 */
public interface XPathBuilderListener {
  
  /**
   * Called after an XPath is run so listeners can show the result.
   */
  public void xpathExecuted(XPathBuilderEvent event);
  
  /**
   * Receives the full current prefix-to-URI map whenever it changes.
   */
  public void namespaceMappingsChanged(Map<String, String> prefixToNamespaceUriMap);

}

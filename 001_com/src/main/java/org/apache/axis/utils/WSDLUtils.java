/*
 * Derives one endpoint address string for a WSDL port from the port's extensibility elements, and
 * returns an empty string for a null port or when nothing usable is found. Elements are scanned in
 * list order, and the first one that yields an address wins. SOAP, SOAP 1.2 and HTTP address
 * elements return their location. JMS address elements from the WSDL JMS and CXF namespaces are
 * turned into a "jms:/" URI with JNDI query parameters. Vendor JMS connectionFactory and
 * targetAddress elements are only collected during the scan; afterwards, if a destination was
 * collected, a JMS URI is built from them plus a message format taken from the port's binding
 * extensibility elements.
 */
package org.apache.axis.utils;

import java.util.List;
import java.util.ListIterator;

import javax.wsdl.Port;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSDLUtils {
    private static final Log log =
        LogFactory.getLog(org.apache.axis.utils.WSDLUtils.class.getName());
	
	/**
	 * Returns on the first match, so an earlier element in the list shadows any later one; an
	 * element whose location is null or empty is skipped rather than returned.
	 */
	public static String getAddressFromPort(Port p) {
		if(p == null) {
			return "";
		}
		
		List extensibilityList = p.getExtensibilityElements();
		// These three hold values from the vendor JMS elements, which never end the scan; they
		// stay empty unless such elements appear, and the last element seen of each kind
		// overwrites earlier ones.
		String tibcoJMSDestinationType = "";
		String tibcoJMSDestination = "";
		String tibcoJMSConnectionFactory = "";
		ListIterator li = extensibilityList.listIterator();
  		while (li.hasNext()) {
            Object obj = li.next();
            if (obj instanceof SOAPAddress) {
                String locationURI = ((SOAPAddress)obj).getLocationURI();
                if (locationURI != null && locationURI.length() > 0) {
                    return locationURI;
                }
            }
            else if (obj instanceof SOAP12Address) {
                String locationURI = ((SOAP12Address)obj).getLocationURI();
                if (locationURI != null && locationURI.length() > 0) {
                    return locationURI;
                }
            }
            else if (obj instanceof HTTPAddress) {
                String locationURI = ((HTTPAddress)obj).getLocationURI();
                if (locationURI != null && locationURI.length() > 0) {
                    return locationURI;
                }
            }
            else if (obj instanceof UnknownExtensibilityElement) {
                // Elements not mapped to a typed class are matched by the namespace and local name
                // of their element type; a SOAP 1.2 address arriving this way is read the same as
                // the typed case above.
                UnknownExtensibilityElement unkElement =
                        (UnknownExtensibilityElement) obj;
                QName name = unkElement.getElementType();
                if (name.getNamespaceURI().equals("http://schemas.xmlsoap.org/wsdl/soap12/")
                        && name.getLocalPart().equals("address")) {
                    String locationURI = unkElement.getElement().getAttribute("location");
                    if (locationURI != null && locationURI.length() > 0) {
                        return locationURI;
                    }
                } else if (name.getNamespaceURI().equals("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS")) {
                // in the case of TIBCO generated WSDL
                	if (name.getLocalPart().equals("connectionFactory")) {
                		// connectionFactory
                		tibcoJMSConnectionFactory = unkElement.getElement().getFirstChild().getNodeValue();
                	}
                	else if (name.getLocalPart().equals("targetAddress")) {
                		// destination
                		tibcoJMSDestinationType = unkElement.getElement().getAttribute("destination");
                		tibcoJMSDestination = unkElement.getElement().getFirstChild().getNodeValue();
                	}
                } else if (name.getNamespaceURI().equals("http://schemas.xmlsoap.org/wsdl/jms/")
                		&& name.getLocalPart().equals("address")) {
                	StringBuffer b = new StringBuffer();
                	b.append("jms:/").append(unkElement.getElement().getAttribute("jndiDestinationName"));
                	b.append("?vendor=JNDI");

                	// Default initial context factory prop if not specified.
                	String initialContectFactory = unkElement.getElement().getAttribute("initialContextFactory");
                	// An absent attribute comes back as an empty string, so the length test is
                	// what applies the default.
                	if (initialContectFactory == null || initialContectFactory.length() == 0) {
                		initialContectFactory = "org.jnp.interfaces.NamingContextFactory";
                	}
                	b.append("&java.naming.factory.initial=").append(initialContectFactory);
                	
                	// Default provider URL prop if not specified.
                	String provider = unkElement.getElement().getAttribute("jndiProviderURL");
                	if (provider == null || provider.length() == 0) {
                		provider = "jnp://localhost:1099";
                	}
                	
                	// Prepend "jnp://" if it looks like it is missing.
                	if (provider.indexOf("://") == -1) {
                		provider = "jnp://" + provider;
                	}
                	b.append("&java.naming.provider.url=").append(provider);
                	
                	// Default connection factory JNDI name if not specified.
                	String connFactory = unkElement.getElement().getAttribute("jndiConnectionFactoryName");
                	if (connFactory == null || connFactory.length() == 0) {
                		connFactory = "ConnectionFactory";
                	}
                	b.append("&ConnectionFactoryJNDIName=").append(connFactory);
                	
                	// Handle multiple vendor prop elements 
                	// matching "http://schemas.xmlsoap.org/wsdl/jms/:propertyValue".
                	NodeList list = 
                		unkElement.getElement().getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/jms/", "propertyValue");
                	if (list != null) {                		
                		// Matches all descendants, not only direct children; only properties whose
                		// type is exactly xsd:string are appended, each as &msgProp.<name>=<value>
                		// with the values inserted as given.
                		for (int i = 0; i < list.getLength(); i++) {
	                		Node node = list.item(i);
	                		if (node instanceof Element) {
	                			Element el = (Element) node;
	                			if (el.getAttribute("type").equals("xsd:string")) {
	                				b.append("&").append("msgProp.").append(el.getAttribute("name"));
	                				b.append("=").append(el.getAttribute("value"));
	                			}
	                		}
                		}
                	}
                	
                	return b.toString();
                } else if (name.getNamespaceURI().equals("http://cxf.apache.org/transports/jms")
                		&& name.getLocalPart().equals("address")) {
                	// The CXF address uses the same jms:/ form but sets no initial context factory
                	// or provider URL, only the connection factory name with its default.
                	StringBuilder cfxAddress = new StringBuilder("jms:/");
                	String destName = unkElement.getElement().getAttribute("jndiDestinationName");
                	unkElement.getElement().getAttribute("jndiReplyDestinationName");
                	String connFactory = unkElement.getElement().getAttribute("jndiConnectionFactoryName");
                	cfxAddress.append(destName).append("?vendor=JNDI");
                	if (connFactory == null || connFactory.length() == 0) {
                		connFactory = "ConnectionFactory";                            		
                	}
                	cfxAddress.append("&ConnectionFactoryJNDIName=").append(connFactory);
                	NodeList list = 
                		unkElement.getElement().getElementsByTagNameNS("http://cxf.apache.org/transports/jms", "JMSNamingProperty");
                	if (list != null) {	                		
                		// Every JMSNamingProperty descendant is appended as &name=value, with no
                		// prefix and no type filter, unlike the msgProp entries above.
                		for (int i = 0; i < list.getLength(); i++) {
	                		Node node = list.item(i);
	                		if (node instanceof Element) {
	                			Element el = (Element) node;
	                			cfxAddress.append("&").append(el.getAttribute("name"));
	                			cfxAddress.append("=").append(el.getAttribute("value"));
	                		}
                		}
                	}	                	
                	return cfxAddress.toString();
                } else if (name.getLocalPart().equals("address")) {
                	// An element with local part address in any namespace not tested above falls
                	// back to its location attribute; the named namespaces are checked first, so
                	// their address elements never reach here.
                	String locationURI = unkElement.getElement().getAttribute("location");
	                if (locationURI != null && locationURI.length() > 0) {
	                    return locationURI;
	                }
                }
            }
  		}

  		// Reached only when the scan returned nothing; a connection factory alone, without a
  		// targetAddress destination, produces no address.
  		if(tibcoJMSDestination != null && tibcoJMSDestination.length() > 0) {
  			// construct the address if there is no address associated with a tag directly
  			String msgType = null;
  			// Server and port are fixed values here; nothing read from the WSDL changes them.
  			String server = "localhost";
			String port = "7222";
  			List ee = p.getBinding().getExtensibilityElements();
			// Scans the binding's extensibility elements for the vendor binding element; if
			// several match, the last one's messageFormat is used.
			for (int i = 0; i < ee.size(); i++) {
			    Object o = ee.get(i);
			    if (o instanceof UnknownExtensibilityElement) {
			    	UnknownExtensibilityElement unkElement = (UnknownExtensibilityElement) o;
			    	QName name = unkElement.getElementType();
			    	if (name.getNamespaceURI().equals("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS")
			    				&& name.getLocalPart().equals("binding")) {
			    		// get the type of the message
			    		msgType = unkElement.getElement().getAttribute("messageFormat");
			    	}
			    }
			}
			StringBuffer b = new StringBuffer();
        	b.append("jms:/").append(tibcoJMSDestination);
        	b.append("?vendor=JNDI");
        	b.append("&java.naming.factory.initial=com.tibco.tibjms.naming.TibjmsInitialContextFactory");
        	b.append("&java.naming.provider.url=tibjmsnaming://").append(server).append(":").append(port);
        	b.append("&ConnectionFactoryJNDIName=").append(tibcoJMSConnectionFactory);
        	// The messageType parameter is left out when no binding element matched or its
        	// messageFormat attribute is empty.
        	if(msgType != null && msgType.length() > 0) {
        		b.append("&messageType=").append(msgType);
        	}
        	return b.toString();
  		}
		// A port with no usable element and an empty vendor destination ends with the same empty
		// string as a null port.
		return "";	
	}
}

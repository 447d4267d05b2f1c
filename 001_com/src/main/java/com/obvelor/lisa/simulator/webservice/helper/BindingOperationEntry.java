/*
 * Holds one web-service binding operation mapping and converts it to and from a small XML
 * fragment. The mapping is made of a service QName, port, operation, step name, property name,
 * toEnd flag and return type. write prints the fields as child tags of a bindingOperationEntry
 * element, and createInstance parses such an element back, trimming each text value and passing it
 * through the full constructor. Identity rests only on the port name and operation name, so equals
 * and hashCode ignore the service and every other field. Constructors reject a null service, port
 * or operation; the two-argument form takes no service.
 */
package com.obvelor.lisa.simulator.webservice.helper;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BindingOperationEntry implements Serializable, Cloneable
{
	private static final Log log = LogFactory.getLog("com.obvelor.lisa.simulator.webservice.helper.BindingOperationEntry");

	/**
	 * Sampled once when the class loads, so a log level changed later does not switch
	 * createInstance's debug output on or off.
	 */
	private static boolean debug = log.isDebugEnabled();
	
	private static final String SERVICE_TAG = "service";
	private static final String NAMESPACE_URI_TAG = "namespaceURI";
	private static final String LOCAL_PART_TAG = "localPart";
	private static final String PREFIX_TAG = "prefix";
	
	private static final String BINDING_OPERATION_NAME_TAG = "bindingOperationName";
	private static final String STEP_NAME_TAG = "stepName";
	private static final String TO_END_TAG = "toEnd";
	private static final String PROPERTY_NAME_TAG = "propertyName";
	private static final String PORT_NAME_TAG = "portName";
	private static final String BINDING_OPERATION_INFO_TAG = "bindingOperationEntry";
	private static final String RETURN_TYPE_TAG = "returnType";
	
	private QName serviceQName;
	/**
	 * Empty-string defaults apply wherever a constructor leaves a field unset; the return type
	 * defaults to void instead.
	 */
	private String portName = "";
	private String bindingOperationName = "";
	private String stepName = "";
	private String propertyName = "";
	private boolean toEnd = false;
	@NonNls
	private String returnType = "void";
	
	private static final long serialVersionUID = -8213117866418280093L;
	
	/**
	 * Names are stored as given, without the trimming the other constructors apply, and
	 * serviceQName stays null, which toString prints as null.
	 */
	public BindingOperationEntry(String portName, String operationName)
	{
		if ((portName == null) ||
		    (operationName == null))
		{
			throw new IllegalArgumentException();
		}
		this.portName = portName;
		this.bindingOperationName = operationName;
	}
	
	public BindingOperationEntry(QName serviceQName, 
								 String portName,
							     String bindingOperationName)
	{
		if ((serviceQName == null) || 
			(portName == null) ||
			(bindingOperationName == null))
		{
			throw new IllegalArgumentException();
		}
		this.serviceQName = serviceQName;
		// Port and operation are trimmed, so two entries whose names differ only by surrounding
		// spaces compare equal.
		this.portName = portName.trim();
		this.bindingOperationName = bindingOperationName.trim();

	}
	
	public BindingOperationEntry(QName serviceQName, 
			 					 String portName,
			 					 String bindingOperationName,
			 					 String stepName,
			 					 boolean toEnd,
			 					 String propName,
			 					 String returnType)
	{
		if ((serviceQName == null) || 
			(portName == null) ||
			(bindingOperationName == null))
		{
			throw new IllegalArgumentException();
		}
		this.serviceQName = serviceQName;
		this.portName = portName.trim();
		this.bindingOperationName = bindingOperationName.trim();
		// A null step name becomes empty, while a null propName leaves the empty default; either
		// way the field ends up an empty string.
		if (stepName != null)
		{
			this.stepName = stepName.trim();
		}
		else
		{
			this.stepName = "";
		}
		this.toEnd = toEnd;

		if (propName != null)
		{
			this.propertyName = propName.trim();
		}
		// Not trimmed; a null return type keeps the "void" default.
		if (returnType != null)
		{
			this.returnType = returnType;
		}
	}
	
	public QName getServiceQName()
	{
		return serviceQName;
	}
	
	public String getPortName()
	{
		return portName;
	}
	
	public String getBindingOperationName()
	{
		return bindingOperationName;
	}
	
	public String getStepName()
	{
		return stepName;
	}
	
	public String getPropertyName()
	{
		return propertyName;
	}
	
	public boolean getToEnd()
	{
		return toEnd;
	}
	
	public void setStepName(String name)
	{
		// Setters trim like the constructors; setReturnType is the exception and stores its value
		// unchanged.
		this.stepName = name.trim();
	}
	
	public void setToEnd(boolean flag)
	{
		this.toEnd = flag;
	}
	
	public void setPropertyName(String name)
	{
		this.propertyName = name.trim();
	}
	
	public void setReturnType(String rt)
	{
		// A null stored here is written by write as the text null and read back by createInstance
		// as that four-letter string, not as void.
		this.returnType = rt;
	}
	
	public String getReturnType()
	{
		return this.returnType;
	}
	
	
	public boolean  equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof BindingOperationEntry))
		{
			return false;
		}
		BindingOperationEntry that = (BindingOperationEntry)obj;
		// Only port and operation names are compared, so entries for different services with the
		// same port and operation are equal.
		if (!this.portName.equals(that.portName))
		{
			return false;
		}
		if (!this.bindingOperationName.equals(that.bindingOperationName))
		{
			return false;
		}
		return true;
	}
	
	public int hashCode()
	{
		// Mixes the same two fields equals uses, giving 37 * (37 * 17 + portName.hashCode()) +
		// bindingOperationName.hashCode(), so equal entries share a hash.
		int result = 17;
		result = 37 * result + this.portName.hashCode();
		result = 37 * result + this.bindingOperationName.hashCode();
		return result;
	}
	
	public static BindingOperationEntry createInstance(Element bindingOperationElement)
	{
		if (bindingOperationElement == null)
		{
			throw new IllegalArgumentException();
		}
		
		// The tag check is exact and case-sensitive; the error message is built from the expected
		// tag and the tag actually found.
		if (!bindingOperationElement.getTagName().equals(BINDING_OPERATION_INFO_TAG))
		{
			throw new
				IllegalArgumentException
					(ModuleWS.resources.get("autogen.simulator.webservice.helper.BindingOperationEntry.str.1",
							 new String[] {BINDING_OPERATION_INFO_TAG,
										   bindingOperationElement.getTagName()}));
		}
		
		// A missing service element yields null here, and the full constructor then throws
		// IllegalArgumentException, as it does for missing port or operation children.
		QName serviceQName = getServiceQName(bindingOperationElement);
		
		String portName = getChildTextValue(bindingOperationElement, PORT_NAME_TAG);
		String opName = getChildTextValue(bindingOperationElement, BINDING_OPERATION_NAME_TAG);
		String stepName = getChildTextValue(bindingOperationElement, STEP_NAME_TAG);
		String propName = getChildTextValue(bindingOperationElement, PROPERTY_NAME_TAG);
		String strToEnd = getChildTextValue(bindingOperationElement, TO_END_TAG);
		String strType = getChildTextValue(bindingOperationElement, RETURN_TYPE_TAG);
		boolean toEnd = false;
		// Only the exact trimmed text true sets the flag; True, yes or a missing tag all leave it
		// false.
		if ("true".equals(strToEnd))
		{
			toEnd = true;
		}
		BindingOperationEntry b =
			new BindingOperationEntry(serviceQName,
									  portName,
									  opName,
									  stepName,
									  toEnd,
									  propName,
									  strType);
		if (debug) {
			log.debug("createInstance: Created: " + b.toString());
		}
		return b;
									  
	}
	
	private static String getChildTextValue(Element parent, String childTag)
	{
		String value = null;
		
		// getElementsByTagName searches all descendants, not just direct children, so the first
		// matching element anywhere below parent in document order is used.
		NodeList node = parent.getElementsByTagName(childTag);
		if (node != null && node.getLength() > 0)
		{
			Element element = (Element)node.item(0);
			value = XMLUtils.getChildText(element);
		}
		// Null means no matching tag was found; text that is present is returned trimmed.
		if (value != null)
		{
			value = value.trim();
		}
		return value;

	}
	
	private static QName getServiceQName(Element parent)
	{
		QName qname = null;
		
		NodeList serviceNode = parent.getElementsByTagName(SERVICE_TAG);
		if (serviceNode != null && serviceNode.getLength() > 0)
		{
			Element serviceElement = (Element)serviceNode.item(0);
			
			String namespaceURI = getChildTextValue(serviceElement, NAMESPACE_URI_TAG);
			String localPart = getChildTextValue(serviceElement, LOCAL_PART_TAG);
			String prefix = getChildTextValue(serviceElement, PREFIX_TAG);
			
			// A missing or blank prefix uses the two-argument QName, which gets the default empty
			// prefix; otherwise the trimmed prefix is kept.
			if (prefix == null || prefix.trim().length() == 0)
			{
				qname = new QName(namespaceURI.trim(), localPart.trim());
			}
			else
			{
				qname = new QName(namespaceURI.trim(), localPart.trim(), prefix.trim());
			}
		}
		return qname;
	}
	
	/**
	 * Values are printed with XML escaping, and createInstance reads these tags back.
	 */
	public void write(PrintWriter pw)
	{
		XMLUtils.streamOpenTag(pw, BINDING_OPERATION_INFO_TAG);
		XMLUtils.streamOpenTag(pw, SERVICE_TAG);
		// The service block mirrors the service element that getServiceQName reads;
		// QName.getPrefix returns an empty string rather than null when no prefix was given, so
		// that tag is then written empty.
		writeTag(pw, NAMESPACE_URI_TAG, this.serviceQName.getNamespaceURI());
		writeTag(pw, LOCAL_PART_TAG, this.serviceQName.getLocalPart());
		writeTag(pw, PREFIX_TAG, this.serviceQName.getPrefix());
		XMLUtils.streamCloseTag(pw, SERVICE_TAG);
		writeTag(pw, PORT_NAME_TAG, this.portName);
		writeTag(pw, BINDING_OPERATION_NAME_TAG, this.bindingOperationName);
		writeTag(pw, STEP_NAME_TAG, this.stepName);
		writeTag(pw, PROPERTY_NAME_TAG, this.propertyName);
		writeTag(pw, TO_END_TAG, Boolean.toString(this.toEnd));
		writeTag(pw, RETURN_TYPE_TAG, this.returnType);
		XMLUtils.streamCloseTag(pw, BINDING_OPERATION_INFO_TAG);
	}
	
	public Object clone()
		throws CloneNotSupportedException
	{
		// The copy is built through the seven-argument constructor with a new QName instead of
		// super.clone, so validation and trimming run again; values that are already trimmed come
		// through unchanged.
		QName qname = new QName(this.serviceQName.getNamespaceURI(),
								this.serviceQName.getLocalPart(),
								this.serviceQName.getPrefix());
		BindingOperationEntry b =
			new BindingOperationEntry(qname,
									  this.portName,
									  this.bindingOperationName,
									  this.stepName,
									  this.toEnd,
									  this.propertyName,
									  this.returnType);
		return b;
	}
	
	@NonNls
	public String toString()
	{
		// Uses the platform line separator, giving one field per line in the debug output of
		// createInstance.
		String nl = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		sb.append("BindingOperationEntry").append(nl);
		if (this.serviceQName != null)
		{
			sb.append("  service.namespaceURI:").append(this.serviceQName.getNamespaceURI()).append(nl);
			sb.append("  service.localPart...:").append(this.serviceQName.getLocalPart()).append(nl);
			sb.append("  service.prefix......:").append(this.serviceQName.getPrefix()).append(nl);
		}
		else
		{
			sb.append("  serviceQName........:null").append(nl);
		}
		sb.append("  portName............:").append(this.portName).append(nl);
		sb.append("  methodName..........:").append(this.bindingOperationName).append(nl);
		sb.append("  stepName............:").append(this.stepName).append(nl);
		sb.append("  propertyName........:").append(this.propertyName).append(nl);
		sb.append("  toEnd...............:").append(this.toEnd).append(nl);
		sb.append("  returnType..........:").append(this.returnType).append(nl);
		return sb.toString();
	}
	
	private static void writeTag(PrintWriter pw, String tag, String value)
	{
		pw.print("<" + tag + ">");
		// The ternary keeps the String overload of print, so a null value prints the text null.
		// Ampersands are replaced first so the entities added for angle brackets are not escaped
		// twice; for example a<b&c is written as a&lt;b&amp;c.
		pw.print(value == null ? null
				: value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		pw.println("</" + tag + ">");
	}

}

package com.obvelor.lisa.xml.editor;

import java.util.Collections;
import java.util.List;

import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.xml.namespace.QName;

public final class WSDLUtils {

  /**
   * Gets a list of all the parts that are accessible for a given operation, and if its direction is
   * input or output of the correct type.
   * 
   * @param operation
   *          the selected operation from which to get the parts.
   * @param request
   *          whether or not to return parts from the input or output of the operation.
   * @return the list of parts for the selected portion of that operation.
   */

  public static List<Part> getPartsForOperation(Operation operation, boolean request) {
    // If the operation is null the result is an empty list. A non-null operation with no input or
    // output of the requested direction throws a NullPointerException.
    Message message;
    if (operation == null) {
      return Collections.emptyList();
    } else if (request) {
      Input input = operation.getInput();
      message = input.getMessage();
    } else {
      Output output = operation.getOutput();
      message = output.getMessage();
    }
    // Passing null returns the message's parts in their declared order, which callers rely on to
    // treat the first one as the body element.
    return message.getOrderedParts(null);
  }

  public static QName getElementNameForOperation(Operation operation, boolean request) {
    List<Part> partList = getPartsForOperation(operation, request);
    // Only the first part is used. An empty part list throws IndexOutOfBoundsException, and so
    // does a null operation, because the empty list comes back first.
    Part part = partList.get(0);
    if (part.getElementName() != null) {
      return part.getElementName();
    } else {
      // Parts typed by type instead of element fall back to a QName with the operation's local
      // name and no namespace.
      return new QName(operation.getName());
    }
  }

  public static String getEncodingStyle(BindingOperation operation, boolean request) {
    List extensibilityElements;
    if (request) {
      BindingInput bindingInput = operation.getBindingInput();
      extensibilityElements = bindingInput.getExtensibilityElements();
    } else {
      BindingOutput bindingOutput = operation.getBindingOutput();
      extensibilityElements = bindingOutput.getExtensibilityElements();
    }
    // The first encoding style given as a String on the first SOAPBody that has one wins. The
    // result is null if there is no SOAP body or style.
    for (Object extensibilityElement : extensibilityElements) {
      if (extensibilityElement instanceof SOAPBody) {
        SOAPBody soapBody = (SOAPBody) extensibilityElement;
        List encodingStyles = soapBody.getEncodingStyles();
        for (Object encodingStyle : encodingStyles) {
          if (encodingStyle instanceof String) {
            return (String) encodingStyle;
          }
        }
      }
    }
    return null;
  }

  public static String getNamespaceURI(BindingOperation operation, boolean request) {
    List extensibilityElements;
    if (request) {
      BindingInput bindingInput = operation.getBindingInput();
      extensibilityElements = bindingInput.getExtensibilityElements();
    } else {
      BindingOutput bindingOutput = operation.getBindingOutput();
      extensibilityElements = bindingOutput.getExtensibilityElements();
    }
    // Only the first SOAPBody element is considered, even when its namespace is null.
    for (Object extensibilityElement : extensibilityElements) {
      if (extensibilityElement instanceof SOAPBody) {
        SOAPBody soapBody = (SOAPBody) extensibilityElement;
        return soapBody.getNamespaceURI();
      }
    }
    return null;
  }

  private WSDLUtils() {
    super();
  }

}

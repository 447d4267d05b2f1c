package com.obvelor.lisa.kiosk.ws;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Calendar;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.encoding.ser.EnumDeserializerFactory;
import org.apache.axis.encoding.ser.EnumSerializerFactory;
import org.apache.axis.utils.JavaUtils;

/**
 * The SOAP client side shared by the bank service stubs: wrapped operations of
 * the namespace {@link #NS}, arguments named arg0, arg1, ... and the result named return.
 */
abstract class BindingStub extends org.apache.axis.client.Stub {
    static final String NS = "http://ejb3.examples.obvelor.com/";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final Class<?>[] BEANS = { User.class, Account.class, Address.class, Transaction.class };
    private static final Class<?>[] ENUMS = { Role.class, AccountType.class };

    BindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        super.cachedEndpoint = endpointURL;
        super.service = service == null ? new org.apache.axis.client.Service() : service;
    }

    private static QName xmlType(Class<?> c) {
        if (c == String.class)
            return new QName(XSD, "string");
        if (c == BigDecimal.class)
            return new QName(XSD, "decimal");
        if (c == Calendar.class)
            return new QName(XSD, "dateTime");
        if (c == Boolean.class)
            return new QName(XSD, "boolean");
        String n = c.getSimpleName();
        return new QName(NS, Character.toLowerCase(n.charAt(0)) + n.substring(1));
    }

    /** Adds headers to every call of this stub. None by default. */
    protected void addHeaders(Call call) {
    }

    /**
     * Calls the operation with the arguments (of the given classes) and returns its result, as
     * the result class.
     */
    protected Object invoke(String operation, Class<?> resultClass, Class<?>[] argClasses, Object... args) throws RemoteException {
        OperationDesc oper = new OperationDesc();
        oper.setName(operation);
        for (int i = 0; i < argClasses.length; i++) {
            ParameterDesc p = new ParameterDesc(new QName("", "arg" + i), ParameterDesc.IN, xmlType(argClasses[i]), argClasses[i], false, false);
            p.setOmittable(true);
            oper.addParameter(p);
        }
        Class<?> item = resultClass.isArray() ? resultClass.getComponentType() : resultClass;
        oper.setReturnType(xmlType(item));
        oper.setReturnClass(resultClass);
        oper.setReturnQName(new QName("", "return"));
        oper.setStyle(Style.WRAPPED);
        oper.setUse(Use.LITERAL);
        try {
            Call call = _createCall();
            if (super.cachedEndpoint != null)
                call.setTargetEndpointAddress(super.cachedEndpoint);
            for (Class<?> c : BEANS) {
                call.registerTypeMapping(c, xmlType(c), new BeanSerializerFactory(c, xmlType(c)), new BeanDeserializerFactory(c, xmlType(c)));
            }
            for (Class<?> c : ENUMS) {
                call.registerTypeMapping(c, xmlType(c), new EnumSerializerFactory(c, xmlType(c)), new EnumDeserializerFactory(c, xmlType(c)));
            }
            call.setOperation(oper);
            call.setUseSOAPAction(true);
            call.setSOAPActionURI("");
            call.setOperationName(new QName(NS, operation));
            setRequestHeaders(call);
            addHeaders(call);
            Object resp = call.invoke(args);
            if (resp instanceof RemoteException)
                throw (RemoteException) resp;
            return resp == null || resultClass.isInstance(resp) ? resp : JavaUtils.convert(resp, resultClass);
        } catch (AxisFault f) {
            throw f;
        } catch (javax.xml.rpc.ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
    }
}

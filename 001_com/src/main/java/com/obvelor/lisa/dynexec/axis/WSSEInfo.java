/*
 * Model for WSSE username and password settings that builds the client handler for an Axis call.
 * isWSSEOn compares passEncodeType with the resource-loaded WSSE_NONE text, and
 * processHandlerConfig returns a WsseClientHandler only when that comparison says WSSE is on.
 * readXML and writeXML persist the three strings under a wsseInfo element with name, password and
 * type children. fillAllPropertiesReferenced reports any property keys used inside those strings.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.client.Call;
import org.w3c.dom.Element;

/**
 * Internal model object for managing the WSSE negotiation parameters and creating the client handler for them.
 */
public class WSSEInfo implements Serializable, CloneImplemented, PropertyUser, AxisCallHandlerConfigurator {

    private String name;
    private String password;
    /**
     * Starts as WSSE_NONE, so a new instance produces no handler.
     */
    private String passEncodeType = WSSE_NONE;

    /**
     * Text comes from the resource bundle, and isWSSEOn matches against this exact string, so any
     * stored type that differs from it counts as WSSE on.
     */
    public static final String WSSE_NONE = ModuleWS.resources.get("autogen.dynexec.axis.WSSEInfo.str.0");
    /**
     * The first entry is the "off" value; the editor's type combo lists these in this order.
     */
    public static final String[] PASSWORD_TYPES = new String[]
            {
                    WSSE_NONE,
                    "without password",
                    "cleartext password",
                    "simple password digest",
                    "password+nonce+timestamp digest"
            };

    public static final String WSSE_TAG = "wsseInfo";
    public static final String NAME_TAG = "name";
    public static final String PASSWORD_TAG = "password";
    public static final String TYPE_TAG = "type";
    private static final long serialVersionUID = 6096396250709982677L;


    @Override
    public Object clone() throws CloneNotSupportedException {
        // The field assignments repeat what the shallow super.clone already copied.
        WSSEInfo w = (WSSEInfo) super.clone();
        w.name = name;
        w.password = password;
        w.passEncodeType = passEncodeType;
        return w;
    }

    public boolean isWSSEOn() {
        // For example, a type of "cleartext password" returns true, while WSSE_NONE returns false.
        return !passEncodeType.equals(WSSE_NONE);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassEncodeType() {
        return passEncodeType;
    }

    public void setPassEncodeType(String passEncodeType) {
        this.passEncodeType = passEncodeType;
    }

    @Override
    public void fillAllPropertiesReferenced(Collection c) {
        // Each string is scanned and any property keys found in it are added to c.
        TestExec.getKeysFromString(c, name);
        TestExec.getKeysFromString(c, password);
        TestExec.getKeysFromString(c, passEncodeType);
    }

    @Override
    public void fillAllPropertiesSet(Collection l) {
    }


    /**
     * this takes the info from the model and creates an instance of a handler.
     * @param ts for possible tracing
     * @param call for possible tracing
     * @param cb for possible tracing
     * @return a handler or null if not used
     */
    @Override
    public Handler[] processHandlerConfig(TestExec ts, Call call, CallPreparedCallback cb) {
        if (!isWSSEOn()) {
            // Returns null rather than an empty array to mean "no handler".
            return null;
        }
        // The handler receives this instance itself, not a copy.
        return new Handler[]{new WsseClientHandler(ts, this)};
    }

    /**
     * no-op
     */
    @Override
    public void postProcessHandlerConfig(TestExec ts, Call call) throws AxisFault {

    }

    /**
     * no-op
     */
    @Override
    public Handler[] processHandlerConfigResponse(TestExec ts, Call call) throws AxisFault {
        return new Handler[0];
    }

    public static WSSEInfo readXML(Element parent) {
        WSSEInfo info = new WSSEInfo();
        Element wssee = XMLUtils.findChildElement(parent, WSSE_TAG);
        // With no wsseInfo child, the result keeps the defaults: WSSE off, with a null name and
        // password.
        if (wssee == null) {
            return info;
        }
        info.setName(XMLUtils.findChildGetItsText(wssee, NAME_TAG));
        info.setPassword(XMLUtils.findChildGetItsText(wssee, PASSWORD_TAG));
        // The stored type is taken verbatim and is not checked against PASSWORD_TYPES.
        info.setPassEncodeType(XMLUtils.findChildGetItsText(wssee, TYPE_TAG));
        return info;
    }

    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, WSSE_TAG);
        // Tag names match those readXML looks up, so a written element reads back into the same
        // three values.
        XMLUtils.streamTagAndChild(pw, NAME_TAG, name);
        XMLUtils.streamTagAndChild(pw, PASSWORD_TAG, password);
        XMLUtils.streamTagAndChild(pw, TYPE_TAG, passEncodeType);
        XMLUtils.streamCloseTag(pw, WSSE_TAG);
    }
}

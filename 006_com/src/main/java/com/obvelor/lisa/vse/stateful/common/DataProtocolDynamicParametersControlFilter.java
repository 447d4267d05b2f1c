/*
 * Extends the standard data-protocol control filter so that the protocol handler's own parameters
 * are carried along as one encoded string. initialize reads that string from the XML and at once
 * resolves the handler instance. getDataProtocolInstance re-initializes the handler with the
 * decoded parameters whenever they differ from its current ones. getParameters encodes the
 * handler's parameters back into the string and adds them to the list that writeSubXML streams
 * out, while setDataProtocolParameters drops the cached instance.
 */
package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Standard Control Filter for setting up Data Protocol. This implementation
 * allows you to pass parameters to the Data Protocol handler through the
 * editor.
 *
 */
@Filter(nameKey = "autogen.vse.stateful.common.DataProtocolDynamicParametersControlFilter.str.1", descriptionKey = "com.obvelor.lisa.vse.stateful.common.DataProtocolFilter.description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = {}, controller = "com.obvelor.lisa.vse.stateful.common.DataProtocolDynamicParametersControlFilterController", editor = "com.obvelor.lisa.vse.stateful.common.DataProtocolDynamicParametersControlFilterEditor", status = TestObjectStatus.ARCHIVED)
@Deprecated
public class DataProtocolDynamicParametersControlFilter extends DataProtocolStandardControlFilter {

    @NonNls
    public static final String DP_PARAMETERS = "DataProtocolParameters";
    // Encoded argument string shared by the XML reader, the setter and getParameters, which
    // overwrites it with the handler's current parameters.
    protected String dataProtocolParameters;

    @Override
    public String getTypeName() {
        return ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolDynamicParametersControlFilter.str.1", new String[0]);
    }

    @Override
    public ParameterList getParameters() {
        ParameterList pl = super.getParameters();

        DataProtocol instance = null;
        // A missing handler class is swallowed here, so the list is returned without a
        // DP_PARAMETERS entry.
        try {
            instance = getDataProtocolInstance();
        } catch (ClassNotFoundException cnfe) {
        }

        if (instance != null) {
            ParameterList dppl = instance.getParameters();
            if (dppl != null) {
                // Refreshing the field from the live instance keeps it in step with what is
                // written out.
                dataProtocolParameters = dppl.toEncodedArgumentString();
                pl.addParameter(new Parameter(DP_PARAMETERS, DP_PARAMETERS, dataProtocolParameters, String.class));
            }
        }

        return pl;
    }

    /**
     * @param dataProtocolParameters the dataProtocolParameters to set
     */
    public void setDataProtocolParameters(String dataProtocolParameters) {
        this.dataProtocolParameters = dataProtocolParameters;
        // The cached instance is dropped so it is not reused with the old parameters.
        this.dataProtocolInstance = null;
    }

    @Override
    public DataProtocol getDataProtocolInstance() throws ClassNotFoundException {
        // The return value is ignored; the inherited dataProtocolInstance field is read afterwards
        // instead.
        super.getDataProtocolInstance();

        if (this.dataProtocolInstance != null && !StrUtil.isEmpty(this.dataProtocolParameters)) {
            ParameterList dppl = new ParameterList(this.dataProtocolParameters);

            // Initializing only on a difference means repeated calls with an unchanged string
            // leave the handler alone.
            if (!dppl.equals(this.dataProtocolInstance.getParameters())) {
                this.dataProtocolInstance.initialize(dppl);
            }
        }

        return this.dataProtocolInstance;
    }

    @Override
    public void initialize(Element elem) throws TestDefException {
        super.initialize(elem);

        this.dataProtocolParameters = XMLUtils.getAttributeOrChildText(elem, DP_PARAMETERS);

        try {

            // Called for its effect: the parameters just read are applied to the handler, and a
            // missing class becomes a TestDefException.
            getDataProtocolInstance();
        } catch (ClassNotFoundException cnfe) {
            throw new TestDefException(ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolDynamicParametersControlFilter.str.2", new String[0]), ModuleVSE.resources.get("autogen.vse.stateful.common.DataProtocolDynamicParametersControlFilter.str.3", new String[0]), cnfe);
        }
    }

    @Override
    public void writeSubXML(PrintWriter ps) {
        // Writing from getParameters means the string saved is re-encoded from the handler
        // instance, not the field as read.
        writeXML(ps, getParameters());
    }

    public static void writeXML(PrintWriter pw, ParameterList pl) {

        Parameter p = pl.getParameter(DP_PARAMETERS);
        DataProtocolStandardControlFilter.writeXML(pw, pl);
        // The DP_PARAMETERS tag follows the standard filter's XML and is written only when the
        // list holds that entry.
        if (p != null) {
            XMLUtils.streamTagAndChild(pw, DP_PARAMETERS, p.getValue());
        }
    }
}

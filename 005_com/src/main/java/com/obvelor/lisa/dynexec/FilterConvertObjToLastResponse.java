package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Makes the value to filter (by default the last dynamic object of the step) the step's last
 * response: its value, or that value as XML, the way objects are shown (toXML) or the way the
 * agent records them (toPFXML).
 */
@Filter(
        nameKey = "com.obvelor.lisa.dynexec.FilterConvertObjToLastResponse.name",
        descriptionKey = "com.obvelor.lisa.dynexec.FilterConvertObjToLastResponse.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = { "java" },
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class FilterConvertObjToLastResponse extends FilterBaseImpl {
    private boolean toXML;
    private boolean toPFXML;

    public void setToXML(boolean toXML) { this.toXML = toXML; }

    public void setToPFXML(boolean toPFXML) { this.toPFXML = toPFXML; }

    @Override
    public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(ModuleLegacy.resources.get("dynexec.filtercvt2lastresp.toxml"), "toXML", String.valueOf(toXML), Boolean.class));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("dynexec.filtercvt2lastresp.topfxml"), "toPFXML", String.valueOf(toPFXML), Boolean.class));
        return p;
    }

    @Override public void initialize(Element e) throws TestDefException {
        super.initialize(e);
        toXML = Boolean.parseBoolean(XMLUtils.getAttributeOrChildText(e, "toXML"));
        toPFXML = Boolean.parseBoolean(XMLUtils.getAttributeOrChildText(e, "toPFXML"));
        setThreadSafe(true);
    }

    @Override public boolean subPreFilter(TestExec ts) throws TestRunException { return false; }

    @Override public boolean subPostFilter(TestExec ts) throws TestRunException {
        try {
            Object o = getValueToFilter(ts);
            if (o instanceof DynObject)
                o = ((DynObject) o).getValue();
            if (toPFXML)
                o = XStreamFactory.newTransactionStream().toXML(o);
            else if (toXML)
                o = XMLObjectSerialization.safeObjectToXML(o);
            ts.setLastResponse(o);
        } catch (Exception e) {
            throw new TestRunException(ModuleLegacy.resources.get("dynexec.filtercvt2lastresp.execerror"), e);
        }
        return false;
    }
}

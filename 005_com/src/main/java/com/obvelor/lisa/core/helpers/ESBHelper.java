package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.core.helpers.esb.IDataWrapperBase;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;
import com.obvelor.lisa.test.FilterInterface;

/**
 * Gives core code access to the ESB module (webMethods IData, messaging virtual services).
 */
public interface ESBHelper extends ModuleHelper {

    public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.esb.internal.helpers.ESBHelperImpl";

    /** The class of the messaging virtual service marker. */
    public Class<?> getMessagingVirtualServiceMarkerClass();

    /** The class of the IData wrapper. */
    public Class<?> getIDataWrapperClass();

    /** The XML form of the wrapped IData. */
    public String getXMLFromIData(IDataWrapperBase idata) throws Exception;

    /** Parses the XML form of an IData and wraps it. */
    public IDataWrapperBase processXMLToIDataWrapper(String idata) throws Exception;

    /** The result viewer for an IData response. */
    public ViewResultsPanel createViewIDataResult(ViewResultMasterPanel mp);

    /** True when the filter is an ESB auto message property provider. */
    public boolean isAutoMessagePropertyProvider(FilterInterface filterInterface);
}

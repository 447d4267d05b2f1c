/*
 * Implements the core ESBHelper interface with the webMethods IData classes, so that code which
 * only knows the core interface can get the concrete marker and wrapper classes, convert between
 * IData and XML through IDataUtils, build an IData results view, and test a filter for
 * AutoMessagePropertyProvider.
 */
package com.obvelor.lisa.esb.internal.helpers;

import com.obvelor.lisa.core.helpers.ESBHelper;
import com.obvelor.lisa.core.helpers.esb.AutoMessagePropertyProvider;
import com.obvelor.lisa.core.helpers.esb.IDataWrapperBase;
import com.obvelor.lisa.esb.webmethods.idata.IDataUtils;
import com.obvelor.lisa.esb.webmethods.idata.IDataWrapper;
import com.obvelor.lisa.esb.webmethods.idata.ViewIDataResult;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.vse.messaging.MessagingVirtualServiceMarker;

public class ESBHelperImpl
	implements ESBHelper {

	@Override
	public Class<?> getMessagingVirtualServiceMarkerClass() {
		return MessagingVirtualServiceMarker.class;
	}

	@Override
	public Class<?> getIDataWrapperClass() {
		return IDataWrapper.class;
	}

	@Override
	public String getXMLFromIData(IDataWrapperBase idata) throws Exception {
		// The argument must really be an IDataWrapper, or the cast throws ClassCastException; the
		// raw IData it holds is what gets serialized.
		return IDataUtils.getXMLFromIData(((IDataWrapper) idata).getIdata());
	}

	@Override
	public IDataWrapperBase processXMLToIDataWrapper(String idata) throws Exception {
		// The parsed IData comes back wrapped, so it can be passed straight back into
		// getXMLFromIData.
		return new IDataWrapper(IDataUtils.getIDataFromXML(idata));
	}

	@Override
	public ViewResultsPanel createViewIDataResult(ViewResultMasterPanel mp) {
		return new ViewIDataResult(mp);
	}

	@Override
	public boolean isAutoMessagePropertyProvider(FilterInterface filterInterface) {
		// A null filter gives false, since instanceof is false for null.
		return filterInterface instanceof AutoMessagePropertyProvider;
	}

}

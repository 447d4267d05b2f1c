package com.obvelor.lisa.ws.wsi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.DefaultAssertController;

import java.io.PrintWriter;

/**
 * Controller for WSDL WSI Assertions
 */
public class AssertWSDLWSIController extends DefaultAssertController {
	/**
	 * The controller class
	 */
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.ws.wsi.AssertWSDLWSIController";
	/**
	 * The display name
	 */
	public static final String NAME =
		ModuleLegacy.resources.get("wsi.title", new String[] {  });

	/**
	 * Returns the i18n'ed help
	 */
	public String getHelpString() {
		return ModuleLegacy.resources.get("wsi.help", new String[] {  });
	}

	/**
	 * Save the XML for this assert
	 */
	public void writeSubXML(PrintWriter pw) {
		AssertWSDLWSI.writeSubXML(pw, getCustomParameters());
	}
}

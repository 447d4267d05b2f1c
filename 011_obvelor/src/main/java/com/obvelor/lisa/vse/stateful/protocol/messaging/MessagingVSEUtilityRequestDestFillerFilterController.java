/*
 * Controller for the request-destination filler filter's editor; it only reports the editor as
 * compact and exposes its own qualified class name as a string.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;

public class MessagingVSEUtilityRequestDestFillerFilterController extends FilterController {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSEUtilityRequestDestFillerFilterController";

	@Override
	public boolean isEditorCompact() {
		return true;
	}
}

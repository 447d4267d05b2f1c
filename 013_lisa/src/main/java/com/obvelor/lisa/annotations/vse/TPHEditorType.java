package com.obvelor.lisa.annotations.vse;

/**
 * Where a transport protocol editor is shown.
 */
public enum TPHEditorType {
	PRE_RECORDING_CONFIG,
	POST_RECORDING_CONFIG,
	RESPONSE_BODY
}

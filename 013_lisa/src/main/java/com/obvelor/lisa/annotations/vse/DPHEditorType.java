package com.obvelor.lisa.annotations.vse;

/**
 * Where a data protocol editor is shown.
 */
public enum DPHEditorType {
	REQUEST_CONFIG,
	RESPONSE_RECORDING_CONFIG,
	RESPONSE_PLAYBACK_CONFIG,
	RESPONSE_BODY
}

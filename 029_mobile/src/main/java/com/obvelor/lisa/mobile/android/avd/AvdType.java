package com.obvelor.lisa.mobile.android.avd;

/** Type of AVD
 */
@Deprecated
public enum AvdType {

	/**
	 * The empty id marks a device that has no specific kind of backing.
	 */
	DEFAULT( "" ), //$NON-NLS-1$
	GENYMOTION( "genymotion" ), //$NON-NLS-1$
	SDK( "sdk" ), //$NON-NLS-1$
	CONTAINER( "container" ), //$NON-NLS-1$
	;

	private String id;
	
	private AvdType( String id ) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
}

/*
 * A Genymotion AVD definition with the fixed type GENYMOTION and its own UUID field, which reads
 * back as an empty string while unset.
 */
package com.obvelor.lisa.mobile.android.avd.impl;

import com.obvelor.lisa.mobile.android.avd.AvdType;

/** AVD definition for a Genymotion machine
 */
@Deprecated
public class AvdDefinitionGenymotionImpl extends AvdDefinitionImpl {

	private String	uuid;

	/** {@inheritDoc}
	 */
	@Override
	public AvdType getType() {
		return AvdType.GENYMOTION;
	}

	/** {@inheritDoc}
	 */
	@Override
	public String getUuid() {
		return uuid == null ? "" : uuid; //$NON-NLS-1$
	}

	/** {@inheritDoc}
	 */
	@Override
	public void setUuid( String uuid ) {
		this.uuid = uuid;
	}

}

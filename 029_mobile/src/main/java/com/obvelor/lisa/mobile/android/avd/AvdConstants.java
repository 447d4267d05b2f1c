package com.obvelor.lisa.mobile.android.avd;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.android.Messages;

/** Just a bunch of useful texts and constants
 */
@Deprecated
public interface AvdConstants {

	/**
	 * These messages are looked up once, when the interface is first loaded, so a change of locale
	 * afterwards does not change them.
	 */
	String ERR_CANNOT_RETRIEVE_AVD_DETAILS		= Messages.getString("AvdSource.ErrCannotRetrieveAvdDetails"); //$NON-NLS-1$
	String ERR_CANNOT_RETRIEVE_LIST_OF_AVDS		= Messages.getString("AvdSource.ErrCannotRetrieveAvds"); //$NON-NLS-1$
	String ERR_CANNOT_RETRIEVE_VIRTUALBOX_VMS	= Messages.getString("AvdSource.ErrCannotRetrieveVirtualBoxVMs"); //$NON-NLS-1$

	@NonNls             
	String DEFAULT_UUID	= "@default"; //$NON-NLS-1$

}

package com.obvelor.lisa.mobile.android.avd;

import com.obvelor.lisa.mobile.utils.model.Container;

/** Marker interface for a list of AVDs
 */
@Deprecated
public interface AvdContainer extends AvdDefinition, Container< AvdDefinition > { }

package com.obvelor.lisa.mobile.android.avd;

import com.obvelor.lisa.mobile.android.avd.impl.AvdSourceGenymotionImpl;
import com.obvelor.lisa.mobile.android.avd.impl.AvdSourceImpl;
import com.obvelor.lisa.mobile.android.avd.impl.AvdSourceSdkImpl;
import com.obvelor.lisa.mobile.android.avd.impl.AvdTreeFactoryImpl;

import java.util.List;

/** An interface to make trees of AVDs
 */
@Deprecated
public interface AvdTreeFactory {

	/**
	 * This is the single entry point for building trees of devices from dot-separated UUIDs.
	 */
	AvdTreeFactory INSTANCE = new AvdTreeFactoryImpl();
	
	/**
	 * The three sources are typed as AvdSource, so each one has its own query() and its own cache.
	 */
	AvdSource SOURCE_FOR_ALL				= AvdSourceImpl.INSTANCE; 
	AvdSource SOURCE_FOR_GENYMOTION			= AvdSourceGenymotionImpl.INSTANCE; 
	AvdSource SOURCE_FOR_SDK				= AvdSourceSdkImpl.INSTANCE; 
	       
	/** Given a list of UUID, returns a tree of devices, divided or not in containers. 
	 * @param uuids list of UUIDs, each UUID is dot-separated
	 * @return a device container
	 */
	AvdContainer createTree( List< String > uuids );
     
}

package com.obvelor.lisa.mobile.ui.recorder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.utils.properties.WithProperties;
import com.obvelor.lisa.test.TestExec;

import java.util.List;

/**
 * Interface for a recorder.
 */
public interface Recorder extends WithProperties {

	/**
	 * Property for whether to use the screen XML.
	 */
	public static final String PROP_USE_SCREEN_XML = "useScreenXml";

	/**
	 * Closes the recorder session.
	 * 
	 * @exception RecorderException
	 *                when unable to close the recorder session.
	 */
	void closeSession() throws RecorderException;

	/**
	 * Creates the recorder session.
	 * 
	 * @exception RecorderException
	 *                when unable to create the recorder session.
	 */
	void createSession() throws RecorderException;

	/**
	 * Returns the asset.
	 * 
	 * @return the asset.
	 */
	Asset<? extends MobileSession> getAsset();

	/**
	 * Gets the list of assets able to be used by the recorder.
	 * 
	 * @return the list of assets able to be used by the recorder.
	 * @exception RecorderException
	 *                when unable to get the list of assets.
	 */
	List<AssetInfo> getAssetInfos() throws RecorderException;

	/**
	 * Returns the recording.
	 * 
	 * @return the recording.
	 */
	Recording getRecording();

	/**
	 * Returns the session to use by the recorder.
	 * 
	 * @return the session.
	 * @exception RecorderException
	 *                when unable to get the session.
	 */
	MobileSession getSession() throws RecorderException;

	/**
	 * Returns the test executor.
	 * 
	 * @return the test executor.
	 */
	TestExec getTestExec();

	/**
	 * Sets the asset to use for the recorder.
	 * 
	 * @param asset
	 *            is the asset to use for the recorder.
	 */
	void setAsset(Asset<? extends MobileSession> asset);

	/**
	 * Sets the test executor.
	 * 
	 * @param testExec
	 *            is the test executor.
	 * @exception RecorderException
	 *                when unable to set the test executor.
	 */
	void setTestExec(TestExec testExec) throws RecorderException;

}

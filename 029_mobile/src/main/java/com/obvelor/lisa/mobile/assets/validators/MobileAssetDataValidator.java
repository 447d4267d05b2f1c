/*
 * Declares what a validator of mobile asset data offers beyond MobileAssetData: a handle for each
 * checkable field, project and tool-version lookups, per-field error updates, and a validate call
 * returning a Status. Field handles are typed as plain Object values, so hasField and
 * updateErrorForField accept whatever handle the implementation hands out.
 */
package com.obvelor.lisa.mobile.assets.validators;

import com.obvelor.lisa.mobile.assets.model.MobileAssetData;
import com.obvelor.lisa.mobile.ios.XcodeVersion;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.test.Configuration;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface MobileAssetDataValidator extends MobileAssetData {

    /**
     * The constants are listed alphabetically, so their ordinals do not encode any order of
     * phases.
     */
    enum Stage {
        CONFIGURATION,
        NONE,
        RUNTIME;
    }

    Map<String, Object> getApplicationInfo(File file) throws FileException;

    List<Configuration> getConfigurations();

    Object getFieldForAndroidDevice();

    Object getFieldForAndroidSdkVersion();

    Object getFieldForAppiumHostName();

    Object getFieldForAppiumUrl();

    Object getFieldForApplication();

    Object getFieldForAppurifyDeviceType();

    Object getFieldForHostName();

    Object getFieldForIosDevice();

    Object getFieldForIosDeviceFamily();

    Object getFieldForMixedMode();

    Object getFieldForPerfectoHandset();

    Object getFieldForPlatform();

    Object getFieldForTarget();

    Object getFieldForTestdroidHandset();

    Object getFieldForUserName();

    Object getFieldForUserPassword();

    File getProjectDirectory();

    String getProjectDirectoryVariable();

    String getProperty(String name, String defaultValue);

    Stage getStage();

    XcodeVersion getVersionOfXcode();

    XcodeVersion getVersionOfXcodeInstruments();

    /**
     * Tests whether a handle belongs to this validator; the getFieldFor methods supply such
     * handles.
     */
    boolean hasField(Object field);

    boolean isDeviceTypeSelectionEnabled();

    void resetApplicationInfo();

    void setDeviceTypeSelectionEnabled(boolean deviceTypeSelectionEnabled);

    /**
     * Attaches a Status to one field handle, separately from the overall Status that validate
     * returns.
     */
    void updateErrorForField(Object field, Status status);

    Status validate();

}

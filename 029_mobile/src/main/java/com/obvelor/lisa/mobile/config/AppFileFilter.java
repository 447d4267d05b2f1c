/*
 * Decides whether a file or bundle is an app that fits the current mobile session, for use as the
 * filter in a search such as AppPath.search. It reads the app's info map and tells iOS apps
 * (bundle identifier key) from Android apps (activityName key). Each kind is accepted only when
 * the session is on that platform and the app ID matches the session's. iOS apps must also match
 * the session's device or simulator target and, when the target family is iPhone, list iPhone
 * support.
 */
package com.obvelor.lisa.mobile.config;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.ios.utils.IosDeviceFamilyUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.MobileSessionUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AppFileFilter implements FileFilter
{
  private final MobileSessionConfig sessionConfig;
  
  public AppFileFilter(MobileSessionConfig sessionConfig)
  {
    this.sessionConfig = sessionConfig;
  }

  @Override
  public boolean accept(File pathname)
  {
    try
    {
      Map<String, Object> appInfo = FileUtils.getApplicationInfo(pathname);
      // A file with no app info is rejected.
      if (appInfo.isEmpty())
      {
        return false;
      }
      
      if (appInfo.containsKey("CFBundleIdentifier"))
      {
        // iOS App
        
        if (!sessionConfig.isIOS())
        {
          // Not iOS platform
          return false;
        }
        
        String id = MobileSessionUtils.getAppID(appInfo);
        // The session's app ID must be non-null here, because equals is called on it.
        if (!sessionConfig.getAppID().equals(id))
        {
          // App ID does not match
          return false;
        }
        
        String platform = (String)appInfo.get("DTPlatformName");
        if (platform == null)
        {
          return false;
        }
        
        // A Device target rejects only "iphonesimulator" builds, so any other platform name, such
        // as "iphoneos", passes; every other target type requires "iphonesimulator".
        if (sessionConfig.getTargetType() == MobileTargetType.Device)
        {
          // Target Device: iphoneos
          if (platform.equalsIgnoreCase("iphonesimulator"))
          {
            return false;
          }
        }
        else
        {
          // Target Simulator: iphonesimulator
          if (!platform.equalsIgnoreCase("iphonesimulator"))
          {
            return false;
          }
        }

        if (sessionConfig.getTargetDeviceFamily() != null)
        {
          IosDeviceFamily deviceFamily = IosDeviceFamily.getValueById(sessionConfig.getTargetDeviceFamily());
  
          Object uiFamily = appInfo.get("UIDeviceFamily");
          
          // When a family is set but the app has no UIDeviceFamily entry, the app is accepted
          // without a family check.
          if (uiFamily == null)
          {
            return true;
          }
          
          List<IosDeviceFamily> families = Arrays.asList(IosDeviceFamilyUtils.getFamiliesFromPlist(uiFamily));
          
          // Only an iPhone target family is enforced; for any other family the app is accepted
          // once its family list has been read.
          if (deviceFamily == IosDeviceFamily.IPHONE)
          {
            // Expect app to support iPhone
            if (!families.contains(IosDeviceFamily.IPHONE))
            {
              return false;
            }
          }
        }
        
        return true;
      }
      
      // Reached only for info without a bundle identifier; if there is no activityName key either,
      // the type is unknown and the file passes.
      if (!appInfo.containsKey("activityName"))
      {
        // Unknown app type: accept
        return true;
      }
      
      // Android App
      
      if (!sessionConfig.isAndroid())
      {
        return false;
      }
      
      String id = MobileSessionUtils.getAppID(appInfo);
      // A mismatched Android app ID falls through to the final false.
      if (sessionConfig.getAppID().equals(id))
      {
        // App ID matches
        return true;
      }
    }
    catch (FileException e)
    {
      // App info that cannot be read rejects the file instead of stopping the search.
      return false;
    }

    return false;
  }
}

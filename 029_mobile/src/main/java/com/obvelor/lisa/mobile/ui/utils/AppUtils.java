/*
 * Loads an application's icon from its bundle info by taking the first name under CFBundleIcons,
 * CFBundlePrimaryIcon, CFBundleIconFiles. It then reads the image from a .zip or .ipa archive, or
 * from a .app directory. Any other extension, a missing CFBundleIcons key or any failure after the
 * argument checks yields null rather than an exception; failures are printed first.
 */
package com.obvelor.lisa.mobile.ui.utils;

import com.obvelor.lisa.mobile.ios.IosConstants;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.Map;

import javax.swing.ImageIcon;

public class AppUtils implements IosConstants {

    public static ImageIcon getApplicationIcon(File app) throws FileException {
        // Null and missing files raise FileException before any parsing. The null check runs first
        // because the existence check dereferences app.
        AssertUtils.assertFile(app, app != null, FileUtils.ERR_ARG_NULL_FILE);
        AssertUtils.assertFile(app, app.exists(),
                MessageFormat.format(FileUtils.ERR_FILE_DOES_NOT_EXIST, app.getAbsolutePath()));
        try {
            Map<String, Object> appInfo = FileUtils.getApplicationInfo(app);
            if (!appInfo.containsKey("CFBundleIcons")) {
                return null;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> bundleIcons = (Map<String, Object>) appInfo.get("CFBundleIcons");
            @SuppressWarnings("unchecked")
            Map<String, Object> primaryIconSet = (Map<String, Object>) bundleIcons.get("CFBundlePrimaryIcon");
            Object[] primaryIcons = (Object[]) primaryIconSet.get("CFBundleIconFiles");
            final String iconName = primaryIcons[0].toString();
            if (app.getName().endsWith(".zip") || app.getName().endsWith(".ipa")) {
                try {
                    byte[] icon = ZipUtils.extractToByteArray(app, iconName + ".png");
                    return new ImageIcon(icon);
                } catch (Throwable throwable) {
                    byte[] icon = ZipUtils.extractToByteArray(app, "*/" + iconName + ".png");
                    return new ImageIcon(icon);
                }
            } else if (app.getName().endsWith(".app")) {
                File[] icons = app.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        // This is a prefix match, so a name like "Icon" matches every file
                        // starting with it; icons[0] depends on listFiles order, and an empty
                        // result fails into the outer catch and returns null.
                        return pathname.getName().startsWith(iconName);
                    }
                });
                return new ImageIcon(icons[0].getAbsolutePath());
            } else {
                return null;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
    }
}

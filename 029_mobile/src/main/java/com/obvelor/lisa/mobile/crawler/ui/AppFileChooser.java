package com.obvelor.lisa.mobile.crawler.ui;

import com.obvelor.lisa.mobile.ui.utils.AppUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppFileChooser extends JFileChooser {

    private static final Log LOGGER = LogFactory.getLog(AppFileChooser.class);

    private static final long serialVersionUID = -2866314127801227512L;

    private static class AndroidAppFilter extends FileFilter {

        @Override
        public boolean accept(File f) {
            // Directories are listed so they can be browsed; among files only ".apk" files are shown.
            return f.isDirectory() || f.getName().endsWith(".apk");
        }

        @Override
        public String getDescription() {
            return "Android Apps";
        }
    }

    private static class IOSAppFilter extends FileFilter {

        @Override
        public boolean accept(File f) {
            String name = f.getName();
            // An iOS app bundle is a directory ending in ".app"; all directories are accepted so
            // that bundles are listed and other folders can be browsed.
            if (f.isDirectory()) {
                return true;
            }
            // A ".zip" is accepted only if FileUtils.isZippedIosApp(f) confirms it holds an iOS
            // app, which means opening the file for each zip shown.
            return name.endsWith(".ipa") || (name.endsWith(".zip") && FileUtils.isZippedIosApp(f));
        }

        @Override
        public String getDescription() {
            return "iOS Apps";
        }
    }

    public AppFileChooser() {
        setDialogTitle("App Selector");
        addChoosableFileFilter(new IOSAppFilter());
        addChoosableFileFilter(new AndroidAppFilter());
    }

    @Override
    public Icon getIcon(File f) {
        // Falls back to the platform icon when no app icon is found or extraction fails; a failure
        // is logged but does not stop the chooser from rendering.
        ImageIcon appIcon = null;
        try {
            appIcon = AppUtils.getApplicationIcon(f);
        } catch (FileException e) {
            LOGGER.error("An error occurred while extracting the application icon", e);
        }
        return appIcon == null ? super.getIcon(f) : appIcon;
    }

}

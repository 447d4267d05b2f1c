package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Tells the user that a client library is missing and lets them copy it into the hot deploy
 * directory, where it is loaded at once.
 */
public class NeedJarPanel {

    public static boolean doDialog(Component owner, String title, String msg, String jarName) {
        return doDialog(owner, title, msg, jarName, null);
    }

    /**
     * @param jarName   the library wanted ("" for any), or null when the user cannot add one here
     * @param className the class that was not found, or null
     * @return whether a library was added, so the caller can try again
     */
    public static boolean doDialog(Component owner, String title, String msg, String jarName, String className) {
        StringBuilder text = new StringBuilder(msg == null ? "" : msg);
        if (className != null) {
            text.append("\n\n").append(ModuleLegacy.resources.get("gui.needjar.missingclass", className));
        }
        if (jarName == null) {
            LisaGuiPanel.infoMsg(owner, title, text.toString());
            return false;
        }
        if (jarName.length() > 0) {
            text.append("\n\n").append(ModuleLegacy.resources.get("gui.needjar.library", jarName));
        }
        text.append("\n\n").append(ModuleLegacy.resources.get("gui.needjar.copy", Environment.getHotDeployPath()));
        if (!LisaGuiPanel.askYesNo(owner, title, text.toString())) {
            return false;
        }
        String jar = BrowseForStreamButton.doBrowserDialog(1, true, title, "",
            new SimpleFileFilter(new String[] { "jar", "zip" }, ModuleLegacy.resources.get("gui.needjar.filter")), owner);
        if (jar == null) {
            return false;
        }
        File from = new File(jar);
        try {
            Files.copy(from.toPath(), new File(Environment.getHotDeployPath(), from.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            LisaGuiPanel.errorMsg(owner, title, ModuleLegacy.resources.get("gui.needjar.copy.error", jar), e);
            return false;
        }
    }
}

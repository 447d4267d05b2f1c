/*
 * Configures a Swing open dialog for choosing a single key store file, with its title and filter
 * description taken from VSE resource strings.
 */
package com.obvelor.lisa.utils.ui;

import com.obvelor.lisa.vse.ModuleVSE;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A FileChooser that provides VSE keystore file filtering capabilities.
 */
public class VSEFileChooser extends JFileChooser {

    private static final long serialVersionUID = 3362423823155345221L;

    /**
     * Default constructor that simply sets the title and the file filter.
     */
    public VSEFileChooser() {
        setDialogTitle(ModuleVSE.resources.get("HttpConnectionPanel.Label.Select.Keystore"));
        setDialogType(JFileChooser.OPEN_DIALOG);
        setFileFilter(new FileFilter() {
            public boolean accept(File f) {
                // Directories pass so the user can browse into them, and extensions are compared
                // after lowercasing, so "store.JKS" or "cert.PFX" also match.
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".jks") || f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx");
            }

            public String getDescription() {
                return ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.Files");
            }
        });
        setMultiSelectionEnabled(false);
    }
}

/*
 * Wraps the base browse dialogs so that the starting location is turned from property-string form
 * into a path with ProjectManager, and the chosen path is turned back into a property string
 * against a project root. browseFilesystem and browseForDirectory fall back to
 * getCurrentDocProjectRoot when no root is given. That method reads the root from whichever editor
 * panel is active in the main frame. The browseFilesystem overloads chain down to the
 * eight-argument form, filling in null or false for omitted arguments. browseForURL and
 * browseClasspath convert with a null root, and setEditBoxText converts with the active document's
 * root.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.Component;
import java.io.File;

public class LisaBrowseForStreamButton extends BrowseForStreamButton {

	/**
	 * Both constructors only forward to the base button; the Lisa-specific behaviour comes from
	 * the setEditBoxText override below.
	 */
	public LisaBrowseForStreamButton(boolean open,
			SimpleFileFilter fileFilter, Component editBox) {
		super(open, fileFilter, editBox);
	}

	public LisaBrowseForStreamButton(boolean open,
			SimpleFileFilter fileFilter, Component editBox,
			boolean includeDirBrowser) {
		super(open, fileFilter, editBox, includeDirBrowser);
	}
	
	
	/**
	 * Each short overload forwards with null for the missing current value, default save name or
	 * root, and false for doUrl, until the call reaches the form at 46.
	 */
	public static String browseFilesystem(boolean open, String title, SimpleFileFilter fileFilter, Component closeTo) {
        return browseFilesystem(open,title,fileFilter,closeTo,null);
    }
	
    public static String browseFilesystem(boolean open, String title, SimpleFileFilter fileFilter, Component closeTo, String defaultSaveFileName) {
        return browseFilesystem(open,title,null,fileFilter,closeTo,defaultSaveFileName);
    }
    public static String browseFilesystem(boolean open, String title,String cur,SimpleFileFilter fileFilter, Component closeTo) {
        return browseFilesystem(open,title,cur,fileFilter,closeTo,null);
    }
    /**
     * Converts cur with a null root before forwarding, and the eight-argument form then converts
     * the already converted value again with its own root argument.
     */
    public static String browseFilesystem(boolean open, String title,String cur,SimpleFileFilter fileFilter, Component closeTo, String defaultSaveFileName) {
        return browseFilesystem(open,title,ProjectManager.convertPropertyStringToPath(cur, null),fileFilter,closeTo,defaultSaveFileName,false);
    }
    public static String browseFilesystem(boolean open, String title,String cur,SimpleFileFilter fileFilter, Component closeTo, String defaultSaveFileName, boolean doUrl) {
        return browseFilesystem(open,title,cur,fileFilter,closeTo,defaultSaveFileName,doUrl,null);
    }
    
    public static String browseFilesystem(boolean open, String title,
            String cur, SimpleFileFilter fileFilter,
            Component closeTo, String defaultSaveFileName, boolean doUrl, String projectRoot) {
        // The incoming cur is converted with the root exactly as passed, possibly null. The
        // fallback to the active document's root below applies only to the returned path.
        String filePath = BrowseForStreamButton.browseFilesystem(open,title,ProjectManager.convertPropertyStringToPath(cur, projectRoot),fileFilter,closeTo,defaultSaveFileName,doUrl);

        //Now, i need to convert if possible
        if (projectRoot == null) {
            projectRoot = getCurrentDocProjectRoot();
        }
        filePath = ProjectManager.convertPathToPropertyString(filePath, projectRoot);

        return filePath;
    }
    
    /**
     * Follows the same order as browseFilesystem: the start directory is converted with the given
     * root, and the result with that root or, if it is null, the active document's root.
     */
    public static String browseForDirectory(String title, String cur, Component closeTo, String projectRoot) {
    	File filePath = BrowseForStreamButton.browseForDirectory(title, ProjectManager.convertPropertyStringToPath(cur, projectRoot), closeTo);
    	if (projectRoot == null) {
            projectRoot = getCurrentDocProjectRoot();
        }
    	return ProjectManager.convertPathToPropertyString(filePath.getPath(), projectRoot);
    }
    
    /**
     * The three instanceof checks are not chained with else, so if a panel matched more than one
     * type, the last match would win. The method returns null when there is no main panel, no
     * active panel, a panel of another type, or a null info object.
     */
    private static String getCurrentDocProjectRoot() {
        String projectRoot = null;

        if (LisaFrame.getLisaMainPanel() != null) {
            Component activePanel = LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
            if (activePanel != null) {
                if (activePanel instanceof TestCaseEditor) {
                    TestCaseEditor tce = (TestCaseEditor) activePanel;
                    projectRoot = (tce.getTestCaseInfo() != null) ? tce.getTestCaseInfo().getProjectRoot() : null;
                }
                if (activePanel instanceof SuiteEditor) {
                    SuiteEditor se = (SuiteEditor) activePanel;
                    projectRoot = (se.getSuiteInfo() != null) ? se.getSuiteInfo().getProjectRoot() : null;
                }
                if (activePanel instanceof RunDocEditor) {
                    RunDocEditor rde = (RunDocEditor) activePanel;
                    projectRoot = (rde.getRi() != null) ? rde.getRi().getProjectRoot() : null;
                }
            }
        }

        return projectRoot;
    }

	/**
	 * Unlike the filesystem browsers, the result is always converted with a null root and never
	 * consults the active document.
	 */
	public static String browseForURL(String title, String cur, Component closeTo) {
        String filePath = BrowseForStreamButton.browseForURL(title, cur, closeTo);

        //Now, i need to convert if possible
        filePath = ProjectManager.convertPathToPropertyString(filePath, (String)null);

        return filePath;
	}

	public static String browseClasspath(String title, String cur, Component closeTo) {
        String filePath = BrowseForStreamButton.browseClasspath(title, cur, closeTo);

        //Now, i need to convert if possible
        filePath = ProjectManager.convertPathToPropertyString(filePath, (String)null);

        return filePath;
	}

    /**
     * Every path the base button writes into its edit box is converted against the root of the
     * document active at that moment, so switching editors changes the result.
     */
    @Override
    protected void setEditBoxText(String filePath) {
        filePath = ProjectManager.convertPathToPropertyString(filePath, getCurrentDocProjectRoot());

        super.setEditBoxText(filePath);
    }
}

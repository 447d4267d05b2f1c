/*
 * Supplies the tree presentation and bookkeeping for a mobile step whose node is a WebElementNode,
 * built by createImpl. Icons and the tooltip come from the step's screenshot PNG: the icon getters
 * scale it to 32 or 64 pixels through ImageHelper, and the tooltip writes a phone-sized copy to a
 * temporary PNG referenced from HTML. Results are cached in instance fields so repeated calls
 * avoid rescaling, with the static resource icons as fallback when no screenshot exists. Renaming
 * the step rewrites failStep references in its own parameters.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.mobile.helpers.ImageHelper;
import com.obvelor.lisa.mobile.ui.editors.WebElementEditor;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.util.Parameter;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebElementController extends StepDelegateController<WebElementNode> {
    
	
    // Utility
	private static final Log LOGGER = LogFactory.getLog(WebElementNode.class);
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	
	// Constants
	public static final ImageIcon STATIC_LARGE_ICON = ModuleLegacy.resources.getIcon("icon.tctree.mobile.node", new Object[0]);
	public static final ImageIcon STATIC_SMALL_ICON = ModuleLegacy.resources.getIcon("icon.tctree.mobile.node.small", new Object[0]);
	
	// Variables
	private byte[] cachedScreenshotPng = null;
	private ImageIcon cachedLargeIcon = null;
	private ImageIcon cachedSmallIcon = null;
	private String cachedToolTip = null;
	
	
	
	@Override
	public Icon getSmallIcon() {
		if (getStep() != null) {
	    	byte[] firstScreenInStep = getStep().getScreenshotPng();
	    	if (firstScreenInStep != null) {
	    		// Arrays.equals compares contents, so a fresh array with identical bytes skips
	    		// rescaling; a null cache never equals a real screenshot, so the first call with a
	    		// screenshot always scales.
	    		if (!Arrays.equals(cachedScreenshotPng, firstScreenInStep)) {
	    			cachedScreenshotPng = firstScreenInStep;
	    			cachedSmallIcon = ImageHelper.resizeImage(cachedScreenshotPng, 32, 32);
	    		}
	    	}
		}
		// If the step later loses its screenshot, the last scaled icon is still returned rather
		// than the static one.
		return (cachedSmallIcon != null) ? cachedSmallIcon : STATIC_SMALL_ICON;
    }
    
    
	@Override
	public Icon getLargeIcon() {
		if (getStep() != null) {
	    	byte[] firstScreenInStep = getStep().getScreenshotPng();
	    	if (firstScreenInStep != null) {
	    		if (!Arrays.equals(cachedScreenshotPng, firstScreenInStep)) {
	    			cachedScreenshotPng = firstScreenInStep;
	    			cachedLargeIcon = ImageHelper.resizeImage(cachedScreenshotPng, 64, 64);
	    		}
	    	}
		}
        return (cachedLargeIcon != null) ? cachedLargeIcon : STATIC_LARGE_ICON;
    }
	
	
	
	@Override
    protected WebElementNode createImpl() {
        return new WebElementNode();
    }
	
	
    @Override
    public String getHelpString() {
        return "Mobile step help";
    }
	
	
    @Override
    public Collection<FullTypeExplain> getFavoriteFilters() {
    	return FilterController.otherFavorites;
    }
    
    
    @Override
    public String getEditorName() {
        return "Mobile Step Editor";
    }
    
    
    @Override
	public String getToolTipText() {
    	if (getStep() != null) {
	    	byte[] firstScreenInStep = getStep().getScreenshotPng();
	    	if (firstScreenInStep != null) {
	    		// Built only once; a later screenshot change does not refresh the tooltip.
	    		if (cachedToolTip == null) {
	    			ImageIcon tooltipIcon = ImageHelper.resizeImage(firstScreenInStep, WebElementEditor.IPHONE_3GS_SIZE.width, WebElementEditor.IPHONE_3GS_SIZE.height);
	    			Image image = tooltipIcon.getImage();
	    		    // Redrawn into a BufferedImage because ImageIO.write takes a RenderedImage,
	    		    // not the plain Image held by the icon.
	    		    BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
	    		    Graphics2D g = bi.createGraphics();
	    		    g.drawImage(image, 0, 0, null);
	    		    g.dispose();
	            	try {
	    	            // The HTML tooltip loads its image by URL, so the PNG goes to a temp file
	    	            // that is removed when the JVM exits.
	    	            File f = File.createTempFile("tooltip", ".png");
	    	            f.deleteOnExit();
	    	            ImageIO.write(bi, "png", f);
	    	            cachedToolTip = "<html><img src=\"" + f.toURI().toURL() + "\"/></html>";
	    	        }
	    	        catch (Exception e) {
	    	            LOGGER.error("Error creating tooltip ", e);
	    	            // Nothing is cached on failure, so the next call tries again.
	    	            return null;
	    	        }
	    		}
	    	}
    	}
    	return cachedToolTip;
    	
	}
    
    @Override
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
    	super.gatherOtherConnections(stepConnections);
		StepConnection.invisible(getName(), "*", this, stepConnections);
    }

    @Override
    public void stepNameChanged(String oldName, String newName) {
		super.stepNameChanged(oldName, newName);
		for (Parameter p : getStep().getParameters()) {
			String value = p.getValue();
			// Only values ending in the reference are rewritten, but replace swaps every
			// occurrence; for example renaming Login to Start turns "a;failStep=Login" into
			// "a;failStep=Start".
			if (value != null && value.endsWith("failStep=" + oldName)) {
				p.setValue(value.replace("failStep=" + oldName, "failStep=" + newName));
			}
		}
	}
    
}

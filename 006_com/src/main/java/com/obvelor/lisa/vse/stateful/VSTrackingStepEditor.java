/*
 * Swing form for a tracking step. display builds the widgets on first use, then copies the step's
 * image and live property names and its error step into them. isEditorValid requires an image
 * property name and an error step, and save writes the fields back, turning an empty live name
 * into null so execute skips the live lookup. The two property fields are PrefillCombo boxes
 * seeded with the default names and keyed by the step's preference keys.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final public class VSTrackingStepEditor extends CustomEditor {
    @NonNls
	final public static String CLASS = "com.obvelor.lisa.vse.stateful.VSTrackingStepEditor";

	@SuppressWarnings("unused")	
	private static final Log log = LogFactory.getLog(VSTrackingStepEditor.class.getName());

	/**
	 * Same names as the step's field defaults, so the default appears among the choices.
	 */
	private static final String[] DEF_IMAGE_PROPS = new String [] 
	      {"lisa.vse.image.response"};

	private static final String[] DEF_LIVE_PROPS = new String [] 
		  {"lisa.vse.live.response"};
	
	private PrefillCombo imageResponseProperty;
	private PrefillCombo liveResponseProperty;
	private NodeListDropdown onExceptionStep;

	public void display() {
	    // imageResponseProperty stays null until setup runs, so it marks whether the widgets
	    // exist.
	    if(imageResponseProperty==null)
	    	setup();
	
	    final VSTrackingStepController dsc = (VSTrackingStepController)getController();
	    final VSTrackingStep s = dsc.getStep();
	    
	    imageResponseProperty.setText(s.getImageResponseProperty());
	    liveResponseProperty.setText(s.getLiveResponseProperty());
	    
	    // The node list is reloaded on every display, so steps added since the last display can be
	    // chosen.
	    onExceptionStep.setList(dsc.getTestCaseInfo().getNodes());
	    // getOnError can be null after initialize, so it is passed through StrUtil.safeString
	    // first.
	    onExceptionStep.setCurrElement(StrUtil.safeString(s.getOnError()));
	}
	
	private void setup() {
	    setLayout(new ExpressionLayout("VSTrackingStepEditor"));
	
	    setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
	    
	    Properties props = System.getProperties();
	    imageResponseProperty = new PrefillCombo(VSTrackingStep.IMG_PROP_PREF_KEY, props,
	            DEF_IMAGE_PROPS, LisaPrefs.getLisaPrefsObj(), true, null);
	    liveResponseProperty = new PrefillCombo(VSTrackingStep.LIVE_PROP_PREF_KEY, props,
	            DEF_LIVE_PROPS, LisaPrefs.getLisaPrefsObj(), true, null);
	    
	    onExceptionStep = new NodeListDropdown(false, true, true);

	    // Each component is added under a name that the ExpressionLayout named
	    // VSTrackingStepEditor uses to place it.
	    add("irpLabel", new JLabel(ModuleLegacy.resources.get("vse.tracking.editor.img.resp.prop"), JLabel.RIGHT));
	    add("irp", imageResponseProperty.getComponent());
	    
	    add("lrpLabel", new JLabel(ModuleLegacy.resources.get("vse.tracking.editor.live.resp.prop"), JLabel.RIGHT));
	    add("lrp", liveResponseProperty.getComponent());

	    add("oeLabel", new JLabel(ModuleLegacy.resources.get("vse.tracking.editor.on.exception"), JLabel.RIGHT));
	    add("oe", onExceptionStep);
	}
	
	/**
	 * Returns the message for the first failed check, testing the image property before the error
	 * step, or null when both are set.
	 */
	public String isEditorValid() {
	    if (StrUtil.isEmpty(imageResponseProperty.getText())) {
	        return ModuleLegacy.resources.get("vse.tracking.editor.need.image.property");
	    } else if(StrUtil.isEmpty(onExceptionStep.getCurrentNodeName())) {
	        return ModuleLegacy.resources.get("vse.tracking.editor.need.oe.step");    
	    }
	
	    return null;
	}

	public void save() {
	    final VSTrackingStepController dsc = (VSTrackingStepController)getController();
	    final VSTrackingStep s = dsc.getStep();
	    
	    String liveResProp = liveResponseProperty.getText();
	    // A blank live name becomes null, which also keeps writeSubXML from saving an empty live
	    // tag.
	    if (StrUtil.isEmpty(liveResProp)) { liveResProp = null; }
	    
	    s.setImageResponseProperty(imageResponseProperty.getText());
	    s.setLiveResponseProperty(liveResProp);
	    s.setOnError(onExceptionStep.getCurrentNodeName());
	}
}

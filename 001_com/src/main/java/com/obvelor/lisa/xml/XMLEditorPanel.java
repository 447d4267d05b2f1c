/*
 * An XML editor that rebuilds NetBeansEditorPanel's layout: the editor components sit in a slider
 * container, with a small button at the bottom. The button toggles an XPath editor in the
 * container's bottom slider. The XPath editor is given a reference back to this panel. main opens
 * the editor standalone in a frame.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.xml.xpath.XPathEditorPanel;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.controls.ITKOJSliderPanelContainer;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.garvarix.asc.sliderpanel.JSliderPanel;
import com.garvarix.asc.sliderpanel.JSliderPanelContainer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class XMLEditorPanel extends NetBeansEditorPanel {

  private JPanel topPanel;
  private JSliderPanelContainer sliderPanelContainer;
  private JPanel bottomButtonPanel;
  private JButton xPathButton;
  private XPathEditorPanel xPathEditorPanel;

  public XMLEditorPanel() {
    super(EditorType.XML);
    initComponents();
  }

  private void initComponents() {
    // Clears whatever components the superclass constructor placed, so only the layout built below
    // is shown.
    removeAll();
    topPanel = new JPanel(new BorderLayout());
    sliderPanelContainer = new ITKOJSliderPanelContainer();
    bottomButtonPanel = new JPanel();
    xPathButton = new JButton();
    xPathEditorPanel = new XPathEditorPanel();


    CellConstraints cc = new CellConstraints();
    bottomButtonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    // One-cell form layout; the XPath button is placed at column 1, row 1.
    bottomButtonPanel.setLayout(new FormLayout("default", "default"));


    // ---- xPathButton ----
    xPathButton.setText(ModuleXML.resources.get("autogen.xml.XMLEditorPanel.str.0"));
    // A 10-point font with 11 px side margins and no vertical margin keeps the toggle button
    // compact.
    xPathButton.setFont(xPathButton.getFont().deriveFont(10f));
    xPathButton.setMargin(new Insets(0, 11, 0, 11));
    bottomButtonPanel.add(xPathButton, cc.xy(1, 1));

    add(bottomButtonPanel, BorderLayout.SOUTH);

    // The superclass's editor components go into topPanel, which becomes the slider container's
    // base, so the XPath panel slides in below it.
    addComponents(topPanel);
    sliderPanelContainer.addBaseComponent(topPanel);
    add(sliderPanelContainer, BorderLayout.CENTER);

    // binding listeners
    xPathButton.addActionListener(new ToggleXPathEditor());
    xPathEditorPanel.setXmlEditorPanel(this);
  }

  /**
   * The added flag makes the header swap run once per listener: the first click replaces the first
   * child of the slider's panel with a titled header.
   */
  private class ToggleXPathEditor implements ActionListener {
    private boolean added;

    public void actionPerformed(ActionEvent actionEvent) {
      JSliderPanel bottomSliderPanel = sliderPanelContainer.getBottomSlider();
      JPanel panel = (JPanel) bottomSliderPanel.getComponent(0);
      if (!added) {
        panel.remove(0);
        panel.add(ClientUtils.getTitlePanel(ModuleXML.resources.get("autogen.xml.XMLEditorPanel.str.0")),0);
        added = true;
      }
      // A hidden slider is docked, pinned, cleared and then shown with the XPath editor. A visible
      // one is hidden, unless it is already mid-hide, in which case the click does nothing.
      if (!bottomSliderPanel.isVisible()) {
        bottomSliderPanel.setMenuBarVisible(false);
        bottomSliderPanel.setDock(true);
        bottomSliderPanel.setPin(true);
        bottomSliderPanel.removeSliderContent();
        sliderPanelContainer.showPanelBottom(xPathEditorPanel, 2);
      } else if (!bottomSliderPanel.isSliderHiding()) {
        sliderPanelContainer.hidePanelBottom(2);
      }
    }
  }

  /**
   * Standalone launcher: a 600x400 frame holding an editor preloaded with "<test/>".
   */
  @NonNls
  public static void main(String[] args) {
    JFrame frame = new JFrame();
    XMLEditorPanel xmlEditorPanel = new XMLEditorPanel();
    xmlEditorPanel.setText("<test/>");
    frame.add(xmlEditorPanel);
    frame.setSize(600, 400);
    frame.setVisible(true);
  }

}

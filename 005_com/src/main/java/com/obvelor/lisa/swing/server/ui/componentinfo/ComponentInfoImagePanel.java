/*
 * Shows a captioned, fixed-size box holding a component's screen image, or a placeholder icon with
 * text when no image bytes are given. The caption and the fallback message are set separately. The
 * message only reaches the screen on the next setComponentImage call with null bytes.
 */
package com.obvelor.lisa.swing.server.ui.componentinfo;

import com.obvelor.lisa.resources.ResourceLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ComponentInfoImagePanel extends JPanel {
    /**
     * Placeholder icon loaded once and shared by all panels.
     */
    private static ImageIcon noImageIcon =
        ResourceLoader.loadIcon("logo5-40x40.png");

    private JLabel componentImageValueLabel;
    private String message;
    private JLabel componentImageTextLabel;


    /**
     * Create a new ComponentInfoImagePanel.
     *
     */
    public ComponentInfoImagePanel() {
        setLayout(new GridBagLayout());

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        componentImageValueLabel = new JLabel();
        // Preferred, minimum and maximum are all 195 by 195, so the grid bag cannot grow or shrink
        // the image box; the image is shown at its own size, not scaled to the box.
        Dimension size = new Dimension(195, 195);
        componentImageValueLabel.setPreferredSize(size);
        componentImageValueLabel.setMinimumSize(size);
        componentImageValueLabel.setMaximumSize(size);
        componentImageValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        componentImageValueLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        // Text, when shown, sits centered below the icon.
        componentImageValueLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        componentImageValueLabel.setBorder(BorderFactory.createLineBorder(Color.black, 2));
        componentImageValueLabel.setBackground(Color.white);
        componentImageValueLabel.setOpaque(true);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;

        componentImageTextLabel = new JLabel("Component image:");
        add(componentImageTextLabel, constraints);
        add(Box.createVerticalStrut(7), constraints);

        // avoid stretching the component image label
        constraints.gridwidth = 1;
        add(componentImageValueLabel, constraints);

        // a horizontal strut takes up the remaining width of the row
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // This strut takes all spare width of the image row, so the image cell stays at its
        // 195-pixel width.
        constraints.weightx = 1.0;
        add(Box.createHorizontalStrut(0), constraints);

        // create a component in the south area to stretch the entire panel
        constraints.weightx = 1.0;
        // With weighty 1 this last row soaks up spare height, keeping the caption and image at the
        // top.
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        add(Box.createHorizontalStrut(0), constraints);
    }

    /**
     * Set the image for the selected component.
     *
     * @param componentImage the image for the selected component, or
     *   null if the image is not available.
     */
    public void setComponentImage(byte[] componentImage) {
        // Three cases: image bytes replace the icon, clear the text and clear any pending message;
        // with no bytes, a stored message is shown under the placeholder icon; otherwise the
        // default text is used. Because the message is cleared on success, a later null image
        // falls back to the default text unless setMessage is called again.
        if (componentImage != null) {
            Icon screenCaptureIcon = new ImageIcon(componentImage);
            componentImageValueLabel.setIcon(screenCaptureIcon);
            componentImageValueLabel.setText(null);
            message = null;
        } else if (message != null) {
            componentImageValueLabel.setIcon(noImageIcon);
            componentImageValueLabel.setText(message);
        } else {
            componentImageValueLabel.setIcon(noImageIcon);
            componentImageValueLabel.setText("Image not available.");
        }
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only stores the message; the label changes on the next setComponentImage(null).
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setLabelText(String labelText) {
        componentImageTextLabel.setText(labelText);
    }

    public String getLabelText() {
        return componentImageTextLabel.getText();
    }
}

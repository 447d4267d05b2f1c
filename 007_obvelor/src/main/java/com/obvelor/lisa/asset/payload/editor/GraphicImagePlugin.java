package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.GraphicImagePayload;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows the image of a graphic image payload; a button loads another image from a file.
 */
public class GraphicImagePlugin extends AbstractNoncompactEditorPlugin {

	private final GraphicImagePayload payload;

	private JPanel panel;

	private JLabel imageLabel;

	private byte[] loaded;

	public GraphicImagePlugin(AssetContext assetContext, GraphicImagePayload payload) {
		super(assetContext);
		this.payload = payload;
	}

	private void showImage(byte[] bytes) {
		imageLabel.setIcon(bytes == null || bytes.length == 0 ? null : new ImageIcon(bytes));
	}

	public JComponent getComponent() {
		if (panel == null) {
			panel = new JPanel(new BorderLayout());
			panel.setOpaque(false);
			imageLabel = new JLabel();
			showImage(payload.getBytes());
			panel.add(new JScrollPane(imageLabel), BorderLayout.CENTER);
			JButton load = new JButton("...");
			load.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser();
					if (chooser.showOpenDialog(panel) != JFileChooser.APPROVE_OPTION) {
						return;
					}
					try {
						byte[] bytes = Files.readAllBytes(chooser.getSelectedFile().toPath());
						ImageIcon icon = new ImageIcon(bytes);
						if (icon.getIconWidth() < 0 || icon.getIconHeight() < 0) {
							JOptionPane.showMessageDialog(panel, chooser.getSelectedFile().getPath(), "", JOptionPane.ERROR_MESSAGE);
							return;
						}
						loaded = bytes;
						showImage(bytes);
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(panel, ex.getMessage(), "", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			panel.add(load, BorderLayout.SOUTH);
		}
		return panel;
	}

	protected void clearComponent() {
		panel = null;
		imageLabel = null;
	}

	protected boolean doHasChanged() {
		return loaded != null;
	}

	protected void doUpdatePayload() {
		if (loaded != null) {
			payload.setBytes(loaded);
			loaded = null;
		}
	}

	protected String doIsEditorValid() {
		return null;
	}
}

package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;

import java.awt.BorderLayout;

/**
 * Shows a payload result with the payload's own viewer.
 */
public class ViewPayloadResult extends ViewResultsPanel {

	private Payload<?> payload;

	public ViewPayloadResult(ViewResultMasterPanel mp) {
		super(mp);
		setup();
	}

	protected void setup() {
		setLayout(new BorderLayout());
	}

	/**
	 * @param o the payload shown; anything else shows nothing.
	 */
	public void setResult(Object o) {
		payload = o instanceof Payload<?> ? (Payload<?>) o : null;
	}

	public void display() {
		removeAll();
		PayloadViewerPlugin viewer = payload == null ? null
				: payload.getViewerPlugin(DefaultAssetContextFactory.getInstance().getRootAssetContext());
		if (viewer == null) {
			showNothingDoing(this);
		} else {
			add(viewer.getComponent(false), BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}
}

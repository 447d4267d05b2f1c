package com.obvelor.lisa.mobile.ui.recorder;

import com.obvelor.lisa.mobile.ui.edit.EditPartViewer;
import com.obvelor.lisa.mobile.ui.toolbar.ToolBarManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

/**
 * The interface of the edit part viewer used to view {@link Recorder}.
 *
 */
public interface RecorderEditPartViewer extends EditPartViewer {

	/**
	 * The recording state.
	 */
	public enum State {
		/**
		 * The asset state.
		 */
		ASSET,
		/**
		 * The device connected state.
		 */
		CONNECT,
		/**
		 * The done state.
		 */
		DONE,
		/**
		 * The initial state.
		 */
		INITIAL,
		/**
		 * The recording state.
		 */
		RECORD;
	}

	/**
	 * Create and embed the controls into the parent JPanel
	 */
	void create();

	/**
	 * Get the content of the viewer.
	 * @return The content.
	 */
	RecorderEditPart getContents();

	/**
	 * Get the extra size of the viewer.
	 * @return The extra size.
	 */
	Dimension getExtraSize();

	/**
	 * Get the model.
	 * @return The model.
	 */
	Recorder getRecorder();

	/**
	 * Get the state of the viewer.
	 * @return The state.
	 */
	State getState();

	/**
	 * Get the tool bar manager.
	 * @return The tool bar manager.
	 */
	ToolBarManager getToolBarManager();

	/**
	 * Check if the viewer is currently recording.
	 * @return {@code true} if currently recording.
	 * @see #getState()
	 */
	boolean isRecording();

	/**
	 * Refresh the scroll pane size.
	 * @param imageSizeIncluded If the size should include the size of the
	 * image or not.
	 */
	void refreshSize(boolean imageSizeIncluded);

	/**
	 * Refresh the visuals.
	 */
	void refreshVisuals();

	/**
	 * Set the recording state.
	 * @param state The recording state.
	 * @see State#ASSET
	 * @see State#CONNECT
	 * @see State#DONE
	 * @see State#INITIAL
	 * @see State#RECORD
	 */
	void setState(State state);

	/**
	 * Show the popup menu.
	 * @param source The source component. Cannot be null.
	 * @param location The location of the click. Cannot be null.
	 */
	void showPopupMenu(Component source, Point location);

}

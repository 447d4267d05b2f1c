package com.obvelor.lisa.mobile.ui.recorder;

import java.awt.Dimension;

import javax.swing.ImageIcon;

/**
 * Constants for the recorder.
 */
public interface RecorderConstants {

	/**
	 * The command for doing select asset.
	 */
	public static final String CMD_ASSET = "asset";

	/**
	 * The command for finishing the recorder.
	 */
	public static final String CMD_DONE = "done";

	/**
	 * The command for starting recording.
	 */
	public static final String CMD_RECORD_START = "recordStart";

	/**
	 * The command for stopping recording.
	 */
	public static final String CMD_RECORD_STOP = "recordStop";

	/**
	 * The zoom combo box command.
	 */
	public static final String CMD_ZOOM = "zoom";

	/**
	 * The command for zooming in the recorder.
	 */
	public static final String CMD_ZOOM_IN = "zoomIn";

	/**
	 * The command for zooming out the recorder.
	 */
	public static final String CMD_ZOOM_OUT = "zoomOut";

	/**
	 * The command for zooming to fit the window.
	 */
	public static final String CMD_ZOOM_TO_FIT = "zoomToFit";

	/**
	 * The command for 0.50 zoom level.
	 */
	public static final String CMD_ZOOM_050 = "zoom050";

	/**
	 * The command for 1.0 zoom level.
	 */
	public static final String CMD_ZOOM_100 = "zoom100";

	/**
	 * The command for 2.0 zoom level.
	 */
	public static final String CMD_ZOOM_200 = "zoom200";

	/**
	 * Timeout connecting to phone gap.
	 */
	public static final String ERR_TIMEOUT_PHONEGAP = "A timeout occurred while connecting to Phonegap";

	/**
	 * The asset small icon.
	 */
	public static final ImageIcon ICON_ASSET_16x16 = RecorderUtils.getIcon("asset_16x16.png");

	/**
	 * The asset large icon.
	 */
	public static final ImageIcon ICON_ASSET_24x24 = RecorderUtils.getIcon("asset_24x24.png");

	/**
	 * The done small icon.
	 */
	public static final ImageIcon ICON_DONE_16x16 = RecorderUtils.getIcon("MT24_16x16_A.png");

	/**
	 * The done large icon.
	 */
	public static final ImageIcon ICON_DONE_24x24 = RecorderUtils.getIcon("MT24_24x24_A.png");

	/**
	 * An empty small icon.
	 */
	public static final ImageIcon ICON_EMPTY_16x16 = RecorderUtils.getIcon("empty_16x16.png");

	/**
	 * An empty medium icon.
	 */
	public static final ImageIcon ICON_EMPTY_24x24 = RecorderUtils.getIcon("empty_24x24.png");

	/**
	 * An empty large icon.
	 */
	public static final ImageIcon ICON_EMPTY_32x32 = RecorderUtils.getIcon("empty_32x32.png");

	/**
	 * The start recording small icon.
	 */
	public static final ImageIcon ICON_RECORD_START_16x16 = RecorderUtils.getIcon("record_start_16x16.png");

	/**
	 * The start recording large icon.
	 */
	public static final ImageIcon ICON_RECORD_START_24x24 = RecorderUtils.getIcon("record_start_24x24.png");

	/**
	 * The stop recording small icon.
	 */
	public static final ImageIcon ICON_RECORD_STOP_16x16 = RecorderUtils.getIcon("record_stop_16x16.png");

	/**
	 * The stop recording large icon.
	 */
	public static final ImageIcon ICON_RECORD_STOP_24x24 = RecorderUtils.getIcon("record_stop_24x24.png");

	/**
	 * The small zoom in icon.
	 */
	public static final ImageIcon ICON_ZOOM_IN_16x16 = RecorderUtils.getIcon("zoom_in_16x16.gif");

	/**
	 * The large zoom in icon.
	 */
	public static final ImageIcon ICON_ZOOM_IN_24x24 = RecorderUtils.getIcon("zoom_in_24x24.gif");

	/**
	 * The small zoom out icon.
	 */
	public static final ImageIcon ICON_ZOOM_OUT_16x16 = RecorderUtils.getIcon("zoom_out_16x16.gif");

	/**
	 * The large zoom out icon.
	 */
	public static final ImageIcon ICON_ZOOM_OUT_24x24 = RecorderUtils.getIcon("zoom_out_24x24.gif");

	/**
	 * The asset selection title.
	 */
	public static final String MSG_ASSET_SELECTION_TITLE = "Asset";

	/**
	 * The toolbar asset button text.
	 */
	public static final String MSG_BTN_ASSET = "Asset";

	/**
	 * The toolbar done button text.
	 */
	public static final String MSG_BTN_DONE = "Done";

	/**
	 * The toolbar asset start recording button text.
	 */
	public static final String MSG_BTN_RECORD_START = "Record";

	/**
	 * The toolbar asset stop recording button text.
	 */
	public static final String MSG_BTN_RECORD_STOP = "Stop";

	/**
	 * The toolbar asset button description.
	 */
	public static final String MSG_DESC_ASSET = "Select an asset";

	/**
	 * The toolbar done button description.
	 */
	public static final String MSG_DESC_DONE = "Save the recording an exit";

	/**
	 * The toolbar recording start button description.
	 */
	public static final String MSG_DESC_RECORD_START = "Start recording";

	/**
	 * The toolbar recording stop button description.
	 */
	public static final String MSG_DESC_RECORD_STOP = "Stop recording";

	/**
	 * The toolbar zoom option button description.
	 */
	public static final String MSG_DESC_ZOOM_FACTOR = "Sets the specified zoom factor";

	/**
	 * The toolbar zoom in button description.
	 */
	public static final String MSG_DESC_ZOOM_IN = "Increase the zoom factor";

	/**
	 * The toolbar zoom out button description.
	 */
	public static final String MSG_DESC_ZOOM_OUT = "Decrease the zoom factor";

	/**
	 * The toolbar zoom to fit button description.
	 */
	public static final String MSG_DESC_ZOOM_TO_FIT = "Reset the zoom factor";

	/**
	 * The toolbar hide text command message.
	 */
	public static final String MSG_TOOLBAR_HIDE_TEXT = "Hide text";

	/**
	 * The toolbar show large command message.
	 */
	public static final String MSG_TOOLBAR_SHOW_LARGE_ICONS = "Show large icons";

	/**
	 * The toolbar show small command message.
	 */
	public static final String MSG_TOOLBAR_SHOW_SMALL_ICONS = "Show small icons";

	/**
	 * The toolbar show text command message.
	 */
	public static final String MSG_TOOLBAR_SHOW_TEXT = "Show text";

	/**
	 * The toolbar zoom option combo box message.
	 */
	public static final String MSG_ZOOM = "Zoom";

	/**
	 * The toolbar zoom option button format.
	 */
	public static final String MSG_ZOOM_FACTOR = "Zoom {0}%";

	/**
	 * The toolbar 0.5 zoom message.
	 */
	public static final String MSG_ZOOM_050 = "Zoom 1:2";

	/**
	 * The toolbar 1.0 zoom message.
	 */
	public static final String MSG_ZOOM_100 = "Zoom 1:1";

	/**
	 * The toolbar 2.0 zoom message.
	 */
	public static final String MSG_ZOOM_200 = "Zoom 2:1";

	/**
	 * The toolbar zoom in button text.
	 */
	public static final String MSG_ZOOM_IN = "Zoom In";

	/**
	 * The toolbar zoom out button text.
	 */
	public static final String MSG_ZOOM_OUT = "Zoom Out";

	/**
	 * The toolbar zoom to fit button text.
	 */
	public static final String MSG_ZOOM_TO_FIT = "Zoom to Fit";

	/**
	 * The property change request for popup menu.
	 */
	public static final String REQ_POPUP_MENU = "popupMenuRequest";

	/**
	 * The property change request for tap mouse event.
	 */
	public static final String REQ_TAP = "tapRequest";

	/**
	 * The zoom combo box request.
	 */
	public static final String REQ_ZOOM = "zoomRequest";

	/**
	 * The property change request for zoom in.
	 */
	public static final String REQ_ZOOM_IN = "zoomInRequest";

	/**
	 * The property change request for zoom out.
	 */
	public static final String REQ_ZOOM_OUT = "zoomOutRequest";

	/**
	 * The property change request for zooming to fit the size.
	 */
	public static final String REQ_ZOOM_TO_FIT = "zoomToFit";

	/**
	 * The minimum recorder size.
	 */
	public static final Dimension SIZE_CONTENTS_MIN = new Dimension(100, 100);

	/**
	 * The minimum dialog size.
	 */
	public static final Dimension SIZE_DIALOG_MIN = new Dimension(200, 200);

	/**
	 * The recorder window title.
	 */
	public static final String TITLE_RECORDER = "Recorder";

	/**
	 * The window title format.
	 */
	public static final String TITLE_RECORDER_WITH_ASSET = "Recorder - {0}";

	/**
	 * The toolbar zoom factors.
	 */
	public static final double[] ZOOM_FACTORS = { 0.25, 0.5, 0.75, 1.0, 1.5, 2.0, 3.0, 4.0 };

}

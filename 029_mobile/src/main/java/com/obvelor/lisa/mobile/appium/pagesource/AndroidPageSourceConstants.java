/*
 * Fully qualified Android view class names, which the Android translator compares with page-source
 * element names to classify elements. Two fixed sets are built from them, one of dialog types and
 * one of scrollable types, and the Perfecto translator checks an element's class attribute against
 * the scrollable set.
 */
package com.obvelor.lisa.mobile.appium.pagesource;

/**
 *  Page source constants for Android.
 */
public interface AndroidPageSourceConstants
{
	/**
	 * Each value is a complete class name because Android page-source elements are named by their
	 * widget class, so comparisons against node names must match exactly.
	 */
	String BUTTON           = "android.widget.Button";             // NON-NLS
	String CALENDAR_VIEW    = "android.widget.CalendarView";       // NON-NLS
	String CHECK_BOX        = "android.widget.CheckBox";           // NON-NLS
	String CHECKED_TEXT_VIEW= "android.widget.CheckedTextView";    // NON-NLS
	String DATE_PICKER      = "android.widget.DatePicker";         // NON-NLS
	String EDIT_TEXT        = "android.widget.EditText";           // NON-NLS
	String FRAME_LAYOUT     = "android.widget.FrameLayout";        // NON-NLS
	String IMAGE_VIEW       = "android.widget.ImageView";          // NON-NLS
	String LINEAR_LAYOUT    = "android.widget.LinearLayout";       // NON-NLS
	/**
	 * LIST_VIEW and SCROLL_VIEW make up the Android scrollable set; adding a scrolling widget
	 * there means extending that set, not just adding a constant here.
	 */
	String LIST_VIEW        = "android.widget.ListView";           // NON-NLS
	String NUMBER_PICKER    = "android.widget.NumberPicker";       // NON-NLS
	/**
	 * POPUP_MENU and POPUP_WINDOW are the only names in the Android dialog set, so a pop-up of any
	 * other class is not found as a dialog.
	 */
	String POPUP_MENU       = "android.widget.PopupMenu";          // NON-NLS
	String POPUP_WINDOW     = "android.widget.PopupWindow";        // NON-NLS
	String RADIO_BUTTON     = "android.widget.RadioButton";        // NON-NLS
	String RADIO_GROUP      = "android.widget.RadioGroup";         // NON-NLS
	String RELATIVE_LAYOUT  = "android.widget.RelativeLayout";     // NON-NLS
	String SCROLL_VIEW      = "android.widget.ScrollView";         // NON-NLS
	String SEEK_BAR         = "android.widget.SeekBar";            // NON-NLS
	String SPINNER          = "android.widget.Spinner";            // NON-NLS
	String SWITCH           = "android.widget.Switch";             // NON-NLS
	String TAB_WIDGET       = "android.widget.TabWidget";          // NON-NLS
	String TABLE_LAYOUT     = "android.widget.TableLayout";        // NON-NLS
	String TABLE_ROW        = "android.widget.TableRow";           // NON-NLS
	/**
	 * TEXT_VIEW is the one tag on which the Android translator lets the password attribute serve
	 * as an XPath anchor.
	 */
	String TEXT_VIEW        = "android.widget.TextView";           // NON-NLS
	String TIME_PICKER      = "android.widget.TimePicker";         // NON-NLS
	String TOGGLE_BUTTON    = "android.widget.ToggleButton";       // NON-NLS
	/**
	 * VIEW and WEB_VIEW come from the android.view and android.webkit packages rather than
	 * android.widget, so their prefixes differ from the rest.
	 */
	String VIEW             = "android.view.View";                 // NON-NLS
	String WEB_VIEW         = "android.webkit.WebView";            // NON-NLS
}

package com.obvelor.lisa.mobile.appium.pagesource;

/**
 *  Page source constants for iOS.
 */
public interface IOSPageSourceConstants
{
	/**
	 * iOS element names compared exactly against node names by the iOS translator.
	 */
	String ACTION_SHEET      = "UIAActionSheet"; // NON-NLS
	String ACTIVITY_INDICATOR= "UIAActivityIndicator"; // NON-NLS
	String ALERT             = "UIAAlert"; // NON-NLS
	String APPLICATION       = "UIAApplication"; // NON-NLS
	String BUTTON            = "UIAButton"; // NON-NLS
	String ELEMENT           = "UIAElement"; // NON-NLS
	String IMAGE             = "UIAImage"; // NON-NLS
	String KEY               = "UIAKey"; // NON-NLS
	String KEYBOARD          = "UIAKeyboard"; // NON-NLS
	String LINK              = "UIALink"; // NON-NLS
	String PAGE_INDICATOR    = "UIAPageIndicator"; // NON-NLS
	String PICKER            = "UIAPicker"; // NON-NLS
	String PICKER_WHEEL      = "UIAPickerWheel"; // NON-NLS
	String POPOVER           = "UIAPopover"; // NON-NLS
	String PROGRESS_INDICATOR= "UIAProgressIndicator"; // NON-NLS
	String SCROLL_VIEW       = "UIAScrollView"; // NON-NLS
	String SEARCH_BAR        = "UIASearchBar"; // NON-NLS
	String SECURE_TEXT_FIELD = "UIASecureTextField"; // NON-NLS
	String SEGMENTED_CONTROL = "UIASegmentedControl"; // NON-NLS
	String SLIDER            = "UIASlider"; // NON-NLS
	String STATIC_TEXT       = "UIAStaticText"; // NON-NLS
	String STATUS_BAR        = "UIAStatusBar"; // NON-NLS
	String SWITCH            = "UIASwitch"; // NON-NLS
	String TAB_BAR           = "UIATabBar"; // NON-NLS
	String TABLE_VIEW        = "UIATableView"; // NON-NLS
	String TABLE_CELL        = "UIATableCell"; // NON-NLS
	String TABLE_GROUP       = "UIATableGroup"; // NON-NLS
	String TEXT_FIELD        = "UIATextField"; // NON-NLS
	String TEXT_VIEW         = "UIATextView"; // NON-NLS
	String TOOLBAR           = "UIAToolbar"; // NON-NLS
	String WEB_VIEW          = "UIAWebView"; // NON-NLS
	String WINDOW            = "UIAWindow"; // NON-NLS
	String NAVIGATION_BAR    = "UIANavigationBar"; // NON-NLS
}

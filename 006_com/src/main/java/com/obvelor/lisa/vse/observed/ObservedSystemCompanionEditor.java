package com.obvelor.lisa.vse.observed;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.CustomCompanionEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.controls.DateTime;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** 
 * Companion editor for <code>ObservedSystemCompanion</code>s.
 * <p>You can set up when we will use these numbers,
 * the assumed runlength (number of stats),
 * how large a block (buffer) we can get back,
 * and which provider class to use.
 */
public final class ObservedSystemCompanionEditor extends CustomCompanionEditor implements ListSelectionListener, ChangeListener {

    /** Fully qualified name of this class. */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor";

    private static final String MILLISECONDS = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.milliseconds"); //$NON-NLS-1$
    private static final String SECONDS = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.seconds"); //$NON-NLS-1$
    private static final String MINUTES = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.minutes"); //$NON-NLS-1$
    private static final String HOURS = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.hours"); //$NON-NLS-1$
    private static final String DAYS = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.days"); //$NON-NLS-1$
    private static final String NO_PROVIDER = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.no.provider"); //$NON-NLS-1$
    /**
     * Parallel to UNITS: index i of a unit combo box maps to UNITS[i], so both arrays must keep
     * the same order and length.
     */
    private static final String[] UNIT_NAMES = new String[] {MILLISECONDS, SECONDS, MINUTES, HOURS, DAYS};
    /**
     * Calendar field constants are stored in the companion; selectProperUnit and save translate
     * between these and combo box indices.
     */
    private static final int[] UNITS = new int[] {Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR, Calendar.DAY_OF_MONTH};

    private static final String startTSToolTip = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.starttstooltip"); //$NON-NLS-1$
    private static final String endTSToolTip = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.endtstooltip"); //$NON-NLS-1$
    private static final String arlToolTip = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.arltooltip"); //$NON-NLS-1$
    private static final String bufferSizeToolTip = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.buffersizetooltip"); //$NON-NLS-1$
    private static final String enabledToolTip = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.enabledtooltip"); //$NON-NLS-1$
    private static final Insets EMPTY_MARGIN = new Insets(0, 0, 0, 0);

    /** Get our help string */
    @Override
    public String getHelpString() { return null; }

    private CompanionController controller;

    /** The starting timestamp (in 'the past'). */
    private DateTime startTS;

    /** The ending timestamp. */
    private DateTime endTS;

    /** Integer field for how many samples we expect to get. */
    private JFormattedTextField assumedRunLength;

    /** ComboBox allowing user to select between milliseconds, seconds, minutes, hours and days. */
    private JComboBox assumedRunLengthUnit;

    /** From our start timestamp to our end timestamp, how long is so? */
    private JLabel observedLength;

    /** Integer field that specifies how many of our samples we want at once. */
    private JFormattedTextField bufferSize;

    /** ComboBox allowing user to select between milliseconds, seconds, minutes, hours and days. */
    private JComboBox bufferSizeUnit;

    /** Checkbox allowing user to turn us off (specifically so users can say no, for now, but
     * not lose their current settings. */
    private JCheckBox enabled;

    /** Our magic provider. */
    private ObservedSystemDataProvider provider = null;

    /** The provider's editor. */
    private DataProviderEditor providerEditor = null;

    /** The provider's info. */
    private DataProviderInfo providerInfo = null;

    /** Allows the user to click on the provider name and then show a popup menu of loaded providers. */
    private JLabel providerName;

    /** The list of providers for display in a popup. */
    private ListListModel<DataProviderInfo> providerListModel;

    /** List of providers. */
    private JList providerList;

    /** Popup menu that will hold the provider list. */
    private JPopupMenu popup;

    /** Label to display when we have no provider. */
    private JLabel noProvider;

    /** Constructor. */
    public ObservedSystemCompanionEditor() {
        setLayout(new ExpressionLayout("ObservedSystemCompanionEditor")); //$NON-NLS-1$

        // initialize components
        startTS = new DateTime();
        endTS = new DateTime();
        // Starts at 0, which isEditorValid rejects, so a fresh editor is not valid until a
        // positive run length is entered.
        assumedRunLength = new JFormattedTextField(Integer.valueOf(0));
        assumedRunLengthUnit = new JComboBox(UNIT_NAMES);
        observedLength = new JLabel();
        bufferSize = new JFormattedTextField(Integer.valueOf(0));
        bufferSizeUnit = new JComboBox(UNIT_NAMES);
        enabled = new JCheckBox(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.enabledlabel"), true); //$NON-NLS-1$
        providerName = new JLabel(NO_PROVIDER);
        // The provider list is fixed when the editor is built; providers registered later will not
        // appear in the popup.
        providerListModel = new ListListModel<DataProviderInfo>(Arrays.asList(DataProviderInfo.getAllInfos()));
        providerList = new JList(providerListModel);
        popup = new JPopupMenu();
        noProvider = new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.select.provider"), SwingConstants.CENTER); //$NON-NLS-1$

        // setup tooltips
        startTS.setToolTipText(startTSToolTip);
        endTS.setToolTipText(endTSToolTip);
        assumedRunLength.setToolTipText(arlToolTip);
        bufferSize.setToolTipText(bufferSizeToolTip);
        enabled.setToolTipText(enabledToolTip);

        // other setup
        enabled.setMargin(EMPTY_MARGIN);
        providerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        providerList.addListSelectionListener(this);
        popup.add(new JScrollPane(providerList));
        popup.pack();
        noProvider.setVerticalAlignment(SwingConstants.CENTER);
        providerName.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        providerName.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                    showProviderList();
                }
            }
        });

        // The heading and provider name sit in this panel, and showProviderList casts
        // providerName's parent back to LisaGradientPanel to place the popup.
        LisaGradientPanel separator = new LisaGradientPanel(ClientUtils.generalThemeStart.brighter(), ClientUtils.generalThemeEnd.brighter());
        separator.setLayout(new ExpressionLayout());
        separator.add(new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.providerlabel")), "name = 'heading'; h = max(h, providerName.h)"); //$NON-NLS-1$ //$NON-NLS-2$
        // Right-aligns the clickable provider name against the panel edge, beside the heading.
        separator.add(providerName, "name = 'providerName'; x = heading.rx + 4; h = heading.h; place: x = parent.rx - w"); //$NON-NLS-1$ //$NON-NLS-2$

        // add components
        add("startTSLabel", new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.starttslabel"), SwingConstants.RIGHT)); //$NON-NLS-1$//$NON-NLS-2$
        add("startTS", startTS); //$NON-NLS-1$
        add("endTSLabel", new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.endtslabel"), SwingConstants.RIGHT)); //$NON-NLS-1$//$NON-NLS-2$
        add("endTS", endTS); //$NON-NLS-1$
        add("arlLabel", new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.arllabel"), SwingConstants.RIGHT)); //$NON-NLS-1$//$NON-NLS-2$
        add("assumedRunLength", assumedRunLength); //$NON-NLS-1$
        add("arlUnit", assumedRunLengthUnit); //$NON-NLS-1$
        add("observedLength", observedLength); //$NON-NLS-1$
        add("bufferSizeLabel", new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.buffersizelabel"), SwingConstants.RIGHT)); //$NON-NLS-1$//$NON-NLS-2$
        add("bufferSize", bufferSize); //$NON-NLS-1$
        add("bufferSizeUnit", bufferSizeUnit); //$NON-NLS-1$
        add("enabled", enabled); //$NON-NLS-1$
        add("separator", separator); //$NON-NLS-1$
        // The "editor" slot holds either noProvider or the provider's own editor; setDataProvider
        // swaps them.
        add("editor", noProvider); //$NON-NLS-1$

        // add ourself as a listener (so we can calculate observed length)
        startTS.addChangeListener(this);
        endTS.addChangeListener(this);
    }

    /** Get or create the companion in the custom param slot of the controller. */
    private ObservedSystemCompanion getOrCreateCompanion() {
        ObservedSystemCompanion osc = (ObservedSystemCompanion) controller.getCustomParameters();
        if (osc == null) {
            // Installs a new companion when the controller has none, so later calls always get a
            // non-null companion.
            controller.migrate(controller.getTestCase(), osc = new ObservedSystemCompanion());
        }
        return osc;
    }

    /** Remember the controller and make sure it holds a companion. */
    @Override protected void setCompanionInfo(TestCaseInfo tc, CompanionController comp) {
        controller = comp;
        getOrCreateCompanion();
    }

    /** Display the list of providers and highlight our current one. */
    private void showProviderList() {
        // Selection is changed with the listener removed, so highlighting the current provider
        // does not fire valueChanged and recreate it.
        providerList.removeListSelectionListener(this);
        providerList.setSelectedValue(providerInfo, true);
        providerList.addListSelectionListener(this);
        // Shows at most 7 rows; longer lists scroll inside the popup.
        providerList.setVisibleRowCount(StrictMath.min(7, providerListModel.getSize()));

        // compute where to display
        LisaGradientPanel panel = (LisaGradientPanel) providerName.getParent();
        Dimension pref = popup.getPreferredSize();
        // Aligns the popup's right edge with the panel's right edge, under the provider name.
        int x = panel.getWidth() - pref.width;
        int y = panel.getY() + panel.getHeight();

        popup.show(this, x, y);
    }

    /** Provider list has selection...hide the list and change the provider.
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent ev) {
        // Ignores intermediate events while the selection is still adjusting, so the provider is
        // created once per pick.
        if (!ev.getValueIsAdjusting() && ev.getSource() == providerList) {
            popup.setVisible(false);
            providerInfo = (DataProviderInfo) providerList.getSelectedValue();
            // Each pick creates a fresh provider instance, so settings of the previously chosen
            // provider are dropped.
            setDataProvider(providerInfo == null ? null : providerInfo.createProvider());
            revalidate();
            repaint();
        }
    }

    /** Someone has altered our timestamps, so compute the observed length. */
    public void stateChanged(ChangeEvent ev) {
        // Also called with a null event from display(), so it must not use ev.
        if (!startTS.isDateTimeValid() || !endTS.isDateTimeValid()) {
            observedLength.setText(ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.baddates")); //$NON-NLS-1$
        }
        else {
            Date start = startTS.getDateTime();
            Date end = endTS.getDateTime();
            // Equal timestamps pass here and show an empty duration, but isEditorValid rejects
            // them.
            observedLength.setText(end.before(start) ? ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.baddates") : ("/ " + formatDuration(end.getTime() - start.getTime()))); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /** Pretty-print a duration (in milliseconds) 'elegantly'. */
    static final String formatDuration(long duration) {
        // Sub-second parts are dropped; e.g. 90061500 ms becomes 90061 s, printed as 1 days, 1
        // hours, 1 minutes, 1 seconds.
        duration /= 1000;
        long seconds = duration % 60;
        duration /= 60;
        long minutes = duration % 60;
        duration /= 60;
        long hours = duration % 24;
        long days = duration / 24;

        StringBuilder buffer = new StringBuilder();
        append(buffer, days, DAYS);
        append(buffer, hours, HOURS);
        append(buffer, minutes, MINUTES);
        append(buffer, seconds, SECONDS);
        return buffer.toString();
    }

    /** Append a few bits of text (in a duration formatter) if the number is valid. */
    private static void append(StringBuilder buffer, long number, String suffix) {
        // Zero fields are skipped, so a duration under one second yields an empty string.
        if (number > 0) {
            if (buffer.length() > 0) {
                buffer.append(", "); //$NON-NLS-1$
            }
            buffer.append(number).append(" ").append(suffix); //$NON-NLS-1$
        }
    }

    /** Remember and change provider. */
    private void setDataProvider(ObservedSystemDataProvider provider) {
        this.provider = provider;
        // Looked up by class name, so providerInfo may be null for a provider class without a
        // registered info.
        providerInfo = provider == null ? null : DataProviderInfo.getInfo(provider.getClass().getName());
        providerName.setText(providerInfo == null ? NO_PROVIDER : providerInfo.toString());
        // Removes whichever component currently fills the "editor" slot before adding the
        // replacement.
        remove(providerEditor == null ? noProvider : providerEditor);
        if (provider == null) {
            providerEditor = null;
            add("editor", noProvider); //$NON-NLS-1$
        }
        else {
            providerEditor = provider.getEditor(controller.getTestCase());
            add("editor", providerEditor); //$NON-NLS-1$
            // The new editor is filled from the provider straight after it is added.
            providerEditor.display(provider);
        }
    }

    /** First bit of lifecycle...display. */
    @Override public void display() {
        ObservedSystemCompanion osc = getOrCreateCompanion();
        startTS.setDateTime(osc.getStartTimestamp());
        endTS.setDateTime(osc.getEndTimestamp());
        assumedRunLength.setValue(osc.getAssumedRunLength());
        bufferSize.setValue(osc.getBufferSize());
        enabled.setSelected(osc.isEnabled());
        // A unit not found in UNITS leaves the combo box's existing selection unchanged.
        selectProperUnit(osc.getAssumedRunLengthUnit(), assumedRunLengthUnit);
        selectProperUnit(osc.getBufferSizeUnit(), bufferSizeUnit);
        setDataProvider(osc.getProvider());
        // Refreshes the observed length now that both timestamps are loaded.
        stateChanged(null);
    }

    /** Select the proper unit in a box. */
    private void selectProperUnit(int unit, JComboBox box) {
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i] == unit) {
                box.setSelectedIndex(i);
                break;
            }
        }
    }

    /** 
     * Checks if the values in the editor are valid. If they are, returns null.
     *  Otherwise, returns an explanation of what the problem is.
     */
    @Override public String isEditorValid() {
        // punting on the thorny issue here of having an enabled component with invalid fields...
        if (!startTS.isDateTimeValid()) {
            return ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.startdateinvalid"); //$NON-NLS-1$
        }
        else if (!endTS.isDateTimeValid()) {
            return ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.enddateinvalid"); //$NON-NLS-1$
        }
        else if (startTS.getDateTime().compareTo(endTS.getDateTime()) >= 0) {
            return ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.daterangeinvalid"); //$NON-NLS-1$
        }

        Number arl = (Number) assumedRunLength.getValue();
        Number bs = (Number) bufferSize.getValue();
        if (arl == null || arl.intValue() <= 0) {
            return ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.bad.arl"); //$NON-NLS-1$
        }
        else if (bs == null || bs.intValue() <= 0) {
            return ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.bad.bs"); //$NON-NLS-1$
        }
        else if (providerEditor == null) {
            return ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.ObservedSystemCompanionEditor.missing.provider"); //$NON-NLS-1$
        }

        // Only once all local fields pass is the provider's own editor asked to validate.
        return providerEditor.isEditorValid();
    }

    /** Store the editor's values in the companion. */
    @Override public void save() {
        ObservedSystemCompanion osc = getOrCreateCompanion();
        osc.setStartTimestamp(startTS.getDateTime());
        osc.setEndTimestamp(endTS.getDateTime());
        // Assumes isEditorValid passed first; a null value here would throw.
        osc.setAssumedRunLength(((Number) assumedRunLength.getValue()).intValue());
        osc.setAssumedRunLengthUnit(UNITS[assumedRunLengthUnit.getSelectedIndex()]);
        osc.setBufferSize(((Number) bufferSize.getValue()).intValue());
        osc.setBufferSizeUnit(UNITS[bufferSizeUnit.getSelectedIndex()]);
        osc.setEnabled(enabled.isSelected());
        osc.setProvider(provider);
        if (providerEditor != null) {
            // The provider editor writes its own settings into the provider stored above.
            providerEditor.save();
        }
    }
} // ObservedSystemCompanionEditor

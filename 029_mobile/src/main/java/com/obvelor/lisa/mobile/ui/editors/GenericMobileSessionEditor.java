/*
 * Swing editor for the settings of a mobile test session: platform, target, application binary,
 * device or handset, OS version, cloud credentials and mixed mode. The constructor builds every
 * field through overridable create* methods and then calls load(). load() fills the fields from
 * the asset's spec payloads and, when asset properties are on, from configuration properties;
 * device and handset lookups run on background workers whose callback re-enables fields, rebuilds
 * the layout and validates. refreshVisuals() lays out only the rows that fit the current platform
 * and target, and records each row in mapRows so validation can put a warning with quick-fix links
 * beside the field. save() writes the fields back to the payloads and to the last configuration in
 * the chain.
 */
package com.obvelor.lisa.mobile.ui.editors;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.payload.editor.AbstractNoncompactEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;
import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidSdkVersion;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceUtils;
import com.obvelor.lisa.mobile.appium.assets.AbstractMobileSessionAsset;
import com.obvelor.lisa.mobile.appium.assets.MobileAssetConstants;
import com.obvelor.lisa.mobile.appurify.AppurifyClient;
import com.obvelor.lisa.mobile.appurify.AppurifyClientException;
import com.obvelor.lisa.mobile.appurify.AppurifyConstants;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeException;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeFactory;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeSource;
import com.obvelor.lisa.mobile.appurify.AppurifyUtils;
import com.obvelor.lisa.mobile.appurify.impl.AppurifyDeviceTypeBeanImpl;
import com.obvelor.lisa.mobile.assets.GenericMobileSessionAsset;
import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.assets.model.MobileAssetData;
import com.obvelor.lisa.mobile.assets.model.MobileAssetDataFactory;
import com.obvelor.lisa.mobile.assets.model.impl.MobileAssetDataSpecListImpl;
import com.obvelor.lisa.mobile.assets.utils.SpecPayloadUtils;
import com.obvelor.lisa.mobile.assets.validators.MobileAssetDataMessages;
import com.obvelor.lisa.mobile.assets.validators.MobileAssetDataValidator;
import com.obvelor.lisa.mobile.assets.validators.Status;
import com.obvelor.lisa.mobile.assets.validators.impl.MobileAssetDataProxy2Validator;
import com.obvelor.lisa.mobile.brew.Brew;
import com.obvelor.lisa.mobile.ios.Ios;
import com.obvelor.lisa.mobile.ios.IosConstants;
import com.obvelor.lisa.mobile.ios.IosVersion;
import com.obvelor.lisa.mobile.ios.XcodeVersion;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceFactory;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceSource;
import com.obvelor.lisa.mobile.ios.ipa.IpaProvisioningTool;
import com.obvelor.lisa.mobile.ios.utils.IosDeviceFamilyUtils;
import com.obvelor.lisa.mobile.ios.utils.IosDeviceUtils;
import com.obvelor.lisa.mobile.ios.xcode.Xcode;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetFactory;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetSource;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetSourceFactory;
import com.obvelor.lisa.mobile.properties.PropertyConstants;
import com.obvelor.lisa.mobile.properties.PropertyUtils;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetFactory;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSource;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSourceFactory;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.combo.ComboBoxRendererWithLabelProvider;
import com.obvelor.lisa.mobile.ui.dialogs.AndroidDeviceDialog;
import com.obvelor.lisa.mobile.ui.dialogs.AppurifyDeviceTypeDialog;
import com.obvelor.lisa.mobile.ui.dialogs.AvdSelectionDialog;
import com.obvelor.lisa.mobile.ui.dialogs.IosDeviceDialog;
import com.obvelor.lisa.mobile.ui.dialogs.IpaSignDialog;
import com.obvelor.lisa.mobile.ui.dialogs.PerfectoHandsetDialog;
import com.obvelor.lisa.mobile.ui.dialogs.SelectionDialog;
import com.obvelor.lisa.mobile.ui.dialogs.TestdroidHandsetDialog;
import com.obvelor.lisa.mobile.ui.fields.FileInfoField;
import com.obvelor.lisa.mobile.ui.fields.TextFieldWithChooser;
import com.obvelor.lisa.mobile.ui.fields.ValueFieldWithChooser;
import com.obvelor.lisa.mobile.ui.function.FunctionDocumentListener;
import com.obvelor.lisa.mobile.ui.labels.AndroidDeviceLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.AndroidSdkVersionLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.AppurifyDeviceTypeLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.IosDeviceFamilyLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.IosDeviceLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.IosVersionLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.PerfectoHandsetLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.PlatformLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.TargetLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.TestdroidHandsetLabelProvider;
import com.obvelor.lisa.mobile.ui.utils.SwingFunctionWorker;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.LisaUtils;
import com.obvelor.lisa.mobile.utils.MobileSettings;
import com.obvelor.lisa.mobile.utils.NotSupportedException;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.Return;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.ZipUtils;
import com.obvelor.lisa.mobile.utils.function.Function;
import com.obvelor.lisa.mobile.utils.function.Predicate;
import com.obvelor.lisa.mobile.utils.function.impl.FunctionImpl;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;
import com.obvelor.lisa.mobile.utils.model.Element;
import com.obvelor.lisa.mobile.utils.tuple.Tuple;
import com.obvelor.lisa.mobile.utils.tuple.Tuple2;
import com.obvelor.lisa.mobile.utils.version.Version;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.LisaProLabel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.IllegalComponentStateException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for generic mobile session assets. The UI is rebuilt by
 * refreshVisuals() when something relevant changes; an
 * IllegalComponentStateException raised while refreshing a closed editor is
 * caught and only logged.
 */
public class GenericMobileSessionEditor extends AbstractNoncompactEditorPluginState implements SpecPayloadEditorPlugin,
        IosConstants, MobileAssetConstants, AppurifyConstants, MobileAssetDataMessages, MobileAssetDataValidator,
        PropertyConstants {

    /**
     * Name of the folder under the project's Data directory into which application binaries and
     * provisioning files from outside the project are copied; see getDataMobileDir().
     */
    @NonNls
    private static final String DIR_MOBILE = "mobile"; //$NON-NLS-1$

    /**
     * Deferred selection of a version in a combo box, built as a Function so load() can chain it
     * after defRefreshIosVersions. A Version argument is selected as is; any other argument is
     * matched by its toString() against the name of each entry.
     */
    private class ComboSetVersion<T extends Version> extends FunctionImpl<Void, Void> {

        private JComboBox<T> combo;

        /**
         * The version to select: either a Version instance or a value whose string form is a
         * version name, such as text read from a payload or a property. It may be null.
         */
        @SuppressWarnings("javadoc")
		private Object t;

        public ComboSetVersion(JComboBox<T> combo, Object t) {
            this.combo = combo;
            this.t = t;
        }

        @Override
        public Void apply(Void param) {
            // Example: t = "8.0" scans the model and selects the first entry whose getName() is
            // "8.0". If no entry matches, a selection that was already there stays in place.
            if (!(t instanceof Version)) {
                /* Select the version by its name. */
                for (int i = 0; i < this.combo.getModel().getSize(); i++) {
                    // The cast holds because the combo is typed with T extends Version; null
                    // entries are skipped by the check that follows.
                    Version v = (Version) this.combo.getModel().getElementAt(i);
                    if (v != null && StringUtils.equal(v.getName(), t == null ? null : t.toString())) {
                        this.combo.setSelectedItem(v);
                        break;
                    }
                }
                /* Still null? Then choose the first one. */
                if (this.combo.getSelectedItem() == null && this.combo.getModel().getSize() > 0) {
                    this.combo.setSelectedItem(this.combo.getModel().getElementAt(0));
                }
                return null;
            }

            // JComboBox ignores an item that is not in its model, so an unknown Version leaves the
            // previous selection in place.
            this.combo.setSelectedItem(t);
            return null;
        }
    }

    /**
     * Why refreshVisuals() is running. ADD_TO_GRID, GET_COMPONENT and PLATFORM_CHANGED rebuild the
     * target list. PLATFORM_CHANGED and TARGET_CHANGED reset the chosen device to ANY, and
     * PLATFORM_CHANGED also selects the latest OS version. VALUE_CHANGED only lays the rows out
     * again.
     */
    enum RefreshReason {
        ADD_TO_GRID, //
        GET_COMPONENT, //
        PLATFORM_CHANGED, //
        TARGET_CHANGED, //
        VALUE_CHANGED, //
    }

    /** Refreshes the visuals on the EDT, from whatever thread it is applied. */
    private class RefreshVisuals extends FunctionImpl<Void, Void> {

        /**
         * Kept so the deferred run() passes refreshVisuals() the same reason the caller asked for.
         */
        RefreshReason reason;

        @SuppressWarnings("javadoc")
		public RefreshVisuals(RefreshReason reason) {
            this.reason = reason;
        }

        /**
         * Used inside the load callback chain, which may be applied when a worker completes. On
         * the EDT the refresh runs before the validation that follows it in that chain; from
         * another thread the refresh is queued, and the next function in the chain may run before
         * it.
         */
        @Override
        public Void apply(Void param) {

            // Refresh UI on EDT.
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    refreshVisuals(RefreshVisuals.this.reason);
                }
            };

            // Synchronous call.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            }
            // Asynchronous call.
            else {
                SwingUtilities.invokeLater(r);
            }
            return null;
        }
    }

    /**
     * Message shown by deleteWithConfirmation() when a delete fails; it is formatted with the
     * absolute path of the file.
     */
    private static final String ERR_FILE_CANNOT_DELETE = Messages
            .getString("GenericMobileSessionEditor.ErrFileCannotDelete"); //$NON-NLS-1$

    private static final Log LOGGER = LogFactory.getLog(GenericMobileSessionEditor.class);
    /**
     * The MSG_ strings are looked up once, when the class loads, from the UI message bundle. Those
     * passed to MessageFormat.format, such as MSG_REPLACE_FILE and MSG_FILE_OUTSIDE_PROJECT, take
     * a file name as their argument.
     */
    private static final String MSG_APPLICATION = Messages.getString("GenericMobileSessionEditor.MsgApplication"); //$NON-NLS-1$
    private static final String MSG_APPURIFY_DEVELOPER_KEY = Messages
            .getString("GenericMobileSessionEditor.MsgAppurifyDeveloperKey"); //$NON-NLS-1$
    private static final String MSG_APPURIFY_DEVICE_TYPE = Messages
            .getString("GenericMobileSessionEditor.MsgAppurifyDeviceType"); //$NON-NLS-1$
    private static final String MSG_APPURIFY_DEVICE_TYPE_TITLE = Messages
            .getString("GenericMobileSessionEditor.MsgAppurifyDeviceTypeTitle"); //$NON-NLS-1$
    private static final String MSG_APPURIFY_SECRET = Messages
            .getString("GenericMobileSessionEditor.MsgAppurifySecret"); //$NON-NLS-1$
    private static final String MSG_ATTACHED_DEVICE = Messages
            .getString("GenericMobileSessionEditor.MsgAttached"); //$NON-NLS-1$
    private static final String MSG_ATTACHED_DEVICE_DIALOG_TITLE = Messages
            .getString("GenericMobileSessionEditor.MsgAttachedDeviceDialogTitle"); //$NON-NLS-1$
    private static final String MSG_AVD = Messages.getString("GenericMobileSessionEditor.MsgAvd"); //$NON-NLS-1$
    private static final String MSG_AVD_DIALOG_TITLE = Messages
            .getString("GenericMobileSessionEditor.MsgAvdDialogTitle"); //$NON-NLS-1$
    private static final String MSG_DETAILS = Messages.getString("GenericMobileSessionEditor.MsgDetails"); //$NON-NLS-1$
    private static final String MSG_FILE_DESCRIPTION_APK = Messages
            .getString("GenericMobileSessionEditor.MsgFileDescriptionApk"); //$NON-NLS-1$
    private static final String MSG_FILE_DESCRIPTION_APP = Messages
            .getString("GenericMobileSessionEditor.MsgFileDescripitionApp"); //$NON-NLS-1$
    private static final String MSG_FILE_DESCRIPTION_IPA = Messages
            .getString("GenericMobileSessionEditor.MsgFileDescriptionIpa"); //$NON-NLS-1$
    private static final String MSG_FILE_DESCRIPTION_ZIP = Messages
            .getString("GenericMobileSessionEditor.MsgFileDescriptionZip"); //$NON-NLS-1$
    private static final String MSG_FILE_OUTSIDE_PROJECT = Messages
            .getString("GenericMobileSessionEditor.MsgFileOutsideProject"); //$NON-NLS-1$
    private static final String MSG_IOS_DEVICE_FAMILY = Messages.getString("GenericMobileSessionEditor.MsgFamily"); //$NON-NLS-1$
    private static final String MSG_MIXED_MODE = Messages.getString("GenericMobileSessionEditor.MsgMixedMode"); //$NON-NLS-1$
    private static final String MSG_OPTIONS = Messages.getString("GenericMobileSessionEditor.MsgOptions"); //$NON-NLS-1$
    private static final String MSG_PERFECTO_HANDSET = Messages
            .getString("GenericMobileSessionEditor.MsgPerfectoHandset"); //$NON-NLS-1$
    private static final String MSG_PERFECTO_HANDSET_DIALOG_TITLE = Messages
            .getString("GenericMobileSessionEditor.MsgPerfectoHandsetDialogTitle"); //$NON-NLS-1$
    private static final String MSG_PERFECTO_HOST_NAME = Messages
            .getString("GenericMobileSessionEditor.MsgPerfectoHostName"); //$NON-NLS-1$
    private static final String MSG_PERFECTO_PASSWORD = Messages
            .getString("GenericMobileSessionEditor.MsgPerfectoPassword"); //$NON-NLS-1$
    private static final String MSG_PERFECTO_USER_NAME = Messages
            .getString("GenericMobileSessionEditor.MsgPerfectoUserName"); //$NON-NLS-1$
    private static final String MSG_PLATFORM = Messages.getString("GenericMobileSessionEditor.MsgPlatform"); //$NON-NLS-1$
    /**
     * Formatted in getQuickFixesAsHtml() with the quick-fix URL, and for the sign fix also with
     * the application name, to give the HTML link shown beside a field.
     */
    private static final String MSG_QUICK_FIX_APPLICATION_SELECT_FILE = Messages
            .getString("GenericMobileSessionEditor.MsgQuickFixApplicationSelectFile"); //$NON-NLS-1$
    private static final String MSG_QUICK_FIX_APPLICATION_SIGN = Messages
            .getString("GenericMobileSessionEditor.MsgQuickFixApplicationSign"); //$NON-NLS-1$
    private static final String MSG_QUICK_FIX_APPLICATION_SIGN_PROPERTIES = Messages
            .getString("GenericMobileSessionEditor.MsgQuickFixApplicationSignProperties"); //$NON-NLS-1$
    private static final String MSG_REPLACE_FILE = Messages
            .getString("GenericMobileSessionEditor.MsgReplaceFile"); //$NON-NLS-1$
    private static final String MSG_REPLACE_FILE_TITLE = Messages
            .getString("GenericMobileSessionEditor.MsgReplaceFileTitle"); //$NON-NLS-1$
    private static final String MSG_SAUCELABS_ACCESS_KEY = Messages
            .getString("GenericMobileSessionEditor.MsgSauceLabsUserAccessKey"); //$NON-NLS-1$
    private static final String MSG_SAUCELABS_USER_NAME = Messages
            .getString("GenericMobileSessionEditor.MsgSauceLabsUserName"); //$NON-NLS-1$
    private static final String MSG_SIMULATOR = Messages
            .getString("GenericMobileSessionEditor.MsgSimulator"); //$NON-NLS-1$
    private static final String MSG_SIMULATOR_DIALOG_TITLE = Messages
            .getString("GenericMobileSessionEditor.MsgSimulatorDialogTitle");
    private static final String MSG_TARGET = Messages.getString("GenericMobileSessionEditor.MsgTarget");
    private static final String MSG_TESTDROID_APPIUM_NAME = Messages
            .getString("GenericMobileSessionEditor.MsgTestdroidAppiumName"); //$NON-NLS-1$
    private static final String MSG_TESTDROID_CLOUD_NAME = Messages
            .getString("GenericMobileSessionEditor.MsgTestdroidHostName"); //$NON-NLS-1$
    private static final String MSG_TESTDROID_HANDSET = Messages
            .getString("GenericMobileSessionEditor.MsgTestdroidHandset"); //$NON-NLS-1$
    private static final String MSG_TESTDROID_HANDSET_DIALOG_TITLE = Messages
            .getString("GenericMobileSessionEditor.MsgTestdroidHandsetDialogTitle"); //$NON-NLS-1$
    private static final String MSG_TESTDROID_PASSWORD = Messages
            .getString("GenericMobileSessionEditor.MsgTestdroidPassword"); //$NON-NLS-1$
    private static final String MSG_TESTDROID_USER_NAME = Messages
            .getString("GenericMobileSessionEditor.MsgTestdroidUserName"); //$NON-NLS-1$
    private static final String MSG_VERSION_ANDROID_SDK = Messages
            .getString("GenericMobileSessionEditor.MsgVersionAndroidSDK"); //$NON-NLS-1$
    private static final String MSG_VERSION_IOS = Messages.getString("GenericMobileSessionEditor.MsgVersionIOS"); //$NON-NLS-1$

    private static final String MSG_SIGN_DIALOG_TITLE = Messages
            .getString("GenericMobileSessionEditor.SignDialogTitle"); //$NON-NLS-1$
    private static final String MSG_SIGN_DESCRIPTION = Messages
            .getString("GenericMobileSessionEditor.SignDescription"); //$NON-NLS-1$
    private static final String MSG_SIGN_PROPERTIES_DIALOG_TITLE = Messages
            .getString("GenericMobileSessionEditor.SignPropertiesDialogTitle"); //$NON-NLS-1$
    private static final String MSG_SIGN_PROPERTIES_DESCRIPTION = Messages
            .getString("GenericMobileSessionEditor.SignPropertiesDescription"); //$NON-NLS-1$
    private static final String QUICK_FIX_URL_HOST = GenericMobileSessionEditor.class.getName();
    private static final String QUICK_FIX_URL_PARAM = "quickfix"; //$NON-NLS-1$
    private static final String QUICK_FIX_URL_SCHEME = "http"; //$NON-NLS-1$

    /**
     * Values carried in the quickfix parameter. applyQuickFix() switches on exactly these strings,
     * so a renamed value has to change at both ends.
     */
    @NonNls
    private static final String QUICK_FIX_VAL_APPLICATION_SELECT_FILE = "application.select.file"; //$NON-NLS-1$

    @NonNls
    private static final String QUICK_FIX_VAL_APPLICATION_SIGN = "application.sign"; //$NON-NLS-1$

    @NonNls
    private static final String QUICK_FIX_VAL_APPLICATION_SIGN_PROPERTIES = "application.sign.properties"; //$NON-NLS-1$

    /**
     * The only choices in the platform combo. refreshTarget() handles just these two, and
     * getSupportedTargets() throws NotSupportedException for any other platform.
     */
    private static final Platform[] SUPPORTED_PLATFORMS = { Platform.ANDROID, Platform.IOS };

    /**
     * True when the configuration property lisa.mobile.asset.properties is true at load time. It
     * makes load() read values from configuration properties, saveAsAssetParameters() store
     * property references instead of values, and saveAsProperties() write the values into the
     * configuration chain.
     */
    private boolean assetProperties;
    /**
     * Panel built lazily by getComponent() and returned unchanged on later calls.
     */
    private JComponent component;

    /**
     * Create a new mobile session editor asset editor.
     * 
     * @param assetContext
     *            The asset context: this is essential, it cannot be null
     * @param readOnly
     *            Whether the editor is read only
     * @param parameters
     *            The list of parameters to be used in load() and save(): this
     *            is essential, it cannot be null
     * @return The mobile session editor asset editor.
     * @throws IllegalArgumentException
     *             if assetContext or parameters are null
     */
    public static PayloadEditorPlugin create(final AssetContext assetContext, boolean readOnly,
            final SpecParameterContainer parameters) {
        // Neither platform nor target is fixed, so both combos appear in the layout and drive
        // getPlatform() and getTarget().
        return new GenericMobileSessionEditor(assetContext, readOnly, parameters, null, null);
    }

    /**
     * Create a new mobile session editor asset editor.
     * 
     * @param assetContext
     *            The asset context: this is essential, it cannot be null
     * @param readOnly
     *            Whether the editor is read only
     * @param parameters
     *            The list of parameters to be used in load() and save(): this
     *            is essential, it cannot be null
     * @param requestedPlatform
     *            The fixed platform, or <tt>null</tt> to let the user choose
     * @return The mobile session editor asset editor.
     * @throws IllegalArgumentException
     *             if assetContext or parameters are null
     */
    public static PayloadEditorPlugin create(final AssetContext assetContext, boolean readOnly,
            final SpecParameterContainer parameters, Platform requestedPlatform) {
        // Only the platform is fixed: getPlatform() returns it and the platform row is left out of
        // the layout.
        return new GenericMobileSessionEditor(assetContext, readOnly, parameters, requestedPlatform, null);
    }

    /**
     * Create a new mobile session editor asset editor.
     * 
     * @param assetContext
     *            The asset context: this is essential, it cannot be null
     * @param readOnly
     *            Whether the editor is read only
     * @param parameters
     *            The list of parameters to be used in load() and save(): this
     *            is essential, it cannot be null
     * @param requestedPlatform
     *            The fixed platform, or <tt>null</tt> to let the user choose
     * @param requestedTarget
     *            The fixed target, or <tt>null</tt> to let the user choose
     * @return The mobile session editor asset editor.
     * @throws IllegalArgumentException
     *             if assetContext or parameters are null
     */
    public static PayloadEditorPlugin create(final AssetContext assetContext, boolean readOnly,
            final SpecParameterContainer parameters, Platform requestedPlatform, Target requestedTarget) {
        // With both values fixed, neither the platform row nor the target row is laid out, and
        // getPlatform() and getTarget() ignore whatever those combos hold.
        return new GenericMobileSessionEditor(assetContext, readOnly, parameters, requestedPlatform,
                requestedTarget);
    }

    /**
     * Get a quick fix from a URL created by the UI to refer to quick fixes.
     * 
     * @param url
     *            A URL created by the editor to refer to quick fixes
     * @return A quick fix
     * @throws IllegalArgumentException
     *             if the parameter is of the wrong type or is invalid
     */
    protected static String quickFixFromUrl(URL url) {
        // The assertions reject any URL that quickFixToUrl() did not produce: the scheme must be
        // http and the host must be this class's full name.
        AssertUtils.assertArgument(url != null, "The URL parameter cannot be null"); //$NON-NLS-1$
        AssertUtils.assertEqual(url.getProtocol(), QUICK_FIX_URL_SCHEME,
                String.format("The URL scheme must be %s", QUICK_FIX_URL_SCHEME)); //$NON-NLS-1$
        AssertUtils.assertEqual(url.getHost(), QUICK_FIX_URL_HOST,
                String.format("The URL host must be %s", QUICK_FIX_URL_HOST)); //$NON-NLS-1$
        // The query is parsed by hand. Pairs are split on & and then on =, and only pairs with
        // exactly one = count. Example: quickfix=application.sign&x=1 returns application.sign;
        // for quickfix=a=b the pair is skipped and the result is the empty string.
        String query = url.getQuery();
        String pairs[] = query.split("&"); //$NON-NLS-1$
        for (String pair : pairs) {
            String keyValue[] = pair.split("="); //$NON-NLS-1$
            if (keyValue.length == 2) {
                String key = keyValue[0];
                String value = keyValue[1];
                if (StringUtils.equal(key, QUICK_FIX_URL_PARAM)) {
                    return value;
                }
            }
        }
        // No quickfix pair was found. applyQuickFix() rejects this empty value through its
        // argument assertion.
        return ""; //$NON-NLS-1$
    }

    /**
     * Create the URL used by the UI to refer to a quick fix.
     * 
     * @param quickFix
     *            A quick fix
     * @return A URL created by the editor to refer to quick fixes
     * @throws MalformedURLException
     *             if the URL is invalid
     */
    protected static URL quickFixToUrl(String quickFix) throws MalformedURLException {
        return new URL(new StringBuilder(QUICK_FIX_URL_SCHEME).append("://") //$NON-NLS-1$
                .append(QUICK_FIX_URL_HOST).append("/?") //$NON-NLS-1$
                .append(QUICK_FIX_URL_PARAM).append("=") //$NON-NLS-1$
                .append(quickFix).toString());
    }

    /**
     * First step of the load chain. It disables the platform and application fields while a device
     * or handset lookup runs; defEnableFields, at the head of the callback, turns them back on.
     */
    private final Function<Void, Void> defDisableFields = new FunctionImpl<Void, Void>() {

        @Override
        public Void apply(Void param) {
            LOGGER.debug("defDisableFields#apply: begin"); //$NON-NLS-1$
            getFieldForPlatform().setEnabled(false);
            getFieldForApplication().setEnabled(false);
            LOGGER.debug("defDisableFields#apply: end"); //$NON-NLS-1$
            return null;
        }
    };

    /**
     * Head of the callback chain built in load(). It runs once the device lookup finishes, whether
     * or not the lookup found anything.
     */
    private final Function<Void, Void> defEnableFields = new FunctionImpl<Void, Void>() {

        @Override
        public Void apply(Void param) {
            LOGGER.debug("defEnableFields#apply: begin"); //$NON-NLS-1$
            getFieldForPlatform().setEnabled(true);
            getFieldForApplication().setEnabled(true);
            LOGGER.debug("defEnableFields#apply: end"); //$NON-NLS-1$
            return null;
        }
    };

    /**
     * Rebuilds the iOS version combo from getIosSupportedVersions(getTarget()), newest code first,
     * and tries to keep the previous selection. It holds xcodeLock for the whole rebuild so that
     * the Xcode filter sees one xcode value throughout. The filter's own synchronized block on the
     * same lock is re-entrant, so it does not deadlock.
     */
    private final Function<Void, Void> defRefreshIosVersions = new FunctionImpl<Void, Void>() {

        @Override
        public Void apply(Void param) {

            LOGGER.debug("defUpdateIosVersions#apply: begin"); //$NON-NLS-1$

            synchronized (xcodeLock) {
                JComboBox<IosVersion> combo = getFieldForVersionOfIOS();
                // Returns early if the combo has not been created yet.
                if (combo == null) {
                    return null;
                }

                IosVersion[] versions = getIosSupportedVersions(getTarget());
                // Sorts by code in descending order: codes 70 and 80 sort as 80, 70. The newest
                // version is therefore the first entry, which a fresh model selects by default.
                Arrays.sort(versions, new Comparator<IosVersion>() {

                    @Override
                    public int compare(IosVersion o1, IosVersion o2) {
                        return o2.getCode() - o1.getCode();
                    }
                });
                // Re-selects the old item after setModel. If the item is still in the new list it
                // stays selected; otherwise JComboBox keeps the new model's first entry.
                Object selection = combo.getSelectedItem();
                combo.setModel(new DefaultComboBoxModel<IosVersion>(versions));
                combo.setSelectedItem(selection);
            }

            LOGGER.debug("defUpdateIosVersions#apply: end"); //$NON-NLS-1$

            return null;
        }
    };

    /**
     * Reads the installed Xcode information into the xcode field under xcodeLock. On macOS, load()
     * passes it to SwingFunctionWorker ahead of the iOS version rebuild, so the Xcode filter works
     * from the newly read limits.
     */
    private final Function<Void, Void> defRefreshXcode = new FunctionImpl<Void, Void>() {

        @Override
        public Void apply(Void param) {
            LOGGER.debug("defUpdateVersionOfXcode#apply: begin"); //$NON-NLS-1$
            synchronized (xcodeLock) {
                xcode = Ios.INSTANCE.getXcode();
            }
            LOGGER.debug("defUpdateVersionOfXcode#apply: end"); //$NON-NLS-1$
            return null;
        }

    };

    /**
     * Wraps validate() as a Function so that it can end the load callback chain and drive
     * documentListenerForValidate.
     */
    private final Function<Void, Void> defValidate = new FunctionImpl<Void, Void>() {

        @Override
        public Void apply(Void param) {
            validate();
            return null;
        }
    };

    /**
     * One listener shared by the application, host, Appium host, user name and password text
     * fields; every edit in any of them runs validate() again.
     */
    private final DocumentListener documentListenerForValidate = new FunctionDocumentListener(defValidate);

    /**
     * Each field below is created once in the constructor by its overridable create* method and
     * reused across layout rebuilds; refreshVisuals() only decides which fields appear.
     */
    private final ValueFieldWithChooser<AndroidDevice> fieldForAndroidDevice;
    private final JTextField fieldForAppiumHostName;
    private final JTextField fieldForAppiumUrl;
    private final TextFieldWithChooser fieldForApplication;
    private final ValueFieldWithChooser<AppurifyDeviceType> fieldForAppurifyDeviceType;
    /**
     * Not final, because refreshVisuals() reassigns it from getFieldForFileInfo(). It caches the
     * parsed details of the application file; see getAppInfo().
     */
    private FileInfoField fieldForFileInfo;
    private final JTextField fieldForHostName;
    private final ValueFieldWithChooser<IosDevice> fieldForIosDevice;
    private final JComboBox<IosDeviceFamily> fieldForIosDeviceFamily;
    private final JCheckBox fieldForMixedMode;
    private final ValueFieldWithChooser<PerfectoHandset> fieldForPerfectoHandset;
    private final JComboBox<Platform> fieldForPlatform;
    private final JComboBox<Target> fieldForTarget;
    private final ValueFieldWithChooser<TestdroidHandset> fieldForTestdroidHandset;
    private final JTextField fieldForUserName;
    private final JPasswordField fieldForUserPassword;
    private final JComboBox<AndroidSdkVersion> fieldForVersionOfAndroidSdk;
    private final JComboBox<IosVersion> fieldForVersionOfIOS;

    /**
     * A single chooser reused by doSelectApplicationFile(), which resets its filters and selection
     * mode on every call.
     */
    private final JFileChooser fileChooser = new JFileChooser();

    /**
     * Filters built by FileFilterFactory, with the accepted extension in the first array.
     * fileFilterApp is a folder filter and is offered only where the chooser also allows
     * directories.
     */
    private final FileFilter fileFilterApk = FileFilterFactory.INSTANCE.createFileFilter(new String[] { ".apk" }, //$NON-NLS-1$
            new String[] { ".app" }, MSG_FILE_DESCRIPTION_APK); //$NON-NLS-1$

    private final FileFilter fileFilterApp = FileFilterFactory.INSTANCE.createFolderFilter(MSG_FILE_DESCRIPTION_APP);
    private final FileFilter fileFilterIpa = FileFilterFactory.INSTANCE
            .createFileFilter(new String[] { ".ipa" }, new String[] { ".app" }, MSG_FILE_DESCRIPTION_IPA); //$NON-NLS-1$
    private final FileFilter fileFilterZip = FileFilterFactory.INSTANCE
            .createFileFilter(new String[] { ".zip" }, new String[] { ".app" }, MSG_FILE_DESCRIPTION_ZIP); //$NON-NLS-1$

    /**
     * Layout target for refreshVisuals(). It starts as a private manager so that load() can
     * refresh before a host calls getComponent() or addToGrid(); each of those replaces it.
     */
    private MutableGridManager gridManager = new DefaultMutableGridManager();
    /**
     * Device ID of the chosen cloud handset. It is loaded from SPEC_HANDSET_ID, overwritten by the
     * PERFECTO_MOBILE and TESTDROID lookups inside their background methods, and saved back
     * unchanged by saveAsAssetParameters(). Null means no specific handset.
     */
    private String handsetId_;

    /**
     * True while a device type lookup started by loadAppurifyDeviceType() is running.
     * setDeviceTypeSelectionEnabled() ignores calls during that time. The worker's done() clears
     * it.
     */
    private boolean inAppurifyDeviceTypeUpdate = false;
    /**
     * Re-entrancy guard for load(): a nested call returns immediately.
     */
    private boolean inLoad = false;
    /**
     * Re-entrancy guard for refreshVisuals(). Setting combo models and selections during a rebuild
     * fires item listeners that call refreshVisuals() again, and those nested calls return at
     * once.
     */
    private boolean inRefreshVisuals = false;
    /**
     * Maps each field laid out in the current grid to its row index and the placeholder label in
     * its indicator slot. It is cleared at the start of each refreshVisuals() and read by
     * hasField() and updateErrorForField(). Rows without an indicator, such as the target row, are
     * not recorded.
     */
    private final Map<Object, Tuple2<Integer, JLabel>> mapRows = new HashMap<Object, Tuple2<Integer, JLabel>>();
    private final SpecParameterContainer parameters;
    /**
     * Whether the application details row and the mixed-mode option are shown. Changing it through
     * setPro() rebuilds the layout.
     */
    private boolean pro;

    /**
     * Attached to the warning labels built in updateErrorForField(). On activation it hides the
     * top-level window that holds the clicked link, then decodes the quick fix from the URL and
     * runs it.
     */
    private final HyperlinkListener quickFixListener = new HyperlinkListener() {

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            Component c = (Component) e.getSource();
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                SwingUtilities.getRoot(c).setVisible(false);
                URL url = e.getURL();
                String quickFix = quickFixFromUrl(url);
                applyQuickFix(quickFix);
            }
        }
    };

    /**
     * Fixed values passed to create(). When non-null they override the combos in getPlatform() and
     * getTarget(), and the matching rows are not laid out.
     */
    private final Platform requestedPlatform;
    private final Target requestedTarget;

    /**
     * Created on the first validate() call with this editor as its data source, then reused.
     */
    private MobileAssetDataValidator validator;

    /**
     * Latest Xcode information, read and written only under xcodeLock. It stays null until
     * defRefreshXcode runs, which load() arranges only on macOS. While it is null, the Xcode
     * version filter lets every version through.
     */
    private Xcode xcode = null;

    /**
     * Guards xcode and the iOS version combo rebuild, because defRefreshXcode is run through
     * SwingFunctionWorker.
     */
    private final Object xcodeLock = new Object();

    /**
     * Constructor to be used by our child classes.
     * 
     * @param assetContext
     *            The asset context
     * @param readOnly
     *            Whether the editor is read only
     * @param parameters
     *            The parameters to load and save
     * @param requestedPlatform
     *            The fixed platform, or <tt>null</tt>
     * @param requestedTarget
     *            The fixed target, or <tt>null</tt>
     */
    protected GenericMobileSessionEditor(final AssetContext assetContext, final boolean readOnly,
            final SpecParameterContainer parameters, final Platform requestedPlatform, final Target requestedTarget) {
        super(assetContext, readOnly);
        this.parameters = parameters;
        this.requestedPlatform = requestedPlatform;
        this.requestedTarget = requestedTarget;
        this.fieldForPlatform = createFieldForPlatform();
        this.fieldForApplication = createFieldForApplication();
        this.fieldForFileInfo = createFieldForFileInfo();
        // Creation order matters here. createFieldForVersionOfAndroidSdk() reads getTarget(),
        // which with no requested target reads this combo, so the target combo must exist first.
        // Its fresh model selects its first entry, EMULATOR, so the SDK list is built with API
        // levels 17 and up.
        this.fieldForTarget = createFieldForTarget();
        this.fieldForAppiumUrl = createFieldForAppiumUrl();
        this.fieldForAndroidDevice = createFieldForAndroidDevice();
        this.fieldForIosDevice = createFieldForIosDevice();
        this.fieldForIosDeviceFamily = createFieldForIosDeviceFamily();
        this.fieldForVersionOfAndroidSdk = createFieldForVersionOfAndroidSdk();
        this.fieldForVersionOfIOS = createFieldForVersionOfIOS();
        this.fieldForHostName = createFieldForTestdroidHostName();
        this.fieldForAppiumHostName = createFieldForTestdroidAppiumHostName();
        this.fieldForTestdroidHandset = createFieldForTestdroidHandset();
        this.fieldForUserName = createFieldForUserName();
        this.fieldForUserPassword = createFieldForUserPassword();
        this.fieldForAppurifyDeviceType = createFieldForAppurifyDeviceType();
        this.fieldForPerfectoHandset = createFieldForPerfectoHandset();
        this.fieldForMixedMode = createFieldForMixedMode();
        // load() runs last, once every field exists, because it fills and selects values in all of
        // them.
        load(assetContext, parameters);
    }

    /**
     * Moves the editor onto a host-supplied grid manager. A different previous manager has its
     * grid cleared first, so the shared field components do not stay in two grids. The rows are
     * then rebuilt with ADD_TO_GRID, which also brings the target list back in line with the
     * platform.
     */
    public void addToGrid(MutableGridManager manager) {
        if (gridManager != null && gridManager != manager) {
            gridManager.clear();
        }
        gridManager = manager;
        refreshVisuals(RefreshReason.ADD_TO_GRID);
        setGotComponent(true);
    }

    /**
     * Apply a quick fix to one or more GUI fields.
     * 
     * @param quickFix
     *            The quick fix
     */
    protected void applyQuickFix(String quickFix) {
        // Dispatches the value that quickFixFromUrl() decoded. Unknown values raise
        // NotSupportedException, and an empty value fails the argument assertion.
        LOGGER.debug("applyQuickFix: begin"); //$NON-NLS-1$
        AssertUtils.assertArgument(!StringUtils.isEmpty(quickFix), "The quick fix parameter cannot be null"); //$NON-NLS-1$
        switch (quickFix) {
        case QUICK_FIX_VAL_APPLICATION_SELECT_FILE:
            doSelectApplicationFile();
            break;
        case QUICK_FIX_VAL_APPLICATION_SIGN:
            doSignApplication();
            break;
        case QUICK_FIX_VAL_APPLICATION_SIGN_PROPERTIES:
            doSignGenerateProperties();
            break;
        default:
            throw new NotSupportedException(String.format("Quick fix not supported: %s", quickFix)); //$NON-NLS-1$
        }
        LOGGER.debug("applyQuickFix: end"); //$NON-NLS-1$
    }

    protected void clearComponent() {
        /* nothing to do when the main editor closes */
    }

    /**
     * Create the field used to query and display the Android device that the
     * asset will run against.
     * 
     * @return The field for Android devices, which can never be <tt>null</tt>.
     */
    protected ValueFieldWithChooser<AndroidDevice> createFieldForAndroidDevice() {
        // The chooser button opens a dialog chosen by target: the AVD dialog for EMULATOR, the
        // attached-device dialog for ATTACHED_DEVICE. The dialog starts on the current value. An
        // OK result replaces the value and rebuilds the rows. The wait cursor is restored in
        // finally, even if the dialog fails.
        final ValueFieldWithChooser<AndroidDevice> field = new ValueFieldWithChooser<AndroidDevice>(false);
        field.setLabelProvider(AndroidDeviceLabelProvider.INSTANCE_WITH_VERSION);
        field.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    field.getTextField().getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    SelectionDialog<AndroidDevice> dialog = null;
                    // refreshVisuals() lays this field out only for the EMULATOR and
                    // ATTACHED_DEVICE targets.
                    switch (getTarget()) {
                    case EMULATOR:
                        dialog = new AvdSelectionDialog(LisaFrame.getMe());
                        ((JDialog) dialog).setTitle(MSG_AVD_DIALOG_TITLE);
                        break;
                    case ATTACHED_DEVICE:
                        dialog = new AndroidDeviceDialog(LisaFrame.getMe());
                        ((JDialog) dialog).setTitle(MSG_ATTACHED_DEVICE_DIALOG_TITLE);
                        break;
                    default:
                        break;
                    }
                    dialog.create();

                    ((JDialog) dialog).setLocationRelativeTo(LisaFrame.getMe());
                    ((JDialog) dialog).setIconImage(LisaFrame.getMe().getIconImage());
                    dialog.setSelection(field.getValue());
                    ((JDialog) dialog).setVisible(true);
                    if (dialog.getResult() == SelectionDialog.Result.OK) {
                        field.setValue(dialog.getSelection());
                        refreshVisuals(RefreshReason.VALUE_CHANGED);
                    }
                } finally {
                    field.getTextField().getParent().setCursor(Cursor.getDefaultCursor());
                }
            }
        });
        // Starts as ANY; load() and any platform or target change may replace the value.
        field.setValue(AndroidDeviceSource.ANY);

        return field;
    }

    /**
     * Create the field that is used to query and display the URL of the
     * Appium server.
     * 
     * @return The field that is used to query and display the Appium URL
     */
    protected JTextField createFieldForAppiumUrl() {
        JTextField field = new JTextField();
        /* Value is set in load(). */
        return field;
    }

    /**
     * Create the field that is used to query and display the application
     * binary.
     * 
     * @return The field that is used to query and display the application
     *         binary.
     */
    protected TextFieldWithChooser createFieldForApplication() {
        // The chooser button runs doSelectApplicationFile(); typed edits trigger validation
        // through the shared document listener.
        TextFieldWithChooser field = new TextFieldWithChooser(false);
        field.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                doSelectApplicationFile();
            }
        });
        field.getTextField().getDocument().addDocumentListener(documentListenerForValidate);
        return field;
    }

    /**
     * Create the field that is used to query and display the Appurify device
     * type.
     * 
     * @return The field that is used to query and display the Appurify device
     *         type.
     */
    protected ValueFieldWithChooser<AppurifyDeviceType> createFieldForAppurifyDeviceType() {
        // The button queries the list of device types with the credentials in the user name and
        // password fields. It asks for the OS name and brand derived from the platform and the iOS
        // family, and brand matching is strict only for iOS. If the dialog reports an error right
        // after create(), it is never shown.
        final ValueFieldWithChooser<AppurifyDeviceType> field = new ValueFieldWithChooser<AppurifyDeviceType>(false);
        field.setLabelProvider(AppurifyDeviceTypeLabelProvider.INSTANCE);
        field.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {

                    final Platform platform = getPlatform();
                    final IosDeviceFamily iosDeviceFamily = getIosDeviceFamily();

                    field.getTextField().getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    String developerKey = getFieldForUserName().getText();
                    String secret = new String(getFieldForUserPassword().getPassword());
                    String osName = AppurifyUtils.convertDeviceToAppurifyOs(platform);
                    String brand = AppurifyUtils.convertDeviceToAppurifyBrand(platform, iosDeviceFamily);
                    final boolean strictBrandMatch = platform == Platform.IOS;

                    // The factory result is cast to AppurifyDeviceTypeBeanImpl to set the OS name
                    // and brand, so this relies on the factory returning that class.
                    AppurifyDeviceType desired = AppurifyDeviceTypeFactory.INSTANCE.create();
                    ((AppurifyDeviceTypeBeanImpl) desired).setOs_name(osName);
                    ((AppurifyDeviceTypeBeanImpl) desired).setBrand(brand);

                    AppurifyDeviceTypeDialog dialog = new AppurifyDeviceTypeDialog(LisaFrame.getMe(), developerKey,
                            secret, desired, true, strictBrandMatch);
                    dialog.create();
                    if (dialog.getError() != null) {
                        return;
                    }
                    dialog.setTitle(MSG_APPURIFY_DEVICE_TYPE_TITLE);

                    dialog.setLocationRelativeTo(LisaFrame.getMe());
                    dialog.setIconImage(LisaFrame.getMe().getIconImage());
                    dialog.setSelection(field.getValue());
                    dialog.setVisible(true);

                    if (dialog.getResult() == SelectionDialog.Result.OK) {
                        field.setValue(dialog.getSelection());
                        refreshVisuals(RefreshReason.VALUE_CHANGED);
                    }

                } finally {
                    field.getTextField().getParent().setCursor(Cursor.getDefaultCursor());
                }

            }
        });
        // ANY means no specific device type; saveAsAssetParameters() writes null for it.
        field.setValue(AppurifyDeviceType.ANY);

        return field;
    }

    /**
     * Create the field that is used to query and display information about the
     * application.
     * 
     * @return The field that is used to query and display information about the
     *         application.
     */
    protected FileInfoField createFieldForFileInfo() {
        return new FileInfoField();
    }

    /**
     * Create the field that is used to query and display the iOS device that
     * the asset will run against.
     * 
     * @return The field for iOS devices, which can never be <tt>null</tt>.
     */
    protected ValueFieldWithChooser<IosDevice> createFieldForIosDevice() {
        // The label provider receives the editor itself. The dialog is given the iOS family, the
        // version from the application details and the device from getIosDevice(), which turns ANY
        // into a device of the selected family.
        final ValueFieldWithChooser<IosDevice> field = new ValueFieldWithChooser<IosDevice>(false);
        field.setLabelProvider(new IosDeviceLabelProvider(this));
        field.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    field.getTextField().getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    // getIosVersionFromAppInfo() falls back to the latest version when the
                    // application states none.
                    IosVersion version = getIosVersionFromAppInfo();
                    IosDeviceDialog dialog = //
                    new IosDeviceDialog(LisaFrame.getMe(), GenericMobileSessionEditor.this, getIosDeviceFamily(),
                            version, getIosDevice());
                    dialog.create();

                    dialog.setTitle(MSG_SIMULATOR_DIALOG_TITLE);

                    dialog.setLocationRelativeTo(LisaFrame.getMe());
                    dialog.setIconImage(LisaFrame.getMe().getIconImage());
                    dialog.setSelection(field.getValue());
                    dialog.setVisible(true);

                    if (dialog.getResult() == SelectionDialog.Result.OK) {
                        field.setValue(dialog.getSelection());
                        refreshVisuals(RefreshReason.VALUE_CHANGED);
                    }
                } finally {
                    field.getTextField().getParent().setCursor(Cursor.getDefaultCursor());
                }
            }
        });
        field.setValue(IosDevice.ANY);

        return field;
    }

    /**
     * Create the field that is used to query and display the iOS device family.
     * 
     * @return The field that is used to query and display the iOS device
     *         family.
     */
    @SuppressWarnings("unchecked")
    protected JComboBox<IosDeviceFamily> createFieldForIosDeviceFamily() {
        // Starts with every family; refreshIosDeviceFamily() later narrows the model to the
        // families the application declares. The item listener does nothing, so a change of family
        // takes effect at the next rebuild or validation.
        JComboBox<IosDeviceFamily> field = new JComboBox<IosDeviceFamily>();
        field.setModel(new DefaultComboBoxModel<IosDeviceFamily>(IosDeviceFamily.values()));
        field.setRenderer(new ComboBoxRendererWithLabelProvider<IosDeviceFamily>(IosDeviceFamilyLabelProvider.INSTANCE));
        field.setSelectedItem(SpecPayloadUtils.DEFAULT_PLATFORM);

        field.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
            }
        });
        return field;
    }

    /**
     * Creates the checkbox that is used to enable and disable mixed mode.
     * 
     * @return The checkbox that is used to query and display mixed mode.
     */
    protected JCheckBox createFieldForMixedMode() {
        // Shown only in pro mode and not for PERFECTO_MOBILE; its state is saved as
        // SPEC_MIXED_MODE.
        JCheckBox checkbox = new JCheckBox();
        checkbox.setText(MSG_MIXED_MODE);
        return checkbox;
    }

    /**
     * Create the field that is used to query and display the Perfecto handset
     * that the asset will run against.
     * 
     * @return The field for Perfecto handsets, which can never be
     *         <tt>null</tt>.
     */
    protected ValueFieldWithChooser<PerfectoHandset> createFieldForPerfectoHandset() {
        // The button lists handsets from the service at the host name, using the user name and
        // password fields. getPredicateForPerfectoHandsets() filters them so that only available
        // handsets of the current platform and iOS family appear.
        final ValueFieldWithChooser<PerfectoHandset> field = new ValueFieldWithChooser<PerfectoHandset>(false);
        field.setLabelProvider(PerfectoHandsetLabelProvider.INSTANCE);
        field.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    field.getTextField().getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    PerfectoHandset handset = getPerfectoHandset();
                    PerfectoHandsetDialog dialog = //
                    new PerfectoHandsetDialog(LisaFrame.getMe(), getHostName(), getUserName(), getUserPassword(),
                            getPredicateForPerfectoHandsets(), handset);
                    dialog.create();

                    dialog.setTitle(MSG_PERFECTO_HANDSET_DIALOG_TITLE);
                    dialog.setLocationRelativeTo(LisaFrame.getMe());
                    dialog.setIconImage(LisaFrame.getMe().getIconImage());
                    dialog.setSelection(field.getValue());
                    dialog.setVisible(true);

                    if (dialog.getResult() == SelectionDialog.Result.OK) {
                        field.setValue(dialog.getSelection());
                        refreshVisuals(RefreshReason.VALUE_CHANGED);
                    }

                } finally {
                    field.getTextField().getParent().setCursor(Cursor.getDefaultCursor());
                }
            }
        });
        field.setValue(PerfectoHandset.ANY);

        return field;
    }

    /**
     * Create the field that is used to query and display the platform for the
     * asset.
     * 
     * @return The field that is used to query and display the platform for the
     *         asset, which can never be <tt>null</tt>.
     */
    @SuppressWarnings("unchecked")
    protected JComboBox<Platform> createFieldForPlatform() {
        // Selecting a new platform resets the device type to ANY, because device types are
        // requested for the OS of one platform. It then rebuilds the rows with PLATFORM_CHANGED
        // and requests focus back for the combo.
        final JComboBox<Platform> field = new JComboBox<Platform>();
        field.setModel(new DefaultComboBoxModel<Platform>(SUPPORTED_PLATFORMS));
        field.setRenderer(new ComboBoxRendererWithLabelProvider<Platform>(PlatformLabelProvider.INSTANCE));
        field.setSelectedItem(SpecPayloadUtils.DEFAULT_PLATFORM);
        field.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // A change of selection sends a DESELECTED event for the old item and a SELECTED
                // event for the new one; acting only on SELECTED rebuilds once per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    getFieldForAppurifyDeviceType().setValue(AppurifyDeviceType.ANY);
                    refreshVisuals(RefreshReason.PLATFORM_CHANGED);
                    field.requestFocusInWindow();
                }
            }
        });
        return field;
    }

    /**
     * Create the field that is used to query and display the target for the
     * asset.
     * 
     * @return The field that is used to query and display the target for the
     *         asset, which can never be <tt>null</tt>.
     */
    @SuppressWarnings("unchecked")
    protected JComboBox<Target> createFieldForTarget() {
        // Built with every target that any platform supports. refreshTarget() swaps in the list
        // for the current platform during the first layout.
        final JComboBox<Target> combo = new JComboBox<Target>();
        final Target[] supportedTargets = getSupportedTargets(null);
        combo.setModel(new DefaultComboBoxModel<Target>(supportedTargets));
        combo.setRenderer(new ComboBoxRendererWithLabelProvider<Target>(TargetLabelProvider.INSTANCE));
        combo.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events rebuild, once per change. TARGET_CHANGED resets the device
                // field for the new target.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    refreshVisuals(RefreshReason.TARGET_CHANGED);
                    combo.requestFocusInWindow();
                }
            }
        });

        return combo;
    }

    /**
     * Create the field that is used to query and display the Testdroid Appium
     * hostname.
     * 
     * @return The field that is used to query and display the Testdroid Appium
     *         hostname, which can never be <tt>null</tt>.
     */
    protected JTextField createFieldForTestdroidAppiumHostName() {
        // Appium host for the TESTDROID target; it is laid out only for that target.
        JTextField field = new JTextField();
        field.getDocument().addDocumentListener(documentListenerForValidate);
        return field;
    }

    /**
     * Create the field that is used to query and display the Testdroid handset
     * that the asset will run against.
     * 
     * @return The field that is used to query and display the Testdroid
     *         handset, which can never be <tt>null</tt>.
     */
    protected ValueFieldWithChooser<TestdroidHandset> createFieldForTestdroidHandset() {
        // The button lists handsets from the service at the host name with the typed credentials,
        // filtered by getPredicateForTestdroidHandsets(). An OK result replaces the value and
        // rebuilds the rows.
        final ValueFieldWithChooser<TestdroidHandset> field = new ValueFieldWithChooser<TestdroidHandset>(false);
        field.setLabelProvider(TestdroidHandsetLabelProvider.INSTANCE);
        field.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    field.getTextField().getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    TestdroidHandset handset = getTestdroidHandset();
                    TestdroidHandsetDialog dialog = //
                    new TestdroidHandsetDialog(LisaFrame.getMe(), getHostName(), getUserName(), getUserPassword(),
                            getPredicateForTestdroidHandsets(), handset);
                    dialog.create();

                    dialog.setTitle(MSG_TESTDROID_HANDSET_DIALOG_TITLE);
                    dialog.setLocationRelativeTo(LisaFrame.getMe());
                    dialog.setIconImage(LisaFrame.getMe().getIconImage());
                    dialog.setSelection(field.getValue());
                    dialog.setVisible(true);

                    if (dialog.getResult() == SelectionDialog.Result.OK) {
                        field.setValue(dialog.getSelection());
                        refreshVisuals(RefreshReason.VALUE_CHANGED);
                    }

                } finally {
                    field.getTextField().getParent().setCursor(Cursor.getDefaultCursor());
                }
            }
        });
        field.setValue(TestdroidHandset.ANY);

        return field;
    }

    /**
     * Create the field that is used to query and display the Testdroid
     * hostname.
     * 
     * @return The field that is used to query and display the Testdroid
     *         hostname, which can never be <tt>null</tt>.
     */
    protected JTextField createFieldForTestdroidHostName() {
        // Shared by TESTDROID and PERFECTO_MOBILE, which both read getHostName().
        JTextField field = new JTextField();
        field.getDocument().addDocumentListener(documentListenerForValidate);
        return field;
    }

    /**
     * Create the field that is used to query and display the user name of the
     * cloud service.
     * 
     * @return The field that is used to query and display the user name,
     *         which can never be <tt>null</tt>.
     */
    protected JTextField createFieldForUserName() {
        // Shared by all cloud targets: it holds the developer key for APPURIFY and the user name
        // for the others.
        JTextField field = new JTextField();
        field.getDocument().addDocumentListener(documentListenerForValidate);
        return field;
    }

    /**
     * Create the field that is used to query and display the password or access
     * key of the cloud service.
     * 
     * @return The field that is used to query and display the password, which
     *         can never be <tt>null</tt>.
     */
    protected JPasswordField createFieldForUserPassword() {
        // Holds the secret, access key or password, depending on the target. load() may fill it
        // with a value decrypted from configuration properties.
        JPasswordField field = new JPasswordField();
        field.getDocument().addDocumentListener(documentListenerForValidate);
        return field;
    }

    /**
     * Create the field that is used to query and display the Android SDK
     * version for the asset.
     * 
     * @return The field that is used to query and display the Android SDK
     *         version for the asset.
     */
    @SuppressWarnings("unchecked")
    protected JComboBox<AndroidSdkVersion> createFieldForVersionOfAndroidSdk() {
        // Sorted by code, highest first, so the newest SDK level heads the list. The content
        // depends on getTarget() when the combo is created; nothing in the editor sets this model
        // again.
        final JComboBox<AndroidSdkVersion> combo = new JComboBox<AndroidSdkVersion>();
        AndroidSdkVersion[] versions = getSupportedVersionsForAndroidSdk();
        Arrays.sort(versions, new Comparator<AndroidSdkVersion>() {
            @Override
            public int compare(AndroidSdkVersion o1, AndroidSdkVersion o2) {
                return o2.getCode() - o1.getCode();
            }
        });
        combo.setModel(new DefaultComboBoxModel<AndroidSdkVersion>(versions));
        combo.setRenderer(new ComboBoxRendererWithLabelProvider<AndroidSdkVersion>(
                AndroidSdkVersionLabelProvider.INSTANCE));
        return combo;
    }

    /**
     * Create the field that is used to query and display the iOS version for
     * the asset.
     * 
     * @return The field that is used to query and display the iOS version for
     *         the asset.
     */
    @SuppressWarnings("unchecked")
    protected JComboBox<IosVersion> createFieldForVersionOfIOS() {
        // No model is set here. Until defRefreshIosVersions runs the combo is empty, and
        // getVersion() returns null for iOS.
        final JComboBox<IosVersion> combo = new JComboBox<IosVersion>();

        /*
         * The iOS version combobox is filled by defRefreshIosVersions.
         */
        combo.setRenderer(new ComboBoxRendererWithLabelProvider<IosVersion>(IosVersionLabelProvider.INSTANCE));
        return combo;
    }

    /**
     * Delete a file after asking the user for confirmation.
     * 
     * @param file
     *            The file to delete
     * @return Whether the file does not exist anymore
     */
    protected boolean deleteWithConfirmation(File file) {
        // The return value says whether the path is free. A null file gives false, a missing file
        // gives true without asking, a declined prompt gives false, and a failed delete shows an
        // error and gives false.
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return true;
        }
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(LisaFrame.getMe(),
                MessageFormat.format(MSG_REPLACE_FILE, file.getName()), MSG_REPLACE_FILE_TITLE,
                JOptionPane.YES_NO_OPTION)) {
            return false;
        }
        try {
            FileUtils.delete(file);
            return true;
        } catch (FileException ex) {
            JOptionPane.showMessageDialog(LisaFrame.getMe(),
                    MessageFormat.format(ERR_FILE_CANNOT_DELETE, file.getAbsolutePath()), MSG_REPLACE_FILE_TITLE,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    protected boolean doHasChanged() {
        // Old and new values are not compared: the editor is always reported
        // as changed.
        return true;
    }

    /**
     * Final; subclasses can change the outcome only through validate() and the validator it uses.
     * A null result means the editor is valid.
     */
    protected final String doIsEditorValid() {
        Status status = validate();
        if (status != null && status.getType() != Status.Type.OK) {
            return status.getText();
        }
        return null;
    }

    /**
     * Select an application file. If the file is not in the project, it is
     * copied into the <tt>Data/mobile</tt> directory of the project. The
     * visuals are refreshed when the selection ends, even if it was cancelled.
     */
    protected void doSelectApplicationFile() {
        // Sets filters for the platform and target, and starts in the current application's folder
        // or in Data/mobile. After the pick, a file or folder from outside the project is copied
        // into Data/mobile once the user confirms. The path is stored with the project prefix
        // replaced by the project variable. Every exit, including cancel, passes through the
        // finally block.
        try {
            // Removes the filters from the previous call and turns off the all-files filter, so
            // that only the extensions for this platform and target are offered.
            fileChooser.resetChoosableFileFilters();
            fileChooser.setAcceptAllFileFilterUsed(false);
            Platform device = getPlatform();
            if (device != null) {
                switch (device) {
                case ANDROID:
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.addChoosableFileFilter(fileFilterApk);
                    fileChooser.setFileFilter(fileFilterApk);
                    break;
                case IOS:
                    // iOS choices by target: ATTACHED_DEVICE takes .ipa files, folders or .zip;
                    // APPURIFY takes .ipa or .zip files; TESTDROID and PERFECTO_MOBILE take .ipa
                    // only; SIMULATOR and SAUCELABS take folders or .zip. Any other target raises
                    // NotSupportedException, which the generic catch reports.
                    switch (getTarget()) {
                    case ATTACHED_DEVICE:
                        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                        fileChooser.addChoosableFileFilter(fileFilterIpa);
                        fileChooser.addChoosableFileFilter(fileFilterApp);
                        fileChooser.addChoosableFileFilter(fileFilterZip);
                        fileChooser.setFileFilter(fileFilterIpa);
                        break;
                    case APPURIFY:
                        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        fileChooser.addChoosableFileFilter(fileFilterIpa);
                        fileChooser.addChoosableFileFilter(fileFilterZip);
                        fileChooser.setFileFilter(fileFilterIpa);
                        break;
                    case TESTDROID:
                    case PERFECTO_MOBILE:
                        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        fileChooser.addChoosableFileFilter(fileFilterIpa);
                        fileChooser.setFileFilter(fileFilterIpa);
                        break;
                    case SIMULATOR:
                    case SAUCELABS:
                        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                        fileChooser.addChoosableFileFilter(fileFilterApp);
                        fileChooser.addChoosableFileFilter(fileFilterZip);
                        fileChooser.setFileFilter(fileFilterApp);
                        break;
                    default:
                        throw new NotSupportedException();
                    }
                    break;
                default:
                    break;
                }
            }
            fileChooser.setDialogTitle(MSG_APPLICATION);
            Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
            File dirProject = project.getProjectDir();
            // getDataMobileDir() creates Data/mobile if needed, so the copy destination exists
            // before the dialog opens. A failure here is reported by the generic catch.
            File dirMobile = getDataMobileDir(dirProject);
            // Normalised and given a trailing slash so that the prefix check near the end matches
            // a whole directory and no slash is left at the start of the remainder. Example:
            // /work/proj becomes /work/proj/.
            String pathProject = FileUtils.toPlatformNeutral(dirProject.getAbsolutePath());
            if (!pathProject.endsWith("/")) {
                pathProject += "/";
            }
            String path = getFieldForApplication().getText();
            File file = null;
            // Turns the stored text back into a real path by replacing the project variable with
            // the project directory and slashes with the local separator, so the chooser can
            // preselect the current file.
            if (!StringUtils.isEmpty(path)) {
                path = path.replace(getProjectDirectoryVariable(), pathProject);
                path = path.replace('/', File.separatorChar);
                file = new File(path);
            }
            // An existing file is preselected; otherwise the chooser opens in Data/mobile.
            if (file != null && file.exists()) {
                fileChooser.setSelectedFile(file);
            } else {
                fileChooser.setCurrentDirectory(dirMobile);
            }

            // Return.nothing() throws a Return, which the catch below turns into an early exit;
            // the finally block still refreshes the rows.
            if (JFileChooser.APPROVE_OPTION != fileChooser.showOpenDialog(LisaFrame.getMe())) {
                Return.nothing();
            }

            File source = fileChooser.getSelectedFile();
            if (source == null) {
                Return.nothing();
            }

            // Compared on absolute paths. A file inside the project is used in place and not
            // copied.
            boolean inProject = source.getAbsolutePath().startsWith(dirProject.getAbsolutePath());
            // Kept with forward slashes so that the later prefix check against the
            // platform-neutral pathProject also matches on Windows.
            String appPath = source.getAbsolutePath().replace(File.separatorChar, '/');

            // Labelled block: break copyIntoProject leaves the directory branch without copying.
            // Directories are refused for Android, copied for iOS and left in place for any other
            // platform.
            copyIntoProject: if (source.isDirectory()) {
                switch (getPlatform()) {
                case ANDROID:
                    Return.nothing();
                    break;
                case IOS:
                    break;
                default:
                    break copyIntoProject;
                }

                /* The file selected is not in the project */
                if (!inProject) {
                    // Cancel leaves the field unchanged. OK copies the whole folder into
                    // Data/mobile under the same name, after deleteWithConfirmation() clears any
                    // folder already there.
                    if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(LisaFrame.getMe(),
                            MessageFormat.format(MSG_FILE_OUTSIDE_PROJECT, source.getName()), MSG_APPLICATION,
                            JOptionPane.OK_CANCEL_OPTION)) {
                        Return.nothing();
                    }
                    File dirIn = source;
                    File dirOut = new File(dirMobile, dirIn.getName());
                    if (!deleteWithConfirmation(dirOut)) {
                        Return.nothing();
                    }
                    FileUtils.copy(dirIn, dirOut);
                    appPath = dirOut.getAbsolutePath().replace(File.separatorChar, '/');
                }
            } else {
                /* The file selected is not in the project */
                if (!inProject) {
                    // The same confirmation and copy for single files. Example: /tmp/app.ipa goes
                    // to Data/mobile/app.ipa; a declined overwrite leaves the field unchanged.
                    if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(LisaFrame.getMe(),
                            MessageFormat.format(MSG_FILE_OUTSIDE_PROJECT, source.getName()), MSG_APPLICATION,
                            JOptionPane.OK_CANCEL_OPTION)) {
                        Return.nothing();
                    }
                    File fileIn = source;
                    File fileOut = new File(dirMobile, source.getName());
                    if (!deleteWithConfirmation(fileOut)) {
                        Return.nothing();
                    }
                    FileUtils.copy(fileIn, fileOut);
                    appPath = fileOut.getAbsolutePath().replace(File.separatorChar, '/');
                }
            }

            /* Don't keep absolute paths */
            if (appPath.startsWith(pathProject)) {
                // Example: with pathProject /work/proj/ and appPath
                // /work/proj/Data/mobile/app.apk, the stored text is the project variable, then
                // ZipUtils' separator, then Data/mobile/app.apk.
                appPath = getProjectDirectoryVariable() + ZipUtils.FILE_SEPARATOR_STRING
                        + appPath.substring(pathProject.length());
            }

            getFieldForApplication().setText(appPath);
            // The project tree is refreshed so that copied files appear in it.
            LisaFrame.getLisaMainPanel().getProjectPanel().refreshProjectTree();

        } catch (Exception e) {
            // Return cannot be an Exception subclass, or the catch order here would not compile.
            // So it passes this handler, which logs and shows real failures such as copy errors or
            // NotSupportedException.
            LOGGER.error(e);
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), MSG_APPLICATION, e.getLocalizedMessage(), e);
        } catch (Return r) {
            /* getting out of the method */
        } finally {
            /* Refresh and validate even if we bailed out */
            refreshVisuals(RefreshReason.VALUE_CHANGED);
            getFieldForApplication().requestFocusInWindow();
        }
    }

    /**
     * Sign an iOS binary with a provisioning profile and a certificate.
     */
    protected void doSignApplication() {
        // Opens the sign dialog filled with the MOBILE_PROVISION and IOS_CERTIFICATE properties
        // from the configuration chain; with no configuration it returns before showing anything.
        // OK runs the provisioning tool on a SwingWorker, and the worker's done() records the
        // outcome and closes the dialog only on success.
        LOGGER.debug("doSignApplication: begin"); //$NON-NLS-1$

        final IpaSignDialog dialog = new IpaSignDialog(LisaFrame.getMe());
        dialog.setTitle(MSG_SIGN_DIALOG_TITLE);
        File applicationFile = getApplicationAsFile();
        String applicationName = applicationFile.getName();
        dialog.setDescription(MessageFormat.format(MSG_SIGN_DESCRIPTION, applicationName));

        List<Configuration> configurations = getConfigurations();
        if (configurations == null || configurations.size() == 0) {
            LOGGER.warn("Cannot find the current configuration"); //$NON-NLS-1$
            return;
        }
        String keyProvision = "MOBILE_PROVISION"; //$NON-NLS-1$
        String keyCertificate = "IOS_CERTIFICATE"; //$NON-NLS-1$
        String provisioning = PropertyUtils.getProperty(configurations, keyProvision, ""); //$NON-NLS-1$
        String certificate = PropertyUtils.getProperty(configurations, keyCertificate, ""); //$NON-NLS-1$
        dialog.setProvisioning(provisioning);
        dialog.setCertificate(certificate);
        // The OK function receives the dialog itself. Reading the application, profile and
        // certificate here, before the worker starts, fixes the inputs the background step uses.
        dialog.setOkFunction(new FunctionImpl<IpaSignDialog, IpaSignDialog.Result>() {

            @Override
            public IpaSignDialog.Result apply(final IpaSignDialog dialog) {
                // Disabled while the worker runs; done() re-enables it in its finally block.
                dialog.setEnabled(false);
                final File application = getApplicationAsFile();
                final File provisioning = new File(dialog.getProvisioning());
                final String certificateName = dialog.getCertificate();

                new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {
                        IpaProvisioningTool.INSTANCE.setProvisioning(application, provisioning, certificateName);
                        return null;
                    }

                    @Override
                    protected void done() {

                        // Starts as CANCEL. get() rethrows a background failure wrapped in
                        // ExecutionException, which the catches below turn into ERROR.
                        dialog.setResult(IpaSignDialog.Result.CANCEL);
                        try {
                            get();
                            dialog.setResult(IpaSignDialog.Result.OK);
                            validate();
                        } catch (InterruptedException e) {
                            LOGGER.debug("done: interrupted"); //$NON-NLS-1$
                            dialog.setResult(IpaSignDialog.Result.CANCEL);
                        } catch (ExecutionException e) {
                            // Reports the cause when there is one, since the cause carries the
                            // tool's own message rather than the wrapper's.
                            Throwable t = e.getCause() == null ? e : e.getCause();
                            LisaGuiPanel.errorMsg(dialog, dialog.getTitle(), t.getLocalizedMessage(), t);
                            dialog.setResult(IpaSignDialog.Result.ERROR);
                            dialog.setError(t.getLocalizedMessage());
                        } catch (Exception e) {
                            LisaGuiPanel.errorMsg(dialog, dialog.getTitle(), e.getLocalizedMessage(), e);
                            dialog.setResult(IpaSignDialog.Result.ERROR);
                            dialog.setError(e.getLocalizedMessage());
                        } finally {
                            dialog.setEnabled(true);
                        }
                        // Only success closes the dialog; on error it stays open and shows the
                        // message.
                        if (dialog.getResult() == IpaSignDialog.Result.OK) {
                            dialog.dispose();
                        }
                    };
                }.execute();
                // The immediate result is CANCEL; done() sets the real outcome later.
                return IpaSignDialog.Result.CANCEL;
            }
        });
        dialog.setLocationRelativeTo(LisaFrame.getMe());
        dialog.setVisible(true);
    }

    /**
     * Ensure that the <tt>mobile</tt> directory exists underneath the
     * <tt>Data</tt> directory in the project tree.
     * 
     * @param dirProject
     *            The project directory
     * @return The mobile directory
     * @throws FileException
     *             if the directory cannot be created or is not a directory
     */
    protected File getDataMobileDir(File dirProject) throws FileException {
        // Example: the project /work/proj gives /work/proj/Data/mobile. The tree is refreshed only
        // when the folder has just been created, and a non-folder already at that path raises
        // FileException.
        File dirData = new File(dirProject, "Data"); //$NON-NLS-1$
        File dirMobile = new File(dirData, DIR_MOBILE);
        if (!dirMobile.exists()) {
            if (!dirMobile.mkdirs()) {
                throw new FileException(dirMobile, String.format("Cannot create %s.", dirMobile)); //$NON-NLS-1$
            }
            LisaFrame.getLisaMainPanel().getProjectPanel().refreshProjectTree();
        } else if (!dirMobile.isDirectory()) {
            throw new FileException(dirMobile, String.format("%s is not a directory.", dirMobile)); //$NON-NLS-1$
        }
        return dirMobile;
    }

    /**
     * Check an iOS binary against a provisioning profile and a certificate,
     * without signing it, and store them as configuration properties.
     * <p>
     * A provisioning profile outside the project is copied into it first.
     */
    protected void doSignGenerateProperties() {
        // Like doSignApplication(), but calls the tool with false as the extra argument. On
        // success it stores the profile path and the certificate name as the MOBILE_PROVISION and
        // IOS_CERTIFICATE properties of the last configuration in the chain, then saves and
        // reloads that configuration.
        LOGGER.debug("doSignGenerateProperties: begin"); //$NON-NLS-1$

        final IpaSignDialog dialog = new IpaSignDialog(LisaFrame.getMe());
        dialog.setTitle(MSG_SIGN_PROPERTIES_DIALOG_TITLE);
        dialog.setDescription(MSG_SIGN_PROPERTIES_DESCRIPTION);

        final String keyProvision = "MOBILE_PROVISION"; //$NON-NLS-1$
        final String keyCertificate = "IOS_CERTIFICATE"; //$NON-NLS-1$

        List<Configuration> configurations = getConfigurations();
        if (configurations == null || configurations.size() == 0) {
            LOGGER.warn("Cannot find the current configuration"); //$NON-NLS-1$
            return;
        }
        // The last configuration in the list is the one written, as in saveAsProperties().
        final Configuration configuration = configurations.get(configurations.size() - 1);

        String certificate = PropertyUtils.getProperty(configurations, keyCertificate, ""); //$NON-NLS-1$
        dialog.setCertificate(certificate);

        String provisioning = PropertyUtils.getProperty(configurations, keyProvision, ""); //$NON-NLS-1$
        // The stored path is written below with the project variable as its prefix. parseInState
        // turns it back into a usable path, using the chain's state, before the dialog shows it.
        provisioning = TestExec.parseInState(provisioning, PropertyUtils.getState(configurations));
        dialog.setProvisioning(provisioning);
        dialog.setOkFunction(new FunctionImpl<IpaSignDialog, IpaSignDialog.Result>() {

            @Override
            public IpaSignDialog.Result apply(final IpaSignDialog dialog) {
                dialog.setEnabled(false);
                final File fileApplication = getApplicationAsFile();
                final File fileProvisioning = new File(dialog.getProvisioning());
                final String certificateName = dialog.getCertificate();

                new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {
                        IpaProvisioningTool.INSTANCE.setProvisioning(fileApplication, fileProvisioning,
                                certificateName, false);
                        return null;
                    }

                    @Override
                    protected void done() {

                        dialog.setResult(IpaSignDialog.Result.CANCEL);
                        try {
                            get();

                            String pathProvisioning = fileProvisioning.getAbsolutePath();
                            Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
                            File dirProject = project.getProjectDir();
                            String pathProject = dirProject.getAbsolutePath();
                            File fileOut = fileProvisioning;
                            // A profile outside the project is copied to Data/mobile after
                            // confirmation. Declining records an error and leaves through Return,
                            // so the dialog stays open.
                            if (!pathProvisioning.startsWith(pathProject)) {
                                LOGGER.debug(String.format("doSignGenerateProperties.done: %s is not in the project", //$NON-NLS-1$
                                        pathProvisioning));
                                File dirOut = getDataMobileDir(dirProject);
                                String msgOutsideProject = MessageFormat.format(MSG_FILE_OUTSIDE_PROJECT,
                                        fileProvisioning.getName());
                                if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(dialog,
                                        msgOutsideProject, MSG_SIGN_PROPERTIES_DIALOG_TITLE,
                                        JOptionPane.OK_CANCEL_OPTION)) {
                                    dialog.setError(msgOutsideProject);
                                    dialog.setResult(IpaSignDialog.Result.ERROR);
                                    Return.nothing();
                                }

                                LOGGER.debug(String.format("doSignGenerateProperties.done: Copying %s to %s...", //$NON-NLS-1$
                                        pathProvisioning, dirOut.getAbsolutePath()));
                                File fileIn = fileProvisioning;
                                fileOut = new File(dirOut, fileProvisioning.getName());
                                if (!deleteWithConfirmation(fileOut)) {
                                    Return.nothing();
                                }
                                FileUtils.copy(fileIn, fileOut);
                            }
                            // Example: project /work/proj and profile
                            // /work/proj/Data/mobile/dev.mobileprovision give the project variable
                            // followed by /Data/mobile/dev.mobileprovision, made platform neutral.
                            pathProvisioning = getProjectDirectoryVariable()
                                    + fileOut.getAbsolutePath().substring(pathProject.length());
                            pathProvisioning = FileUtils.toPlatformNeutral(pathProvisioning);
                            // Each property is written only when it differs from the value the
                            // chain already resolves; see setProperty below.
                            setProperty(configurations, configuration, keyProvision, pathProvisioning);
                            setProperty(configurations, configuration, keyCertificate, certificateName);
                            // Saves the configuration file and reloads its properties editor, so
                            // that the new values appear there too.
                            configuration.saveExternalConfig();
                            LisaUtils.reloadPropertiesEditor(configuration);
                            dialog.setResult(IpaSignDialog.Result.OK);
                            validate();
                        } catch (InterruptedException e) {
                            LOGGER.debug("done: interrupted"); //$NON-NLS-1$
                            dialog.setResult(IpaSignDialog.Result.CANCEL);
                        } catch (ExecutionException e) {
                            Throwable t = e.getCause() == null ? e : e.getCause();
                            LisaGuiPanel.errorMsg(dialog, dialog.getTitle(), t.getLocalizedMessage(), t);
                            dialog.setResult(IpaSignDialog.Result.ERROR);
                            dialog.setError(t.getLocalizedMessage());
                        } catch (Exception e) {
                            LisaGuiPanel.errorMsg(dialog, dialog.getTitle(), e.getLocalizedMessage(), e);
                            dialog.setResult(IpaSignDialog.Result.ERROR);
                            dialog.setError(e.getLocalizedMessage());
                        } catch (Return r) {
                            // universal return
                        } finally {
                            dialog.setEnabled(true);
                        }
                        if (dialog.getResult() == IpaSignDialog.Result.OK) {
                            dialog.dispose();
                        }
                    };

                    // Writes the key to the given configuration only when the chain's effective
                    // value differs. Example: if a parent configuration already holds the same
                    // certificate name, nothing is written and the inherited value stays in use.
                    protected void setProperty(List<Configuration> configurations, Configuration configuration,
                            String key, String value) {
                        AssertUtils.assertArgument(configurations != null, "The configurations parameter cannot be null"); //$NON-NLS-1$
                        AssertUtils.assertArgument(configurations.size() != 0,
                                "The configurations parameter cannot be empty"); //$NON-NLS-1$
                        if (!StringUtils.equal(value, PropertyUtils.getProperty(configurations, key, null))) {
                            PropertyUtils.setProperty(configuration, key, value);
                        }
                    }

                }.execute();
                return IpaSignDialog.Result.CANCEL;
            }
        });
        dialog.setLocationRelativeTo(LisaFrame.getMe());
        dialog.setVisible(true);
        LOGGER.debug("doSignGenerateProperties: end"); //$NON-NLS-1$
    }

    /**
     * Save the payload.
     */
    protected void doUpdatePayload() {
        // save() writes both the spec payloads and the configuration properties.
        LOGGER.debug(String.format("save: assetProperties=%b", assetProperties)); //$NON-NLS-1$
        save();
    }

    @Override
    public AndroidDevice getAndroidDevice() {
        // Null while loadAndroidDevice() has a lookup running, because the field is blanked until
        // the worker supplies a device.
        ValueFieldWithChooser<AndroidDevice> field = getFieldForAndroidDevice();
        return field == null ? null : field.getValue();
    }

    /**
     * Get a value from the application details.
     * 
     * @param key
     *            The key of the detail
     * @return The value of the detail, which may be <tt>null</tt>
     */
    protected Object getAppInfo(String key) {
        // The file info field acts as a cache keyed by file. It is reloaded only when the resolved
        // application path differs from the file it holds, and cleared when the file is missing.
        // Example: after a new .apk is picked, the next call loads its details, and later calls
        // with the same path reuse them.
        FileInfoField field = getFieldForFileInfo();
        if (field == null) {
            return null;
        }
        File file = getApplicationAsFile();
        try {
            if (!ObjectUtils.equal(file, field.getFile())) {
                if (file == null || !file.exists()) {
                    field.setFile(null);
                    return null;
                } else {
                    field.setFile(file);
                }
            }

            return field.getInfo().get(key);
        } catch (FileException e) {
            // A read failure counts as no value, so callers fall back to their defaults.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Convenience method.
     * 
     * @param key
     * @return false if it does not exist, otherwise its value parsed as a
     *         Boolean
     */
    protected boolean getAppInfoAsBoolean(String key) {
        // Example: a Boolean is returned as is and the string true gives true. A missing key, or
        // any other value such as the number 1, gives false.
        Object value = getAppInfo(key);
        if (value == null) {
            value = Boolean.FALSE;
        }
        if (!(value instanceof Boolean)) {
            value = Boolean.parseBoolean(value.toString());
        }
        return (Boolean) value;
    }

    /**
     * Convenience method.
     * 
     * @param key
     * @return The empty string if it does not exist
     */
    protected String getAppInfoAsString(String key) {
        // A missing detail becomes the empty string, which the iOS version helpers treat as
        // absent.
        Object value = getAppInfo(key);
        return value == null ? "" : value.toString();
    }

    @Override
    public String getAppiumHostName() {
        JTextField field = getFieldForAppiumHostName();
        // Falls back to a fixed hub address only when the field has not been created.
        return field == null ? "http://appium.testdroid.com/wd/hub" : field.getText();
    }

    @Override
    public String getAppiumUrl() {
        JTextField field = getFieldForAppiumUrl();
        return field == null ? "" : field.getText();
    }

    @Override
    public String getApplication() {
        TextFieldWithChooser field = getFieldForApplication();
        return field == null ? "" : field.getText();
    }

    /**
     * Get the application reported by getApplication(), as an instance of
     * Java.io.File. This <tt>File</tt> instance is not validated and it may not
     * correspond to an existing file.
     * 
     * @return The value entered by the user
     */
    protected File getApplicationAsFile() {
        // Example: with the project at /work/proj, text made of the project variable followed by
        // /Data/mobile/app.apk resolves to /work/proj/Data/mobile/app.apk. Any other text is used
        // as a plain path, resolved against the working directory if it is relative.
        TextFieldWithChooser field = getFieldForApplication();
        String path = field.getText();
        if (path.startsWith(getProjectDirectoryVariable())) {
            Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
            File dirProject = project.getProjectDir();
            String pathProject = dirProject.getAbsolutePath().replace(File.separatorChar, '/');
            // A trailing separator is dropped because the remainder after the variable starts with
            // its own separator.
            if (pathProject.endsWith(ZipUtils.FILE_SEPARATOR_STRING)) {
                pathProject = pathProject.substring(0, pathProject.length() - 1);
            }
            path = pathProject + path.substring(getProjectDirectoryVariable().length());
        }
        File file = new File(path);
        return file;
    }

    /**
     * Get a map with application details, including access to its resources.
     * 
     * @param file
     * @return A map with application details, including access to its
     *         resources, which may be <tt>null</tt>
     * @throws FileException
     *             if the file cannot be read
     */
    @Override
    public Map<String, Object> getApplicationInfo(File file) throws FileException {
        // Unlike getAppInfo(), this always reloads the field with the given file and then calls
        // onFileInfoChanged(). A FileException from reading propagates to the caller.
        FileInfoField fieldForFileInfo = getFieldForFileInfo();
        if (fieldForFileInfo == null) {
            return null;
        }
        fieldForFileInfo.setFile(file);
        Map<String, Object> info = fieldForFileInfo.getInfo();
        onFileInfoChanged(file, info);

        return info;
    }

    @Override
    public AppurifyDeviceType getAppurifyDeviceType() {
        // Null while a device type lookup from load() is running, because the field is blanked
        // until the worker supplies a value.
        ValueFieldWithChooser<AppurifyDeviceType> field = getFieldForAppurifyDeviceType();
        return field == null ? null : field.getValue();
    }

    /**
     * Built once. The first call replaces the grid manager with a fresh one, lays out the rows and
     * keeps that panel; later calls return the same panel.
     */
    protected JComponent getComponent() {
        if (this.component != null) {
            return this.component;
        }
        this.gridManager = new DefaultMutableGridManager();
        refreshVisuals(RefreshReason.GET_COMPONENT);
        this.component = this.gridManager.getPanel();
        return this.component;
    }

    @Override
    public List<Configuration> getConfigurations() {
        // This public form always saves and reloads any open properties editors first.
        return getConfigurations(assetContext, true);
    }

    /**
     * Gets the configuration list from the editor context of the asset context, and returns null
     * if either is missing. With reloadEditor, every configuration that has an open properties
     * editor has that editor saved and its external properties reloaded, so unsaved edits become
     * visible. A failure for one configuration is logged and the loop carries on with the rest.
     */
    protected List<Configuration> getConfigurations(AssetContext assetContex, boolean reloadEditor) {

        LOGGER.debug("getConfigurations: begin"); //$NON-NLS-1$

        if (assetContext == null) {
            LOGGER.debug("getConfigurations: end, the asset context is null"); //$NON-NLS-1$
            return null;
        }

        EditorContext editorContext = assetContext.getEditorContext();
        if (editorContext == null) {
            LOGGER.debug("getConfigurations: end, the editor context is null"); //$NON-NLS-1$
            return null;
        }

        @SuppressWarnings("unchecked")
        List<Configuration> configurations = editorContext.getConfigurationList();

        if (configurations != null && reloadEditor) {
            for (Configuration c : configurations) {
                try {
                    PropertiesEditor editor = LisaUtils.getPropertiesEditor(c);
                    if (editor == null) {
                        continue;
                    }
                    editor.save();
                    c.reloadExternalProps(null);
                } catch (Exception e) {
                    LOGGER.error("Cannot reload configuration", e);
                }
            }
        }

        LOGGER.debug("getConfigurations: end"); //$NON-NLS-1$

        return configurations;
    }

    @Override
    public ValueFieldWithChooser<AndroidDevice> getFieldForAndroidDevice() {
        return this.fieldForAndroidDevice;
    }

    @Override
    public JComboBox<AndroidSdkVersion> getFieldForAndroidSdkVersion() {
        return this.fieldForVersionOfAndroidSdk;
    }

    @Override
    public JTextField getFieldForAppiumHostName() {
        return this.fieldForAppiumHostName;
    }

    @Override
    public JTextField getFieldForAppiumUrl() {
        return this.fieldForAppiumUrl;
    }

    @Override
    public TextFieldWithChooser getFieldForApplication() {
        return this.fieldForApplication;
    }

    @Override
    public ValueFieldWithChooser<AppurifyDeviceType> getFieldForAppurifyDeviceType() {
        return this.fieldForAppurifyDeviceType;
    }

    /**
     * Get the field used to query and display information about the
     * application.
     * 
     * @return The field that is used to query and display information about the
     *         application.
     */
    protected FileInfoField getFieldForFileInfo() {
        return this.fieldForFileInfo;
    }

    @Override
    public JTextField getFieldForHostName() {
        return this.fieldForHostName;
    }

    @Override
    public ValueFieldWithChooser<IosDevice> getFieldForIosDevice() {
        return this.fieldForIosDevice;
    }

    @Override
    public JComboBox<IosDeviceFamily> getFieldForIosDeviceFamily() {
        return this.fieldForIosDeviceFamily;
    }

    @Override
    public JCheckBox getFieldForMixedMode() {
        return this.fieldForMixedMode;
    }

    @Override
    public ValueFieldWithChooser<PerfectoHandset> getFieldForPerfectoHandset() {
        return this.fieldForPerfectoHandset;
    }

    @Override
    public JComboBox<Platform> getFieldForPlatform() {
        return this.fieldForPlatform;
    }

    @Override
    public JComboBox<Target> getFieldForTarget() {
        return this.fieldForTarget;
    }

    @Override
    public ValueFieldWithChooser<TestdroidHandset> getFieldForTestdroidHandset() {
        return this.fieldForTestdroidHandset;
    }

    @Override
    public JTextField getFieldForUserName() {
        return this.fieldForUserName;
    }

    @Override
    public JPasswordField getFieldForUserPassword() {
        return this.fieldForUserPassword;
    }

    /**
     * Get the field used to query and display the iOS version.
     * 
     * @return The field that is used to query and display the iOS version.
     */
    protected JComboBox<IosVersion> getFieldForVersionOfIOS() {
        return this.fieldForVersionOfIOS;
    }

    @Override
    public String getHandsetId() {
        return this.handsetId_;
    }

    /**
     * Get the host name: the host name of the Testdroid server or Perfecto
     * MobileCloud.
     * 
     * @return The host name of the Testdroid server or Perfecto MobileCloud,
     *         which may be empty
     */
    @Override
    public String getHostName() {
        JTextField field = getFieldForHostName();
        return field == null ? "" : field.getText();
    }

    @Override
    public IosDevice getIosDevice() {
        // ANY is not returned as is. It becomes a new device with the selected family, empty
        // identifiers and the simulator flag set when the target is SIMULATOR. A null value stays
        // null.
        ValueFieldWithChooser<IosDevice> field = getFieldForIosDevice();
        if (field == null) {
            return null;
        }
        IosDevice value = field.getValue();
        if (value == null) {
            return null;
        } else if (IosDeviceUtils.isAny(value)) {
            boolean simulator = getTarget() == Target.SIMULATOR;
            return IosDeviceFactory.INSTANCE.create(getIosDeviceFamily(), "", "", simulator, "");
        } else {
            return value;
        }
    }

    @Override
    public IosDeviceFamily getIosDeviceFamily() {
        // An empty selection, for example when refreshIosDeviceFamily() leaves the model empty,
        // reads as ANY.
        IosDeviceFamily iosDeviceFamily = (IosDeviceFamily) getFieldForIosDeviceFamily().getSelectedItem();
        return iosDeviceFamily == null ? IosDeviceFamily.ANY : iosDeviceFamily;
    }

    /**
     * Get the iOS versions supported for a target.
     * 
     * @param target
     *            The target (simulator, cloud etc)
     * @return The supported iOS versions
     */
    protected IosVersion[] getIosSupportedVersions(Target target) {
        // Starts from every IosVersion, keeps the major ones, applies the target's filter, then
        // drops versions below the application's minimum. Example: for SAUCELABS, codes from 430
        // to 899 that end in 0 and are not below the app's minimum remain. A target not listed,
        // such as EMULATOR, yields an empty array and a warning.
        LOGGER.debug("getSupportedVersionsForIOS: begin"); //$NON-NLS-1$

        Function<IosVersion, Boolean> defFilterMajorOnly = new FunctionImpl<IosVersion, Boolean>() {

            @Override
            public Boolean apply(IosVersion version) {
                // Example: code 80 passes and code 81 does not.
                return version != null && version.getCode() % 10 == 0;
            }
        };

        Function<IosVersion, Boolean> defFilterPerfecto = new FunctionImpl<IosVersion, Boolean>() {

            @Override
            public Boolean apply(IosVersion version) {
                // Keeps codes from 611 to 899 inclusive.
                return version != null && version.getCode() >= 611 && version.getCode() < 900;
            }
        };

        Function<IosVersion, Boolean> defFilterSauceLabs = new FunctionImpl<IosVersion, Boolean>() {

            @Override
            public Boolean apply(IosVersion version) {
                return version != null && version.getCode() >= 430 && version.getCode() < 900;
            }
        };

        Function<IosVersion, Boolean> defFilterXcode = new FunctionImpl<IosVersion, Boolean>() {

            @Override
            public Boolean apply(IosVersion version) {
                synchronized (xcodeLock) {
                    if (version == null) {
                        return false;
                    }

                    // Until defRefreshXcode has stored Xcode information, every version passes.
                    if (xcode == null) {
                        return true;
                    }

                    // Either bound may be absent, and each bound that is present is checked on its
                    // own.
                    if (xcode.getLowestIosVersion() != null && version.getCode() < xcode.getLowestIosVersion().getCode()) {
                        LOGGER.debug(String.format(
                                "getSupportedVersionsForIOS: version %s is lower than lowest supported by Xcode %s: %s", //$NON-NLS-1$
                                version, xcode.getVersion(), xcode.getLowestIosVersion()));
                        return false;
                    } else if (xcode.getHighestIosVersion() != null
                            && version.getCode() > xcode.getHighestIosVersion().getCode()) {
                        LOGGER.debug(String.format(
                                "getSupportedVersionsForIOS: version %s is higher than highest supported by Xcode %s: %s", //$NON-NLS-1$
                                version, xcode.getVersion(), xcode.getHighestIosVersion()));
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        };

        Function<IosVersion, Boolean> defFilterAppInfo = new FunctionImpl<IosVersion, Boolean>() {

            @Override
            public Boolean apply(IosVersion version) {
                if (version == null) {
                    return false;
                } else {
                    // Runs once per candidate, and each call reads the application details through
                    // getAppInfo(). When the app states nothing, the minimum is the lowest
                    // version, so no candidate is dropped.
                    IosVersion min = getIosVersionMinFromAppInfo();
                    if (min == null) {
                        return true;
                    } else if (version.getCode() < min.getCode()) {
                        LOGGER.debug(String.format(
                                "getSupportedVersionsForIOS: version %s is lower than minimum: %s", //$NON-NLS-1$
                                version, min));
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        };

        IosVersion[] versions = IosVersion.values();

        /* Major versions (e.g. 7.0) only */
        versions = ObjectUtils.filter(versions, defFilterMajorOnly);

        switch (target) {
        case ATTACHED_DEVICE:
        case SIMULATOR:
            /* Local simulator or device */
            versions = ObjectUtils.filter(versions, defFilterXcode);
            break;
        case APPURIFY:
            /* No filtering for Appurify. */
            break;
        case PERFECTO_MOBILE:
            versions = ObjectUtils.filter(versions, defFilterPerfecto);
            break;
        case SAUCELABS:
            versions = ObjectUtils.filter(versions, defFilterSauceLabs);
            break;
        default:
            LOGGER.warn(String.format("getSupportedVersionsForIOS: target %s is not supported", target)); //$NON-NLS-1$
            versions = new IosVersion[0];
            break;
        }

        /* Filter based on the application's minimum version */
        versions = ObjectUtils.filter(versions, defFilterAppInfo);
        LOGGER.debug(String.format("getSupportedVersionsForIOS: end, returning %d versions", versions.length)); //$NON-NLS-1$
        return versions;
    }

    /**
     * Get the iOS version based on app information.
     * 
     * @return The iOS version based on app information
     */
    protected IosVersion getIosVersionFromAppInfo() {
        // Prefers DTPlatformVersion; otherwise it uses DTSDKName without its SDK prefix. Example:
        // DTSDKName iphoneos8.1 gives 8.1. A name that byName does not know, or no name at all,
        // yields the latest version.
        String sVersion = getAppInfoAsString("DTPlatformVersion"); //$NON-NLS-1$
        if (StringUtils.isEmpty(sVersion)) {
            sVersion = getAppInfoAsString("DTSDKName"); //$NON-NLS-1$
            if (!StringUtils.isEmpty(sVersion)) {
                if (sVersion.startsWith("iphonesimulator")) {
                    sVersion = sVersion.substring("iphonesimulator".length()); //$NON-NLS-1$
                } else if (sVersion.startsWith("iphoneos")) {
                    sVersion = sVersion.substring("iphoneos".length()); //$NON-NLS-1$
                }
            }
        }
        return IosVersion.byName(sVersion, IosVersion.latest());
    }

    /**
     * Get the minimum iOS version based on app information: the lowest of
     * <tt>MinimumOSVersion</tt> and <tt>DTPlatformVersion</tt> (or the version
     * in <tt>DTSDKName</tt>).
     * 
     * @return The iOS version based on app information, or the lowest version
     *         if the app does not provide any
     */
    protected IosVersion getIosVersionMinFromAppInfo() {
        // Each version starts at latest() so that a missing key cannot lower the minimum, and
        // DTSDKName counts only when DTPlatformVersion is missing. Example: MinimumOSVersion 7.0
        // and DTPlatformVersion 8.1 give min(7.0, 8.1, latest) = 7.0, provided byName knows both
        // names.
        LOGGER.debug("getIosVersionMinFromAppInfo: begin"); //$NON-NLS-1$
        IosVersion vMinimumOsVersion;
        IosVersion vDtPlatformVersion;
        IosVersion vDtSdkNameVersion;
        String sDtPlatformVersion;
        String sDtSdkNameVersion;
        String sMinimumOsVersion;
        {
            vMinimumOsVersion = IosVersion.latest();
            vDtPlatformVersion = IosVersion.latest();
            vDtSdkNameVersion = IosVersion.latest();
            sDtPlatformVersion = null;
            sDtSdkNameVersion = null;
            sMinimumOsVersion = null;
            boolean found = false;

            sDtPlatformVersion = getAppInfoAsString("DTPlatformVersion"); //$NON-NLS-1$
            sDtSdkNameVersion = getAppInfoAsString("DTSDKName"); //$NON-NLS-1$
            sMinimumOsVersion = getAppInfoAsString("MinimumOSVersion"); //$NON-NLS-1$

            if (!StringUtils.isEmpty(sMinimumOsVersion)) {
                found = true;
                vMinimumOsVersion = IosVersion.byName(sMinimumOsVersion, IosVersion.latest());
                LOGGER.debug(String.format("getIosVersionMinFromAppInfo: MinimumOSVersion is %s", vMinimumOsVersion)); //$NON-NLS-1$
            }

            if (!StringUtils.isEmpty(sDtPlatformVersion)) {
                found = true;
                vDtPlatformVersion = IosVersion.byName(sDtPlatformVersion, IosVersion.latest());
                LOGGER.debug(String.format("getIosVersionMinFromAppInfo: DTPlatformVersion is %s", vDtPlatformVersion)); //$NON-NLS-1$
            } else if (!StringUtils.isEmpty(sDtSdkNameVersion)) {
                found = true;
                if (sDtSdkNameVersion.startsWith("iphonesimulator")) {
                    sDtSdkNameVersion = sDtSdkNameVersion.substring("iphonesimulator".length()); //$NON-NLS-1$
                } else if (sDtSdkNameVersion.startsWith("iphoneos")) {
                    sDtSdkNameVersion = sDtSdkNameVersion.substring("iphoneos".length()); //$NON-NLS-1$
                }
                vDtSdkNameVersion = IosVersion.byName(sDtSdkNameVersion, IosVersion.latest());
                LOGGER.debug(String.format("getIosVersionMinFromAppInfo: version from DTSDKName is %s", vDtSdkNameVersion)); //$NON-NLS-1$
            }
            if (found) {
                IosVersion result = IosVersion.min(vMinimumOsVersion, vDtPlatformVersion, vDtSdkNameVersion);
                LOGGER.debug(String.format("getIosVersionMinFromAppInfo: end, returning %s", result)); //$NON-NLS-1$
                return result;
            } else {
                // No key is present, so the lowest version is returned, which makes the app filter
                // in getIosSupportedVersions() keep every candidate.
                return IosVersion.lowest();
            }
        }
    }

    public JComponent getOuterControl(boolean darkBackground) {
        return null;
    }

    @Override
    public Element getParent() {
        return null;
    }

    /**
     * Get the Perfecto handset selected.
     * 
     * @return The Perfecto handset selected
     */
    @Override
    public PerfectoHandset getPerfectoHandset() {
        // Null while loadPerfectoHandset() has a lookup running, because the field is blanked
        // until the worker supplies a handset.
        return getFieldForPerfectoHandset().getValue();
    }

    /**
     * Get the platform as requested or as selected by the user.
     * 
     * @return The platform
     */
    @Override
    public Platform getPlatform() {
        // A requested platform always wins; otherwise the combo's selection is returned.
        if (requestedPlatform != null) {
            return requestedPlatform;
        } else {
            Platform platform = (Platform) getFieldForPlatform().getSelectedItem();
            return platform;
        }
    }

    /**
     * Get the predicate used to select which Perfecto handsets should be
     * displayed.
     * 
     * @return The predicate used to select which Perfecto handsets should be
     *         displayed
     */
    protected Predicate<PerfectoHandset> getPredicateForPerfectoHandsets() {

        // Combines IsAvailable with a platform predicate and, for iOS, a family predicate.
        // Example: IOS with IPAD gives IsAvailable and IsIos and IsIPad, while family ANY adds
        // only IsIos. The platform must not be null, because the switch dereferences it.
        Predicate<PerfectoHandset> predicate = null;
        Platform platform = getPlatform();
        IosDeviceFamily family = getIosDeviceFamily();

        predicate = PerfectoHandsetSource.IsAvailable;
        switch (platform) {
        case ANDROID:
            predicate = predicate.and(PerfectoHandsetSource.IsAndroid);
            break;
        case IOS:
            predicate = predicate.and(PerfectoHandsetSource.IsIos);
            switch (family) {
            case IPAD:
                predicate = predicate.and(PerfectoHandsetSource.IsIPad);
                break;
            case IPHONE:
                predicate = predicate.and(PerfectoHandsetSource.IsIPhone);
                break;
            default:
                break;
            }
        default:
            break;
        }

        return predicate;
    }

    /**
     * Get the predicate used to select which Testdroid handsets should be
     * displayed.
     * 
     * @return The predicate used to select which Testdroid handsets should be
     *         displayed
     */
    protected Predicate<TestdroidHandset> getPredicateForTestdroidHandsets() {

        // Built the same way as the PERFECTO_MOBILE predicate, using the predicates of
        // TestdroidHandsetSource.
        Predicate<TestdroidHandset> predicate = null;
        Platform platform = getPlatform();
        IosDeviceFamily family = getIosDeviceFamily();

        predicate = TestdroidHandsetSource.IsAvailable;
        switch (platform) {
        case ANDROID:
            predicate = predicate.and(TestdroidHandsetSource.IsAndroid);
            break;
        case IOS:
            predicate = predicate.and(TestdroidHandsetSource.IsIos);
            switch (family) {
            case IPAD:
                predicate = predicate.and(TestdroidHandsetSource.IsIPad);
                break;
            case IPHONE:
                predicate = predicate.and(TestdroidHandsetSource.IsIPhone);
                break;
            default:
                break;
            }
        default:
            break;
        }

        return predicate;
    }

    @Override
    public File getProjectDirectory() {
        // Read from the project currently open in the main panel.
        Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
        File dirProject = project.getProjectDir();
        return dirProject;
    }

    @Override
    public String getProjectDirectoryVariable() {
        // Placeholder written into stored paths in place of the project directory;
        // getApplicationAsFile() and doSelectApplicationFile() convert between the two forms.
        return "{{LISA_PROJ_ROOT}}"; //$NON-NLS-1$
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        // Resolved against the configuration chain after getConfigurations() has saved any open
        // properties editors.
        return LisaUtils.getProperty(getConfigurations(), key, defaultValue);
    }

    /**
     * Get the quick fixes for a category of errors.
     * 
     * @param category
     *            The category for which to get quick fixes (e.g.
     *            application.file and similar)
     * @return The quick fixes as HTML-formatted links to HTTP URLs referring
     *         to the link handler to apply the fix, separated by line breaks
     * @throws IllegalArgumentException
     *             if the category is null
     */
    protected String getQuickFixesAsHtml(String category) {
        // Builds the link text for an error category. application.file yields the select-file
        // link. application.provisioning yields, on macOS only, the generate-properties link and,
        // after a line break, the sign link with the application name. Any other category yields
        // the empty string, and then updateErrorForField() adds no quick-fix part.
        LOGGER.debug("getQuickFixes: begin"); //$NON-NLS-1$
        AssertUtils.assertArgument(category != null, "The category argument cannot be null"); //$NON-NLS-1$
        String quickFixes = ""; //$NON-NLS-1$
        try {
            switch (category) {
            case "application.file": //$NON-NLS-1$
                quickFixes += MessageFormat.format(MSG_QUICK_FIX_APPLICATION_SELECT_FILE,
                        quickFixToUrl(QUICK_FIX_VAL_APPLICATION_SELECT_FILE).toExternalForm());
                break;
            case "application.provisioning": //$NON-NLS-1$

                if (OsUtils.isMac()) {
                    File applicationFile = getApplicationAsFile();
                    String applicationName = applicationFile.getName();
                    quickFixes += MessageFormat.format(MSG_QUICK_FIX_APPLICATION_SIGN_PROPERTIES,
                            quickFixToUrl(QUICK_FIX_VAL_APPLICATION_SIGN_PROPERTIES).toExternalForm());
                    quickFixes += "<br/>"; //$NON-NLS-1$
                    quickFixes += MessageFormat.format(MSG_QUICK_FIX_APPLICATION_SIGN,
                            quickFixToUrl(QUICK_FIX_VAL_APPLICATION_SIGN).toExternalForm(), applicationName);
                }
                break;
            default:
                break;
            }
        } catch (MalformedURLException e) {
            LOGGER.error(String.format("Cannot generate URLs for quick fixes for category %s", category), e); //$NON-NLS-1$
        }
        LOGGER.debug("getQuickFixes: end"); //$NON-NLS-1$
        return quickFixes;
    }

    protected Object getSource() {
        // The parameter container being edited is reported as the source.
        return this.parameters;
    }

    @Override
    public MobileAssetDataValidator.Stage getStage() {
        return MobileAssetDataValidator.Stage.CONFIGURATION;
    }

    /**
     * Get the targets supported for a platform.
     * 
     * @param platform
     *            The platform, or <tt>null</tt> for all platforms
     * @return The supported targets
     */
    protected Target[] getSupportedTargets(Platform platform) {
        // Order matters, because a fresh combo model selects its first entry: EMULATOR for Android
        // and SIMULATOR for iOS. PERFECTO_MOBILE and TESTDROID appear only when MobileSettings
        // reports experimental mode. Example: IOS without experimental mode gives SIMULATOR,
        // ATTACHED_DEVICE, SAUCELABS; a null platform lists the targets of both platforms.
        List<Target> targets = new ArrayList<Target>();
        boolean experimental;

        experimental = MobileSettings.isExperimental();

        if (platform == null) {
            targets.add(Target.EMULATOR);
            targets.add(Target.SIMULATOR);
            targets.add(Target.ATTACHED_DEVICE);
            if (experimental) {
                targets.add(Target.PERFECTO_MOBILE);
                targets.add(Target.TESTDROID);
            }
            targets.add(Target.SAUCELABS);
        } else {
            switch (platform) {
            case ANDROID:
                targets.add(Target.EMULATOR);
                targets.add(Target.ATTACHED_DEVICE);
                if (experimental) {
                    targets.add(Target.PERFECTO_MOBILE);
                    targets.add(Target.TESTDROID);
                }
                targets.add(Target.SAUCELABS);
                break;
            case IOS:
                targets.add(Target.SIMULATOR);
                targets.add(Target.ATTACHED_DEVICE);
                if (experimental) {
                    targets.add(Target.PERFECTO_MOBILE);
                    targets.add(Target.TESTDROID);
                }
                targets.add(Target.SAUCELABS);
                break;
            default:
                throw new NotSupportedException();
            }
        }
        return targets.toArray(new Target[0]);
    }

    /**
     * Get the Android SDK versions supported for the current target. This
     * method does no filtering based on the device currently selected.
     * 
     * @return The Android SDK versions supported for the current target
     */
    protected AndroidSdkVersion[] getSupportedVersionsForAndroidSdk() {
        // Example: EMULATOR keeps API level 17 and above, SAUCELABS keeps 17 to 21 inclusive, and
        // any other target keeps every level. The result is in enum order, which load() relies on
        // when it falls back to the last entry.
        List<AndroidSdkVersion> supported = new ArrayList<AndroidSdkVersion>();
        Target target = getTarget();
        for (AndroidSdkVersion version : AndroidSdkVersion.values()) {
            switch (target) {
            case EMULATOR:
                if (version.getApiLevel() >= 17) {
                    supported.add(version);
                }
                break;
            case SAUCELABS:
                if (version.getApiLevel() >= 17 && version.getApiLevel() <= 21) {
                    supported.add(version);
                }
                break;
            default:
                supported.add(version);
                break;
            }
        }

        return supported.toArray(new AndroidSdkVersion[0]);
    }

    @Override
    public Target getTarget() {
        // An empty target combo reads as NONE, never as null, so switch statements on the result
        // never receive null.
        if (requestedTarget != null) {
            return requestedTarget;
        } else {
            Target target = (Target) getFieldForTarget().getSelectedItem();
            if (target == null) {
                target = Target.NONE;
            }
            return target;
        }
    }

    @Override
    public TestdroidHandset getTestdroidHandset() {
        // Null while loadTestdroidHandset() has a lookup running, because the field is blanked
        // until the worker supplies a handset.
        return getFieldForTestdroidHandset().getValue();
    }

    /**
     * Get the user name of the cloud service.
     * 
     * @return The user name
     */
    @Override
    public String getUserName() {
        return getFieldForUserName().getText();
    }

    /**
     * Get the password or access key of the cloud service.
     * 
     * @return The password or access key
     */
    @Override
    public String getUserPassword() {
        return new String(getFieldForUserPassword().getPassword());
    }

    /**
     * Returns an empty list.
     */
    public Object getValue() {
        ArrayList<KeyValuePair<String, PayloadViewerPlugin>> list = new ArrayList<KeyValuePair<String, PayloadViewerPlugin>>();
        return list;
    }

    @Override
    public String getVersion() {
        // Name of the selected SDK or iOS version for the current platform. It is null when the
        // matching combo has no Version selected, for example while the iOS combo is still empty.
        switch (getPlatform()) {
        case ANDROID:
            Object selection = getFieldForAndroidSdkVersion().getSelectedItem();
            if (selection instanceof AndroidSdkVersion) {
                return ((AndroidSdkVersion) selection).getName();
            }
            break;
        case IOS:
            selection = getFieldForVersionOfIOS().getSelectedItem();
            if (selection instanceof IosVersion) {
                return ((IosVersion) selection).getName();
            }
            break;
        default:
            break;
        }
        return null;
    }

    @Override
    public XcodeVersion getVersionOfXcode() {
        // Read under xcodeLock because defRefreshXcode may replace xcode from a worker.
        synchronized (xcodeLock) {
            return xcode == null ? null : xcode.getVersion();
        }
    }

    @Override
    public XcodeVersion getVersionOfXcodeInstruments() {
        synchronized (xcodeLock) {
            return xcode == null ? null : xcode.getVersionOfInstruments();
        }
    }

    @Override
    public boolean hasField(Object field) {
        // True only for fields laid out in the latest rebuild, since mapRows is cleared each time.
        // The target combo, the file info field and the mixed-mode box are never recorded.
        if (field == null) {
            return false;
        }
        Tuple2<Integer, JLabel> record = this.mapRows.get(field);
        return record != null;
    }

    @Override
    public boolean isDeviceTypeSelectionEnabled() {
        // Reports the state of the button that setDeviceTypeSelectionEnabled() controls.
        return getFieldForAppurifyDeviceType().getButton().isEnabled();
    }

    @Override
    public boolean isMixedMode() {
        return getFieldForMixedMode().isSelected();
    }

    public boolean isPro() {
        return this.pro;
    }

    /**
     * Load the data.
     * 
     * @param assetContext
     *            The asset context
     * @param parameters
     *            The parameters
     * @throws IllegalArgumentException
     *             if assetContext or parameters are null
     */
    protected void load(AssetContext assetContext, SpecParameterContainer parameters) {
        // Reads the asset into the fields in three stages: platform and target from the
        // MobileAssetData copy, simple values from each payload tag, then devices or handsets
        // through defLoad, which may look them up in the background. The inLoad flag is cleared in
        // finally, possibly before the background lookups finish.
        AssertUtils.assertArgument(assetContext != null, "The asset context cannot be null"); //$NON-NLS-1$
        AssertUtils.assertArgument(parameters != null, "The parameters list cannot be null"); //$NON-NLS-1$

        if (parameters == null) {
            return;
        }
        if (this.inLoad) {
            return;
        }
        this.inLoad = true;
        LOGGER.debug("load: begin"); //$NON-NLS-1$
        try {
            this.assetProperties = false;

            LisaUtils.saveProject();

            final List<Configuration> configurations = getConfigurations(assetContext, true);
            // lisa.mobile.asset.properties, false by default, turns asset properties on or off for
            // the whole editor session.
            if (configurations != null && configurations.size() > 0) {
                this.assetProperties = PropertyUtils.getPropertyAsBoolean(configurations,
                        "lisa.mobile.asset.properties", //$NON-NLS-1$
                        false);
            }

            // The payload list is wrapped as MobileAssetData and copied, and platform, target and
            // devices are read from that copy.
            final MobileAssetData specData = new MobileAssetDataSpecListImpl(assetContext,
                    (List) parameters.getSpecParameters());
            final MobileAssetData data = MobileAssetDataFactory.INSTANCE.makeCopy(specData);
            LOGGER.debug(String.format("load: androidDevice is now %s", data.getAndroidDevice())); //$NON-NLS-1$

            String jsonAppurifyDeviceType = ""; //$NON-NLS-1$
            String jsonPerfectoHandset = ""; //$NON-NLS-1$
            String jsonTestdroidHandset = ""; //$NON-NLS-1$
            String iosVersion = ""; //$NON-NLS-1$

            // Selecting platform and target fires the combos' item listeners when the value
            // changes, and those listeners rebuild the rows.
            getFieldForPlatform().setSelectedItem(data.getPlatform());
            getFieldForTarget().setSelectedItem(data.getTarget());
            // Fixed for the whole loop: the cloud-only branches below test this target.
            final Target target = getTarget();

            LOGGER.debug(String.format("load: platform: %s", getPlatform())); //$NON-NLS-1$
            LOGGER.debug(String.format("load: target  : %s", getTarget())); //$NON-NLS-1$
            Object value;
            String key = null;
            for (final SpecParameter<?, ?> parameter : parameters.getSpecParameters()) {
                if (!(parameter instanceof SpecPayload<?>)) {
                    continue;
                }
                final SpecPayload<?> payload = (SpecPayload<?>) parameter;
                final String tag = payload.getTag();
                if (StringUtils.isEmpty(tag)) {
                    LOGGER.error("load: The tag is null, ignoring."); //$NON-NLS-1$
                    continue;
                }
                // value and key are reset for each payload, so the debug line and the property
                // lookup never reuse data from the previous tag.
                value = null;
                key = null;
                if (matches(tag, GenericMobileSessionAsset.SPEC_PLATFORM, GenericMobileSessionAsset.SPEC_TARGET,
                        GenericMobileSessionAsset.SPEC_IOS_DEVICE, GenericMobileSessionAsset.SPEC_ANDROID_DEVICE)) {
                    // These are loaded from MobileAssetData
                    continue;
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_APP)) {
                    // The application path is shown exactly as stored, still carrying the project
                    // variable if it has one.
                    value = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    getFieldForApplication().setText((String) value);
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_APP_PACKAGE)) {
                    // Package, activity and the cordova flag are only read for the debug log here;
                    // saveAsAssetParameters() derives them again from the application details.
                    value = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_APP_ACTIVITY)) {
                    value = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                } else if (matches(tag, AbstractMobileSessionAsset.SPEC_PHONEGAP)) {
                    value = SpecPayloadUtils.getPayloadValueAsBoolean(assetContext, payload);
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_MIXED_MODE)) {
                    value = SpecPayloadUtils.getPayloadValueAsBoolean(assetContext, payload);
                    // A missing flag loads as unchecked.
                    boolean mixedMode = value == null ? Boolean.FALSE : (Boolean) value;
                    getFieldForMixedMode().setSelected(mixedMode);
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_IOS_DEVICE_FAMILY)) {
                    value = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    // With asset properties, the lisa.mobile.ios.family property overrides the
                    // payload value, which serves as its default.
                    if (assetProperties) {
                        value = PropertyUtils.getProperty(configurations, "lisa.mobile.ios.family", value); //$NON-NLS-1$
                    }
                    getFieldForIosDeviceFamily().setSelectedItem(IosDeviceFamily.getValueById((String) value));
                } else if (target.isCloud() && matches(tag, GenericMobileSessionAsset.SPEC_HOST_NAME)) {
                    // Sauce Labs does not use SPEC_HOST_NAME
                    value = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    // Trimmed, and an empty TESTDROID host is replaced by a fixed default host.
                    // With asset properties, the host property of the target overrides the value;
                    // other cloud targets have no host key and keep the payload value.
                    value = value == null ? "" : value.toString().trim();
                    if (target.getId().equals(Target.TESTDROID.getId()) && value.equals("")) {
                        value = "https://cloud.testdroid.com";
                    }
                    if (assetProperties) {
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.host"; //$NON-NLS-1$
                            break;
                        case PERFECTO_MOBILE:
                            key = "lisa.mobile.perfecto.host"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }
                        if (!StringUtils.isEmpty(key)) {
                            value = PropertyUtils.getProperty(configurations, key, value);
                        }
                    }
                    getFieldForHostName().setText((String) value);
                } else if (target.isCloud() && matches(tag, GenericMobileSessionAsset.SPEC_APPIUM_HOST_NAME)) {
                    // Only Testdroid uses SPEC_APPIUM_HOST_NAME
                    value = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    // Only the TESTDROID target has a property key here, so every other cloud
                    // target uses the payload value.
                    value = StringUtils.isEmpty((String) value) ? "" : value.toString().trim();
                    if (assetProperties) {
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.appium"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }
                        if (!StringUtils.isEmpty(key)) {
                            value = PropertyUtils.getProperty(configurations, key, value);
                        }
                    }
                    getFieldForAppiumHostName().setText((String) value);
                } else if (target.isCloud() && matches(tag, GenericMobileSessionAsset.SPEC_USER_NAME)) {
                    // Property keys exist for TESTDROID, PERFECTO_MOBILE and SAUCELABS; APPURIFY
                    // keeps the payload value.
                    value = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    value = value == null ? "" : value.toString().trim();
                    if (assetProperties) {
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.user"; //$NON-NLS-1$
                            break;
                        case PERFECTO_MOBILE:
                            key = "lisa.mobile.perfecto.user"; //$NON-NLS-1$
                            break;
                        case SAUCELABS:
                            key = "lisa.mobile.saucelabs.user"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }
                        if (!StringUtils.isEmpty(key)) {
                            value = PropertyUtils.getProperty(configurations, key, value);
                        }
                    }
                    getFieldForUserName().setText((String) value);
                } else if (target.isCloud() && matches(tag, GenericMobileSessionAsset.SPEC_USER_PASSWORD)) {
                    // The property holds an encrypted value. It replaces the payload value only
                    // when it decrypts to a non-empty string, so a missing property, or one that
                    // cannot be decrypted, keeps the payload secret. Decryption errors are logged
                    // without the value.
                    value = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    value = value == null ? "" : value.toString().trim();
                    if (assetProperties) {
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.access.key"; //$NON-NLS-1$
                            break;
                        case PERFECTO_MOBILE:
                            key = "lisa.mobile.perfecto.password"; //$NON-NLS-1$
                            break;
                        case SAUCELABS:
                            key = "lisa.mobile.saucelabs.access.key"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }
                        if (!StringUtils.isEmpty(key)) {
                            String encrypted = PropertyUtils.getProperty(configurations, key, null);
                            String decrypted = null;
                            try {
                                decrypted = AssetUtils.decrypt(encrypted);
                            } catch (Exception e) {
                                LOGGER.error("Cannot decrypt password", e);
                            }
                            if (!StringUtils.isEmpty(decrypted)) {
                                value = decrypted;
                            }
                        }
                    }
                    getFieldForUserPassword().setText((String) value);
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_VERSION)) {
                    // For Android, the stored name, or the lisa.mobile.android.version property,
                    // is matched against the SDK levels for the current target, and with no match
                    // the last supported entry is used. For iOS the name is only kept in
                    // iosVersion and selected after the version list is rebuilt.
                    value = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    switch (getPlatform()) {
                    case ANDROID:
                        if (assetProperties) {
                            value = PropertyUtils.getProperty(configurations, "lisa.mobile.android.version", value); //$NON-NLS-1$
                        }
                        AndroidSdkVersion[] supported = getSupportedVersionsForAndroidSdk();
                        AndroidSdkVersion requested = AndroidSdkVersion.byName(value.toString());
                        AndroidSdkVersion actual = null;
                        for (AndroidSdkVersion v : supported) {
                            if (requested.equals(v)) {
                                actual = v;
                                break;
                            }
                        }
                        // The fallback is the last element of supported, which is in enum order.
                        if (actual == null && supported.length > 0) {
                            actual = supported[supported.length - 1];
                        }
                        if (actual != null) {
                            getFieldForAndroidSdkVersion().setSelectedItem(actual);
                        }
                        break;
                    case IOS:
                        if (assetProperties) {
                            value = PropertyUtils.getProperty(configurations, "lisa.mobile.ios.version", value); //$NON-NLS-1$
                        }
                        iosVersion = (String) value;
                        break;
                    default:
                        break;
                    }

                    /*
                     * Select the Android SDK version whose name matches the
                     * value, if it is supported.
                     */
                    AndroidSdkVersion[] candidates = getSupportedVersionsForAndroidSdk();
                    // A second pass selects the supported SDK level whose name equals the raw
                    // value. It runs for both platforms and changes the selection only when a name
                    // matches.
                    int count = candidates.length;
                    for (int index = 0; index < count; index++) {
                        final AndroidSdkVersion version = candidates[index];
                        if (version.getName().equals(value)) {
                            getFieldForAndroidSdkVersion().setSelectedItem(version);
                            break;
                        }
                    }
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_APPURIFY_DEVICE_TYPE)) {
                    // The JSON for the device type and the handsets is kept for defLoad, which
                    // decodes it after the loop; the fields are not touched yet.
                    jsonAppurifyDeviceType = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    value = jsonAppurifyDeviceType;
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_PERFECTO_HANDSET)) {
                    jsonPerfectoHandset = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    value = jsonPerfectoHandset;
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_TESTDROID_HANDSET)) {
                    jsonTestdroidHandset = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    value = jsonTestdroidHandset;
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_HANDSET_ID)) {
                    value = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    // Stored as a string, or null when the payload has no value.
                    this.handsetId_ = value == null ? null : String.valueOf(value);
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_APPIUM_URL)) {
                    String url = SpecPayloadUtils.getPayloadValueAsString(assetContext, payload);
                    // An empty Appium URL becomes the default local hub address, the same default
                    // that saveAsAssetParameters() writes.
                    if (StringUtils.isEmpty(url)) {
                        url = "http://localhost:4723/wd/hub";
                    }
                    value = url;
                    getFieldForAppiumUrl().setText((String) value);
                }
                if (!matches(tag, GenericMobileSessionAsset.SPEC_USER_PASSWORD)) {
                    /* Avoid logging keys and passwords */
                    LOGGER.debug(String.format("load: %s=%s", tag, value)); //$NON-NLS-1$
                }
            }
            // Selects again the target read before the loop if the combo no longer shows it.
            if (target != null && getFieldForTarget().getSelectedItem() != target) {
                getFieldForTarget().setSelectedItem(target);
            }
            // Copied into final locals so the anonymous defLoad can capture them.
            final String _jsonAppurifyDeviceType = jsonAppurifyDeviceType;
            final String _jsonPerfectoHandset = jsonPerfectoHandset;
            final String _jsonTestdroidHandset = jsonTestdroidHandset;
            // Disables platform and application, then starts the lookup for the target's device or
            // handset. The callback chain, which enables the fields, refreshes the rows and
            // validates, goes to the loader, which runs it either at once or when its worker
            // finishes. Targets without a device, such as SAUCELABS, run it directly.
            Function<Void, Void> defLoad = new FunctionImpl<Void, Void>() {

                @Override
                public Void apply(Void param) {

                    defDisableFields.apply(null);

                    Function<Void, Void> defCallback = defEnableFields;
                    defCallback = defCallback.andThen(new RefreshVisuals(RefreshReason.VALUE_CHANGED));
                    defCallback = defCallback.andThen(defValidate);

                    switch (getTarget()) {
                    case EMULATOR:
                        loadAndroidDevice(data, defCallback);
                        break;
                    case ATTACHED_DEVICE:
                        // ATTACHED_DEVICE picks its loader from the platform stored in the asset
                        // data, not from the combo.
                        switch (data.getPlatform()) {
                        case ANDROID:
                            loadAndroidDevice(data, defCallback);
                            break;
                        case IOS:
                            loadIosDevice(data, defCallback);
                            break;
                        default:
                            break;
                        }
                        break;
                    case APPURIFY:
                        loadAppurifyDeviceType(_jsonAppurifyDeviceType, defCallback);
                        break;
                    case TESTDROID:
                        loadTestdroidHandset(_jsonTestdroidHandset, defCallback);
                        break;
                    case PERFECTO_MOBILE:
                        loadPerfectoHandset(_jsonPerfectoHandset, defCallback);
                        break;
                    case SIMULATOR:
                        loadIosDevice(data, defCallback);
                        break;
                    default:
                        defCallback.apply(null);
                        break;
                    }
                    return null;
                }
            };

            // Outside macOS the Xcode step is skipped, and the iOS list is built, its version
            // selected and defLoad run right away on the calling thread.
            if (!OsUtils.isMac()) {
                defRefreshIosVersions.apply(null);
                new ComboSetVersion<IosVersion>(getFieldForVersionOfIOS(), iosVersion).apply(null);
                defLoad.apply(null);
            } else {

                // On macOS a separate thread asks Brew.INSTANCE for the formula named here; its
                // result is not used here.
                Runnable runnableRefreshBrew = new Runnable() {

                    @Override
                    public void run() {
                        Brew.INSTANCE.getFormula("ios-webkit-debug-proxy");
                    }
                };
                new Thread(runnableRefreshBrew).start();

                // Errors from the Xcode step are ignored. The handler passes the result on, so the
                // iOS list and defLoad still run, possibly with xcode still null.
                Function<Tuple2<Throwable, Void>, Void> defErrorHandler = new FunctionImpl<Tuple2<Throwable, Void>, Void>() {

                    @Override
                    public Void apply(Tuple2<Throwable, Void> param) {
                        if (param != null && param._1 != null) {
                            // errors are ignored
                        }
                        return param == null ? null : param._2;
                    }
                };

                Function<Void, Void> defLoadIos = defRefreshIosVersions;
                defLoadIos = defLoadIos.andThen(new ComboSetVersion<IosVersion>(getFieldForVersionOfIOS(), iosVersion));
                defLoadIos = defLoadIos.andThen(defLoad);
                // defRefreshXcode is given to SwingFunctionWorker as the work, with the error
                // handler followed by defLoadIos as the completion, so the version list and the
                // device lookup come after the Xcode data.
                SwingFunctionWorker.execute(defRefreshXcode, null, defErrorHandler.andThen(defLoadIos));
            }
        } finally {
            this.inLoad = false;
        }
        LOGGER.debug("load: end"); //$NON-NLS-1$
    }

    /**
     * Load the Android device described by the mobile asset data.
     * 
     * @param data
     *            The mobile asset data
     * @param callback
     *            The function to call when the device is found, even if it is
     *            not found or an error occurs (to reset various UI components),
     *            which may be <tt>null</tt>
     */
    protected void loadAndroidDevice(final MobileAssetData data, final Function<Void, Void> callback) {
        LOGGER.debug("loadAndroidDevice: begin"); //$NON-NLS-1$
        final ValueFieldWithChooser<AndroidDevice> field = getFieldForAndroidDevice();
        try {
            if (field == null) {
                Return.nothing();
            }
            if (data == null) {
                Return.nothing();
            }
            if (data.getPlatform() != Platform.ANDROID) {
                Return.nothing();
            }
            if (data.getTarget() != Target.ATTACHED_DEVICE && data.getTarget() != Target.EMULATOR) {
                Return.nothing();
            }
            final AndroidDevice device = data.getAndroidDevice();
            LOGGER.debug(String.format("loadAndroidDevice: looking for %s", device)); //$NON-NLS-1$
            if (device == null || AndroidDeviceSource.ANY.equals(device)) {
                Return.value(AndroidDeviceSource.ANY);
            } else if (AndroidDeviceSource.ANY_SDK.equals(device)) {
                Return.value(AndroidDeviceSource.ANY_SDK);
            } else if (AndroidDeviceSource.ANY_GENYMOTION.equals(device)) {
                Return.value(AndroidDeviceSource.ANY_GENYMOTION);
            } else {
                // Blanked so the field shows no stale device while the query runs.
                field.setValue(null);
                new UpdateFieldWorker<AndroidDevice>(field, callback) {

                    @Override
                    protected AndroidDevice doInBackground() throws Exception {
                        LOGGER.debug("loadAndroidDevice: doInBackground begin");
                        AndroidDeviceSource source = Android.INSTANCE.getDeviceSource();
                        List<AndroidDevice> available = source.query();
                        LOGGER.debug("loadAndroidDevice: doInBackground begin");
                        AndroidDevice result = source.find(available, device);
                        LOGGER.debug(String.format("loadAndroidDevice: doInBackground end, returning %s", result)); //$NON-NLS-1$
                        return result;
                    }

                }.execute();
                return;
            }
        } catch (Return r) {
            // Return.value carries the device to set; Return.nothing carries null, which leaves
            // the field unchanged.
            AndroidDevice value = (AndroidDevice) r.getValue();
            if (field != null && value != null) {
                LOGGER.debug(String.format("loadAndroidDevice: value set to %s", value)); //$NON-NLS-1$
                field.setValue(value);
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while loading an Android device", e); //$NON-NLS-1$
            // Any failure before a lookup starts leaves the field at ANY.
            field.setValue(AndroidDeviceSource.ANY);
        }
        // The callback runs here on every path that starts no background lookup. A lookup hands
        // it to the worker instead.
        if (callback != null) {
            callback.apply(null);
        }
        LOGGER.debug("loadAndroidDevice: end"); //$NON-NLS-1$
    }

    /**
     * Load the Appurify device type based on the JSON serialization of it.
     * 
     * @param json
     *            The JSON string describing the Appurify device type
     * @param callback
     *            The function to call when the Appurify device type is found,
     *            even if it is not found or an error occurs (to reset various
     *            UI components), which may be <tt>null</tt>
     */
    protected void loadAppurifyDeviceType(String json, final Function<Void, Void> callback) {
        // Empty JSON, JSON that cannot be read or JSON without a device type ID sets ANY and runs
        // the callback at once. Otherwise the field is blanked and a worker gets an access token
        // with the typed developer key and secret, queries the device types and takes the first
        // one matching the stored type, strictly on brand for iOS. A client error gives null.
        final ValueFieldWithChooser<AppurifyDeviceType> field = getFieldForAppurifyDeviceType();
        if (StringUtils.isEmpty(json)) {
            field.setValue(AppurifyDeviceType.ANY);
            if (callback != null) {
                callback.apply(null);
            }
        } else {
            field.setValue(null);
            LOGGER.debug(String.format("load: Appurify device type: %s", json)); //$NON-NLS-1$
            AppurifyDeviceType deviceType = null;
            String deviceTypeId = null;
            try {
                deviceType = AppurifyDeviceTypeFactory.INSTANCE.fromExternalForm(json);
                deviceTypeId = deviceType.getDevice_type_id();
            } catch (NullPointerException | AppurifyDeviceTypeException e) {
                // an unreadable device type is treated as ANY below
            }
            if (deviceType == null || StringUtils.isEmpty(deviceTypeId)) {
                field.setValue(AppurifyDeviceType.ANY);
                LOGGER.debug("load: Appurify device type set to ANY"); //$NON-NLS-1$
                if (callback != null) {
                    callback.apply(null);
                }
            } else {
                LOGGER.debug(String.format("load: connecting to Appurify and looking up a device type with ID: %s",
                        deviceTypeId));
                final Platform device = getPlatform();
                final String developerKey = getFieldForUserName().getText();
                final String secret = new String(getFieldForUserPassword().getPassword());
                final AppurifyDeviceType _deviceType = deviceType;
                // Set before the worker starts and cleared in its done(), so
                // setDeviceTypeSelectionEnabled() leaves the button alone during the lookup.
                inAppurifyDeviceTypeUpdate = true;
                new UpdateFieldWorker<AppurifyDeviceType>(field, callback) {

                    @Override
                    protected AppurifyDeviceType doInBackground() throws Exception {
                        try {
                            AppurifyClient client = AppurifyClient.INSTANCE;
                            String accessToken = client.generateAccessToken(developerKey, secret);
                            AppurifyDeviceTypeSource source = client.getDeviceTypeSource(accessToken);
                            List<AppurifyDeviceType> available = source.query();
                            List<AppurifyDeviceType> result = source.filter(available, _deviceType, true,
                                    device == Platform.IOS);
                            return result.size() == 0 ? null : result.get(0);
                        } catch (AppurifyClientException | IllegalArgumentException e) {
                            LOGGER.error(e);
                            return null;
                        }
                    }

                    @Override
                    protected void done() {
                        try {
                            // The flag is cleared in finally even if super.done() throws.
                            super.done();
                        } finally {
                            inAppurifyDeviceTypeUpdate = false;
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Load the iOS device described by the mobile asset data.
     * 
     * @param data
     *            The mobile asset data
     * @param callback
     *            The function to call when the device is found
     */
    protected void loadIosDevice(final MobileAssetData data, final Function<Void, Void> callback) {
        // Follows the same pattern as loadAndroidDevice() for iOS. Only IOS data with an
        // ATTACHED_DEVICE or SIMULATOR target is loaded, ANY or a null device is set directly, and
        // a concrete device is searched for among those the iOS device source reports.
        final ValueFieldWithChooser<IosDevice> field = getFieldForIosDevice();
        try {
            if (field == null) {
                Return.nothing();
            }
            if (data == null) {
                Return.nothing();
            }
            if (data.getPlatform() != Platform.IOS) {
                Return.nothing();
            }
            if (data.getTarget() != Target.ATTACHED_DEVICE && data.getTarget() != Target.SIMULATOR) {
                Return.nothing();
            }
            final IosDevice device = data.getIosDevice();
            if (device == null || IosDeviceUtils.isAny(device)) {
                Return.value(IosDevice.ANY);
            } else {
                field.setValue(null);
                new UpdateFieldWorker<IosDevice>(field, callback) {

                    @Override
                    protected IosDevice doInBackground() throws Exception {
                        IosDeviceSource source = Ios.INSTANCE.getDeviceSource();
                        List<IosDevice> available = source.query();
                        return source.find(available, device);
                    }

                }.execute();
                return;
            }
        } catch (Return r) {
            IosDevice value = (IosDevice) r.getValue();
            if (field != null && value != null) {
                field.setValue(value);
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while loading an iOS device", e); //$NON-NLS-1$
            field.setValue(IosDevice.ANY);
        }
        // Reached on every path that starts no worker, including errors and early exits.
        if (callback != null) {
            callback.apply(null);
        }
    }

    /**
     * Load the Perfecto handset based on the JSON serialization of it.
     * 
     * @param json
     *            The JSON string describing the Perfecto handset
     * @param callback
     *            The function to call when the handset is found
     */
    protected void loadPerfectoHandset(String json, final Function<Void, Void> callback) {
        // Empty JSON or ANY sets ANY and runs the callback at once. Otherwise the worker queries
        // the service with the current host and credentials and keeps the handset whose device ID
        // equals the stored one; no match or an error gives ANY. handsetId_ is updated inside the
        // background method.
        LOGGER.debug("loadPerfectoHandset: begin"); //$NON-NLS-1$
        final ValueFieldWithChooser<PerfectoHandset> field = getFieldForPerfectoHandset();
        try {
            if (StringUtils.isEmpty(json)) {
                Return.value(PerfectoHandset.ANY);
            }
            final PerfectoHandset handset = PerfectoHandsetFactory.INSTANCE.fromExternalForm(json);
            if (handset == null || PerfectoHandset.ANY.equals(handset)) {
                Return.value(PerfectoHandset.ANY);
            } else {
                field.setValue(null);
                new UpdateFieldWorker<PerfectoHandset>(field, callback) {

                    @Override
                    protected PerfectoHandset doInBackground() throws Exception {
                        PerfectoHandsetSource source = PerfectoHandsetSourceFactory.INSTANCE
                                .create(getHostName(), getUserName(), getUserPassword());

                        try {

                            List<PerfectoHandset> handsets = source.filter(source.query(), new PredicateImpl<PerfectoHandset>() {

                                public boolean test(PerfectoHandset t) {
                                    return handset != null && t != null ? handset.getDeviceId().equals(t.getDeviceId()) : false;
                                }
                            });
                            PerfectoHandset result = handsets.size() == 0 ? PerfectoHandset.ANY : handsets.get(0);
                            LOGGER.debug(String.format("loadPerfectoHandset: end async, returning %s", result)); //$NON-NLS-1$
                            handsetId_ = result.equals(PerfectoHandset.ANY) ? null : result.getDeviceId();
                            return result;
                        } catch (Exception e) {
                            LOGGER.error("An error occurred while loading the Perfecto handset", e); //$NON-NLS-1$
                            return PerfectoHandset.ANY;
                        }
                    }
                }.execute();
            }
        } catch (Return r) {
            PerfectoHandset value = (PerfectoHandset) r.getValue();
            field.setValue(value);
            if (callback != null) {
                callback.apply(null);
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while loading the Perfecto handset", e); //$NON-NLS-1$
            field.setValue(PerfectoHandset.ANY);
            if (callback != null) {
                callback.apply(null);
            }
        }
        LOGGER.debug("loadPerfectoHandset: end"); //$NON-NLS-1$
    }

    /**
     * Load the Testdroid handset based on the JSON serialization of it.
     * 
     * @param json
     *            The JSON string describing the Testdroid handset
     * @param callback
     *            The function to call when the handset is found
     */
    protected void loadTestdroidHandset(String json, final Function<Void, Void> callback) {
        // Empty JSON or ANY sets ANY at once. Otherwise the worker keeps the queried handset whose
        // device ID matches, or ANY when there is none or an error occurs, and stores that ID in
        // handsetId_ as a string.
        LOGGER.debug("loadTestdroidHandset: begin"); //$NON-NLS-1$

        final ValueFieldWithChooser<TestdroidHandset> field = getFieldForTestdroidHandset();
        try {
            if (StringUtils.isEmpty(json)) {
                Return.value(TestdroidHandset.ANY);
            }
            final TestdroidHandset handset = TestdroidHandsetFactory.INSTANCE.fromExternalForm(json);
            if (handset == null || TestdroidHandset.ANY.equals(handset)) {
                Return.value(TestdroidHandset.ANY);
            } else {
                field.setValue(null);
                new UpdateFieldWorker<TestdroidHandset>(field, callback) {

                    @Override
                    protected TestdroidHandset doInBackground() throws Exception {
                        TestdroidHandsetSource source = TestdroidHandsetSourceFactory.INSTANCE
                                .create(getHostName(), getUserName(), getUserPassword());

                        try {
                            List<TestdroidHandset> handsets = source.filter(source.query(),
                                    new PredicateImpl<TestdroidHandset>() {

                                        public boolean test(TestdroidHandset t) {
                                            return handset != null && t != null ? handset.getDeviceId() == t
                                                    .getDeviceId() : false;
                                        }

                                    });

                            TestdroidHandset result = handsets.size() == 0 ? TestdroidHandset.ANY : handsets.get(0);
                            LOGGER.debug(String.format("loadTestdroidHandset: end async, returning %s", result)); //$NON-NLS-1$
                            handsetId_ = result.equals(TestdroidHandset.ANY) ? null : String.valueOf(result
                                    .getDeviceId());
                            return result;
                        } catch (Exception e) {
                            LOGGER.error("An error occurred while loading the Testdroid handset", e); //$NON-NLS-1$
                            return TestdroidHandset.ANY;
                        }
                    }
                }.execute();
            }
        } catch (Return r) {
            TestdroidHandset value = (TestdroidHandset) r.getValue();
            field.setValue(value);
            if (callback != null) {
                callback.apply(null);
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while loading the Testdroid handset", e); //$NON-NLS-1$
            field.setValue(TestdroidHandset.ANY);
            if (callback != null) {
                callback.apply(null);
            }
        }
        LOGGER.debug("loadTestdroidHandset: end"); //$NON-NLS-1$
    }

    /**
     * Whether the desired platform is equal to one of the actual platforms.
     * 
     * @param desired
     *            The desired platform
     * @param actual
     *            One or more actual platforms
     * @return Whether the desired platform is equal to one of the actual
     *         platforms
     * @throws IllegalArgumentException
     *             if the desired platform is null, the actual platforms if not
     *             provided or is empty
     */
    private boolean matches(Platform desired, Platform... actual) {
        // Compares through ObjectUtils.equal; used to guard Android-only and iOS-only payloads in
        // saveAsAssetParameters().
        AssertUtils.assertArgument(desired != null, "The desired platform cannot be null"); //$NON-NLS-1$
        AssertUtils.assertArgument(actual != null && actual.length > 0,
                "The actual platforms parameter cannot be empty"); //$NON-NLS-1$
        for (Platform p : actual) {
            if (ObjectUtils.equal(desired, p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the tag of an spec parameters is the same of one of a list of
     * specs.
     * 
     * @param tag
     *            The tag of the <tt>SpecParameter</tt> that should be compared
     *            to other specs
     * @param specs
     *            One or more specs to compare against
     * @return Whether the tag of an spec parameters is the same of one of a
     *         list of specs
     * @throws IllegalArgumentException
     *             if the tag is empty, if the spec parameters are not provided
     *             or their list is empty
     */
    private boolean matches(String tag, SpecPayload<?>... specs) {
        // Tags are compared as strings, so a payload matches a spec by tag name alone. Example:
        // matches(tag, SPEC_PLATFORM, SPEC_TARGET) is true for either tag.
        AssertUtils.assertArgument(!StringUtils.isEmpty(tag), "The tag cannot be empty"); //$NON-NLS-1$
        AssertUtils.assertArgument(specs != null && specs.length > 0, "The spec cannot be empty"); //$NON-NLS-1$
        for (SpecPayload<?> spec : specs) {
            if (StringUtils.equal(tag, spec.getTag())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the desired target is equal to one of the actual targets.
     * 
     * @param desired
     *            The desired target
     * @param actual
     *            One or more actual targets
     * @return Whether the desired target is equal to one of the actual targets
     * @throws IllegalArgumentException
     *             if the desired target is null, the actual targets if not
     *             provided or is empty
     */
    private boolean matches(Target desired, Target... actual) {
        AssertUtils.assertArgument(desired != null, "The desired target cannot be null"); //$NON-NLS-1$
        AssertUtils.assertArgument(actual != null && actual.length > 0,
                "The actual targets parameter cannot be be empty"); //$NON-NLS-1$
        for (Target p : actual) {
            if (ObjectUtils.equal(desired, p)) {
                return true;
            }
        }
        return false;
    }

    /*
     * The file info changed; nothing to update for now.
     */
    protected void onFileInfoChanged(File file, Map<String, Object> info) {
        if (info == null) {
            return;
        }
    }

    /*
     * Get a reference to a property.
     * 
     * @throws IllegalArgumentException if key is null or empty
     */
    protected String ref(String key) {
        // Returns PropertyUtils' reference to the key; saveAsAssetParameters() stores it in place
        // of a value when asset properties are on.
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key cannot be empty"); //$NON-NLS-1$
        return PropertyUtils.getReferenceTo(key);
    }

    /**
     * Narrows the family combo to what the application's UIDeviceFamily declares: both families
     * give ANY, IPHONE, IPAD, and a single family gives that family alone. Without the detail all
     * three are offered. The previous choice is selected again if it is still offered; otherwise
     * JComboBox keeps the new first entry. Runs on every validate().
     */
    protected void refreshIosDeviceFamily() {
        JComboBox<IosDeviceFamily> field = getFieldForIosDeviceFamily();
        if (field == null) {
            return;
        }
        IosDeviceFamily selection = (IosDeviceFamily) field.getSelectedItem();
        Object value = getAppInfo("UIDeviceFamily"); //$NON-NLS-1$
        if (value != null) {
            List<IosDeviceFamily> families = Arrays.asList(IosDeviceFamilyUtils.getFamiliesFromPlist(value));
            List<IosDeviceFamily> values = new ArrayList<IosDeviceFamily>();
            boolean ipad = families.contains(IosDeviceFamily.IPAD);
            boolean iphone = families.contains(IosDeviceFamily.IPHONE);
            if (ipad && iphone) {
                values.add(IosDeviceFamily.ANY);
            }
            if (iphone) {
                values.add(IosDeviceFamily.IPHONE);
            }
            if (ipad) {
                values.add(IosDeviceFamily.IPAD);
            }

            field.setModel(new DefaultComboBoxModel<IosDeviceFamily>(values.toArray(new IosDeviceFamily[0])));
        } else {
            field.setModel(new DefaultComboBoxModel<IosDeviceFamily>(new IosDeviceFamily[] { IosDeviceFamily.ANY, IosDeviceFamily.IPHONE, IosDeviceFamily.IPAD }));
        }
        if (selection != null && !ObjectUtils.equal(field.getSelectedItem(), selection)) {
            field.setSelectedItem(selection);
        }

        /* Enable the field only if there is something to choose from. */
        field.setEnabled(field.getItemCount() > 0);
    }

    /**
     * Replaces the target list with the targets of the current platform, then chooses a selection:
     * on Android, EMULATOR replaces a missing or SIMULATOR target, and on iOS, SIMULATOR replaces
     * a missing or EMULATOR target. Example: switching to IOS while EMULATOR is selected selects
     * SIMULATOR. A previous target missing from the new list cannot be selected again, so the
     * model's first entry stays.
     */
    protected void refreshTarget() {
        LOGGER.debug("refreshTarget: begin"); //$NON-NLS-1$
        final Platform platform = getPlatform();

        JComboBox<Target> field = getFieldForTarget();
        Target selection = (Target) field.getSelectedItem();
        Target supportedTargets[] = getSupportedTargets(platform);
        field.setModel(new DefaultComboBoxModel<Target>(supportedTargets));

        /*
         * If the current target is not supported by the new platform, change
         * it.
         */
        switch (platform) {
        case ANDROID:
            if (selection == null || selection == Target.SIMULATOR) {
                selection = Target.EMULATOR;
            }
            break;
        case IOS:
            if (selection == null || selection == Target.EMULATOR) {
                selection = Target.SIMULATOR;
            }
            break;
        default:
            break;
        }
        LOGGER.debug(String.format("refreshTarget: target is now %s", selection)); //$NON-NLS-1$

        if (selection != null && !ObjectUtils.equal(field.getSelectedItem(), selection)) {
            field.setSelectedItem(selection);
        }
        LOGGER.debug("refreshTarget: end"); //$NON-NLS-1$
    }

    /**
     * Rebuild the visual components of the editor.
     */
    protected void refreshVisuals(RefreshReason reason) {

        // Nested calls, fired by listeners while combos change, return at once; the flag is reset
        // in finally.
        if (this.inRefreshVisuals) {
            return;
        }

        LOGGER.debug("refreshVisuals: begin"); //$NON-NLS-1$
        this.inRefreshVisuals = true;
        // Checked before the rebuild: whether an application file is loaded decides if the family
        // list is narrowed from its details.
        boolean appInfoIsAvailable = getFieldForFileInfo().getFile() != null;
        try {
            if (this.gridManager == null) {
                throw new RuntimeException("The grid manager is null, should call getComponent() first");
            }
            Platform platform = getPlatform();
            MutableGrid<Component> gp = this.gridManager.getGrid();
            LabelFactory labelFactory = LabelFactory.INSTANCE;
            // The grid and mapRows are emptied together, so the row indices recorded below match
            // the rebuilt grid.
            gp.clear();
            this.mapRows.clear();

            /* Platform and target must always be sync'ed in the UI. */
            switch (reason) {
            // Only these reasons rebuild the target list; TARGET_CHANGED and VALUE_CHANGED keep it
            // as it is.
            case ADD_TO_GRID:
            case GET_COMPONENT:
            case PLATFORM_CHANGED:
                refreshTarget();
                break;
            default:
                break;
            }

            // Read after refreshTarget(), so the rows below follow the target it may have
            // corrected.
            final Target target = getTarget();

            int row;
            JComponent field;
            JLabel emptyLabel;
            if (requestedPlatform == null) {
                LOGGER.debug("refreshVisuals: appium device"); //$NON-NLS-1$
                // The row index is taken before add(), so it points at the row being added. Each
                // 16 by 16 empty label is the placeholder that updateErrorForField() swaps for a
                // warning.
                row = gp.getCurrentRow();
                field = getFieldForPlatform();
                emptyLabel = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_PLATFORM, new Component[] { labelFactory.createEmptyLabel(), field, emptyLabel });
                this.mapRows.put(field, Tuple.create(row, emptyLabel));
            }

            LOGGER.debug("refreshVisuals: application"); //$NON-NLS-1$
            row = gp.getCurrentRow();
            TextFieldWithChooser field2 = getFieldForApplication();
            emptyLabel = labelFactory.createEmptyLabel(16, 16);
            gp.add(MSG_APPLICATION, new Component[] { labelFactory.createEmptyLabel(), field2.getTextField(),
                    emptyLabel, field2.getButton() });
            this.mapRows.put(field2, Tuple.create(row, emptyLabel));

            LOGGER.debug("refreshVisuals: file info"); //$NON-NLS-1$
            this.fieldForFileInfo = getFieldForFileInfo();
            // Pro mode adds the application details row, which mapRows does not record.
            if (isPro()) {
                JLabel proLabel = labelFactory.createLabelForPro();
                gp.add(MSG_DETAILS, new Component[] { proLabel, getFieldForFileInfo() });
            }
            if (platform == Platform.IOS) {
                if (appInfoIsAvailable) {
                    refreshIosDeviceFamily();
                }
                row = gp.getCurrentRow();
                JComboBox<IosDeviceFamily> field3 = getFieldForIosDeviceFamily();
                JLabel emptyLabel2 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel3 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_IOS_DEVICE_FAMILY, new Component[] { labelFactory.createEmptyLabel(), field3, emptyLabel2,
                        emptyLabel3 });
                this.mapRows.put(field3, Tuple.create(row, emptyLabel2));
            }

            /* The target comes after the iOS device family. */
            if (requestedTarget == null) {
                // The target row has no indicator and is not recorded in mapRows.
                JComboBox<Target> field3 = getFieldForTarget();
                gp.add(MSG_TARGET, new Component[] { new JLabel(), field3, new JLabel() });
            }
            row = gp.getCurrentRow();
            switch (target) {
            case EMULATOR:
                ValueFieldWithChooser<AndroidDevice> field4 = getFieldForAndroidDevice();
                JLabel emptyLabel3 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_AVD, new Component[] { labelFactory.createEmptyLabel(), field4.getTextField(), emptyLabel3,
                        field4.getButton() });
                this.mapRows.put(field4, Tuple.create(row, emptyLabel3));
                // Only a platform or target change resets the chosen device to ANY; other rebuilds
                // keep it.
                switch (reason) {
                case PLATFORM_CHANGED:
                case TARGET_CHANGED:
                    getFieldForAndroidDevice().setValue(AndroidDeviceSource.ANY);
                    getFieldForAndroidDevice().refreshVisuals();
                    break;
                default:
                }
                break;
            case ATTACHED_DEVICE:
                switch (getPlatform()) {
                case ANDROID:
                    ValueFieldWithChooser<AndroidDevice> field5 = getFieldForAndroidDevice();
                    JLabel emptyLabel4 = labelFactory.createEmptyLabel(16, 16);
                    gp.add(MSG_ATTACHED_DEVICE, new Component[] { labelFactory.createEmptyLabel(),
                            field5.getTextField(), emptyLabel4, field5.getButton() });
                    this.mapRows.put(field5, Tuple.create(row, emptyLabel4));
                    switch (reason) {
                    case PLATFORM_CHANGED:
                    case TARGET_CHANGED:
                        getFieldForAndroidDevice().setValue(AndroidDeviceSource.ANY);
                        getFieldForAndroidDevice().refreshVisuals();
                        break;
                    default:
                    }
                    break;
                case IOS:
                    ValueFieldWithChooser<IosDevice> field6 = getFieldForIosDevice();
                    JLabel emptyLabel5 = labelFactory.createEmptyLabel(16, 16);
                    gp.add(MSG_ATTACHED_DEVICE, new Component[] { labelFactory.createEmptyLabel(),
                            field6.getTextField(), emptyLabel5, field6.getButton() });
                    this.mapRows.put(field6, Tuple.create(row, emptyLabel5));
                    switch (reason) {
                    case PLATFORM_CHANGED:
                    case TARGET_CHANGED:
                        getFieldForIosDevice().setValue(IosDevice.ANY);
                        getFieldForIosDevice().refreshVisuals();
                        break;
                    default:
                    }
                    break;
                default:
                    break;
                }
                break;
            case APPURIFY:
                // Each cloud target lays out its own labels over the shared host, user and
                // password fields, so a value typed for one target is still there after switching
                // to another.
                row = gp.getCurrentRow();
                JTextField field7 = getFieldForUserName();
                JLabel emptyLabel6 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel7 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_APPURIFY_DEVELOPER_KEY, new Component[] { labelFactory.createEmptyLabel(), field7,
                        emptyLabel6, emptyLabel7 });
                this.mapRows.put(field7, Tuple.create(row, emptyLabel6));
                row = gp.getCurrentRow();
                JPasswordField field8 = getFieldForUserPassword();
                JLabel emptyLabel8 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel9 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_APPURIFY_SECRET, new Component[] { labelFactory.createEmptyLabel(), field8, emptyLabel8,
                        emptyLabel9 });
                this.mapRows.put(field8, Tuple.create(row, emptyLabel8));
                row = gp.getCurrentRow();
                ValueFieldWithChooser<AppurifyDeviceType> field9 = getFieldForAppurifyDeviceType();
                JLabel emptyLabel10 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_APPURIFY_DEVICE_TYPE, new Component[] { labelFactory.createEmptyLabel(),
                        field9.getTextField(), emptyLabel10, field9.getButton() });
                this.mapRows.put(field9, Tuple.create(row, emptyLabel10));
                break;
            case TESTDROID:
                row = gp.getCurrentRow();
                JTextField field10 = getFieldForHostName();
                JLabel emptyLabel11 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel12 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_TESTDROID_CLOUD_NAME, new Component[] { labelFactory.createEmptyLabel(), field10,
                        emptyLabel11, emptyLabel12 });
                this.mapRows.put(field10, Tuple.create(row, emptyLabel11));
                row = gp.getCurrentRow();
                JTextField field11 = getFieldForAppiumHostName();
                JLabel emptyLabel13 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel14 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_TESTDROID_APPIUM_NAME, new Component[] { labelFactory.createEmptyLabel(), field11,
                        emptyLabel13, emptyLabel14 });
                this.mapRows.put(field11, Tuple.create(row, emptyLabel13));
                row = gp.getCurrentRow();
                JTextField field12 = getFieldForUserName();
                JLabel emptyLabel15 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel16 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_TESTDROID_USER_NAME, new Component[] { labelFactory.createEmptyLabel(), field12,
                        emptyLabel15, emptyLabel16 });
                this.mapRows.put(field12, Tuple.create(row, emptyLabel15));
                row = gp.getCurrentRow();
                JPasswordField field13 = getFieldForUserPassword();
                JLabel emptyLabel17 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel18 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_TESTDROID_PASSWORD, new Component[] { labelFactory.createEmptyLabel(), field13,
                        emptyLabel17, emptyLabel18 });
                this.mapRows.put(field13, Tuple.create(row, emptyLabel17));
                row = gp.getCurrentRow();
                ValueFieldWithChooser<TestdroidHandset> field14 = getFieldForTestdroidHandset();
                JLabel emptyLabel19 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_TESTDROID_HANDSET, new Component[] { labelFactory.createEmptyLabel(), field14.getTextField(),
                        emptyLabel19, field14.getButton() });
                this.mapRows.put(field14, Tuple.create(row, emptyLabel19));
                break;
            case PERFECTO_MOBILE:
                row = gp.getCurrentRow();
                JTextField field15 = getFieldForHostName();
                JLabel emptyLabel20 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel21 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_PERFECTO_HOST_NAME, new Component[] { labelFactory.createEmptyLabel(), field15,
                        emptyLabel20, emptyLabel21 });
                this.mapRows.put(field15, Tuple.create(row, emptyLabel20));
                row = gp.getCurrentRow();
                JTextField field16 = getFieldForUserName();
                JLabel emptyLabel22 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel23 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_PERFECTO_USER_NAME, new Component[] { labelFactory.createEmptyLabel(), field16,
                        emptyLabel22, emptyLabel23 });
                this.mapRows.put(field16, Tuple.create(row, emptyLabel22));
                row = gp.getCurrentRow();
                JPasswordField field17 = getFieldForUserPassword();
                JLabel emptyLabel24 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel25 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_PERFECTO_PASSWORD, new Component[] { labelFactory.createEmptyLabel(), field17,
                        emptyLabel24, emptyLabel25 });
                this.mapRows.put(field17, Tuple.create(row, emptyLabel24));
                row = gp.getCurrentRow();
                ValueFieldWithChooser<PerfectoHandset> field18 = getFieldForPerfectoHandset();
                JLabel emptyLabel26 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_PERFECTO_HANDSET, new Component[] { labelFactory.createEmptyLabel(), field18.getTextField(),
                        emptyLabel26, field18.getButton() });
                this.mapRows.put(field18, Tuple.create(row, emptyLabel26));
                break;
            case SIMULATOR:
                ValueFieldWithChooser<IosDevice> field19 = getFieldForIosDevice();
                JLabel emptyLabel27 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_SIMULATOR, new Component[] { labelFactory.createEmptyLabel(), field19.getTextField(),
                        emptyLabel27, field19.getButton() });
                this.mapRows.put(field19, Tuple.create(row, emptyLabel27));
                switch (reason) {
                case PLATFORM_CHANGED:
                case TARGET_CHANGED:
                    getFieldForIosDevice().setValue(IosDevice.ANY);
                    getFieldForIosDevice().refreshVisuals();
                    break;
                default:
                }
                break;
            case SAUCELABS:
                row = gp.getCurrentRow();
                JTextField field20 = getFieldForUserName();
                JLabel emptyLabel28 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel29 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_SAUCELABS_USER_NAME, new Component[] { labelFactory.createEmptyLabel(), field20,
                        emptyLabel28, emptyLabel29 });
                this.mapRows.put(field20, Tuple.create(row, emptyLabel28));
                row = gp.getCurrentRow();
                JPasswordField field21 = getFieldForUserPassword();
                JLabel emptyLabel30 = labelFactory.createEmptyLabel(16, 16);
                JLabel emptyLabel31 = labelFactory.createEmptyLabel(16, 16);
                gp.add(MSG_SAUCELABS_ACCESS_KEY, new Component[] { labelFactory.createEmptyLabel(), field21,
                        emptyLabel30, emptyLabel31 });
                this.mapRows.put(field21, Tuple.create(row, emptyLabel30));
                break;
            default:
                break;
            }
            LOGGER.debug("refreshVisuals: version"); //$NON-NLS-1$
            final AndroidDevice androidDevice = getAndroidDevice();
            final IosDevice iosDevice = getIosDevice();
            // Decides whether the version row appears. Example: Android with EMULATOR and an ANY
            // device shows the SDK combo, and picking a specific AVD hides it; SAUCELABS always
            // shows it.
            if (target == Target.SAUCELABS
                    || (platform == Platform.ANDROID
                    && ObjectUtils.isIn(target, new Target[] { Target.EMULATOR, Target.ATTACHED_DEVICE }) && AndroidDeviceUtils
                    .isAny(androidDevice))
                    || (platform == Platform.IOS && ObjectUtils.isIn(target, new Target[] { Target.SIMULATOR,
                            Target.ATTACHED_DEVICE }) && IosDeviceUtils.isAny(iosDevice))) {
                /*
                 * The version is only asked when no specific device is chosen.
                 */
                int row1 = gp.getCurrentRow();
                switch (platform) {
                case ANDROID:
                    JComboBox<AndroidSdkVersion> field22 = getFieldForAndroidSdkVersion();
                    JLabel emptyLabel32 = labelFactory.createEmptyLabel(16, 16);
                    JLabel emptyLabel33 = labelFactory.createEmptyLabel(16, 16);
                    gp.add(MSG_VERSION_ANDROID_SDK, new Component[] { labelFactory.createEmptyLabel(), field22,
                            emptyLabel32, emptyLabel33 });
                    this.mapRows.put(field22, Tuple.create(row1, emptyLabel32));
                    // A platform change selects the latest SDK level. If latest() is not in the
                    // list, the current selection stays.
                    if (reason == RefreshReason.PLATFORM_CHANGED) {
                        new ComboSetVersion<AndroidSdkVersion>(field22, AndroidSdkVersion.latest()).apply(null);
                    }
                    break;
                case IOS:
                    // The iOS list is rebuilt whenever the row is shown, so it follows the current
                    // target and application.
                    defRefreshIosVersions.apply(null);
                    JComboBox<IosVersion> field23 = getFieldForVersionOfIOS();
                    JLabel emptyLabel34 = labelFactory.createEmptyLabel(16, 16);
                    JLabel emptyLabel35 = labelFactory.createEmptyLabel(16, 16);
                    gp.add(MSG_VERSION_IOS, new Component[] { labelFactory.createEmptyLabel(), field23, emptyLabel34,
                            emptyLabel35 });
                    this.mapRows.put(field23, Tuple.create(row1, emptyLabel34));
                    if (reason == RefreshReason.PLATFORM_CHANGED) {
                        // On a platform change, the latest iOS version name, shortened by
                        // StringUtils.truncateVersion with 2, is looked up by name.
                        new ComboSetVersion<IosVersion>(field23, StringUtils.truncateVersion(IosVersion.latest()
                                .getName(), 2)).apply(null);
                    }
                    break;
                default:
                    break;
                }
            }
            // Mixed mode is offered in pro mode for every target except PERFECTO_MOBILE.
            if (isPro() && target != Target.PERFECTO_MOBILE) {
                LOGGER.debug("refreshVisuals: mixed mode"); //$NON-NLS-1$
                gp.add(MSG_OPTIONS, new Component[] { new LisaLabel(LisaProLabel.PRO_LABEL_ICON),
                        getFieldForMixedMode() });
            }
            // The panel is revalidated and repainted after the rows change, and then validate()
            // refreshes the warnings against the new mapRows.
            JPanel panel = this.gridManager.getPanel();
            panel.invalidate();
            panel.revalidate();
            panel.repaint();
            validate();
        } catch (IllegalComponentStateException e) {
            // The UI may have been closed before it is refreshed: nothing to do.
            LOGGER.debug("The editor was closed before refreshing visuals", e);
        } finally {
            this.inRefreshVisuals = false;
        }
        LOGGER.debug("refreshVisuals: end"); //$NON-NLS-1$
    }

    protected void registerFireChange() {
        // see doHasChanged()
    }

    @Override
    public void resetApplicationInfo() {
        // Clears the cached application details; a FileException from clearing is ignored.
        FileInfoField fieldForFileInfo = getFieldForFileInfo();
        if (fieldForFileInfo == null) {
            return;
        }
        try {
            fieldForFileInfo.setFile(null);
            onFileInfoChanged(null, null);
        } catch (FileException e) {
        }
    }

    protected void save() {
        // Payloads are written first, then configuration properties; saveAsProperties() saves the
        // configuration even when asset properties are off.
        saveAsAssetParameters(this.parameters);
        saveAsProperties(this.parameters);
    }

    /**
     * Save the data to the asset parameters. When asset properties are
     * enabled, references to the properties are saved instead of the values.
     * 
     * @param parameters
     *            The parameters to save data to
     */
    protected void saveAsAssetParameters(SpecParameterContainer parameters) {
        // Walks every payload and writes a value for each one. A tag that matches no branch, or
        // whose platform or target guard fails, is written as null; for example, on Android the
        // SPEC_IOS_DEVICE payload is cleared. With asset properties on, target, family, version
        // and the cloud host, user and password are stored as property references.
        LOGGER.debug("saveAsAssetParameters: begin"); //$NON-NLS-1$
        if (parameters == null) {
            LOGGER.debug("saveAsAssetParameters: 'parameters' is null, returning"); //$NON-NLS-1$
            return;
        }

        try {
            final Platform platform = getPlatform();
            final Target target = getTarget();
            AssertUtils.assertArgument(platform != null, "The device cannot be null"); //$NON-NLS-1$
            AssertUtils.assertArgument(target != null, "The target cannot be null"); //$NON-NLS-1$

            Object value;
            for (final SpecParameter<?, ?> parameter : parameters.getSpecParameters()) {
                if (!(parameter instanceof SpecPayload<?>)) {
                    continue;
                }
                final SpecPayload<?> payload = (SpecPayload<?>) parameter;
                final String tag = payload.getTag();
                if (StringUtils.isEmpty(tag)) {
                    LOGGER.error("saveAsAssetParameters: The tag is null, ignoring."); //$NON-NLS-1$
                    continue;
                }
                value = null;
                if (matches(tag, GenericMobileSessionAsset.SPEC_PLATFORM)) {
                    // The platform is always stored as its ID, even with asset properties.
                    value = platform.getId();
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_TARGET)) {
                    value = this.assetProperties ? ref("lisa.mobile.target") : target.getId(); //$NON-NLS-1$
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_APP)) {
                    value = getFieldForApplication().getText();
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_APP_PACKAGE)
                        && matches(platform, Platform.ANDROID)) {
                    // Package and activity come from the application details, not from a field.
                    value = getAppInfoAsString("package");
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_APP_ACTIVITY)
                        && matches(platform, Platform.ANDROID)) {
                    value = getAppInfoAsString("activityName");
                } else if (matches(tag, AbstractMobileSessionAsset.SPEC_PHONEGAP)) {
                    value = getAppInfoAsBoolean("cordova");
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_ANDROID_DEVICE)
                        && matches(platform, Platform.ANDROID)
                        && matches(target, Target.EMULATOR, Target.ATTACHED_DEVICE)) {
                    AndroidDevice device = getAndroidDevice();
                    value = device == null ? null : device.toExternalForm();
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_IOS_DEVICE) && matches(platform, Platform.IOS)
                        && matches(target, Target.SIMULATOR, Target.ATTACHED_DEVICE)) {
                    IosDevice device = getIosDevice();
                    value = device == null ? null : device.toExternalForm();
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_IOS_DEVICE_FAMILY)
                        && matches(platform, Platform.IOS)) {
                    IosDeviceFamily deviceFamily = (IosDeviceFamily) getFieldForIosDeviceFamily().getSelectedItem();
                    // An empty selection is saved as the empty string.
                    value = this.assetProperties ? ref("lisa.mobile.ios.family") : deviceFamily == null ? "" //$NON-NLS-1$
                            : deviceFamily.getId();
                } else if (target.isCloud() && matches(tag, GenericMobileSessionAsset.SPEC_HOST_NAME)) {
                    String hostName = getFieldForHostName().getText();
                    value = hostName == null ? "" : hostName.toString().trim();
                    if (this.assetProperties) {
                        String key = null;
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.host"; //$NON-NLS-1$
                            break;
                        case PERFECTO_MOBILE:
                            key = "lisa.mobile.perfecto.host"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }
                        if (!StringUtils.isEmpty(key)) {
                            value = ref(key);
                        }
                    }
                } else if (target.isCloud() && matches(tag, GenericMobileSessionAsset.SPEC_APPIUM_HOST_NAME)) {
                    value = getFieldForAppiumHostName().getText();
                    value = value == null ? "" : value.toString().trim();
                    if (this.assetProperties) {
                        String key = null;
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.appium"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }
                        if (!StringUtils.isEmpty(key)) {
                            value = ref(key);
                        }
                    }
                } else if (target.isCloud() && matches(tag, GenericMobileSessionAsset.SPEC_USER_NAME)) {
                    String userName = getFieldForUserName().getText();
                    value = userName == null ? "" : userName.toString().trim();
                    if (this.assetProperties) {
                        String key = null;
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.user"; //$NON-NLS-1$
                            break;
                        case PERFECTO_MOBILE:
                            key = "lisa.mobile.perfecto.user"; //$NON-NLS-1$
                            break;
                        case SAUCELABS:
                            key = "lisa.mobile.saucelabs.user"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }
                        if (!StringUtils.isEmpty(key)) {
                            value = ref(key);
                        }
                    }
                } else if (target.isCloud() && matches(tag, GenericMobileSessionAsset.SPEC_USER_PASSWORD)) {
                    // Passwords are trimmed before saving. With asset properties and a known key,
                    // only a reference is written, which keeps the secret out of the payload.
                    char[] password = getFieldForUserPassword().getPassword();
                    value = new String(password);
                    value = value == null ? "" : value.toString().trim();
                    if (this.assetProperties) {
                        String key = null;
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.access.key"; //$NON-NLS-1$
                            break;
                        case PERFECTO_MOBILE:
                            key = "lisa.mobile.perfecto.password"; //$NON-NLS-1$
                            break;
                        case SAUCELABS:
                            key = "lisa.mobile.saucelabs.access.key"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }
                        if (!StringUtils.isEmpty(key)) {
                            value = ref(key);
                        }
                    }
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_VERSION)) {
                    switch (getPlatform()) {
                    case ANDROID:
                        Object selection = getFieldForAndroidSdkVersion().getSelectedItem();
                        if (selection instanceof AndroidSdkVersion) {
                            value = this.assetProperties ? ref("lisa.mobile.android.version") //$NON-NLS-1$
                                    : ((AndroidSdkVersion) selection).getName();
                        }
                        break;
                    case IOS:
                        selection = getFieldForVersionOfIOS().getSelectedItem();
                        if (selection instanceof IosVersion) {
                            value = this.assetProperties ? ref("lisa.mobile.ios.version") : ((IosVersion) selection) //$NON-NLS-1$
                                    .getName();
                        }
                        break;
                    default:
                        break;
                    }
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_APPURIFY_DEVICE_TYPE)) {
                    final AppurifyDeviceType deviceType = getFieldForAppurifyDeviceType()
                            .getValue();
                    // ANY is saved as null, which loadAppurifyDeviceType() reads back as ANY.
                    value = deviceType == null || deviceType == AppurifyDeviceType.ANY ? null : deviceType
                            .toExternalForm();
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_PERFECTO_HANDSET)) {
                    final PerfectoHandset handset = getFieldForPerfectoHandset().getValue();
                    value = handset == null || handset.equals(PerfectoHandset.ANY) ? null : handset.toExternalForm();
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_TESTDROID_HANDSET)) {
                    final TestdroidHandset handset = getFieldForTestdroidHandset().getValue();
                    value = handset == null || handset.equals(TestdroidHandset.ANY) ? null : handset.toExternalForm();
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_HANDSET_ID)) {
                    String handsetid = getHandsetId();
                    value = handsetid;
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_APPIUM_URL)) {
                    String url = getFieldForAppiumUrl().getText();
                    // An empty URL is saved as the default local hub address, the same default
                    // that load() shows.
                    value = StringUtils.isEmpty(url) ? "http://localhost:4723/wd/hub" : url;
                } else if (matches(tag, GenericMobileSessionAsset.SPEC_MIXED_MODE)) {
                    value = getFieldForMixedMode().isSelected();
                }
                if (!matches(tag, GenericMobileSessionAsset.SPEC_USER_PASSWORD)) {
                    /* Avoid logging keys and passwords */
                    LOGGER.debug(String.format("saveAsAssetParameters: %s=%s", tag, value)); //$NON-NLS-1$
                }
                @SuppressWarnings({ "rawtypes", "unchecked" })
                final SpecPayload<Object> objectPayload = (SpecPayload) payload;

                // A LisaException from setting a value skips the remaining payloads and is logged.
                objectPayload.setValueInstance(this.assetContext, value);
            }
        } catch (LisaException ex) {
            LOGGER.error("saveAsAssetParameters: an error occurred while saving", ex); //$NON-NLS-1$
        }
        LOGGER.debug("saveAsAssetParameters: end"); //$NON-NLS-1$
    }

    /**
     * Writes to the last configuration in the chain. With asset properties on, the current value
     * of each relevant payload is stored under its lisa.mobile key with inheritance through the
     * chain. The configuration is then saved and its editor reloaded in any case. Returns true
     * only if at least one key was written and the save did not fail.
     */
    protected boolean saveAsProperties(SpecParameterContainer parameters) {
        LOGGER.debug("saveAsProperties: begin"); //$NON-NLS-1$
        boolean result = false;
        Configuration configuration = null;
        List<Configuration> configurations = getConfigurations(assetContext, true);

        if (configurations != null && configurations.size() != 0) {
            configuration = configurations.get(configurations.size() - 1);
            LOGGER.debug(String.format("saveAsProperties: asset properties: %b", assetProperties)); //$NON-NLS-1$
            if (this.assetProperties) {
                Platform platform = getPlatform();
                final Target target = getTarget();
                for (SpecParameter<?, ?> parameter : parameters.getSpecParameters()) {

                    if (!(parameter instanceof SpecPayload<?>)) {
                        continue;
                    }
                    SpecPayload<?> payload = (SpecPayload<?>) parameter;
                    String tag = payload.getTag();

                    String key = null;
                    Object value = null;
                    if (matches(tag, GenericMobileSessionAsset.SPEC_TARGET) && target != null) {

                        // Local targets are stored as LOCAL, plus a per-platform property naming
                        // the actual target. Example: Android with EMULATOR writes the ID of LOCAL
                        // to lisa.mobile.target and the ID of EMULATOR to
                        // lisa.mobile.android.local.
                        Target updatedTarget = target;
                        switch (target) {
                        case EMULATOR:
                        case ATTACHED_DEVICE:
                        case SIMULATOR:
                            updatedTarget = Target.LOCAL;
                            break;
                        default:
                        }

                        key = "lisa.mobile.target"; //$NON-NLS-1$
                        value = updatedTarget.getId();

                        if (updatedTarget == Target.LOCAL) {
                            switch (platform) {
                            case ANDROID:
                                PropertyUtils.setPropertyWithInheritance(configurations, "lisa.mobile.android.local", //$NON-NLS-1$
                                        target.getId());
                                break;

                            case IOS:
                                PropertyUtils.setPropertyWithInheritance(configurations, "lisa.mobile.ios.local", //$NON-NLS-1$
                                        target.getId());
                                break;

                            default:
                            }

                        }

                    } else if (matches(tag, GenericMobileSessionAsset.SPEC_VERSION)) {

                        switch (platform) {
                        case ANDROID:
                            Object selection = getFieldForAndroidSdkVersion().getSelectedItem();
                            if (selection instanceof AndroidSdkVersion) {
                                key = "lisa.mobile.android.version"; //$NON-NLS-1$
                                value = ((AndroidSdkVersion) selection).getName();
                            }
                            break;
                        case IOS:
                            selection = getFieldForVersionOfIOS().getSelectedItem();
                            if (selection instanceof IosVersion) {
                                key = "lisa.mobile.ios.version"; //$NON-NLS-1$
                                value = ((IosVersion) selection).getName();
                            }
                            break;
                        default:
                            break;
                        }

                    } else if (matches(tag, GenericMobileSessionAsset.SPEC_IOS_DEVICE_FAMILY)
                            && matches(platform, Platform.IOS)) {

                        IosDeviceFamily deviceFamily = (IosDeviceFamily) getFieldForIosDeviceFamily()
                                .getSelectedItem();
                        key = "lisa.mobile.ios.family"; //$NON-NLS-1$
                        value = deviceFamily == null ? "" : deviceFamily.getId();

                    } else if (matches(tag, GenericMobileSessionAsset.SPEC_HOST_NAME)) {
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.host"; //$NON-NLS-1$
                            break;
                        case PERFECTO_MOBILE:
                            key = "lisa.mobile.perfecto.host"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }
                        // For targets without a host key the value is read, but key stays null, so
                        // nothing is written.
                        value = getFieldForHostName().getText();
                    } else if (matches(tag, GenericMobileSessionAsset.SPEC_APPIUM_HOST_NAME)) {
                        // Only Testdroid uses SPEC_APPIUM_HOST_NAME
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.appium"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }
                        value = getFieldForAppiumHostName().getText();
                    } else if (matches(tag, GenericMobileSessionAsset.SPEC_USER_NAME)) {
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.user"; //$NON-NLS-1$
                            break;
                        case PERFECTO_MOBILE:
                            key = "lisa.mobile.perfecto.user"; //$NON-NLS-1$
                            break;
                        case SAUCELABS:
                            key = "lisa.mobile.saucelabs.user"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }
                        value = getFieldForUserName().getText();
                    } else if (matches(tag, GenericMobileSessionAsset.SPEC_USER_PASSWORD)) {
                        switch (target) {
                        case TESTDROID:
                            key = "lisa.mobile.testdroid.access.key"; //$NON-NLS-1$
                            break;
                        case PERFECTO_MOBILE:
                            key = "lisa.mobile.perfecto.password"; //$NON-NLS-1$
                            break;
                        case SAUCELABS:
                            key = "lisa.mobile.saucelabs.access.key"; //$NON-NLS-1$
                            break;
                        default:
                            break;
                        }

                        try {
                            // The password is stored encrypted. If encryption fails, the error is
                            // logged and value stays null.
                            value = AssetUtils.encrypt(new String(getFieldForUserPassword().getPassword()));
                        } catch (Exception e) {
                            LOGGER.error("Cannot encrypt password", e);
                        }
                    }

                    // Payloads that map to no key, such as SPEC_APP, write nothing.
                    if (!StringUtils.isEmpty(key)) {
                        PropertyUtils.setPropertyWithInheritance(configurations, key, value);
                        result = true;
                    }
                }
            }

            try {
                // Runs whether or not any key was written; a FileNotFoundException sets the result
                // to false.
                configuration.saveExternalConfig();
                LisaUtils.reloadPropertiesEditor(configuration);
            } catch (FileNotFoundException e) {
                LOGGER.error(String.format("Cannot save configuration to %s", //$NON-NLS-1$
                        configuration == null ? null : configuration.getLocation()));
                result = false;
            }

            LOGGER.debug("saveAsProperties: end"); //$NON-NLS-1$

        } else {
            LOGGER.debug("saveAsProperties: end, configuration chain is empty"); //$NON-NLS-1$
            result = false;
        }

        return result;
    }

    /**
     * Enable or disable the device type selection button, unless the Appurify
     * device type is being loaded.
     * 
     * @param enabled
     *            Future status of device type selection button
     */
    @Override
    public void setDeviceTypeSelectionEnabled(boolean enabled) {
        // A call made while a lookup runs is dropped, not deferred.
        if (inAppurifyDeviceTypeUpdate) {
            return;
        }
        getFieldForAppurifyDeviceType().getButton().setEnabled(enabled);
    }

    @Override
    public void setParent(Element parent) {
    }

    public void setPro(boolean pro) {
        // Rebuilds the layout only when the value actually changes.
        if (this.pro == pro) {
            return;
        }
        this.pro = pro;
        refreshVisuals(RefreshReason.VALUE_CHANGED);
    }

    protected String updateError(String error, String newError) {
        // Keeps the first error: updateError(null, "b") is "b", and updateError("a", "b") is "a".
        return error != null ? error : newError;
    }

    @Override
    public void updateErrorForField(Object field, Status status) {
        // Puts a status indicator in the field's row. A non-OK status gives a warning label with
        // the text, its lines joined by <br>, plus any quick-fix links for the status category.
        // For OK or null, the placeholder recorded in mapRows is put back. Fields not in the
        // current layout are ignored, and failures are logged without being rethrown.
        try {
            Tuple2<Integer, JLabel> record = this.mapRows.get(field);
            if (record == null) {
                return;
            }
            Integer row = record._1;
            JLabel label = record._2;
            if (status != null && status.getType() != Status.Type.OK) {
                String text = status.getText();
                String html = ""; //$NON-NLS-1$
                html += "<html>"; //$NON-NLS-1$
                html += StringUtils.toString(text.split("\\n"), "<br>"); //$NON-NLS-1$

                String quickFixesHtml = getQuickFixesAsHtml(status.getCategory());
                if (!StringUtils.isEmpty(quickFixesHtml)) {
                    html += "<br/>"; //$NON-NLS-1$
                    html += quickFixesHtml;
                }
                html += "</html>"; //$NON-NLS-1$
                label = LabelFactory.INSTANCE.createLabelForWarningHtml(html, this.quickFixListener);
            }
            // Column 3 of the row is the indicator slot that this method manages.
            this.gridManager.getGrid().changeValue(row, 3, label);
        } catch (Exception ex) {
            LOGGER.error("Cannot update error indicator for " + field + " with error=" + status); //$NON-NLS-1$
        }
    }

    @Override
    public Status validate() {
        // The family list is refreshed first so that the validator checks the family against what
        // the application declares.
        refreshIosDeviceFamily();
        if (validator == null) {
            validator = new MobileAssetDataProxy2Validator(this);
        }
        return validator.validate();
    }

}

package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;

/**
 * A part (asset or payload) whose configuration can be carried over to and from another part of a
 * related class.
 *
 * @param <T> the kind of part converted to and from.
 */
public interface Convertible<T> {

    /**
     * The message returned when the two parts cannot be converted into each other.
     */
    String CONVERSION_NOT_SUPPORTED = ModuleAsset.resources.get("autogen.asset.Convertible.str.0");

    /**
     * Asked during a conversion that loses information or needs the user.
     */
    interface ConvertibleCallback {

        /**
         * @return true to cancel the conversion of the original because of the problem described by
         *         the title.
         */
        boolean shouldCancel(AssetContext context, Object original, String title);

        /**
         * Shows the plugin so the user can complete the conversion.
         *
         * @return false if the user canceled (or no user can be asked).
         */
        boolean runEditorPlugin(AssetContext context, PayloadEditorPlugin plugin);
    }

    /**
     * The callback used without a user: conversions that lose information go on, conversions that
     * need the user are canceled.
     */
    ConvertibleCallback DEFAULT_CALLBACK = new ConvertibleCallback() {
        public boolean shouldCancel(AssetContext context, Object original, String title) {
            return false;
        }

        public boolean runEditorPlugin(AssetContext context, PayloadEditorPlugin plugin) {
            return false;
        }
    };

    /**
     * Carries this part's configuration over to the new part.
     *
     * @return null on success, else the reason the conversion failed.
     */
    String copyParametersTo(AssetContext context, T newObject, ConvertibleCallback callback) throws ConversionCanceledException;

    /**
     * Takes over the configuration of the original part.
     *
     * @return null on success, else the reason the conversion failed.
     */
    String copyParametersFrom(AssetContext context, T originalObject, ConvertibleCallback callback) throws ConversionCanceledException;
}

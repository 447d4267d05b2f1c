/*
 * Supplies titled separators for the recorder's editor grid: the request scope field and the
 * unknown response field each get a separator with a localized title, and every other parameter
 * keeps the separator that earlier rules gave it.
 */
package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.lisa.messaging.ModuleMessaging;

import javax.annotation.Nullable;

/**
 * A grid editor rule that adds titled separators before the request scope and unknown response fields.
 */
class ProxyParameterSeparatorRule implements GridSeparatorRule {
    final AbstractProxyMessagingRecorder recorder;

    ProxyParameterSeparatorRule(AbstractProxyMessagingRecorder recorder) {
        this.recorder = recorder;
    }

    public GridSeparator getSeparator(SpecParameterContainer container, @Nullable SpecParameter parameter,
            Position position, GridDisplayMode displayMode, GridSeparator previousResult) {
        // The parameter may be null, as the annotation allows; then no tag is compared and the
        // earlier separator passes through.
        if (parameter != null) {
            // Matching is by tag, so any parameter that shares the request scope field's tag gets
            // this separator, whatever its instance.
            if (AbstractProxyMessagingRecorder.FIELD_SPEC_REQUEST_SCOPE.getTag().equals(parameter.getTag())) {
                return AssetEditorUtils.makeCustomTitleSeparator(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.20"));
            }
            if (AbstractProxyMessagingRecorder.FIELD_SPEC_UNKNOWN_RESPONSE.getTag().equals(parameter.getTag())) {
                return AssetEditorUtils.makeCustomTitleSeparator(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.14"));
            }
        }

        return previousResult;
    }
}

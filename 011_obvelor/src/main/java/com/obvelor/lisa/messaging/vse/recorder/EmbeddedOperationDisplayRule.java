/*
 * Picks how the grid editor shows each parameter: operations, stub operations and maps are shown
 * with the embedded editor, and any other parameter keeps the mode earlier rules chose.
 */
package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.asset.spec.SpecMap;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.StubSpecOperation;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;

/**
 * A grid editor rule that specifies to use the embedded editor for operations.
 */
class EmbeddedOperationDisplayRule implements GridDisplayRule {
    final AbstractProxyMessagingRecorder recorder;

    EmbeddedOperationDisplayRule(AbstractProxyMessagingRecorder recorder) {
        this.recorder = recorder;
    }

    public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container,
            GridDisplayMode previousResult) {
        // A hidden parameter stays hidden and a null one is passed over, so this rule can only
        // turn a visible mode into EMBEDDED, never reveal a field.
        if (previousResult == GridDisplayMode.NONE || parameter == null) {
            return previousResult;
        }

        if (!(parameter instanceof SpecOperation) && !(parameter instanceof StubSpecOperation) && !(parameter instanceof SpecMap)) {
            return previousResult;
        }

        return GridDisplayMode.EMBEDDED;
    }
}

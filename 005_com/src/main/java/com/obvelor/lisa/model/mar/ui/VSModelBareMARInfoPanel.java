package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.VSEMariBuilder;
import com.obvelor.lisa.test.Project;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel for a virtual service mar that only offers the basic asset and
 * configuration editors; all other deployment parameters use defaults.
 * 
 */
public final class VSModelBareMARInfoPanel extends BaseMARInfoPanel {
    
    /**
     * LOG for use by this class.
     */
    protected static Log LOG = LogFactory
        .getLog(VSModelBareMARInfoPanel.class.getName());

    /**
     * Create new panel based on given project and the selected test asset
     */
    public VSModelBareMARInfoPanel(Project project, File vsModelFile) {
        // The parent builds the asset and configuration editors from the model file.
        super(project, vsModelFile);
    }

    /**
     * Our type of mar
     */
    @Override
    final protected ModelArchiveInfoType getMARInfoType() {
        return ModelArchiveInfoType.VIRTUAL_SERVICE;
    }

    /**
     * Return the label for use on UI
     */
    @Override
    protected final String getPrimaryAssetLabelKey() {
        return "mar.vs.model";
    }

    /**
     * Neeeded to create a new mar of this type
     */
    @Override
    final public ModelArchiveInfo createMARInfo() {
        // Only the model and configuration come from the editors; capacity 1, think scale 100, no
        // group tag, no auto restart and start on deploy are fixed defaults.
        String vsModel = getPrimaryAssetName();
        String configuration = getConfigurationName();
        VSEMariBuilder builder = VSEMariBuilder.newBuilder()
            .configFile(configuration).capacity(1).thinkScale(100)
            .groupTag(null).autoRestart(false).startOnDeploy(true);
        return builder.build(vsModel);
    }
}

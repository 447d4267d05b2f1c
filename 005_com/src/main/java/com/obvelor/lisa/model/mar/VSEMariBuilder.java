package com.obvelor.lisa.model.mar;

/**
 * Builds the model archive info of a virtual service model with its deployment settings.
 */
public class VSEMariBuilder {

    private String configFile;
    private int capacity = 1;
    private int thinkScale = 100;
    private String groupTag;
    private boolean autoRestart = true;
    private boolean startOnDeploy = true;

    public static VSEMariBuilder newBuilder() {
        return new VSEMariBuilder();
    }

    public VSEMariBuilder configFile(String configFile) {
        this.configFile = configFile;
        return this;
    }

    public VSEMariBuilder capacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    public VSEMariBuilder thinkScale(int thinkScale) {
        this.thinkScale = thinkScale;
        return this;
    }

    public VSEMariBuilder groupTag(String groupTag) {
        this.groupTag = groupTag;
        return this;
    }

    public VSEMariBuilder autoRestart(boolean autoRestart) {
        this.autoRestart = autoRestart;
        return this;
    }

    public VSEMariBuilder startOnDeploy(boolean startOnDeploy) {
        this.startOnDeploy = startOnDeploy;
        return this;
    }

    public ModelArchiveInfo build(String vsModelFile) {
        return ModelArchiveInfo.createVSMARInfo(vsModelFile, configFile, capacity, thinkScale, autoRestart, startOnDeploy, groupTag);
    }
}

/*
 * Stores recording session settings as name/value strings in the LisaComponentConfig base, seeded
 * from a fixed defaults map. Each setting has an unparsed getter and setter for the raw text and a
 * parsed getter that resolves it against a TestExec, turning booleans and tolerance names into
 * values. asObject, doRecordingStep, fromVrs and the two tolerances have defaults; the service
 * image file, model file and import file do not.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.google.common.collect.ImmutableMap;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.common.LisaComponentConfig;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;

/**
 * This holds configuration for a recording session. It uses an option style format to keep members in a kind of name/value
 * pair or so as to allow future expansion without knowing what fields will show up in the constructor.
 */
public final class RecordingSessionConfiguration extends LisaComponentConfig {

    /**
     * These are the keys for the base class's name/value store, so renaming one changes which
     * stored value a getter finds.
     */
    @NonNls
    private static final String SERVICE_IMAGE_FILE = "serviceImageFile";
    @NonNls
    private static final String MODEL_FILE = "modelFile";

    @NonNls
    private static final String AS_OBJECT = "asObject";
    @NonNls
    private static final String DO_RECORDING_STEP = "doRecordingStep";
    @NonNls
    private static final String DEF_NON_LEAF_TOL = "defaultNonLeafTolerance";
    @NonNls
    private static final String DEF_LEAF_TOL = "defaultLeafTolerance";
    @NonNls
    private static final String FROM_VRS = "fromVrs";
    @NonNls
    private static final String IMPORT_FILE = "importFile";

    /**
     * Built once in the static block and shared unchanged by every instance through the
     * constructor.
     */
    private static final ImmutableMap<String, String> defaults;

    static {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(AS_OBJECT, "true");

        builder.put(DO_RECORDING_STEP, "true");
        builder.put(DEF_NON_LEAF_TOL, NavigationTolerance.WIDE.name());
        // Non-leaf steps default to WIDE and leaf steps to LOOSE, both stored as enum names so the
        // parsed getters' valueOf can read them.
        builder.put(DEF_LEAF_TOL, NavigationTolerance.LOOSE.name());

        builder.put(FROM_VRS, "false");

        defaults = builder.build();
    }

    @NonNls
    public RecordingSessionConfiguration() {
        super(defaults);
    }

    public String getServiceImageFileUnparsed() {
        return getUnparsed(SERVICE_IMAGE_FILE);
    }

    public void setServiceImageFileUnparsed(String siFile) {
        putUnparsed(SERVICE_IMAGE_FILE, siFile);
    }

    public String getModelFileUnparsed() {
        return getUnparsed(MODEL_FILE);
    }

    public void setModelFileUnparsed(String modelFile) {
        putUnparsed(MODEL_FILE, modelFile);
    }

    public String getAsObjectUnparsed() {
        return getUnparsed(AS_OBJECT);
    }

    public void setAsObjectUnparsed(String asObject) {
        putUnparsed(AS_OBJECT, asObject);
    }

    public String getDoRecordingStepUnparsed() {
        return getUnparsed(DO_RECORDING_STEP);
    }

    public void setDoRecordingStepUnparsed(String doRecordingStep) {
        putUnparsed(DO_RECORDING_STEP, doRecordingStep);
    }

    public String getDefaultNonLeafToleranceUnparsed() {
        return getUnparsed(DEF_NON_LEAF_TOL);
    }

    public void setDefaultNonLeafToleranceUnparsed(String defNonLeafTol) {
        putUnparsed(DEF_NON_LEAF_TOL, defNonLeafTol);
    }

    public String getDefaultLeafToleranceUnparsed() {
        return getUnparsed(DEF_LEAF_TOL);
    }

    public void setDefaultLeafToleranceUnparsed(String defLeafTol) {
        putUnparsed(DEF_LEAF_TOL, defLeafTol);
    }

    public String getFromVrsUnparsed() {
        return getUnparsed(FROM_VRS);
    }

    public void setFromVrsUnparsed(String fromVrs) {
        putUnparsed(FROM_VRS, fromVrs);
    }

    public String getImportFileUnparsed() {
        return getUnparsed(IMPORT_FILE);
    }

    public void setImportFileUnparsed(String importFile) {
        putUnparsed(IMPORT_FILE, importFile);
    }

    // Parsed getters

    public String getServiceImageFileParsed(TestExec exec) {
        return getParsed(SERVICE_IMAGE_FILE, exec);
    }

    public String getModelFileParsed(TestExec exec) {
        return getParsed(MODEL_FILE, exec);
    }

    public boolean getAsObjectParsed(TestExec exec) {
        return getParsedBoolean(AS_OBJECT, exec);
    }

    public boolean getDoRecordingStepParsed(TestExec exec) {
        // Unlike asObject and fromVrs, this passes an explicit true fallback to the boolean parse.
        return getParsedBoolean(DO_RECORDING_STEP, true, exec);
    }

    public NavigationTolerance getDefaultNonLeafToleranceParsed(TestExec exec) {
        final String tol = getParsed(DEF_NON_LEAF_TOL, exec);
        // valueOf throws IllegalArgumentException if the resolved text does not name a
        // NavigationTolerance constant exactly.
        return NavigationTolerance.valueOf(tol);
    }

    public NavigationTolerance getDefaultLeafToleranceParsed(TestExec exec) {
        final String tol = getParsed(DEF_LEAF_TOL, exec);
        return NavigationTolerance.valueOf(tol);
    }

    public boolean getFromVrsParsed(TestExec exec) {
        return getParsedBoolean(FROM_VRS, exec);
    }

    public String getImportFileParsed(TestExec exec) {
        return getParsed(IMPORT_FILE, exec);
    }
}

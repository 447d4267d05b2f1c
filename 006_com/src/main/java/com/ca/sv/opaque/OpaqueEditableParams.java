/*
 * Holds one set of settings for clustering and message profiling, with field defaults and a
 * factory for a variant with clustering turned off. The string constants name each setting, and
 * the Profile enum maps each profile to a lowercase text value. The class is Serializable, but an
 * instance is never handed back from a stream as itself. On deserialization, readResolve copies
 * each of its thirteen fields, as text, into an ODPTransportProtocolConfiguration. That object is
 * returned in its place.
 */
package com.ca.sv.opaque;

import com.obvelor.lisa.annotations.NonNls;

import java.io.ObjectStreamException;
import java.io.Serializable;

@Deprecated
public class OpaqueEditableParams implements Serializable {

    /**
     * Starts from a new instance, so only clustering (false) and the cluster count (0) differ from
     * the field defaults. Every other setting keeps its initializer value, for example the FIXED
     * profile and a magic string minimum length of 4.
     */
    public static OpaqueEditableParams getNonClusteringParams() {
        final OpaqueEditableParams params = new OpaqueEditableParams();

        params.setClustering(false);
        params.setNumberOfClusters(0);

        return params;
    }

    /**
     * Also the initial value of clusterDistanceMethod. readResolve passes it to the ODP
     * configuration unchanged.
     */
    public static final String DEFAULT_CLUSTER_DISTANCE_METHOD = "Request Matching";

    /**
     * Each constant stores one of the PROFILE_* strings. That stored value, not the enum name, is
     * what readResolve writes out. Referring to constants declared further down is legal because
     * they are compile-time constant Strings.
     */
    public static enum Profile {
        BINARY(PROFILE_BINARY),
        FIXED (PROFILE_FIXED),
        TEXT  (PROFILE_TEXTUAL),
        CUSTOM(PROFILE_CUSTOM);

        private final String value;

        Profile(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Scans the constants in declaration order and compares the stored value case-sensitively.
         * For example, "textual" returns TEXT, while "TEXT", "Text" or null match nothing and
         * return null.
         */
        public static Profile getProfile(final String profile) {

            for (final Profile p : Profile.values()) {
                if (p.getValue().equals(profile)) {
                    return p;
                }
            }

            return null;
        }
    }

    public static final String PROFILE_BINARY = "binary";
    public static final String PROFILE_FIXED = "fixed";
    public static final String PROFILE_TEXTUAL = "textual";
    public static final String PROFILE_CUSTOM = "custom";

    @NonNls
    public static final String NUMBER_OF_CLUSTERS = "numberOfClusters";
    @NonNls
    public static final String CLUSTER_DISTANCE_METHOD = "clusterDistanceMethod";
    @NonNls
    public static final String SCALING_LEVEL = "scalingLevel";
    @NonNls
    public static final String USE_FIXED_WIDTH = "useFixedWidth";
    @NonNls
    public static final String IS_BINARY_TRANSACTIONS = "isBinaryTransactions";
    @NonNls
    public static final String USE_MAGIC_STRINGS = "useMagicStrings";
    @NonNls
    public static final String PROFILE_SELECTION = "profileSelection";
    @NonNls
    public static final String MAGIC_STRING_DELIMITER = "magicStringDelimiter";
    @NonNls
    public static final String MAGIC_STRING_MINIMUM_LENGTH = "magicStringMinLength";
    @NonNls
    public static final String MAGIC_STRING_PADDING_CHARACTER = "magicStringPaddingChar";
    @NonNls
    public static final String SELECTED_CHARSET = "selectedCharset";
    @NonNls
    public static final String IS_CLUSTERING = "isClustering";
    @NonNls
    public static final String IS_MATCH_ON_SPECIFIC_TRANSACTIONS = "matchOnSpecificTransactions";

    /**
     * Field initializers are the defaults for both the public constructor and
     * getNonClusteringParams: clustering on with 10 clusters, scaling level 10, fixed width,
     * binary transactions and magic strings on.
     */
    private boolean clustering = true;
    private int numberOfClusters = 10;
    private String clusterDistanceMethod = DEFAULT_CLUSTER_DISTANCE_METHOD;
    private int scalingLevel = 10;
    /**
     * Must be non-null by the time readResolve runs, because it calls getValue() on this field.
     * The setter does not check for null.
     */
    private Profile profileSelection = Profile.FIXED;
    private boolean useFixedWidth = true;
    private boolean isBinaryTransactions = true;
    private boolean useMagicStrings = true;
    /**
     * The delimiter, padding character and charset default to empty strings, and readResolve
     * copies them as they are.
     */
    private String magicStringDelimiter = "";
    private int magicStringMinLength = 4;
    private String magicStringPaddingChar = "";
    private boolean matchOnSpecificTransactions = false;
    private String selectedCharset = "";

    public boolean isClustering() {
        return clustering;
    }

    public void setClustering(boolean clustering) {
        this.clustering = clustering;
    }

    public int getNumberOfClusters() {
        return numberOfClusters;
    }

    public void setNumberOfClusters(int numberOfClusters) {
        this.numberOfClusters = numberOfClusters;
    }

    public String getClusterDistanceMethod() {
        return clusterDistanceMethod;
    }

    public void setClusterDistanceMethod(String clusterDistanceMethod) {
        this.clusterDistanceMethod = clusterDistanceMethod;
    }

    public int getScalingLevel() {
        return scalingLevel;
    }

    public void setScalingLevel(int scalingLevel) {
        this.scalingLevel = scalingLevel;
    }

    public Profile getProfileSelection() {
        return profileSelection;
    }

    public void setProfileSelection(Profile profileSelection) {
        this.profileSelection = profileSelection;
    }

    public boolean isUseFixedWidth() {
        return useFixedWidth;
    }

    public void setUseFixedWidth(boolean useFixedWidth) {
        this.useFixedWidth = useFixedWidth;
    }

    public boolean isBinaryTransactions() {
        return isBinaryTransactions;
    }

    /**
     * The setter carries an "Is" prefix in its name, while the getter is isBinaryTransactions().
     */
    public void setIsBinaryTransactions(boolean isBinaryTransactions) {
        this.isBinaryTransactions = isBinaryTransactions;
    }

    public boolean isUseMagicStrings() {
        return useMagicStrings;
    }

    public void setUseMagicStrings(boolean useMagicStrings) {
        this.useMagicStrings = useMagicStrings;
    }

    public String getMagicStringDelimiter() {
        return magicStringDelimiter;
    }

    public void setMagicStringDelimiter(String magicStringDelimiter) {
        this.magicStringDelimiter = magicStringDelimiter;
    }

    public int getMagicStringMinLength() {
        return magicStringMinLength;
    }

    public void setMagicStringMinLength(int magicStringMinLength) {
        this.magicStringMinLength = magicStringMinLength;
    }

    public String getMagicStringPaddingChar() {
        return magicStringPaddingChar;
    }

    public void setMagicStringPaddingChar(String magicStringPaddingChar) {
        this.magicStringPaddingChar = magicStringPaddingChar;
    }

    public boolean isMatchOnSpecificTransactions() {
        return matchOnSpecificTransactions;
    }

    public void setMatchOnSpecificTransactions(boolean matchOnSpecificTransactions) {
        this.matchOnSpecificTransactions = matchOnSpecificTransactions;
    }

    public String getSelectedCharset() {
        return selectedCharset;
    }

    public void setSelectedCharset(String selectedCharset) {
        this.selectedCharset = selectedCharset;
    }

    @Override
    public String toString() {
        // String settings are wrapped in single quotes. The profile prints by its enum name, for
        // example FIXED, not by its lowercase value.
        return "OpaqueEditableParams{" +
                       "clustering=" + clustering +
                       ", numberOfClusters=" + numberOfClusters +
                       ", clusterDistanceMethod='" + clusterDistanceMethod + '\'' +
                       ", scalingLevel=" + scalingLevel +
                       ", profileSelection=" + profileSelection +
                       ", useFixedWidth=" + useFixedWidth +
                       ", isBinaryTransactions=" + isBinaryTransactions +
                       ", useMagicStrings=" + useMagicStrings +
                       ", magicStringDelimiter='" + magicStringDelimiter + '\'' +
                       ", magicStringMinLength=" + magicStringMinLength +
                       ", magicStringPaddingChar='" + magicStringPaddingChar + '\'' +
                       ", matchOnSpecificTransactions=" + matchOnSpecificTransactions +
                       ", selectedCharset='" + selectedCharset + '\'' +
                       '}';
    }

    // Deserialized legacy params are replaced by an equivalent ODP transport protocol configuration
    private Object readResolve() throws ObjectStreamException {
        // Java serialization substitutes the returned object for this one, so code reading the
        // stream receives an ODPTransportProtocolConfiguration. Each setting is passed to an
        // ...Unparsed setter as text. Booleans and ints are converted with Boolean.toString and
        // Integer.toString, so the default 10 clusters becomes "10" and clustering on becomes
        // "true".
        final ODPTransportProtocolConfiguration odpConfig = new ODPTransportProtocolConfiguration();

        odpConfig.setIsClusteringUnparsed(Boolean.toString(isClustering()));
        odpConfig.setNumberOfClustersUnparsed(Integer.toString(getNumberOfClusters()));
        odpConfig.setClusterDistanceMethodUnparsed(getClusterDistanceMethod());
        odpConfig.setScalingLevelUnparsed(Integer.toString(getScalingLevel()));
        odpConfig.setUseFixedWidthUnparsed(Boolean.toString(isUseFixedWidth()));
        odpConfig.setIsBinaryTransactionsUnparsed(Boolean.toString(isBinaryTransactions()));
        odpConfig.setUseMagicStringsUnparsed(Boolean.toString(isUseMagicStrings()));
        // Writes the profile's stored value, so the default FIXED becomes "fixed". A null profile
        // throws NullPointerException here, which makes deserialization fail.
        odpConfig.setProfileSelectionUnparsed(getProfileSelection().getValue());
        odpConfig.setMagicStringDelimiterUnparsed(getMagicStringDelimiter());
        odpConfig.setMagicStringMinLengthUnparsed(Integer.toString(getMagicStringMinLength()));
        odpConfig.setMagicStringPaddingCharUnparsed(getMagicStringPaddingChar());
        odpConfig.setSelectedCharsetUnparsed(getSelectedCharset());
        odpConfig.setMatchOnSpecificTransactionsUnparsed(Boolean.toString(isMatchOnSpecificTransactions()));

        return odpConfig;
    }

}

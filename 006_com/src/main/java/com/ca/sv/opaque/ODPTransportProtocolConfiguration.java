package com.ca.sv.opaque;

import com.google.common.collect.ImmutableMap;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.protocol.tcp.TCPTransportProtocolConfiguration;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Map;

/**
 * Configuration class for the ODP Transport Protocol. Has all the different parameter options to configure ODP behavior.
 *
 * This configuration tracks the configured values in a text format. There are convenience methods
 * provided for retrieving parsed values in appropriate data types.
 */
public class ODPTransportProtocolConfiguration extends TCPTransportProtocolConfiguration implements Serializable {

  /**
   * This is also the fallback that OdpProtocolConfig.initConfig uses when the stored distance
   * method is blank.
   */
  public static final String DEFAULT_CLUSTER_DISTANCE_METHOD = "Request Matching";
  public static final String PROFILE_BINARY = "binary";
  public static final String PROFILE_FIXED = "fixed";
  public static final String PROFILE_TEXTUAL = "textual";
  public static final String PROFILE_CUSTOM = "custom";

  /**
   * Enum value to provide constants for each payload profile supported.
   */
  public static enum Profile {
    BINARY(PROFILE_BINARY),
    FIXED(PROFILE_FIXED),
    TEXT(PROFILE_TEXTUAL),
    CUSTOM(PROFILE_CUSTOM);

    private final String value;

    private Profile(final String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    /**
     * Matching is exact and case-sensitive against the stored text, for example "fixed" maps to
     * FIXED but "Fixed" does not. Null or an unknown value returns null, so callers must check for
     * it.
     */
    public static Profile getProfile(final String profile) {
      for (Profile p: Profile.values()) {
        if (p.getValue().equals(profile)) {
          return p;
        }
      }
      return null;
    }
  };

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
   * Every key a getter reads needs an entry here, because the parsed getters assume a value is
   * present. A key left out would make Integer.parseInt fail in getNumberOfClusters,
   * getScalingLevel or getMagicStringMinLength.
   */
  private static final ImmutableMap<String, String> defaults = ImmutableMap.<String, String>builder()
      .put(NUMBER_OF_CLUSTERS, "10")
      .put(CLUSTER_DISTANCE_METHOD, DEFAULT_CLUSTER_DISTANCE_METHOD)
      .put(SCALING_LEVEL, "10")
      .put(USE_FIXED_WIDTH, Boolean.TRUE.toString())
      .put(IS_BINARY_TRANSACTIONS, Boolean.TRUE.toString())
      .put(USE_MAGIC_STRINGS, Boolean.TRUE.toString())
      .put(PROFILE_SELECTION, ODPTransportProtocolConfiguration.Profile.FIXED.getValue())
      .put(MAGIC_STRING_DELIMITER, "")
      .put(MAGIC_STRING_MINIMUM_LENGTH, "4")
      .put(MAGIC_STRING_PADDING_CHARACTER, "")
      .put(SELECTED_CHARSET, "")
      .put(IS_CLUSTERING, Boolean.TRUE.toString())
      .put(IS_MATCH_ON_SPECIFIC_TRANSACTIONS, Boolean.FALSE.toString())
      .build();

  public ODPTransportProtocolConfiguration() {
    super(defaults);
  }

  /**
   * Values in addlDefaults are added after the built-in defaults. ImmutableMap.Builder rejects
   * duplicate keys at build(), so addlDefaults may only add new keys and cannot override a
   * built-in one.
   */
  public ODPTransportProtocolConfiguration(final Map<String, String> addlDefaults) {
    super(
        ImmutableMap.<String, String>builder()
            .putAll(defaults)
            .putAll(addlDefaults)
            .build()
    );
  }

  /**
   * Each reset method restores one key to the value it had when this instance was constructed,
   * which includes any additional defaults passed in.
   */
  public void resetClustering() {
    this.setDefault(IS_CLUSTERING);
  }
  public void resetNumberOfClusters() { this.setDefault(NUMBER_OF_CLUSTERS); }
  public void resetClusterDistanceMethod() {
    this.setDefault(CLUSTER_DISTANCE_METHOD);
  }
  public void resetScalingLevel() {
    this.setDefault(SCALING_LEVEL);
  }
  public void resetProfileSelection() { this.setDefault(PROFILE_SELECTION); }
  public void resetUseFixedWidth() { this.setDefault(USE_FIXED_WIDTH); }
  public void resetIsBinaryTransaction() {
    this.setDefault(IS_BINARY_TRANSACTIONS);
  }
  public void resetUseMagicStrings() { this.setDefault(USE_MAGIC_STRINGS); }
  public void resetMagicStringDelimiter() { this.setDefault(MAGIC_STRING_DELIMITER); }
  public void resetMagicStringMinLength() { this.setDefault(MAGIC_STRING_MINIMUM_LENGTH); }
  public void resetMagicStringPaddingChar() {
    this.setDefault(MAGIC_STRING_PADDING_CHARACTER);
  }
  public void resetMatchOnSpecificTransactions() { this.setDefault(IS_MATCH_ON_SPECIFIC_TRANSACTIONS); }
  public void resetSelectedCharset() { this.setDefault(SELECTED_CHARSET); }

  /**
   * Builds a configuration with clustering turned off and the cluster count set to "0". All other
   * settings keep their defaults.
   */
  public static ODPTransportProtocolConfiguration getNonClusteringParams() {
    final ODPTransportProtocolConfiguration config = new ODPTransportProtocolConfiguration();
    config.setIsClusteringUnparsed("false");
    config.setNumberOfClustersUnparsed("0");
    return config;
  }

  public void setIsClusteringUnparsed(final String isClustering) {
    this.putUnparsed(IS_CLUSTERING, isClustering);
  }

  public String getIsClusteringUnparsed() {
    return this.getUnparsed(IS_CLUSTERING);
  }

  public void setNumberOfClustersUnparsed(final String numberOfClusters) {
    this.putUnparsed(NUMBER_OF_CLUSTERS, numberOfClusters);
  }

  public String getNumberOfClustersUnparsed() {
    return this.getUnparsed(NUMBER_OF_CLUSTERS);
  }

  public void setClusterDistanceMethodUnparsed(final String distanceMethod) {
    this.putUnparsed(CLUSTER_DISTANCE_METHOD, distanceMethod);
  }

  public String getClusterDistanceMethodUnparsed() {
    return this.getUnparsed(CLUSTER_DISTANCE_METHOD);
  }

  public void setScalingLevelUnparsed(final String scalingLevel) {
    this.putUnparsed(SCALING_LEVEL, scalingLevel);
  }

  public String getScalingLevelUnparsed() {
    return this.getUnparsed(SCALING_LEVEL);
  }

  public void setProfileSelectionUnparsed(final String profile) {
    this.putUnparsed(PROFILE_SELECTION, profile);
  }

  public String getProfileSelectionUnparsed() {
    return this.getUnparsed(PROFILE_SELECTION);
  }

  public void setUseFixedWidthUnparsed(final String fixedWidth) {
    this.putUnparsed(USE_FIXED_WIDTH, fixedWidth);
  }

  public String getUseFixedWidthUnparsed() {
    return this.getUnparsed(USE_FIXED_WIDTH);
  }

  public void setIsBinaryTransactionsUnparsed(final String isBinaryTransactions) {
    this.putUnparsed(IS_BINARY_TRANSACTIONS, isBinaryTransactions);
  }

  public String getIsBinaryTransactionsUnparsed() {
    return this.getUnparsed(IS_BINARY_TRANSACTIONS);
  }

  public void setUseMagicStringsUnparsed(final String useMagicStrings) {
    this.putUnparsed(USE_MAGIC_STRINGS, useMagicStrings);
  }

  public String getUseMagicStringsUnparsed() {
    return this.getUnparsed(USE_MAGIC_STRINGS);
  }

  public void setMagicStringDelimiterUnparsed(final String magicStringDelimiter) {
    this.putUnparsed(MAGIC_STRING_DELIMITER, magicStringDelimiter);
  }

  public String getMagicStringDelimiterUnparsed() {
    return this.getUnparsed(MAGIC_STRING_DELIMITER);
  }

  public void setMagicStringMinLengthUnparsed(final String magicStringMinLength) {
    this.putUnparsed(MAGIC_STRING_MINIMUM_LENGTH, magicStringMinLength);
  }

  public String getMagicStringMinLengthUnparsed() {
    return this.getUnparsed(MAGIC_STRING_MINIMUM_LENGTH);
  }

  public void setMagicStringPaddingCharUnparsed(final String magicStringPaddingChar) {
    this.putUnparsed(MAGIC_STRING_PADDING_CHARACTER, magicStringPaddingChar);
  }

  public String getMagicStringPaddingCharUnparsed() {
    return this.getUnparsed(MAGIC_STRING_PADDING_CHARACTER);
  }

  public void setMatchOnSpecificTransactionsUnparsed(final String matchOnSpecificTransactions) {
    this.putUnparsed(IS_MATCH_ON_SPECIFIC_TRANSACTIONS, matchOnSpecificTransactions);
  }

  public String getMatchOnSpecificTransactionsUnparsed() {
    return this.getUnparsed(IS_MATCH_ON_SPECIFIC_TRANSACTIONS);
  }

  public void setSelectedCharsetUnparsed(final String selectedCharset) {
    this.putUnparsed(SELECTED_CHARSET, selectedCharset);
  }

  public String getSelectedCharsetUnparsed() {
    return this.getUnparsed(SELECTED_CHARSET);
  }


  /**
   * @return a boolean value indicating whether clustering was enabled. Returns true by default.
   */
  public boolean getIsClustering() {
    // Boolean.valueOf treats any text other than a case-insensitive "true", including null, as
    // false.
    return Boolean.valueOf(getUnparsed(IS_CLUSTERING));
  }

  /**
   * @return the number of clusters configured to generate. Returns 10 by default.
   */
  public int getNumberOfClusters() {
    // Throws NumberFormatException if the stored text is not a whole number, for example "ten" or
    // "".
    return Integer.parseInt(getUnparsed(NUMBER_OF_CLUSTERS));
  }

  /**
   * @return Algorithm to use for cluster distance. Returns "Request Matching" by default.
   */
  public String getClusterDistanceMethod() {
    return getUnparsed(CLUSTER_DISTANCE_METHOD);
  }

  /**
   * @return the Opaque scaling level. Returns 10 by default.
   */
  public int getScalingLevel() {
    return Integer.parseInt(getUnparsed(SCALING_LEVEL));
  }

  /**
   * @return The selected data Profile, or null if the stored value matches none. Returns Fixed by default.
   */
  public Profile getProfileSelection() {
    return Profile.getProfile(getUnparsed(PROFILE_SELECTION));
  }

  /**
   * @return boolean value indicating whether fixed widths are used. Returns true by default.
   */
  public boolean getUseFixedWidth() {
    return Boolean.valueOf(getUnparsed(USE_FIXED_WIDTH));
  }

  /**
   * @return boolean value indicating whether the transactions are binary. Returns true by default.
   */
  public boolean getIsBinaryTransactions() {
    return Boolean.valueOf(getUnparsed(IS_BINARY_TRANSACTIONS));
  }

  /**
   * @return boolean value indicating whether magic strings are used. Returns true by default.
   */
  public boolean getUseMagicStrings() {
    return Boolean.valueOf(getUnparsed(USE_MAGIC_STRINGS));
  }

  /**
   * @return the string configured to be used as a delimiter in magic string formation. Empty string by default.
   */
  public String getMagicStringDelimiter() {
    return getUnparsed(MAGIC_STRING_DELIMITER);
  }

  /**
   * @return the configured minimum length for magic string formation. Returns 4 by default.
   */
  public int getMagicStringMinLength() {
    return Integer.parseInt(getUnparsed(MAGIC_STRING_MINIMUM_LENGTH));
  }

  /**
   * @return the string configured to be used as padding in magic string formation. Empty string by default.
   */
  public String getMagicStringPaddingChar() {
    return getUnparsed(MAGIC_STRING_PADDING_CHARACTER);
  }

  /**
   * @return boolean value indicating whether to match on specific transactions. Returns false by default.
   */
  public boolean getMatchOnSpecificTransactions() {
    return Boolean.valueOf(getUnparsed(IS_MATCH_ON_SPECIFIC_TRANSACTIONS));
  }

  /**
   * @return the selected charset. Empty string by default.
   */
  public String getSelectedCharset() {
    return getUnparsed(SELECTED_CHARSET);
  }

  // Serialization helper -- serializes an OpaqueEditableParams in place of this object
  private Object writeReplace() throws ObjectStreamException {
    // writeReplace parses the stored text eagerly, so a non-numeric cluster count, scaling level
    // or minimum length throws NumberFormatException while the object is being serialized.
    final OpaqueEditableParams opaqueParams = new OpaqueEditableParams();
    opaqueParams.setClustering(Boolean.valueOf(getIsClusteringUnparsed()));
    opaqueParams.setNumberOfClusters(Integer.parseInt(getNumberOfClustersUnparsed()));
    opaqueParams.setClusterDistanceMethod(getClusterDistanceMethodUnparsed());
    opaqueParams.setScalingLevel(Integer.parseInt(getScalingLevelUnparsed()));
    opaqueParams.setUseFixedWidth(Boolean.valueOf(getUseFixedWidthUnparsed()));
    opaqueParams.setIsBinaryTransactions(Boolean.valueOf(getIsBinaryTransactionsUnparsed()));
    opaqueParams.setUseMagicStrings(Boolean.valueOf(getUseMagicStringsUnparsed()));
    // The profile is looked up by its stored text in OpaqueEditableParams.Profile, not in this
    // class's Profile enum, so both enums must use the same strings for the selection to survive
    // serialization.
    opaqueParams.setProfileSelection(OpaqueEditableParams.Profile.getProfile(getProfileSelectionUnparsed()));
    opaqueParams.setMagicStringDelimiter(getMagicStringDelimiterUnparsed());
    opaqueParams.setMagicStringMinLength(Integer.parseInt(getMagicStringMinLengthUnparsed()));
    opaqueParams.setMagicStringPaddingChar(getMagicStringPaddingCharUnparsed());
    opaqueParams.setSelectedCharset(getSelectedCharsetUnparsed());
    opaqueParams.setMatchOnSpecificTransactions(Boolean.valueOf(getMatchOnSpecificTransactionsUnparsed()));
    return opaqueParams;
  }
}

/*
 * Keeps the ODP settings inside the TCP protocol's JSON configuration. getConfigProperties adds
 * each setting of the held ODPTransportProtocolConfiguration after the parent's properties, as a
 * typed JSON value, along with two saved-state flags. initConfig reads them back into that same
 * object after the parent's own initialisation. Settings are held as text in the configuration
 * object but as booleans, numbers and strings in JSON, so a round trip turns, for example, 10 into
 * "10". A key missing from the JSON leaves the current value in place, which for a new instance is
 * the default.
 */
package com.ca.sv.opaque;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolConfig;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration class for the ODP protocol. Uses the ODPTransportProtocolConfiguration for the
 * ODP-specific settings and stores them in the JSON configuration properties.
 */
public class OdpProtocolConfig extends TCPProtocolConfig {

  /**
   * The unique id of the protocol.
   */
  @NonNls
  public static final String PROTOCOL_NAME = "ODP";

  /**
   * The version of the protocol.
   */
  @NonNls
  public static final String PROTOCOL_VERSION = "1.0";

  /**
   * Both flag keys are written by getConfigProperties and read by initConfig. If an older JSON
   * lacks a key, that flag keeps its current value, which starts as false.
   */
  @NonNls
  private static final String IS_CLUSTERS_SAVED = "clustersSaved";
  @NonNls
  private static final String IS_PLAYBACK_OPTIONS_SAVED = "playbackOptionsSaved";
  /**
   * Starts with every default. getOdpConfig hands out this same instance, so edits by callers show
   * up in the next getConfigProperties, and setOdpConfig replaces it outright.
   */
  private ODPTransportProtocolConfiguration odpConfig = new ODPTransportProtocolConfiguration();

  private boolean clustersSaved = false;
  private boolean playbackOptionsSaved = false;

  /**
   * The protocol id and version are set after super() returns, so these are the values in effect
   * once construction ends.
   */
  public OdpProtocolConfig() {
    super();
    setProtocolId(PROTOCOL_NAME);
    setProtocolVersion(PROTOCOL_VERSION);
  }

  public ODPTransportProtocolConfiguration getOdpConfig() {
    return odpConfig;
  }

  public void setOdpConfig(final ODPTransportProtocolConfiguration odpConfig) {
    this.odpConfig = odpConfig;
  }

  public boolean isPlaybackOptionsSaved() {
    return playbackOptionsSaved;
  }

  public void setPlaybackOptionsSaved(final boolean playbackOptionsSaved) {
    this.playbackOptionsSaved = playbackOptionsSaved;
  }

  public boolean isClustersSaved() { return clustersSaved; }

  public void setClustersSaved(final boolean clustersSaved) {
    this.clustersSaved = clustersSaved;
  }

  /**
   * The typed getters parse the stored text here. A non-numeric cluster count, scaling level or
   * minimum length makes Integer.parseInt throw NumberFormatException, and initConfig stores those
   * strings without checking them. The stored profile must be one of the four Profile strings,
   * because getValue is called on the lookup result.
   */
  @Override
  protected JSONObject getConfigProperties(final boolean suppressTransient, final String version) throws JSONException {
    final JSONObject json = super.getConfigProperties(suppressTransient, version);

    json.put(ODPTransportProtocolConfiguration.IS_CLUSTERING, odpConfig.getIsClustering())
        .put(ODPTransportProtocolConfiguration.NUMBER_OF_CLUSTERS, odpConfig.getNumberOfClusters())
        .put(ODPTransportProtocolConfiguration.CLUSTER_DISTANCE_METHOD, odpConfig.getClusterDistanceMethod())
        .put(ODPTransportProtocolConfiguration.SCALING_LEVEL, odpConfig.getScalingLevel())
        .put(ODPTransportProtocolConfiguration.PROFILE_SELECTION, odpConfig.getProfileSelection().getValue())
        .put(ODPTransportProtocolConfiguration.USE_FIXED_WIDTH, odpConfig.getUseFixedWidth())
        .put(ODPTransportProtocolConfiguration.IS_BINARY_TRANSACTIONS, odpConfig.getIsBinaryTransactions())
        .put(ODPTransportProtocolConfiguration.USE_MAGIC_STRINGS, odpConfig.getUseMagicStrings())
        .put(ODPTransportProtocolConfiguration.MAGIC_STRING_DELIMITER, odpConfig.getMagicStringDelimiter())
        .put(ODPTransportProtocolConfiguration.MAGIC_STRING_MINIMUM_LENGTH, odpConfig.getMagicStringMinLength())
        .put(ODPTransportProtocolConfiguration.MAGIC_STRING_PADDING_CHARACTER, odpConfig.getMagicStringPaddingChar())
        .put(ODPTransportProtocolConfiguration.SELECTED_CHARSET, odpConfig.getSelectedCharset())
        .put(ODPTransportProtocolConfiguration.IS_MATCH_ON_SPECIFIC_TRANSACTIONS, odpConfig.getMatchOnSpecificTransactions())
        .put(IS_CLUSTERS_SAVED, isClustersSaved())
        .put(IS_PLAYBACK_OPTIONS_SAVED, isPlaybackOptionsSaved());
    return json;
  }

  @Override
  protected void initConfig(final JSONObject json, final VSRecordingDetails details) throws JSONException {
    super.initConfig(json, details);

    // optString turns the boolean written by getConfigProperties back into text, so true becomes
    // "true", which Boolean.valueOf parses again later.
    if (json.has(ODPTransportProtocolConfiguration.IS_CLUSTERING)) {
      odpConfig.setIsClusteringUnparsed(json.optString(ODPTransportProtocolConfiguration.IS_CLUSTERING));
    }

    // The integer 10 comes back as "10". The text is not validated here.
    if (json.has(ODPTransportProtocolConfiguration.NUMBER_OF_CLUSTERS)) {
      odpConfig.setNumberOfClustersUnparsed(json.optString(ODPTransportProtocolConfiguration.NUMBER_OF_CLUSTERS));
    }

    // A blank value such as "  " trims to empty and is replaced by "Request Matching". Any other
    // value is stored untrimmed. A Throwable while storing is swallowed, which leaves the previous
    // method in place.
    if (json.has(ODPTransportProtocolConfiguration.CLUSTER_DISTANCE_METHOD)) {
      final String jsonObj = json.optString(ODPTransportProtocolConfiguration.CLUSTER_DISTANCE_METHOD);
      if (jsonObj != null) {
        try {
          if (StringUtils.trimToEmpty(jsonObj).equals("")) {
            odpConfig.setClusterDistanceMethodUnparsed(ODPTransportProtocolConfiguration.DEFAULT_CLUSTER_DISTANCE_METHOD);
          } else {
            odpConfig.setClusterDistanceMethodUnparsed(jsonObj);
          }
        } catch (final Throwable t) {
          // ignore errors in this setting
        }
      }
    }

    if (json.has(ODPTransportProtocolConfiguration.SCALING_LEVEL)) {
      odpConfig.setScalingLevelUnparsed(json.optString(ODPTransportProtocolConfiguration.SCALING_LEVEL));
    }

    // Only the four profile strings are accepted, matched case-sensitively. Each case stores the
    // constant's own text, which equals the input. Any other value, such as "Binary", falls to
    // default and keeps the current profile.
    if (json.has(ODPTransportProtocolConfiguration.PROFILE_SELECTION)) {
      final String jsonObj = json.optString(ODPTransportProtocolConfiguration.PROFILE_SELECTION);
      switch (jsonObj) {
        case ODPTransportProtocolConfiguration.PROFILE_BINARY:
          odpConfig.setProfileSelectionUnparsed(ODPTransportProtocolConfiguration.Profile.getProfile(ODPTransportProtocolConfiguration.PROFILE_BINARY).getValue());
          break;
        case ODPTransportProtocolConfiguration.PROFILE_FIXED:
          odpConfig.setProfileSelectionUnparsed(ODPTransportProtocolConfiguration.Profile.getProfile(ODPTransportProtocolConfiguration.PROFILE_FIXED).getValue());
          break;
        case ODPTransportProtocolConfiguration.PROFILE_TEXTUAL:
          odpConfig.setProfileSelectionUnparsed(ODPTransportProtocolConfiguration.Profile.getProfile(ODPTransportProtocolConfiguration.PROFILE_TEXTUAL).getValue());
          break;
        case ODPTransportProtocolConfiguration.PROFILE_CUSTOM:
          odpConfig.setProfileSelectionUnparsed(ODPTransportProtocolConfiguration.Profile.getProfile(ODPTransportProtocolConfiguration.PROFILE_CUSTOM).getValue());
          break;
        default:
          break;
      }
    }

    if (json.has(ODPTransportProtocolConfiguration.USE_FIXED_WIDTH)) {
      odpConfig.setUseFixedWidthUnparsed(json.optString(ODPTransportProtocolConfiguration.USE_FIXED_WIDTH));
    }

    if (json.has(ODPTransportProtocolConfiguration.IS_BINARY_TRANSACTIONS)) {
      odpConfig.setIsBinaryTransactionsUnparsed(json.optString(ODPTransportProtocolConfiguration.IS_BINARY_TRANSACTIONS));
    }

    if (json.has(ODPTransportProtocolConfiguration.USE_MAGIC_STRINGS)) {
      odpConfig.setUseMagicStringsUnparsed(json.optString(ODPTransportProtocolConfiguration.USE_MAGIC_STRINGS));
    }

    // A whitespace-only delimiter collapses to the empty string, so " " is stored as "". A
    // non-blank value is stored as given, surrounding spaces included.
    if (json.has(ODPTransportProtocolConfiguration.MAGIC_STRING_DELIMITER)) {
      final String jsonObj = json.optString(ODPTransportProtocolConfiguration.MAGIC_STRING_DELIMITER);
      if (jsonObj != null) {
        try {
          if (StringUtils.trimToEmpty(jsonObj).equals("")) {
            odpConfig.setMagicStringDelimiterUnparsed("");
          } else {
            odpConfig.setMagicStringDelimiterUnparsed(jsonObj);
          }
        } catch (final Throwable t) {
          // ignore errors in this setting
        }
      }
    }

    if (json.has(ODPTransportProtocolConfiguration.MAGIC_STRING_MINIMUM_LENGTH)) {
      odpConfig.setMagicStringMinLengthUnparsed(json.optString(ODPTransportProtocolConfiguration.MAGIC_STRING_MINIMUM_LENGTH));
    }

    // Unlike the delimiter and the charset, the padding value is stored exactly as read, so a
    // single space stays " ".
    if (json.has(ODPTransportProtocolConfiguration.MAGIC_STRING_PADDING_CHARACTER)) {
      final String jsonObj = json.optString(ODPTransportProtocolConfiguration.MAGIC_STRING_PADDING_CHARACTER);
      if (jsonObj != null) {
        try {
          odpConfig.setMagicStringPaddingCharUnparsed(jsonObj);
        } catch (final Throwable t) {
          // ignore errors in this setting
        }
      }
    }

    // Follows the same blank-to-empty rule as the delimiter, and empty is also the default
    // charset.
    if (json.has(ODPTransportProtocolConfiguration.SELECTED_CHARSET)) {
      final String jsonObj = json.optString(ODPTransportProtocolConfiguration.SELECTED_CHARSET);
      if (jsonObj != null) {
        try {
          if (StringUtils.trimToEmpty(jsonObj).equals("")) {
            odpConfig.setSelectedCharsetUnparsed("");
          } else {
            odpConfig.setSelectedCharsetUnparsed(jsonObj);
          }
        } catch (final Throwable t) {
          // ignore errors in this setting
        }
      }
    }

    if (json.has(ODPTransportProtocolConfiguration.IS_MATCH_ON_SPECIFIC_TRANSACTIONS)) {
      odpConfig.setMatchOnSpecificTransactionsUnparsed(json.optString(ODPTransportProtocolConfiguration.IS_MATCH_ON_SPECIFIC_TRANSACTIONS));
    }

    // optBoolean yields false when the value cannot be read as a boolean, so a malformed flag
    // clears the setting rather than keeping it.
    if (json.has(IS_CLUSTERS_SAVED)) {
      setClustersSaved(json.optBoolean(IS_CLUSTERS_SAVED));
    }

    if (json.has(IS_PLAYBACK_OPTIONS_SAVED)) {
      setPlaybackOptionsSaved(json.optBoolean(IS_PLAYBACK_OPTIONS_SAVED));
    }
  }

}

/*
 * Rules is a static catalog of runtime settings for the virtual service environment. Nearly every
 * getter reads a named property through Environment, or through System properties for the charset
 * and metrics-sleep settings, on each call. It then converts the text with StrUtil, StrDateUtils
 * or EncodingUtils and falls back to a default constant when the value is absent or unparsable.
 * getPositiveInt and parseDisableableLong hold the shared numeric validation. The class also
 * builds and creates per-service working directories under the application data directory. The
 * recording port bounds and their port sets are computed once by the static initializer and then
 * only read.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.EncodingUtils;
import com.obvelor.util.ProcessUtils;
import com.obvelor.util.StrDateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.network.NetworkUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static and the class holds no instance state, so callers use it as Rules.getX()
 * and see the current property values on each call, except for the recording port fields, which
 * are fixed at class load.
 */
@NonNls
public final class Rules
{
  /**
   * Shared by getPositiveInt and parsePropertyValueAsLong for bad-value warnings. It is declared
   * before the static block, so it is already set when setupRecordingPortRanges runs during class
   * initialization and may log.
   */
  private static final Logger log = LoggerFactory.getLogger(Rules.class);

  private static final Character BROKEN_PIPE                                     = (char) 166;
  private static final char      COMMA                                           = ',';
  private static final char      BACK_SLASH                                      = '\\';
  
  private static final String    MAX_SOCKET_SEND_BUFFER_SIZE_PROPERTY            = "vse.server.socket.buf.size.max.bytes";
  private static final String    SIO_LOGGER_NAME_PROPERTY                        = "com.obvelor.lisa.vse.sio.loggerName";
  private static final String    OLDIO_FOR_TCP_READ_TIMEOUT                      = "lisa.vse.tcp.oldio.read.timeout";
  private static final String    USE_NIO_FOR_TCP                                 = "lisa.vse.tcp.uses.nio";
  private static final String    USE_NIO_FOR_PLAIN_TCP                           = "lisa.vse.plain.tcp.uses.nio";
  private static final String    USE_NIO_FOR_SSL_TCP                             = "lisa.vse.ssl.tcp.uses.nio";
  private static final String    MAX_VISIBLE_RECORDING_TXNS_PROPERTY             = "lisa.vse.recording.txns.max.visible";
  private static final String    VSE_SERVICES_SHUTDOWN_THREAD_COUNT_PROPERTY     = "lisa.vse.shutdown.thread.count";
  private static final String    VSE_METRICS_QUEUE_CAPACITY                      = "lisa.vse.metrics.queue.capacity";
  private static final String    VSE_METRICS_QUEUE_WRITE_THRESHOLD               = "lisa.vse.metrics.queue.write.threshold";
  private static final String    VSE_METRICS_QUEUE_WRITE_SLEEP                   = "lisa.vse.metrics.queue.sleep";
  private static final String    ENSURE_BODY_TYPE_CONSISTENCY                    = "lisa.vse.ensure.body.type.consistency";
  private static final String    DEFAULT_SI_BINARY_EDITOR_CHARSET_PROPERTY       = "lisa.vse.si.binary.editor.charset";
  private static final String    DEFAULT_CHARSET_PROPERTY                        = "lisa.vse.default.charset";
  public static final String     DELIMITER_LIST_PROPERTY                         = "lisa.vse.delimited.delimiter.list";
  
  public static final String     NAMEVALUE_SEPARATOR_LIST_PROPERTY               = "lisa.vse.delimited.namevalue.separator.list";
  public static final String     DELIMITER_COUNT_THRESHOLD                       = "lisa.vse.delimited.delimiter.minimum.threshold";
  public static final String     DELIMITER_MAXCHARS_TOCHECK                      = "lisa.vse.delimited.delimiter.check.maxchars";
  
  public static final String     DELIMITER_MAXPERCENT_TOCHECK                    = "lisa.vse.delimited.delimiter.check.maxpercent";
  public static final String     IMS_CONNECT_INCLUDE_LLZZ_REQUEST                = "lisa.vse.ims.connect.llzz.request";
  public static final String     IMS_CONNECT_INCLUDE_LLZZ_RESPONSE               = "lisa.vse.ims.connect.llzz.response";
  public static final String     MAINFRAME_CICSLINK_MAX_PROGRAMS                 = "lisa.vse.mainframe.cicslink.max.programs";
  public static final String     MAINFRAME_CICSLINK_TIMEOUT                      = "lisa.vse.mainframe.cicslink.timeout";
  public static final String     MAINFRAME_CICSLINK_CODEPAGE                     = "lisa.vse.mainframe.cicslink.codepage";
  public static final String     APPC_MESSAGE_HANDLER_CACHE_SIZE                 = "lisa.vse.appc.messageHandler.cache.size";
  public static final String     APPC_MESSAGE_HANDLER_CACHE_TTL                  = "lisa.vse.appc.messageHandler.cache.timeout.seconds";
  private static final String    HTTP_PROXY_HOST                                 = "lisa.http.webProxy.host";
  private static final String    HTTP_PROXY_PORT                                 = "lisa.http.webProxy.port";
  private static final String    HTTP_PROXY_BYPASS_HOSTS                         = "lisa.http.webProxy.nonProxyHosts";
  private static final String    HTTPS_PROXY_HOST                                = "lisa.http.webProxy.ssl.host";
  private static final String    HTTPS_PROXY_PORT                                = "lisa.http.webProxy.ssl.port";
  private static final String    HTTPS_PROXY_BYPASS_HOSTS                        = "lisa.http.webProxy.ssl.nonProxyHosts";
  private static final String    MIN_DYNAMIC_PORT_PROPERTY                       = "lisa.vseasy.http.min.dynamic.port";
  private static final String    MAX_DYNAMIC_PORT_PROPERTY                       = "lisa.vseasy.http.max.dynamic.port";
  private static final int       minDynamicPortDefault                           = 8000;
  private static final int       maxDynamicPortDefault                           = 65535;
  private static final String    VSE_MATCH_EVENT_BUFFER_SIZE_PROPERTY            = "lisa.vse.match.event.buffer.size";
  private static final String    VSE_REQUEST_EVENT_SET_BUFFER_SIZE_PROPERTY      = "lisa.vse.request.event.set.buffer.size";
  public static final String     HARD_ERROR_TOLERANCE_PROPERTY                   = "lisa.vse.max.hard.errors";
  public static final String     COLLECT_METRICS_PROPERTY                        = "lisa.vse.metrics.collect";
  public static final String     TXN_COUNT_LEVEL_PROPERTY                        = "lisa.vse.metrics.txn.counts.level";
  private static final String    VSE_SI_TXN_LIST_MAX_ARGS                        = "lisa.vse.si.transaction.list.max.visible.args";
  private static final String    VSE_MAX_USER_LIFETIME_SECONDS                   = "vse.max.user.lifetime.seconds";
  private static final String    VSE_CTG_PING_PROPERTY                           = "lisa.vse.ctg.ping.interval";
  public static final String     COPYBOOK_UNKNOWN_PASSTHROUGH                    = "lisa.vse.copybook.unknown.passthrough";
  private static final String    VSE_SI_EDITOR_PREFER_XML                        = "lisa.vse.si.editor.prefer.xml";
  private static final String    VSE_CONVERSATIONAL_BACK_NAVIGATION_ALLOWED      = "lisa.vse.conversational.back.navigation.allowed";
  private static final String    CONTENT_DETECTION_MAX_TRANSACTIONS              = "lisa.vse.content.detectors.default.max.transactions";
  private static final String    REST_DPH_EDITOR_OBSERVED_TRAFFIC_MAX            = "lisa.vse.rest.editor.observedtraffic.max";
  private static final String    REST_DPH_EDITOR_UNMATCHED_TRAFFIC_MAX           = "lisa.vse.rest.editor.unmatchedtraffic.max";
  private static final int       DEFAULT_REST_DPH_EDITOR_OBSERVED_TRAFFIC_MAX    = 100;
  private static final int       DEFAULT_REST_DPH_EDITOR_UNMATCHED_TRAFFIC_MAX   = 100;
  public static final String    REST_PROTOCOL_MAX_CHANGES                       = "lisa.protocol.rest.maxChanges";
  public static final String    REST_PROTOCOL_START_POSITION                    = "lisa.protocol.rest.startPosition";
  public static final String    REST_PROTOCOL_PARAMETER_BASE_NAME               = "lisa.protocol.rest.parameterBaseName";
  public static final String    REST_PROTOCOL_ID_PATTERN                        = "lisa.protocol.rest.idPattern";
  public static final String    SAP_HEADER_TAG                                  = "lisa.sap.header.tag";
  
  private static final String    DEPLOY_DIRECTORY_PROPERTY                       = "lisa.vse.deploy.dir";
  private static final String    DEFAULT_DEPLOY_DIRECTORY                        = "vseDeploy";
  private static final String    DEFAULT_RECORDING_DIRECTORY                     = "vseRecording";
  private static final String    DEFAULT_BUILDER_SESSION_DIRECTORY               = "vsBuilderSessions";
  private static final String    DEFAULT_BUNDLES_DIRECTORY                       = "bundles";
  private static final String    USE_FULL_SERVICE_NAME_PROPERY                   = "lisa.vse.server.dir.full.service.name";
  private static final boolean   DEFAULT_USE_FULL_SERVICE_NAME                   = false;
  private static final int       DEFAULT_REST_PROTOCOL_MAX_CHANGES               = 1;
  private static final int       DEFAULT_REST_PROTOCOL_START_POSITION            = 3;
  private static final String    DEFAULT_REST_PROTOCOL_PARAMETER_BASE_NAME       = "URLPARAM";
  private static final String    DEFAULT_REST_PROTOCOL_ID_PATTERN                = "[a-zA-Z]+[0-9]{5,}[a-zA-Z]*";
  
  public static final String     MAX_OPTIONALQUERYPARAMS                         = "lisa.vse.rest.max.optionalqueryparams";
  
  public static final int        DEFAULT_MAX_OPTIONALQUERYPARAMS                 = 5;
  private static final int       MAX_SOCKET_SEND_BUFFER_SIZE                     = 1024 * 1024;
  private static final int       MAX_VISIBLE_RECORDING_TXNS                      = 100;
  private static final int       VSE_SERVICES_SHUTDOWN_THREAD_COUNT_DEFAULT      = 100;
  private static final int       DEFAULT_METRICS_QUEUE_CAPACITY                  = 1024 * 1024;
  private static final int       DEFAULT_METRICS_QUEUE_WRITE_THRESHOLD           = 512;
  private static final String    DEFAULT_METRICS_QUEUE_WRITE_SLEEP               = "5000";
  /**
   * This is a fixed-size list from Arrays.asList, and getDelimiters returns this same instance
   * when no property is set. Callers therefore share it, and calling add or remove on it throws
   * UnsupportedOperationException.
   */
  public static final List<Character> DEFAULT_DELIMITER_LIST                  = Arrays.asList(COMMA, ':', ';', '\t', '|',
                                                                                      BROKEN_PIPE);
  /**
   * Also returned directly by getNameValueSeparators when the property is empty. Like the
   * delimiter default, it is a shared fixed-size list.
   */
  public static final List<Character> DEFAULT_NAMEVALUE_SEPARATOR_LIST        = Arrays.asList('=');
  
  public static final int    DEFAULT_DELIMITER_COUNT_THRESHOLD                = 3;
  public static final int    DEFAULT_DELIMITER_MAXCHARS_TOCHECK               = 1000;
  public static final int    DEFAULT_DELIMITER_MAXPERCENT_TOCHECK             = 2;
  public static final boolean DEFAULT_IMS_CONNECT_INCLUDE_LLZZ_REQUEST        = false;
  public static final boolean DEFAULT_IMS_CONNECT_INCLUDE_LLZZ_RESPONSE       = true;
  public static final int    DEFAULT_MAINFRAME_CICSLINK_MAX_PROGRAMS          = 100;
  public static final int    DEFAULT_MAINFRAME_CICSLINK_TIMEOUT               = 15;
  public static final String DEFAULT_MAINFRAME_CICSLINK_CODEPAGE              = "IBM037";
  public static final int    DEFAULT_APPC_MESSAGE_HANDLER_CACHE_SIZE          = 256;
  public static final int    DEFAULT_APPC_MESSAGE_HANDLER_CACHE_TTL           = 60;
  private static final boolean DEFAULT_COLLECTING_METRICS                            = true;
  private static final String HTTP_LIVE_INVOCATION_MAX_TRY_COUNT                    = "lisa.vse.http.live.invocation.max.tries";
  private static final int    HTTP_LIVE_INVOCATION_MAX_TRY_DEFAULT                  = 5;
  /**
   * Stored in lower case. getTransactionCountLevel upper-cases whatever it returns, so the default
   * reaches callers as "SERVICE".
   */
  private static String       DEFAULT_TXN_COUNT_LEVEL                                = "service";
  private static final int    VSE_MATCH_EVENT_BUFFER_SIZE_DEFAULT                    = 100;
  private static final int    VSE_REQUEST_EVENT_SET_BUFFER_SIZE_DEFAULT              = 50;
  public  static final long   HARD_ERROR_TOLERANCE_DEFAULT                           = 3;
  private static final int    VSE_SI_TXN_LIST_MAX_ARGS_DEFAULT                       = 25;
  private static final int    DEFAULT_VSE_MAX_USER_LIFETIME_SECONDS                  = 60*60;
  private static final String DEFAULT_CTG_PING_INTERVAL                              = "1m";
  private static final String CTG_LIVE_INVOCATION_MAX_RETRY_COUNT                    = "lisa.vse.ctg.live.invocation.max.tries";
  private static final int    CTG_LIVE_INVOCATION_MAX_RETRY_DEFAULT                  = 5;
  private static final boolean DEFAULT_COPYBOOK_UNKNOWN_PASSTHROUGH                  = false;
  private static final int    DEFAULT_OLDIO_FOR_TCP_READ_TIMEOUT                     = 500;
  private static final boolean DEFAULT_CONVERSATIONAL_BACK_NAVIGATION_ALLOWED        = false;
  private static final int    CONTENT_DETECTION_MAX_TRANSACTIONS_DEFAULT             = 100;
  
  private static final String LAYER7_COMMAND_LIST_ENTITIES                           = "lisa.vse.layer7.command.listEntities";
  private static final String LAYER7_COMMAND_EXPORT_ENTITY                           = "lisa.vse.layer7.command.exportEntity";
  
  /**
   * Both command defaults are templates with numbered {n} placeholders, not runnable command
   * lines. The getters return them unfilled, whether they come from the default or from a property
   * override.
   */
  private static final String DEFAULT_LAYER7_COMMAND_LIST_ENTITIES                   = "java -Dfile.encoding=UTF-8 -jar \"{0}\" listEntities -h {1} -p {2} -u {3} -x {4} -t service";
  private static final String DEFAULT_LAYER7_COMMAND_EXPORT_ENTITY                   = "java -Dfile.encoding=UTF-8 -jar \"{0}\" exportEntity -h {1} -p {2} -u {3} -x {4} -t service -n \"{5}\" --sourceUrls=yes -o \"{6}\"";

  private static final String DEFAULT_SAP_HEADER_TAG_NAME                            = "EDI_DC40";
  private static final String SOCKET_BIND_BACKLOG                                    = "lisa.serverSocket.bind.backlog";
  
  /**
   * The cleanup interval values are duration strings such as "1h" and "24h".
   * getCleanUpTaskInterval converts them to seconds and getCleanUpInterval converts them to
   * milliseconds.
   */
  private static String DELETE_BUILDERSESSIONS_CLEANUP_TASK_INTERVAL           = "lisa.builderSession.cleanup.task.interval";
  private static String DELETE_BUILDERSESSIONS_CLEANUP_INTERVAL                = "lisa.builderSession.cleanup.interval";
  private static String DEFAULT_DELETE_BUILDERSESSIONS_CLEANUP_TASK_INTERVAL   = "1h";
  private static String DEFAULT_DELETE_BUILDERSESSIONS_CLEANUP_INTERVAL        = "24h";
  
  /**
   * This key and the max key below are the same strings as MIN_DYNAMIC_PORT_PROPERTY and
   * MAX_DYNAMIC_PORT_PROPERTY. The dynamic port getters reread them on every call, but the
   * recording bounds take them only once, in setupRecordingPortRanges.
   */
  public static final String MIN_RECORDING_PORT_PROPERTY                               ="lisa.vseasy.http.min.dynamic.port";
  public static final int    MIN_RECORDING_PORT_DEFAULT                                = 8000;
  public static final String MAX_RECORDING_PORT_PROPERTY                               ="lisa.vseasy.http.max.dynamic.port";
  public static final int    MAX_RECORDING_PORT_DEFAULT                                = 65535;
  
  /**
   * These fields stay null until the static block runs setupRecordingPortRanges. After that they
   * hold the sets computed from the clamped bounds, and the public getters return these same
   * instances.
   */
  private static Set<Integer> RECORDING_VALID_PORT_RANGE                               = null;
  private static Set<Integer> RECORDING_LOWER_EXCLUDE_PORT_RANGE                       = null;
  private static Set<Integer> RECORDING_UPPER_EXCLUDE_PORT_RANGE                       = null;
  
  /**
   * Clamped bounds written by setupRecordingPortRanges. They are zero only before class
   * initialization completes.
   */
  private static int MIN_RECORDING_PORT = 0;
  private static int MAX_RECORDING_PORT = 0;
  
  static {
    // Runs once at class load, after every static field declared above has been initialized in
    // textual order. The recording range therefore reflects the properties visible at that moment.
    setupRecordingPortRanges();
  }


  public static int getCleanUpTaskInterval()
  {
    // Reads the cleanup task interval string, which defaults to "1h", and converts it with
    // StrDateUtils.stringToSeconds. intValue then narrows the result to an int number of seconds.
    return StrDateUtils.stringToSeconds(Environment.getProperty(DELETE_BUILDERSESSIONS_CLEANUP_TASK_INTERVAL, DEFAULT_DELETE_BUILDERSESSIONS_CLEANUP_TASK_INTERVAL)).intValue();
  }
  
  public static long getCleanUpInterval()
  {
    // in milliseconds
    return StrDateUtils.stringToMillis(Environment.getProperty(DELETE_BUILDERSESSIONS_CLEANUP_INTERVAL,  DEFAULT_DELETE_BUILDERSESSIONS_CLEANUP_INTERVAL));
  }
  
  public static boolean isCollectingMetrics()
  {
    // A missing or unparsable value yields DEFAULT_COLLECTING_METRICS, which is true, so metrics
    // are collected unless the property says otherwise.
    return StrUtil.safeBooleanValue(Environment.getProperty(COLLECT_METRICS_PROPERTY), DEFAULT_COLLECTING_METRICS);
  }
  
  public static String getTransactionCountLevel()
  {
    // The value is upper-cased after the fallback, so "service", "Service" and an unset property
    // all return "SERVICE".
    return StrUtil.safeString(Environment.getProperty(TXN_COUNT_LEVEL_PROPERTY), DEFAULT_TXN_COUNT_LEVEL).toUpperCase();
  }
  
  public static int getMaxSocketSendBufferSize()
  {
    return StrUtil.safeIntValue(Environment.getProperty(MAX_SOCKET_SEND_BUFFER_SIZE_PROPERTY), MAX_SOCKET_SEND_BUFFER_SIZE);
  }

  public static String getSIOLoggerName()
  {
    // Returns the raw property with no default, so the result is whatever Environment.getProperty
    // gives for an unset key.
    return Environment.getProperty(SIO_LOGGER_NAME_PROPERTY);
  }
  
  public static boolean isUseNIOForTCP()
  {
    // Acts as the master switch for the plain and SSL variants below and defaults to true.
    return StrUtil.safeBooleanValue(Environment.getProperty(USE_NIO_FOR_TCP), true);
  }
  
  public static boolean isUseNIOForPlain()
  {
    // The plain-TCP property overrides the general one. For example, with the general key set to
    // false and this key unset, the result is false, and setting this key to true makes it true
    // regardless.
    return StrUtil.safeBooleanValue(Environment.getProperty(USE_NIO_FOR_PLAIN_TCP), isUseNIOForTCP());
  }

  public static boolean isUseNIOForSSL()
  {
    // Follows the same cascade as isUseNIOForPlain, but uses the SSL-specific key.
    return StrUtil.safeBooleanValue(Environment.getProperty(USE_NIO_FOR_SSL_TCP), isUseNIOForTCP());
  }
  
  public static int getMaxVisibleRecordingTransactions()
  {
    return StrUtil.safeIntValue(Environment.getProperty(MAX_VISIBLE_RECORDING_TXNS_PROPERTY), MAX_VISIBLE_RECORDING_TXNS);
  }
  
  public static int getVSEServicesShutdownThreadCount()
  {
    return StrUtil.safeIntValue(Environment.getProperty(VSE_SERVICES_SHUTDOWN_THREAD_COUNT_PROPERTY), VSE_SERVICES_SHUTDOWN_THREAD_COUNT_DEFAULT);
  }
  
  public static int getVSEMetricsQueueCapacity()
  {
    return StrUtil.safeIntValue(Environment.getProperty(VSE_METRICS_QUEUE_CAPACITY), DEFAULT_METRICS_QUEUE_CAPACITY);
  }
  
  public static int getVSEMetricsQueueWriteThreshold()
  {
    return StrUtil.safeIntValue(Environment.getProperty(VSE_METRICS_QUEUE_WRITE_THRESHOLD), DEFAULT_METRICS_QUEUE_WRITE_THRESHOLD);
  }
  
  public static long getVSEMetricsQueueWriteSleep()
  {
    // Unlike most getters here, this reads a JVM system property directly instead of going through
    // Environment. The default string "5000" is passed through StrDateUtils.stringToMillis.
    return StrDateUtils.stringToMillis(System.getProperty(VSE_METRICS_QUEUE_WRITE_SLEEP, DEFAULT_METRICS_QUEUE_WRITE_SLEEP));
  }
  
  public static boolean isEnsureBodyTypeConsistency()
  {
    // Defaults to true when the property is missing or not a boolean.
    return StrUtil.safeBooleanValue(Environment.getProperty(ENSURE_BODY_TYPE_CONSISTENCY), true);
  }


  public static Charset getDefaultCharset()
  {
    // The charset name comes from a JVM system property, and EncodingUtils.safeCharsetValue turns
    // it into a Charset, including the case where the property is unset.
    return EncodingUtils.safeCharsetValue(System.getProperty(DEFAULT_CHARSET_PROPERTY));
  }

  public static Charset getSiBinaryEditorCharset() {
    String charset = System.getProperty(DEFAULT_SI_BINARY_EDITOR_CHARSET_PROPERTY);
    // An empty or missing editor charset defers to getDefaultCharset, so the editor follows the
    // general default unless it is set on its own.
    return StrUtil.isEmpty(charset) ? getDefaultCharset() : EncodingUtils.safeCharsetValue(charset);
  }

  public static List<Character> getDelimiters() {
    String delimListStr = Environment.getProperty(DELIMITER_LIST_PROPERTY);
    if(StrUtil.isEmpty(delimListStr)) {
      // An empty property returns the shared default list; otherwise a new list is parsed on each
      // call.
      return DEFAULT_DELIMITER_LIST;
    }
    return getListFromCommaSeparatedChars(delimListStr);
  }
  
  /**
   * Splits a property value into single characters, using commas as separators and a backslash to
   * make the next comma literal. Any other character is added as it appears. For example, "a,b,\,"
   * gives [a, b, ','], and ";|" gives [';', '|'] because separators are optional. The backslash
   * itself is never added.
   */
  private static List<Character> getListFromCommaSeparatedChars(String delimListStr){
    char[] commaSeparatedDelimChars = delimListStr.toCharArray();
    List<Character> delimChars = new ArrayList<Character>();
    boolean isEscaped = false;
    for(char currChar : commaSeparatedDelimChars) {
      // Marks that a following comma should be kept as a delimiter instead of being treated as a
      // separator.
      if(currChar == BACK_SLASH) {
        isEscaped = true;
      }else if(currChar == COMMA) {
        // An unescaped comma falls through without being added, which is what makes it act as a
        // separator.
        if(isEscaped) {
          delimChars.add(Character.valueOf(currChar));
          isEscaped = false;
        }
      }else {
        // Non-comma characters are added whether or not an escape is pending.
        delimChars.add(Character.valueOf(currChar));
      }
    }
    return delimChars;
  }
  
  
  /**
   * Reuses the same comma-separated character syntax as getDelimiters, falling back to the "="
   * default when the property is empty.
   */
  public static List<Character> getNameValueSeparators() {
    String nameValueSeparators = Environment.getProperty(NAMEVALUE_SEPARATOR_LIST_PROPERTY);
    if(StrUtil.isEmpty(nameValueSeparators)) {
      return DEFAULT_NAMEVALUE_SEPARATOR_LIST;
    }
    return getListFromCommaSeparatedChars(nameValueSeparators);
  }
  
  public static int getDelimiterCountThreshold() {
    // Delimiter detection settings read with safeIntValue, so an unparsable value yields the
    // default, 3 here.
    return StrUtil.safeIntValue(Environment.getProperty(DELIMITER_COUNT_THRESHOLD), 
                                        DEFAULT_DELIMITER_COUNT_THRESHOLD);
  }
  
  public static int getMaxCharsToCheck() {
    return StrUtil.safeIntValue(Environment.getProperty(DELIMITER_MAXCHARS_TOCHECK), 
                                        DEFAULT_DELIMITER_MAXCHARS_TOCHECK);
  }
  
  public static int getMaxPercentToCheck() {
    return StrUtil.safeIntValue(Environment.getProperty(DELIMITER_MAXPERCENT_TOCHECK), 
                                         DEFAULT_DELIMITER_MAXPERCENT_TOCHECK);
  }
  
  public static boolean getIMSConnectLLZZRequest()
  {
    // A missing value means the request side excludes the LLZZ prefix by default, while the
    // response side below includes it by default.
    return StrUtil.safeBooleanValue(Environment.getProperty(IMS_CONNECT_INCLUDE_LLZZ_REQUEST), DEFAULT_IMS_CONNECT_INCLUDE_LLZZ_REQUEST);
  }

  public static boolean getIMSConnectLLZZResponse()
  {
    return StrUtil.safeBooleanValue(Environment.getProperty(IMS_CONNECT_INCLUDE_LLZZ_RESPONSE), DEFAULT_IMS_CONNECT_INCLUDE_LLZZ_RESPONSE);
  }
  
  public static int getCICSLinkMaxPrograms()
  {
    return StrUtil.safeIntValue(Environment.getProperty(MAINFRAME_CICSLINK_MAX_PROGRAMS), DEFAULT_MAINFRAME_CICSLINK_MAX_PROGRAMS);
  }
  
  public static int getCICSLinkTimeout()
  {
    return StrUtil.safeIntValue(Environment.getProperty(MAINFRAME_CICSLINK_TIMEOUT), DEFAULT_MAINFRAME_CICSLINK_TIMEOUT);
  }
  
  public static int getOldIOTcpReadTimeout()
  {
    return StrUtil.safeIntValue(Environment.getProperty(OLDIO_FOR_TCP_READ_TIMEOUT), DEFAULT_OLDIO_FOR_TCP_READ_TIMEOUT);
  }

  public static String getCICSLinkCodePage()
  {
    // Returns the code page name as a string; the default is "IBM037" and nothing here checks that
    // it names a supported charset.
    return StrUtil.safeString(Environment.getProperty(MAINFRAME_CICSLINK_CODEPAGE), DEFAULT_MAINFRAME_CICSLINK_CODEPAGE);
  }
  public static int getAppcMessageHandlerCacheSize()
  {
    return StrUtil.safeIntValue(Environment.getProperty(APPC_MESSAGE_HANDLER_CACHE_SIZE), DEFAULT_APPC_MESSAGE_HANDLER_CACHE_SIZE);
  }

  public static int getAppcMessageHandlerCacheTtl()
  {
    return StrUtil.safeIntValue(Environment.getProperty(APPC_MESSAGE_HANDLER_CACHE_TTL), DEFAULT_APPC_MESSAGE_HANDLER_CACHE_TTL);
  }

    public static String getHttpProxyHost() {
        // The proxy getters return StrUtil.safeString of the raw property with no parsing. The
        // port is kept as text, so any numeric check is left to the caller.
        return StrUtil.safeString(Environment.getProperty(HTTP_PROXY_HOST));
    }

    public static String getHttpProxyPort() {
        return StrUtil.safeString(Environment.getProperty(HTTP_PROXY_PORT));
    }

    public static String getHttpProxyBypassHosts() {
        return StrUtil.safeString(Environment.getProperty(HTTP_PROXY_BYPASS_HOSTS));
    }

    public static String getHttpsProxyHost() {
        return StrUtil.safeString(Environment.getProperty(HTTPS_PROXY_HOST));
    }

    public static String getHttpsProxyPort() {
        return StrUtil.safeString(Environment.getProperty(HTTPS_PROXY_PORT));
    }

    public static String getHttpsProxyBypassHosts() {
        return StrUtil.safeString(Environment.getProperty(HTTPS_PROXY_BYPASS_HOSTS));
    }

    public static int getMinDynamicVsPort() {
        // Goes through getPositiveInt, so a negative or non-numeric property logs a warning and
        // yields 8000. A value of 0 is accepted.
        return getPositiveInt(MIN_DYNAMIC_PORT_PROPERTY, minDynamicPortDefault);
    }

    public static int getMaxDynamicVsPort() {
        return getPositiveInt(MAX_DYNAMIC_PORT_PROPERTY, maxDynamicPortDefault);
    }

    public static long getMaxHardErrors()
    {
      // The default is 3, and the "disable", "disabled" and "off" words turn the limit into -1.
      // See parseDisableableLong for the full rules.
      return parseDisableableLong(HARD_ERROR_TOLERANCE_PROPERTY, HARD_ERROR_TOLERANCE_DEFAULT);
    }
    
    public static int getVseMatchEventBufferSize() {
      return getPositiveInt(VSE_MATCH_EVENT_BUFFER_SIZE_PROPERTY, VSE_MATCH_EVENT_BUFFER_SIZE_DEFAULT);
    }

   public static int getVseRequestEventSetBufferSize() {
      return getPositiveInt(VSE_REQUEST_EVENT_SET_BUFFER_SIZE_PROPERTY, VSE_REQUEST_EVENT_SET_BUFFER_SIZE_DEFAULT);
   }
   
   public static int getSiTxnListMaxVisibleArgs() {
     return getPositiveInt(VSE_SI_TXN_LIST_MAX_ARGS, VSE_SI_TXN_LIST_MAX_ARGS_DEFAULT);
   }
   
   public static int getVseMaxUserLifeTimeSeconds() {
     return getPositiveInt(VSE_MAX_USER_LIFETIME_SECONDS, DEFAULT_VSE_MAX_USER_LIFETIME_SECONDS);
   }
   
   public static int getHttpLiveInvocationMaxTryCount(){
     // getPositiveInt accepts 0, so the floor here keeps at least one attempt. A property of "0"
     // returns 1, "7" returns 7, and "-2" falls back to the default of 5.
     int result  = getPositiveInt(HTTP_LIVE_INVOCATION_MAX_TRY_COUNT, HTTP_LIVE_INVOCATION_MAX_TRY_DEFAULT);
     if(result < 1) {
       result = 1;
     }
     return result;
   }
    
   public static long getCTGPingInterval() {
     // The default "1m" and any configured value are converted to milliseconds by
     // StrDateUtils.stringToMillis.
     String value = Environment.getProperty(VSE_CTG_PING_PROPERTY, DEFAULT_CTG_PING_INTERVAL);
     return StrDateUtils.stringToMillis(value);
   }
   
   public static int getCTGLiveInvocationMaxRetryCount(){
     // Uses the same floor of one as the HTTP try count, because getPositiveInt can return 0.
     int result = getPositiveInt(CTG_LIVE_INVOCATION_MAX_RETRY_COUNT, CTG_LIVE_INVOCATION_MAX_RETRY_DEFAULT);
     if(result < 1) {
       result = 1;
     }
     return result;
   }
   public static int getDefaultTransactionLimitForDetection() {
     return getPositiveInt(CONTENT_DETECTION_MAX_TRANSACTIONS, CONTENT_DETECTION_MAX_TRANSACTIONS_DEFAULT);
   }
   
    /**
     * Reads the property on each call and trims it before parsing. An empty or missing value
     * returns the default silently, while a non-number or a negative number logs a warning and
     * returns the default. For example, " 42 " gives 42, "0" gives 0, and "-5" and "abc" both give
     * defaultValue. A value beyond the int range also fails parseInt and takes the default.
     */
    public static int getPositiveInt(String property, int defaultValue) {
         String text = Environment.getProperty( property );
         int result = defaultValue;
         if(!StrUtil.isEmpty(text)) {
           try {
             result = Integer.parseInt( text.trim() );
             if(result < 0) {
               // Throwing here routes negative numbers through the same warning-and-default path
               // as unparsable text.
               throw new NumberFormatException();
             }
           } catch(NumberFormatException nfe) {
             log.warn("The value of the {} property is not a valid number greater than or equal to 0, using the default of {}.", property, defaultValue);
             result = defaultValue;
           }
         }
         return result;
     }
    
    
    public static boolean isSIEditorPrefersXML() {
      return StrUtil.safeBooleanValue(Environment.getProperty(VSE_SI_EDITOR_PREFER_XML), false);
    }

    private static long parseDisableableLong( String propName, long defaultValue )
    {

        // The default is passed in as text, so an unset property takes the normal parse path and
        // yields defaultValue. The trim also makes a whitespace-only value count as empty.
        String text = Environment.getProperty( propName, Long.toString( defaultValue ) );
        text = StrUtil.trimBoth( text );

        if ( StrUtil.isEmpty( text ) ) {
            return defaultValue;
        }

        // "disabled" means to turn off this check with a -1 value
        String[] disables = { "disable", "disabled", "off" };
        // Any of these words returns -1, which is the marker that the check is turned off. A
        // literal "-1" also parses to -1, because negative numbers are not rejected here.
        if ( StrUtil.isStringInStrings( text, disables, false ) ) {
            return -1;
        }

        return parsePropertyValueAsLong( text, propName, defaultValue );
    }

    private static long parsePropertyValueAsLong( String text, String propName, long defaultValue ) {
        try {
            // Example with the hard-error default of 3: "10" returns 10, "ten" logs a warning and
            // returns 3, and "-4" returns -4.
            return Long.parseLong( text );
        } catch ( NumberFormatException nfe ) {
            log.warn( "{} IS SET TO {} WHICH IS NOT A VALID VALUE, USING DEFAULT OF {}.", propName, text, defaultValue );
            return defaultValue;
        }
    }
    
    public static boolean isCopybookUnknownPassthrough() {
      return StrUtil.safeBooleanValue(Environment.getProperty(COPYBOOK_UNKNOWN_PASSTHROUGH), DEFAULT_COPYBOOK_UNKNOWN_PASSTHROUGH);
    }
    
    public static boolean isConversationalBackNavigationAllowed() {
      return StrUtil.safeBooleanValue(Environment.getProperty(VSE_CONVERSATIONAL_BACK_NAVIGATION_ALLOWED), DEFAULT_CONVERSATIONAL_BACK_NAVIGATION_ALLOWED);
    }
    
    public static int getRESTRuleEditorObservedTrafficMaxCount() {
      return StrUtil.safeIntValue(Environment.getProperty(REST_DPH_EDITOR_OBSERVED_TRAFFIC_MAX), DEFAULT_REST_DPH_EDITOR_OBSERVED_TRAFFIC_MAX);
    }
    
    public static int getRESTRuleEditorUnmatchedTrafficMaxCount() {
      return StrUtil.safeIntValue(Environment.getProperty(REST_DPH_EDITOR_UNMATCHED_TRAFFIC_MAX), DEFAULT_REST_DPH_EDITOR_UNMATCHED_TRAFFIC_MAX);
    }

    public static String getRestRuleIdPattern(boolean getDefault) {
      // When getDefault is true, the property is ignored entirely and the built-in pattern is
      // returned. This pattern matches one or more letters, then at least five digits, then
      // optional letters, as in "ab12345" or "X99999z".
      String idPattern = DEFAULT_REST_PROTOCOL_ID_PATTERN;  // start with default;
      if(!getDefault) {
        idPattern = StrUtil.safeString(Environment.getProperty(REST_PROTOCOL_ID_PATTERN), DEFAULT_REST_PROTOCOL_ID_PATTERN);
        // This guards against a property set to an empty string, which safeString may pass
        // through.
        if(idPattern.length() < 1) {
          idPattern = DEFAULT_REST_PROTOCOL_ID_PATTERN;
        }
      }
      return idPattern;
    }
    
    public static int getRestRuleMaxChanges() {
      // A value below 1, such as "0" or "-3", resets to the default of 1, so at least one change
      // is always allowed.
      int maxChanges = StrUtil.safeIntValue(Environment.getProperty(REST_PROTOCOL_MAX_CHANGES), DEFAULT_REST_PROTOCOL_MAX_CHANGES);
      if(maxChanges < 1) {
        maxChanges = DEFAULT_REST_PROTOCOL_MAX_CHANGES;
      }
      return maxChanges;
    }
    
    public static int getRestRuleStartPosition() {
      int startPosition = StrUtil.safeIntValue(Environment.getProperty(REST_PROTOCOL_START_POSITION), DEFAULT_REST_PROTOCOL_START_POSITION);
      // A start position below 1 resets to the default of 3 instead of being clamped to 1.
      if(startPosition < 1) {
        startPosition = DEFAULT_REST_PROTOCOL_START_POSITION;
      }
      return startPosition;
    }
    
    public static String getRestRuleParameterBaseName(boolean getDefault) {
      // Follows the same getDefault switch as getRestRuleIdPattern; an empty configured name falls
      // back to "URLPARAM".
      String baseName = DEFAULT_REST_PROTOCOL_PARAMETER_BASE_NAME;
      if(!getDefault) {
        baseName = StrUtil.safeString(Environment.getProperty(REST_PROTOCOL_PARAMETER_BASE_NAME), DEFAULT_REST_PROTOCOL_PARAMETER_BASE_NAME);
        if(baseName.length() < 1) {
          baseName = DEFAULT_REST_PROTOCOL_PARAMETER_BASE_NAME;
        }
      }
      return baseName;
    }
    
    public static int getMaxOptQueryParams() {
      int max = StrUtil.safeIntValue(Environment.getProperty(MAX_OPTIONALQUERYPARAMS), DEFAULT_MAX_OPTIONALQUERYPARAMS);
      // Unlike the REST rule getters above, a negative value is clamped to 0, which switches off
      // optional query parameters instead of restoring the default of 5.
      if(max < 0) {
        max = 0;
      }
      return max;
    }
    
  public static String getLayer7ListEntitiesCommand() {
    return StrUtil.safeString(Environment.getProperty(LAYER7_COMMAND_LIST_ENTITIES), DEFAULT_LAYER7_COMMAND_LIST_ENTITIES);
  }
  
  public static String getLayer7ExportEntityCommand() {
    return StrUtil.safeString(Environment.getProperty(LAYER7_COMMAND_EXPORT_ENTITY), DEFAULT_LAYER7_COMMAND_EXPORT_ENTITY);
  }
  
   public static String getSapHeaderTagName()
  {
    // Passes the default straight to Environment.getProperty, with no safeString handling.
    return Environment.getProperty(SAP_HEADER_TAG, DEFAULT_SAP_HEADER_TAG_NAME);
  }

  public static int getSocketBindBacklog()
  {
    int backLog = StrUtil.safeIntValue(Environment.getProperty(SOCKET_BIND_BACKLOG), 100);
    // Zero and negative backlogs are replaced by 100, the same value used when the property is
    // missing or unparsable.
    return (backLog <= 0) ? 100 : backLog;
  }

  public static String getVseNameForDirectory(ServiceName vseServiceName) {
    // By default only the service name is used. With the full-name property set to true, the full
    // URL is used instead, so two services that share a name but differ in URL get different
    // directories.
    boolean fullName = StrUtil.safeBooleanValue(Environment.getProperty(USE_FULL_SERVICE_NAME_PROPERY), DEFAULT_USE_FULL_SERVICE_NAME);
    String namePrefix = fullName ? vseServiceName.getFullURL() : vseServiceName.getName();
    // Appends the port and sanitizes the result. For example, name "My Service" on port 8001
    // becomes "My_Service_8001", assuming stripBadFileChars keeps those characters.
    return cleanseDirectoryName(namePrefix + '_' + vseServiceName.getPort());
  }

  public static String getPidNameForDirectory() {
    String pid = ProcessUtils.getPid();
    if (pid != null) {
      return cleanseDirectoryName("local_" + pid);
    }
    // When no process id is available, this constant is returned as is, so every such process
    // shares the same directory name.
    return "local_0";
  }
  
  public static File getVseDeployDirectory(ServiceName vseServiceName) {
    // Only the deploy root name is configurable. The recording and builder session roots below
    // always use their fixed names.
    String dirName = StrUtil.safeString(Environment.getProperty(DEPLOY_DIRECTORY_PROPERTY), DEFAULT_DEPLOY_DIRECTORY);
    String vseDir = getVseNameForDirectory(vseServiceName);
    // Each path segment is created on the way, so the result is an existing directory such as
    // appData/vseDeploy/My_Service_8001.
    return getVseDirectory(Environment.getAppDataDir(), dirName, vseDir);
  }
  
  public static File getVseRecordingDirectory(ServiceName vseServiceName) {
    String vseDir = getVseNameForDirectory(vseServiceName);
    return getVseDirectory(Environment.getAppDataDir(), DEFAULT_RECORDING_DIRECTORY, vseDir);
  }
  
  public static Path getVseBuilderSessionDirectory(ServiceName vseServiceName) {
    // Under the mode reported by Environment.isL2w, sessions are keyed by process id instead of by
    // service, so the vseServiceName argument is not used on that path.
    String vseDir = Environment.isL2w() ? getPidNameForDirectory() : getVseNameForDirectory(vseServiceName);
    return getVseDirectory(Environment.getAppDataDir(), DEFAULT_BUILDER_SESSION_DIRECTORY, vseDir).toPath();
  }

  public static Path getVseBundlesDirectory(ServiceName vseServiceName) {
    // The builder session directory is already created by getVseDirectory, so only the bundles
    // child needs ensureDirectoryExists here.
    Path bundlesDir = getVseBuilderSessionDirectory(vseServiceName).resolve(DEFAULT_BUNDLES_DIRECTORY);
    ensureDirectoryExists(bundlesDir);
    return bundlesDir;
  }

  public static Path getVseBuilderRootDirectory() {
    // Return the root builder sessions directory, (Parent of the Builder session directory)
    return getVseDirectory(Environment.getAppDataDir(), DEFAULT_BUILDER_SESSION_DIRECTORY).toPath();
  }

  public static File getVseRecordersDirectory(ServiceName vseServiceName) {
    // Recorders share the builder session directory; this converts that directory to a File.
    return getVseBuilderSessionDirectory(vseServiceName).toFile();
  }

  /**
   * Walks the segments in order, appending each to the path, canonicalizing it and creating it
   * before moving on. This is why every intermediate directory exists when the next segment is
   * added. An empty dirNames array returns new File(defaultRootDir) unchanged and not created.
   */
  private static File getVseDirectory(String defaultRootDir, String... dirNames)
  {
    File vseDir = new File(defaultRootDir);
    for (int i = 0; i < dirNames.length; i++)
    {
      String dirName = dirNames[i];
        vseDir = new File(vseDir, dirName);
        try
        {
          // Canonicalizing resolves "." and ".." and symbolic links before the directory check, so
          // the created path is the real one. Any failure becomes a RuntimeException with a
          // localized message looked up from ModuleVSE.resources.
          vseDir = vseDir.getCanonicalFile();
        }
        catch (Throwable th)
        {
          throw new RuntimeException(ModuleVSE.resources.get(
                                                                                 "autogen.coordinator.VirtualServiceCatalog.str.3",
                                                                                 new Object[] { vseDir }), th);
        }
        ensureDirectoryExists(vseDir);
    }
    return vseDir;
  }

  public static void ensureDirectoryExists(File directory)
  {
    ensureDirectoryExists(directory.toPath());
  }
  
  public static void ensureDirectoryExists(Path directory) {
    // An existing directory is left alone, which makes repeated calls cheap and idempotent.
    if (!Files.isDirectory(directory)) {
      // A regular file at the path cannot become a directory, so this fails fast with a localized
      // message instead of attempting the create.
      if (Files.exists(directory))
        throw new RuntimeException(ModuleVSE.resources.get(
                                                                               "autogen.coordinator.VirtualServiceCatalog.str.4",
                                                                               new Object[] { directory }));
      try {
        // createDirectories also builds missing parents. Any error, including lack of permission,
        // is wrapped in a RuntimeException that keeps the cause.
        Files.createDirectories(directory);
      } catch (Throwable t) {
        throw new RuntimeException(ModuleVSE.resources.get(
                                                                               "autogen.coordinator.VirtualServiceCatalog.str.5",
                                                                               new Object[] { directory }),
                                                                   t);
      }
    }
  }

  public static String cleanseDirectoryName(String name)
  {
     // Strips characters unfit for file names first, then turns spaces into underscores, so "a b"
     // becomes "a_b".
     return StreamHelp.stripBadFileChars(name).replace(' ', '_');
  }

  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";

  /**
   * Package-private, so it can be run again after the port properties change. Otherwise the static
   * block calls it only once.
   */
  static void setupRecordingPortRanges() {
    
    //Calculate the parameters
    MIN_RECORDING_PORT = getPositiveInt(MIN_RECORDING_PORT_PROPERTY, MIN_RECORDING_PORT_DEFAULT);
    MAX_RECORDING_PORT = getPositiveInt(MAX_RECORDING_PORT_PROPERTY, MAX_RECORDING_PORT_DEFAULT);
    
    //if the max recording range is <= min in some funny way like invalid properties or even disabled check the default
    if(MAX_RECORDING_PORT <= MIN_RECORDING_PORT) {
      MIN_RECORDING_PORT = MIN_RECORDING_PORT_DEFAULT;
      MAX_RECORDING_PORT = MAX_RECORDING_PORT_DEFAULT;
    }
    
    // cap the upper value of the port range at NetworkUtil.MAX_PORT.
    if(MAX_RECORDING_PORT > NetworkUtil.MAX_PORT) {
      MAX_RECORDING_PORT = NetworkUtil.MAX_PORT;
    }
    // raise the lower value of the port range to at least NetworkUtil.MIN_PORT.
    if(MIN_RECORDING_PORT < NetworkUtil.MIN_PORT) {
      MIN_RECORDING_PORT = NetworkUtil.MIN_PORT;
    }
    
    //build the actual ranges from the computed bounds
    RECORDING_LOWER_EXCLUDE_PORT_RANGE = IntStream.range(0, MIN_RECORDING_PORT).boxed().collect(Collectors.toSet());
    // When the maximum already equals NetworkUtil.MAX_PORT, no ports lie above it, so an empty
    // unmodifiable set is stored instead of an empty range.
    if(MAX_RECORDING_PORT + 1 <= NetworkUtil.MAX_PORT) {
      RECORDING_UPPER_EXCLUDE_PORT_RANGE = Collections.unmodifiableSet(IntStream.rangeClosed(MAX_RECORDING_PORT + 1, NetworkUtil.MAX_PORT).boxed().collect(Collectors.toSet()));
    } else {
      RECORDING_UPPER_EXCLUDE_PORT_RANGE = Collections.unmodifiableSet(Collections.emptySet());
    }
    // Both ends are inclusive. With bounds of 8000 and 9000, the set holds 1001 ports.
    RECORDING_VALID_PORT_RANGE = IntStream.rangeClosed(MIN_RECORDING_PORT, MAX_RECORDING_PORT).boxed().collect(Collectors.toSet());
  }
  
  public static Set<Integer> getValidRecordingPortRange() {
    // Returns the stored set itself, not a copy, so the result is null only if called before class
    // initialization finishes.
    return RECORDING_VALID_PORT_RANGE;
  }
  
  public static Set<Integer> getLowerExcludedRecordingPortRange() {
    return RECORDING_LOWER_EXCLUDE_PORT_RANGE;
  }
  
  public static Set<Integer> getUpperExcludedRecordingPortRange() {
    return RECORDING_UPPER_EXCLUDE_PORT_RANGE;
  }

  public static int getMinimumRecordingPort() {
    // Reports the clamped bound computed at class load, which can differ from the current value of
    // the min port property.
    return MIN_RECORDING_PORT;
  }
  
  public static int getMaximumRecordingPort() {
    return MAX_RECORDING_PORT;
  }
}

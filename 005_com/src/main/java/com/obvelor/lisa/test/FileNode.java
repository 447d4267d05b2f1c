/*
 * Test step that loads a file or URL into the last response, and optionally into a state property,
 * either as text in a chosen charset or as raw bytes. Its location may contain state references.
 * initialize reads the location, property key, binary, cache, charset and on-fail settings from
 * XML, and writeSubXML writes them back. execute resolves the location, times loadFile and raises
 * target, request, timing and response events. With caching on, loadFile goes through a static
 * contents cache shared by every FileNode, bounded by megabytes and idle minutes from system
 * properties, while a second static cache remembers why entries were evicted so a later miss can
 * warn.
 */
package com.obvelor.lisa.test;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.cache.Weigher;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Step(nameKey = "com.obvelor.lisa.test.FileNode.name", descriptionKey = "com.obvelor.lisa.test.FileNode.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = {
  "JCAPS", "Oracle", "Sonic", "TIBCO", "bea", "externalNodes", "webMethods" }, controller = "com.obvelor.lisa.editor.FileNodeController", editor = "com.obvelor.lisa.editor.FileNodeEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.file", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.file.lg")
public class FileNode extends TestNode implements StepWithErrorHandler {
  @NonNls
  public static final String LOCATION = "Loc";

  @NonNls
  public static final String CHARSET_TAG = "charset";

  @NonNls
  public static final String PROPKEY = "PropKey";
  public static final String KEY_BINARY = "binary";
  public static final String KEY_CACHE = "cache";

  // Kept as the unresolved template; genActualLoc resolves a copy, so state references survive
  // repeated executions.
  protected StringBuffer baseLoc; // file location ... can contain state
                                  // variables
  protected String propKey;
  protected String tcLocationPath;
  // When true the content is loaded as byte[], otherwise as a String decoded with charset.
  protected boolean binary = false;
  // Turns on the shared static contents cache in loadFile, keyed by the resolved location.
  protected boolean cache = false;
  protected Charset charset = StreamHelp.DEFAULT_CHARSET;

  @NonNls
  public static final String ON_FAIL_PARAM = "onFail";

  private String onError;
  private static final Log logger =
      LogFactory.getLog(FileNode.class);
  // concurrency level of the file contents cache, default to 1
  public static int StaticCacheConcurrencyLevel = 1;
  public static final String PropMaxSize = "FileNode.cache.max.size.mb";
  public static final String PropDuration = "FileNode.cache.duration.mins";

  /**
   * Gets default cache size and duration from system properties
   */
  public static long CacheSize =
      StrUtil.safeLongValue(System.getProperty(PropMaxSize), 20);
  // Idle minutes, with 30 as the fallback; both caches use it for expireAfterAccess.
  public static long CacheDuration =
      StrUtil.safeLongValue(System.getProperty(PropDuration), 30);

  // Records, per location, why an entry left fileContentsCache (SIZE or COLLECTED) so loadFile can
  // warn on the next miss; it holds at most 100000 keys.
  private static Cache<String, RemovalCause> fnEvictedCache =
      CacheBuilder.newBuilder().maximumSize(100000)
          .expireAfterAccess(CacheDuration, TimeUnit.MINUTES).build();

  // Soft values let the garbage collector drop contents under memory pressure. Weight is the byte
  // count from getNumOfBytes, so the default limit is 20 * 1024 * 1024 = 20971520 bytes.
  private static Cache<String, Object> fileContentsCache =
      CacheBuilder.newBuilder().softValues()
          .concurrencyLevel(StaticCacheConcurrencyLevel)
          .maximumWeight(CacheSize * 1024 * 1024)
          .weigher(new Weigher<String, Object>() {
            public int weigh(String key, Object value) {
              return getNumOfBytes(value);
            }
          }).removalListener(new RemovalListener<String, Object>() {
            public void onRemoval(
                RemovalNotification<String, Object> notification) {
              // Size and collection evictions are remembered for loadFile's warnings, and expiry
              // clears that record; any other removal cause does nothing here.
              if (notification.getCause() == RemovalCause.SIZE) {
                fnEvictedCache.put(notification.getKey(), RemovalCause.SIZE);
                logger.warn("The entry " + notification.getKey()
                    + " was evicted from cache due to size constraint.");

              } else if (notification.getCause() == RemovalCause.COLLECTED) {
                fnEvictedCache.put(notification.getKey(), RemovalCause.COLLECTED);
                logger.warn("The entry " + notification.getKey()
                    + " was removed automatically from cache because its"
                    + " key or value was garbage-collected.");
              } else if (notification.getCause() == RemovalCause.EXPIRED) {
                // no need to save it to fnEvictedCache because the very fact
                // that it be expired already implies it not used/participating
                // in action
                // so nothing to warn about
                // but we do need to remove it from fnEvictedCache
                fnEvictedCache.invalidate(notification.getKey());
                logger.info("The entry " + notification.getKey()
                    + " expiration timestamp has passed.");
              }
            }
          }).expireAfterAccess(CacheDuration, TimeUnit.MINUTES).build();

  // A String is weighed by its UTF-16BE encoding, two bytes per char unit, so "abc" weighs 6. Any
  // other non-null value is treated as byte[], and null weighs 0.
  private static int getNumOfBytes(Object s) {
    int len = 0;
    if (s != null) {
      if (s instanceof String) {
        try {
          len = ((String) s).getBytes("UTF-16BE").length;
        } catch (UnsupportedEncodingException e) {
          logger.error(
              "It seems the UTF-16BE encoding is somehow unsupported which should"
                  + " not happen; let's use default encoding...");
          len = ((String) s).getBytes().length;
        }
      } else {
        len = ((byte[]) s).length;
      }
    }
    return len;
  }

  public static boolean isOverMax(Object s) {
    // Integer division happens before scaling, so CacheSize 20 with concurrency level 3 gives 20 /
    // 3 = 6, that is 6 * 1024 * 1024 = 6291456 bytes.
    return getNumOfBytes(s) > (CacheSize / StaticCacheConcurrencyLevel)
        * 1024 * 1024;
  }

  public String getTypeName() {
    return ModuleLegacy.resources.get("test.filen.typeNameMsg",
        new String[0]);
  }

  public String getLocation() {
    return baseLoc.toString();
  }

  public void setPropKey(String key) {
    this.propKey = key;
  }

  public String getPropKey() {
    return propKey;
  }

  public boolean isBinary() {
    return binary;
  }

  public void setBinary(boolean binary) {
    this.binary = binary;
  }

  public boolean isCache() {
    return cache;
  }

  public void setCache(boolean cache) {
    this.cache = cache;
  }

  public Charset getCharset() {
    return charset;
  }

  public void setCharset(Charset charset) {
    this.charset = charset;
  }

  @Override
  public void execute(TestExec ts) throws TestRunException {
    String actualLoc = "";
    // Without a location the step raises a definition error and returns without touching the last
    // response or calling the on-fail handling.
    if (baseLoc == null) {
      ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR,
          this.name, ModuleLegacy.resources.get("test.filen.noloc", new String[0]));
      return;
    }

    try {
      actualLoc = genActualLoc(ts);
      ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, this.name, actualLoc, false);

      ts.raiseEvent(TestEvent.EVENT_REQUEST, this.name, actualLoc, false);
      // The measured time in milliseconds covers only loadFile, including any cache lookup.
      long s = System.currentTimeMillis();
      Object res = loadFile(actualLoc, ts);
      long exec = System.currentTimeMillis() - s;
      // response time
      ts.raiseEvent(TestEvent.EVENT_EXECTIME,
          this.name, String.valueOf(exec), false, this.quiet);

      // The raw result (String or byte[]) is stored; it is copied into state only when propKey is
      // non-empty.
      ts.setLastResponse(res);
      if (propKey != null && propKey.length() > 0) {
        ts.setStateValue(propKey, res, true);
      }
      // response received
      String o = "";

      if (res instanceof String) {
        o = (String) res;
      } else if (res instanceof byte[]) {
        // Bytes are hex-encoded in lower case for the response event, so {0x0A, 0xFF} becomes
        // "0aff".
        o = new String(Hex.encodeHex((byte[]) res));
      } else if (res != null) {
        o = res.toString();
      }

      ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, this.name, o, false);
    } catch (Exception ex) {
      // Any failure clears the last response and is reported through the onError policy.
      ts.setLastResponse(null);
      raiseNodeFailedEvent(ts, onError,
          name, LisaException.exceptionToString(ModuleCore.resources.get("autogen.test.FileNode.str.3", new String[0]), name, ex.getMessage(), ex, true), null);
    }
  }

  /**
   * Substitutes state properties into the base location.
   */
  private String genActualLoc(TestExec state) {
    // Skips the copy and parse when the template holds no state references.
    if (!TestExec.hasState(baseLoc)) {
      return baseLoc.toString();
    }
    // Works on a copy so baseLoc keeps its references; the capacity is doubled to leave room for
    // expanded values.
    StringBuilder actualB = new StringBuilder(baseLoc.length() * 2);
    actualB.append(baseLoc.toString());
    state.parseInState(actualB);
    return actualB.toString();
  }

  protected Object loadFile(String fn, TestExec ts) throws FileNotFoundException, IOException {
    if (cache) {
      // synchronize on this object will block reads while writing.
      synchronized (this) {
        Object o = fileContentsCache.getIfPresent(fn);
        if (o != null) {
          logger.debug("cache hit");
          return o;
        }
        logger.debug("cache miss");

        // The eviction record is consulted only on a miss, to explain why a previously cached file
        // has to be read again.
        RemovalCause rc = fnEvictedCache.getIfPresent(fn);

        if (rc == RemovalCause.SIZE) {
          String logMsg = new StringBuilder().append("The file ").append(fn)
              .append(" used to exist in cache but was evicted; this could be ")
              .append(
                  "either the total size of all the items being caches is just too large for the cache size (might need to increase the cache size) ")
              .append(
                  "or the file itself may be too large by itself for the cache size")
              .toString();

          logger.warn(logMsg);

          String eventMsg = ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.cache.size.warn.1", new String[]{fn});
          if (ts != null) {
            ts.raiseEvent(TestEvent.EVENT_WARNING, this.name, eventMsg, false);
          }
        } else if (rc == RemovalCause.COLLECTED) {
          String logMsg = new StringBuilder().append("The file ").append(fn)
              .append(
                  " used to exist in cache but was evicted by garbage collector; this could be ")
              .append(
                  "the memory usage (of the simulator) was the limiting factor (memory pressure)")
              .toString();
          logger.warn(logMsg);

          String eventMsg = ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.cache.size.warn.2", new String[]{fn});

          if (ts != null) {
            ts.raiseEvent(TestEvent.EVENT_WARNING, this.name, eventMsg, false);
          }
        }

        // The fetch runs while the lock is held, so other calls through this node wait for it.
        o = fetchFile(fn, binary, charset);

        // Null results are not cached and are fetched again on the next call; a stale eviction
        // record is cleared before the new entry goes in.
        if (o != null) {
          // first remove it fnEvictedCache because the it could
          // be evicted
          // long time ago, now gets brought back to cache
          fnEvictedCache.invalidate(fn);
          // now put it back to cache
          fileContentsCache.put(fn, o);
        }

        return o;
      }
    }
    // Without caching, each call reads the source again.
    return fetchFile(fn, binary, charset);
  }

  public static Object fetchFile(String fn, boolean binary) throws IOException {
    return fetchFile(fn, binary, StreamHelp.DEFAULT_CHARSET);
  }

  // A location is read as a URL only when it starts with "http" and contains "://"; for example
  // "http_data.txt" has no "://" and is read as a file. If building the URL or fetching it throws,
  // the same location is read as a file instead.
  public static Object fetchFile(String fn, boolean binary, Charset charset) throws IOException {
    String f = StrUtil.safeString(fn);
    Object s;
    if (f.startsWith("http") && f.indexOf("://") != -1) {
      try {
        URL url = new URL(f);
        Object s1 = binary ? CommTrans.fetchAURLAsBytes(url) : CommTrans.fetchAURLAsString(url, charset);
        return s1;
      } catch (Exception e) {
        // ok, weird situation - maybe file name starts with http
        // fall back
        logger.debug("Trouble making URL so we will fall back", e);
        // The fallback honours the binary flag and the requested charset, as the plain file path does.
        s = binary ? StreamHelp.readFileAsBytes(fn) : StreamHelp.readFileIntoString(fn, charset);
        return s;
      }
    }

    s = binary ? StreamHelp.readFileAsBytes(fn) : StreamHelp.readFileIntoString(fn, charset);
    return s;
  }

  // A URL body is read fully into memory before guessing; a failing URL falls back to opening the
  // location as a file, as in fetchFile.
  public static String fetchFileEncoding(String fn) throws IOException {
    String f = StrUtil.safeString(fn);
    InputStream in;
    if (f.startsWith("http") && f.indexOf("://") != -1) {
      try {
        URL url = new URL(f);
        byte[] bytes = CommTrans.fetchAURLAsBytes(url);
        in = new ByteArrayInputStream(bytes);
      } catch (Exception e) {
        // ok, weird situation - maybe file name starts with http
        // fall back
        logger.debug("Trouble making URL so we will fall back", e);
        in = StreamHelp.fileOpener(fn);
      }
    } else {
        in = StreamHelp.fileOpener(fn);
    }

    return StreamHelp.guessEncoding(in);
  }

  public String toString() {
    if (isBinary())
      return ModuleCore.resources.get("autogen.test.FileNode.str.1", new String[]{name, type});
    return ModuleCore.resources.get("autogen.test.FileNode.str.0", new String[]{name, type});
  }

  // Reads the location from "Loc", falling back to lowercase "loc", and fails with a definition
  // exception if both are absent. That exception is rethrown unchanged so its message survives,
  // while any other exception is wrapped with a generic build-problem message.
  public void initialize(TestCase test, Element node) throws TestDefException {
    // load my state from XML
    try {
      String s = XMLUtils.findChildGetItsText(node, LOCATION);
      if (s == null) {
        s = XMLUtils.findChildGetItsText(node, "loc");
      }
      if (s == null)
        throw new TestDefException(
            this.name,
            ModuleLegacy.resources.get("test.filen.needloc",
                new String[0]), null);
      this.baseLoc = new StringBuffer(s);

      // optional
      setPropKey(XMLUtils.findChildGetItsText(node, PROPKEY));
      // Binary and cache fall back to false when their elements are absent.
      this.setBinary(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, KEY_BINARY), false));
      String xmlCache = XMLUtils.findChildGetItsText(node, KEY_CACHE);
      this.setCache(StrUtil.safeBooleanValue(xmlCache, false));
      this.setCharset(StreamHelp.getCharset(
          XMLUtils.findChildGetItsText(node, CHARSET_TAG)));

      // remember what test I am in so I can parse state appropriately
      this.tcLocationPath = test.getName();
      onError = XMLUtils.findChildGetItsText(node, ON_FAIL_PARAM);
      // An empty or absent on-fail setting defaults to "abort".
      if (StrUtil.isEmpty(onError))
          setOnError("abort");
    } catch (TestDefException def) {
      throw def;
    } catch (Exception ex) {
      throw new TestDefException(
          this.name,
          ModuleLegacy.resources.get("test.filen.buildprob",
              new String[0]), ex);
    }
  }

  /**
   * Writes the settings in the form {@link #initialize(TestCase, Element)} reads.
   */
  @Override
  public void writeSubXML(java.io.PrintWriter pw) {
    // The unresolved template is written, so state references survive a save.
    XMLUtils.streamTagAndChild(pw, LOCATION, baseLoc == null ? "" : baseLoc.toString());
    if (!StrUtil.isEmpty(propKey)) {
      XMLUtils.streamTagAndChild(pw, PROPKEY, propKey);
    }
    XMLUtils.streamTagAndChild(pw, KEY_BINARY, String.valueOf(binary));
    XMLUtils.streamTagAndChild(pw, KEY_CACHE, String.valueOf(cache));
    // The charset is written only when set and not the very same object as the default.
    if (charset != null && charset != StreamHelp.DEFAULT_CHARSET) {
      XMLUtils.streamTagAndChild(pw, CHARSET_TAG, charset.name());
    }
    // A null onError is written through StrUtil.safeString rather than passed on as null.
    XMLUtils.streamTagAndChild(pw, ON_FAIL_PARAM, StrUtil.safeString(onError));
  }

  @Override
  public String getOnError() {
      return onError;
  }

  @Override
  public void setOnError(String onError) {
      this.onError = onError;
  }
}

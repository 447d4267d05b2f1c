package com.obvelor.lisa.vse.stateful.model;

import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.common.CommonUtils;
import com.obvelor.util.Base64;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.EncodingUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.properties.DescribedProperty;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>
 * Holds an {@link Transaction} or request body.
 */
public class BodyCarrier extends IdObject implements IBodyCarrier, DescribedProperty {

    public static final Charset DEFAULT_CHARSET = Rules.getDefaultCharset();

    static char TOSTRING_TERMINATOR = '}';

    private Transaction transaction; // opposing side of transaction-request 1-1 relationship
    private PLCarrier metaData; // metaData for this carrier
    private boolean binary; // detect if the body is binary
    private byte[] body; // body byte array
    protected Boolean isNewAPISet; // Flag to indicate whether the body has been set with new API

    private static final int CACHE_SIZE = StrUtil.safeIntValue(Environment.getProperty("lisa.vse.body.cache.size"), 10) * 1024 * 1024;
    private static final int CACHE_TIMEOUT = StrUtil.safeIntValue(Environment.getProperty("lisa.vse.body.cache.timeout.seconds"), 60);

    /**
     * Uncompressed bytes are cached per carrier so repeated reads of a compressed body skip the
     * zlib inflate. Weak keys drop an entry once its carrier is unreachable, and weight is counted
     * in bytes against CACHE_SIZE (10 MB by default).
     */
    private static LoadingCache<BodyCarrier, byte[]> cachedUncompressedBody =
            CacheBuilder.newBuilder()
                    .concurrencyLevel(10)
                    .maximumWeight(CACHE_SIZE)
                    .weigher((BodyCarrier key, byte[] value1) -> {
                        if (value1 == null) return 0;
                        return value1.length;
                    })
                    .weakKeys()
                    .expireAfterAccess(CACHE_TIMEOUT, TimeUnit.SECONDS)
                    .build(new CacheLoader<BodyCarrier, byte[]>() {
                        public byte[] load(BodyCarrier bc) {
                            // Assumes the stored body is zlib data; this loader is only reached
                            // through paths guarded by the compress flag.
                            return BinaryUtil.decompressZlib(bc.body);
                        }
                    });

    /**
     * Text cache is weighed in chars, not bytes, so the same CACHE_SIZE limit allows a different
     * memory footprint than the byte cache.
     */
    private static LoadingCache<BodyCarrier, String> cachedUncompressedBodyText =
            CacheBuilder.newBuilder()
                    .concurrencyLevel(10)
                    .maximumWeight(CACHE_SIZE)
                    .weigher((BodyCarrier key, String value1) -> {
                        if (value1 == null) return 0;
                        return value1.length();
                    })
                    .expireAfterAccess(CACHE_TIMEOUT, TimeUnit.SECONDS)
                    .weakKeys()
                    .build(new CacheLoader<BodyCarrier, String>() {
                        @NonNls
                        @Override
                        public String load(BodyCarrier bc) {
                            try {
                                try {
                                    // A body stored by setBodyText while compress was off is plain
                                    // text, so inflating fails and falls through to the raw decode
                                    // below.
                                    return StrUtil.decompressZlib(bc.body, bc.getCharset());
                                } catch (RuntimeException e) {
                                    String uncompressedBody = new String(bc.body, bc.getCharset());
                                    // Raw text is returned only when it does not look binary;
                                    // binary bytes that were never compressed end in a
                                    // RuntimeException instead of garbage text.
                                    if (!CommonUtils.looksBinary(uncompressedBody)) {
                                        // It wasn't a binary body. We will just return it.
                                        // Else this will result in a failure
                                        return uncompressedBody;
                                    }
                                    throw new RuntimeException("Found a non-compressed binary body. Unable to proceed");
                                }
                            } catch (UnsupportedEncodingException ignore) {
                                // should never get here
                            }
                            // Reached only if the charset name is rejected, since the inner catch
                            // either returns or throws.
                            return "Error Nulls should never get here";
                        }
                    });

    private static LoadingCache<BodyCarrier, ParameterList> cachedUncompressedMetaData = null;
    private static final boolean cacheUncompressedMetaData = StrUtil.safeBooleanValue(Environment.getProperty("lisa.vse.body.cacheMetaData"), false);

    static {
        // The metadata cache exists only when lisa.vse.body.cacheMetaData is true; every use below
        // checks cacheUncompressedMetaData first, because otherwise this field is null.
        cachedUncompressedMetaData = cacheUncompressedMetaData
                ? CacheBuilder.newBuilder()
                        .concurrencyLevel(10)
                        .maximumWeight(CACHE_SIZE)
                        .weigher((BodyCarrier key, ParameterList value1) -> {
                            if (value1 == null) return 0;
                            int result = 0;
                            // Weight is the total length of the parameter values; names are not
                            // counted.
                            for (String s : value1.getValueArray()) result += s.length();
                            return result;
                        })
                        .expireAfterAccess(CACHE_TIMEOUT, TimeUnit.SECONDS)
                        .weakKeys()
                        .build(new CacheLoader<BodyCarrier, ParameterList>() {
                            public ParameterList load(BodyCarrier bc) {
                                ParameterList pl = bc.metaData.getParameterList();
                                return pl == null ? new ParameterList() : pl;
                            }
                        })
                : null;
    }

    /**
     * Defaults to compressing; copyBodyFrom takes this flag from the source so both carriers agree
     * on the stored form.
     */
    private boolean compress = true;

    /**
     * Guava caches evict lazily on access, so a periodic cleanUp releases expired and weakly
     * reachable entries for idle carriers.
     */
    private static PulseCallback cacheCleaner = () -> {
        cachedUncompressedBody.cleanUp();
        cachedUncompressedBodyText.cleanUp();
        if (cachedUncompressedMetaData != null) {
            cachedUncompressedMetaData.cleanUp();
        }
    };

    static {
        // Runs every two timeouts, 120 seconds with the default 60-second timeout.
        Pulse.addObject(cacheCleaner, CACHE_TIMEOUT * 2);
    }

    private Charset charset; // the character encoding of the body
    private CountDownLatch latch; // used to manage threaded load of the body
    protected ReentrantReadWriteLock readWriteLock; // used to manage multi-threaded access to Carrier state

    protected BodyCarrier(boolean forRuntime) {
        super();
        metaData = new PLCarrier(forRuntime);
        binary = false;
        body = null;
        isNewAPISet = null;
        charset = DEFAULT_CHARSET;
        // Starts with no latch, so reads do not block until setBodyAsync installs one.
        removeLatch();
        readWriteLock = new ReentrantReadWriteLock();
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public ParameterList getMetaData() {
        if (!cacheUncompressedMetaData) {
            ParameterList pl = metaData.getParameterList();
            return pl == null ? new ParameterList() : pl;
        }
        // getUnchecked wraps a loader exception in an unchecked exception rather than returning an
        // empty list.
        return cachedUncompressedMetaData.getUnchecked(this);
    }

    /**
     * Takes the key/value pairs of a recorded message as the metadata.
     */
    public void setMetaData(Map<String, Object> newMetaData) {
        ParameterList pl = new ParameterList();
        pl.addAll(newMetaData);
        setMetaData(pl);
    }

    public void setMetaData(ParameterList newMetaData) {
        metaData.replaceContent(newMetaData);
        if (cacheUncompressedMetaData) {
            // The cached list would otherwise keep serving the old metadata after replaceContent.
            cachedUncompressedMetaData.invalidate(this);
        }
    }

    public void prepareForStorage() {
        metaData.prepareForStorage();
    }

    public boolean isBinary() {
        return binary;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    /**
     * Get request body, unzipping as required.
     *
     * @deprecated in favour of {@link BodyCarrier#getBodyAsString()}.
     */
    @Deprecated
    public String getBodyText() {
        ensureBodyIsPresent();
        readWriteLock.readLock().lock();
        try {
            if (body == null) {
                return null;
            }
            // A body stored through the setBody API is read back through the matching getter so
            // both APIs see the same content.
            if (isNewAPISet != null && isNewAPISet) {
                return getBodyAsString();
            }
            // Binary bodies set via setBodyBytes are kept uncompressed, so their bytes are decoded
            // directly.
            if (binary) {
                // not compressed
                return new String(body, getCharset());
            } else if (compress) {
                // will return uncompressed value
                return cachedUncompressedBodyText.getUnchecked(this);
            }
            // not compressed
            return new String(body, getCharset());
        } catch (UnsupportedEncodingException e) {
            // ignore
            return null;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Set uncompressed body as-is
     *
     * @param text - what to set request body to
     * @deprecated in favour of {@link BodyCarrier#setBody(String)}.
     */
    @Deprecated
    public void setBodyText(String text) {
        readWriteLock.writeLock().lock();
        try {
            if (!compress) {
                setBody(text);
            } else {
                try {
                    // Compressed text is stored zlib-deflated; if the charset is unsupported the
                    // previous body is kept unchanged.
                    body = text == null ? null : StrUtil.compressZlib(text, getCharset());
                } catch (UnsupportedEncodingException e) {
                    // ignore - doubt this can happen
                }
            }

            // Marks the body as set through the old API, so the new getters route back through
            // getBodyText.
            binary = false;
            isNewAPISet = text == null ? null : false;
            if (compress) {
                cachedUncompressedBody.invalidate(this);
                if (text != null) {
                    // Primes the text cache with the input so the next read skips the inflate.
                    cachedUncompressedBodyText.put(this, text);
                } else {
                    cachedUncompressedBodyText.invalidate(this);
                }
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }

        // Releasing the latch after the write lock is dropped lets waiters in ensureBodyIsPresent
        // continue once the body is in place.
        if (latch != null) {
            latch.countDown(); // If it was null, everyone went through.  But no one else could have come through, so it is still ok not to synchronize
            removeLatch(); // No one else can have seen this latch now
        }
    }

    private synchronized void removeLatch() {
        // Since the latch goes to null, anyone who waits on it no longer has a latch, and so can not tell.
        latch = null;
    }

    /**
     * Get request body as a byte array.
     *
     * @deprecated in favour of {@link BodyCarrier#getBodyAsByteArray()}.
     */
    @Deprecated
    public byte[] getBodyBytes() {
        ensureBodyIsPresent();
        readWriteLock.readLock().lock();
        try {
            if (isNewAPISet != null && isNewAPISet) {
                return getBodyAsByteArray();
            }
            // A non-binary body goes through getBodyText for decompression, then is re-encoded
            // with the carrier charset; the binary copy keeps callers from mutating the stored
            // array.
            return body == null ? null : (binary ? Arrays.copyOf(body, body.length) : getBodyText().getBytes(getCharset()));
        } catch (UnsupportedEncodingException e) {
            // ignore
        } finally {
            readWriteLock.readLock().unlock();
        }
        return null;
    }

    /**
     * Set request body from the given byte array (a null array nullifies the body).
     *
     * @param body - byte array to store
     * @deprecated in favour of {@link BodyCarrier#setBody(byte[])}.
     */
    @Deprecated
    public void setBodyBytes(byte[] body) {
        readWriteLock.writeLock().lock();
        try {
            // Old-API bytes are stored as given without compression; copyFrom relies on this
            // through isCompressed.
            this.body = body == null ? null : Arrays.copyOf(body, body.length);
            binary = true;
            isNewAPISet = body == null ? null : false;
        } finally {
            readWriteLock.writeLock().unlock();
        }

        if (latch != null) {
            latch.countDown(); // If it was null, everyone went through.  But no one else could have come through, so it is still ok not to synchronize
            removeLatch(); // No one else can have seen this latch now
        }
    }

    /**
     * Asynchronously set the body; a binary body is given base64 encoded.
     *
     * @param base64Str - String of base64 encoded value
     */
    public void setBodyAsync(final String base64Str) {
        // The latch must exist before the task is queued, so any reader arriving before the setter
        // finishes waits in ensureBodyIsPresent.
        latch = new CountDownLatch(1);
        // Set up a counter so we know when it is done
        threadPool.execute(() -> { // launch the work
            // binary is read on the pool thread when the task runs, not when it is submitted.
            if (binary) {
                setBody(base64Str == null ? null : Base64.decode(base64Str));
            } else {
                setBody(base64Str);
            }
            // Restores the flag captured above, since setBody does not change binary itself.
            setBinary(binary);
        });
    }

    private static AtomicLong threadCounter = new AtomicLong();
    /**
     * Core size 0 with an unbounded queue means at most one worker thread is ever created; the
     * pool grows past the core size only when the queue rejects a task. Daemon threads do not keep
     * the JVM alive.
     */
    private static ExecutorService threadPool = new ThreadPoolExecutor(0, Runtime.getRuntime().availableProcessors(), 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setName(ModuleVSE.resources.get("autogen.vse.stateful.model.BodyCarrier.str.0", new Object[] { threadCounter.incrementAndGet() }));
        t.setDaemon(true);
        return t;
    });

    /**
     * Don't block if we have what looks like a body available.
     * Caution: - there may have been a subsequent {@link #setBody(byte[])},
     * {@link #setBody(java.lang.String)}, or {@link #setBodyAsync(java.lang.String)} which will cause ensureBodyPresent to block.
     *
     * @return true if non-null and available
     */
    public boolean isBodyAvailable() {
        // Unsynchronized read; a stale non-null latch only makes the answer conservative.
        return latch == null || latch.getCount() < 1; // For performance, no synchronize since obtaining null will force a wait through ensureBodyIsPresent()
    }

    /**
     * Wait for the body to finish loading (if needed).
     */
    public void ensureBodyIsPresent() {
        if (latch != null) {
            waitOnLatch();
        }
    }

    /**
     * Synchronized with removeLatch, so the latch cannot be cleared between the null check and
     * await. An interrupt ends the wait with the interrupt flag restored, and the body may still be missing.
     */
    private synchronized void waitOnLatch() {
        try {
            if (latch != null) {
                latch.await(); // won't block after reset
            }
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    protected final void copyFrom(BodyCarrier theOther) {
        // Waits for any async load on the source before its body is read.
        theOther.ensureBodyIsPresent();
        copyMetadataFrom(theOther);
        setBinary(theOther.isBinary());
        readWriteLock.writeLock().lock();
        try {
            charset = theOther.charset;
            copyBodyFrom(theOther);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    private void copyMetadataFrom(BodyCarrier theOther) {
        metaData.copyFrom(theOther.metaData);
        if (cacheUncompressedMetaData) {
            ParameterList pl = cachedUncompressedMetaData.getIfPresent(theOther);
            if (pl != null) {
                // Cloned so the two carriers do not share a mutable list.
                cachedUncompressedMetaData.put(this, (ParameterList) pl.clone());
            } else {
                cachedUncompressedMetaData.invalidate(this);
            }
        }
    }

    private void copyBodyFrom(final BodyCarrier theOther) {
        isNewAPISet = theOther.isNewAPISet;
        compress = theOther.compress;
        BodyAccessor us = getBodyAccessor();
        BodyAccessor them = theOther.getBodyAccessor();
        // The accessor converts between compressed and uncompressed forms when the source and
        // target disagree.
        us.writeBody(them.readBody(), them.isCompressed());
        if (us.isCompressed()) {
            byte[] uncompressedBody = cachedUncompressedBody.getIfPresent(theOther);
            if (uncompressedBody != null) {
                // Copied so the byte cache never holds one array under two keys that could be
                // mutated through either.
                cachedUncompressedBody.put(this, Arrays.copyOf(uncompressedBody, uncompressedBody.length));
            } else {
                cachedUncompressedBody.invalidate(this);
            }
            String uncompressedBodyText = cachedUncompressedBodyText.getIfPresent(theOther);
            if (uncompressedBodyText != null) {
                cachedUncompressedBodyText.put(this, uncompressedBodyText);
            } else {
                cachedUncompressedBodyText.invalidate(this);
            }
        } else {
            cachedUncompressedBody.invalidate(this);
            cachedUncompressedBodyText.invalidate(this);
        }
    }

    protected BodyAccessor getBodyAccessor() {
        return new BodyAccessor() {
            @Override
            public byte[] readBody() {
                return body;
            }

            @Override
            public boolean isCompressed() {
                // Only old-API binary bodies (isNewAPISet false) stay raw under compress; new-API
                // and text bodies are deflated.
                return compress && (!binary || (isNewAPISet == null || isNewAPISet));
            }

            @Override
            public void writeBody(final byte[] body2, final boolean isCompressed) {
                if (body2 == null) {
                    body = null;
                } else {
                    boolean shouldCompress = isCompressed();
                    // Matching forms are copied directly; otherwise the body is inflated or
                    // deflated once to fit this carrier.
                    if ((isCompressed && shouldCompress) || (!isCompressed && !shouldCompress)) {
                        body = Arrays.copyOf(body2, body2.length);
                    } else if (isCompressed) {
                        body = BinaryUtil.decompressZlib(body2);
                    } else {
                        body = BinaryUtil.compressZlib(body2);
                    }
                }
            }
        };
    }

    protected interface BodyAccessor {

        byte[] readBody();

        boolean isCompressed();

        void writeBody(byte[] body2, boolean isCompressed);
    }

    public boolean bodiesAreEqual(BodyCarrier theOther) {
        // noinspection SimplifiableIfStatement
        readWriteLock.readLock().lock();
        try {
            if (binary != theOther.binary) {
                return false;
            }
            // A null body and an empty body count as equal, in either order. Only the raw stored
            // bytes are compared, so the same content stored compressed and uncompressed is not
            // equal.
            if (body == null && theOther.body != null) {
                return theOther.body.length == 0;
            } else if (body != null && body.length == 0 && theOther.body == null) {
                return true;
            } else {
                return Arrays.equals(body, theOther.body);
            }
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public long getMemoryUsed() {
        // Fixed estimate: 1 for the object plus 24 for the array header, added to the stored
        // (possibly compressed) length.
        final long objectOverhead = 1;
        final long bodyOverhead = 24;

        long result = super.getMemoryUsed() + metaData.getMemoryUsed() + objectOverhead + bodyOverhead;
        readWriteLock.readLock().lock();
        try {
            if (body != null) {
                result += body.length;
            }
        } finally {
            readWriteLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Set body with the given string using the default charset, overriding any prior values.
     *
     * @param body
     */
    public void setBody(final String body) {
        readWriteLock.writeLock().lock();
        try {
            // The nested setBody reenters the write lock, since ReentrantReadWriteLock allows the
            // holder to lock again.
            setBody(body == null ? null : body.getBytes(getCharset()));
            if (compress) {
                if (body != null) {
                    // The text cache is filled after the byte setter, because setBody(byte[])
                    // invalidates it.
                    cachedUncompressedBodyText.put(this, body);
                } else {
                    cachedUncompressedBodyText.invalidate(this);
                }
            }
        } catch (UnsupportedEncodingException e) {
            return;
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Sets body with given string using supplied charset encoding, overriding any prior values.
     *
     * @param body String to store in the body
     * @param charset Charset encoding for the string
     */
    public void setBody(final String body, final String charset) {
        readWriteLock.writeLock().lock();
        try {
            this.charset = lookupCharset(charset);
            setBody(body);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Set body with the given byte array, overriding any prior values.
     *
     * @param body
     */
    public void setBody(final byte[] body) {
        readWriteLock.writeLock().lock();
        try {
            byte[] newBody = body == null ? null : Arrays.copyOf(body, body.length);
            // The original array is deflated; the copy goes to the cache so callers cannot change
            // cached bytes.
            this.body = compress && newBody != null ? BinaryUtil.compressZlib(body) : newBody;
            if (compress) {
                cachedUncompressedBodyText.invalidate(this);
                if (newBody != null) {
                    cachedUncompressedBody.put(this, newBody);
                } else {
                    cachedUncompressedBody.invalidate(this);
                }
            }
            // Any non-null body marks the new API; a null body resets the flag to null, which
            // counts as neither API.
            isNewAPISet = body == null ? null : true;
        } finally {
            readWriteLock.writeLock().unlock();
        }

        if (latch != null) {
            latch.countDown(); // If it was null, everyone went through.  But no one else could have come through, so it is still ok not to synchronize
            removeLatch(); // No one else can have seen this latch now
        }
    }

    /**
     * Set the byte array using the charset given.
     *
     * @param body
     * @param charset Charset encoding for the bytes
     */
    public void setBody(byte[] body, final String charset) {
        readWriteLock.writeLock().lock();
        try {
            this.charset = lookupCharset(charset);
            setBody(body);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Get body as a String using the default charset.
     *
     * @return body as a String
     */
    public String getBodyAsString() {
        ensureBodyIsPresent();
        readWriteLock.readLock().lock();
        try {
            // Old-API bodies are served by the deprecated getter so their stored form is decoded
            // correctly.
            if (isNewAPISet != null && !isNewAPISet) {
                return getBodyText();
            }
            if (body == null) {
                return null;
            }
            // A leading BOM is dropped only on the compressed path; the uncompressed path returns
            // it as is.
            return compress ? StreamHelp.skipBOM(cachedUncompressedBodyText.getUnchecked(this)) : new String(body, getCharset());
        } catch (UnsupportedEncodingException ignore) {
            // ignore
        } finally {
            readWriteLock.readLock().unlock();
        }
        return null;
    }

    /**
     * Get the body as a byte array.
     *
     * @return body as a byte array
     */
    public byte[] getBodyAsByteArray() {
        ensureBodyIsPresent();
        readWriteLock.readLock().lock();
        try {
            if (body == null) {
                return null;
            }
            if (isNewAPISet != null && !isNewAPISet) {
                return getBodyBytes();
            }
            byte[] ret = compress ? cachedUncompressedBody.getUnchecked(this) : body;
            // Returns a copy so callers cannot alter the cached or stored array.
            return Arrays.copyOf(ret, ret.length);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Returns body as byte array using the charset given. If the charset matches the bodies charset then the body bytes are returned (same as
     * {@link #getBodyAsByteArray()} )
     *
     * @param charset chareset encoding to use for the byte content
     * @return bytes using the charset
     * @throws UnsupportedEncodingException if the charset encoding isn't supported
     */
    public byte[] getBodyAsByteArray(String charset) throws UnsupportedEncodingException {
        ensureBodyIsPresent();
        readWriteLock.readLock().lock();
        try {
            // Same charset: the stored bytes are returned without a decode and re-encode round
            // trip.
            if (lookupCharset(charset).equals(this.charset)) {
                return getBodyAsByteArray();
            }
            String bodyStr = getBodyAsString();
            // An unknown name fell back to the default charset in lookupCharset, but encoding here
            // uses the raw name and throws UnsupportedEncodingException.
            return bodyStr == null ? null : bodyStr.getBytes(charset);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Sets the charset of the body. If the charset for this body doesn't match the specified charset, the body will be converted into the new charset using the appropriate encodings. This
     * is recommended to be done on text, not binary.
     *
     * @param charset Charset encoding using in the body
     */
    public void setCharset(final String charset) {
        final Charset newCharset = lookupCharset(charset);
        // Only a non-empty body needs re-encoding; otherwise only the charset field changes.
        if (!newCharset.equals(this.charset) && body != null && body.length > 0) {
            // No charset set yet and the new one is the default: nothing to convert, just set the charset
            if (newCharset.equals(Rules.getDefaultCharset()) && this.charset == null) {
                this.charset = newCharset;
            } else {
                ensureBodyIsPresent();
                readWriteLock.writeLock().lock();
                try {
                    final String oldBody = getBodyAsString();
                    // Decodes with the old charset and re-stores with the new one; this also sets
                    // the new-API flag.
                    setBody(oldBody, newCharset.name());
                } finally {
                    readWriteLock.writeLock().unlock();
                }
            }
        } else if (!newCharset.equals(this.charset)) {
            this.charset = newCharset;
        }
    }

    /**
     * Gets the charset encoding for the body.
     *
     * @return the charset
     */
    public String getCharset() {
        // A null charset reads as the default charset name.
        return charset == null ? Rules.getDefaultCharset().name() : charset.name();
    }

    private static Charset lookupCharset(final String charset) {
        return EncodingUtils.safeCharsetValue(charset, Rules.getDefaultCharset());
    }

    public String getPropertyText() {
        return getClass().getName() + " [ID: " + getId() + "]";
    }

    @NonNls
    static final String NULL = "<null>";
    @NonNls
    static final String NON_BINARY = "(non-binary)";
    @NonNls
    static final String BINARY = "(binary)";
    @NonNls
    static final String BODY = "body";
    @NonNls
    static final String BINARY_BODY_CANNOT_DISPLAY = "<binary body not displayable>";
    @NonNls
    static final String IS_BINARY = "binary";
    @NonNls
    static final String METADATA = "metaData";
    @NonNls
    static final String TRANSACTION = "transaction";
    @NonNls
    static final String CHARSET = "charset";

    @NonNls
    @Override
    public String toString() {
        return toStringHelper(MoreObjects.toStringHelper(this)).toString();
    }

    private MoreObjects.ToStringHelper toStringHelper(MoreObjects.ToStringHelper tsHelper) {
        tsHelper.add(IS_BINARY, binary);
        // Decompresses the body just to test for null, and blocks while an async load is pending.
        if (getBodyAsByteArray() == null) {
            tsHelper.add(BODY, NULL);
        } else {
            // Binary bodies are shown by placeholder text rather than decoded.
            tsHelper.add(BODY, isBinary() ? BINARY_BODY_CANNOT_DISPLAY : getBodyAsString());
        }
        tsHelper.add(CHARSET, getCharset()).add(METADATA, getMetaData()).add(TRANSACTION, transaction);
        return tsHelper;
    }

    /**
     * Access whether the body should be automatically compressed (by zlib) when it is set and uncompressed (using caching for performance) when it is retrieved. The default is to
     * compress. You should only set this flag to false if you are using a deprecated API e.g. You call getBodyBytes() and then call setBodyBytes() with the same body.
     *
     * @return flag for whether the body should be compressed
     */
    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }
}

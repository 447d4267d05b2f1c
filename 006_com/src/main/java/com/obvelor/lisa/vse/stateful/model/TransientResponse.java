/*
 * A response whose body is kept as uncompressed bytes in its own field, falling back to the
 * superclass body whenever that field is null. Every body getter and setter holds the inherited
 * readWriteLock, and the array getters return copies. squish hands the local bytes to the
 * superclass and drops the local copy, unless a system property refuses it. The overridden body
 * accessor routes reads and writes through the local field first.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.StrUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class TransientResponse extends BodyCarrier {
  /**
   * Read once when the class loads; if the property is absent it is false, so squishing goes ahead
   * by default.
   */
  private static final boolean REFUSE_SQUISH =
      StrUtil.safeBooleanValue(Environment.getProperty("lisa.vse.transient.response.squish.refuse"), false);

  private static Log log = LogFactory.getLog(TransientResponse.class);

  /**
   * Returns one TransientResponse per Response, in the same order; the list is sized up front to
   * match the input.
   */
  public static List<TransientResponse> convert(List<Response> responses) {
    List<TransientResponse> result = new ArrayList<TransientResponse>(responses.size());
    for (Response response : responses) {
      result.add(new TransientResponse(response));
    }
    return result;
  }

  private boolean squished = false;
  private boolean unknown;
  private String thinkTimeSpec;
  private byte[] bodyBytes;

  public TransientResponse(Response response) {
    super(true);
    unknown = false;
    // A copy made from a Response is always marked known; a copy made from another
    // TransientResponse keeps that one's flag.
    thinkTimeSpec = response.getThinkTimeSpec();
    copyFrom(response);
  }

  public TransientResponse(TransientResponse response) {
    super(true);
    unknown = response.isUnknown();
    thinkTimeSpec = response.getThinkTimeSpec();
    copyFrom(response);
  }

  @Override
  public long getMemoryUsed() {
    // Each think-time character counts as two bytes, so a 4-character spec adds 8, and the local
    // body adds its length.
    long result = super.getMemoryUsed()
        + (thinkTimeSpec == null ? 0 : thinkTimeSpec.length() * 2)
        + 2;

    if (bodyBytes != null) {
      result += bodyBytes.length;
    }
    return result;
  }

  public boolean isUnknown() {
    return unknown;
  }

  public void setUnknown(boolean unknown) {
    this.unknown = unknown;
  }

  public String getThinkTimeSpec() {
    return thinkTimeSpec;
  }

  @Override
  @Deprecated
  public String getBodyText() {
    readWriteLock.readLock().lock();
    try {
      // Local bytes are decoded with getCharset(); if that charset is unsupported, they are
      // decoded with Rules.getDefaultCharset() instead.
      return (bodyBytes != null) ? new String(bodyBytes, getCharset()) : super.getBodyText();
    } catch (UnsupportedEncodingException ignore) {
      log.debug("Got invalid charset from getCharset() call.  The world is ending.", ignore); //$NON-NLS-1$
      return new String(bodyBytes, Rules.getDefaultCharset());
    } finally {
      readWriteLock.readLock().unlock();
    }

  }

  @Override
  @Deprecated
  public byte[] getBodyBytes() {
    readWriteLock.readLock().lock();
    try {
      // Returns a copy so callers cannot change the stored body.
      return (bodyBytes != null) ? Arrays.copyOf(bodyBytes, bodyBytes.length) : super.getBodyBytes();
    } finally {
      readWriteLock.readLock().unlock();
    }
  }

  @Override
  public String getBodyAsString() {
    readWriteLock.readLock().lock();
    try {
      return (bodyBytes != null) ? new String(bodyBytes, getCharset()) : super.getBodyAsString();
    } catch (UnsupportedEncodingException ignore) {
      log.debug("Got invalid charset from getCharset() call.  The world is ending.", ignore); //$NON-NLS-1$
      return new String(bodyBytes, Rules.getDefaultCharset());
    } finally {
      readWriteLock.readLock().unlock();
    }
  }

  @Override
  public byte[] getBodyAsByteArray() {
    readWriteLock.readLock().lock();
    try {
      return (bodyBytes != null) ? Arrays.copyOf(bodyBytes, bodyBytes.length) : super.getBodyAsByteArray();
    } finally {
      readWriteLock.readLock().unlock();
    }
  }

  @Override
  @Deprecated
  public void setBodyText(String text) {
    readWriteLock.writeLock().lock();
    try {
      // If the charset is unsupported, the old bytes and flags remain, because the assignment
      // never completes.
      bodyBytes = (text == null) ? null : text.getBytes(getCharset());
      setBinary(false);
      isNewAPISet = false;
    } catch (UnsupportedEncodingException ignore) {
      log.debug("Got invalid charset from getCharset() call.  The world is ending.", ignore); //$NON-NLS-1$
    } finally {
      readWriteLock.writeLock().unlock();
    }

  }

  @Override
  public void setBodyBytes(byte[] body) {
    readWriteLock.writeLock().lock();
    try {
      bodyBytes = (body == null) ? null : Arrays.copyOf(body, body.length);
      // The legacy setters set the binary flag and clear isNewAPISet; the new-API setters below
      // set isNewAPISet and leave binary alone.
      setBinary(true);
      isNewAPISet = false;
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  @Override
  public void setBody(String body) {
    readWriteLock.writeLock().lock();
    try {
      bodyBytes = (body == null) ? null : body.getBytes(getCharset());
      isNewAPISet = true;
    } catch (UnsupportedEncodingException ignore) {
      log.debug("Got invalid charset from getCharset() call.  The world is ending.", ignore); //$NON-NLS-1$
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  @Override
  public void setBody(byte[] body) {
    readWriteLock.writeLock().lock();
    try {
      // A null body is ignored here, whereas setBody(String) with null clears the local bytes.
      if (body != null) {
        bodyBytes = Arrays.copyOf(body, body.length);
        isNewAPISet = true;
      }
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  /**
   * Nothing to do, because the body is already held in memory as plain bytes.
   */
  @Override
  public void prepareForStorage() {
    // do nothing
  }

  public void setThinkTimeSpec(String thinkTimeSpec) {
    this.thinkTimeSpec = thinkTimeSpec;
  }

  public synchronized void squish() {
    // The squished flag makes repeat calls no-ops; the refuse check comes before the flag is set,
    // so a refused call can be retried.
    if (squished) {
      // Already done.
      return;
    }
    if (REFUSE_SQUISH) {
      log.debug("Refusing to squish"); //$NON-NLS-1$
      return;
    }

    long sizeBefore = getMemoryUsed();
    // The superclass write stores the body directly. Clearing bodyBytes afterwards makes the
    // superclass copy the only one.
    super.setBody(bodyBytes);
    // With the local field null, getters fall through to the superclass; a later setter refills
    // it, but squished stays true.
    bodyBytes = null;
    squished = true;
    if (log.isDebugEnabled()) {
      log.debug("Squished " + sizeBefore + " to " + getMemoryUsed()); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  @Override
  protected BodyAccessor getBodyAccessor() {
    return new BodyAccessor() {
      // The superclass accessor is captured once, when this wrapper is created.
      private BodyAccessor parent = TransientResponse.super.getBodyAccessor();

      @Override
      public byte[] readBody() {
        // Returns the live local array, not a copy.
        return (bodyBytes != null) ? bodyBytes : parent.readBody();
      }

      @Override
      public boolean isCompressed() {
        // Local bytes are always kept decompressed, so the body reports as compressed only when it
        // is read from the superclass.
        return (bodyBytes == null) && parent.isCompressed();
      }

      @Override
      public void writeBody(byte[] bytes, boolean isCompressed) {
        // A null write clears both stores; a non-null write updates only the local field,
        // inflating zlib input first.
        if (bytes == null) {
          bodyBytes = null;
          parent.writeBody(null, false);
        } else if (isCompressed) {
          bodyBytes = BinaryUtil.decompressZlib(bytes);
        } else {
          bodyBytes = Arrays.copyOf(bytes, bytes.length);
        }
      }
    };
  }
}

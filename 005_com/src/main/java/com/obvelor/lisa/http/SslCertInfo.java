package com.obvelor.lisa.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Collection;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds client certificate settings whose fields may contain state references until evaluated;
 * equality and hash use all four fields.
 */
public class SslCertInfo implements Serializable, Cloneable {
  private static final Log log = LogFactory.getLog(SslCertInfo.class.getName());

  private static final long serialVersionUID = 1L;
  /* keystore path, can have state references before evaluation */
  private String keystorePath;
  /* keystore password, can have state references before evaluation */
  private String keystorePassword;
  private String keyPassword;
  private String alias;

  /**
   * Constructor
   */
  public SslCertInfo() {
    // Every field starts null, so isConfigured() is false until a keystore path is set.
    this(null, null, null, null);
  }

  public SslCertInfo(SslCertInfo that) {
    // Copies field references only; strings are immutable, so the copy shares nothing mutable with
    // the source.
    this(that.keystorePath, that.keystorePassword, that.keyPassword, that.alias);
  }

  public SslCertInfo(String keystorePath, String keystorePassword, String keyPassword, String alias) {
    setKeystorePath(keystorePath);
    setKeystorePassword(keystorePassword);
    setKeyPassword(keyPassword);
    setAlias(alias);
  }

  /**
   * Only the keystore path decides this; passwords and alias may be empty on a configured
   * instance.
   */
  public boolean isConfigured() {
    return !StrUtil.isEmpty(keystorePath);
  }

  /**
   * Takes a clone and evaluates it.
   *
   * @return the resulting evaluated clone.
   * @see #evaluate(TestExec)
   */
  public SslCertInfo cloneAndEvaluate(TestExec ts) {
    // Working on a clone keeps state references in this instance, so it can be evaluated again
    // against another TestExec.
    SslCertInfo clone = (SslCertInfo) clone();
    clone.evaluate(ts);
    // Defaults apply after evaluation, so a path that evaluates to empty still falls back to the
    // environment properties.
    clone.configureDefaults(ts);
    return clone;
  }

  /**
   * Modifies the object, making sure the state references are resolved.
   *
   * @param testExec the TestExec to use
   * @see #cloneAndEvaluate(TestExec)
   */
  protected void evaluate(TestExec testExec) {
    // Each field is replaced by its parsed value; after this the references are gone from this
    // instance.
    setKeystorePath(testExec.parseInState(getKeystorePath()));
    setKeystorePassword(testExec.parseInState(getKeystorePassword()));
    setKeyPassword(testExec.parseInState(getKeyPassword()));
    setAlias(testExec.parseInState(getAlias()));
  }

  /**
   * Modifies the object, filling out the configuration properties from the environment or defaults if they are not
   * already set.
   * 
   * @param ts the {@link TestExec}
   */
  protected void configureDefaults(TestExec ts) {
    // Does nothing when a keystore path is already set, so explicit settings are never
    // overwritten, even if passwords or alias are empty.
    if (!isConfigured()) {
      setKeystorePath(ts.getStateString("ssl.client.cert.path", ""));
      setKeystorePassword(Environment.loadEncryptedProp(ts, "ssl.client.cert.pass", "ssl.client.cert.pass.encrypted", ""));
      // The key password defaults to the keystore password just loaded, so this line must stay
      // after the keystore password line.
      setKeyPassword(Environment.loadEncryptedProp(ts, "ssl.client.key.pass", "ssl.client.key.pass.encrypted", getKeystorePassword()));
      setAlias(ts.getStateString("ssl.client.alias", ""));
      // The default values can themselves hold state references, so they are resolved once more
      // here.
      evaluate(ts);
    }
  }

  /**
   * @return the keystorePath
   */
  public String getKeystorePath() {
    return keystorePath;
  }

  /**
   * @param keystorePath the keystorePath to set
   */
  public void setKeystorePath(String keystorePath) {
    this.keystorePath = keystorePath;
  }

  /**
   * @return the keystorePassword
   */
  public String getKeystorePassword() {
    return keystorePassword;
  }

  /**
   * @param keystorePassword the keystorePassword to set
   */
  public void setKeystorePassword(String keystorePassword) {
    this.keystorePassword = keystorePassword;
  }

  /**
   * @return the keyPassword
   */
  public String getKeyPassword() {
    return keyPassword;
  }

  /**
   * @param keyPassword the keyPassword to set
   */
  public void setKeyPassword(String keyPassword) {
    this.keyPassword = keyPassword;
  }

  /**
   * @return the alias
   */
  public String getAlias() {
    return alias;
  }

  /**
   * @param alias the alias to set
   */
  public void setAlias(String alias) {
    this.alias = alias;
  }

  public Object clone() {
    try {
      // Only immutable strings are held, so the shallow copy from Object.clone is enough.
      return super.clone();
    } catch (CloneNotSupportedException willNotHappen) {
      // Cannot be reached because this class implements Cloneable.
      throw new RuntimeException("Internal error", willNotHappen);
    }
  }

  /**
   * Fill the given collection with all properties references in every state reference in every property
   *
   * @param c the collection to fill
   */
  public void fillAllPropertiesReferenced(Collection<?> c) {
    // Collects property keys from every field, passwords included, so references inside secrets
    // are reported too.
    TestExec.getKeysFromString(c, keystorePath);
    TestExec.getKeysFromString(c, keystorePassword);
    TestExec.getKeysFromString(c, alias);
    TestExec.getKeysFromString(c, keyPassword);
  }

  /**
   * Empty or null fields are left out; passwords are written only in their encrypted form.
   */
  public String toProperties() {
    Properties props = new Properties();
    if (!StrUtil.isEmpty(keystorePath)) {
      props.setProperty("keystorePath", keystorePath);
    }
    if (!StrUtil.isEmpty(keystorePassword)) {
      try {
        props.setProperty("keystorePassword", AESCrypto.encrypt(keystorePassword));
      } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException ex) {
        // On failure the property is omitted and the rest of the export goes on.
        log.error("Unable to encrypt keystorePassword", ex);
      }
    }
    if (!StrUtil.isEmpty(keyPassword)) {
      try {
        props.setProperty("keyPassword", AESCrypto.encrypt(keyPassword));
      } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException ex) {
        log.error("Unable to encrypt keyPassword", ex);
      }
    }
    if (!StrUtil.isEmpty(alias)) {
      props.setProperty("alias", alias);
    }
    StringWriter sw = new StringWriter();
    try {
      // The store comment line comes out as a header comment and is ignored when loaded again.
      props.store(sw, "SSLInfo");
    } catch (IOException ioe) {
      // Should never happen
      log.error("Unable to export properties to string in memory");
    }
    return new String(sw.toString());
  }

  /**
   * A null argument leaves the object unchanged; keys missing from the text keep their current
   * values.
   */
  public void fromProperties(String properties) {
    if (properties != null) {
      Properties props = new Properties();
      try {
        props.load(new StringReader(properties));
      } catch (IOException ioe) {
        // Should never happen
        log.error("Unable to import properties from string in memory");
      }
      if (props.containsKey("keystorePath")) {
        keystorePath = props.getProperty("keystorePath");
      }
      if (props.containsKey("keystorePassword")) {
        try {
          // If decryption fails the old password value stays in place and only an error is logged.
          keystorePassword = AESCrypto.decrypt(props.getProperty("keystorePassword"));
        } catch (DecoderException | InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException ex) {
          log.error("Unable to decrypt keystorePassword", ex);
        }
      }
      if (props.containsKey("keyPassword")) {
        try {
          keyPassword = AESCrypto.decrypt(props.getProperty("keyPassword"));
        } catch (DecoderException | InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException ex) {
          log.error("Unable to decrypt keyPassword", ex);
        }
      }
      if (props.containsKey("alias")) {
        alias = props.getProperty("alias");
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    boolean isEqual = obj instanceof SslCertInfo;

    if (isEqual) {
      SslCertInfo that = (SslCertInfo) obj;

      // Field-by-field null-aware comparison, matching the fields combined in hashCode.
      isEqual = (keystorePath == null ? that.keystorePath == null : keystorePath.equals(that.keystorePath))
              && (keystorePassword == null ? that.keystorePassword == null : keystorePassword.equals(that.keystorePassword))
              && (keyPassword == null ? that.keyPassword == null : keyPassword.equals(that.keyPassword))
              && (alias == null ? that.alias == null : alias.equals(that.alias));
    }

    return isEqual;
  }

  @Override
  public int hashCode() {
    // XOR of the field hashes; fields with equal text cancel out, which is allowed but makes
    // collisions more likely.
    int hashCode = 0;

    if (keystorePath != null)
      hashCode ^= keystorePath.hashCode();

    if (keystorePassword != null)
      hashCode ^= keystorePassword.hashCode();

    if (keyPassword != null)
      hashCode ^= keyPassword.hashCode();

    if (alias != null)
      hashCode ^= alias.hashCode();

    return hashCode;
  }

  @Override
  public String toString() {
    // Leaves out both passwords.
    return this.getClass().getSimpleName() + "[" + alias + " @ " + keystorePath + "]";
  }

  /**
   * Produces the entire identifier, <code>null</code> safe.
   *
   * @return the identifier
   */
  public String getIdentifier() {
    // A null alias or path shows as an empty string, so the result is never "null@null".
    return "[" + StringUtils.trimToEmpty(alias) + "@" + StringUtils.trimToEmpty(keystorePath) + "]";
  }

  /**
   * Enumeration to hold the types of certificate stores we know we support, with the display and value versions.
   */
  public enum KeystoreTypes {
    /** JKS format */
    @NonNls
    JKS(ModuleCore.resources.get("autogen.http.SslCertInfo.KeystoreTypes.str.0"), "jks"),
    /** PKCS12 or PFX format */
    @NonNls
    PKCS12(ModuleCore.resources.get("autogen.http.SslCertInfo.KeystoreTypes.str.2"), "pkcs12"),
    ;

    private String display;
    private String value;

    KeystoreTypes(String display, String value) {
      this.display = display;
      this.value = value;
    }

    @Override
    public String toString() {
      return this.display;
    }

    public String getDisplay() {
      return display;
    }

    public String getValue() {
      return value;
    }

    /**
     * Looks up the trimmed, case insensitive name, in <code>null</code> safe manner.
     *
     * @param type the type string to find
     * @return the {@link KeystoreTypes} or <code>null</code>
     */
    public static KeystoreTypes typeOf(String type) {
      // Unknown names throw IllegalArgumentException from valueOf; only null gives null. Matching
      // uses constant names such as "pkcs12", not display text.
      return type == null ? null : KeystoreTypes.valueOf(type.trim().toUpperCase());
    }
  };
}

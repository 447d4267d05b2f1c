/*
 * Holds a keystore embedded as encoded text, together with its password, an alias and the alias
 * password, for use by a recording. The keystore type is never stored: each load tries the
 * SslCertInfo.KeystoreTypes values in order until one loads with the keystore password. validate
 * and getAliases inspect the embedded store. writeKeystoreBytes writes a single-entry copy to
 * disk, records its path as localFilename, and cleanKeystoreBytes later deletes that file. JSON
 * output, initialize and Java serialization all encrypt non-empty passwords with AESCrypto when
 * writing and decrypt them when reading. equals and hashCode cover five fields, and the hash
 * doubles as a validation cache key.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.SslCertInfo;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class KeystoreConfig implements Serializable, RecordingConfigComponent {
    /**
     * writeObject and readObject define the stream layout, so this value has to change along with
     * any change to the order or types they write.
     */
    private static final long serialVersionUID = -5614162042645504676L;
    private static final Log log = LogFactory.getLog(KeystoreConfig.class.getName());


    /**
     * JSON keys shared by toJsonObject, toJSONObject and initialize; renaming one makes configs
     * written with the old key unreadable by initialize.
     */
    @NonNls
    private static final String KEYSTORE_HASH = "hash";
    @NonNls
    private static final String KEYSTORE_FILENAME = "filename";
    @NonNls
    private static final String KEYSTORE_BYTES = "bytes";
    @NonNls
    private static final String KEYSTORE_PASSWORD = "password";
    @NonNls
    private static final String ALIAS = "alias";
    @NonNls
    private static final String ALIAS_PASSWORD = "aliasPassword";
    @NonNls
    private static final String LOCAL_FILENAME = "localFilename";

    /**
     * The hashCode() value recorded by the last validate call, or restored from JSON or a stream;
     * validate compares it with the current hash to skip repeating the checks.
     */
    private int savedHash;
    private String filename;
    /**
     * Keystore content as text; every load passes it through Base64.decodeAndUnzip first.
     */
    private String bytes;
    private String password;
    private String alias;
    private String aliasPassword;
    /**
     * Canonical path of the single-entry keystore written by writeKeystoreBytes, and the file that
     * cleanKeystoreBytes deletes.
     */
    private String localKeystoreFilename;

    public int getSavedHash() {
        return savedHash;
    }

    private void setSavedHash(int savedHash) {
        this.savedHash = savedHash;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getBytes() {
        return bytes;
    }

    public void setBytes(String bytes) {
        // an empty JSON block "{}" is treated as empty content
        if (bytes != null && bytes.equals("{}")) {
            this.bytes = "";
        } else {
            this.bytes = bytes;
        }
    }

    public String getPassword() {
        return password;
    }


    public void setKeystorePassword(String password) {
        this.password = password;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAliasPassword() {
        return aliasPassword;
    }

    public void setAliasPassword(String aliasPassword) {
        this.aliasPassword = aliasPassword;
    }

    public String getLocalFilename() {
        return localKeystoreFilename;
    }

    public void setLocalFilename(String localKeystoreFilename) {
        this.localKeystoreFilename = localKeystoreFilename;
    }

    /**
     * Runs three stages: type detection, a full load with the keystore password, then, when an
     * alias is set, recovery of its key with the alias password. It returns after the first
     * failure with one ERROR message tagged initKeystore, loadKeystore or loadAlias. An empty list
     * means the checks passed or the hash matched. A fresh instance with all five hashed fields
     * null hashes to 0, equal to the default savedHash, so it returns an empty list without
     * loading anything.
     */
    public List<VSRecordingValidationMessage> validate() {
        // we want to avoid having to go through the validation every single time...so we'll put a hash. If an alias or something changes, the cached one is invalidated.
        if (this.hashCode() == getSavedHash()) {
            return new ArrayList<VSRecordingValidationMessage>();
        }
        List<VSRecordingValidationMessage> msgs = new ArrayList<VSRecordingValidationMessage>();

        setSavedHash(this.hashCode());
        KeyStore ks = null;
        try {
            // Detection already loads the bytes once per candidate type; the load below repeats it
            // with the detected type so that a failure there becomes a message.
            String type = determineKeystoreTypeFromBytes();
            if (type == null) {
                throw new KeyStoreException("Unable to determine KeyStore type");
            }
            ks = KeyStore.getInstance(type);
        } catch (KeyStoreException e) {
            msgs.add(new VSRecordingValidationMessage("ERROR", "initKeystore", e.getMessage()));
            return msgs;
        }

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decodeAndUnzip(getBytes()));
            try {
                ks.load(bis, makePassword(getPassword()));
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        } catch (Exception e) {
            msgs.add(new VSRecordingValidationMessage("ERROR", "loadKeystore", e.getMessage()));
            return msgs;
        }

        if (getAlias() != null) {
            try {
                if (ks.containsAlias(getAlias())) {
                    // The returned key is discarded; only whether getKey throws, for example on a
                    // wrong alias password, matters here.
                    ks.getKey(getAlias(), makePassword(getAliasPassword()));

                } else {
                    msgs.add(new VSRecordingValidationMessage("ERROR", "loadAlias", "Alias does not exist: " + getAlias()));
                    return msgs;
                }
            } catch (Exception e) {
                msgs.add(new VSRecordingValidationMessage("ERROR", "loadAlias", e.getMessage()));
                return msgs;
            }
        }

        return msgs;
    }

    /**
     * Loads the store the same way validate does and returns its aliases in enumeration order. Any
     * failure is logged and yields whatever was collected so far, so callers never see an
     * exception.
     */
    public List<String> getAliases() {
        KeyStore ks = null;
        List<String> aliases = new ArrayList<String>();

        try {
            String type = determineKeystoreTypeFromBytes();
            if (type == null) {
                throw new KeyStoreException("Unable to determine KeyStore type");
            }
            ks = KeyStore.getInstance(type);

        } catch (KeyStoreException e) {
            log.error("Unable to load keystore. ",e);
            return aliases;
        }

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decodeAndUnzip(getBytes()));
            try {
                ks.load(bis, makePassword(getPassword()));
                Enumeration<String> enumeration = ks.aliases();
                while (enumeration.hasMoreElements()) {
                    aliases.add(enumeration.nextElement());
                }

                return aliases;
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        } catch (Exception e) {
            log.error("Unable to load keystore aliases. ",e);
            return aliases;
        }


    }

    /**
     * Cuts after the last name separator ('/' or '\\'); with none present the normalized input is
     * returned whole.
     */
    public String getPathTail(String filename) {
        // If normalization yields "dir/sub/a.jks", the last separator is at index 7, and the
        // substring from index 8 gives "a.jks".
        String s = StrUtil.normalizeFileSeparators(filename);

        int i = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        if (i >= 0) {
            s = s.substring(i + 1);
        }

        return s;
    }

    /**
     * null stays null, which KeyStore.load accepts as "no password". Otherwise the result is a
     * fresh char array copy of the string; for example, "ab" becomes {'a','b'}.
     */
    private char[] makePassword(String password) {
        if (password == null) {
            return null;
        }
        char[] passChars = new char[password.length()];
        password.getChars(0, password.length(), passChars, 0);
        return passChars;
    }

    /**
     * Empty or null passwords are written as they are, and non-empty ones are AES-encrypted; an
     * encryption failure is logged and rethrown as JSONException. suppressTransient leaves out the
     * saved hash. org.json drops a key put with a null value, so null fields are absent from the
     * output.
     */
    @Override
    public JSONObject toJsonObject(boolean suppressTransient) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEYSTORE_FILENAME, getFilename());
        json.put(KEYSTORE_BYTES, getBytes());

        try {
            if (StringUtils.isEmpty(getPassword())) {
                json.put(KEYSTORE_PASSWORD, getPassword());
            } else {
                json.put(KEYSTORE_PASSWORD, AESCrypto.encrypt(getPassword()));
            }
        } catch (Exception e) {
            log.error("Error occurred while encrypting keystore password! ", e);
            throw new JSONException("Could not encrypt keystore password!");
        }
        json.put(ALIAS, getAlias());

        try {
            if (StringUtils.isEmpty(getAliasPassword())) {
                json.put(ALIAS_PASSWORD, getAliasPassword());
            } else {
                json.put(ALIAS_PASSWORD, AESCrypto.encrypt(getAliasPassword()));
            }
        } catch (Exception e) {
            log.error("Error occurred while encrypting alias password! ", e);
            throw new JSONException("Could not encrypt alias password!");
        }
        json.put(LOCAL_FILENAME, getLocalFilename());
        if (!suppressTransient) {
            json.put(KEYSTORE_HASH, getSavedHash());
        }
        return json;
    }

    /**
     * Reads the keys written by toJsonObject. A missing hash, filename, bytes or local filename
     * keeps its current value, while a missing password, alias or alias password is reset to "".
     * As a result, a null password or alias that was dropped when writing comes back as "".
     * Non-empty passwords are decrypted, and a decryption failure becomes a JSONException.
     */
    public void initialize(JSONObject config) throws JSONException {
        if (config == null) {
            return;
        }

        if (config.has(KEYSTORE_HASH)) {
            setSavedHash(config.optInt(KEYSTORE_HASH));
        }

        if (config.has(KEYSTORE_FILENAME)) {
            setFilename(config.optString(KEYSTORE_FILENAME));
        }

        if (config.has(KEYSTORE_BYTES)) {
            // setBytes turns a stored "{}" into an empty string.
            setBytes(config.optString(KEYSTORE_BYTES));
        }

        if (config.has(KEYSTORE_PASSWORD)) {
            try {
                String keystorePass = config.optString(KEYSTORE_PASSWORD);
                if (StringUtils.isEmpty(keystorePass)) {
                    setKeystorePassword(keystorePass);
                } else {
                    setKeystorePassword(AESCrypto.decrypt(keystorePass));
                }
            } catch (Exception e) {
                log.error("Error occurred while decrypting keystore password! ", e);
                throw new JSONException("Could not decrypt keystore password!");
            }
        } else {
            setKeystorePassword("");
        }

        if (config.has(ALIAS)) {
            setAlias(config.optString(ALIAS));
        } else {
            setAlias("");
        }

        if (config.has(ALIAS_PASSWORD)) {
            try {
                String aliasPass = config.optString(ALIAS_PASSWORD);
                if (StringUtils.isEmpty(aliasPass)) {
                    setAliasPassword(aliasPass);
                } else {
                    setAliasPassword(AESCrypto.decrypt(aliasPass));
                }
            } catch (Exception e) {
                log.error("Error occurred while decrypting alias password! ", e);
                throw new JSONException("Could not decrypt alias password!");
            }
        } else {
            setAliasPassword("");
        }

        if (config.has(LOCAL_FILENAME)) {
            setLocalFilename(config.optString(LOCAL_FILENAME));
        }

    }

    /**
     * Deletes the file named by localFilename when it exists. A failed delete is only logged, and
     * localFilename keeps its value either way.
     */
    public void cleanKeystoreBytes(File dir) {
        if (getLocalFilename() != null) {
            File ksFile = new File(getLocalFilename());
            if (ksFile.exists()) {
                if (!ksFile.delete()) {
                    log.info("Unable to cleanup temporary keystore file: " + ksFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Copies the key entry named by alias, with its certificate chain, into a new in-memory
     * keystore of the same type and stores that to disk. Nothing is written when alias does not
     * name a key entry. The copied entry is re-protected with the keystore password rather than
     * the alias password, so the written file opens both the store and the key with one password.
     */
    public void writeKeystoreBytes(File dir) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException {

        KeyStore masterKeyStore = createFromBytes();
        // No candidate type could load the bytes; this counts as an error only when a keystore
        // file name is configured.
        if (masterKeyStore == null){
            if (StringUtils.isEmpty(filename)){
                return;
            }else{
                throw new IOException("Unable to recreate KeyStore from bytes");
            }
        }

        if (masterKeyStore.isKeyEntry(getAlias())) {
            String type = masterKeyStore.getType();


            String alias = getAlias();
            char[] keystorePass = makePassword(getPassword());
            char[] aliasPass = makePassword(getAliasPassword());

            if ((getPassword() != null) && (keystorePass == null)) {
            }
            if ((getAliasPassword() != null) && (aliasPass == null)) {
            }

            KeyStore tmpKeyStore = KeyStore.getInstance(type);
            // Loading from a null stream initializes an empty store, which a KeyStore needs before
            // setKeyEntry can add entries.
            tmpKeyStore.load(null, keystorePass);
            Key key = masterKeyStore.getKey(alias, aliasPass);
            Certificate[] certChain = masterKeyStore.getCertificateChain(alias);

            tmpKeyStore.setKeyEntry(alias, key, keystorePass, certChain);

            File outFile;

            // When a local name is already set, the file goes to that path rather than into dir,
            // although dir is still created first.
            String localFileName = getLocalFilename();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // createTempFile needs a prefix of at least three characters, so alias "k" becomes
            // "k--", while "server" stays "server-". A type of JKS would give the suffix ".jks".
            if (StringUtils.isEmpty(localFileName)) {
                String prefix = StringUtils.rightPad(alias.toLowerCase() + "-", 3, '-');
                String suffix = "." + type.toLowerCase();
                outFile = File.createTempFile(prefix, suffix, dir);
            } else {
                outFile = new File(localFileName);
            }
            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                tmpKeyStore.store(fos, keystorePass);
                // Recorded only after store succeeds, and as a canonical path, so
                // cleanKeystoreBytes can find the file later.
                setLocalFilename(outFile.getCanonicalPath());
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }

    /**
     * createFromBytes(String) either returns a loaded store or throws. This method therefore
     * returns the first type, in enum order, that loads with the keystore password, or null when
     * none does; each attempt decodes the bytes again.
     */
    private String determineKeystoreTypeFromBytes() {
        //sort through SslCertInfo.KeystoreTypes values to try to determine which of the formats the keystore is in.
        SslCertInfo.KeystoreTypes[] types = SslCertInfo.KeystoreTypes.values();
        for (SslCertInfo.KeystoreTypes t : types) {
            try {
                if (createFromBytes(t.getValue()) != null) {
                    return t.getValue();
                }
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Same scan as determineKeystoreTypeFromBytes, but it returns the loaded store itself; null
     * means no type could load the bytes.
     */
    private KeyStore createFromBytes() {
        //sort through SslCertInfo.KeystoreTypes values to try to determine which of the formats the keystore is in.
        SslCertInfo.KeystoreTypes[] types = SslCertInfo.KeystoreTypes.values();
        for (SslCertInfo.KeystoreTypes type : types) {
            try {
                KeyStore ks = createFromBytes(type.getValue());
                if (ks != null) {
                    return ks;
                }
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * A wrong type, bad encoding or wrong keystore password all surface as exceptions from
     * decoding or from load.
     */
    private KeyStore createFromBytes(String type) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, DecoderException {
        KeyStore k = KeyStore.getInstance(type);
        InputStream bis = new ByteArrayInputStream(Base64.decodeAndUnzip(getBytes()));
        k.load(bis, makePassword(getPassword()));
        return k;
    }

    /**
     * Like toJsonObject, non-empty passwords are written encrypted; unlike it, the hash is always included.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEYSTORE_HASH, getSavedHash());
        json.put(KEYSTORE_FILENAME, getFilename());
        json.put(KEYSTORE_PASSWORD, StringUtils.isEmpty(getPassword()) ? getPassword() : AESCrypto.encryptOrEcho(getPassword()));
        json.put(KEYSTORE_BYTES, getBytes());
        json.put(ALIAS, getAlias());
        json.put(ALIAS_PASSWORD, StringUtils.isEmpty(getAliasPassword()) ? getAliasPassword() : AESCrypto.encryptOrEcho(getAliasPassword()));
        json.put(LOCAL_FILENAME, getLocalFilename());
        return json;
    }


    /**
     * Compares the same five fields that hashCode uses. savedHash and localFilename are left out,
     * so writing the local file or recording a hash changes neither equality nor the validation
     * cache key.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final KeystoreConfig that = (KeystoreConfig) o;

        if (alias != null ? !alias.equals(that.alias) : that.alias != null) {
            return false;
        }
        if (aliasPassword != null ? !aliasPassword.equals(that.aliasPassword) : that.aliasPassword != null) {
            return false;
        }
        if (bytes != null ? !bytes.equals(that.bytes) : that.bytes != null) {
            return false;
        }
        if (filename != null ? !filename.equals(that.filename) : that.filename != null) {
            return false;
        }
        if (password != null ? !password.equals(that.password) : that.password != null) {
            return false;
        }

        return true;
    }

    /**
     * Uses the usual multiply-by-31 fold. For example, with only filename "a" set, the result is
     * 97 × 31^4 = 89,581,537.
     */
    @Override
    public int hashCode() {
        int result = filename != null ? filename.hashCode() : 0;
        result = 31 * result + (bytes != null ? bytes.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (alias != null ? alias.hashCode() : 0);
        result = 31 * result + (aliasPassword != null ? aliasPassword.hashCode() : 0);
        return result;
    }

    /**
     * Writes seven objects in a fixed order: hash as an Integer, filename, bytes, keystore
     * password, alias, alias password, local filename. readObject reads them back in that same
     * order. Non-empty passwords go out AES-encrypted, and an encryption failure aborts
     * serialization with NotSerializableException.
     */
    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        oos.writeObject(getSavedHash());
        oos.writeObject(getFilename());
        oos.writeObject(getBytes());

        String keyStorePassword = StringUtils.EMPTY;
        try {
            if (StringUtils.isEmpty(getPassword())) {
                keyStorePassword = getPassword();
            } else {
                keyStorePassword = AESCrypto.encrypt(getPassword());
            }
        } catch (Exception e) {
            log.error("Error encrypting keystore password during serialization-writeObject. ", e);
            throw new NotSerializableException();
        }

        oos.writeObject(keyStorePassword);
        oos.writeObject(getAlias());

        String aliasPassword = StringUtils.EMPTY;
        try {
            if (StringUtils.isEmpty(getAliasPassword())) {
                aliasPassword = getAliasPassword();
            } else {
                aliasPassword = AESCrypto.encrypt(getAliasPassword());
            }
        } catch (Exception e) {
            log.error("Error encrypting alias password during serialization-writeObject. ", e);
            throw new NotSerializableException();
        }

        oos.writeObject(aliasPassword);
        oos.writeObject(getLocalFilename());
    }

    /**
     * Mirrors writeObject's order. The bytes go through setBytes, so "{}" becomes "". Non-empty
     * passwords are decrypted, and a decryption failure becomes NotSerializableException.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        setSavedHash((Integer) in.readObject());
        setFilename((String) in.readObject());
        setBytes((String) in.readObject());

        String keystorePassword = (String) in.readObject();
        try {
            if (StringUtils.isEmpty(keystorePassword)) {
                setKeystorePassword(keystorePassword);
            } else {
                setKeystorePassword(AESCrypto.decrypt(keystorePassword));
            }
        } catch (Exception e) {
            log.error("Error decrypting keystore password during serialization-readObject. ", e);
            throw new NotSerializableException();
        }

        setAlias((String) in.readObject());

        String aliasPassword = (String) in.readObject();
        try {
            if (StringUtils.isEmpty(aliasPassword)) {
                setAliasPassword(aliasPassword);
            } else {
                setAliasPassword(AESCrypto.decrypt(aliasPassword));
            }
        } catch (Exception e) {
            log.error("Error decrypting alias password during serialization-readObject. ", e);
            throw new NotSerializableException();
        }

        setLocalFilename((String) in.readObject());
    }
}

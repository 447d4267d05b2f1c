package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.http.SslCertInfo;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

/**
 * Utility class to read in and write out a keystore's bytes.  The bytes are
 * carried as a base64 string and are written out as a keystore file.
 */
public class KeystoreUtil {

    private static final Log log = LogFactory.getLog(KeystoreUtil.class.getName());
    /**
     * Singleton instance
     */
    private static KeystoreUtil keystoreUtil = new KeystoreUtil();

    /**
     * Singleton class
     */
    private KeystoreUtil() {

    }

    /**
     * Returns the singleton instance
     *
     * @return the shared instance
     */
    public static KeystoreUtil getInstance() {
        return keystoreUtil;
    }

    /**
     * Get the aliases from the keystore
     *
     * @param password
     * @param bytes
     * @return the aliases, empty if the keystore could not be loaded
     */
    public List<String> getAliases(final String password, final String bytes) {
        KeyStore ks = null;
        final List<String> aliases = new ArrayList<>();
        // Get the keystore
        try {
            final String type = this.determineKeystoreTypeFromBytes(bytes, password);
            if (type == null) {
                // Caught by the handler below so that an unrecognised keystore ends in the same
                // empty list as any other failure to get an instance.
                throw new KeyStoreException("Unable to determine KeyStore type");
            }
            ks = KeyStore.getInstance(type);
        } catch (final KeyStoreException e) {
            log.error("Unable to load keystore. ", e);
            return aliases;
        }

        // Load the keystore
        try (final ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decodeAndUnzip(bytes))) {
            ks.load(bis, this.makePassword(password));

            // Load the aliases
            final Enumeration<String> enumeration = ks.aliases();
            while (enumeration.hasMoreElements()) {
                aliases.add(enumeration.nextElement());
            }
        } catch (final Exception e) {
            // Any load failure, including a wrong password, gives the aliases gathered so far,
            // which is empty unless the enumeration itself throws.
            log.error("Unable to load keystore aliases. ", e);
            return aliases;
        }

        return aliases;
    }

    /**
     * @param bytes
     * @param password
     * @return the first keystore type that loads the bytes, or null if none does
     */
    private String determineKeystoreTypeFromBytes(final String bytes, final String password) {
        // Try various keystore types until it loads
        final SslCertInfo.KeystoreTypes[] types = SslCertInfo.KeystoreTypes.values();
        // Types are tried in the declaration order of SslCertInfo.KeystoreTypes, and the first
        // that loads wins, so a type earlier in that list can win for bytes that would also load
        // as a later one.
        for (final SslCertInfo.KeystoreTypes t : types) {
            try {
                // createFromBytes either returns a keystore or throws, so this continue is reached
                // only if a provider returns null.
                if (this.createFromBytes(t.getValue(), bytes, password) == null) {
                    continue;
                }
                return t.getValue();
            } catch (final Exception e) {
                // Try the next type
            }

        }

        return null;
    }

    /**
     * @param dir
     * @param bytes
     * @param keystoreAlias
     * @param password
     * @param aliasPassword
     * @param filename
     * @throws IOException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public void writeKeystoreBytes(final File dir, final String bytes, final String keystoreAlias, final String password, final String aliasPassword, final String filename)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        // A null here means none of the known keystore types could load the bytes with this
        // password.
        final KeyStore masterKeyStore = this.createFromBytes(bytes, password);
        if (masterKeyStore == null) {
            // With neither a loadable keystore nor a file name, this returns quietly rather than
            // failing.
            if (StringUtils.isEmpty(filename)) {
                // There's no keystore and no filename.  That's ok - just don't do anything.
                return;
            }

            throw new IOException("Unable to recreate KeyStore from bytes");
        }

        final char[] keystorePass = this.makePassword(password);
        // A non-empty alias that names a certificate-only entry, or is absent, falls through to
        // writing the whole keystore.
        if (StrUtil.isNotEmpty(keystoreAlias) && masterKeyStore.isKeyEntry(keystoreAlias)) {
            // Selected alias is a key entry, so create a new temporary keystore with the single
            // key entry
            final String type = masterKeyStore.getType();
            final String alias = keystoreAlias;
            final char[] aliasPass = this.makePassword(aliasPassword);
            final KeyStore tmpKeyStore = KeyStore.getInstance(type);
            // Loading with a null stream creates an empty keystore of the same type as the source.
            tmpKeyStore.load(null, keystorePass);
            // The key is read with the alias password but stored under the keystore password, so
            // the written file uses a single password.
            final Key key = masterKeyStore.getKey(alias, aliasPass);
            final Certificate[] certChain = masterKeyStore.getCertificateChain(alias);
            tmpKeyStore.setKeyEntry(alias, key, keystorePass, certChain);

            // Write out the temporary keystore with just the one key entry
            String localFileName = filename;
            if (!dir.exists()) {
                dir.mkdirs();
            }
            final File outFile;
            // With no file name, a unique temp file is created, for example "server-" plus a
            // random part plus ".jks" for alias "Server" and type JKS.
            if (StringUtils.isEmpty(localFileName)) {
                final String prefix = alias.toLowerCase() + "-";
                final String suffix = "." + type.toLowerCase();
                outFile = File.createTempFile(prefix, suffix, dir);
            } else {
                outFile = new File(dir, localFileName);
            }
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                tmpKeyStore.store(fos, keystorePass);
            }
        } else {
            // Asset could be a Truststore, so just dump it back out as a file
            if (StringUtils.isEmpty(filename)) {
                throw new IOException("Unable to recreate KeyStore from bytes because the file name is missing");
            }

            if (!dir.exists()) {
                dir.mkdirs();
            }
            final File outFile = new File(dir, filename);
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                masterKeyStore.store(fos, keystorePass);
            }
        }
    }

    /**
     * @param bytes
     * @param password
     * @return the keystore of the first type that loads the bytes, or null if none does
     */
    private KeyStore createFromBytes(final String bytes, final String password) {
        // Try various keystore types until it loads
        final SslCertInfo.KeystoreTypes[] types = SslCertInfo.KeystoreTypes.values();
        for (final SslCertInfo.KeystoreTypes type : types) {
            try {
                final KeyStore ks = this.createFromBytes(type.getValue(), bytes, password);
                if (ks == null) {
                    continue;
                }
                return ks;
            } catch (final Exception e) {
                // Do nothing and loop again
            }
        }

        return null;
    }

    /**
     * @param type
     * @param bytes
     * @param password
     * @return the loaded keystore
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws DecoderException
     */
    private KeyStore createFromBytes(final String type, final String bytes, final String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, DecoderException {
        final KeyStore k = KeyStore.getInstance(type);
        // Expects base64 text of zipped keystore bytes; the stream wraps an in-memory array, so
        // leaving it unclosed holds no file handle.
        final InputStream bis = new ByteArrayInputStream(Base64.decodeAndUnzip(bytes));
        k.load(bis, this.makePassword(password));
        return k;
    }

    /**
     * @param password
     * @return null or the chars
     */
    private char[] makePassword(final String password) {
        // A null password is passed to KeyStore.load as null, which loads the store without an
        // integrity check.
        if (password == null) {
            return null;
        }
        final char[] passChars = new char[password.length()];
        password.getChars(0, password.length(), passChars, 0);
        return passChars;
    }

    /**
     * True if the name is non-empty and consists of a single path element
     *
     * @param filename
     * @return
     */
    private boolean validateFilename(final String filename) {
        // Rejects anything with a directory part, so "a/b.jks" fails and "b.jks" passes.
        return StrUtil.isNotEmpty(filename) && (Paths.get(filename).getNameCount() == 1);
    }

    /**
     * @param localFilename    Name of keystore file
     * @param keystorePassword
     * @param newBytes         Base64 keystore bytes
     * @param keystoreAlias
     * @param aliasPassword
     * @param testExec
     */
    public String handleSSLFromJson(String localFilename, String keystorePassword, final String newBytes,
                                    final String keystoreAlias, String aliasPassword, final TestExec testExec)
            throws IOException {
        // Determine the current name of the keystore and it's bytes
        final Path keystorePath = this.resolveSessionKeystorePath(localFilename, testExec);
        if (keystorePath == null) {
            throw new IllegalStateException("Unable to resolve keystore path for: " + localFilename);
        }

        // Only a bare file name with bytes to write is handled; the checks below sort the
        // remaining combinations.
        if (this.validateFilename(localFilename) && !StrUtil.isEmpty(newBytes)) {
            // Handle the new keystore information
            // Parse the session state references in the passwords
            keystorePassword = this.tryDecryptingPassword(keystorePassword, testExec);
            aliasPassword = this.tryDecryptingPassword(aliasPassword, testExec);

            try {
                final String existingBytes = this.getKeystoreBytes(keystorePath.toString(), testExec);

                // The file is rewritten only when its current base64 differs from the incoming
                // text, which avoids needless writes.
                if (!StrUtil.safeEquals(existingBytes, newBytes)) {
                    this.writeKeystoreBytes(keystorePath.getParent().toFile(), newBytes, keystoreAlias,
                            keystorePassword,
                            StrUtil.isEmpty(aliasPassword) ? keystorePassword : aliasPassword,
                            keystorePath.getFileName().toString());
                }
            } catch (final Exception e) {
                log.error(e.getMessage(), e);
                throw new IOException("Failed while writing out keystore.", e);
            }

            // The returned path is the unresolved form, a state reference or a
            // project-root-relative default, not the resolved path that was written.
            return this.getUnresolvedKeystorePath(localFilename);
        }

        // Throw an exception only if the localFilename is invalid and some bytes have been wanted to get dumped to it
        if (!this.validateFilename(localFilename) && !StrUtil.isEmpty(newBytes)) {
            throw new IOException("Invalid file name: " + localFilename);
        }

        if (this.validateFilename(localFilename) && StrUtil.isEmpty(newBytes)) {
            throw new IOException("No bytes to write to " + localFilename);
        }

        // Reached only when the file name is invalid and there are no bytes, so the caller gets
        // null instead of an error.
        return null;
    }

    /**
     * Support nested password references
     *
     * @param password
     * @param testExec
     * @return
     */
    private String tryDecryptingPassword(final String password, final TestExec testExec) {
        // Each round applies state substitution and then decryption, and it stops once a round
        // changes nothing. A value that never settles recurses without bound.
        String prev = password;
        String tmp = password;
        tmp = testExec.parseInState(tmp);
        tmp = AESCrypto.decryptOrEcho(tmp);
        if (tmp.equals(prev)) {
            return tmp;
        }
        return this.tryDecryptingPassword(tmp, testExec);

    }

    /**
     * Get the full session reference path for the keystore for the given file name
     *
     * @param keystoreFile
     * @param testExec
     * @return
     */
    private Path resolveSessionKeystorePath(final String keystoreFile, final TestExec testExec) {

        // If file contains session state and is a single name element, parse it and use it
        final boolean hasState = TestExec.hasState(keystoreFile);
        // A bare name holding a state reference is returned exactly as parsed, without the default
        // directory being added.
        if (hasState && Paths.get(keystoreFile).getNameCount() == 1) {
            return Paths.get(testExec.parseInState(keystoreFile));
        }

        String keystoreFilePath = keystoreFile;
        // Parse in case the given string is a nested session reference
        if (hasState) {
            keystoreFilePath = testExec.parseInState(keystoreFilePath);
        }

        final Path keystore = Paths.get(keystoreFilePath);
        if (keystore.isAbsolute()) {
            // All set, no alterations to the path needed
            return keystore;
        } else if (keystore.getNameCount() > 1) {
            // This is some kind of relative thing and we don't support those.  Return null so the
            // caller goes down the error path.
            return null;
        }

        // A bare name goes into the project Data/keystores directory, and the state parse fills in
        // the {{LISA_PROJ_ROOT}} token.
        return Paths.get(testExec.parseInState(
                this.getDefaultPathForName(keystoreFilePath)));

    }

    /**
     * Get the unresolved path for the given keystore file name
     *
     * @param keystoreFile
     * @return
     */
    private String getUnresolvedKeystorePath(final String keystoreFile) {

        // If the keystoreFile isn't a file name we can work with - return null
        if (!this.validateFilename(keystoreFile)) {
            return null;
        }

        if (TestExec.hasState(keystoreFile)) {
            return keystoreFile;
        }

        return this.getDefaultPathForName(keystoreFile);

    }

    /**
     * @param keystoreName The name of the keystore file
     * @return
     */
    private String getDefaultPathForName(final String keystoreName) {
        return Paths.get("{{LISA_PROJ_ROOT}}").resolve("Data")
                .resolve("keystores")
                .resolve(keystoreName).toString();
    }

    /**
     * Returns the base64 encoded bytes of the referenced keystore file, or null if it does not exist
     *
     * @param keystoreFileRef -  The file name.
     * @param execContext
     * @return
     */
    public String getKeystoreBytes(final String keystoreFileRef, final TestExec execContext) {
        final Path keystoreLocalFile = this.resolveSessionKeystorePath(keystoreFileRef, execContext);
        if (keystoreLocalFile == null || !Files.exists(keystoreLocalFile)) {
            return null;
        }

        return Base64.encodeFromFile(keystoreLocalFile.toAbsolutePath().toString());
    }

    /**
     * @param incoming
     * @param existing
     * @return
     */
    private boolean keystoreNamesEqual(final String incoming, final String existing) {
        // They must both be null or both not be null
        return (incoming == null) == (existing == null)
                // If they're not equal, check path names to see if file names correspond
                && (incoming == null || existing.equals(incoming)
                || Paths.get(existing).getFileName().toString().equals(incoming));

    }

    /**
     * @param incomingKeystoreName
     * @param incomingBytes
     * @param currentKeystoreName
     * @param testExec
     * @return boolean
     */
    public boolean isKeystoreUpToDate(final String incomingKeystoreName, final String incomingBytes, final String currentKeystoreName,
                                      final TestExec testExec) {
        boolean alreadyUpdated = false;
        if (this.keystoreNamesEqual(incomingKeystoreName, currentKeystoreName)) {
            final String currentBytes = this.getKeystoreBytes(currentKeystoreName, testExec);
            // Missing on both sides counts as up to date.
            if ((currentBytes == null) && (incomingBytes == null)) {
                alreadyUpdated = true;
            } else if (StrUtil.safeEquals(incomingBytes, currentBytes)) {
                alreadyUpdated = true;
            }
        }
        return alreadyUpdated;
    }
}

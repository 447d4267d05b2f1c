/*
 * Implemented by recordings whose keystores are written to disk. updateLocalKeystores receives the
 * target directory and declares the same exceptions as KeystoreConfig.writeKeystoreBytes.
 */
package com.obvelor.lisa.vse;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public interface RecordingSupportsSSL {

    void updateLocalKeystores(File keyStoreDirectory) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException;

}

package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Implement this interface when a TransportProtocol supports recording from the portal.
 *
 */
public interface IPortalRecordingEnabled {

  /**
   * called to configure the transport protocol when the recorder is called initially.
   *
   * @param details
   * @param userInputRootDir
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   * @throws UnrecoverableKeyException
   * @throws KeyStoreException
   * @throws IOException
   */
  public void configureFromPortal(VSRecordingDetails details, File userInputRootDir) throws UnrecoverableKeyException,
      CertificateException, NoSuchAlgorithmException, KeyStoreException,
      IOException;

  /**
   * called when the final connection is made.
   *
   * @param details
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   * @throws UnrecoverableKeyException
   * @throws KeyStoreException
   * @throws IOException
   */
  public void configureFromPortalForFinish(VSRecordingDetails details) throws UnrecoverableKeyException,
  CertificateException, NoSuchAlgorithmException, KeyStoreException,
  IOException;

  /**
   * called when the recording is stopped.
   *
   * @param recordingConfig
   */
  public void recordingStopped(TransportProtocolConfig recordingConfig);

  /**
   * Get the recorder thread.
   */
  public Thread getRecorderThread();

}

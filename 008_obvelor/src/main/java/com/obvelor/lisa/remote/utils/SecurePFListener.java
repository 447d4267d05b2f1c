package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

/**
 * Decides which values of a frame are encrypted when it is serialized.
 */
public interface SecurePFListener {

    /**
     * @param frame the frame being serialized
     * @param path the path of the value within the frame
     * @param value the value
     * @return true to encrypt the value
     */
    public boolean shouldEncrypt(TransactionFrame frame, String path, String value);
}

package com.obvelor.lisa.model.mar;

import java.util.zip.ZipOutputStream;

/**
 * An object that writes a zip entry of some kind. It can be as simple as writing a byte array, or as complicated as encrypting the
 * stream as it goes.
 */
public interface IZipEntryWriter {
    /**
     * Write to the given zip output stream. Should not close the stream!
     * @param zos     dest
     * @param ctx     the object whose contents will be written out
     */
    public void write(ZipOutputStream zos, Object ctx);
}

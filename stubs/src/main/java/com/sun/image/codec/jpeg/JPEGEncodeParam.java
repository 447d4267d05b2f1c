/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam (the JPEG codec of old Sun JDKs, gone since JDK 7;
 * no registry serves it). Encoding settings: the quality.
 */
package com.sun.image.codec.jpeg;

public interface JPEGEncodeParam {
    /** quality from 0.0 (smallest) to 1.0 (best); forceBaseline keeps baseline quantization tables. */
    void setQuality(float quality, boolean forceBaseline);

    float getQuality();
}

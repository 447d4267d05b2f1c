package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.instrument.Rules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Utility class for compressing and decompressing strings.
 * @see Deflater
 * @see Inflater
 */

public class ZipUtils {
  /**
   * Prefixe identifiant une chaine compressee.
   */
  public static final String COMPRESSION_HEADER = "$$";

  /**
   * The default of Integer.MAX_VALUE means only strings of that length get compressed, which in
   * practice leaves compression off.
   */
  private static int COMPRESSION_THRESHOLD;
  
  static{
    COMPRESSION_THRESHOLD = Rules.getInt("TRANSACTION_COMPRESSION_THRESHOLD", Integer.MAX_VALUE);
  }
  
  public static void setCompressionThreashold(int threshold){
    COMPRESSION_THRESHOLD = threshold;
    // Also persisted as an agent property, not just changed in memory.
    Rules.setAgentProperty("TRANSACTION_COMPRESSION_THRESHOLD", threshold);
  }

  /**
   * Compresses a string of data for use in transactions.
   * 
   * @param input
   *            the raw string
   * @return the compressed string
   * @see ZipUtils#decompress(String)
   */

  public static String compress(String input) {
    if (input == null || input.length() == 0) {
      return input;
    }
    // An input already carrying the header is returned untouched, which avoids compressing twice;
    // plain text that happens to start with "$$" is passed through as is as well.
    if (input.startsWith(COMPRESSION_HEADER)) {
      return input;
    }
    // Strings shorter than the threshold are sent as is; decompress recognises them by the missing
    // header.
    if (input.length() < COMPRESSION_THRESHOLD){
      return input;
    }
    try {
      Deflater compressor = new Deflater();
      compressor.setLevel(Deflater.BEST_COMPRESSION);
      compressor.setInput(input.getBytes("UTF-8"));
      compressor.finish();

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      // The output can exceed one 1024-byte buffer, so deflate is looped until finished after
      // finish() has been called.
      while (!compressor.finished()) {
        int count = compressor.deflate(buf);
        baos.write(buf, 0, count);
      }
      compressor.end();

      return COMPRESSION_HEADER + Base64.encode(baos.toByteArray());
    }
    catch (IOException e) {
      Log.getLogger().warn("String could not be compressed: " + e.getMessage());
      return input;
    }
  }

  /**
   * Decompresses a compressed string of text data for use in transactions.
   * 
   * @param input
   *            the compressed string
   * @return the decompressed raw string
   * @see ZipUtils#compress(String)
   */

  public static String decompress(String input) {
    if (input == null || input.length() == 0) {
      return input;
    }
    // Without the header, the input is taken to be uncompressed and returned as is.
    if (input.startsWith(COMPRESSION_HEADER)) {
      input = input.substring(COMPRESSION_HEADER.length());
    }
    else {
      return input;
    }

    try {
      byte[] zipped = Base64.decode(input);
      // collect all bytes first so multi-byte characters are not split between buffers
      ByteArrayOutputStream uncompressed = new ByteArrayOutputStream();

      Inflater decompressor = new Inflater();
      decompressor.setInput(zipped);

      byte[] buf = new byte[1024];
      // If the input is truncated, inflate keeps returning 0 without finishing, so this loop does
      // not end.
      while (!decompressor.finished()) {
        int count = decompressor.inflate(buf);
        uncompressed.write(buf, 0, count);
      }
      decompressor.end();
      return new String(uncompressed.toByteArray(), "UTF-8");
    }
    catch (IOException e) {
      Log.getLogger().warn("String could not be decompressed: " + e.getMessage());
    }
    catch (DataFormatException e) {
      Log.getLogger().warn("String could not be decompressed: " + e.getMessage());
    }

    // On failure this returns the Base64 text with the header stripped, not the original input.
    return input;
  }

}

package com.obvelor.lisa.remote.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

//
// RandomAccessFile based reader
//

public class ReverseReader {
  private RandomAccessFile randomfile;

  private long position;

  /**
   * Steps back from end of file until readLine returns data, leaving position on the last byte; an
   * empty file leaves position negative.
   */
  public ReverseReader(String filename) throws IOException {
    randomfile = new RandomAccessFile(filename, "r");
    try {
    position = randomfile.length();
    randomfile.seek(position);
    String thisLine = randomfile.readLine();
    while (thisLine == null) {
        position--;
        if (position < 0)
          break;
        randomfile.seek(position);
        thisLine = randomfile.readLine();
        randomfile.seek(position);
    }
    } catch (IOException e) {
      randomfile.close();
      throw e;
    }
  }

  public void close() throws IOException {
    randomfile.close();
  }

  public String readLine() throws IOException {

    String finalLine = "";

    if (position < 0)
      return null;

    while (position >= 0) {
      randomfile.seek(position);
      int thisCode = randomfile.readByte();
      // Each byte becomes one char, so multi-byte characters are not decoded.
      char thisChar = (char) thisCode;
      // Treats CR, LF, CRLF and LFCR as one line break; at position 0 there is no byte before it.
      if (thisCode == 13 || thisCode == 10) {
        int nextCode = -1;
        if (position > 0) {
          randomfile.seek(position - 1);
          nextCode = randomfile.readByte();
        }
        if ((thisCode == 10 && nextCode == 13)
            || (thisCode == 13 && nextCode == 10)) {
          position--;
        }
        position--;
        break;
      } else {
        // Prepending per byte makes a line of n bytes cost about n squared char copies.
        finalLine = thisChar + finalLine;
        position--;
      }
    }
    return finalLine;
  }
}

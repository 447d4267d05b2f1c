package com.obvelor.lisa.util.os;

import java.io.File;
import java.io.FilenameFilter;

/** Implementation of FileNameFilter to determine if a file name starts with
 * the first 7 characters of another filename (or the whole name if it is no
 * longer than 8 characters).  Will return all files in the directory that
 * match the criteria.
 */
class FileFilter implements FilenameFilter {
  private String pattern;

  /** CTOR
   * @param name The name to filter by
   */
  public FileFilter(String name) {
    // For names longer than 8 characters the pattern is the first 7, e.g. "PROGRAM~1.EXE" gives
    // "PROGRAM"; names of exactly 8 are kept whole.
    if (name.length() > 8)
      pattern = name.substring(0, 7);
    else
      pattern = name;
  }

  /** Does my filter accept this file?
   * @return true if name starts with the pattern
   */
  public boolean accept(File dir, String name) {
    return name.startsWith(pattern);
  }
}

/*
 * Appends Transaction records to an XML file that is opened lazily on the first export. All file
 * state sits behind one lock. The first export creates missing parent directories and the writer
 * and writes the XML start; each export then writes one transaction. close writes the XML end only
 * if the file was opened, closes every tracked resource and resets the writer, and delete closes
 * first, then removes the file.
 */
package com.obvelor.lisa.vse.stateful.protocol;

import com.google.common.io.Closeables;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.xml.RawTrafficContext;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes out transaction information to an XML file
 */
final class Exporter
  implements Closeable
{

  private final File file;
  private final Object lock = new Object();
  private PrintWriter out;
  private final Set<Closeable> resources = new HashSet<Closeable>();

  /**
   * Constructor
   *
   * @param fileName
   */
  Exporter(String fileName) {
    this.file = new File(fileName);
  }

  /**
   * A failure to create parent directories or the writer is rethrown as an unchecked exception
   * naming the file.
   */
  private void initialize() {
    synchronized (this.lock) {
      FileWriter fw;
      try {
        final File parent = this.file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
          if (!parent.mkdirs()) {
            throw new IOException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.Exporter.str.0", new Object[] { parent }));
          }
        }
        fw = new FileWriter(this.file);
        // Both the raw writer and the PrintWriter are tracked, so close releases each one.
        this.resources.add(fw);
      }
      catch (Exception e) {
        throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.Exporter.str.1", new Object[] { this.file }), e);
      }
      this.out = new PrintWriter(fw);
      this.resources.add(this.out);
      RawTrafficContext.startXMLFile(this.out);
    }
  }

  private boolean initialized() {
    synchronized (this.lock) {
      return this.out != null;
    }
  }

  String getFileName() {
    return this.file.getAbsolutePath();
  }

  void export(Transaction transaction) {
    synchronized (this.lock) {
      // initialized() takes the same lock again, which Java monitors allow because they are
      // reentrant.
      if (!initialized()) {
        initialize();
      }
      RawTrafficContext.writeXML(this.out, transaction);
    }
  }

  @Override
  public void close() {
    synchronized (this.lock) {
      if (this.out != null) {
        RawTrafficContext.finishXMLFile(this.out);
      }
      closeResources();
      // After close, a later export would reopen the file with a new FileWriter, which truncates
      // what was written before.
      this.out = null;
    }
  }

  private void closeResources() {
    for (final Closeable resource : this.resources) {
      try {
        // Errors on close are swallowed, so one failing resource does not stop the rest from
        // closing.
        Closeables.close(resource, true);
      }
      catch (IOException e) {
        // suppressed
      }
    }
  }

  public void delete() {
    close();
    this.file.delete();
  }

}

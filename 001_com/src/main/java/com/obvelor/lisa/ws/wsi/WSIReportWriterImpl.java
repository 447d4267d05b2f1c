package com.obvelor.lisa.ws.wsi;

import com.obvelor.lisa.ws.ModuleWS;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.wsi.test.document.impl.DocumentWriterImpl;
import org.wsi.test.report.Report;
import org.wsi.test.report.ReportWriter;

/**
 * Implementation of the ReportWriter Interface
 */
public class WSIReportWriterImpl extends DocumentWriterImpl implements ReportWriter {
   /**
    * Buffer that setWriter replaces on each call; getOut returns whichever buffer is current, so
    * callers must read it after setWriter, not before.
    */
   private StringWriter out = new StringWriter();

   /**
    * Write a report to the specified output
    *
    * @param report  to be written to the output
    * @exception IllegalStateException if the output has not been set
    */
   public void write(Report report) throws IllegalStateException {
      // The inherited writer field is only set by setWriter, so calling this first fails here
      // rather than writing nowhere.
      if (writer == null)
         throw new IllegalStateException(ModuleWS.resources.get("autogen.ws.wsi.WSIReportWriterImpl.str.0", new String[0]));

      write(report, writer);
   }

   /**
    * Write a report to the specified output. Nothing is written here.
    *
    * @param report  to be written to the output
    * @param writer  the Writer where the report should be written to
    */
   public void write(Report report, Writer writer) {
      new PrintWriter(writer);
   }

   /**
    * Set the output for this writer. The output always goes to a fresh
    * in-memory buffer; the given name is ignored.
    *
    * @param out name of the output (ignored)
    *
    */
   public void setWriter(String out) throws UnsupportedEncodingException, FileNotFoundException {
      // A fresh buffer per call means a second setWriter discards anything written through the
      // previous PrintWriter.
      this.out = new StringWriter();
      this.writer = new PrintWriter(this.out);
   }

   public StringWriter getOut() {
      return out;
   }
}

package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A report key whose report lives as an XML file in the report directory; the file name itself
 * encodes the key fields, so the name and the key can be converted into each other.
 */
public class FileReportKey extends ReportKey implements Serializable {

   private static Log cat = LogFactory.getLog(FileReportKey.class.getName());

   /**
    * Separates the key fields inside a report file name; a field value containing this sequence
    * would shift every later field when the name is parsed back.
    */
   private static final String FILE_TOKEN_DELIM = "$$--$$";

   public static final String REPORT_TYPE_TAG   = "type";

   public static final String REPORT_TAG        = "ITKOReport";

   /**
    * The DOM instance that was read from the passed-in parse-able report stream
    * by the constructor.  This will only be used when the turned in InputStream
    * is an existing test report.
    */
   private transient Document repDoc            = null;

   private static final long serialVersionUID = 7014146966995277449L;


   /**
    * Write the starting XML tags for the prologue to a stand alone XML report
    * fragment for a single process.
    * @param ps          PrintWriter output to which to stream
    * @param key         FileReportKey whose key data is written into XML
    * @param type        String type of report name to be written into XML
    */
   public static void streamStartReport(PrintWriter ps, FileReportKey key, String type) {
      // Order matters: header, then the root report tag, then the type, then the key;
      // streamEndReport must be called afterwards to close the root tag.
      XMLUtils.streamXMLHeader(ps);
      XMLUtils.streamOpenTag(ps, FileReportKey.REPORT_TAG);

      XMLUtils.streamTagAndChild(ps, REPORT_TYPE_TAG, type);

      // Include the key
      key.writeXML(ps);
   }


   /**
    * Closes the root tag opened by streamStartReport; the two calls must be paired or the report
    * is not well-formed XML.
    */
   public static void streamEndReport(PrintWriter ps) {
      XMLUtils.streamCloseTag(ps, FileReportKey.REPORT_TAG);
   }


   /**
    * Constructor
    * @param type String run-type to be held in the instance
    * @param tc String test case name to be held in the instance
    * @param run String test run name to be held in the instance
    * @param host String host to be held in the instance
    * @param startTime Date run start time to be held in the instance
    * @param user String user to be held in the instance
    */
   public FileReportKey(String type, String tc, String run, String host, Date startTime, String user) {
      this.type = type;
      this.tc = tc;
      this.run = run;
      this.host = host;
      this.startTime = startTime;
      this.user = user;
   }


   public FileReportKey(String type, TestEvent ev) {
      this.type = type;
      this.tc = ev.getTestName();
      this.run = ev.getTestRun();
      // Host, user and start time come from the current process, not from the event, so the key
      // describes the run as seen locally at construction time.
      this.host = getLocalHost();
      this.user = getCurrentUser();
      this.startTime = new Date(); // now
   }


   @Override
   public void loadReport() throws LisaException {
      throw new LisaException("Not Implemented", new IllegalStateException());
   }


   /**
    * Standard constructor.  Will also prime the internal state w/ the passed-in
    * {@link #repDoc repDoc} if the turned in InputStream is a valid report.
    * @param is An InputStream to read the report XML from.
    */
   public FileReportKey(InputStream is) throws TestDefException {
      // Turn the InputStream into an XML DOM instance
      Document doc = null;
      try {
         // The document is parsed once here and looked up again below; a stream without a Key
         // child under the root is rejected as not being a report.
         doc = XMLUtils.openXMLDoc(is);

         Element keyEl = XMLUtils.findChildElement(doc.getDocumentElement(), "Key");
         if( keyEl == null) {
            throw new TestDefException(Strings.get("perfmgr.repkey.notareport"), null);
         }

      } catch ( TestDefException tde ) {
         // Rethrown as is so the "not a report" message is not wrapped in the generic bad-read
         // message below.
         throw tde;
      } catch ( Exception ex ) {
         throw new TestDefException(Strings.get("perfmgr.repkey.badread") + " " + ex.getMessage(), ex);
      }

      // Retrieve the key-related data from this imported doc so we can fill in our
      // member data.
      Element keyEl   = XMLUtils.findChildElement(doc.getDocumentElement(), "Key");
      this.type      = XMLUtils.findChildGetItsText(keyEl, "type");
      this.tc        = XMLUtils.findChildGetItsText(keyEl, "tc");
      this.run       = XMLUtils.findChildGetItsText(keyEl, "run");
      this.host      = XMLUtils.findChildGetItsText(keyEl, "host");
      this.user      = XMLUtils.findChildGetItsText(keyEl, "user");

      String s = XMLUtils.findChildGetItsText(keyEl, "time");
      // A missing or unparsable time falls back to the current time, so startTime is never null
      // after this constructor.
      if (s != null)
         try {
            this.startTime   = getReportSDF().parse(s);
         } catch(Exception ex ) {
            ;// Let us fall through to the Date-creation below
         }

      if( this.startTime == null)
         this.startTime   = new Date();

      // The passed-in stream has a saved report -- nice!
      // So let's save the read DOM so we can quickly access it later, if requested.
      this.repDoc = doc;
      // The stored document serves fetchReport; the field is transient, so a deserialized instance
      // returns null from fetchReport.
      this.cs = null;
   }


   @Override
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP", justification = "documented null return")
   public Boolean allTestsPassed() {
      // Null means the pass state is unknown for this key type, not that tests failed.
      return null;
   }


   /**
    * Fetch the already-stored report.
    * @return Document   DOM instance that was previosly initialized if a valid
    * report stream had been passed to this FileReportKey, or null if no report was previously stored.
    */
   @Override
   public Document fetchReport() throws LisaException {
      return this.repDoc;
   }


   public byte[] readRepFileFromDisk() throws IOException, FileNotFoundException {
      String fn        = this.toParsableFileName();
      String fc        = StreamHelp.readFileIntoString(fn);

      // The file text is re-encoded as UTF-8 whatever encoding it was read with.
      byte[] repBytes = fc.getBytes("UTF-8");

      return repBytes;
   }


   private InputStream readRepFileIntoStream()
                    throws IOException, FileNotFoundException {
      String fn         = this.toParsableFileName();

      InputStream is    = StreamHelp.fileOpener(fn);
      return new BufferedInputStream(is);
   }


   public InputStream fetchReportStream() throws LisaException {
      return null;
   }


   @Override
   public void deleteReport() throws LisaException {
      // TODO Implement this
   }


   public void writeXML(PrintWriter ps) {
      XMLUtils.streamOpenTag(ps, "Key");
      XMLUtils.streamTagAndChild(ps, "type", this.type);
      XMLUtils.streamTagAndChild(ps, "tc", this.tc);
      XMLUtils.streamTagAndChild(ps, "run", this.run);
      XMLUtils.streamTagAndChild(ps, "host", this.host);
      XMLUtils.streamTagAndChild(ps, "user", this.user);
      // A null start time is written as an empty tag, which the stream constructor then replaces
      // with the current time.
      XMLUtils.streamTagAndChild(ps, "time",
                                  (this.startTime == null) ? "" :
                                  getReportSDF().format(this.startTime));
      XMLUtils.streamCloseTag(ps, "Key");
   }


   public String toParsableFileName() {
      return makeFileName(false);
   }


   public String toTempParsableFileName() {
      return makeFileName(true);
   }


   /**
    * The temp name will end in .tmp and be parsable, the perm name is the same
    * BUT the extension is ".xml".
    * So we just do a simple file rename.
    */
   public void convertTempToPermFileName() {
      File f = new File(this.toTempParsableFileName());
      File to = new File(this.toParsableFileName());
      // Rename failure (for example when the target already exists on some platforms) is raised
      // unchecked rather than leaving the temp file silently in place.
      if(!f.renameTo(to))
         throw new RuntimeException("Failed to rename " + f + " to " + to);
   }


   /**
    * Builds reportDir + type, tc, run, user, host, time joined by the delimiter, then ".tmp" or
    * ".xml". The field order here must match the token order parsed by the String constructor.
    * startTime must be non-null.
    */
   private String makeFileName(boolean tempName) {
      StringBuffer sb   = new StringBuffer();
      sb.append(reportDir);

      sb.append(this.type).             append(FILE_TOKEN_DELIM);
      sb.append(this.tc).               append(FILE_TOKEN_DELIM);
      sb.append(this.run).              append(FILE_TOKEN_DELIM);
      sb.append(this.user).             append(FILE_TOKEN_DELIM);
      sb.append(this.host).             append(FILE_TOKEN_DELIM);
      sb.append(getReportSDF().format(this.startTime));

      if( tempName)
         sb.append(".tmp");
      else
         sb.append(".xml");

      return sb.toString();
   }


   /**
    * Parses the key data out of a report file name, as used by the
    * buildRepKeysFromReporDir() static method.
    */
   public FileReportKey(String fileName) throws Exception {
      try {
         // Only the part after the first separator is dropped, so the argument is expected to be a
         // bare name or a single-level path.
         if( fileName.indexOf(File.separatorChar) > -1)
            fileName = fileName.substring( fileName.indexOf(File.separatorChar) + 1);

         if( fileName.endsWith(".xml"))
            fileName = fileName.substring(0, fileName.length()-4);

         String[] tokens   = new String[6];
         String stringLeft = fileName;
         // Splits off the first five delimited fields; if a delimiter is missing, indexOf gives -1
         // and substring throws, which is reported as a bad key below.
         for(int i=0; i < (tokens.length-1); i++) {
            int index = stringLeft.indexOf(FILE_TOKEN_DELIM);
            tokens[i] = stringLeft.substring(0, index);
            stringLeft = stringLeft.substring(index+FILE_TOKEN_DELIM.length());
         }
         // Whatever remains after the fifth delimiter is the timestamp, so it must not contain the
         // delimiter itself.
         tokens[5] = stringLeft;

         this.type      = tokens[0];
         this.tc        = tokens[1];
         this.run       = tokens[2];
         this.user      = tokens[3];
         this.host      = tokens[4];
         this.startTime = getReportSDF().parse(tokens[5]);
      } catch( Exception ex ) {
         cat.error(Strings.get("perfmgr.repkey.ex"), ex);
         // The cause is logged but not chained; callers get only the message.
         throw new Exception(Strings.get("perfmgr.repkey.badreadrepkey") + " " + ex.getMessage());
      }
   }


   /**
    * Build a FileReportKey for every xml report file in the reports directory,
    * keeping only those that match at least one of the given filters (all of
    * them if no filters are given).
    */
   public static List<FileReportKey> buildRepKeysFromReporDir(List<ReportKey> filterList) {
      List<FileReportKey> keys  = new ArrayList<FileReportKey>();
      File repDir                = new File(ReportKey.getReportDir());

      // Get a list of all the xml files in the reports directory
      String[] files = repDir.list(new java.io.FilenameFilter() {
         @Override
      public boolean accept(File dir, String name) {
               // Only finished reports are listed; ".tmp" files still being written are skipped.
               return name.endsWith(".xml");
            }
         });

         // Some unknown error; getReportDir() didn't return a valid directory
         if (files == null)
         return keys;

         for ( int i = 0; i < files.length; i++ ) {
            String fn = files[i];

            try {
                  FileReportKey rk = new FileReportKey(fn);
               // A null or empty filter list keeps every key; otherwise a key is kept once if any
               // filter matches, with no duplicates.
               if(( filterList != null) && (! filterList.isEmpty())) {
                  for( Iterator iter = filterList.iterator(); iter.hasNext();) {
                     ReportKey filter = (ReportKey)  iter.next();
                     if( rk.matchesFilter( filter) ) {
                        keys.add(rk);
                        break;
                     }
                  }
               } else{
                     keys.add( rk);
               }
         } catch ( Exception ex ) {
            // Hmmm - an file named xml is our special directory but doesn't seem to have valid
            // format so skip it and go on.
               cat.info(Strings.get("perfmgr.rptlisttblmodel.ignoring") + " " +  fn, ex);
            }
        }

      return keys;
   }
}

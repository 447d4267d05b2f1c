package com.obvelor.lisa.xml.xmldiff.viewer;

import com.obvelor.lisa.xml.xmldiff.XMLDiffEngine;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.XMLDiffResult;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.netbeans.api.diff.Difference;
import org.netbeans.modules.diff.builtin.provider.BuiltInDiffProvider;
import org.xml.sax.SAXException;

/**
 * The provider implementation for NetBeans.
 */
public class XMLDiffProvider extends BuiltInDiffProvider {
  /**
   * Stays null until set or until the first diff, which then creates default options.
   */
  private XMLDiffOptions xmlDiffOptions;

  /**
   * Compute the differences between two XML input streams.
   *
   * @param r1 First stream.
   * @param r2 Second stream.
   */
  @Override
  public Difference[] computeDiff(Reader r1, Reader r2) throws IOException {
    // Both readers are required; failing here gives a clear message instead of a failure inside
    // readFully.
    if (r1 == null) {
      throw new NullPointerException("r1");
    }

    if (r2 == null) {
      throw new NullPointerException("r2");
    }

    // Created lazily, so options set through setXMLDiffOptions before the first diff are kept and
    // never replaced.
    if (xmlDiffOptions == null) {
      xmlDiffOptions = new XMLDiffOptions();
    }

    try {
      // Both inputs are read fully into memory because the engine works on whole strings, not
      // streams.
      List<XMLDiffResult> differences = XMLDiffEngine.computeDifferences(XMLDiffProvider.readFully(r1), XMLDiffProvider.readFully(r2), this.xmlDiffOptions);
      return XMLDiffProvider.createXMLDifferences(differences);
    } catch (SAXException e) {
      // computeDiff may only throw IOException, so XML parse errors are wrapped as unchecked
      // exceptions.
      throw new RuntimeException(e);
    }
  }

  /** Reads a reader fully. */
  private static String readFully(Reader reader) throws IOException {
    StringWriter sw = new StringWriter();
    int c;
    // Reads one character at a time until read returns -1; the reader is not closed here.
    while (-1 != (c = reader.read()))
      sw.write(c);
    return sw.toString();
  }

  /** Creates the list of NetBeans differences from XML differences. */
  private static Difference[] createXMLDifferences(List<XMLDiffResult> differences) {
    // Results are converted in order, so the output array keeps the engine's ordering; an empty
    // list gives an empty array.
    List<XMLDifference> tmp = new ArrayList<XMLDifference>();
    for (XMLDiffResult d : differences) {
      tmp.add(XMLDifference.createXMLDifference(d));
    }
    XMLDifference[] out = new XMLDifference[tmp.size()];
    return (XMLDifference[]) tmp.toArray(out);
  }

  /** Specifies the XML diff options being used. */
  public void setXMLDiffOptions(XMLDiffOptions xmlDiffOptions) {
    this.xmlDiffOptions = xmlDiffOptions;
  }
}

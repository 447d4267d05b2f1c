/*
 * Opens a Swing window showing an XMLDiffVisualizer view of one pair of hard-coded XML documents,
 * so the visual diff can be checked by hand. Each createDifferences helper wraps one pair of
 * constant strings in StringReaders and passes them to createView, and main puts one helper's
 * result in a frame. A second route, through createDiffPresenter and XMLDiffInfo, builds a
 * DiffPresenter that pairs XMLDiffProvider with the platform's graphical visualizer over string
 * input.
 */
package com.obvelor.lisa.xml.xmldiff.viewer;

import com.obvelor.lisa.netbeans.InitializeNetBeans;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.netbeans.modules.diff.builtin.DiffPresenter;
import org.netbeans.modules.diff.builtin.visualizer.GraphicalDiffVisualizer;
import org.netbeans.spi.diff.DiffVisualizer;

/** Test diff visualizer. */
public class TestDiffVisualizer {
  /**
   * Paired with example1_2, this document mixes many kinds of change at once: the lastUpdated
   * value differs and is written with single quotes and spaces around the equals sign, log is
   * empty here but has a child there, name has an extra b child here, the telephone and email text
   * differ, and the last child is person3 here but person4 there.
   */
  private static final String example1_1 =
      "<addressBook>\n" +
      "  <person lastUpdated = '2'>\n" +
      "    <log />\n" +
      "    <name>Sam Sample<b>Bold</b></name>\n" +
      "    <telephone>00000 111111</telephone>\n" +
      "    <email>sam@mail.example</email>\n" +
      "  </person>\n" +
      "  <person3><b>test1</b></person3>\n" +
      "</addressBook>";

  private static final String example1_2 =
      "<addressBook>\n" +
      "  <person lastUpdated=\"0\">\n" +
      "    <log>\n" +
      "      <lastLoggedIn>01032008</lastLoggedIn>\n" +
      "    </log>\n" +
      "    <name>Sam Sample</name>\n" +
      "    <telephone>00000 111112</telephone>\n" +
      "    <email>sam@mail-uk.example</email>\n" +
      "  </person>\n" +
      "  <person4><b>test2</b></person4>\n" +
      "</addressBook>";

  /**
   * Differs from changeAttribute1_2 only in the value of foo, so a single attribute change is
   * expected.
   */
  private static final String changeAttribute1_1 =
      "<example foo=\"bar\">\n" +
      "    <new-element>This is new</new-element>\n" +
      "</example>";

  private static final String changeAttribute1_2 =
      "<example foo=\"baz\">\n" +
      "    <new-element>This is new</new-element>\n" +
      "</example>";

  /**
   * p1 is empty here and holds a new-element child in addElement1_2, which gives an added-element
   * case.
   */
  private static final String addElement1_1 =
      "<example>\n" +
      "  <p1></p1>\n" +
      "</example>";

  private static final String addElement1_2 =
      "<example>\n" +
      "  <p1>\n" +
      "    <new-element>This is new</new-element>\n" +
      "  </p1>\n" +
      "</example>";

  /**
   * Mixed content: text surrounds and follows the a element over several lines, and elementText1_2
   * rewrites, moves and extends that text, so the case exercises text differences rather than
   * element ones.
   */
  private static final String elementText1_1 =
      "<doc>\n" +
      "  <a>This is <b>some</b> text.</a>\n" +
      "Here\n" +
      "is\n" +
      "some\n" +
      "deleted\n" +
      "text.</doc>";

  private static final String elementText1_2 =
      "<doc>\n" +
      "And\n" +
      "here\n" +
      "is\n" +
      "some\n" +
      "new\n" +
      "text.  <a>This is different <b>some</b> text.\n" +
      "And some more text.\n" +
      "And yet some more text.\n" +
      "And here is\n" +
      " some more.</a>\n" +
      "</doc>";

  public static void main(String[] args) throws Exception {
    // Class.forName with one argument also initializes the named class, so its static
    // initialization runs before any diff component is built.
    Class.forName(InitializeNetBeans.class.getName());

    JFrame jf = new JFrame();
    // Call another createDifferences helper here to view a different pair of documents.
    JComponent dv = createDifferencesElementText1();
    jf.add(dv, BorderLayout.CENTER);
    jf.setSize(800, 600);
    jf.setVisible(true);
  }

  // Private helpers --------------------------------------------------------

  private static JComponent createDifferencesAddElement1() throws Exception {
    DiffVisualizer v = new XMLDiffVisualizer();
    // null is passed where the differences array would go; the cast throws ClassCastException if
    // the returned view is any Component other than a JComponent.
    return (JComponent) v.createView(null,
                                     "name1",
                                     "title1",
                                     new StringReader(addElement1_1),
                                     "name2",
                                     "title2",
                                     new StringReader(addElement1_2),
                                     "text/xml");
  }

  private static JComponent createDifferencesChangeAttribute1() throws Exception {
    DiffVisualizer v = new XMLDiffVisualizer();
    return (JComponent) v.createView(null,
                                     "name1",
                                     "title1",
                                     new StringReader(changeAttribute1_1),
                                     "name2",
                                     "title2",
                                     new StringReader(changeAttribute1_2),
                                     "text/xml");
  }

  private static JComponent createDifferencesExample1() throws Exception {
    DiffVisualizer v = new XMLDiffVisualizer();
    return (JComponent) v.createView(null,
                                     "name1",
                                     "title1",
                                     new StringReader(example1_1),
                                     "name2",
                                     "title2",
                                     new StringReader(example1_2),
                                     "text/xml");
  }

  private static JComponent createDifferencesElementText1() throws Exception {
    DiffVisualizer v = new XMLDiffVisualizer();
    return (JComponent) v.createView(null,
                                     "name1",
                                     "title1",
                                     new StringReader(elementText1_1),
                                     "name2",
                                     "title2",
                                     new StringReader(elementText1_2),
                                     "text/xml");
  }

  /**
   * The provider computes the differences with the XML engine and the GraphicalDiffVisualizer
   * draws them, both working from the readers that diffInfo supplies.
   */
  private static Component createDiffPresenter(XMLDiffInfo diffInfo) {
    DiffPresenter presenter = new DiffPresenter(diffInfo);
    presenter.setProvider(new XMLDiffProvider());
    presenter.setVisualizer(new GraphicalDiffVisualizer());
    return presenter;
  }

  private static class XMLDiffInfo extends DiffPresenter.Info {
    /** The XML for the first file. */
    private String firstXML;

    /** The XML for the second file. */
    private String secondXML;

    /**
     * Creates a new XMLDiffInfo for the given XML strings.
     *
     * @param firstXML First XML to diff.
     * @param secondXML Second XML to diff.
     * @param name1 Name for the first file.
     * @param name2 Name for the second file.
     * @param title1 Title for the first file.
     * @param title2 Title for the second file.
     * @param mimeType MIME type.
     */
    public XMLDiffInfo(String firstXML, String secondXML, String name1, String name2, String title1, String title2, String mimeType) {
      // The two trailing false arguments are fixed flags of the platform's Info constructor; the
      // XML strings are kept in fields so readers can be made on demand.
      super(name1, name2, title1, title2, mimeType, false, false);
      this.firstXML = firstXML;
      this.secondXML = secondXML;
    }

    /** Creates the reader for the first file. */
    public Reader createFirstReader() throws FileNotFoundException {
      // Each call wraps the stored string in a new StringReader, so the document can be read again
      // from the start; a StringReader never throws FileNotFoundException.
      return new StringReader(this.firstXML);
    }

    /** Creates the reader for the second file. */
    public Reader createSecondReader() throws FileNotFoundException {
      return new StringReader(this.secondXML);
    }
  }
}

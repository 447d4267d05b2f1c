package com.obvelor.lisa.vse.stateful.protocol.edi;

import com.berryworks.edireader.EDIReader;
import com.berryworks.ediwriter.EDIWriter;
import com.berryworks.ediwriter.EDIWriterFactory;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.edi.EDIUtils.EdiType;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A simple EDI editor components. The GUI contains two tabs one accepts EDI and
 * the other does XML. Toggling between the tabs will create a conversion
 * between the contents of the two. If a conversion fails, the switch to the
 * other tab is reverted.
 */
public class EDIEditor extends JPanel implements ChangeListener
{
    private static final long         serialVersionUID      = 1L;

    @NonNls
    private static final String       ADD_RS_RESULT         = "AddRSResult";
    @NonNls
    private static final String       ADD_UC_RESULT         = "AddUCResult";
    @NonNls
    private static final String       ADD_RS_OUT_PARAM      = "AddRSOutParam";
    @NonNls
    private static final String       ADD_SIMPLE_OUT_PARAM  = "AddSimpleOutParam";
    private static final Logger       logger                = Logger.getLogger(EDIEditor.class);
    /**
     * Sample X12 template used when generating EDI from XML.
     */
    @NonNls
    private static final String       EDI_TEMPLATE_X12      = "ISA*00*          *00*          *ZZ*SUBMITTERS ID  *ZZ*RECEIVERS ID   *010412*1253*U*00401*000000905*1*T*+~\n" +
                                                                    "GS*HC*SenderID*ReceiverID*20010412*1310*1*X*004010X098~";

    /**
     * Our type for the editor
     */
    private EdiType                   ediType               = null;

    /**
     * A NetBeans editor component showing a plain text panel.
     */
    private NetBeansEditorPanel       ediPanel;

    /**
     * A NetBeans editor component showing an XML text panel.
     */
    private NetBeansEditorPanel       xmlPanel;

    /**
     * Tabs to toggle between panels, as controlled by a {@link ChangeEvent}
     * listener to this object.
     */
    JTabbedPane                       tabs                  = new JTabbedPane();

    /**
     * The original edi panel information.
     */
    private String                    ediPanelOriginal      = null;

    /**
     * The original xml panel information.
     */
    private String                    xmlPanelOriginal      = null;

    /**
     * Intended to disable the listeners {@link #stateChanged(ChangeEvent)}
     */
    private boolean                   listenerEnabled       = true;

    public EDIEditor(String ediData,
                     EdiType ediType)
    {
        super(new BorderLayout());

        this.ediType = ediType;

        ediPanel = new NetBeansEditorPanel(EditorType.PLAIN);
        xmlPanel = new NetBeansEditorPanel(EditorType.XML);

        tabs.add(ModuleVSE.resources.get("edi.editor.rawEdi"), new JScrollPane(ediPanel));
        tabs.add(ModuleVSE.resources.get("edi.editor.xml"), new JScrollPane(xmlPanel));
        add(tabs, BorderLayout.CENTER);
        tabs.addChangeListener(this);

        // stash the editor content to see if anything has changed.
        ediPanel.setText(ediData);
        // The XML tab is filled once at construction without an error dialog; a failed conversion
        // leaves the XML tab empty rather than interrupting the caller.
        xmlPanel.setText(XMLUtils.xmlPrettyFormatter(toXML(ediPanel.getText(), false), false));
        // Snapshots both panels after the initial fill, so hasChanged() reports false until the
        // user edits something.
        clearChanges();

        // Follows setEnabled on this panel: disabling makes both editors read-only and disables
        // both tabs, so the view cannot be switched while locked.
        addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if ("enabled".equals(evt.getPropertyName()))
                {
                    final Boolean editable = (Boolean) evt.getNewValue();
                    ediPanel.setEditable(editable.booleanValue());
                    xmlPanel.setEditable(editable.booleanValue());
                    tabs.setEnabledAt(0, editable.booleanValue());
                    tabs.setEnabledAt(1, editable.booleanValue());
                }
            }
        });
    }

    public boolean isEditorValid()
    {
        return true;
    }

    /**
     * Empty is empty if null or zero-length.
     */
    public boolean isEmpty()
    {
        String text = getEDIText();
        return text == null || text.isEmpty();
    }

    public void setText(String text)
    {
        if (tabs.getSelectedIndex() == 1)
        {
            listenerEnabled = false;
            try
            {
                tabs.setSelectedIndex(0);
            } finally
            {
                listenerEnabled = true;
            }
        }
        ediPanel.setText(text);
    }

    public void setEdiType(EdiType ediType)
    {
        this.ediType = ediType;
    }

    public EdiType getEdiType()
    {
        return ediType;
    }

    /**
     * The EDI text.
     */
    public String getText()
    {
        /* if they converted to XML, then toEDI and see if the content changes. */
        if (tabs.getSelectedIndex() == 1)
        {
            String newEDIText = toEDI(xmlPanel.getText());
            if (newEDIText != null)
                ediPanel.setText(newEDIText);
        }
        return ediPanel.getText();
    }

    /**
     * Stores the current content as the old content, as we know there are no
     * new changes.
     */
    public void clearChanges()
    {
        ediPanelOriginal = ediPanel.getText();
        xmlPanelOriginal = xmlPanel.getText();
    }

    public String getEDIText()
    {
        return ediPanel.getText();
    }

    public String getXMLText()
    {
        return xmlPanel.getText();
    }

    /**
     * Determines if the EDI or XML have changed since the last
     * {@link #clearChanges()}.
     */
    public boolean hasChanged()
    {
        // Both originals are null only before the first clearChanges(), which the constructor
        // always calls, so this guard is a no-op after construction.
        if (ediPanelOriginal == null && xmlPanelOriginal == null)
            return false;
        if (ediPanel.getText().equals(ediPanelOriginal) && xmlPanel.getText().equals(xmlPanelOriginal))
            return false;

        return true;
    }

    /**
     * Transforms EDI to XML based on assumptions in the EDI text.
     */
    public String toXML(String ediInput, final boolean showErrorPanel)
    {
        // Empty or null input yields an empty string, not null; callers treat null alone as a
        // conversion failure.
        if (StringUtils.isEmpty(ediInput))
            return "";

        /*
         * Just for by any chance the creating application did not set the EDI
         * type let's accomodate with some simple code to detect the EDI type.
         */
        if (getEdiType() == null)
            setEdiType(EDIUtils.looksLikeEDI(ediInput));

        /* this will hold our results. */
        StringReader inputReader = null;
        Writer ediOutput = null;

        String returnString = "";
        try
        {
            /*
             * The EDIReader converts EDI to SAX events, which are fed to an
             * identity Transformer through our own SAXSource.
             */
            XMLReader ediReader = new EDIReader();
            // The EDIReader itself recognises the format from the stream; the stored EDI type is
            // not consulted for this direction.
            inputReader = new StringReader(ediInput);
            InputSource inputSource = new InputSource(inputReader);
    
            SAXSource source = new SAXSource(ediReader,  inputSource);
    
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            
            ediOutput = new StringWriter();
            StreamResult result = new StreamResult(ediOutput);
            transformer.transform(source, result);
            /* keep the generated XML. */
            returnString = ediOutput.toString(); 
        } catch (TransformerConfigurationException e) {
            logger.error("Unable to create Transformer", e);
            if (showErrorPanel)
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleVSE.resources.get("edi.editor.transformErrorTitle"),
                                      ModuleVSE.resources.get("edi.editor.unableToCreate"),
                                      e);
            // Null tells callers the conversion failed, so that stateChanged can revert the tab
            // switch.
            returnString = null;
        } catch (TransformerException e)
        {
            logger.error("The EDI payload cannot be edited in XML mode", e);
            if (showErrorPanel)
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleVSE.resources.get("edi.editor.transformErrorTitle"),
                                      ModuleVSE.resources.get("edi.editor.unableToTransform.xml"),
                                      e);
            returnString = null;
        }
        
        // Reached on success and on both caught failures. Any other runtime exception skips these
        // closes and propagates.
        inputReader.close();
        try
        {
            ediOutput.close();
        } catch (IOException e)
        {
            // ignored
        }
        
        return returnString;
    }

    /**
     * Converts XML to EDI based on the EDI type.
     */
    public String toEDI(String xmlInput)
    {
        // The single-argument form always shows an error dialog on failure.
        return toEDI(xmlInput, true);
    }

    /**
     * Converts XML to EDI based on the EDI type.
     */
    public String toEDI(String xmlInput, boolean showErrorPanel)
    {
        // Empty XML yields an empty EDI string, which callers accept as a valid conversion.
        if (StringUtils.isEmpty(xmlInput))
            return "";

        /*
         * Just for by any chance the creating application did not set the EDI
         * type let's accomodate with some simple code to detect the EDI type.
         */
        if (getEdiType() == null)
            setEdiType(EDIUtils.looksLikeEDIAsXML(xmlInput));

        try
        {
            StringReader xmlString = new StringReader(xmlInput);
            StringReader templateString = null;
            String s;
            // The type is never null here (detection above always sets one); a NON_EDI type falls
            // to the default branch and is reported as an unknown EDI type.
            switch (getEdiType())
            {
                case X12:
                    // The X12 writer needs an envelope template; the fixed ISA/GS header supplies
                    // it.
                    templateString = new StringReader(EDI_TEMPLATE_X12);
                    Document document = buildDom(xmlString);
                    StringWriter ediOutput = new StringWriter();
                    generate(document, templateString, ediOutput);
                    s = ediOutput.toString();
                    break;
                case HL7:
                    throw new IOException("HL7 EDI Type not supported.");
                default:
                    throw new IOException("Unknown EDI Type");
            }
            return s;
        } catch (IOException | SAXException | ParserConfigurationException e)
        {
            logger.error("Failure to transform XML to EDI", e);
            if (showErrorPanel)
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleVSE.resources.get("edi.editor.transformErrorTitle"),
                                      ModuleVSE.resources.get("edi.editor.unableToTransform.edi"),
                                      e);
            // Null signals failure to getText() and stateChanged, which then keep the previous EDI
            // or revert the tab.
            return null;
        }

    }

    private static Document buildDom(Reader xmlSource) throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations so no external entities get resolved
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource inputSource = new InputSource(xmlSource);
        return builder.parse(inputSource);
    }

    private static void generate(Document document,
                                 Reader ediTemplate,
                                 Writer ediOutput) throws SAXException, IOException
    {
        /* Tell the system to write the EDI */
        InputSource template = new InputSource(ediTemplate);
        // The template reader supplies the envelope layout; the DOM supplies the content that is
        // written.
        EDIWriter ediWriter = EDIWriterFactory.createEDIWriter(template);

        ediWriter.setDocument(document);
        ediWriter.write(ediOutput);
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        /*
         * listenerEnabled is cleared while a failed switch is reverted, so the
         * programmatic tab change does not trigger another conversion.
         */
        if (listenerEnabled)
            if (tabs.getSelectedIndex() == 0)
            {
                // Index 0 is the EDI tab, so the user has just switched from XML to EDI and the
                // XML is the source.
                final String oldEDIText = ediPanel.getText();

                /* convert the XML to EDI. */
                String newEDIText = toEDI(xmlPanel.getText());

                /* we only deal with converted stuff. */
                if (newEDIText != null)
                {
                    /* populate the EDI text only if the content has changed. */
                    if (!oldEDIText.trim().equals(newEDIText.trim()))
                        ediPanel.setText(newEDIText);
                }
                /* toEDI failed we need to failover to the other pane. */
                else
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                listenerEnabled = false;
                                tabs.setSelectedIndex(1);
                            } finally
                            {
                                listenerEnabled = true;
                            }
                        }
                    });
            }
            else
            {
                // The user switched to the XML tab, so the EDI is converted with errors shown.
                // Failure sends the selection back to the EDI tab.
                final String xml = toXML(ediPanel.getText(), true);
                if (xml != null)
                    xmlPanel.setText(XMLUtils.xmlPrettyFormatter(xml));
                else
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                listenerEnabled = false;
                                tabs.setSelectedIndex(0);
                            } finally
                            {
                                listenerEnabled = true;
                            }
                        }
                    });
            }
    }
}

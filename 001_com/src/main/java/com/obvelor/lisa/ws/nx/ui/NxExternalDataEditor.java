/*
 * Supplies the editor panels for web service attachment content, with the view itself left to
 * subclasses through setup(), which the constructor calls after storing the test case info.
 * loadEditorMap fills editorMap with one editor instance per attachment type. Each editor is given
 * an NxContent and a callback through setAttachment, keeps both, and on each edit writes its text
 * back with setData and runs the callback. The URL editors store only a location string and fetch
 * the resource to preview it. The Base64 and hex editors store encoded text and decode it into a
 * byte table. The text, XML, JSON and property editors store the typed text itself, and the XML
 * and JSON editors copy between a tree view and a raw view when the tab changes.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.JSONEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.FileNode;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxContent;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.xml.editor.XMLEditor;
import com.obvelor.util.ByteArrayTableModel;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.components.AnimatedJTabbedPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.apache.axis.encoding.Base64;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A text editor to edit external data nodes
 */
public abstract class NxExternalDataEditor extends JPanel {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";  // NOI18N

    /**
     * Static so that the static nested editors, which have no outer instance, can share it to
     * report fetch and decode failures.
     */
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.nx.ui.NxExternalDataEditor"); // NOI18N

    /**
     * Keyed by attachment type and filled by loadEditorMap. The field initializer runs before the
     * constructor body, so the map already exists when setup() is called from the constructor.
     */
    protected Map<NxWSStep.AttachmentType, AttachmentEditor> editorMap = new HashMap<NxWSStep.AttachmentType, AttachmentEditor>();

    protected TestCaseInfo tci;
    protected TestNodeInfo tni;

    /**
     * The constructor
     *
     * @param testCaseInfo the test case info
     */
    public NxExternalDataEditor(TestCaseInfo testCaseInfo) {
        // tci must be assigned before setup(), because loadEditorMap passes it to every editor and
        // PropertyAttachmentEditor reads its test exec while it is being built.
        this.tci = testCaseInfo;

        // setup() runs inside this constructor, before any subclass constructor body or subclass
        // field initializer has run, so a subclass's setup can rely on editorMap and tci but not
        // on fields of its own.
        setup();
    }

    /**
     * load the editor map
     */
    protected void loadEditorMap() {
        // Each type gets a fresh editor built from tci. Putting a key again would replace the
        // earlier editor under that key.
        editorMap.put(NxWSStep.AttachmentType.URL_BIN, new NxExternalDataEditor.URLBinaryAttachmentEditor(tci));
        editorMap.put(NxWSStep.AttachmentType.URL_TEXT, new NxExternalDataEditor.URLTextAttachmentEditor(tci));
        editorMap.put(NxWSStep.AttachmentType.URL_XML, new NxExternalDataEditor.URLXMLAttachmentEditor(tci));
        editorMap.put(NxWSStep.AttachmentType.XML, new NxExternalDataEditor.XMLAttachmentEditor(tci));
        editorMap.put(NxWSStep.AttachmentType.TEXT, new NxExternalDataEditor.TextAttachmentEditor(tci));
        editorMap.put(NxWSStep.AttachmentType.BASE64, new NxExternalDataEditor.Base64AttachmentEditor(tci));
        editorMap.put(NxWSStep.AttachmentType.HEX, new NxExternalDataEditor.HexAttachmentEditor(tci));
        // PROP and PROPURL get two separate PropertyAttachmentEditor instances, so they keep
        // separate current attachments and separate combo text even though the class is the same.
        editorMap.put(NxWSStep.AttachmentType.PROP, new NxExternalDataEditor.PropertyAttachmentEditor(tci));
        editorMap.put(NxWSStep.AttachmentType.PROPURL, new NxExternalDataEditor.PropertyAttachmentEditor(tci));
        editorMap.put(NxWSStep.AttachmentType.JSON, new NxExternalDataEditor.JSONAttachmentEditor(tci));
    }

    /**
     * This sets up the view
     */
    protected abstract void setup();

    /**
     * Update the editor panel
     */
    protected abstract void updateAttachmentEditor();

    /**
     * An attachment editor
     */
    protected interface AttachmentEditor {

        /**
         * @return the editor component
         */
        JComponent getComponent();

        /**
         * set the active attachment
         *
         * @param attachment the attachment
         * @param updater    when data is changed, this is run
         */
        void setAttachment(NxContent attachment, Runnable updater);
    }

    /**
     * A binary attachment editor
     */
    protected static class URLBinaryAttachmentEditor extends JPanel implements AttachmentEditor {
        private JTable table;
        /**
         * Backs the byte table. Each successful load replaces its contents through setData.
         */
        private ByteArrayTableModel model = new ByteArrayTableModel(16);
        private JScrollPane pane;
        private JCheckBox displayAsChars;
        private TestCaseInfo tci;
        /**
         * Holds the location string, which is what gets stored as the attachment data. The fetched
         * bytes are only shown and are never written back.
         */
        private PrefillCombo data;

        /**
         * Null until setAttachment is first called. updateData does nothing while it is null, so
         * text changes made during setup are not stored anywhere.
         */
        private NxContent currentAttachment;
        /**
         * Run after each write to the attachment. It must be non-null once currentAttachment is
         * set, because updateData calls it without checking.
         */
        private Runnable updater;

        /**
         * @param tci the test case info
         */
        protected URLBinaryAttachmentEditor(TestCaseInfo tci) {
            this.tci = tci;
            setup();
        }

        /**
         * Setup the GUI
         */
        protected void setup() {
            setLayout(new BorderLayout());
            // All three URL editors pass this same key together with the shared preferences
            // object.
            data = new PrefillCombo("lisa.ws.nx.attach.url", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
            data.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.15", new String[0]), ModuleLegacy.resources.getIcon("icon.browse", new Object[0]), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String url = LisaBrowseForStreamButton.browseFilesystem(true, ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLBinaryAttachmentEditor.str.0", new String[0]), null, SimpleFileFilter.allFilesFilter, URLBinaryAttachmentEditor.this, null, true);
                    // A null or empty result from the browse dialog, as when it is closed without
                    // a choice, leaves the combo text as it was.
                    if (url != null && url.length() > 0) {
                        data.setText(url);
                    }
                }
            });
            GridPanel gp = new GridPanel();
            JButton loadButton = new JButton(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLBinaryAttachmentEditor.str.2", new String[0]));
            // The load button fetches again from the current text. A location typed by hand is
            // therefore previewed only on demand or through setAttachment, not on each keystroke.
            loadButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    loadData();
                }
            });
            gp.add(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLBinaryAttachmentEditor.str.3", new String[0]), data.getComponent(), loadButton);
            add(gp.getPanel(), BorderLayout.NORTH);
            table = new JTable(model);
            table.setFont(new Font("Monospaced", Font.PLAIN, 14)); // NOI18N
            table.getTableHeader().setReorderingAllowed(false);
            pane = new JScrollPane(table);
            pane.setPreferredSize(new Dimension(300, 75));
            displayAsChars = new JCheckBox(ModuleWS.resources.get("autogen.ws.nx.ui.AttachmentsViewer.BinaryAttachmentViewer.str.1", new String[0]));
            // Toggling switches the model between byte and character display, then fires an update
            // over the model's rows so the table repaints with the new form.
            displayAsChars.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    model.setAsChar(displayAsChars.isSelected());
                    model.fireTableRowsUpdated(0, model.getRowCount());
                }
            });
            // Starts the check box in the model's current mode so the two agree before the first
            // toggle.
            displayAsChars.setSelected(model.isAsChar());
            JPanel sub = new JPanel(new BorderLayout());
            sub.add(displayAsChars, BorderLayout.NORTH);
            sub.add(pane, BorderLayout.CENTER);
            sub.setBackground(ClientUtils.generalThemeBackground);
            add(sub, BorderLayout.CENTER);
            // Inserts, removes and attribute changes all go to updateData, so the stored location
            // always follows the combo text.
            data.addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updateData();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateData();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateData();
                }
            });
        }

        /**
         * Copies the current location text into the attachment and notifies the owner. It is a
         * no-op until an attachment has been set.
         */
        private void updateData() {
            if (currentAttachment != null) {
                currentAttachment.setData(data.getText());
                updater.run();
            }
        }

        public JComponent getComponent() {
            return this;
        }

        /**
         * The fields are assigned before setText, so if the text change reaches the document
         * listener, updateData writes into the new attachment and runs the new callback rather
         * than the previous pair.
         */
        public void setAttachment(NxContent attachment, Runnable updater) {
            currentAttachment = attachment;
            this.updater = updater;
            data.setText(attachment.getData());
            // Fetches the preview for the new location at once, so switching attachments shows
            // their content without pressing load.
            loadData();
        }

        /**
         * Resolves property references in the location through the test exec's parseInState, then
         * fetches it. The true flag goes with the byte[] cast. On IOException the error is logged
         * and the table keeps its previous bytes.
         */
        private void loadData() {
            try {
                model.setData((byte[]) FileNode.fetchFile(tci.getTestExec().parseInState(data.getText()),true));
            } catch (IOException e) {
                log.error("Unabe to load binary file "+data.getText(), e);
            }
        }
    }

    /**
     * The base 64 attachment editor
     */
    protected static class Base64AttachmentEditor extends JPanel implements AttachmentEditor {
        private JTable table;
        private ByteArrayTableModel model = new ByteArrayTableModel(16);
        private JScrollPane pane;
        private JCheckBox displayAsChars;
        private TestCaseInfo tci;

        private NxContent currentAttachment;
        private Runnable updater;
        /**
         * Two tabs: the editable encoded text, and the decoded byte view.
         */
        private JTabbedPane requestTabs;
        /**
         * The editable Base64 text. This text, not the decoded bytes, is what updateData stores in
         * the attachment.
         */
        private NetBeansEditorPanel data;

        /**
         * The constructor
         *
         * @param tci the test case info
         */
        protected Base64AttachmentEditor(TestCaseInfo tci) {
            this.tci = tci;
            setup();
        }

        /**
         * Setup the GUI
         */
        protected void setup() {
            setLayout(new BorderLayout());

            requestTabs = new AnimatedJTabbedPane(JTabbedPane.TOP);
            data = new NetBeansEditorPanel(EditorType.XML);
            data.setEditable(true);
            data.setPreferredSize(new Dimension(300, 75));

            table = new JTable(model);
            table.setFont(new Font("Monospaced", Font.PLAIN, 14)); // NOI18N
            table.getTableHeader().setReorderingAllowed(false);
            pane = new JScrollPane(table);
            pane.setPreferredSize(new Dimension(300, 75));
            displayAsChars = new JCheckBox(ModuleWS.resources.get("autogen.ws.nx.ui.AttachmentsViewer.BinaryAttachmentViewer.str.1", new String[0]));
            displayAsChars.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    model.setAsChar(displayAsChars.isSelected());
                    model.fireTableRowsUpdated(0, model.getRowCount());
                }
            });
            displayAsChars.setSelected(model.isAsChar());

            final JPanel sub = new JPanel(new BorderLayout());
            sub.add(displayAsChars, BorderLayout.NORTH);
            sub.add(pane, BorderLayout.CENTER);
            sub.setBackground(ClientUtils.generalThemeBackground);

            // The encoded text is the first tab and the byte view the second. The change listener
            // below finds the byte tab by comparing against sub, not by index.
            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.Base64AttachmentEditor.str.0", new String[0]), data);
            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.Base64AttachmentEditor.str.1", new String[0]), sub);
            add(requestTabs, BorderLayout.CENTER);

            data.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updateData();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateData();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateData();
                }
            });

            // Decodes only when the byte tab becomes the selected one. Typing in the text tab does
            // not decode again on each keystroke, yet the byte view is current whenever it is
            // shown.
            requestTabs.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent changeEvent) {
                    if (sub == requestTabs.getSelectedComponent()) {
                        loadData();
                    }
                }
            });
        }

        private void updateData() {
            if (currentAttachment != null) {
                currentAttachment.setData(data.getText());
                updater.run();
            }
        }

        /**
         * returns the editor component
         *
         * @return the editor component
         */
        public JComponent getComponent() {
            return this;
        }

        /**
         * Set the binary attachment
         *
         * @param attachment the attachment
         */
        public void setAttachment(NxContent attachment, Runnable updater) {
            currentAttachment = attachment;
            this.updater = updater;
            data.setText(attachment.getData());
            loadData();
        }

        /**
         * Resolves property references first and then decodes, so a property holding Base64 text
         * is shown as its bytes. For example, AAEC decodes to the three bytes 0, 1 and 2.
         */
        private void loadData() {
            byte[] bytes = Base64.decode(tci.getTestExec().parseInState(data.getText()));
            // A null decode result becomes an empty array, so the table is cleared to no rows
            // instead of being handed null.
            if (bytes == null) bytes = new byte[0];
            model.setData(bytes);
        }
    }

    /**
     * The hex attachment editor
     */
    protected static class HexAttachmentEditor extends JPanel implements AttachmentEditor {
        private JTable table;
        private ByteArrayTableModel model = new ByteArrayTableModel(16);
        private JScrollPane pane;
        private JCheckBox displayAsChars;
        private TestCaseInfo tci;

        private NxContent currentAttachment;
        private Runnable updater;
        private JTabbedPane requestTabs;
        private NetBeansEditorPanel data;


        /**
         * The constructor
         *
         * @param tci the test case info
         */
        protected HexAttachmentEditor(TestCaseInfo tci) {
            this.tci = tci;
            setup();
        }

        /**
         * Setup the GUI
         */
        protected void setup() {
            setLayout(new BorderLayout());

            requestTabs = new AnimatedJTabbedPane(JTabbedPane.TOP);
            data = new NetBeansEditorPanel(EditorType.XML);
            data.setEditable(true);
            data.setPreferredSize(new Dimension(300, 75));

            table = new JTable(model);
            table.setFont(new Font("Monospaced", Font.PLAIN, 14)); // NOI18N
            table.getTableHeader().setReorderingAllowed(false);
            pane = new JScrollPane(table);
            pane.setPreferredSize(new Dimension(300, 75));
            displayAsChars = new JCheckBox(ModuleWS.resources.get("autogen.ws.nx.ui.AttachmentsViewer.BinaryAttachmentViewer.str.1", new String[0]));
            displayAsChars.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    model.setAsChar(displayAsChars.isSelected());
                    model.fireTableRowsUpdated(0, model.getRowCount());
                }
            });
            displayAsChars.setSelected(model.isAsChar());

            final JPanel sub = new JPanel(new BorderLayout());
            sub.add(displayAsChars, BorderLayout.NORTH);
            sub.add(pane, BorderLayout.CENTER);
            sub.setBackground(ClientUtils.generalThemeBackground);

            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.HexAttachmentEditor.str.0", new String[0]), data);
            // The byte tab reuses the Base64 editor's title key, so both editors label their byte
            // view the same way.
            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.Base64AttachmentEditor.str.1", new String[0]), sub);
            add(requestTabs, BorderLayout.CENTER);

            data.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updateData();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateData();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateData();
                }
            });

            // Same lazy refresh as the Base64 editor: the hex text is decoded again only when the
            // byte tab is shown, plus once in setAttachment.
            requestTabs.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent changeEvent) {
                    if (sub == requestTabs.getSelectedComponent()) {
                        loadData();
                    }
                }
            });
        }

        private void updateData() {
            if (currentAttachment != null) {
                currentAttachment.setData(data.getText());
                updater.run();
            }
        }

        /**
         * returns the editor component
         *
         * @return the editor component
         */
        public JComponent getComponent() {
            return this;
        }

        /**
         * Set the Hex attachment
         *
         * @param attachment the attachment
         */
        public void setAttachment(NxContent attachment, Runnable updater) {
            currentAttachment = attachment;
            this.updater = updater;
            data.setText(attachment.getData());
            loadData();
        }

        /**
         * Decodes two hex digits per byte after resolving properties. For example, 0aff gives the
         * two bytes 0x0a and 0xff, and an empty string gives no bytes.
         */
        private void loadData() {
            byte[] bytes = null;
            try {
                bytes = Hex.decodeHex(tci.getTestExec().parseInState(data.getText()).toCharArray());
            } catch (DecoderException e) {
                // An odd number of digits, such as abc, or a non-hex character makes decodeHex
                // throw. The error is logged and bytes stays null.
                log.error("Unable to convert hex string into binary", e);
            }
            // After a failed decode the table is cleared to an empty array rather than keeping the
            // old bytes.
            if (bytes == null) bytes = new byte[0];
            model.setData(bytes);
        }

    }

    /**
     * An XML attachment editor that uses a URL
     */
    protected static class URLXMLAttachmentEditor extends JPanel implements AttachmentEditor {
        private TestCaseInfo tci;
        private PrefillCombo data;

        private NxContent currentAttachment;
        private Runnable updater;
        private NetBeansEditorPanel view;

        /**
         * @param tci the test case info
         */
        protected URLXMLAttachmentEditor(TestCaseInfo tci) {
            this.tci = tci;
            setup();
        }

        /**
         * Setup the GUI
         */
        protected void setup() {
            setLayout(new BorderLayout());
            data = new PrefillCombo("lisa.ws.nx.attach.url", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
            data.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.15", new String[0]), ModuleLegacy.resources.getIcon("icon.browse", new Object[0]), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The browse dialog offers XML-family extensions under one description key.
                    // The chosen path replaces the combo text only when it is non-empty.
                    String url = LisaBrowseForStreamButton.browseFilesystem(true, ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLXMLAttachmentEditor.str.0", new String[0]), null, new SimpleFileFilter(new String[]{"xml","xsd","wsdl","dtd","tst","sgml","xhtml","xsl"},ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLXMLAttachmentEditor.str.6", new String[0])), URLXMLAttachmentEditor.this, null, true); // NOI18N
                    if (url != null && url.length() > 0) {
                        data.setText(url);
                    }
                }
            });
            GridPanel gp = new GridPanel();
            JButton loadButton = new JButton(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLBinaryAttachmentEditor.str.2", new String[0]));
            loadButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    loadData();
                }
            });
            gp.add(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLBinaryAttachmentEditor.str.3", new String[0]), data.getComponent(), loadButton);
            add(gp.getPanel(), BorderLayout.NORTH);

            view = new NetBeansEditorPanel(EditorType.XML);
            // The preview is read-only. Changes belong in the location, because the location is
            // what the attachment stores.
            view.setEditable(false);
            view.setPreferredSize(new Dimension(300, 75));
            add(view, BorderLayout.CENTER);

            data.addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updateData();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateData();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateData();
                }
            });
        }

        private void updateData() {
            if (currentAttachment != null) {
                currentAttachment.setData(data.getText());
                updater.run();
            }
        }

        public JComponent getComponent() {
            return this;
        }

        public void setAttachment(NxContent attachment, Runnable updater) {
            currentAttachment = attachment;
            this.updater = updater;
            data.setText(attachment.getData());
            loadData();
        }

        /**
         * Fetched in text form, matching the String cast, after property references in the
         * location are resolved. On IOException the error is logged and the view keeps its
         * previous text.
         */
        private void loadData() {
            try {
                view.setText((String) FileNode.fetchFile(tci.getTestExec().parseInState(data.getText()), false));
            } catch (IOException e) {
                log.error("Unabe to load binary file "+data.getText(), e);
            }
        }
    }

    /**
     * A text attachment editor that uses a URL
     */
    protected static class URLTextAttachmentEditor extends JPanel implements AttachmentEditor {
        private TestCaseInfo tci;
        private PrefillCombo data;

        private NxContent currentAttachment;
        private Runnable updater;
        private NetBeansEditorPanel view;

        /**
         * @param tci the test case info
         */
        protected URLTextAttachmentEditor(TestCaseInfo tci) {
            this.tci = tci;
            setup();
        }

        /**
         * Setup the GUI
         */
        protected void setup() {
            setLayout(new BorderLayout());
            data = new PrefillCombo("lisa.ws.nx.attach.url", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
            data.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.15", new String[0]), ModuleLegacy.resources.getIcon("icon.browse", new Object[0]), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Only txt and properties files are offered, and the XML editor's description
                    // key is reused for the filter.
                    String url = LisaBrowseForStreamButton.browseFilesystem(true, ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLTextAttachmentEditor.str.0", new String[0]), null, new SimpleFileFilter(new String[]{"txt","properties"},ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLXMLAttachmentEditor.str.6", new String[0])), URLTextAttachmentEditor.this, null, true); // NOI18N
                    if (url != null && url.length() > 0) {
                        data.setText(url);
                    }
                }
            });
            GridPanel gp = new GridPanel();
            JButton loadButton = new JButton(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLBinaryAttachmentEditor.str.2", new String[0]));
            loadButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    loadData();
                }
            });
            gp.add(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLBinaryAttachmentEditor.str.3", new String[0]), data.getComponent(), loadButton);
            add(gp.getPanel(), BorderLayout.NORTH);

            // Plain highlighting instead of XML is the only difference from
            // URLXMLAttachmentEditor's preview.
            view = new NetBeansEditorPanel(EditorType.PLAIN);
            view.setEditable(false);
            view.setPreferredSize(new Dimension(300, 75));
            add(view, BorderLayout.CENTER);

            data.addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updateData();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateData();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateData();
                }
            });
        }

        private void updateData() {
            if (currentAttachment != null) {
                currentAttachment.setData(data.getText());
                updater.run();
            }
        }

        public JComponent getComponent() {
            return this;
        }

        public void setAttachment(NxContent attachment, Runnable updater) {
            currentAttachment = attachment;
            this.updater = updater;
            data.setText(attachment.getData());
            loadData();
        }

        /**
         * Same fetch as URLXMLAttachmentEditor, in text form. The read-only view keeps its old
         * text when the fetch fails.
         */
        private void loadData() {
            try {
                view.setText((String) FileNode.fetchFile(tci.getTestExec().parseInState(data.getText()), false));
            } catch (IOException e) {
                log.error("Unabe to load binary file "+data.getText(), e);
            }
        }
    }

    /**
     * A text attachment editor
     */
    protected static class TextAttachmentEditor extends JPanel implements AttachmentEditor {
        private TestCaseInfo tci;
        private NetBeansEditorPanel data;

        private NxContent currentAttachment;
        private Runnable updater;

        /**
         * The constructor
         *
         * @param tci the test case info
         */
        protected TextAttachmentEditor(TestCaseInfo tci) {
            this.tci = tci;
            setup();
        }

        /**
         * Setup the GUI
         */
        protected void setup() {
            setLayout(new BorderLayout());
            // The typed text itself is the attachment data. This editor has no preview, no decode
            // and no load step.
            data = new NetBeansEditorPanel(EditorType.PLAIN);
            data.setEditable(true);
            data.setPreferredSize(new Dimension(300, 75));

            add(data, BorderLayout.CENTER);

            data.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updateData();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateData();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateData();
                }
            });
        }

        private void updateData() {
            if (currentAttachment != null) {
                currentAttachment.setData(data.getText());
                updater.run();
            }
        }

        /**
         * @return the editor component
         */
        public JComponent getComponent() {
            return this;
        }

        /**
         * Set the text attachment
         *
         * @param attachment the attachment
         */
        public void setAttachment(NxContent attachment, Runnable updater) {
            // Fields are set before the text, for the same reason as in the URL editors. Nothing
            // is loaded afterwards, because the text is the content.
            currentAttachment = attachment;
            this.updater = updater;
            data.setText(attachment.getData());
        }
    }

    /**
     * An XML attachment editor
     */
    protected static class XMLAttachmentEditor extends JPanel implements AttachmentEditor {
        private TestCaseInfo tci;
        private NetBeansEditorPanel data;
        /**
         * A tree view of the same XML as data. The two are copied into each other only when the
         * selected tab changes, not on every edit.
         */
        private XMLEditor xmlEditor;

        private NxContent currentAttachment;
        private Runnable updater;
        private JTabbedPane requestTabs;

        /**
         * @param tci the test case info
         */
        protected XMLAttachmentEditor(TestCaseInfo tci) {
            this.tci = tci;
            setup();
        }

        /**
         * Setup the GUI
         */
        protected void setup() {
            setLayout(new BorderLayout());

            requestTabs = new AnimatedJTabbedPane(JTabbedPane.TOP);
            data = new NetBeansEditorPanel(EditorType.XML);
            data.setEditable(true);
            data.setPreferredSize(new Dimension(300, 75));
            xmlEditor = new XMLEditor();

            // The tree tab is added first, so JTabbedPane makes it the tab selected when the
            // editor is created.
            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.24", new String[0]), NxWSStepEditor.treeIcon, xmlEditor);
            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.25", new String[0]), NxWSStepEditor.rawIcon, data);
            requestTabs.addChangeListener(new ChangeListener() {
                // Tracks whether the tree tab is the one being left, so the tree's XML is copied
                // back into the raw text only on leaving the tree.
                private boolean xmlEditorTabLastSelected = true;

                public void stateChanged(ChangeEvent changeEvent) {

                    if (xmlEditor == requestTabs.getSelectedComponent()) {
                        xmlEditorTabLastSelected = true;
                        // Entering the tree tab rebuilds the tree from the raw text, then gives it
                        // the current test exec through updateXmlEditor.
                        xmlEditor.setXML(data.getText());
                        updateXmlEditor();
                    } else if (xmlEditorTabLastSelected) {
                        // pulling parts back out of the editor. 
                        //  First save the editor data
                        String xml = xmlEditor.getXML();
                        // A null result leaves the raw text untouched. Otherwise, if setting the
                        // raw text reaches the document listener, the raw tab is already selected
                        // by then, so getRequestText stores that raw text.
                        if (xml != null) {
                            data.setText(xml);
                        }
                        xmlEditorTabLastSelected = false;
                    }
                }
            });

            add(requestTabs, BorderLayout.CENTER);

            // listen for the model changing in the doc
            data.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updateData();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateData();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateData();
                }
            });

            // listen for the model changing in the tree model
            xmlEditor.addTreeModelListener(new TreeModelListener() {
                // Tree edits are stored through getRequestText, which returns the tree's XML while
                // the tree tab is selected.
                public void treeNodesChanged(TreeModelEvent e) {
                    updateData();
                }

                public void treeNodesInserted(TreeModelEvent e) {
                    updateData();
                }

                public void treeNodesRemoved(TreeModelEvent e) {
                    updateData();
                }

                public void treeStructureChanged(TreeModelEvent e) {
                    updateData();
                }
            });
        }

        /**
         * Returns the tree's XML only when the tree tab is selected and that XML is non-empty.
         * Otherwise, including when the tree yields an empty string, it returns the raw text, so
         * tree content is ignored while the raw tab is showing.
         */
        public String getRequestText() {
            if (requestTabs.getSelectedComponent() == xmlEditor) {
                String xml = xmlEditor.getXML();
                if (!StrUtil.isEmpty(xml)) {
                    return xml;
                }
            }
            return data.getText();
        }

        /**
         * Called each time the tree tab is entered, so the tree works against the test case's
         * current test exec.
         */
        private void updateXmlEditor() {
            xmlEditor.setTestExec(tci.getTestExec());
        }

        /**
         * Stores whichever view getRequestText picks, then notifies the owner. It is a no-op until
         * an attachment has been set.
         */
        private void updateData() {
            if (currentAttachment != null) {
                currentAttachment.setData(getRequestText());
                updater.run();
            }
        }

        /**
         * @return the editor component
         */
        public JComponent getComponent() {
            return this;
        }

        /**
         * Set the XML attachment
         *
         * @param attachment the attachment
         */
        public void setAttachment(NxContent attachment, Runnable updater) {
            currentAttachment = attachment;
            this.updater = updater;
            // Both views load the same data, so whichever tab is selected starts out in step. The
            // fields are set first, so any listener call triggered here targets the new
            // attachment.
            data.setText(attachment.getData());
            xmlEditor.setXML(attachment.getData());
        }
    }

    /**
     * A property attachment editor
     */
    protected static class PropertyAttachmentEditor extends JPanel implements AttachmentEditor {
        private TestCaseInfo tci;
        private PrefillCombo data;

        private NxContent currentAttachment;
        private Runnable updater;

        /**
         * @param tci the test case info
         */
        protected PropertyAttachmentEditor(TestCaseInfo tci) {
            this.tci = tci;
            setup();
        }

        /**
         * Setup the GUI
         */
        protected void setup() {
            setLayout(new BorderLayout());
            // The combo is given the test exec's state properties as it stands when this editor is
            // built, and property indicators are switched on.
            data = new PrefillCombo("lisa.ws.nx.attach.property", null, tci.getTestExec().getStateProps(), LisaPrefs.getLisaPrefsObj(), false, this);
            data.setShowPropertyIndicators(true);
            GridPanel gp = new GridPanel();
            // Only the property name is entered and stored. No value is resolved or previewed in
            // this editor.
            gp.add(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.PropertyAttachmentEditor.str.0", new String[0]), data.getComponent());
            add(gp.getPanel(), BorderLayout.NORTH);

            data.addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updateData();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateData();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateData();
                }
            });
        }

        /**
         * Writes the property name text into the attachment and notifies the owner, once an
         * attachment has been set.
         */
        private void updateData() {
            if (currentAttachment != null) {
                currentAttachment.setData(data.getText());
                updater.run();
            }
        }

        /**
         * @return the editor component
         */
        public JComponent getComponent() {
            return this;
        }

        /**
         * Set the property attachment
         *
         * @param attachment the attachment
         */
        public void setAttachment(NxContent attachment, Runnable updater) {
            // Only the combo text is set. With no preview there is nothing to load, unlike the URL
            // editors.
            currentAttachment = attachment;
            this.updater = updater;
            data.setText(attachment.getData());
        }
    }

    /**
     * A JSON attachment editor
     */
    protected static class JSONAttachmentEditor extends JPanel implements AttachmentEditor {
        private TestCaseInfo tci;
        private NetBeansEditorPanel data;
        private JSONEditor jsonEditor;

        private NxContent currentAttachment;
        private Runnable updater;
        private JTabbedPane requestTabs;

        /**
         * The constructor
         *
         * @param tci the test case info
         */
        protected JSONAttachmentEditor(TestCaseInfo tci) {
            this.tci = tci;
            setup();
        }

        /**
         * Setup the GUI
         */
        protected void setup() {
            setLayout(new BorderLayout());

            requestTabs = new AnimatedJTabbedPane(JTabbedPane.TOP);
            data = new NetBeansEditorPanel(EditorType.JSON);
            data.setEditable(true);
            data.setPreferredSize(new Dimension(300, 75));
            // A tree view of the same JSON as data, constructed with false. The two views are
            // copied into each other only on tab changes.
            jsonEditor = new JSONEditor(false);

            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.35", new String[0]), NxWSStepEditor.treeIcon, jsonEditor);
            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.36", new String[0]), NxWSStepEditor.rawIcon, data);
            requestTabs.addChangeListener(new ChangeListener() {
                // This flag starts as true, so the first switch away from the tree tab copies the
                // tree's text into the raw editor even if the tree tab was never selected. The XML
                // editor's flag starts as true as well.
                private boolean jsonEditorTabLastSelected = true;

                public void stateChanged(ChangeEvent changeEvent) {

                    // Entering the tree tab reloads it from the raw text. Unlike the XML editor,
                    // no test exec is passed to the tree.
                    if (jsonEditor == requestTabs.getSelectedComponent()) {
                        jsonEditorTabLastSelected = true;
                        jsonEditor.setText(data.getText());
                    } else if (jsonEditorTabLastSelected) {
                        // pulling parts back out of the editor.
                        //  First save the editor data
                        String text = jsonEditor.getText();
                        // A null tree text leaves the raw text as it was. When the text is copied,
                        // the raw tab is already selected, so any resulting updateData stores the
                        // raw text.
                        if (text != null) {
                            data.setText(text);
                        }
                        jsonEditorTabLastSelected = false;
                    }
                }
            });

            add(requestTabs, BorderLayout.CENTER);

            // listen for the model changing in the doc
            data.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updateData();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateData();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateData();
                }
            });

            // listen for the model changing in the tree model
            jsonEditor.addTreeModelListener(new TreeModelListener() {
                public void treeNodesChanged(TreeModelEvent e) {
                    updateData();
                }

                public void treeNodesInserted(TreeModelEvent e) {
                    updateData();
                }

                public void treeNodesRemoved(TreeModelEvent e) {
                    updateData();
                }

                public void treeStructureChanged(TreeModelEvent e) {
                    updateData();
                }
            });
        }

        /**
         * Same choice as the XML editor. For example, with the tree tab selected and the tree
         * returning an empty string, the raw text is returned instead.
         */
        public String getRequestText() {
            if (requestTabs.getSelectedComponent() == jsonEditor) {
                String text = jsonEditor.getText();
                if (!StrUtil.isEmpty(text)) {
                    return text;
                }
            }
            return data.getText();
        }

        /**
         * Stores the text chosen by getRequestText, so tree edits and raw edits both reach the
         * attachment.
         */
        private void updateData() {
            if (currentAttachment != null) {
                currentAttachment.setData(getRequestText());
                updater.run();
            }
        }

        /**
         * @return the editor component
         */
        public JComponent getComponent() {
            return this;
        }

        /**
         * Set the JSON attachment
         *
         * @param attachment the attachment
         */
        public void setAttachment(NxContent attachment, Runnable updater) {
            // The tree is filled before the raw text. If the raw text change triggers updateData
            // while the tree tab is selected, the tree already holds the same content, and the
            // attachment gets back its own data.
            currentAttachment = attachment;
            this.updater = updater;
            jsonEditor.setText(attachment.getData());
            data.setText(attachment.getData());
        }
    }


}

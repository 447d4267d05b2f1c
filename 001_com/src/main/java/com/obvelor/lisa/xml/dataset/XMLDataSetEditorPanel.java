/*
 * Displays one record of an XML data set at a time and lets the user edit it, navigate between
 * records, add or remove records, and save or revert the whole set. A toolbar, a record-number
 * field and tab switches all lead to updateComponents, which loads the current record's XML into
 * the selected editor tab and refreshes the buttons and record counter. Two editors show the same
 * record: a tree editor and a text editor. Their change events go through listener adapters to
 * memoryContentsChanged, which copies the editor's XML back into the current record.
 * setDataSetModel must run before any navigation, because nearly every method reads dataSetModel
 * and currentIndex.
 */
package com.obvelor.lisa.xml.dataset;

import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.editor.XMLEditor;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.DefaultSingleSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.apache.log4j.Logger;

public class XMLDataSetEditorPanel extends JPanel
                                   implements ActionListener
{
   // <editor-fold defaultstate="collapsed" desc="private static final Logger logger = Logger.getLogger(XMLDataSetEditorPanel.class); ">
   private static final Logger logger = Logger.getLogger( XMLDataSetEditorPanel.class );
   // </editor-fold>
   
   // <editor-fold defaultstate="collapsed" desc="private int currentIndex;">
   private int currentIndex;
   // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="private XMLDataSetModel dataSetModel;">
   private XMLDataSetModel dataSetModel;
   // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="private NetBeansEditorPanel netBeansEditorPanel;">
   private NetBeansEditorPanel netBeansEditorPanel;
   // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="private XMLEditor xmlEditor;">
   private XMLEditor xmlEditor;
   // </editor-fold>
   
   // <editor-fold defaultstate="collapsed" desc="private DocumentAdapter documentAdapter = new DocumentAdapter();">
   private DocumentAdapter documentAdapter = new DocumentAdapter();
   // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="private TreeModelAdapter treeModelAdapter = new TreeModelAdapter();">
   private TreeModelAdapter treeModelAdapter = new TreeModelAdapter();
   // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="private TestExec testExec;">
   private TestExec testExec;
   // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="private JButton firstButton;">
   private JButton firstButton;
   // </editor-fold>
   // <editor-fold defaultstate="collapsed" desc="private JButton previousButton;">
   private JButton previousButton;
   // </editor-fold>
   // <editor-fold defaultstate="collapsed" desc="private JButton nextButton;">
   private JButton nextButton;
   // </editor-fold>
   // <editor-fold defaultstate="collapsed" desc="private JButton lastButton;">
   private JButton lastButton;
   // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="private JButton deleteButton;">
   private JButton deleteButton;
   // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="private JButton saveButton;">
   private JButton saveButton;
   // </editor-fold>
   // <editor-fold defaultstate="collapsed" desc="private JButton revertButton;">
   private JButton revertButton;
   // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="private JTextField recordNumberTextField;">
   private JTextField recordNumberTextField;
   // </editor-fold>
   
   // <editor-fold defaultstate="collapsed" desc="private JLabel recordCountLabel;">
   private JLabel recordCountLabel;
   // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="private JTabbedPane tabbedPane;">
   private JTabbedPane tabbedPane;
   // </editor-fold>

   /**
    * Creates new form XMLDataSetEditorPanel
    */
   public XMLDataSetEditorPanel()
   {
      initComponents();
   }

   /**
    * Builds the toolbar, the record-number field and the two-tab editor, then wires the listeners.
    * The separators first get a fixed height of 35. They are resized only after the buttons have
    * their icons and text, so they can match the delete button's real preferred height.
    */
   private void initComponents()
   {
      // Draws only a light gray line along the top and bottom edges instead of a full border.
      JPanel topPanel = new JPanel()
                        {
                           protected void paintBorder(Graphics g)
                           {
                              g.setColor(Color.LIGHT_GRAY);
                              g.drawLine(0, 0, getWidth() - 1, 0);
                              g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
                           }
                        };

      JPanel buttonPanel = new JPanel();
      firstButton = createButton(ModuleXML.resources.getIcon("autogen.xml.dataset.XMLDataSetEditorPanel.str.0", new Object[] { }), "first");
      previousButton = createButton(ModuleXML.resources.getIcon("autogen.xml.dataset.XMLDataSetEditorPanel.str.2", new Object[] { }), "previous");
      nextButton = createButton(ModuleXML.resources.getIcon("autogen.xml.dataset.XMLDataSetEditorPanel.str.4", new Object[] { }), "next");
      lastButton = createButton(ModuleXML.resources.getIcon("autogen.xml.dataset.XMLDataSetEditorPanel.str.6", new Object[] { }), "last");

      JSeparator separator1 = new JSeparator();

      JButton newButton = createButton(ModuleXML.resources.getIcon("autogen.xml.dataset.XMLDataSetEditorPanel.str.8", new Object[] { }), "new");
      JButton copyButton = createButton(ModuleXML.resources.getIcon("autogen.xml.dataset.XMLDataSetEditorPanel.str.10", new Object[] { }), "copy");
      deleteButton = createButton(ModuleXML.resources.getIcon("autogen.xml.dataset.XMLDataSetEditorPanel.str.12", new Object[] { }), "delete");

      JSeparator separator2 = new JSeparator();

      saveButton = createButton(ModuleXML.resources.getIcon("autogen.xml.dataset.XMLDataSetEditorPanel.str.14", new Object[] { }), "save");
      revertButton = createButton(ModuleXML.resources.getIcon("autogen.xml.dataset.XMLDataSetEditorPanel.str.16", new Object[] { }), "revert");

      JPanel recordNumberPanel = new JPanel();
      JPanel layoutPanel = new JPanel();
      JLabel recordLabel = new JLabel();
      recordNumberTextField = new JTextField();
      recordCountLabel = new JLabel();

      tabbedPane = new JTabbedPane();

      CellConstraints cc = new CellConstraints();

      // One column that grows with the panel, plus three rows: the toolbar, a line gap and a row
      // that fills the remaining height. The tabbed pane is therefore added at row 3, not row 2.
      setLayout(new FormLayout(
            ColumnSpec.decodeSpecs("default:grow"),
            new RowSpec[] {
               FormFactory.DEFAULT_ROWSPEC,
               FormFactory.LINE_GAP_ROWSPEC,
               new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1)
         }));

      topPanel.setLayout(new BorderLayout());

      buttonPanel.setOpaque(false);
      buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

      firstButton.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.18", new String[] { }));
      buttonPanel.add(firstButton);

      previousButton.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.19", new String[] { }));
      buttonPanel.add(previousButton);

      nextButton.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.20", new String[] { }));
      buttonPanel.add(nextButton);

      lastButton.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.21", new String[] { }));
      buttonPanel.add(lastButton);

      separator1.setOrientation(SwingConstants.VERTICAL);
      separator1.setOpaque(true);
      separator1.setPreferredSize(new Dimension(2, 35));
      buttonPanel.add(separator1);

      newButton.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.22", new String[] { }));
      buttonPanel.add(newButton);

      copyButton.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.23", new String[] { }));
      buttonPanel.add(copyButton);

      deleteButton.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.24", new String[] { }));
      buttonPanel.add(deleteButton);

      separator2.setOrientation(SwingConstants.VERTICAL);
      separator2.setOpaque(true);
      separator2.setPreferredSize(new Dimension(2, 35));
      buttonPanel.add(separator2);

      saveButton.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.25", new String[] { }));
      buttonPanel.add(saveButton);

      revertButton.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.26", new String[] { }));
      buttonPanel.add(revertButton);

      topPanel.add(buttonPanel, BorderLayout.CENTER);

      recordNumberPanel.setOpaque(false);
      recordNumberPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 5));

      layoutPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 5));

      recordLabel.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.27", new String[] { }));
      recordLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
      layoutPanel.add(recordLabel);

      recordNumberTextField.setMinimumSize(new Dimension(25, 20));
      recordNumberTextField.setPreferredSize(new Dimension(25, 20));
      layoutPanel.add(recordNumberTextField);

      recordCountLabel.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.28", new String[] { }));
      recordCountLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
      layoutPanel.add(recordCountLabel);

      recordNumberPanel.add(layoutPanel);

      topPanel.add(recordNumberPanel, BorderLayout.EAST);

      add(topPanel, cc.xy(1, 1));

      tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
      tabbedPane.setBorder(null);
      tabbedPane.setBackground(null);
      add(tabbedPane, cc.xy(1, 3));

      netBeansEditorPanel = new NetBeansEditorPanel(EditorType.XML);
      xmlEditor = new XMLEditor();
      // Marks "no record" until a model is supplied. No data set exists yet, so updateComponents
      // is not called here.
      setCurrentIndex(-1);
      // Matches the separators to the button height plus 4 pixels of padding, now that the buttons
      // have been laid out with text and icon.
      separator1.setPreferredSize(new Dimension(2, deleteButton.getPreferredSize().height + 4));
      separator2.setPreferredSize(new Dimension(2, deleteButton.getPreferredSize().height + 4));
      // The listeners are attached only after both editors exist. From here on, every edit in
      // either editor is written into the current record.
      netBeansEditorPanel.getDocument().addDocumentListener(documentAdapter);
      xmlEditor.addTreeModelListener(treeModelAdapter);

      JPopupMenu popupMenu = new JPopupMenu();

      JMenuItem renameRecordMenuItem = new JMenuItem(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.29", new String[] { }));
      renameRecordMenuItem.setActionCommand(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.30", new String[] { }));
      renameRecordMenuItem.addActionListener(this);
      popupMenu.add(renameRecordMenuItem);

      // Uses the custom selection model so that an edit in progress in the tree editor is stopped
      // before any tab switch takes effect.
      tabbedPane.setModel(new CustomSingleSelectionModel());
      tabbedPane.setTabPlacement(JTabbedPane.TOP);
      tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
      tabbedPane.addTab(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.31", new String[] { }), ModuleXML.resources.getIcon("autogen.xml.dataset.XMLDataSetEditorPanel.str.32", new Object[] { }), xmlEditor);
      tabbedPane.addTab(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.33", new String[] { }), ModuleXML.resources.getIcon("autogen.xml.dataset.XMLDataSetEditorPanel.str.34", new Object[] { }), netBeansEditorPanel);
      // After a tab switch, the current record's XML, which edits in the previous tab have already
      // written to the record, is reloaded into the newly visible editor. This keeps the two views
      // in step.
      tabbedPane.addChangeListener(new ChangeListener()
                                   {
                                      public void stateChanged(ChangeEvent changeEvent)
                                      {
                                         updateComponents();
                                      }
                                   });
      // Jumps to the one-based record number typed by the user. Text that does not parse leaves
      // recordNumber at -1, which fails the range check. With 5 records, typing "3" selects index
      // 2, while "0" or "9" are ignored. updateComponents then rewrites the field with the actual
      // current number.
      recordNumberTextField.addActionListener(new ActionListener()
                                              {
                                                 public void actionPerformed(ActionEvent actionEvent)
                                                 {
                                                    int recordNumber = -1;

                                                    try
                                                    {
                                                       recordNumber = Integer.parseInt(recordNumberTextField.getText());
                                                    }
                                                    catch (NumberFormatException ignore)
                                                    {
                                                    }

                                                    if ((recordNumber - 1 >= 0) && (recordNumber - 1 < dataSetModel.size()))
                                                    {
                                                       setCurrentIndex(recordNumber - 1);
                                                    }

                                                    updateComponents();
                                                 }
                                              });
   }

   /**
    * Creates an icon button with no text (each caller sets the text later), with this panel as its
    * action listener. The text is placed under the icon.
    */
   private JButton createButton(Icon imagePath, String actionCommand)
   {
      JButton button = ButtonManager.makeIconButton(null, imagePath, actionCommand, this);

      button.setVerticalTextPosition(SwingConstants.BOTTOM);
      button.setHorizontalTextPosition(SwingConstants.CENTER);
      button.setIconTextGap(2);
      button.setMargin(new Insets(2, 4, 2, 4));
      return button;
   }

   /**
    * Reloads the editor from the current record and recomputes every button state and the record
    * counter. The listeners are removed first so that writing the record's XML into the editor is
    * not treated as a user edit that would be copied back and mark the model modified. The finally
    * block reattaches them even when reading the record fails.
    */
   private void updateComponents()
   {
      try
      {
         netBeansEditorPanel.getDocument().removeDocumentListener(documentAdapter);
         xmlEditor.removeTreeModelListener(treeModelAdapter);

         // Uses getCurrentRecord, so currentIndex must already be a valid index into dataSetModel.
         String xml = getCurrentRecord().getXML();

         // update the editor
         setXML(xml);

         // now update the buttons
         deleteButton.setEnabled(dataSetModel.size() > 1);
         // With 3 records at index 2, first and previous are enabled and next and last are
         // disabled. At index 0 it is the other way round.
         firstButton.setEnabled(getCurrentIndex() != 0);
         previousButton.setEnabled(hasPreviousRecord());
         nextButton.setEnabled(hasNextRecord());
         lastButton.setEnabled(getCurrentIndex() != dataSetModel.size() - 1);
         // Save and revert are enabled only while the model reports unsaved changes.
         saveButton.setEnabled(dataSetModel.isModified());
         revertButton.setEnabled(dataSetModel.isModified());

         // update the record number
         recordNumberTextField.setText(String.valueOf(currentIndex + 1));
         // The counter text is a resource message formatted with the record count.
         recordCountLabel.setText(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.35", new Object[] { dataSetModel.size() }));
      }
      catch (IOException e)
      {
         logger.error("An error occurred.", e);
      }
      finally
      {
         netBeansEditorPanel.getDocument().addDocumentListener(documentAdapter);
         xmlEditor.addTreeModelListener(treeModelAdapter);
      }
   }

   private boolean hasPreviousRecord()
   {
      return (currentIndex - 1 >= 0);
   }

   /**
    * The next and last buttons are enabled only when this is true. Together with first and
    * previous, they keep navigation within 0..size-1.
    */
   private boolean hasNextRecord()
   {
      return (currentIndex + 1 < dataSetModel.size());
   }
   
   /**
    * Returns the record's own name, or a resource message built from its record number when the
    * name is empty. For example, an unnamed record 4 gets the message formatted with 4.
    */
   private static String getRecordName(XMLDataSetRecord record)
   {
      String recordName = record.getRecordName();
      
      if (StrUtil.isEmpty(recordName))
      {
         recordName = ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.36", new Object[]{record.getRecordNumber()});
      }
      
      return recordName;
   }
   
   /**
    * Dispatches on the button's action command. Most commands are compared ignoring case, but
    * revert and copy need an exact match. Navigation does no bounds checks here. The index stays
    * in range because updateComponents disables the buttons that would leave it. Any IOException
    * from the model is logged and the panel is left as it was at that point.
    */
   public void actionPerformed(ActionEvent actionEvent)
   {
      if (actionEvent == null)
      {
         return;
      }

      try
      {
         String actionCommand = actionEvent.getActionCommand();

         if ("save".equalsIgnoreCase(actionCommand))
         {
            dataSetModel.write();
            
            updateComponents();
         }
         else if ("revert".equals(actionCommand))
         {
            // Reloads the data set from storage, dropping in-memory edits. If the reloaded set is
            // shorter than the current index, the view falls back to the first record. For
            // example, index 4 after reverting to 3 records becomes index 0.
            dataSetModel.read();

            if (getCurrentIndex() >= dataSetModel.size())
            {  
               setCurrentIndex(0);
            }
            
            updateComponents();
         }
         else if ("copy".equals(actionCommand))
         {
            // Appends an empty record and fills it with the XML currently in the visible editor,
            // not the stored XML.
            XMLDataSetRecord copy = dataSetModel.add();

            copy.setXML(getXML());
            
            // The copy's name is built from the current record's name before the index moves.
            // After setCurrentIndex, getCurrentRecord returns the new copy instead.
            String copyRecordName = ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditorPanel.str.37", new String[]{getRecordName(getCurrentRecord())});

            setCurrentIndex(dataSetModel.size() - 1);
            // Names the new copy, since currentIndex now points at the last record.
            setRecordName(copyRecordName);
            
            updateComponents();
         }
         else if ("new".equalsIgnoreCase(actionCommand))
         {
            createNewRecord();
            updateComponents();
         }
         else if ("delete".equalsIgnoreCase(actionCommand))
         {
            // At least one record is always kept, matching the disabled delete button when only
            // one record exists.
            if (dataSetModel.size() > 1)
            {
               dataSetModel.remove(getCurrentIndex());
               
               // Removing the last record leaves the index one past the end, so it steps back. For
               // example, 3 records at index 2 become 2 records at index 1. Otherwise the same
               // index now shows the record that followed the deleted one.
               if (getCurrentIndex() >= dataSetModel.size())
               {
                  setCurrentIndex(getCurrentIndex() - 1);
               }
               
               updateComponents();
            }
         }
         else if ("next".equalsIgnoreCase(actionCommand))
         {
            setCurrentIndex(getCurrentIndex() + 1);
            updateComponents();
         }
         else if ("previous".equalsIgnoreCase(actionCommand))
         {
            setCurrentIndex(getCurrentIndex() - 1);
            updateComponents();
         }
         else if ("first".equalsIgnoreCase(actionCommand))
         {
            setCurrentIndex(0);
            updateComponents();
         }
         else if ("last".equalsIgnoreCase(actionCommand))
         {
            setCurrentIndex(dataSetModel.size() - 1);
            updateComponents();
         }
      }
      catch (IOException e)
      {
         logger.error("An error occurred.", e);
      }
   }

   /**
    * Adds a record at position size(), after all existing records, and makes it current. Callers
    * must call updateComponents afterwards to show it.
    */
   private void createNewRecord() throws IOException
   {
      dataSetModel.add(dataSetModel.size());

      setCurrentIndex(dataSetModel.size() - 1);
   }

   private void setRecordName(String recordName) throws IOException
   {
      getCurrentRecord().setRecordName(recordName);
   }

   /**
    * Runs on every edit event from either editor. It stores the visible editor's full XML in the
    * current record, then enables save and revert according to whether the model is now modified.
    */
   private void memoryContentsChanged()
   {
      getCurrentRecord().setXML(getXML());
      saveButton.setEnabled(dataSetModel.isModified());
      revertButton.setEnabled(dataSetModel.isModified());
   }
   
   private XMLDataSetRecord getCurrentRecord()
   {
      // Looks up the record at currentIndex, so this must not be called while the index is still
      // -1.
      return dataSetModel.get(getCurrentIndex());
   }

   private int getCurrentIndex()
   {
      return currentIndex;
   }

   private void setCurrentIndex(int index)
   {
      currentIndex = index;
   }

   /**
    * Reads from whichever editor tab is selected. Any selection other than the text editor is
    * treated as the tree editor.
    */
   private String getXML()
   {
      if (tabbedPane.getSelectedComponent() == netBeansEditorPanel)
      {
         return netBeansEditorPanel.getText();
      }
      else
      {
         return xmlEditor.getXML();
      }
   }

   /**
    * Writes only to the selected editor. The hidden editor is refreshed when its tab is selected,
    * through the change listener.
    */
   private void setXML(String xml)
   {
      if (tabbedPane.getSelectedComponent() == netBeansEditorPanel)
      {
         netBeansEditorPanel.setText(xml);
      }
      else
      {
         xmlEditor.setXML(xml);
      }
   }

   /**
    * Installs the model, loads it and shows its first record. A read failure is logged and the
    * panel continues with whatever the model holds. An empty set gets one new record, which is
    * written out at once, so index 0 always exists before updateComponents runs. A null model is
    * rejected.
    */
   public void setDataSetModel(XMLDataSetModel dataSetModel)
   {
      if (dataSetModel == null)
      {
         throw new NullPointerException("dataSetModel");
      }

      this.dataSetModel = dataSetModel;

      try
      {
         dataSetModel.read();
      }
      catch (IOException e)
      {
         logger.error("Error reading data set model.", e);
      }

      if (dataSetModel.size() == 0)
      {
         try
         {
            createNewRecord();
            dataSetModel.write();
         }
         catch (IOException e)
         {
            logger.error("Error creating new record.", e);
         }
      }

      setCurrentIndex(0);
      updateComponents();
   }

   public TestExec getTestExec()
   {
      return testExec;
   }

   /**
    * Passes the execution context to both editors. The text editor receives the context's state
    * parser. A null value is rejected before any editor is changed.
    */
   public void setTestExec(TestExec testExec)
   {
      if (testExec == null)
      {
         throw new NullPointerException("testExec");
      }

      this.testExec = testExec;
      xmlEditor.setTestExec(testExec);
      netBeansEditorPanel.setStateParser(testExec.getStateParser());
   }
   
   /**
    * Selection model for the tabbed pane that tells the tree editor to stop editing before every
    * tab change.
    */
   private class CustomSingleSelectionModel extends DefaultSingleSelectionModel
   {
      public void setSelectedIndex(int index)
      {
         xmlEditor.stopEditing();
         // The parent class fires the change event, so the tab's change listener runs after
         // editing has stopped.
         super.setSelectedIndex(index);
      }
   }
   
   /**
    * Treats every insert, removal or attribute change in the text editor's document as an edit of
    * the current record.
    */
   private class DocumentAdapter implements DocumentListener
   {
      public void changedUpdate(DocumentEvent documentEvent)
      {
         memoryContentsChanged();
      }

      public void insertUpdate(DocumentEvent documentEvent)
      {
         memoryContentsChanged();
      }

      public void removeUpdate(DocumentEvent documentEvent)
      {
         memoryContentsChanged();
      }
   }
   
   /**
    * Treats every node change, insertion, removal or structure change in the tree editor as an
    * edit of the current record.
    */
   private class TreeModelAdapter implements TreeModelListener
   {
      public void treeNodesChanged(TreeModelEvent treeModelEvent)
      {
         memoryContentsChanged();
      }

      public void treeNodesInserted(TreeModelEvent treeModelEvent)
      {
         memoryContentsChanged();
      }

      public void treeNodesRemoved(TreeModelEvent treeModelEvent)
      {
         memoryContentsChanged();
      }

      public void treeStructureChanged(TreeModelEvent treeModelEvent)
      {
         memoryContentsChanged();         
      }
   }
}

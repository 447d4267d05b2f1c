/*
 * Shows a three-card Swing panel: a step where the user names a source data folder or skips, a
 * step that confirms a list of items to copy, and a step that reports a folder location as an
 * error. The outer panel builds the three steps, hands one ChangeListener to all of them, and
 * switches the visible card only when a caller invokes one of its show methods. Each enabled
 * button forwards its ActionEvent as the source of a ChangeEvent, so listeners tell the buttons
 * apart by action command. The source folder text is shared: it is written into the copy step's
 * field and the error step, and every edit revalidates the copy step and updates the error step
 * again.
 */
package com.ca.lisa.core.userdataupgrade;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jfree.ui.tabbedui.VerticalLayout;

public class NewDataVersionDetectedDialogBox extends JPanel {   

	/**
	 * The step fields are null only until the constructor assigns them, but the outer methods
	 * still check each one before use.
	 */
	private CopyFromSourceDataFolderStep copyStep = null;
    private ConfirmStep confirmStep = null;
    private ErrorStep errorStep = null;

	/**
	 * Card names passed to CardLayout; the show methods must use the same strings the constructor
	 * registered each step under.
	 */
	private @NonNls String COPY_STEP = "copyStep";
	private String CONFIRM_STEP = "confirmStep";
	private String ERROR_STEP = "errorStep";

    /**
     * Steps are built and added in this order, and the order matters: when the copy step validates
     * during its own buildUI, errorStep is still null and is skipped, and the error step's buildUI
     * then reads the copy step's text through getSourceUserDataFolder. CardLayout shows the first
     * added card, the copy step, until a show method is called.
     */
    public NewDataVersionDetectedDialogBox() {  
    	super();
    	
		setLayout(new CardLayout());

        copyStep = new CopyFromSourceDataFolderStep();    
        copyStep.buildUI();
        this.add(copyStep, COPY_STEP);
        
        confirmStep = new ConfirmStep();    
        confirmStep.buildUI();
        this.add(confirmStep, CONFIRM_STEP);
        
        errorStep = new ErrorStep();    
        errorStep.buildUI();
        this.add(errorStep, ERROR_STEP);
    }
    
    public String getSourceUserDataFolder() {
        // Delegates to the copy step, which trims the text field's contents; the empty string is
        // returned only if the copy step does not exist.
        return copyStep == null ? "" : copyStep.getSourceUserDataFolder();
    }

    public void setSourceUserDataFolder(String sourceUserDataFolder) {
    	// Setting the text field fires its document listener, so validateInput runs and also
    	// pushes the trimmed text to the error step; the direct call below then stores the
    	// untrimmed value passed in.
    	if (copyStep != null)
    		copyStep.setSourceFolder(sourceUserDataFolder);
    	if (errorStep != null)
    		errorStep.setErrorLocation(sourceUserDataFolder);
    }
    
    public void setDetectedUserDataFolder(String detectedUserDataFolder) {
    	// Only changes the label text; the copy step compares the source folder against this label
    	// the next time validateInput runs, which happens on the next edit of the source field.
    	if (copyStep != null)
    		copyStep.setDetectedUserDataFolder(detectedUserDataFolder);
    }
    
    public void addChangeListener(ChangeListener listener) {
        // The same listener is registered on every step, so it receives button events from all
        // three and must use the action command ("WantToCopy", "Skip", "Previous" or
        // "ExecuteCopy") to react.
        if (copyStep != null)
        	copyStep.addChangeListener(listener);
        if (confirmStep != null)
        	confirmStep.addChangeListener(listener);
        if (errorStep != null)
        	errorStep.addChangeListener(listener);
    }
    
    public void showCopyStep() {
		// Cards are switched by name, so the layout must still be the CardLayout the constructor
		// installed, or the cast fails.
		CardLayout cl = (CardLayout) (getLayout());
        cl.show(this, COPY_STEP);
    }
    
    public void showConfirmStep() {
		CardLayout cl = (CardLayout) (getLayout());
        cl.show(this, CONFIRM_STEP);
    }
    
    /**
     * Builds display lines in a fixed order: one line for hot deploy items when any exist, one
     * line per configuration file using its display name, then one line for project folders when
     * any exist. For example, 2 hot deploy items, 3 configuration files and no project folders
     * give 4 lines. A null list from FindUserData is treated like an empty one. The list is also
     * handed to the confirm step, so calling this before showConfirmStep keeps that card current.
     */
    public List<String> determineFilesToCopy(FindUserData findUserData) {
        List<String> foundFiles = new ArrayList<String>();
        
        List<UserDataItem> foundHotDeployFiles = findUserData.findHotDeployFiles();
        // Hot deploy items are collapsed into a single localized line rather than listed one by
        // one.
        if (foundHotDeployFiles != null && !foundHotDeployFiles.isEmpty())
        	foundFiles.add(ModuleLegacy.resources.get("lisaframe.copy.projects.found.hotdeploy.dir"));
        
        List<UserDataItem> foundConfigurationFiles = findUserData.findConfigurationFiles();
        if (foundConfigurationFiles != null) {
        	for (UserDataItem configFile : foundConfigurationFiles) {
                foundFiles.add(configFile.getDisplayName());
        	}
        }
        
        // Project folders, like hot deploy items, appear as one localized line whatever their
        // count.
        List<UserDataItem> foundProjectFolders = findUserData.findProjectFolders();
        if (foundProjectFolders != null && !foundProjectFolders.isEmpty())
        	foundFiles.add(ModuleLegacy.resources.get("lisaframe.copy.projects.found.projects.dir"));
        	
        
        if (confirmStep != null)
    	    confirmStep.setFoundFilesToCopy(foundFiles);
        
        return foundFiles;
    }
    
    public void showErrorStep() {
		CardLayout cl = (CardLayout) (getLayout());
        cl.show(this, ERROR_STEP);
    }
        
    /**
     * First card: shows the detected folder, takes a source folder typed or browsed for, and
     * offers Skip or Next. Next stays disabled until validateInput accepts the source.
     */
    class CopyFromSourceDataFolderStep extends JPanel {
        /**
         * Fixed card size in pixels; the overridden size methods below return it so the layout
         * cannot grow or shrink this card.
         */
        private static final int COPY_STEP_WIDTH = 685;
        private static final int COPY_STEP_HEIGHT = 450;
        
        private static final int SOURCE_DATA_FOLDER_WIDTH = 350;
        private static final int SOURCE_DATA_FOLDER_HEIGHT = 20;
        
        /**
         * Green frame for the detected folder box, blue for the note's label and frame, red for
         * the validation message text.
         */
        private Color newDataDirectoryPanelBorderColor = new Color(27, 157, 44);
        private Color notePanelBorderColor = new Color(69, 174, 240);
        private Color errorColor = new Color(252, 66, 66);

        private JButton okButton = new JButton(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.next.button"));
        private JButton skipButton = new JButton(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.skip.button"));
        
        private JButton browseButton = new JButton(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.browse.button"));
    
        private final @NonNls JLabel detectNewDataDirectoryLabel = new JLabel(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.detectNewDataDirectory.label"));
        private JLabel detectedDataDirectoryLocation = new JLabel();
        
        private final JLabel question = new JLabel(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.question"));

        private final JLabel selectText = new JLabel(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.select.existing.data.dir.label"));
        
        private final JLabel invalidInputError = new JLabel();
        
        // Text field pinned to a fixed size regardless of layout
        private JTextField sourceUserDataFolder = new JTextField() {
            // Reporting the preferred size for getSize and the minimum keeps the field at 350 by
            // 20 pixels even inside the FlowLayout row.
            public Dimension getSize() {
                return getPreferredSize();
            }
            
            public Dimension getPreferredSize() {
                return new Dimension(SOURCE_DATA_FOLDER_WIDTH, SOURCE_DATA_FOLDER_HEIGHT);
            }

            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        
        private final JLabel noteLabel = new JLabel(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.note.label"));
        private final JLabel noteText = new JLabel();

        public Dimension getSize() {
            return getPreferredSize();
        }
        
        public Dimension getPreferredSize() {
            return new Dimension(COPY_STEP_WIDTH, COPY_STEP_HEIGHT);
        }

        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        /**
         * Creates the controls and wires their listeners, then lays out top to bottom: detected
         * folder box, question, prompt, folder field with Browse, validation message, buttons, and
         * note. It ends with validateInput so Next starts disabled while the field is empty.
         */
        public void buildUI() {
            this.setLayout(new VerticalLayout());
            
            // Hidden until validateInput finds a problem; the red color is set once here and the
            // message text is chosen on each validation.
            invalidInputError.setVisible(false);
            invalidInputError.setForeground(errorColor);
            
            JPanel buttonPanel = new BaselinePanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            buttonPanel.add(skipButton);
            buttonPanel.add(okButton);
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
            
            // The chosen directory's absolute path goes through the outer setSourceUserDataFolder,
            // since this class defines only setSourceFolder, so both the text field and the error
            // step are updated.
            browseButton.addActionListener((e) -> {
            	File file = BrowseForStreamButton.browseForDirectory(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.findDataDirectory.title"), "", sourceUserDataFolder);
            	setSourceUserDataFolder(file.getAbsolutePath());
            });
            
            // Every insert, removal or attribute change in the field revalidates, so the Next
            // button and message track each keystroke and setText call.
            sourceUserDataFolder.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                	validateInput();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                	validateInput();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                	validateInput();
                }
            });
            
            // Both buttons forward their ActionEvent unchanged; the action commands set here are
            // what listeners use to tell Next from Skip.
            okButton.addActionListener(this::fireStateChanged);
            okButton.setActionCommand("WantToCopy");
            
            skipButton.addActionListener(this::fireStateChanged);
            skipButton.setActionCommand("Skip");
            
            JPanel newDetectedDataDirectoryPanel = new JPanel(new VerticalLayout());
            detectNewDataDirectoryLabel.setHorizontalAlignment(SwingConstants.CENTER);
            detectNewDataDirectoryLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 3, 0));
            detectedDataDirectoryLocation.setHorizontalAlignment(SwingConstants.CENTER);
            detectedDataDirectoryLocation.setFont(detectedDataDirectoryLocation.getFont().deriveFont(Font.BOLD));
            newDetectedDataDirectoryPanel.add(detectNewDataDirectoryLabel);
            newDetectedDataDirectoryPanel.add(detectedDataDirectoryLocation);
            newDetectedDataDirectoryPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(10, 35, 0, 35),
                    BorderFactory.createMatteBorder(1, 1, 1, 1, newDataDirectoryPanelBorderColor)));
            
            this.add(newDetectedDataDirectoryPanel);
            
            // The question is a bold, centered 13-point line with 20 pixels of space above and
            // below it.
            question.setFont(question.getFont().deriveFont(Font.BOLD, (float) 13.0));
            question.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
            question.setHorizontalAlignment(SwingConstants.CENTER);
            this.add(question);
            
            // The left insets of 70 for the prompt and message and 65 for the field row line these
            // rows up at roughly the same indent.
            selectText.setBorder(BorderFactory.createEmptyBorder(0, 70, 0, 0));
            this.add(selectText);
                        
            JPanel existingDirectorySelector = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            existingDirectorySelector.setBorder(BorderFactory.createEmptyBorder(0, 65, 0, 0));
            existingDirectorySelector.add(sourceUserDataFolder);
            existingDirectorySelector.add(browseButton);
            this.add(existingDirectorySelector);
            
            invalidInputError.setBorder(BorderFactory.createEmptyBorder(0, 70, 0, 0));
            this.add(invalidInputError);
            
            this.add(buttonPanel);
            
            JPanel noteMainPanel = new JPanel(new VerticalLayout());
            noteMainPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            noteLabel.setForeground(notePanelBorderColor);
            noteMainPanel.add(noteLabel);
            // The note HTML is built before the font is derived, so the label holds its final text
            // when styling is applied.
            setNoteText();
            noteText.setFont(noteText.getFont().deriveFont(12.0F));
            noteText.setBackground(this.getBackground());
            noteText.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            JPanel notePanel = new JPanel();
            notePanel.add(noteText);
            notePanel.setBorder(BorderFactory.createCompoundBorder(
            		BorderFactory.createEmptyBorder(0, 0, 10, 0),
                    BorderFactory.createMatteBorder(1, 1, 1, 1, notePanelBorderColor)));
            noteMainPanel.add(notePanel);
            
            this.add(noteMainPanel);
            
            validateInput();
        }
        
        // Enables the next button only for a non-empty source that differs from the detected folder
        private void validateInput() {
            // Both strings are trimmed before comparison, so surrounding spaces neither count as
            // input nor stop a same-folder match.
            String text = sourceUserDataFolder.getText();
            if (text != null)
            	text = text.trim();
            String detectedLocation = detectedDataDirectoryLocation.getText();
            if (detectedLocation != null)
            	detectedLocation = detectedLocation.trim();

            boolean inputProvided = text != null && !text.equals("");
            // A match needs both paths to resolve to the same file; when a path does not exist or
            // cannot be parsed, isSameFile returns false and the input is not flagged as the same
            // folder.
            boolean inputSameDir = text != null && detectedLocation != null && isSameFile(text, detectedLocation);
            boolean validInput = inputProvided && !inputSameDir;
            
            okButton.setEnabled(validInput);
            invalidInputError.setVisible(!validInput);
            // The same-folder message is set after the empty message, so it wins when both hold,
            // for example when the field and the detected label are both blank and the two empty
            // paths compare equal.
            if (!inputProvided)
            	invalidInputError.setText(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.source.dir.empty.error"));
            if (inputSameDir)
            	invalidInputError.setText(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.source.dir.same.as.new.data.dir.error"));
            // The error step always reflects the latest trimmed source text; the null check
            // matters during the first validation, which runs before the error step is created.
            if (errorStep != null)
            	errorStep.setErrorLocation(text);
        }
        
        /**
         * Files.isSameFile returns true at once for equal paths and otherwise asks the file
         * system, which throws IOException if a path is missing; that case and malformed path
         * strings both give false.
         */
        private boolean isSameFile(String path1, String path2) {
        	try {
				return Files.isSameFile(Paths.get(path1), Paths.get(path2));
			} catch (IOException | InvalidPathException e) {
				return false;
			}
        }
        
        /**
         * The list HTML indents a bulleted list of five items: two localized names and three fixed
         * file names. The resource lookup gets the Next label, this list and the Skip label as
         * arguments, and the result is wrapped in html tags so the JLabel renders it as HTML.
         */
        private void setNoteText() {
          	String text;
          	StringBuffer listOfFiles = new StringBuffer();
          	listOfFiles.append("<br /><div style=\"margin-left:20px\">");
          	listOfFiles.append("- ").append(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.note.text.list.hotdeploy")).append("<br />");
          	listOfFiles.append("- local.properties<br />");
          	listOfFiles.append("- logging.properties<br />");
          	listOfFiles.append("- de-identify.xml<br />");
          	listOfFiles.append("- ").append(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.note.text.list.projects")).append("<br />");
          	listOfFiles.append("</div>");
            StringBuffer sb = new StringBuffer();
            sb.append("<html>");
            sb.append(ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.note.html.text",
          		ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.next.button"),
          		listOfFiles.toString(),
          		ModuleLegacy.resources.get("lisaframe.copy.projects.copyStep.skip.button")));
            sb.append("</html>");
            text = sb.toString();
            noteText.setText(text);
        }
        
        public void addChangeListener(ChangeListener listener) {
            // Uses the listenerList inherited from JComponent, so each step keeps its own
            // listeners apart from the other steps.
            listenerList.add(ChangeListener.class, listener);
        }

        /**
         * Returns the trimmed field text, the same form validateInput checks, so surrounding
         * spaces never reach the caller.
         */
        public String getSourceUserDataFolder() {
            String text = sourceUserDataFolder.getText();
            if (text != null)
            	text = text.trim();
            return text;
        }

        public void setSourceFolder(String sourceUserDataFolder) {
            this.sourceUserDataFolder.setText(sourceUserDataFolder);
        }

        public void setDetectedUserDataFolder(String detectedUserDataFolder) {
            this.detectedDataDirectoryLocation.setText(detectedUserDataFolder);
        }

        /**
         * Wraps the button's ActionEvent as the ChangeEvent source and notifies every registered
         * listener in the order the list returns them; with no listeners nothing is created.
         */
        protected void fireStateChanged(ActionEvent evt) {
            ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);
            if (listeners != null && listeners.length > 0) {
                ChangeEvent changeEvent = new ChangeEvent(evt);
                for (ChangeListener listener : listeners) {
                    listener.stateChanged(changeEvent);
                }
            }
        }
    }

    /**
     * Second card: lists the items found for copying and offers Previous or Finish, whose action
     * command is "ExecuteCopy".
     */
    class ConfirmStep extends JPanel {
    	private static final int CONFIRM_STEP_WIDTH = 400;
        private static final int CONFIRM_STEP_HEIGHT = 270;
              
        private Color confirmationPanelBorderColor = new Color(27, 157, 44);

        private JButton finishButton = new JButton(ModuleLegacy.resources.get("lisaframe.copy.projects.finish.button"));
        private JButton previousButton = new JButton(ModuleLegacy.resources.get("lisaframe.copy.projects.previous.button"));
    
        private @NonNls JLabel instruction = new JLabel(ModuleLegacy.resources.get("lisaframe.copy.projects.confirmStep.instruction",
        		ModuleLegacy.resources.get("lisaframe.copy.projects.finish.button")));

        
        private JLabel confirmationLabel = new JLabel(ModuleLegacy.resources.get("lisaframe.copy.projects.confirmStep.confirm.label"));
        private JLabel confirmationText = new JLabel();

        /**
         * Null until setFoundFilesToCopy is called; while null the confirmation text shows no
         * items.
         */
        private List<String> foundFilesToCopy = null;

        public Dimension getSize() {
            return getPreferredSize();
        }
        
        public Dimension getPreferredSize() {
            return new Dimension(CONFIRM_STEP_WIDTH, CONFIRM_STEP_HEIGHT);
        }

        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        /**
         * The confirmation text is built here before any list has been set, so it starts with an
         * empty item list until determineFilesToCopy supplies one.
         */
        public void buildUI() {        	
            this.setLayout(new VerticalLayout());
            
            JPanel confirmationMainPanel = new JPanel(new VerticalLayout());
            confirmationMainPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 0, 10));
            confirmationLabel.setForeground(confirmationPanelBorderColor);
            confirmationLabel.setFont(confirmationLabel.getFont().deriveFont(Font.BOLD, (float) 13.0));
            confirmationMainPanel.add(confirmationLabel);
            setConfirmationText();
            confirmationText.setFont(confirmationText.getFont().deriveFont(12.0F));
            confirmationText.setBackground(this.getBackground());
            confirmationText.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            JPanel confirmationPanel = new JPanel();
            confirmationPanel.add(confirmationText);
            confirmationPanel.setBorder(BorderFactory.createCompoundBorder(
            		BorderFactory.createEmptyBorder(5, 0, 0, 0),
                    BorderFactory.createMatteBorder(1, 1, 1, 1, confirmationPanelBorderColor)));
            confirmationMainPanel.add(confirmationPanel);
            
            this.add(confirmationMainPanel);
            
            instruction.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
            this.add(instruction);
                        
            previousButton.addActionListener(this::fireStateChanged);
            previousButton.setActionCommand("Previous");
            
            finishButton.addActionListener(this::fireStateChanged);
            finishButton.setActionCommand("ExecuteCopy");
            
            JPanel buttonPanel = new BaselinePanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            buttonPanel.add(previousButton);
            buttonPanel.add(finishButton);
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 20, 0));
            this.add(buttonPanel);
        }
        
        public void addChangeListener(ChangeListener listener) {
            listenerList.add(ChangeListener.class, listener);
        }
        
        /**
         * Stores the list as given and rebuilds the label right away, so later calls replace the
         * displayed items.
         */
        public void setFoundFilesToCopy(List<String> foundFilesToCopy) {
        	this.foundFilesToCopy = foundFilesToCopy;
        	setConfirmationText();
        }
        
        /**
         * Each item becomes a "- " line inside an indented, bold div. The opening div and bold
         * tags travel inside the argument passed to the resource lookup, while the closing tags
         * are appended after the whole resource text.
         */
        public void setConfirmationText() {
      	    StringBuffer itemsFoundText = new StringBuffer();
          	itemsFoundText.append("<br /><div style=\"margin-left:20px\"><br /><b>");
        	if (foundFilesToCopy != null) {
        		for (String foundFileToCopy : foundFilesToCopy) {
                	itemsFoundText.append("- ").append(foundFileToCopy).append("<br />");
        		}
           	}
            StringBuffer sb = new StringBuffer();
            sb.append("<html>");
            sb.append(ModuleLegacy.resources.get("lisaframe.copy.projects.confirmStep.confirm.html.text", itemsFoundText.toString()));
            sb.append("<br /></b></div></html>");
            confirmationText.setText(sb.toString());
        }

        /**
         * Same forwarding as in the copy step: the ChangeEvent carries the ActionEvent whose
         * command is "Previous" or "ExecuteCopy".
         */
        protected void fireStateChanged(ActionEvent evt) {
            ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);
            if (listeners != null && listeners.length > 0) {
                ChangeEvent changeEvent = new ChangeEvent(evt);
                for (ChangeListener listener : listeners) {
                    listener.stateChanged(changeEvent);
                }
            }
        }
    }

    /**
     * Third card: shows a folder location under an error heading; only Previous sends events from
     * this step.
     */
    class ErrorStep extends JPanel {
    	private static final int ERROR_STEP_WIDTH = 400;
        private static final int ERROR_STEP_HEIGHT = 250;
              
        private Color errorPanelBorderColor = new Color(252, 66, 66);

        private JButton finishButton = new JButton(ModuleLegacy.resources.get("lisaframe.copy.projects.finish.button"));
        private JButton previousButton = new JButton(ModuleLegacy.resources.get("lisaframe.copy.projects.previous.button"));
    
        private @NonNls JLabel instruction = new JLabel(ModuleLegacy.resources.get("lisaframe.copy.projects.errorStep.instruction",
        		ModuleLegacy.resources.get("lisaframe.copy.projects.previous.button")));

        
        private JLabel errorLabel = new JLabel(ModuleLegacy.resources.get("lisaframe.copy.projects.confirmStep.error.label"));
        private JLabel errorText = new JLabel();

        /**
         * Holds the location to show; set from the copy step's text at build time and then by
         * setErrorLocation on each change.
         */
        private String errorLocation = null;

        public Dimension getSize() {
            return getPreferredSize();
        }
        
        public Dimension getPreferredSize() {
            return new Dimension(ERROR_STEP_WIDTH, ERROR_STEP_HEIGHT);
        }

        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        public void buildUI() {        	
            this.setLayout(new VerticalLayout());
            
            JPanel confirmationMainPanel = new JPanel(new VerticalLayout());
            confirmationMainPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 0, 10));
            errorLabel.setForeground(errorPanelBorderColor);
            errorLabel.setFont(errorLabel.getFont().deriveFont(Font.BOLD, (float) 13.0));
            confirmationMainPanel.add(errorLabel);
            // Calls the outer getSourceUserDataFolder, which reads the copy step's trimmed text;
            // this works because the copy step is created first in the constructor.
            errorLocation = getSourceUserDataFolder();
            setErrorText();
            errorText.setFont(errorText.getFont().deriveFont(12.0F));
            errorText.setBackground(this.getBackground());
            errorText.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            JPanel confirmationPanel = new JPanel();
            confirmationPanel.add(errorText);
            confirmationPanel.setBorder(BorderFactory.createCompoundBorder(
            		BorderFactory.createEmptyBorder(5, 0, 0, 0),
                    BorderFactory.createMatteBorder(1, 1, 1, 1, errorPanelBorderColor)));
            confirmationMainPanel.add(confirmationPanel);
            
            this.add(confirmationMainPanel);
            
            instruction.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
            this.add(instruction);
                        
            // Only Previous gets a listener; Finish is disabled and has no listener, so the
            // listener sees just "Previous" from this card.
            previousButton.addActionListener(this::fireStateChanged);
            previousButton.setActionCommand("Previous");
            
            finishButton.setEnabled(false);
            
            JPanel buttonPanel = new BaselinePanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            buttonPanel.add(previousButton);
            buttonPanel.add(finishButton);
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 20, 0));
            this.add(buttonPanel);
        }
        
        public void addChangeListener(ChangeListener listener) {
            listenerList.add(ChangeListener.class, listener);
        }
        
        /**
         * Called both by the copy step's validateInput with trimmed text and by the outer setter
         * with the raw value; the label is rebuilt each time.
         */
        public void setErrorLocation(String errorLocation) {
        	this.errorLocation = errorLocation;
        	setErrorText();
        }
        
        /**
         * A null location leaves the bold, indented block empty; otherwise the location is
         * followed by two line breaks. As in the confirm step, the opening tags come from the
         * argument and the closing ones are appended after the resource text.
         */
        public void setErrorText() {
      	    StringBuffer errorLocationText = new StringBuffer();
      	    errorLocationText.append("<br /><div style=\"margin-left:20px\"><br /><b>");
        	if (errorLocation != null) {
                errorLocationText.append(errorLocation).append("<br /><br />");
           	}
            StringBuffer sb = new StringBuffer();
            sb.append("<html>");
            sb.append(ModuleLegacy.resources.get("lisaframe.copy.projects.confirmStep.error.html.text", errorLocationText.toString()));
            sb.append("</b></div></html>");
            errorText.setText(sb.toString());
        }

        /**
         * Each registered listener gets a ChangeEvent whose source is the Previous button's
         * ActionEvent.
         */
        protected void fireStateChanged(ActionEvent evt) {
            ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);
            if (listeners != null && listeners.length > 0) {
                ChangeEvent changeEvent = new ChangeEvent(evt);
                for (ChangeListener listener : listeners) {
                    listener.stateChanged(changeEvent);
                }
            }
        }
    }
    
}

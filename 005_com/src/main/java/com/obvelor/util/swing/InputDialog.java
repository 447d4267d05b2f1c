package com.obvelor.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Modal dialog that shows a message together with a custom input component.
 */
public class InputDialog extends JDialog
{
	private JButton cancelButton = new JButton("Cancel");
	private JButton okButton = new JButton("OK");
	private JLabel messageLabel = new JLabel();
	private InputComponent inputComponent;
	private String result = null;
	private boolean showCancelButton = true;

	/**
	 * Creates a modal dialog box that displays
	 * a message and an input widget.
	 *
	 * @param frame Frame in which the dialog is displayed
	 * @param title the title of the dialog
	 * @param type the type of message
	 * @param inputComponent used for getting input
	 * @see #getIconForType
	 */
	private InputDialog(Frame frame, String title, int type, InputComponent inputComponent) {
        // All constructors make the dialog modal so show() in showInputDialog blocks until OK or
        // Cancel hides it.
        super(frame, title, true);
		init(type, inputComponent);
	}

	/**
	 * Creates a modal dialog box that displays
	 * a message and an input widget.
	 *
	 * @param dialog Dialog in which the dialog is displayed
	 * @param title the title of the dialog
	 * @param type the type of message
	 * @param inputComponent used for getting input
	 * @see #getIconForType
	 */
	private InputDialog(Dialog dialog, String title, int type, InputComponent inputComponent) {
        super(dialog, title, true);
		init(type, inputComponent);
	}

	/**
	 * Creates a modal dialog box that displays
	 * a message and an input widget.
	 *
	 * @param frame Frame in which the dialog is displayed
	 * @param title the title of the dialog
	 * @param type the type of message
	 * @param inputComponent used for getting input
	 * @param showCancelButton whether to show the cancel button
	 * @see #getIconForType
	 */
	private InputDialog(Frame frame, String title, int type, InputComponent inputComponent, boolean showCancelButton) {
        super(frame, title, true);
		this.showCancelButton = showCancelButton;
		init(type, inputComponent);
	}

	/**
	 * Creates a modal dialog box that displays
	 * a message and an input widget.
	 *
	 * @param dialog Dialog in which the dialog is displayed
	 * @param title the title of the dialog
	 * @param type the type of message
	 * @param inputComponent used for getting input
	 * @param showCancelButton whether to show the cancel button
	 * @see #getIconForType
	 */
	private InputDialog(Dialog dialog, String title, int type, InputComponent inputComponent, boolean showCancelButton) {
        super(dialog, title, true);
		this.showCancelButton = showCancelButton;
		init(type, inputComponent);
	}

	/**
	 * Does the common initialziation for the dialog.
	 */
	private void init(int type, InputComponent inputComponent)
	{
		this.inputComponent = inputComponent;

        setResizable(true);

        okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                // Hiding ends the modal show(); result is set right after, still inside this
                // event, before the showing call reads it.
                setVisible(false);
				result = InputDialog.this.inputComponent.getInput();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                setVisible(false);
				// Closing via the window frame also leaves result null, same as Cancel.
				result = null;
			}
		});

        JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(10,10,0,0);
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridy = 0;
		gbc.gridx = 0;

		// The icon spans the message and input rows in the first column.
		gbc.gridheight = 2;
		gbc.insets = new Insets(10,10,0,0);
        p.add(new JLabel(getIconForType(type)), gbc);

		gbc.gridheight = 1;
		gbc.gridx++;
		gbc.gridwidth = 2;
		gbc.insets = new Insets(10,10,0,10);
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.fill = GridBagConstraints.VERTICAL;
        p.add(messageLabel, gbc);

		// Only the input row fills both ways, so extra space from resizing goes to the input
		// component.
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5,10,0,10);
        p.add(this.inputComponent.getComponent(), gbc);

        gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.EAST;
		// weightx 1.0 with EAST anchor pushes OK to the right; without the cancel button OK takes
		// the right-hand 10 pixel inset itself.
		gbc.weightx = 1.0;
		if (showCancelButton) {
			gbc.insets = new Insets(10,5,10,0);
		}
		else {
			gbc.insets = new Insets(10,5,10,10);
		}
		p.add(okButton, gbc);

		
		if (showCancelButton) {
			gbc.weightx = 0;
			gbc.gridx++;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(10,5,10,10);
			gbc.anchor = GridBagConstraints.WEST;
			p.add(cancelButton, gbc);
		}

		Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(0, 0));
        ((JComponent)contentPane).setDoubleBuffered(true);
        contentPane.add(p, BorderLayout.CENTER);
		pack();
	}

    /**
     * Returns an icon for the different message types.
     * Uses the same icons as the JOptionPane.
     * The icons are fetched from the defaults table using
     * OptionPane.errorIcon,
     * OptionPane.informationIcon,
     * OptionPane.warningIcon, and
     * OptionPane.questionIcon.
     * The messageType can be one of
     * <code>JOptionPane.ERROR_MESSAGE</code>,
     * <code>JOptionPane.INFORMATION_MESSAGE</code>,
     * <code>JOptionPane.QUESTION_MESSAGE</code>,
     * <code>JOptionPane.WARNING_MESSAGE</code>,
     *
	 * @param  messageType  the type of message to be displayed
     */
    protected static Icon getIconForType(int messageType) {
        // Types outside ERROR_MESSAGE..QUESTION_MESSAGE, such as PLAIN_MESSAGE, give no icon.
        if (messageType < JOptionPane.ERROR_MESSAGE ||
                messageType > JOptionPane.QUESTION_MESSAGE){
            return null;
        }
		switch(messageType) {
            case JOptionPane.ERROR_MESSAGE:
                return UIManager.getIcon("OptionPane.errorIcon");
            case JOptionPane.INFORMATION_MESSAGE:
                return UIManager.getIcon("OptionPane.informationIcon");
            case JOptionPane.WARNING_MESSAGE:
                return UIManager.getIcon("OptionPane.warningIcon");
            case JOptionPane.QUESTION_MESSAGE:
                return UIManager.getIcon("OptionPane.questionIcon");
            default:return null;
        }
    }

    /**
     * Maps a JOptionPane message type to the matching JRootPane decoration style.
     */
    private static int styleFromMessageType(int messageType) {
        switch (messageType) {
            case JOptionPane.ERROR_MESSAGE: return JRootPane.ERROR_DIALOG;
            case JOptionPane.INFORMATION_MESSAGE: return JRootPane.INFORMATION_DIALOG;
            case JOptionPane.WARNING_MESSAGE: return JRootPane.WARNING_DIALOG;
            case JOptionPane.QUESTION_MESSAGE: return JRootPane.QUESTION_DIALOG;
            default: return JRootPane.PLAIN_DIALOG;
        }
    }

    /**
     * Returns the value the user selected from this input dialog.
	 *
	 * @return the user response or null
	 */
	private String getResult() {
		return result;
	}

	/**
	 * Sets the message for the input dialog.
	 *
	 * @param message the message for the input dialog
	 */
    public void setMessage(String message) {
        messageLabel.setText(message);
    }

	public static String showInputDialog(Component parentComponent, String title, String message, int style, InputComponent input) throws HeadlessException {

		Window window = null;
		if (parentComponent instanceof Window) {
			window = (Window)parentComponent;
		} else {
			// A null or window-less parent leaves window null; getTopMostModalWindow decides the
			// owner from there.
			window = (Window)SwingUtilities.getAncestorOfClass(Window.class, parentComponent);
		}

		//put on top of any current dialog
		window = SwingMisc.getTopMostModalWindow(window);


		InputDialog dialog;

		// Anything not a Frame is cast to Dialog, so the owner must be one or the other (or null).
		if (window instanceof Frame) {
			dialog = new InputDialog((Frame)window, title, style, input);
		} else {
			dialog = new InputDialog((Dialog)window, title, style, input);
		}
		dialog.setMessage(message);

		// Use the look and feel's window decorations when it provides them.
		if (JDialog.isDefaultLookAndFeelDecorated()) {
			boolean supportsWindowDecorations =
					UIManager.getLookAndFeel().getSupportsWindowDecorations();
			if (supportsWindowDecorations) {
				dialog.dispose();
				dialog.setUndecorated(true);
				// The message style is mapped to the matching root pane decoration style.
				dialog.getRootPane().setWindowDecorationStyle(styleFromMessageType(style));
			}
		}

		dialog.pack();
		Dimension size = dialog.getSize();
		// Width is raised to at least 500 pixels after pack; height keeps the packed value.
		if (size.width < 500)
		{
			size.width = 500;
			dialog.setSize(size);
		}
		dialog.setLocationRelativeTo(parentComponent);

		dialog.show();
		// Disposing after the modal show returns frees the window; result is a plain field and
		// stays readable.
		dialog.dispose();		

		return dialog.getResult();
	}

	/**
	 * Same as the other overload, except the cancel button can be left out, leaving OK as the only
	 * button.
	 */
	public static String showInputDialog(Component parentComponent, String title, String message, int style, InputComponent input, boolean showCancelButton) throws HeadlessException {

		Window window = null;
		if (parentComponent instanceof Window) {
			window = (Window)parentComponent;
		} else {
			window = (Window)SwingUtilities.getAncestorOfClass(Window.class, parentComponent);
		}

		//put on top of any current dialog
		window = SwingMisc.getTopMostModalWindow(window);


		InputDialog dialog;

		if (window instanceof Frame) {
			dialog = new InputDialog((Frame)window, title, style, input, showCancelButton);
		} else {
			dialog = new InputDialog((Dialog)window, title, style, input, showCancelButton);
		}
		dialog.setMessage(message);

		// Use the look and feel's window decorations when it provides them.
		if (JDialog.isDefaultLookAndFeelDecorated()) {
			boolean supportsWindowDecorations =
					UIManager.getLookAndFeel().getSupportsWindowDecorations();
			if (supportsWindowDecorations) {
				dialog.dispose();
				dialog.setUndecorated(true);
				dialog.getRootPane().setWindowDecorationStyle(styleFromMessageType(style));
			}
		}

		dialog.pack();
		Dimension size = dialog.getSize();
		if (size.width < 500)
		{
			size.width = 500;
			dialog.setSize(size);
		}
		dialog.setLocationRelativeTo(parentComponent);

		dialog.show();
		dialog.dispose();		

		return dialog.getResult();
	}

	/**
	 * getInput is read only when OK is pressed; getComponent is added once during construction.
	 */
	public interface InputComponent {

		public String getInput();

		public JComponent getComponent();

	}
}

/*
 * Builds the Swing editor for a mouse test action: a tabbed panel with component, action and
 * playback settings, filled from a MouseSwingTestAction. setTestAction or reinitialize tears the
 * tabs down and builds fresh panels from the given action. getTestAction then reads the current
 * widgets back into a new action object. The nested ActionSettingsPanel maps five radio buttons to
 * MouseEvent ids, and three check boxes plus a key-modifier panel to one modifier bit mask. It
 * also enables or disables widgets that only apply to some event types.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.testactions.MouseSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.test.TestExec;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MouseSwingTestActionEditor extends ComponentSwingTestActionEditor {

    /**
     * Used only to warn when a stored click count is clamped to the spinner maximum.
     */
    private static final Log logger = LogFactory.getLog( MouseSwingTestActionEditor.class );

    /**
     * The three tab panels are replaced on every initialize call and stay null until the first
     * one. getTestAction and the component-id accessors always read whichever set is current.
     */
    private ComponentSettingsPanel componentSettingsPanel;
    private ActionSettingsPanel actionSettingsPanel;
    private PlaybackSettingsPanel playbackSettingsPanel;

    public MouseSwingTestActionEditor( Window owner, SwingTestAction testAction, TestExec testExec ) {
        super( owner, testAction, testExec );
    }

    public MouseSwingTestActionEditor( Window owner, TestExec testExec ) {
        super( owner, testExec );
    }

    /**
     * Builds a new action on each call rather than editing the one passed in. The event id, click
     * count, point and modifiers come from the action tab, the component id from the component
     * tab, and the timeouts and delays from the playback tab. It needs initialize to have run
     * first, since the panel fields are null until then.
     */
    public SwingTestAction getTestAction() {
        MouseSwingTestAction testAction = new MouseSwingTestAction();

        testAction.setId( actionSettingsPanel.getId() );
        // This is 0 unless the Click Mouse button is selected, whatever the spinner shows.
        testAction.setClickCount( actionSettingsPanel.getClickCount() );
        testAction.setX( actionSettingsPanel.getXCoordinate() );
        testAction.setY( actionSettingsPanel.getYCoordinate() );
        testAction.setModifiers( actionSettingsPanel.getModifiers() );
        testAction.setComponentId( componentSettingsPanel.getComponentId() );

        // Each playback setting is copied as a pair: an override flag and its millisecond value.
        // The value is copied even when the flag is off.
        testAction.setOverrideGlobalWaitForComponentTimeout( playbackSettingsPanel.getOverrideGlobalWaitForComponentTimeout() );
        testAction.setWaitForComponentTimeoutMillis( playbackSettingsPanel.getWaitForComponentTimeoutMillis() );

        testAction.setOverrideGlobalDelayBeforeTime( playbackSettingsPanel.getOverrideDelayBefore() );
        testAction.setDelayBeforeMillis( playbackSettingsPanel.getDelayBeforeMillis() );

        testAction.setOverrideGlobalDelayAfterTime( playbackSettingsPanel.getOverrideDelayAfter() );
        testAction.setDelayAfterMillis( playbackSettingsPanel.getDelayAfterMillis() );

        return testAction;
    }

    /**
     * Any action that is not a MouseSwingTestAction, including null, is replaced by a new default
     * MouseSwingTestAction. The editor therefore always rebuilds from a mouse action.
     */
    public void setTestAction( SwingTestAction swingTestAction ) {
        MouseSwingTestAction mouseTestAction;

        if ( swingTestAction instanceof MouseSwingTestAction ) {
            mouseTestAction = ( MouseSwingTestAction ) swingTestAction;

        } else {
            mouseTestAction = new MouseSwingTestAction();
        }

        reinitialize( mouseTestAction );
    }

    /**
     * Only changes the current component tab. A later reinitialize builds a new tab from the
     * action and drops this value unless it was first read back via getTestAction.
     */
    public void setComponentId( ComponentId componentId ) {
        componentSettingsPanel.setComponentId( componentId );
    }

    public ComponentId getComponentId() {
        return componentSettingsPanel.getComponentId();
    }

    /**
     * The old panels must be removed before initialize adds the new tabbed pane. Otherwise both
     * panes would sit in the BorderLayout centre.
     */
    public void reinitialize( MouseSwingTestAction testAction ) {
        uninitialize();
        initialize( testAction );

        // The child components change after the editor may already be on screen, so layout and
        // painting are requested again.
        this.revalidate();
        this.repaint();
    }

    public void uninitialize() {
        // On the first build no action panel exists yet, so the null check is needed.
        if ( actionSettingsPanel != null ) {
            actionSettingsPanel.uninitialize();
        }

        // Removes the tabbed pane and with it all three tab panels. The fields still point at the
        // old panels until initialize replaces them.
        this.removeAll();
    }

    private void initialize( MouseSwingTestAction testAction ) {
        // The layout is set again on each rebuild. This is harmless because the editor has just
        // been emptied.
        this.setLayout( new BorderLayout() );

        // The component tab gets a reference to this editor as well as the action. The other two
        // tabs only get the action.
        componentSettingsPanel = new ComponentSettingsPanel( testAction, MouseSwingTestActionEditor.this );
        actionSettingsPanel = new ActionSettingsPanel( testAction );
        playbackSettingsPanel = new PlaybackSettingsPanel( testAction );

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab( "Component Settings", componentSettingsPanel );
        tabbedPane.addTab( "Action Settings", actionSettingsPanel );
        tabbedPane.addTab( "Playback Settings", playbackSettingsPanel );

        this.add( tabbedPane, BorderLayout.CENTER );
    }

    /**
     * Does no checks of its own and returns null for every state of the panels.
     */
    public String isEditorValid() {
        return null;

    }

    /**
     * Tab holding the event type, click count, target point and held mouse buttons and keys. Its
     * listener on every radio button keeps the widgets' enabled state in line with the chosen
     * event type.
     */
    private static class ActionSettingsPanel extends JPanel implements ActionListener {

        private JRadioButton moveMouseRadioButton;
        private JRadioButton clickMouseRadioButton;
        private JRadioButton pressMouseRadioButton;
        private JRadioButton dragMouseRadioButton;
        private JRadioButton releaseMouseRadioButton;

        private JSpinner xCoordinateSpinner;
        private JSpinner yCoordinateSpinner;
        private JSpinner clickCountSpinner;

        private JCheckBox button1DownCheckBox;
        private JCheckBox button2DownCheckBox;
        private JCheckBox button3DownCheckBox;

        private JPanel mouseButtonModifiersPanel;
        /**
         * Supplies and restores the keyboard part of the modifier mask. Its bits are ORed with the
         * mouse button bits.
         */
        private KeyModifiersPanel keyModifiersPanel;

        private JPanel pointPanel;

        private JLabel pointLabel;
        private JLabel xCoordinateLabel;
        private JLabel yCoordinateLabel;
        private JLabel clickCountLabel;

        /**
         * Upper bound of the click count spinner. Larger stored counts are cut down to it when the
         * panel is built.
         */
        private static final int MAX_CLICK_COUNT = 100;

        public ActionSettingsPanel( MouseSwingTestAction testAction ) {
            initialize( testAction );
        }

        /**
         * Maps the selected radio button to a MouseEvent id. The ButtonGroup allows at most one to
         * be selected, so the order of checks only matters for the fallback.
         */
        private int getId() {
            if ( moveMouseRadioButton.isSelected() ) {
                return MouseEvent.MOUSE_MOVED;

            } else if ( clickMouseRadioButton.isSelected() ) {
                return MouseEvent.MOUSE_CLICKED;

            } else if ( pressMouseRadioButton.isSelected() ) {
                return MouseEvent.MOUSE_PRESSED;

            } else if ( releaseMouseRadioButton.isSelected() ) {
                return MouseEvent.MOUSE_RELEASED;

            } else if ( dragMouseRadioButton.isSelected() ) {
                return MouseEvent.MOUSE_DRAGGED;
            }

            // Reached only when no button is selected, so an empty group reads as a mouse move.
            return MouseEvent.MOUSE_MOVED;
        }

        /**
         * doClick both selects a button and fires its action event, which calls updateEnabled. The
         * click case uses setSelected, which fires no action event. The updateEnabled call at the
         * end of initialize covers every case either way.
         */
        private void selectRadioButton( MouseSwingTestAction testAction ) {
            if ( testAction.getId() == MouseEvent.MOUSE_MOVED ) {
                moveMouseRadioButton.doClick();

            } else if ( testAction.getId() == MouseEvent.MOUSE_CLICKED ) {
                clickMouseRadioButton.setSelected( true );

            } else if ( testAction.getId() == MouseEvent.MOUSE_PRESSED ) {
                pressMouseRadioButton.doClick();

            } else if ( testAction.getId() == MouseEvent.MOUSE_DRAGGED ) {
                dragMouseRadioButton.doClick();

            } else if ( testAction.getId() == MouseEvent.MOUSE_RELEASED ) {
                releaseMouseRadioButton.doClick();

            } else {
                // Any id other than the five handled here is shown as Move Mouse.
                moveMouseRadioButton.doClick();
            }
        }

        /**
         * Builds the mask by ORing one InputEvent bit per checked box. For example, boxes 1 and 3
         * checked give BUTTON1_MASK (16) | BUTTON3_MASK (4) = 20. The key modifier bits are then
         * added on top.
         */
        private int getModifiers() {
            int modifiers = 0;

            if ( button1DownCheckBox.isSelected() ) {
                modifiers |= InputEvent.BUTTON1_MASK;
            }

            if ( button2DownCheckBox.isSelected() ) {
                modifiers |= InputEvent.BUTTON2_MASK;
            }

            if ( button3DownCheckBox.isSelected() ) {
                modifiers |= InputEvent.BUTTON3_MASK;
            }

            modifiers |= keyModifiersPanel.getModifiers();

            return modifiers;
        }

        /**
         * The reverse of getModifiers: each box is checked when its bit is set in the stored mask.
         * The key panel reads its own bits from the same action.
         */
        private void selectModifiers( MouseSwingTestAction testAction ) {
            int modifiers = testAction.getModifiers();

            button1DownCheckBox.setSelected( ( modifiers & InputEvent.BUTTON1_MASK ) != 0 );
            button2DownCheckBox.setSelected( ( modifiers & InputEvent.BUTTON2_MASK ) != 0 );
            button3DownCheckBox.setSelected( ( modifiers & InputEvent.BUTTON3_MASK ) != 0 );

            keyModifiersPanel.selectModifiers( testAction );
        }

        /**
         * Reads the spinner only for click events. For example, a spinner at 2 with Press Mouse
         * selected still yields 0.
         */
        public int getClickCount() {
            boolean isMouseClickId = getId() == MouseEvent.MOUSE_CLICKED;

            if ( isMouseClickId ) {
                SpinnerNumberModel numberModel = ( SpinnerNumberModel ) clickCountSpinner.getModel();
                return numberModel.getNumber().intValue();
            }

            return 0;
        }

        /**
         * The spinner models accept any int, so the value is returned as is with no range check.
         */
        public int getXCoordinate() {
            SpinnerNumberModel numberModel = ( SpinnerNumberModel ) xCoordinateSpinner.getModel();
            return numberModel.getNumber().intValue();
        }

        public int getYCoordinate() {
            SpinnerNumberModel numberModel = ( SpinnerNumberModel ) yCoordinateSpinner.getModel();
            return numberModel.getNumber().intValue();
        }

        /**
         * Called by each radio button when it is clicked or when doClick runs. It re-applies the
         * enabled rules for the new event type.
         */
        public void actionPerformed( ActionEvent e ) {
            updateEnabled();
        }

        /**
         * Move events disable the held-button panel. Only click events enable the click count
         * label and spinner. The other widgets are not touched here.
         */
        private void updateEnabled() {
            boolean isMouseMoveId = getId() == MouseEvent.MOUSE_MOVED;
            boolean isMouseClickId = getId() == MouseEvent.MOUSE_CLICKED;

            // The overridden setEnabled on this panel passes the state down to its three check
            // boxes. A plain JPanel would not do that.
            mouseButtonModifiersPanel.setEnabled( !isMouseMoveId );

            clickCountSpinner.setEnabled( isMouseClickId );
            clickCountLabel.setEnabled( isMouseClickId );
        }

        private void initialize( MouseSwingTestAction testAction ) {
            // Every child is placed with one shared GridBagConstraints object, so each add below
            // first resets whichever fields it depends on.
            this.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
            this.setLayout( new GridBagLayout() );

            GridBagConstraints constraints = new GridBagConstraints();

            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.NORTHWEST;

            // Overrides setEnabled so that enabling or disabling the action type box also does the
            // same to the point panel inside it.
            JPanel actionTypePanel = new JPanel( new GridBagLayout() ) {

                public void setEnabled( boolean enabled ) {
                    super.setEnabled( enabled );
                    pointPanel.setEnabled( enabled );
                }

            };

            actionTypePanel.setBorder( BorderFactory.createTitledBorder( "Action type" ) );

            // Grouping makes the five radio buttons mutually exclusive, which getId relies on.
            ButtonGroup buttonGroup = new ButtonGroup();

            moveMouseRadioButton = new JRadioButton( "Move Mouse" );
            moveMouseRadioButton.addActionListener( this );
            buttonGroup.add( moveMouseRadioButton );

            // REMAINDER ends the row after each button, so the buttons stack one per row.
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            actionTypePanel.add( moveMouseRadioButton, constraints );

            dragMouseRadioButton = new JRadioButton( "Drag Mouse" );
            dragMouseRadioButton.addActionListener( this );
            buttonGroup.add( dragMouseRadioButton );

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            actionTypePanel.add( dragMouseRadioButton, constraints );

            pressMouseRadioButton = new JRadioButton( "Press Mouse" );
            pressMouseRadioButton.addActionListener( this );
            buttonGroup.add( pressMouseRadioButton );

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            actionTypePanel.add( pressMouseRadioButton, constraints );

            releaseMouseRadioButton = new JRadioButton( "Release Mouse" );
            releaseMouseRadioButton.addActionListener( this );
            buttonGroup.add( releaseMouseRadioButton );

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            actionTypePanel.add( releaseMouseRadioButton, constraints );

            clickMouseRadioButton = new JRadioButton( "Click Mouse" );
            clickMouseRadioButton.addActionListener( this );
            buttonGroup.add( clickMouseRadioButton );

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            actionTypePanel.add( clickMouseRadioButton, constraints );

            // Add a vertical strut.
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.BOTH;

            constraints.weightx = 0;
            constraints.weighty = 0;
            // A fixed 14-pixel gap between the radio buttons and the click count row.
            actionTypePanel.add( Box.createVerticalStrut( 14 ), constraints );

            // Place the click count spinner and label in their own panel.
            JPanel clickCountPanel = new JPanel( new GridBagLayout() );

            // Inside the click count row, items sit side by side at natural size, with one grid
            // cell each.
            constraints.gridwidth = 1;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.NONE;
            clickCountLabel = new JLabel( "Click count:" );
            // The enabled state starts from the stored event id. This matches what updateEnabled
            // sets at the end of initialize.
            clickCountLabel.setEnabled( testAction.getId() == MouseEvent.MOUSE_CLICKED );
            clickCountPanel.add( Box.createHorizontalStrut( 5 ), constraints );
            clickCountPanel.add( clickCountLabel );
            clickCountPanel.add( Box.createHorizontalStrut( 5 ), constraints );

            // A stored count is used only for click actions, otherwise the spinner starts at 1.
            // For example, a click action holding 250 is shown as 100, with a warning logged.
            int clickCount = testAction.getId() == MouseEvent.MOUSE_CLICKED ? testAction.getClickCount() : 1;
            if ( clickCount > MAX_CLICK_COUNT ) {
                clickCount = MAX_CLICK_COUNT;
                logger.warn( "The click count has exceeded the maximum click count of " + MAX_CLICK_COUNT + "." );
            }

            // The range is 0 to MAX_CLICK_COUNT in steps of 1. SpinnerNumberModel throws
            // IllegalArgumentException if the start value is outside its bounds, so a negative
            // stored count is not accepted here.
            SpinnerNumberModel clickCountSpinnerModel = new SpinnerNumberModel( clickCount, 0, MAX_CLICK_COUNT, 1 );

            clickCountSpinner = new JSpinner( clickCountSpinnerModel );
            clickCountSpinner.setEnabled( testAction.getId() == MouseEvent.MOUSE_CLICKED );

            clickCountPanel.add( clickCountSpinner, constraints );

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 0;
            constraints.weighty = 0;
            // The strut with REMAINDER closes the click count row.
            clickCountPanel.add( Box.createHorizontalStrut( 1 ), constraints );

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.fill = GridBagConstraints.NONE;
            actionTypePanel.add( clickCountPanel, constraints );

            // Add a vertical strut.
            actionTypePanel.add( Box.createVerticalStrut( 14 ), constraints );

            // Overrides setEnabled so that the state reaches the label and both coordinate
            // spinners and their labels together.
            pointPanel = new JPanel( new GridBagLayout() ) {
                public void setEnabled( boolean enabled ) {
                    super.setEnabled( enabled );

                    pointLabel.setEnabled( enabled );
                    xCoordinateLabel.setEnabled( enabled );
                    xCoordinateSpinner.setEnabled( enabled );
                    yCoordinateLabel.setEnabled( enabled );
                    yCoordinateSpinner.setEnabled( enabled );
                }
            };

            pointLabel = new JLabel( "Point:" );

            constraints.gridwidth = 1;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.NONE;
            pointPanel.add( Box.createHorizontalStrut( 5 ), constraints );
            pointPanel.add( pointLabel, constraints );
            pointPanel.add( Box.createHorizontalStrut( 5 ), constraints );

            xCoordinateLabel = new JLabel( "x=" );
            pointPanel.add( xCoordinateLabel, constraints );

            // The bounds cover the full int range, so any stored x or y can be shown and typed.
            SpinnerNumberModel pointNumberModel = new SpinnerNumberModel( testAction.getX(), Integer.MIN_VALUE, Integer.MAX_VALUE, 1 );
            xCoordinateSpinner = new JSpinner( pointNumberModel );
            // Narrows the spinner's text field to about three characters wide. This only happens
            // when the spinner uses a default editor that exposes a text field.
            getTextField( xCoordinateSpinner ).setColumns( 3 );
            pointPanel.add( xCoordinateSpinner, constraints );

            pointPanel.add( new JLabel( " , " ), constraints );

            pointPanel.add( Box.createHorizontalStrut( 5 ), constraints );

            yCoordinateLabel = new JLabel( " y=" );
            pointPanel.add( yCoordinateLabel, constraints );

            pointNumberModel = new SpinnerNumberModel( testAction.getY(), Integer.MIN_VALUE, Integer.MAX_VALUE, 1 );
            yCoordinateSpinner = new JSpinner( pointNumberModel );
            getTextField( yCoordinateSpinner ).setColumns( 3 );
            pointPanel.add( yCoordinateSpinner, constraints );

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            pointPanel.add( Box.createHorizontalStrut( 5 ), constraints );

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.fill = GridBagConstraints.NONE;
            // The whole point row sits under the click count row inside the action type box.
            actionTypePanel.add( pointPanel, constraints );

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.fill = GridBagConstraints.BOTH;
            // Unlike the fixed struts, this one has full weights and BOTH fill. It takes up
            // leftover vertical space so the rows above stay pinned to the top.
            actionTypePanel.add( Box.createVerticalStrut( 5 ), constraints );

            // Overrides setEnabled so that the state reaches each of the three button check boxes.
            // updateEnabled relies on this to grey out all three for move events.
            mouseButtonModifiersPanel = new JPanel( new GridBagLayout() ) {
                public void setEnabled( boolean enabled ) {
                    super.setEnabled( enabled );

                    button1DownCheckBox.setEnabled( enabled );
                    button2DownCheckBox.setEnabled( enabled );
                    button3DownCheckBox.setEnabled( enabled );
                }
            };

            mouseButtonModifiersPanel.setBorder( BorderFactory.createTitledBorder( "Hold button(s) down" ) );

            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.fill = GridBagConstraints.NONE;
            
            button1DownCheckBox = new JCheckBox("Mouse Button 1");
            mouseButtonModifiersPanel.add(button1DownCheckBox, constraints);

            button2DownCheckBox = new JCheckBox("Mouse Button 2");
            mouseButtonModifiersPanel.add(button2DownCheckBox, constraints);

            button3DownCheckBox = new JCheckBox("Mouse Button 3");
            mouseButtonModifiersPanel.add(button3DownCheckBox, constraints);

            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.BOTH;
            // A weighted strut fills the space below the check boxes so they stay at the top of
            // the box.
            mouseButtonModifiersPanel.add( Box.createVerticalStrut( 7 ), constraints );

            // Created with no action. Its state is set later, in selectModifiers.
            keyModifiersPanel = new KeyModifiersPanel();

            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.gridwidth = 1;
            // The tab lays out three boxes in one row, each with weight 1, split by fixed 5-pixel
            // gaps. The key panel's REMAINDER ends that row.
            this.add( actionTypePanel, constraints );

            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.fill = GridBagConstraints.NONE;
            this.add( Box.createHorizontalStrut( 5 ), constraints );

            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.BOTH;
            this.add( mouseButtonModifiersPanel, constraints );

            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.fill = GridBagConstraints.NONE;
            this.add( Box.createHorizontalStrut( 5 ), constraints );

            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.BOTH;
            this.add( keyModifiersPanel, constraints );

            constraints.weightx = 0;
            constraints.weighty = 0;
            // A 7-pixel strut in its own row leaves a small margin under the three boxes.
            this.add( Box.createVerticalStrut( 7 ), constraints );

            // This must run after every widget exists, because selection can fire updateEnabled.
            // The final updateEnabled call then sets the enabled state for the selected event
            // type, even when no action event fired.
            selectRadioButton( testAction );
            selectModifiers( testAction );

            updateEnabled();
        }

        /**
         * Empties this tab only. The owning editor calls it before dropping the panel during a
         * rebuild.
         */
        private void uninitialize() {
            this.removeAll();
        }

        /**
         * Returns the formatted text field of a spinner's default editor, or null when the spinner
         * uses a custom editor. A numeric model gets a JSpinner.NumberEditor, which is a
         * DefaultEditor, so the calls above receive a field.
         */
        private JFormattedTextField getTextField( JSpinner spinner ) {
            JComponent editor = spinner.getEditor();

            if ( editor instanceof JSpinner.DefaultEditor ) {
                return ( ( JSpinner.DefaultEditor ) editor ).getTextField();

            } else {
                return null;
            }
        }

    }

}

/*
 * Panel that shows a WSDL operation's input and output messages side by side, each in a
 * BrandedTable backed by a MessageTableModel. setup builds the tables once, in the constructor.
 * setOperation then swaps both models' messages and retitles each table's border with the input or
 * output name.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.OnceShowingCallback;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;

/** 
 * The operation details panel keeps track of all of the input and output 
 * parts etc for the given operationtype that is being viewed. 
 */
public class OperationDetailsPanel 
    extends JPanel 
{
    /**
     * The last operation passed to setOperation; null until then.
     */
    private Operation op = null;
    private BrandedTable inputs;
    private MessageTableModel inTM;
    private BrandedTable outputs;
    private MessageTableModel outTM;

    public OperationDetailsPanel()
    {
        setup();
    }

    public void setOperation(Operation op)
    {
        this.op = op;

        // These defaults stay when op, its input or its output is null: no message, so that table
        // is emptied, and an empty name.
        Message inMsg = null;
        Message outMsg = null;
        String inName = "";
        String outName = "";

        if (op != null) {
            Input input = op.getInput();
            if (input != null) {
                inMsg = input.getMessage();
                inName = input.getName();
            }

            Output output = op.getOutput();
            if (output != null) {
                outMsg = output.getMessage();
                outName = output.getName();
            }

            // An input or output may exist with a null name; an empty string is used instead so
            // the title never shows "null".
            if (inName == null)
                inName = "";
            if (outName == null)
                outName = "";
        }

        inTM.setMessage(inMsg);
        // The title is the localized label, a space, then the name; with an empty name only the
        // label and the trailing space remain.
        inputs.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("axis.opdp.inputT", new String[0]) + " " +
                                                inName));
 
        outTM.setMessage(outMsg);
        outputs.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("axis.opdp.outputT", new String[0]) + " " +
                                                 outName));
    }
    
    public Operation getOperation()
    {
        return op;
    }

    private void setup()
    {
        // The outer title carries no operation name, and setOperation never updates it.
        setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("axis.opdp.operationT", new String[0]) + " "));
        inTM = new MessageTableModel();
        inputs = new BrandedTable(inTM,
                                  true,
                                  " " + ModuleLegacy.resources.get("axis.opdp.inputtable", new String[0]),
                                  false);
        outTM = new MessageTableModel();
        outputs = new BrandedTable(outTM,
                                  true,
                                  " " + ModuleLegacy.resources.get("axis.opdp.outputtable", new String[0]),
                                  false);
        
        // jsp is final so the anonymous callback below can reach it.
        final JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, inputs, outputs);

        setLayout(new BorderLayout());
        add(jsp, BorderLayout.CENTER);
        // center the divider once the panel is first shown
        OnceShowingCallback.addOnceShowingCallback(this, new GenericEventSink.Listener() {
            public void eventReceipt(Object event)
            {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        // A proportional divider location takes effect only once the split pane
                        // has a size. That is why it is set after the panel is first shown, and
                        // queued on the event thread.
                        jsp.setDividerLocation(0.5);
                    }
                });
            }
        });
    }
}

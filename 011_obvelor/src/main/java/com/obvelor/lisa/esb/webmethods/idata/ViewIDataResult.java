/*
 * Shows one IData result in a bottom tab strip: one tab renders it as a tree, another as read-only
 * XML, and a third, optional integrator tab is added or removed on each display call. The
 * constructor builds the tabs once through setup. setResult stores the IData, or the one inside an
 * IDataWrapper, and display refreshes both views from it.
 */
package com.obvelor.lisa.esb.webmethods.idata;

import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.SwingMisc;
import com.wm.data.IData;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This view is used to render an input or output display
 * for a method step
 * 
 */
public class ViewIDataResult extends ViewResultsPanel {
	private IDataRendererPanel pipelineOutputRenderer;
	
	// holder panel for the above
	private JPanel pipeLineHolder = new JPanel(new BorderLayout(0,0));

	// actual object to display
	private IData idata;
    
    private JTabbedPane tabs = new JTabbedPane(javax.swing.SwingConstants.BOTTOM);

    private Component integratorPane;


	private JPanel sourcePane = null;
    private NetBeansEditorPanel xmlEditor = null;
	
	public ViewIDataResult(ViewResultMasterPanel mp) {
		super(mp);
		setup();
	}

	protected void setup() {
		setLayout(new BorderLayout(0, 0));
		// This pane is not added to the tabs here; display appends it only when
		// updateIntegratorPanel returns true, and skips it entirely when this returns null.
		integratorPane = makeIntegratorPanel();

		// make graphics renderer panel
		pipelineOutputRenderer = new IDataRendererPanel("Output Pipeline View", false);
		pipeLineHolder.add(pipelineOutputRenderer, BorderLayout.CENTER);
		
		// html renderer for the XML view
		sourcePane = new JPanel(new BorderLayout(0,0));
		xmlEditor = new NetBeansEditorPanel(EditorType.HTML);
		xmlEditor.setEditable(false);
		sourcePane.add(xmlEditor, BorderLayout.CENTER);

		tabs.add("Pipeline View", pipeLineHolder);
		tabs.add("XML View", sourcePane);

		add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Set the result object to render
	 * @param o should be an IData to really be much use !
	 */
	public void setResult(Object o) {
        // Any other type, including null, leaves the earlier idata in place, while a wrapper
        // holding no IData sets it to null.
        if(o != null  && o instanceof IData) {
            idata = (IData)o;
        }
        else if (o instanceof IDataWrapper) {
            idata = ((IDataWrapper)o).getIdata();
        }
	}  

   	public void display() {
        if ( idata == null ) {
            showNothingDoing( this );
            // Clears XML left over from an earlier display.
            xmlEditor.setText("");
        }
        else {
            pipeLineHolder.removeAll();
            pipelineOutputRenderer.setIDataObject(idata);
            pipeLineHolder.add(pipelineOutputRenderer, BorderLayout.CENTER);

            try {
                // getXMLFromIData logs and rethrows encoding errors; catching them here puts the
                // message in the XML tab instead.
                xmlEditor.setText(IDataUtils.getXMLFromIData(idata));
            }
            catch(Exception e) {
                xmlEditor.setText("Failed to render XML View: \n\n" + e.getMessage());
            }
            // Setting the caret to the start shows the XML from its top.
            xmlEditor.setCaretPosition(0);
            
            SwingMisc.repaintContainer(this);
            if (integratorPane != null) {
                boolean show = updateIntegratorPanel(integratorPane);
                if (!show) {
                    tabs.remove(integratorPane);

                } else {
                    // Keeps the integrator tab last: with Pipeline, XML and integrator tabs, index
                    // 2 equals 3 - 1, so nothing changes; when the pane is absent, index is -1 and
                    // addTab appends it.
                    int index = tabs.indexOfComponent(integratorPane);
                    if (index == tabs.getComponentCount() - 1) {
                        // already the last tab
                    } else {
                        if (index != -1) {
                            tabs.remove(index);
                        }
                        tabs.addTab(Strings.get("pathf.title"), integratorPane);
                    }
                }
            }
        }
    }
    
}

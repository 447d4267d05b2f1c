/*
 * Swing panel for the recording wizard that shows the listen port, the target host and port, and a
 * status line. It is laid out by ExpressionLayout constraint strings in which named components are
 * placed relative to each other. configureFrom fills the labels from a protocol configuration, and
 * setStatus updates the status line from any thread.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Wizard feedback panel. Shows where it's listening and to what, it's status,
 * etc.
 */
final class HttpFeedbackPanel extends JPanel
  implements RecordingWizard.StackedFeedbackComponent
{
    /**
     * Default ctor. Setup the UI
     */
    HttpFeedbackPanel()
    {
	// The label fields declared at the bottom are initialized right after this super call, before
	// the rest of the body runs, so they can be added here.
	super(new ExpressionLayout());
	add(new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Listen.Port"), JLabel.RIGHT),
	    "name = 'lrp'; w = max(w, wst.w); h = max(h, lp.h)");
	add(port, "name = 'lp'; x = lrp.rx + 4; h = lrp.h");

	add(new JLabel(ModuleVSE.resources.get("HttpFeedbackPanel.Label.Service.Target"), JLabel.RIGHT),
	    "name = 'wst'; y = lrp.by + 2; w = lrp.w; h = max(h, t.h)");
	add(target, "name = 't'; x = wst.rx + 4; y = wst.y; h = wst.h");

	add(status, "name = 'status'; y = wst.by + 16; place: rx = parent.rx");
    }

    public void configureFrom(HttpTransportProtocolConfiguration config, TestExec testExec)
    {
	port.setText(config.getListenPortUnparsed());
	if (config.isExpectSSLFromClientsParsed(testExec))
	    port.setText(port.getText() + " (SSL)");

	if (config.isUseGatewayParsed(testExec))
	{
	    // Filled only in gateway mode, for example svc:8080, with " (SSL)" appended when SSL is
	    // initiated to the server; otherwise the target is cleared.
	    target.setText(String.format("%s:%d", config.getTargetHostParsed(testExec), config.getTargetPortParsed(testExec)));
	    if (config.isInitiateSSLToServerParsed(testExec))
		target.setText(target.getText() + " (SSL)");
	}
	else
	{
	    target.setText("");
	}
    }

    void setStatus(final String text)
    {
	// Swing labels must change on the event dispatch thread, so calls from other threads queue the
	// update with invokeLater.
	if (SwingUtilities.isEventDispatchThread())
	    status.setText(text);
	else
	{
	    SwingUtilities.invokeLater(new Runnable()
	    {
		@Override
		public void run()
		{
		    status.setText(text);
		}
	    });
	}
    }

    private JLabel port = new JLabel();
    private JLabel target = new JLabel();
    private JLabel status = new JLabel(ModuleVSE.resources.get("HttpFeedbackPanel.Label.Status"), JLabel.CENTER);
}

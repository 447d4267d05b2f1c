/*
 * Shows a non-modal progress dialog for a UIWalker crawl. A listener on the walker's page graph
 * replaces the displayed screenshot for every visited page and, for new pages only, rewrites the
 * title with the graph's page count. The content pane is built once in the constructor; it derives
 * the app name used by later titles and shows the start page if one exists. Closing the window or
 * pressing Stop both call walker.halt().
 */
package com.obvelor.lisa.mobile.crawler.ui;

import com.obvelor.lisa.mobile.crawler.UIPage;
import com.obvelor.lisa.mobile.crawler.UIPageGraph;
import com.obvelor.lisa.mobile.crawler.UIWalker;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.utils.AppUtils;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ImagePanel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Voyager Dialog dashboard, showing page traversal progress 
 * during the voyager crawl
 */
public class VoyagerDashboardDialog extends JDialog {

	private static Log logger = LogFactory.getLog(VoyagerDashboardDialog.class);
	private static final Messages I18N = Messages.forClass(VoyagerDashboardDialog.class);
	private static final long serialVersionUID = -7841662439813750026L;

	private final UIWalker walker;
	/**
	 * Set while building the content pane and prefixed to every title the graph listener writes.
	 */
	private String appName;
	private JPanel currentScreenPanel;

	public VoyagerDashboardDialog(JFrame owner, UIWalker walker) {
		// Non-modal, so the owner frame stays usable while the crawl runs.
		super(owner, false);
		this.walker = walker;
		
		initListeners();
		setContentPane(createContentPane());
		
		pack();
		recenter();
	}
	
	public void recenter(){
		SwingMisc.centerIn(getOwner(), this);
	}

	private void initListeners() {

		walker.getPageGraph().addListener(new UIPageGraph.UIPageGraphListener() {
			
			@Override
			public void visitedPage(UIPage page, boolean isRoot, boolean isNew) {
				// Revisited pages leave the title unchanged and only swap the screenshot.
				if (isNew) {
					setTitle(appName + " - " + I18N.format("pagesMsg", walker.getPageGraph().getPageCount()));
				}
				updateScreen(page);
			}
		});
		
		addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowClosing(WindowEvent e) {
				// A JDialog's default close action only hides it, so this makes closing the window
				// also stop the crawl.
				walker.halt();
			}
		});
	}
	
	private void updateScreen(UIPage page) {
		// Drops the previous screenshot; revalidate and pack then resize the dialog to fit the new
		// image.
		currentScreenPanel.removeAll();
		currentScreenPanel.add(new ImagePanel(page.getScreenshotImage(320)));
		currentScreenPanel.revalidate();
		pack();
	}
	
	protected JPanel createContentPane() {
		
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		
		File app = walker.getApp();
		// Keeps the file name up to its first dot, e.g. demo.v2.apk gives demo; a name with no dot
		// makes substring throw.
		appName = app.getName().substring(0, app.getName().indexOf('.'));
		setTitle(appName);
		
		ImageIcon appIcon = null;
		try {
			appIcon = AppUtils.getApplicationIcon(app);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} 
		
		if (appIcon != null) {
			JPanel titlePanel = new JPanel(new GridLayout(0,1));
			JLabel titleLabel = new JLabel("", appIcon, JLabel.CENTER);
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
			titleLabel.setBorder(new EmptyBorder(new Insets(7,7,0,7)));
			titlePanel.add(titleLabel);
			
			panel.add(titlePanel, BorderLayout.NORTH);
		}

		currentScreenPanel = new JPanel();
		panel.add(currentScreenPanel, BorderLayout.CENTER);
		
		UIPage root = walker.getPageGraph().getStartPage();
		// Shows the start page at once if the graph already has one, rather than waiting for the
		// first visit.
		if (root != null) {
			updateScreen(root);
		}
		
		JPanel buttonPanel = new JPanel();
		
		JButton stop = new JButton(I18N.get("stop"));
		stop.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				walker.halt();
				// Hides rather than disposes the dialog.
				setVisible(false);
			}
		});
		buttonPanel.add(stop);
		
		panel.add(buttonPanel, BorderLayout.SOUTH);
		
		return panel;
	}

}

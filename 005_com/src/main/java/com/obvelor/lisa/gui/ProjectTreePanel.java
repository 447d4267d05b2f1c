package com.obvelor.lisa.gui;

import com.ca.lisa.gui.StageHandler;
import com.ca.lisa.gui.StageHandlerUtils;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The project panel of the workstation: the project's folders and documents as a tree. A double
 * click (or Enter) opens a document in the editor of its type; the stage / deploy tool bar button
 * and its actions menu act on the selected document.
 */
public class ProjectTreePanel extends JPanel implements ProjectNavPanel {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(ProjectTreePanel.class);

	/** the icon of a configuration file */
	public static final Icon CONFIG_ICON = ModuleLegacy.resources.getIcon("project.tree.config.icon");
	/** the icon of the project's active configuration */
	public static final Icon ACTIVE_CONFIG_ICON = ModuleLegacy.resources.getIcon("project.tree.config.active.icon");

	/** the panel shown (the last one made) */
	private static ProjectTreePanel current;

	private Project project;
	private final JButton stageDeployButton;
	private final ITKOTree tree = new ITKOTree();
	private final JScrollPane scroller = new JScrollPane(tree);
	private long configLastModified;

	public ProjectTreePanel(Project project, JButton stageDeployButton) {
		super(new BorderLayout());
		this.stageDeployButton = stageDeployButton;
		tree.setRootVisible(true);
		tree.setShowsRootHandles(true);
		add(scroller, BorderLayout.CENTER);

		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					TreePath path = tree.getPathForLocation(e.getX(), e.getY());
					if (path != null) {
						openFile(fileOf(path));
					}
				}
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER && tree.getSelectionPath() != null) {
					openFile(fileOf(tree.getSelectionPath()));
				}
			}
		});
		tree.addTreeSelectionListener(e -> updateStageDeployButton());

		setProject(project);
		current = this;
	}

	private static File fileOf(TreePath path) {
		Object node = path.getLastPathComponent();
		return node instanceof File ? (File) node : null;
	}

	private void openFile(File file) {
		if (file != null && file.isFile()) {
			GuiMenuBar.loadDocIntoEditorByType(file.getAbsolutePath(), project);
		}
	}

	/** the document selected in the tree, null if none (or a folder) */
	public File getSelectedFile() {
		TreePath path = tree.getSelectionPath();
		File f = path == null ? null : fileOf(path);
		return f != null && f.isFile() ? f : null;
	}

	private StageHandler getSelectedStageHandler() {
		File f = getSelectedFile();
		return f == null ? null : StageHandlerUtils.getStageHandler(f.getName());
	}

	private void updateStageDeployButton() {
		if (stageDeployButton != null) {
			stageDeployButton.setEnabled(getSelectedStageHandler() != null);
		}
	}

	/**
	 * The actions on the document selected in the current project panel: a menu with the item that
	 * stages (runs or deploys) it; disabled when the selection cannot be staged, null when there is
	 * no project panel.
	 */
	public static JMenuItem getAppActionsMenuItem() {
		final ProjectTreePanel panel = current;
		if (panel == null) {
			return null;
		}
		JMenu menu = new JMenu(ModuleLegacy.resources.get("project.tree.run"));
		final File file = panel.getSelectedFile();
		final StageHandler handler = panel.getSelectedStageHandler();
		menu.setEnabled(handler != null);
		if (handler != null) {
			JMenuItem stage = new JMenuItem(ModuleLegacy.resources.get("project.tree.run"), ModuleLegacy.resources.getIcon("icon.toolbar.stage-test"));
			stage.addActionListener(e -> panel.stage(file, handler));
			menu.add(stage);
		}
		return menu;
	}

	private void stage(File file, StageHandler handler) {
		try {
			ModelArchive mar = handler.getModelArchive(project, file, null);
			LisaFrame.getLisaMainPanel().createTestMonitor(TestAdmin.getTestRegistry(), mar, handler);
		} catch (Exception e) {
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("project.tree.run"), e.getMessage(), e);
		}
	}

	/** The icon of a configuration file of the project (the active configuration has its own). */
	public static Icon getConfigIcon(Project project, File configFile) {
		if (project == null || configFile == null || project.getActiveConfig() == null) {
			return CONFIG_ICON;
		}
		String active = project.getActiveConfig().getLocation();
		if (active == null) {
			return CONFIG_ICON;
		}
		try {
			return new File(active).getCanonicalFile().equals(configFile.getCanonicalFile()) ? ACTIVE_CONFIG_ICON : CONFIG_ICON;
		} catch (java.io.IOException e) {
			return new File(active).getAbsoluteFile().equals(configFile.getAbsoluteFile()) ? ACTIVE_CONFIG_ICON : CONFIG_ICON;
		}
	}

	private File getDefaultConfigFile() {
		return project == null ? null : new File(new File(project.getProjectDir(), ProjectManager.CONFIGURATION_DIR), ProjectManager.DEFAULT_CONFIG_FILE);
	}

	// ProjectNavPanel

	public void saveCurrentProject() {
		if (project != null) {
			project.saveProject();
		}
	}

	public void setProject(Project project) {
		this.project = project;
		if (project == null) {
			tree.setModel(null);
		} else {
			tree.setModel(new FileSystemModel(project, Pattern.compile(ProjectManager.LISA_PROJECT_IGNORE)));
			File cfg = getDefaultConfigFile();
			configLastModified = cfg == null ? 0 : cfg.lastModified();
		}
		updateStageDeployButton();
	}

	public void refreshProjectTree() {
		refreshProjectTree(false);
	}

	/**
	 * Reads the project's folders again, keeping the expanded folders and the selection (when
	 * forced, the tree is rebuilt even if nothing was expanded).
	 */
	public void refreshProjectTree(boolean force) {
		if (project == null) {
			return;
		}
		TreePath selection = tree.getSelectionPath();
		java.util.List<TreePath> expanded = new java.util.ArrayList<TreePath>();
		if (tree.getModel() != null) {
			java.util.Enumeration<TreePath> en = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
			if (en != null) {
				while (en.hasMoreElements()) {
					expanded.add(en.nextElement());
				}
			}
		}
		if (!force && expanded.isEmpty() && selection == null && tree.getModel() != null) {
			tree.updateUI();
			return;
		}
		tree.setModel(new FileSystemModel(project, Pattern.compile(ProjectManager.LISA_PROJECT_IGNORE)));
		for (TreePath p : expanded) {
			tree.expandPath(p);
		}
		if (selection != null) {
			tree.setSelectionPath(selection);
		}
	}

	/**
	 * Renames the project (its folder); false, with a message, when that fails.
	 */
	public boolean renameProjectTo(String newName) {
		if (project == null || StrUtil.isEmpty(newName)) {
			return false;
		}
		if (project.getName().equals(newName)) {
			return true;
		}
		try {
			ProjectManager.renameProject(project, newName);
			setProject(project);
			return true;
		} catch (Exception e) {
			log.error("Renaming the project failed", e);
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("project.tree.label"), e.getMessage(), e);
			return false;
		}
	}

	public void closeProject() {
		project = null;
		tree.setModel(null);
		updateStageDeployButton();
	}

	/**
	 * When the project's default configuration was changed on disk since it was last seen, an open
	 * editor of it is refreshed.
	 */
	public void detectCfgFileModification() {
		File cfg = getDefaultConfigFile();
		if (cfg == null || !cfg.exists()) {
			return;
		}
		long lm = cfg.lastModified();
		if (lm != configLastModified) {
			configLastModified = lm;
			LisaMainPanel master = LisaFrame.getLisaMainPanel();
			if (master != null) {
				master.refreshPropertiesEditor(cfg.getAbsolutePath());
			}
		}
	}

	public JComponent getComponent() {
		return this;
	}
}

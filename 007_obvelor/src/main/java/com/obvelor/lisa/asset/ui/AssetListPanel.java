package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetDatabase;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Lists the assets of a configuration file; the list follows changes of the configuration's asset
 * database. Also gives the asset contexts of configurations.
 */
public class AssetListPanel extends JPanel implements AssetDatabase.Listener {

	private final String fileName;

	private final DefaultListModel<String> model = new DefaultListModel<String>();

	private AssetContext context;

	/**
	 * @param fileName the configuration file whose assets are listed.
	 */
	public AssetListPanel(String fileName) {
		super(new BorderLayout());
		this.fileName = fileName;
		add(new JScrollPane(new JList<String>(model)), BorderLayout.CENTER);
		refreshParams();
	}

	/**
	 * @return the asset context of the project's default configuration.
	 */
	public static AssetContext getConfigAssetContext(Project project) {
		return getConfigAssetContext(project, null);
	}

	/**
	 * @return the asset context of the project's default configuration and the configuration (if
	 *         any, and another one).
	 */
	public static AssetContext getConfigAssetContext(Project project, Configuration configuration) {
		List<Configuration> configurations = new ArrayList<Configuration>(2);
		if (project != null && project.getDefaultConfig() != null) {
			configurations.add(project.getDefaultConfig());
		}
		if (configuration != null && !configurations.contains(configuration)) {
			configurations.add(configuration);
		}
		return DefaultAssetContextFactory.getInstance().getConfigAssetContext(configurations.toArray(new Configuration[configurations.size()]));
	}

	/**
	 * @return the asset context of the test's configurations, from the root to the test's own.
	 */
	public static AssetContext getConfigAssetContext(TestCase test) {
		List<Configuration> configurations = AssetUtils.getConfigListRootToLeaf(test);
		return DefaultAssetContextFactory.getInstance().getConfigAssetContext(configurations.toArray(new Configuration[configurations.size()]));
	}

	/**
	 * Reloads the configuration file and lists its assets again.
	 */
	public void refreshParams() {
		destroy();
		Configuration configuration = null;
		if (fileName != null) {
			File file = new File(fileName);
			configuration = Configuration.loadConfig(file.getParent(), file.getName(), null, true);
		}
		context = DefaultAssetContextFactory.getInstance().getConfigAssetContext(
				configuration == null ? new Configuration[0] : new Configuration[] { configuration });
		context.getAssetDatabase().addListener(context, this);
		fillList();
	}

	/**
	 * Stops following the asset database.
	 */
	public void destroy() {
		if (context != null) {
			context.getAssetDatabase().removeListener(context, this);
			context = null;
		}
	}

	private void fillList() {
		final AssetContext current = context;
		if (current == null) {
			return;
		}
		Collection<AssetInfo> infos = current.getAssetDatabase().listAssetsByType(current);
		final List<String> names = new ArrayList<String>(infos.size());
		for (AssetInfo info : infos) {
			names.add(AssetUtils.getAssetName(current, info));
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		Runnable update = new Runnable() {
			public void run() {
				model.clear();
				for (String name : names) {
					model.addElement(name);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			update.run();
		} else {
			SwingUtilities.invokeLater(update);
		}
	}

	public void assetAdded(AssetContext context, AssetInfo assetInfo) {
		fillList();
	}

	public void assetModified(AssetContext context, AssetInfo assetInfo) {
		fillList();
	}

	public void assetParameterModified(AssetContext context, AssetInfo assetInfo, AssetInfo parameterAssetInfo) {
	}

	public void assetDeleted(AssetContext context, AssetInfo assetInfo) {
		fillList();
	}
}

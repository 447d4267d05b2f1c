package com.obvelor.util.win32.wperfmon;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Captures all info to display Machine / Category / Counter / Instance and descriptions.
 *
 */
public class CounterTreeModel extends DefaultTreeModel {

	private HashMap<String, String> catDescriptions = new HashMap<String, String>();
	/**
	 * Keyed by category name directly joined with counter name, for example "Memory"+"Pages/sec".
	 */
	private HashMap<String, String> catCounterDescriptions = new HashMap<String, String>();
	private static final int MACHINE = 0;
	private static final int CATEGORY = 1;
	private static final int COUNTER = 2;
	private static final int INSTANCE = 3;

	/**
	 * Constructor
	 */
	public CounterTreeModel() {
		super(new DefaultMutableTreeNode(), true);
	}

	/**
	 * Returns description of path
	 *
	 * @param path
	 * 		Path with a depth from MACHINE to INSTANCE level
	 * @return description of category or counter; for an instance, the description of its counter
	 */
	public String getDescriptionForPath(TreePath path) {

		if (path == null) {
			return "Please select an element for its description.";
		}

		switch (path.getPathCount()) {

			// machine
			case MACHINE + 1:
				return "Descriptions for the selected machine's metrics will be shown here.";

			case CATEGORY + 1:
				String name = path.getLastPathComponent().toString();
				return StrUtil.safeString(getCategoryDescription(name));

			case COUNTER + 1:
				DefaultMutableTreeNode countNode = (DefaultMutableTreeNode)path.getLastPathComponent();
				String catName = countNode.getParent().toString();
				String counterName = countNode.toString();
				return StrUtil.safeString(getCounterDescription(catName, counterName));

			case INSTANCE + 1:
				DefaultMutableTreeNode instNode = (DefaultMutableTreeNode)path.getLastPathComponent();
				countNode = (DefaultMutableTreeNode)instNode.getParent();
				catName = countNode.getParent().toString();
				counterName = countNode.toString();
				return StrUtil.safeString(getCounterDescription(catName, counterName));
		}

		return "";
	}

	/**
	 * Makes counter info
	 *
	 * @param path
	 * 		Path of machine, category, and counter (and perhaps instance) to create
	 * @return CounterInfo, or null if cannot
	 */
	public CounterInfo makeCounterInfoFrom(TreePath path) {

		if (path == null) {
			return null;
		}

		DefaultMutableTreeNode last = (DefaultMutableTreeNode)path.getLastPathComponent();
		if (last.getAllowsChildren()) {
			return null;
		}

		if (path.getPathCount() <= COUNTER) {
			return null;
		}

		Object[] nodes = path.getPath();
		CounterInfo ci = new CounterInfo();
		ci.setMachineName(nodes[MACHINE].toString());
		ci.setPerformanceCategory(nodes[CATEGORY].toString());
		ci.setCounterName(nodes[COUNTER].toString());

		// A four-node path carries an instance, and otherwise the instance is "".
		if (nodes.length > INSTANCE) {
			ci.setInstanceName(nodes[INSTANCE].toString());
		} else {
			ci.setInstanceName("");
		}

		return ci;
	}

	/**
	 * return description, if any for category
	 *
	 * @param category
	 * 		Name of category, cannot be null
	 * @return description for category, or null if cannot find
	 */
	public String getCategoryDescription(String category) {
		return catDescriptions.get(category);
	}

	/**
	 * return description, if any for counter in category
	 *
	 * @param category
	 * 		Name of category, cannot be null
	 * @param counter
	 * 		counter name
	 * @return description for counter, or null if cannot find
	 */
	public String getCounterDescription(String category, String counter) {
		return catCounterDescriptions.get(category + counter);
	}

	/**
	 * Loads this tree model with the document passed in.
	 *
	 * @param doc
	 * 		Document of performance categories, counters and instances
	 */
	public void setCounterDocument(Document doc) {

		Element docEl = doc.getDocumentElement();
		final String machineName = StrUtil.safeString(docEl.getAttribute(CounterInfo.MACHINE_NAME));
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(machineName);

		// With no PerformanceCategories element the model gets a machine-only root.
		Element elCategories = XMLUtils.findChildElement(docEl, CounterInfo.CATEGORY_PARENT);
		List cats = new ArrayList();
		List counters = new ArrayList();
		List instances = new ArrayList();

		if (elCategories == null) {
			setRoot(root);
			return;
		}

		XMLUtils.getChildNodeList(cats, elCategories, CounterInfo.CATEGORY, false);

		for (int cati = 0; cati < cats.size(); cati++) {
			Element elCategory = (Element)cats.get(cati);
			String catName = elCategory.getAttribute(CounterInfo.NAME);
			String catDescription = StrUtil.safeString(elCategory.getAttribute(CounterInfo.DESCRIPTION));
			catDescriptions.put(catName, catDescription);
			Element elCounters = XMLUtils.findChildElement(elCategory, CounterInfo.COUNTER_PARENT);
			DefaultMutableTreeNode catNode = new DefaultMutableTreeNode(catName, true);
			root.add(catNode);

			if (elCounters != null) {

				// These lists are reused for every category and counter, so each one is cleared
				// before it is refilled.
				counters.clear();
				XMLUtils.getChildNodeList(counters, elCounters, CounterInfo.COUNTER, false);
				for (int counti = 0; counti < counters.size(); counti++) {
					Element elCounter = (Element)counters.get(counti);
					String countName = elCounter.getAttribute(CounterInfo.NAME);
					String countDescription = StrUtil.safeString(elCounter.getAttribute(CounterInfo.DESCRIPTION));
					catCounterDescriptions.put(catName + countName, countDescription);

					Element elInstances = XMLUtils.findChildElement(elCounter, CounterInfo.INSTANCES_PARENT);
					// A counter allows children only when an Instances element exists, so counters
					// without one are leaves that makeCounterInfoFrom accepts.
					DefaultMutableTreeNode countNode = new DefaultMutableTreeNode(countName, elInstances != null);
					catNode.add(countNode);

					if (elInstances != null) {

						instances.clear();
						XMLUtils.getChildNodeList(instances, elInstances, CounterInfo.INSTANCE, false);
						for (int insti = 0; insti < instances.size(); insti++) {
							Element elInstance = (Element)instances.get(insti);
							String instName = elInstance.getAttribute(CounterInfo.NAME);
							DefaultMutableTreeNode instNode = new DefaultMutableTreeNode(instName, false);
							countNode.add(instNode);
						}
					}
				}
			}
		}

		setRoot(root);
	}

	/**
	 * Returns category name to description from the same document shape. An empty map means no
	 * categories element.
	 */
	public static Map getPerformanceCategories(Document doc) {

		Element docEl = doc.getDocumentElement();

		Element elCategories = XMLUtils.findChildElement(docEl, CounterInfo.CATEGORY_PARENT);
		List cats = new ArrayList();
		Map<String, String> catDescriptions = new HashMap<String, String>();

		if (elCategories == null) {
			return catDescriptions;
		}

		XMLUtils.getChildNodeList(cats, elCategories, CounterInfo.CATEGORY, false);

		for (int cati = 0; cati < cats.size(); cati++) {
			Element elCategory = (Element)cats.get(cati);
			String catName = elCategory.getAttribute(CounterInfo.NAME);
			String catDescription = StrUtil.safeString(elCategory.getAttribute(CounterInfo.DESCRIPTION));
			catDescriptions.put(catName, catDescription);
		}
		return catDescriptions;
	}

	private static final long serialVersionUID = 3567204048796731467L;
}

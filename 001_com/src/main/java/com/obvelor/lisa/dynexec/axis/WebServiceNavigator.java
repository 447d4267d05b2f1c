/*
 * A Swing panel that shows a parsed WSDL definition either as a tree of services, ports and
 * operations or as the raw WSDL text, with two radio buttons to switch between them. The
 * constructor stores the definition and text and calls setup, which builds both views and then
 * shows the tree view by calling actionPerformed directly. The tree lists only ports whose binding
 * passes writePort, and only one-way or request-response operations. Selecting an operation node
 * records it in currOp and passes it to the details panel. getService, getPort and getPortType
 * then read the selected path again on each call, relying on the fixed root/service/port/operation
 * depth.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.ViewXMLResults;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebServiceNavigator extends JPanel implements ActionListener {
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.WebServiceNavigator");

	private String wsdlBuffer;
	private Definition def;
	private JRadioButton treeRB;
	private JRadioButton xmlRB;
	private JPanel treeView;
	JSplitPane splitPane;
	JTree wsdlTree;
	OperationDetailsPanel opPanel;
	private ViewXMLResults xmlView = null;
	private String wsdlURL;
	/**
	 * Set only by handleSelectionChange; null whenever the selection is empty or is not an
	 * operation node.
	 */
	private Operation currOp;
	/**
	 * These three are recomputed by readCurrent on every accessor call, so they hold whatever the
	 * selection was at the last such call.
	 */
	private Service cServ;
	private Port cP;
	private PortType cPT;

	public WebServiceNavigator(String wsdlDoc, Definition def, String wsdlBuffer) {
		this.wsdlURL = wsdlDoc;
		this.def = def;
		this.wsdlBuffer = wsdlBuffer;

		setup();
	}

	public String getWSDLBuffer() {
		return wsdlBuffer;
	}

	private void setup() {
		// Clears any earlier children so that setup always starts from an empty panel.
		removeAll();

		// could be a failed load
		if (def == null) {
			// With no definition nothing is built: no layout, no buttons, and wsdlTree, opPanel,
			// treeRB and xmlRB all stay null.
			return;
		}

		// build tree view
		makeTreeView();

		// build raw view
		makeXMLView();

		treeRB = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNavigator.str.0"));
		treeRB.setOpaque(false);
		treeRB.addActionListener(this);
		xmlRB = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNavigator.str.1"));
		xmlRB.setOpaque(false);
		xmlRB.addActionListener(this);
		ButtonGroup bg = new ButtonGroup();
		bg.add(treeRB);
		bg.add(xmlRB);

		JPanel bottom = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
		bottom.add(new JLabel(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNavigator.str.2")));
		bottom.add(treeRB);
		bottom.add(xmlRB);

		setLayout(new BorderLayout());
		add(bottom, BorderLayout.SOUTH);

		// setSelected on a radio button fires no ActionEvent, so actionPerformed is invoked by
		// hand to put the tree view into the CENTER slot.
		treeRB.setSelected(true);
		actionPerformed(new ActionEvent(treeRB, 0, ""));
	}

	/**
	 * The view currently in the CENTER slot; null until the first actionPerformed call.
	 */
	private Component lastc;

	public void actionPerformed(ActionEvent e) {
		Component newc;
		if (treeRB.isSelected()) {
			newc = treeView;
		} else {
			newc = xmlView;
		}
		// If the chosen view is already shown, e.g. after clicking the tree button twice, it is
		// neither removed nor re-added, and no repaint happens.
		if (lastc != null && lastc.equals(newc)) {
			return;
		}
		if (lastc != null) {
			remove(lastc);
		}
		add(newc, BorderLayout.CENTER);
		lastc = newc;
		SwingMisc.repaintContainer(this);
	}

	/**
	 * Adds a mouse listener to the WSDL tree.
	 */
	public void addTreeMouseListener(MouseListener ml) {
		// wsdlTree exists only after setup ran with a non-null definition.
		wsdlTree.addMouseListener(ml);
	}

	/**
	 * Removes a mouse listener from the WSDL tree.
	 */
	public void removeTreeMouseListener(MouseListener ml) {
		wsdlTree.removeMouseListener(ml);
	}

	private void makeXMLView() {

		xmlView = new ViewXMLResults();
		xmlView.setResult(wsdlBuffer);

	}

	private void makeTreeView() {

		// The root is labelled with getServiceName; each service becomes a child node, and addPort
		// fills in the ports and operations beneath it.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(getServiceName());

		Map services = WSDLSchemaUtils.getAllServices(def);
		if (cat.isDebugEnabled()) {
			cat.debug("There are " + services.size() + " services. ");
		}

		Iterator i = services.values().iterator();
		while (i.hasNext()) {
			Service service = (Service) i.next();
			MyTreeNode ser = new MyTreeNode(service, true);
			root.add(ser);
			addPort(service, ser);
		}

		TreeModel m = new DefaultTreeModel(root);
		wsdlTree = new ITKOTree(m);
		wsdlTree.setEditable(false);
		wsdlTree.putClientProperty("JTree.lineStyle", "Angled");

		// getRowCount grows as rows expand, so this loop also reaches the rows each expansion
		// reveals and ends with every level open.
		for (int rc = 0; rc < wsdlTree.getRowCount(); rc++) {
			wsdlTree.expandRow(rc);
		}

		wsdlTree.setExpandsSelectedPaths(true);

		wsdlTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				handleSelectionChange();
			}
		});

		JScrollPane tsp = new JScrollPane(wsdlTree);
		tsp.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("axis.wsnavigator.groupboxT")));
		tsp.setBackground(ClientUtils.getSystemWindowBgColor());

		opPanel = new OperationDetailsPanel();
		final JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tsp, opPanel);
		treeView = new JPanel(new BorderLayout());
		treeView.add(jsp, BorderLayout.CENTER);
		// A proportional divider location has effect only once the split pane has a size, so it is
		// set when the panel is first shown and then queued on the event thread.
		OnceShowingCallback.addOnceShowingCallback(this, new GenericEventSink.Listener() {
			public void eventReceipt(Object event) {
				// place the divider once the panel is first shown
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						jsp.setDividerLocation(0.5);
					}
				});
			}
		});
	}

	public String getServiceName() {
		// Without a definition QName, the label is a localized prefix plus the names of all
		// services joined by "/". For example, services Quote and Stock give "<prefix>
		// Quote/Stock". Any exception while reading them yields the unknown-service message
		// instead.
		if (def.getQName() == null) {
			// try to find one
			try {
				StringBuffer fullName = new StringBuffer(64);
				fullName.append(ModuleLegacy.resources.get("axis.wsnavigator.services") + " ");
				Iterator i = def.getServices().values().iterator();
				boolean first = true;
				while (i.hasNext()) {
					Service s = (Service) i.next();
					String nm = getNiceName(s.getQName());
					if (!first) {
						fullName.append("/");
					}
					fullName.append(nm);
					first = false;
				}
				return fullName.toString();
			} catch (Exception ex) {
				cat.debug("Could not read service name(s)", ex);
				return ModuleLegacy.resources.get("axis.wsnavigator.unknownsvcMsg");
			}
		} else {
			// Prefer the bare local part and fall back to the full QName text only when the local
			// part is null.
			if (def.getQName().getLocalPart() == null) {
				return def.getQName().toString();
			}
			return def.getQName().getLocalPart();
		}
	}

	private static String getNiceName(QName qn) {
		// A missing QName becomes the localized unknown-name text, so one unnamed service cannot
		// break the joined label.
		if (qn == null) {
			return ModuleLegacy.resources.get("axis.wsnavigator.unknownnmMsg");
		}
		if (qn.getLocalPart() == null) {
			return qn.toString();
		}
		return qn.getLocalPart();
	}

	public String getWSDLURL() {
		return wsdlURL;
	}

	// tree stuff
	class MyTreeNode extends DefaultMutableTreeNode {
		public MyTreeNode(Object o, boolean allowsChildren) {
			super(o, allowsChildren);
		}

		public String toString() {
			Object o = getUserObject();
			if (o == null) {
				return "";
			}
			if (o instanceof Service) {
				Service s = (Service) o;
				return s.getQName().getLocalPart();
			}
			if (o instanceof Port) {
				Port p = (Port) o;
				return p.getName();
			}
			if (o instanceof Operation) {
				Operation op = (Operation) o;
				StringBuffer sb = new StringBuffer();
				sb.append(op.getName()).append(" ");
				sb.append(ModuleLegacy.resources.get("axis.wsnavigator.input") + " ");
				if (op.getInput() == null) {
					sb.append(ModuleLegacy.resources.get("axis.wsnavigator.none"));
				} else if (op.getInput().getMessage() != null && op.getInput().getMessage().getQName() != null) {
					sb.append(op.getInput().getMessage().getQName().getLocalPart());
				} else {
					sb.append(ModuleLegacy.resources.get("axis.wsnavigator.anonymous"));
				}
				sb.append(" " + ModuleLegacy.resources.get("axis.wsnavigator.output") + " ");
				if (op.getOutput() == null) {
					sb.append(ModuleLegacy.resources.get("axis.wsnavigator.none"));
				} else if (op.getOutput().getMessage() != null && op.getOutput().getMessage().getQName() != null) {
					sb.append(op.getOutput().getMessage().getQName().getLocalPart());
				} else {
					sb.append(ModuleLegacy.resources.get("axis.wsnavigator.anonymous"));
				}

				return sb.toString();

			}
			return ModuleLegacy.resources.get("axis.wsnavigator.unkownMsg");
		}
	}

	/**
	 * Any selection that is empty or ends on a root, service or port node clears both currOp and
	 * the details panel, so only operation leaves count as a choice.
	 */
	private void handleSelectionChange() {
		TreePath path = wsdlTree.getSelectionPath();
		if (path == null) {
			currOp = null;
			opPanel.setOperation(null);
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		Object o = node.getUserObject();
		if (o == null || !(o instanceof Operation)) {
			currOp = null;
			opPanel.setOperation(null);
			return;
		}

		currOp = (Operation) o;
		opPanel.setOperation(currOp);
		if (cat.isDebugEnabled()) {
			cat.debug("Current Op is " + currOp.toString());
		}

	}

	private void addPort(Service service, MyTreeNode ser) {

		// Only ports that writePort accepts get a node, and only those nodes get operation
		// children.
		Map ports = service.getPorts();

		if (cat.isDebugEnabled()) {
			cat.debug("There are " + ports.size() + " ports. ");
		}

		Iterator i = ports.values().iterator();
		while (i.hasNext()) {
			Port port = (Port) i.next();
			if (writePort(port)) {
				MyTreeNode p = new MyTreeNode(port, true);
				ser.add(p);
				addOperations(port, p);
			}
		}

	}

	// method to show only SOAP_WSDL binding type
	public static boolean writePort(Port port) {
		// The binding's extensibility elements are checked in order, and the first recognized one
		// decides the result. A SOAP 1.1 or 1.2 binding gives true, an HTTP binding gives false,
		// and an unrecognized element named binding in the SOAP 1.2 namespace gives true. All
		// other elements are skipped. For example, the list [HTTPBinding, SOAPBinding] returns
		// false because HTTP comes first. With no binding, no element list or no match, the result
		// is false.
		Binding binding = port.getBinding();
		if (binding == null)
			return false;

		if (binding.getExtensibilityElements() == null)
			return false;

		Iterator extensibilityElementsIterator = binding.getExtensibilityElements().iterator();

		boolean ok = false;
		while (extensibilityElementsIterator.hasNext()) {
			Object obj = extensibilityElementsIterator.next();
			if (obj instanceof SOAPBinding) {
				ok = true;
				break;
			} else if (obj instanceof SOAP12Binding) {
				ok = true;
				break;
			} else if (obj instanceof HTTPBinding) {
				ok = false;
				break;
			} else if (obj instanceof UnknownExtensibilityElement) {
				// an unrecognized element may still be a SOAP 1.2 binding
				UnknownExtensibilityElement unkElement = (UnknownExtensibilityElement) obj;
				QName name = unkElement.getElementType();
				if (name.getNamespaceURI().equals("http://schemas.xmlsoap.org/wsdl/soap12/")
						&& name.getLocalPart().equals("binding")) {
					ok = true;
					break;
				}
			}

		}
		return ok;
	}

	private void addOperations(Port port, MyTreeNode node) {

		// The binding is non-null here because addPort calls this only after writePort returned
		// true.
		PortType pt = port.getBinding().getPortType();
		if (pt != null) {
			List ops = pt.getOperations();
			if (cat.isDebugEnabled()) {
				cat.debug("There are " + ops.size() + " operations. ");
			}

			Iterator i = ops.iterator();
			while (i.hasNext()) {
				Operation op = (Operation) i.next();
				// Accepted operations become leaves (allowsChildren false); other styles are only
				// logged as warnings and are left out of the tree.
				if (op.getStyle() == OperationType.ONE_WAY || op.getStyle() == OperationType.REQUEST_RESPONSE) {
					MyTreeNode p = new MyTreeNode(op, false);
					node.add(p);
				} else {
					cat.warn("Operation style not supported for " + op);
				}
			}
		} else {
			// With no port type, the port node stays in the tree but has no children.
			cat.error("Unable to load port type - no operations are available");
		}
	}

	private boolean isFormValid() {

		// The form counts as valid only when the details panel reports an operation, which
		// handleSelectionChange sets from the tree selection.
		if (opPanel.getOperation() == null) {
			return false;
		}
		return true;
	}

	// accessors
	public Service getService() {
		// Each accessor re-reads the current tree selection, so it returns nulls when no operation
		// leaf is selected.
		readCurrent();
		return cServ;
	}

	public Port getPort() {
		readCurrent();
		return cP;
	}

	public PortType getPortType() {
		readCurrent();
		return cPT;
	}

	public Operation getOperation() {
		return currOp;
	}

	private void readCurrent() {
		if (!isFormValid()) {
			cServ = null;
			cP = null;
			cPT = null;
			return;
		}
		// Operation leaves always sit at path depth 3, so obs[0] is the root, obs[1] the service
		// node and obs[2] the port node. The port type comes from the port's binding, which
		// writePort has already checked.
		Object[] obs = wsdlTree.getSelectionPath().getPath();
		cServ = (Service) ((DefaultMutableTreeNode) obs[1]).getUserObject();
		cP = (Port) ((DefaultMutableTreeNode) obs[2]).getUserObject();
		cPT = cP.getBinding().getPortType();
	}

}

/*
 * Builds a Swing panel that reads a WSDL document with WSDL4J and shows its services, ports and
 * operations as a tree, so the user can pick one operation to call. A WSDL location typed into the
 * URL field is loaded when the field loses focus, and one returned by the client-generation dialog
 * is loaded at once; each load rebuilds the tree and the operation details panel below the URL
 * fields. Selecting a tree node updates the current operation, and the service, port and port type
 * getters derive their values from the selected tree path on each call.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaFrameSwing;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A wizard that enabled for the selection of webservice call details. The selection details include invoking operation on a port.
 * The wizard will use the WSDL4J library implementation.
 * 
 * @see OperationDetailsPanel
 */
public class WebServiceCallWizard extends JPanel {

  /**
   * Tree node whose label depends on the WSDL4J object it holds. Operation labels show the name
   * followed by the input and output message names, with the "none" resource used when the input
   * or output is missing and "anonymous" when it has no named message.
   */
  class MyTreeNode extends DefaultMutableTreeNode {

    public MyTreeNode(Object user, boolean allowsChildren) {
      super(user, allowsChildren);
    }

    public String toString() {
      Object o = getUserObject();
      if (o == null) {
        return "";
      }
      if (o instanceof Service) {
        Service s = (Service) o;
        return s.getQName().getLocalPart();
      } else if (o instanceof Port) {
        Port p = (Port) o;
        return p.getName();
      } else if (o instanceof Operation) {
        Operation op = (Operation) o;
        StringBuffer sb = new StringBuffer();
        sb.append(op.getName());
        // The input label is appended right after the operation name with no separating space, and
        // a space follows it.
        sb.append(ModuleLegacy.resources.get("axis.wscallwiz.input", new String[0]) + " ");
        if (op.getInput() == null) {
          sb.append(ModuleLegacy.resources.get("axis.wscallwiz.none", new String[0]));
        } else {
          if (op.getInput().getMessage() != null && op.getInput().getMessage().getQName() != null) {
            sb.append(op.getInput().getMessage().getQName().getLocalPart());
          } else {
            sb.append(ModuleLegacy.resources.get("axis.wscallwiz.anonymous", new String[0]));
          }
        }
        sb.append(" " + ModuleLegacy.resources.get("axis.wscallwiz.output", new String[0]) + " ");
        if (op.getOutput() == null) {
          sb.append(ModuleLegacy.resources.get("axis.wscallwiz.none", new String[0]));
        } else {
          if (op.getOutput().getMessage() != null && op.getOutput().getMessage().getQName() != null) {
            sb.append(op.getOutput().getMessage().getQName().getLocalPart());
          } else {
            sb.append(ModuleLegacy.resources.get("axis.wscallwiz.anonymous", new String[0]));
          }
        }
        return sb.toString();
      }
      return ModuleLegacy.resources.get("axis.wscallwiz.unknownMsg", new String[0]);
    }
  }

  /**
   * Logger used only for debug counts of services, ports and operations while the tree is built.
   */
  final static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.WebServiceCallWizard");

  private static final String title = ModuleLegacy.resources.get("axis.wscallwiz.navigatortitle", new String[0]);

  /**
   * Location passed to the last setWSDL call; it labels the tree root when the definition has no
   * QName.
   */
  private String wsdlDoc = null;

  /**
   * Parsed definition, or null before any load and after a failed read, in which case setupWSDL
   * yields an empty panel.
   */
  private Definition def;

  private JTextField wsdlTF = null;

  private JTextField pkgTF = null;

  /**
   * Location of the last load attempt, successful or not; the focus listener compares it with the
   * field text to avoid reloading an unchanged location.
   */
  private String lastWSDL = null;

  JSplitPane splitPane = null;

  JTree wsdlTree = null;

  OperationDetailsPanel opPanel;

  /**
   * Operation of the selected tree node, or null when the selection is empty or is not an
   * operation node.
   */
  private Operation currOp = null;

  /**
   * Service, port and port type of the selection, refilled by readCurrent each time a getter asks
   * for them.
   */
  private Service cServ = null;

  private Port cP = null;

  private PortType cPT = null;

  private ComplexObj target = null;

  private NodeListDropdown onError = null;

  /**
   * Constructor.
   */
  public WebServiceCallWizard() {
    setLayout(new BorderLayout());
    JPanel top = new JPanel(new GridLayout());

    // add WSDL URL field
    wsdlTF = new ITKOTextField(40);
    GridBagHelper.addRow2GB(top, ModuleLegacy.resources.get("axis.wscallwiz.url", new String[0]), wsdlTF);

    pkgTF = new ITKOTextField(40);
    JButton wsgen = new JButton(ModuleLegacy.resources.get("axis.wscallwiz.genclientB", new String[0]));
    wsgen.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        genWSClient();
      }
    });
    GridBagHelper.addRow2GB(top, new JLabel(ModuleLegacy.resources.get("axis.wscallwiz.packageL", new String[0])), pkgTF, wsgen);

    onError = new NodeListDropdown(false, true);
    GridBagHelper.addRow2GB(top, ModuleLegacy.resources.get("axis.wscallwiz.onexnode", new String[0]), onError);

    // add wsdl URL listener
    wsdlTF.addFocusListener(new FocusAdapter() {

      public void focusLost(FocusEvent e) {
        String twsdl = wsdlTF.getText();
        // The WSDL is reloaded only when lastWSDL is null or differs from the field text, and only if
        // the text is non-empty. Leaving the field empty never clears the current tree.
        if (lastWSDL == null || !lastWSDL.equals(twsdl)) {
          if (twsdl.length() > 0) {
            // we have a non-empty url
            setWSDL(twsdl);
          }
        }
      }
    });
    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JPanel());
    add(splitPane, BorderLayout.CENTER);
    // With def still null, this first call puts an empty panel in the bottom half of the split
    // pane.
    setup();
  }

  /**
   * Only fills the URL field; it does not load anything, unlike setWSDL.
   */
  public void setWsdl(String wsdl) {
    wsdlTF.setText(wsdl);
  }

  public void setPackageName(String pkg) {
    pkgTF.setText(pkg);
  }

  public void setTarget(ComplexObj t) {
    target = t;
  }

  public ComplexObj getTarget() {
    return target;
  }

  /**
   * Opens the client-generation dialog prefilled with the current field values. A null package
   * means the dialog was cancelled and nothing changes; otherwise both fields take the dialog's
   * values and that WSDL is loaded.
   */
  private void genWSClient() {
    JFrame f = LisaFrame.getMe();
    WSClientGenDlg dlg = new WSClientGenDlg(f);
    dlg.setWsdl(wsdlTF.getText());
    dlg.setPkgName(pkgTF.getText());
    String pkg = dlg.showAndGet();
    if (pkg == null) {
      return; // canceled
    }
    wsdlTF.setText(dlg.getWsdl());
    pkgTF.setText(pkg);
    setWSDL(dlg.getWsdl());
  }

  private void fillBottom() {
  }

  /**
   * Set the value of the WSDL for the server that must be called. Read failures leave an empty view.
   * 
   * @param wsdlDoc
   *          The URL that locates the WSDL file.
   */
  public void setWSDL(String wsdlDoc) {
    try {
      // The definition and target are cleared before reading, so if the read throws, def stays
      // null and the catch block builds an empty view.
      def = null;
      target = null;
      this.wsdlDoc = wsdlDoc;
      // lastWSDL is recorded before the read, so a location that fails to parse is not retried on
      // focus loss until the field text changes.
      lastWSDL = wsdlDoc;
      WSDLFactory f = WSDLFactory.newInstance();
      WSDLReader reader = f.newWSDLReader();
      def = reader.readWSDL(wsdlDoc);
      setup();
    } catch (Exception ex) {
      setup();
    }
  }

  private void setup() {
    JPanel base = setupWSDL();
    // This is called again on every WSDL load. Each new panel replaces the bottom component of the
    // split pane created in the constructor.
    splitPane.setBottomComponent(base);
  }

  /**
   * Returns an empty panel when no definition is loaded. Otherwise it builds a tree four levels
   * deep (root, service, port, operation), wraps it in a scroll pane and stacks it over a fresh
   * OperationDetailsPanel in a two-row grid.
   */
  private JPanel setupWSDL() {
    if (def == null) {
      return new JPanel();
    }
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(def.getQName() != null ? def.getQName().getLocalPart() : wsdlDoc);
    Map services = def.getServices();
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
    // Only the root is expanded, so the service nodes are shown and everything below them starts
    // collapsed.
    wsdlTree.expandPath(new TreePath(root.getPath()));
    wsdlTree.setExpandsSelectedPaths(true);
    wsdlTree.addTreeSelectionListener(new TreeSelectionListener() {

      public void valueChanged(TreeSelectionEvent e) {
        handleSelectionChange();
      }
    });
    JScrollPane tsp = new JScrollPane(wsdlTree);
    tsp.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("axis.wscallwiz.navgroupboxT", new String[0])));
    JPanel base = new JPanel(new GridLayout(2, 1));
    base.add(tsp);
    opPanel = new OperationDetailsPanel();
    base.add(opPanel);
    return base;
  }

  /**
   * Keeps currOp and the details panel in step with the selection: only an operation leaf sets
   * them, while any other node or an empty selection sets both to null.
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
    if (o != null && o instanceof Operation) {
      currOp = (Operation) o;
      opPanel.setOperation(currOp);
      fillBottom();
    } else {
      currOp = null;
      opPanel.setOperation(null);
    }
  }

  private void addPort(Service service, MyTreeNode ser) {
    Map ports = service.getPorts();
    if (cat.isDebugEnabled()) {
      cat.debug("There are " + ports.size() + " ports. ");
    }
    Iterator i = ports.values().iterator();
    while (i.hasNext()) {
      Port port = (Port) i.next();
      MyTreeNode p = new MyTreeNode(port, true);
      ser.add(p);
      addOperations(port, p);
    }
  }

  private void addOperations(Port port, MyTreeNode node) {
    // Operations are taken from the port type of the port's binding, so ports sharing a port type
    // list the same operations.
    PortType pt = port.getBinding().getPortType();
    List ops = pt.getOperations();
    if (cat.isDebugEnabled()) {
      cat.debug("There are " + ops.size() + " operations. ");
    }
    Iterator i = ops.iterator();
    while (i.hasNext()) {
      Operation op = (Operation) i.next();
      // Operation nodes do not allow children, so they are always leaves at depth three.
      MyTreeNode p = new MyTreeNode(op, false);
      node.add(p);
    }
  }

  /**
   * An operation counts as chosen only when the details panel holds one, which
   * handleSelectionChange arranges only for an operation node.
   */
  private boolean isFormValid() {
    // need to have an operation selected
    if (opPanel == null || opPanel.getOperation() == null) {
      return false;
    }
    return true;
  }

  /** Return the service for the current selection. */
  public Service getService() {
    readCurrent();
    return cServ;
  }

  /** Return the port for the current selection. */
  public Port getPort() {
    readCurrent();
    return cP;
  }

  /** Return the port type for the current selection. */
  public PortType getPortType() {
    readCurrent();
    return cPT;
  }

  /** Return the operation for the current selection. */
  public Operation getOperation() {
    // Unlike the other getters, this returns the stored selection directly without calling
    // readCurrent.
    return currOp;
  }

  /**
   * Recomputes service, port and port type from the selected path, or clears all three when no
   * operation is chosen.
   */
  private void readCurrent() {
    if (!isFormValid()) {
      cServ = null;
      cP = null;
      cPT = null;
      return;
    }

    // path is root -> service -> port -> operation
    Object[] obs = wsdlTree.getSelectionPath().getPath();

    // Indices follow the fixed tree depth: for a selected operation the path is [root, service,
    // port, operation], so index 1 holds the Service and index 2 the Port.
    cServ = (Service) ((DefaultMutableTreeNode) obs[1]).getUserObject();
    cP = (Port) ((DefaultMutableTreeNode) obs[2]).getUserObject();
    // The port type comes from the port's binding, the same source addOperations used to list the
    // operations.
    cPT = cP.getBinding().getPortType();
  }

  // test point
  @NonNls
  public static void main(String[] args) {
    try {
      // A single command-line argument replaces this default WSDL location; any other number of
      // arguments keeps it.
      String wsdl = "http://api.google.com/GoogleSearch.wsdl";
      if (args.length == 1) {
        wsdl = args[0];
      }

      // An Environment is created before the frame and the wizard are built.
      new Environment("WSWiz");
      LisaFrame f = new LisaFrameSwing();
      f.setSize(640, 480);
      f.show();
      WebServiceCallWizard wiz = new WebServiceCallWizard();
      // setWsdl fills the URL field for display, and setWSDL then loads the document and builds
      // the tree.
      wiz.setWsdl(wsdl);
      wiz.setWSDL(wsdl);
      f.getContentPane().add(wiz);
    } catch (Exception ex) {
      ex.printStackTrace();
      // Any failure during startup prints the stack trace and exits with status 1.
      System.exit(1);
    }
  }
}

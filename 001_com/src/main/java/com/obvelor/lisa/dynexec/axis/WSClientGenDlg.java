/*
 * Shows a modal dialog that collects a WSDL location, a jar file name ending in ".jar" and a
 * package name. showAndGet blocks until the dialog is disposed, then returns pkgName. pkgName is
 * set only when generate passes validation and its processing dialog returns without throwing;
 * Cancel clears all three results to null. The text fields hold what the user types, while the
 * String fields hold only accepted values. main runs the dialog on its own.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaFrameSwing;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * dialog for getting wsclient generation info from user.
 */
public class WSClientGenDlg extends JDialog {
    static final Log cat = LogFactory.getLog(WSClientGenDlg.class.getName());

    /**
     * Read once when the class loads; used as the dialog title and as the title of every error
     * message.
     */
    private static final String title = ModuleLegacy.resources.get("axis.wsclient.title");

    /**
     * main constructor
     * 
     * @param dlg
     *            the parent
     */
    public WSClientGenDlg(JDialog dlg) {
        super(dlg);
        setup();
    }

    /**
     * main constructor
     * 
     * @param f
     *            the parent
     */
    public WSClientGenDlg(JFrame f) {
        super(f);
        setup();
    }

    /**
     * shows the dlg - after all values are entered, it returns the value entered for the package
     * 
     * @return package name
     */
    public String showAndGet() {
        // Setting modal before show makes show block until dispose. Closing the window without
        // Generate leaves pkgName at its previous value, which is null on first use.
        setModal(true);
        pack();
        show();
        return getPkgName();
    }

    JTextField wsdlTF;
    JTextField jarNameTF;
    JTextField pkgNameTF;

    String wsdl;
    String jarName;
    String pkgName;

    {
        wsdlTF = jarNameTF = pkgNameTF = null;
        wsdl = jarName = pkgName = null;
    }

    /**
     * @return Returns the wsdl.
     */
    public String getWsdl() {
        // Returns the accepted value, not what is currently typed; it stays null until generate
        // succeeds.
        return wsdl;
    }

    /**
     * @param wsdl
     *            The wsdl to show in the dialog.
     */
    public void setWsdl(String wsdl) {
        // Only prefills the text field; getWsdl does not change until generate succeeds.
        wsdlTF.setText(wsdl);
    }

    /**
     * @return Returns the jarName.
     */
    public String getJarName() {
        return jarName;
    }

    /**
     * @return Returns the pkgName.
     */
    public String getPkgName() {
        return pkgName;
    }

    /**
     * set the expected package
     * 
     * @param pkgName
     */
    public void setPkgName(String pkgName) {
        if (pkgNameTF != null) {
            pkgNameTF.setText(pkgName);
        }
    }

    private void setup() {
        setTitle(title);

        JPanel body = new JPanel(new GridBagLayout());
        body.setBorder(Borders.createOuterBox());

        wsdlTF = new JTextField(20);
        jarNameTF = new JTextField(20);
        pkgNameTF = new JTextField(20);

        GridBagHelper.addRow2GB(body, new JLabel(ModuleLegacy.resources.get("axis.wsclient.url")), wsdlTF);
        GridBagHelper.addRow2GB(body, new JLabel(ModuleLegacy.resources.get("axis.wsclient.jarfile")), jarNameTF);
        GridBagHelper.addRow2GB(body, new JLabel(ModuleLegacy.resources.get("axis.wsclient.package")), pkgNameTF);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBorder(Borders.createGroupBox(null));

        JButton wsgen = new JButton(ModuleLegacy.resources.get("axis.wsclient.generateB"));
        ITKODialog.addEnterToButton(wsgen);
        buttons.add(wsgen);
        wsgen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                generate();
            }
        });

        JButton can = new JButton(ModuleLegacy.resources.get("axis.wsclient.cancelB"));
        ITKODialog.addEscToButton(can);
        buttons.add(can);
        can.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing the results makes showAndGet return null even if an earlier Generate
                // had succeeded.
                wsdl = pkgName = jarName = null;
                dispose();
            }
        });

        JPanel p = new JPanel(new BorderLayout());
        p.add(body, BorderLayout.CENTER);
        p.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(p);
    }

    private void generate() {
        // These locals shadow the fields, so the fields keep their old values until the checks and
        // processing below succeed.
        String wsdl = wsdlTF.getText();
        String jarName = jarNameTF.getText();
        String pkgName = pkgNameTF.getText();

        String msg = null;
        // Only the first failure is reported. Example: "client.zip" passes the WSDL check and
        // fails the jar check. The ".jar" test is case-sensitive, so "CLIENT.JAR" is rejected too.
        if (wsdl.length() == 0) {
            msg = ModuleLegacy.resources.get("axis.wsclient.needwsdl");
        } else if (jarName.length() == 0 || !jarName.endsWith(".jar")) {
            msg = ModuleLegacy.resources.get("axis.wsclient.needjar");
        } else if (pkgName.length() == 0) {
            msg = ModuleLegacy.resources.get("axis.wsclient.needpackage");
        }

        if (msg != null) {
            // On a validation error the dialog stays open for correction.
            LisaGuiPanel.errorMsg(this, title, msg);
            return;
        }

        try {
            LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources.get("axis.wsclient.building"),
                    new ProcessingCallback() {
                        public void doCallback(Object o) throws Throwable {
                        }
                    });
            // The results are assigned only after processing returns, so an exception skips these
            // lines and keeps the earlier results while the dialog stays open.
            this.wsdl = wsdl;
            this.jarName = jarName;
            this.pkgName = pkgName;
            dispose();
        } catch (Throwable x) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("axis.wsclient.badbuildMsg"), x);
        }
    }

    /**
     * start me up
     * 
     * @param args
     */
    @NonNls
    public static void main(String[] args) {
        new Environment("WSClientGenDlg");
        LisaFrame f = new LisaFrameSwing();
        f.show();

        WSClientGenDlg dlg = new WSClientGenDlg(f);
        String pkg = dlg.showAndGet();
        // null means the user cancelled, or closed the dialog without generating.
        if (pkg == null) {
            System.out.println("cancel");
        } else {
            System.out.println("Package is " + pkg);
        }

        // Exit is explicit because the parent frame is still showing.
        System.exit(0);
    }
}

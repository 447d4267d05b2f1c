/*
 * Applet entry point that picks a look and feel and then installs an AgentConsole as its content
 * pane. Nimbus is chosen when installed, otherwise the Windows look and feel on Windows. The
 * broker connection comes from the "connection" applet parameter, with its host replaced by the
 * host the applet was loaded from, and it is set before the console is built. Any exception is
 * printed and the console is not installed.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.utils.VersionUtils;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.net.URI;

import javax.swing.JApplet;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public class ConsoleApplet extends JApplet {

    /**
     * @see javax.swing.JApplet#init()
     */
    public void init() {
        try {
            boolean lafSet = false;
            // Prefer Nimbus when it is installed
            UIManager.LookAndFeelInfo[] lafis = UIManager.getInstalledLookAndFeels();
            for (UIManager.LookAndFeelInfo lafi : lafis) {
                if ("Nimbus".equals(lafi.getName())) {
                    UIManager.setLookAndFeel(lafi.getClassName());
                    System.out.println("Set LAF to " + lafi.getClassName());
                    lafSet = true;
                    break;
                }
            }
            
            // The Windows look and feel is used only when no Nimbus entry was found above.
            if (!lafSet && VersionUtils.isWindows()) {
                UIManager.setLookAndFeel(new WindowsLookAndFeel());
                System.out.println("Set LAF to " + WindowsLookAndFeel.class.getName());
            }
            System.out.println("Set LAF to default " + UIManager.getCrossPlatformLookAndFeelClassName());

            // take the connection parameter but point it at the host the applet came from
            URI localCon = new URI(getParameter("connection"));
			URI remoteCon = new URI(localCon.getScheme(), localCon.getUserInfo(), getCodeBase().getHost(), localCon.getPort(), localCon.getPath(), localCon.getQuery(), localCon.getFragment());
			JMSConnectionConstants.setBrokerConnection(remoteCon.toString());
			setContentPane(new AgentConsole(true));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

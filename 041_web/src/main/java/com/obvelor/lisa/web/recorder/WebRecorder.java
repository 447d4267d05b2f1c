/*
 * Runs a modal Swing dialog that records web traffic into a test case, moving through a mode state
 * machine: preparation, then recording, then post-recording edit, then save. Each call to
 * doNextStep reads the current mode, performs one transition and swaps the center panel of a
 * shared BorderLayout pane. newTrans collects the recorded ProxyTrans objects in nodes. done
 * disposes the dialog and hands it back to the test case editor through postRecorder. When the
 * constructor's ReplayEngine lookup returns an engine, the dialog skips the preparation step and
 * starts recording through the internal browser with that engine.
 */
package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.WebProxyCompEditor;
import com.obvelor.lisa.gui.ContextHelpMgr;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.web.recorder3.Proxy;
import com.obvelor.lisa.web.replay.ReplayEngine;
import com.obvelor.util.StrUtil;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebRecorder
extends
     com.obvelor.lisa.web.recorder.base.WebRecorder
{
    static Logger log = LoggerFactory.getLogger(WebRecorder.class);

    /**
     * These values are not in step order: POSTCOUNT_MODE (4) comes between RUNNING_MODE and
     * FINALEDIT_MODE in the flow. The code here compares modes only by equality, never by size.
     */
    final static int INIT_MODE      = 0;
    final static int RUNNING_MODE   = 1;
    final static int POSTCOUNT_MODE = 4;
    final static int FINALEDIT_MODE = 2;
    final static int ERROR_MODE     = 3;

    /**
     * The window listener reads this to decide whether to ask before closing. newTrans reads it to
     * decide whether to notify the recording panel, and doNextStep reads it to pick the next
     * transition.
     */
    private int      mode           = INIT_MODE;

    /**
     * Holds the ProxyTrans objects added by newTrans; cancelRecording empties it and getNodes
     * exposes it.
     */
    private Vector   nodes          = new Vector();
    private TestCaseEditor TCE=null;
    private JPanel pane;
    private ButtonBar         buttons;
    private PrepPanel prep;
    private RecordingPanel  recPanel;
    private PostRecordingPanel post;

    private ReplayEngine   replayer;


    /**
     * setup must run before the replay check, because doReplay later calls prep.setupForReplay and
     * prep is created in setup.
     */
    public WebRecorder(Frame parent,TestCaseEditor tce) {
        this.TCE=tce;

        setup(null);

        // if this is a replay
        replayer = ReplayEngine.doInstantWebReplay(tce, tce);
        // A non-null engine means the preparation step is bypassed, and recording starts with that
        // engine.
        if(replayer!=null) {
            // do the replay UI transistion
            doReplay();
        }
    }

    /**
     * This constructor leaves TCE null. getTestCase, newTrans and done all dereference TCE, so
     * setTestCaseEditor must be called before any of them runs.
     */
    public WebRecorder(WebProxyCompEditor.WebProxyPanel proxyPanel)
  {
    this.setup(proxyPanel);
  }

    public void setTestCaseEditor(TestCaseEditor tce) {
        this.TCE=tce;
    }

    public TestCaseInfo getTestCase() {
        return TCE.getTestCaseInfo();
    }

    /**
     * proxyPanel is only passed on to the ButtonBar, and getProxyPanel later reads the settings
     * back from there.
     */
    private void setup(final WebProxyCompEditor.WebProxyPanel proxyPanel)  {
        try {
            // Because the default close operation is DO_NOTHING_ON_CLOSE, this listener decides
            // what the window's close button does. In INIT_MODE it cancels at once; in any other
            // mode it cancels only if the confirm dialog returns true.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    if(mode!=INIT_MODE)
                        if (!showConfirmDialog())
                            return;
                    cancelRecording();
                }
            });
            String strTitle=ModuleLegacy.resources.get("editor.webrecorder.title");
            this.setTitle(strTitle);
            ((Frame)this.getOwner()).setIconImage(ModuleLegacy.resources.getIcon("icon.webrecorder").getImage());

            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            setResizable(false);

            setModal(true);

            // if we support context sensitive help converters then we can
            // explain to them what this dialog is for
            ContextHelpMgr helper = LisaFrame.getLisaMainPanel().getContextHelpMgr();
            if ( helper != null ) {
                helper.setHelpTextIDUntilCleared("editor.httprecorder.intotext");
            }

            // create the main pane
            pane = new JPanel(new BorderLayout());

            // The button bar is built first because PrepPanel binds Enter in the URL field to its
            // next button.
            buttons = new ButtonBar(this,proxyPanel);
            pane.add(buttons,BorderLayout.SOUTH);

            prep = new PrepPanel (this,buttons);
            pane.add(prep,BorderLayout.CENTER);

            // The size comes from the pane's preferred size, taken before the pane becomes the
            // content pane.
            setSize(pane.getPreferredSize());
            setResizable(true);

            setContentPane(pane);
        } catch(Exception ex) {
            String msg=ModuleLegacy.resources.get("editor.webrecorder.recorderex") + " " + ex.toString();
            log.error(msg,ex);
        }
    }

    private boolean showConfirmDialog()
    {
        String strMsg1Button =  ModuleLegacy.resources.get("lisa.SwingTestRecorderDialog.askYesNo.button1");
        String strMsg2Button =  ModuleLegacy.resources.get("lisa.SwingTestRecorderDialog.askYesNo.button2");
        return LisaGuiPanel.askYesNo(this, strMsg1Button, strMsg2Button);
    }

    /**
     * The switch is queued on the Swing event thread, so it runs after the constructor has
     * returned rather than inside it.
     */
    private void doReplay() {
        if(replayer==null) return;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                prep.setupForReplay();
                // leave the prep panel and start recording as though the "next" button was pressed
                doNextStep();
            }
        } );
    }

    public int getMode() { return mode; }

    /**
     * INIT goes to RUNNING on a successful start, to ERROR on failure, and stays put if the prep
     * input is invalid. RUNNING goes to POSTCOUNT, POSTCOUNT goes to FINALEDIT, and FINALEDIT
     * saves and closes. ERROR_MODE reaches the default case, and only the buttons are refreshed.
     */
    public void doNextStep() {
        switch(mode) {
            case INIT_MODE: startRecording();
            break;
            case RUNNING_MODE: stopRecording();
            break;
            case FINALEDIT_MODE:
                // If the save is refused, the dialog stays in FINALEDIT_MODE so the user can
                // correct it.
                if(!post.saveFinalChanges()) return;

                done();

                return; // do not refreshState!!
            case POSTCOUNT_MODE: doPostEdit();
            break;
            default:
        }
        buttons.refreshState();
    }

    /**
     * A replay engine takes priority over the external-browser checkbox. For example, in a replay
     * with the box checked, the internal panel is still built with the replayer.
     */
    private void startRecording() {
        if(!prep.isEditorValid())
            return;

        if(replayer!=null) {
            recPanel = new RecordingInternalPanel(this,replayer);
        } else if(prep.isUseExternalBrowser()) {
            recPanel = new RecordingExternalPanel(this);
        } else {
            recPanel = new RecordingInternalPanel(this);
        }

        try {
            // If go throws, the prep panel stays on screen, mode becomes ERROR_MODE and recPanel
            // is dropped.
            recPanel.go();
        } catch(Throwable tw) {
            mode=ERROR_MODE;
            LisaGuiPanel.errorMsg (this ,title,ModuleLegacy.resources.get("editor.webrecorder.badstart")+" "+tw.getMessage(),tw);
            recPanel = null;
            return;
        }

        // The prep panel is replaced only after go has succeeded.
        pane.remove(prep);
        pane.add(recPanel);

        mode=RUNNING_MODE;

        // pack is deferred so that it measures the layout after the recording panel has been
        // added.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                WebRecorder.this.pack();
                SwingMisc.centerWindow(WebRecorder.this);
                SwingMisc.setFocusWhenPossible(WebRecorder.this);
            }
        });

        try {
            // The processing dialog runs an empty callback. Errors from it are handled the same
            // way as a failed start.
            ProcessingDialog pdlg = ProcessingDialog.makeProcessingDialog(
                    this,
                    title,
                    ModuleITKOUtils.resources.get("toolsjar.find.looking"),
                    true
            );

            pdlg.doTask(
                    new ProcessingCallback() {
                        public void doCallback(Object o) throws Throwable {

                        }
                    },
                    null
            );
        } catch(Throwable tw) {
            mode=ERROR_MODE;
            LisaGuiPanel.errorMsg (this ,title,ModuleLegacy.resources.get("editor.webrecorder.badstart")+" "+tw.getMessage(),tw);
            recPanel = null;
            return;
        }
    }

    /**
     * mode moves to POSTCOUNT_MODE even when there is no recording panel. If stop or stopCounting
     * throws, mode stays RUNNING_MODE and an error message is shown.
     */
    private void stopRecording()  {
        try {
            if(recPanel!=null) {
                recPanel.stop();
                recPanel.stopCounting();
            }

            mode=POSTCOUNT_MODE;

            toFront();
            log.debug("Recording stopped");
        } catch(Exception ex) {
            LisaGuiPanel.errorMsg (this ,title,ModuleLegacy.resources.get("editor.webrecorder.badstop"),ex);
        }
    }

    /**
     * Must follow stopRecording, because it removes recPanel from the pane and installs the
     * editable post-recording panel.
     */
    private void doPostEdit() {
        post = new PostRecordingPanel(this);

        pane.remove(recPanel);
        pane.add(post);

        SwingMisc.setFocusWhenPossible(this);

        mode = FINALEDIT_MODE;
    }

    /**
     * nodes is cleared before the recording stops, so nothing recorded survives a cancel. done
     * runs whatever the current mode is.
     */
    public void cancelRecording() {
        nodes.clear();
        log.debug("Proxy canceled");
        if(mode==RUNNING_MODE) {
            stopRecording();
        }
        done();
    }

    /**
     * Reached from the final save and from cancel; postRecorder receives this dialog after it has
     * been disposed.
     */
    private void done() {
        // clear the context help text that was set when this dialog opened
        ContextHelpMgr helper = LisaFrame.getLisaMainPanel().getContextHelpMgr();
        if ( helper != null ) {
            helper.clearSetHelpText();
        }

        // get rid of this dialog
        dispose();
        TCE.postRecorder(this);
    }

    public Vector getNodes() { return nodes; }

    /**
     * The method is synchronized on the dialog, so the uniqueness check and the add of one call
     * cannot interleave with another call. Transactions arriving outside RUNNING_MODE are still
     * stored, but the recording panel is not notified.
     */
    public synchronized void newTrans(ProxyTrans trans) {
        ProxyTrans.ensureNewTransNameUnique(nodes, trans, TCE.getTestCaseInfo());
        nodes.add(trans);
        if(mode==RUNNING_MODE&&recPanel!=null)
            recPanel.gotNewTrans();

        if(log.isDebugEnabled()) {
            log.debug("Got a trans: {}",trans.toString());
        }
    }

    /**
     * The message and tw.toString() are joined with no separator and logged at debug level; tw
     * must not be null.
     */
    public void warning(String msg,Throwable tw) {
        String s=new String(msg+tw.toString());
        log.debug(s);
    }

    public void error(String msg,Throwable tw) {
        String s=new String(msg+tw.toString());
        log.error(s,tw);
    }

    /**
     * The argument is ignored; the pane's preferred size is always set to 800 by 600.
     */
    public void setPreferredSize(Dimension dimension)  {
        pane.setPreferredSize(new Dimension(800,600));
    }

    /**
     * Returns null unless this dialog was opened for an instant replay.
     */
    public String getAppendToNode() {
        if(replayer==null) return null;
        return replayer.getReplayToNodeName();
    }

    public ReplayEngine getReplayEngine() { return replayer; }

    public PrepPanel getPrepPanel() { return prep; }

    public WebProxyCompEditor.WebProxyPanel getProxyPanel() { return buttons.getProxySettings(); }

  /**
   * Preparation step: it collects the start URL and the browser options, validates them when
   * recording starts, and stores some choices as persistent preferences.
   */
  public class PrepPanel
      extends
          com.obvelor.lisa.web.recorder.base.WebRecorder.PrepPanel
  {

    /**
     * Keys under which choices are stored with LisaPrefs.setPersistentPref and read back with
     * getPersistentPref.
     */
    private static final String AUTOSETUPIE_KEY = "WebRecorder.autoIE";
    private static final String USEEXTERNAL_KEY = "WebRecorder.useExternal";
    private WebRecorder           wr;
    private ButtonBar             buttons;
    /**
     * Set by isEditorValid to whether the user agreed to launch the external browser; it is forced
     * true when the panel was preconfigured.
     */
    private boolean               hitGo;
    private PrefillCombo          urlTF;
    private JCheckBox             useExternalBrowser = new JCheckBox(ModuleLegacy.resources.get("editor.webrecorder.use.ext.browser"));
    private JCheckBox             htmlOnly           = new JCheckBox(ModuleLegacy.resources.get("editor.webrecorder.onlyHTML"));
    private JCheckBox             autoSetupIE        = new JCheckBox(ModuleLegacy.resources.get("editor.webrecorder.autoIECB"));

    /**
     * Set by configure; when true, the external-browser launch prompt is skipped.
     */
    private boolean preconfigured= false;


      public PrepPanel(WebRecorder wr, ButtonBar buttons) {
          super(WebRecorder.this);

          this.wr=wr;
          this.buttons=buttons;

          setup();
      }

      /**
       * An instant replay always records through the internal browser.
       */
      public void setupForReplay() {
          useExternalBrowser.setSelected(false);
      }

      public void configure(String url, boolean responsesOnly,
                            boolean useExternal, boolean autoIE) {
          this.urlTF.setText(url);
          this.htmlOnly.setSelected(responsesOnly);
          this.useExternalBrowser.setSelected(useExternal);
          this.autoSetupIE.setSelected(autoIE);
          preconfigured=true;
      }

      /**
       * For the external browser, the user is prompted unless the panel is preconfigured. A closed
       * prompt (-1) fails, and any answer other than 0 leaves hitGo false but can still pass. An
       * empty URL fails only if hitGo is true. For the internal browser, an empty URL is accepted
       * only during a replay.
       */
      public boolean isEditorValid() {
          try {
              String url=urlTF.getText();
              if(useExternalBrowser.isSelected()) {
                  if (preconfigured) {
                      // a preconfigured trans would never want to show this dialog
                      hitGo = true;
                  } else {
                      int hitGoClose =
                          LisaGuiPanel.askYesNoClose (
                              this,
                              WebRecorder.title,
                              ModuleLegacy.resources.get("editor.webrecorder.launcExtBrowser"));
                      // -1: dialog closed, 0: yes
                      if (hitGoClose == -1) {
                        return false;
                      }
                      hitGo = (hitGoClose == 0);
                  }
                  // For example, if the user answers no with an empty URL, hitGo is false, this
                  // check is skipped and the method returns true.
                  if(hitGo&&StrUtil.isEmpty(url)) {
                      LisaGuiPanel.infoMsg (this
                                            ,WebRecorder.title
                                            ,ModuleLegacy.resources.get ("editor.webrecorder.needurlExtMsg") );
                      hitGo=false;
                      return false;
                  }
              } else if( StrUtil.isEmpty(url)&&wr.getReplayEngine()==null) {
                  LisaGuiPanel.infoMsg (this
                                        ,WebRecorder.title
                                        ,ModuleLegacy.resources.get ("editor.webrecorder.needurlIntMsg") );
                  hitGo=false;
                  return false;
              }
              // A URL that LisaURL parses with no protocol gets "http" and is written back into
              // the combo before the entry is saved.
              if(!StrUtil.isEmpty(url)) {
                  LisaURL lurl=new LisaURL(url);
                  if(lurl.getProtocol()==null) {
                      lurl.setProtocol("http");
                      urlTF.setText(lurl.toString());
                  }
                  urlTF.saveCurrentEntry();
              }

              // Preferences are stored only when validation succeeds, not on the failing returns
              // above.
              LisaPrefs.setPersistentPref(USEEXTERNAL_KEY,
                                          new Boolean(useExternalBrowser.isSelected()));
              if (autoSetupIE != null) {
                LisaPrefs.setPersistentPref(AUTOSETUPIE_KEY, new Boolean(autoSetupIE.isSelected()));
              }

              return true;
          } catch(Exception ex) {
              LisaGuiPanel.errorMsg (this
                                     ,WebRecorder.title
                                     ,ModuleLegacy.resources.get ("editor.webrecorder.badlaunchMsg")
                                     ,ex );
          }
          return false;
      }

    public boolean isHitGo()            { return hitGo; }

    public boolean isHtmlOnly()         { return htmlOnly.isSelected(); }
    public boolean isUseExternalBrowser() { return useExternalBrowser.isSelected(); }
    public boolean isAutoIESetup() { return autoSetupIE.isSelected(); }
    public String  getURL()             { return urlTF.getText(); }

      /**
       * The combo reads its earlier entries from LisaPrefs under "editor.webrecorder.urls", and
       * Enter in it triggers the next button.
       */
      private void setup() {
          urlTF=new PrefillCombo("editor.webrecorder.urls",null,null,LisaPrefs.getLisaPrefsObj(),true,null);
          urlTF.addEnterAndEscape( buttons.getNextButton(), null );

          JPanel checkboxHolder = new JPanel( new FlowLayout (FlowLayout.CENTER,10,0));
          checkboxHolder.setBorder( BorderFactory.createEtchedBorder() );

          // The box starts checked, but Proxy.setHtmlOnlyFilter is called only when the user
          // toggles it, not for this initial value.
          htmlOnly.setSelected(true);
          checkboxHolder.add(htmlOnly);
          htmlOnly.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              boolean checked = htmlOnly.isSelected();
              Proxy.setHtmlOnlyFilter (checked);
            }
          });

          checkboxHolder.add(useExternalBrowser);

          // get the user preference for launching external
          Boolean useExt = (Boolean) LisaPrefs.getPersistentPref (USEEXTERNAL_KEY);
          // On first use no preference is stored yet, so the external browser starts unchecked.
          if (useExt == null ) {
            useExt = new Boolean(false);
          }
          useExternalBrowser.setSelected( useExt.booleanValue() );



          // URL label and combo on top, checkboxes below
          setLayout(new BorderLayout(2,2));
          add(new JLabel(ModuleLegacy.resources.get("editor.webrecorder.openingurlL")), BorderLayout.WEST);
          add(urlTF.getComponent(), BorderLayout.CENTER);
          add(checkboxHolder, BorderLayout.SOUTH);
      }

  } // end PrepPanel

}

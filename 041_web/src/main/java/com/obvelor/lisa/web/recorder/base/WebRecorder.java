package com.obvelor.lisa.web.recorder.base;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.web.recorder.ProxyListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The window of an HTTP recorder: a dialog that receives the transactions a recording proxy or
 * browser captures. The browsers keep a reference to the recorder they record for.
 */
public abstract class WebRecorder extends JDialog implements ProxyListener {

    /** Title of the recorder window and its messages. */
    public static final String title = ModuleLegacy.resources.get("editor.webrecorder.title");

    protected WebRecorder() {
        super();
    }

    /**
     * The first page of a recorder, where the user sets up the recording.
     */
    public abstract static class PrepPanel extends JPanel {

        protected final WebRecorder recorder;

        protected PrepPanel(WebRecorder recorder) {
            this.recorder = recorder;
        }

        public WebRecorder getRecorder() {
            return recorder;
        }
    }
}

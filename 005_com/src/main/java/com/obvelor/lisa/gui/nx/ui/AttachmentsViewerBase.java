package com.obvelor.lisa.gui.nx.ui;

import com.obvelor.lisa.dynexec.axis.CallWrapper;

import java.util.List;

import javax.swing.JPanel;

/**
 * Shows the attachments of a web service call result.
 */
public abstract class AttachmentsViewerBase extends JPanel {

    private static final long serialVersionUID = 1L;

    /** @param attachments the attachments to show, null for none */
    public abstract void setAttachments(List<CallWrapper.AttachmentData> attachments);
}

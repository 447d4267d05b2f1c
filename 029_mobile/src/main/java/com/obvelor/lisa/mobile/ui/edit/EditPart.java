/*
 * Contract for an editable element: its component, plus handling and feedback for Requests.
 */
package com.obvelor.lisa.mobile.ui.edit;

import java.awt.Component;

public interface EditPart {
    Component getComponent();
    void hideFeedback(Request request);
    void performRequest(Request request);
    void showFeedback(Request request);
    boolean understandsRequest(Request request);
}

/*
 * Default update paths shared by the editable panels. A header change rebuilds the result from the
 * merged content, while a request-line change keeps the current result. Both paths redisplay the
 * panel and then broadcast.
 */
package com.ca.l2w.gui.explorer;

import com.ca.l2w.BundleUtils;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;

import java.util.Map;

/**
 * Provide ask for content and, optionally set header and/or request line
 */
public interface UpdateContentSupport extends IViewResultsPanel {

    default void updateHeaders(Map<String, String> headers) {
        // When updateHeaders yields nothing, nothing is redisplayed or broadcast.
        BundleUtils.updateHeaders(getUpdatedContent(), headers).ifPresent(rawWrapper -> {
            HtmlResponseWrapper adapter = new HtmlResponseWrapper();
            adapter.setHeaders(rawWrapper.getHeaders());
            adapter.setBody(rawWrapper.getBody());
            setResult(adapter);
            display();
            broadcastContentChange();
        });
    }

    default void updateRequestLine(String requestLine) {
        // No setResult here, so the new line survives display's only-if-blank check.
        setRequestLine(requestLine);
        display();
        broadcastContentChange();
    }

    String getUpdatedContent();

    void broadcastContentChange();

    void setRequestLine(String requestLine);
}

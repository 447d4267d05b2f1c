package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.StrUtil;

import java.awt.LayoutManager;

/**
 * This class represents a JPanel that knows how to edit the text contained in a Response body.
 */
public abstract class TextEditor extends Editor {

    private String originalText;

    /**
     * Create an Editor with the default layout.
     */
    public TextEditor() {
        super();
    }

    /**
     * Create an Editor with the given LayoutManager.
     */
    public TextEditor(LayoutManager layout) {
        super(layout);
    }

    /**
     * This method returns true if this TextBodyEditor prefers to edit the given body's text.
     */
    public abstract boolean prefers(String text);

    /**
     * This method is called, externally, to return the text that this editor represents.
     * 
     * @see #setText(java.lang.String)
     * @see #hasChanged()
     */
    public abstract String getText();

    /**
     * This method is called, typically by the setResponse method, to set the text to be 'edited'.
     */
    public abstract void setText(String text);

    /**
     * Implementation sets the text body.
     */
    public final void setResponse(Response r) {
        super.setResponse(r);
        // A null response is treated as an empty body.
        String text = (r == null ? "" : r.getBodyText());
        setText(text);
        // The baseline is read back through getText, so later comparisons use the editor's own
        // form of the text rather than the raw body.
        originalText = getText();
        // If the editor yields empty text for a non-empty body, the raw body becomes the baseline
        // and is read back once more, so an editor that answers with its baseline gives the body,
        // and one that still yields empty text reports no change while untouched.
        if (StrUtil.isEmpty(originalText) && !StrUtil.isEmpty(text)) {
            originalText = text;
            originalText = getText();
        }
    }

    /**
     * Implementation compares this editor's raw text with the one it had when it was set.
     */
    public final boolean hasChanged() {
        // A change is measured against the baseline captured by setResponse or setOriginalText.
        return ServiceImageEditor.areDifferent(getText(), originalText);
    }

    /**
     * Implementation does nothing.
     */
    public final void save() {
    }

    final String getOriginalText() {
        return originalText;
    }

    final void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    void destroy() {
        // The baseline is cleared before setText(null) and the parent's cleanup.
        originalText = null;
        setText(null);
        super.destroy();
    }
}

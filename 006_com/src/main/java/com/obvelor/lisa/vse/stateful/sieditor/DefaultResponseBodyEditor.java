package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.asset.payload.PayloadClassEntryFilter;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditor;
import com.obvelor.lisa.asset.ui.EditorContextAdapter;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.xml.payload.XmlPayload;
import com.obvelor.util.Dependencies;

import java.awt.BorderLayout;

/**
 * Default editor for the body of a response.
 */

public final class DefaultResponseBodyEditor extends Editor implements PayloadClassEntryFilter {
    private static final String STRING_CLASS_NAME = String.class.getName();
    private static final String BYTE_ARRAY_CLASS_NAME = byte[].class.getName();

    private PayloadEditor editor;

    /** to tell whether the payload type has changed since the response was set */
    private String currentPayloadType;

    public DefaultResponseBodyEditor() {
        super(new BorderLayout());
        currentPayloadType = null;

        // The accepted class names are String and byte[], the two types the fallback below reads a
        // body as; this editor also filters which payload classes are offered.
        editor = new PayloadEditor(createAssetContext(), DefaultResponseBodyEditor.this, new String[] { STRING_CLASS_NAME, BYTE_ARRAY_CLASS_NAME });
        add(editor, BorderLayout.CENTER);
    }

    /**
     * Cached changes of the outgoing response are recorded before the field is replaced, since
     * updateCache reads this.response.
     */
    public void setResponse(Response response) {
        /* Save off any changes that might be in the cache */
        if (this.response != null) {
            updateCache();
        }
        
        super.setResponse(response);

        Object pay = null;
        if (response != null) {
            // The cache is keyed by identity hash, so an equal but distinct Response object does
            // not share the remembered payload type.
            Integer responseHash = System.identityHashCode(response);
            String pName = (transactionEditor == null) ? null : transactionEditor.getResponseTypeCache().get(responseHash);
            if (pName != null) {
                try {
                    // A payload type the user picked earlier is restored first; if its class
                    // cannot be loaded or instantiated, the XML and String/byte[] fallbacks below
                    // are tried instead.
                    Class<PortablePayload<?>> p = (Class<PortablePayload<?>>) Dependencies.getClassLoader().loadClass(pName);
                    pay = p.newInstance();
                    ((PortablePayload<?>) pay).readFromVseCarrier(editor.getAssetContext(), response, null);
                } catch (ClassNotFoundException ee) {
                } catch (InstantiationException ee) {
                } catch (IllegalAccessException ee) {
                }
            }

            // if we want an xml editor, see if it looks like xml
            if ((pay == null) && Rules.isSIEditorPrefersXML()) {
                if (!response.isBinary()) {
                    XmlPayload xmlPay = new XmlPayload();
                    // A null result from readFromObject means the text parsed, so the XML payload
                    // is kept only then.
                    if (xmlPay.readFromObject(editor.getAssetContext(), response.getBodyAsString()) == null) {
                        pay = xmlPay;
                    }
                }
            }

            // get the payload from the carrier
            if (pay == null) {
                // Binary bodies are read as byte[], all others as String.
                String payloadType = response.isBinary() ? BYTE_ARRAY_CLASS_NAME : STRING_CLASS_NAME;
                pay = editor.getAssetContext().getPayloadClassRegistry().readPayloadFromVseCarrier(editor.getAssetContext(), response, null, payloadType);
            }

            // for comparison when updateCache is called
            if (pay != null) {
                // Remembered so updateCache only records a type the user actually switched to.
                currentPayloadType = pay.getClass().getName();
            }
        }

        // A null response or a failed read leaves the editor with a null payload.
        editor.setPayload((Payload<?>) pay);
    }

    private void updateCache() {
        /* Check to see if the type of payload has changed, if so cache that fact */
        Payload<?> p = editor.getPayload();
        if (p != null) {
            String newType = p.getClass().getName();
            // A type equal to the one loaded is not cached, so the cache only holds user changes.
            if (!newType.equals(currentPayloadType)) {
                Integer responseHash = System.identityHashCode(response);
                if (transactionEditor != null)
                    transactionEditor.getResponseTypeCache().put(responseHash, newType);
            }
        }
    }

    public boolean hasChanged() {
        return (response != null) && editor.hasChanged();
    }

    public String isEditorValid() {
        return editor.isEditorValid();
    }

    public void save() {
        // have it save
        editor.save();

        // Runs after editor.save so the type comparison sees the payload as finally edited.
        updateCache();
        // and save off to IBodyCarrier
        Payload<?> p = editor.getPayload();
        try {
            ((PortablePayload<?>) p).writeToVseCarrier(editor.getAssetContext(), response, null);
        } catch (LisaException e) {
            // write failures are passed on to the caller
            throw new IllegalStateException(e);
        }
    }

    /** is this selectable? look for select top / vsi */
    public boolean accept(PayloadClassEntry e) {
        // Only portable payloads usable at top level or in a service image are selectable.
        return e.getUsages().contains(PayloadClassUsage.PORTABLE)
                && (e.getUsages().contains(PayloadClassUsage.SELECT_TOP) || e.getUsages().contains(PayloadClassUsage.SELECT_VSI));
    }

    /** here we null things out so we can be gc'd better */
    void destroy() {
        // first save off any changes
        updateCache();
        
        // then we eliminate our edit panel's data...
        editor.setPayload(null);
        super.destroy();
    }

    private AssetContext createAssetContext() {
        AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();

        // The body carrier is looked up on each call, so it follows whatever response is current.
        context = DefaultAssetContextFactory.getInstance().addEditorContext(context, new EditorContextAdapter() {
            public IBodyCarrier getBodyCarrier() {
                return DefaultResponseBodyEditor.this.response;
            }
        });

        return context;
    }
}

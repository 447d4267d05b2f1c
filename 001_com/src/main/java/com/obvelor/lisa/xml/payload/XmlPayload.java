/*
 * Holds a string payload as XML text, with looksLikeXML as a cheap text test that decides what
 * counts as XML. readFromObject applies that test to every assigned string, isWellFormedXML runs
 * it before a real parse, and the tree editor checks it again before opening. For strings up to
 * MAX_TEXT_LENGTH, getEditorPlugin offers a choice of tree editor or text area; longer strings get
 * the inherited string editor.
 */
package com.obvelor.lisa.xml.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.AbstractVariableNoncompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.MediumStringPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

@PayloadClass(
    tag = XmlPayload.TAG,
    type = "java.lang.String",
    usages = {PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP},
    searchThisBefore = "com.obvelor.lisa.asset.payload.generic.StringPayload",
    categoryI18N = "com.obvelor.lisa.xml.ModuleXML#payload.category.xml",
    typeI18N = "com.obvelor.lisa.xml.ModuleXML#payload.type.xml",
    classI18N = "com.obvelor.lisa.xml.ModuleXML#payload.class.xml",
    descriptionI18N = "com.obvelor.lisa.xml.ModuleXML#payload.desc.xml")
public class XmlPayload extends StringPayload {
    @NonNls
    public static final String TAG = "XMLString";

    // The XML editor is only offered below this length
    private static final long MAX_TEXT_LENGTH = getMaxSizePropertyValue("lisa.editor.xml.max.length", 5 * 1024 * 1024);

    /** Pattern for guessing if a string is not HTML but XML */
    @NonNls
    private static final Pattern XML_GUESS = Pattern.compile("\\A<\\s*?\\S+?\\s*?.*?/?>");

    private static final Spec EDITOR_SPEC_TEXT = new AbstractSpecImpl(
        ModuleXML.resources.get("autogen.xml.payload.XmlPayload.str.0"),
        ModuleXML.resources.get("autogen.xml.payload.XmlPayload.str.1"),
        Spec.CATEGORY_BASIC);
    private static final Spec EDITOR_SPEC_DOM = new AbstractSpecImpl(
        ModuleXML.resources.get("autogen.xml.payload.XmlPayload.str.2"),
        ModuleXML.resources.get("autogen.xml.payload.XmlPayload.str.3"),
        Spec.CATEGORY_BASIC);
    // createEditorPlugin tells these specs apart by reference, so the instances in this list are
    // the ones it compares against; EDITOR_SPEC_TEXT is also passed as the default choice.
    private static final List<Spec> EDITOR_SPEC_LIST = Arrays.asList(EDITOR_SPEC_DOM, EDITOR_SPEC_TEXT);

    /**
     * @param _text
     * @return <code>true</code>
     *         when the string <strong>seems like </strong> XML.
     */
    public static boolean looksLikeXML(String _text) {
        if (StrUtil.isEmpty(_text)) {
            return false;
        }
        // Trimming lets leading whitespace before the first tag still meet the \A anchor of
        // XML_GUESS.
        _text = _text.trim();

        // Because && binds tighter than ||, the pattern runs only when XMLUtils says no and no
        // "<html" appears in any case. The pattern needs the text to start with '<' and non-space
        // characters, then reach a '>': "<order id='7'/>" passes, and "note <a/>" fails the
        // anchor.
        return XMLUtils.looksMoreLikeXMLThanHTML(_text) || !_text.toLowerCase().contains("<html") && XML_GUESS.matcher(_text).find();
    }

    /**
     * @param _text
     * @return true when the text is a valid XML.
     */
    public static boolean isWellFormedXML(String _text) {
        if (StrUtil.isEmpty(_text)) {
            return false;
        }
        _text = _text.trim();

        // Text the gate rejects returns false without being parsed, and any exception from the
        // parse also yields false.
        if (looksLikeXML(_text)) {
            try {
                XMLUtils.openXMLDocFromStrBuffer(_text, false);
                return true;
            } catch (Exception _e) {
                // Swallow.
            }
        }
        return false;
    }

    public XmlPayload() {
    }

    public XmlPayload(String _str) {
        super(_str);
    }

    @Override
    public Payload<String> deepClone() {
        // Copying onto a new XmlPayload keeps the clone's runtime type, and with it this class's
        // editors and XML output.
        return copyTo(new XmlPayload());
    }

    public String readFromObject(AssetContext _context, Object _s) {
        if (_s instanceof XmlPayload) {
            _s = ((XmlPayload) _s).getString();
        }
        // Null and text accepted by looksLikeXML are stored, and null is returned as success.
        // Anything else, such as an Integer or "abc", leaves the string unchanged and returns the
        // localized error message.
        if (_s == null || _s instanceof String) {
            String tmp = (String) _s;
            if (tmp == null || looksLikeXML(tmp)) {
                setString((String) _s);
                return null;
            }
        }
        return ModuleXML.resources.get("payload.err.xml");
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext _context) {

        // large documents get the plain string editor;
        // otherwise the user chooses between the XML editor and a text area
        final Boolean shouldNotUseValidationEditor = (this.getString() != null && this.getString().length() > MAX_TEXT_LENGTH);
        // With the limit of 5 * 1024 * 1024 passed above, a 6,000,000-character string gets the
        // inherited editor. Null, or a string of exactly 5,242,880 characters, gets the choice of
        // editors.
        if (shouldNotUseValidationEditor) {
            return super.getEditorPlugin(_context);
        } else {
            return new AbstractVariableNoncompactEditorPlugin<XmlPayload>(_context, "XML_EDITOR", EDITOR_SPEC_LIST, EDITOR_SPEC_TEXT, this, false) {

                @Override
                protected PayloadEditorPlugin createEditorPlugin(AssetContext _context, final XmlPayload _payload, final Spec _spec) throws LisaException {
                    if (_spec == EDITOR_SPEC_DOM) {
                        // Empty text may open the tree editor, but non-empty text that fails
                        // looksLikeXML throws instead.
                        if (!StrUtil.isEmpty(_payload.getString()) && !looksLikeXML(_payload.getString())) {
                            throw new LisaException(ModuleXML.resources.get("payload.err.xml"), null);
                        }
                        return new XmlPlugin(_context, _payload);
                    } else {
                        return new MediumStringPlugin(_context, _payload);
                    }
                }
            };
        }
    }

    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext _context) {
        return super.getViewerPlugin(_context);
    }

    public void writeToXml(AssetContext _context, PrintWriter _ps) {
        final String string = getString();
        // A null string writes nothing; any other string, empty included, goes to streamCDATA
        // under the name Content.
        if (string == null) {
            return;
        }

        XMLUtils.streamCDATA(_ps, "Content", string);
    }
}

package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.NotedObject;
import com.obvelor.util.DocumentParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Handle the notes.
 */
final class NotesContext extends DocumentParser.Context {
    /**
     * Notes are read under either "notes" or the compact "n".
     */
    private static final Tag NOTES_TAG = new Tag("notes", "n");

    /**
     * Tells whether we can process the given tag.
     * 
     * @param my_strTag the tag.
     * @return whether we can process it.
     */
    static boolean canProcess(final String my_strTag) {
        return NOTES_TAG.isUs(my_strTag);
    }

    /**
     * Writes out the notes to the writer.
     * 
     * @param my_outWriter the writer.
     * @param my_noteObject the notes object.
     * @param my_iLevel the indent level.
     * @param my_bStream whether to write verbose XML.
     */
    static final void writeXML(final PrintWriter my_outWriter, final NotedObject my_noteObject, final int my_iLevel, final boolean my_bStream) {
        XMLHelper.writeValue(my_outWriter, NOTES_TAG.getText(my_bStream), my_noteObject.getNotes(), my_iLevel);
    }

    private NotedObject no;

    /**
     * Construct the context for the given noted object.
     * @param my_no note to add content to
     */
    NotesContext(final NotedObject my_no) {
        no = my_no;
    }

    @Override
    protected DocumentParser.Context getNextContext(final String my_strTag, @SuppressWarnings("unused") final Attributes my_attrs) throws Exception {
        // Notes are plain text, so any child element is an error.
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", my_strTag));
    }

    @Override
    protected void setElementValue(final String my_strContents) {
        // Unlike the match script language, the text is stored as given, including an empty value.
        no.setNotes(my_strContents);
    }
}

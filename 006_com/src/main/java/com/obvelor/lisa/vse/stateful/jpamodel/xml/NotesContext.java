/*
 * Saves the text of a notes element onto the stored Traffic with the given id, rejecting any
 * nested element with IllegalArgumentException.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.jpamodel.Traffic;
import com.obvelor.util.DocumentParser;

import org.xml.sax.Attributes;

/** 
 *  Processes the text within state/notes elements
 *
 */
public final class NotesContext extends DocumentParser.Context {
    private Long serviceImageId;
    
    public NotesContext(Long cid) {
        this.serviceImageId = cid;
    }
    
    protected DocumentParser.Context getNextContext(String tag, Attributes attr) throws Exception {
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", 
                new String[] {tag})); //$NON-NLS-1$
    }
    
    protected void setElementValue(String value) {
        // Each call runs its own JPA transaction and clears the entity manager afterwards; unlike
        // the body contexts, the text is stored as given, with no empty-to-null conversion.
        JpaUtil.getVSEUtil().getEm().getTransaction().begin();
        Traffic si2 = JpaUtil.getVSEUtil().getEm().find(Traffic.class, serviceImageId);
        si2.setNotes(value);
        JpaUtil.getVSEUtil().getEm().getTransaction().commit();
        JpaUtil.getVSEUtil().getEm().clear();
    }
}

/*
 * Reads and writes the conversation elements of a Traffic. Parsing checks each conversation
 * element's attributes, stores a new Conversation attached to the Traffic whose id was given, and
 * passes its id to ConversationContext, which parses the starter transaction. writeXML goes the
 * other way for one conversation: it reads the stored fields, writes them as attributes and hands
 * the starter to TransactionContext in verbose or compact form.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.jpamodel.Conversation;
import com.obvelor.lisa.vse.stateful.jpamodel.Traffic;
import com.obvelor.lisa.vse.stateful.jpamodel.Transaction;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/** 
 *  Processes the text within a collection of conversations.
 */
public final class ConversationsContext extends DocumentParser.Context {
    private static final String CONVERSATION_TAG = "conversation"; // NonNls
    @NonNls private static final String NAME_ATTR = "name";
    @NonNls private static final String TYPE_ATTR = "type";
    @NonNls private static final String TOKEN_PATTERN_ATTR = "tokenPattern";
    /**
     * Id of the Traffic that createConversation adds each new conversation to.
     */
    private Long serviceImageId;

    //----------------------------------------------------------------------
    //  Write XML methods:
    //----------------------------------------------------------------------
    public static final void writeXML(PrintWriter out, Long conversationId, int printLevel, boolean saveMeta) {
        // This transaction only serves the reads and is rolled back; the fields are read into
        // locals before clear() detaches the entities, and the starter is used afterwards only for
        // its id.
        JpaUtil.getVSEUtil().getEm().getTransaction().begin();
        Conversation conversation = JpaUtil.getVSEUtil().getEm().find(Conversation.class, conversationId);
        String name = conversation.getName();
        Conversation.Type type = conversation.getType();
        String tokenPattern = conversation.getTokenPattern();
        Transaction starter = conversation.getStarter();
        Map<String, String> argMap = new LinkedHashMap<String, String>();
        JpaUtil.getVSEUtil().getEm().getTransaction().rollback();
        JpaUtil.getVSEUtil().getEm().clear();
        XMLHelper.setAttr(argMap, NAME_ATTR, name);
        XMLHelper.setAttr(argMap, TYPE_ATTR, type);
        XMLHelper.setAttr(argMap, TOKEN_PATTERN_ATTR, tokenPattern);
        XMLHelper.startTag(out, CONVERSATION_TAG, argMap, printLevel);
        // A conversation without starter is written with only its start and end tags; saveMeta
        // selects the verbose form at printLevel, otherwise the compact form.
        if (starter != null) {
            if (saveMeta) {
                TransactionContext.writeVerboseXML(out, starter.getId(), printLevel);
            } else {
                TransactionContext.writeXML(out, starter.getId());
            }
        }
        XMLHelper.endTag(out, CONVERSATION_TAG, printLevel);
    }
    
    
    public ConversationsContext(Long cid) {
        serviceImageId = cid;
    }
    
    protected DocumentParser.Context getNextContext(String tag, Attributes attr) throws Exception {
        // Only conversation elements are accepted; any other tag raises IllegalArgumentException.
        if (CONVERSATION_TAG.equals(tag)) {
            String name = attr.getValue(NAME_ATTR);
            String typeStr = attr.getValue(TYPE_ATTR);
            String tokenPattern = attr.getValue(TOKEN_PATTERN_ATTR);
            Conversation.Type type = null;
            // type is required and must match a Conversation.Type constant name exactly, since
            // valueOf is case-sensitive; any failure of valueOf is rethrown as
            // IllegalArgumentException.
            if (StrUtil.isEmpty(typeStr)) {
                throw new IllegalArgumentException(ModuleVSE.resources.get(
                        "autogen.vse.stateful.jpamodel.xml.ConversationsContext.str.1", 
                                    new String[] {CONVERSATION_TAG, TYPE_ATTR, }));
            } else {
                try {
                    type = Conversation.Type.valueOf(typeStr);
                } catch (Throwable t) {
                    throw new IllegalArgumentException(ModuleVSE.resources.get(
                            "autogen.vse.stateful.jpamodel.xml.ConversationsContext.str.2", 
                                            new String[] {typeStr, }));
                }
            }
            // TOKEN conversations also need tokenPattern, so type="TOKEN" with no tokenPattern
            // attribute fails here; other types may omit it.
            if (type == Conversation.Type.TOKEN && StrUtil.isEmpty(tokenPattern)) {
                throw new IllegalArgumentException(ModuleVSE.resources.get(
                        "autogen.vse.stateful.jpamodel.xml.ConversationsContext.str.1", 
                                    new String[] {CONVERSATION_TAG, TOKEN_PATTERN_ATTR, }));
            }
            // The conversation is stored before its child elements are parsed, so
            // ConversationContext receives only its id.
            Long conversationId = createConversation(name, type, tokenPattern);
            return new ConversationContext(conversationId);
        } else {
            throw new IllegalArgumentException(ModuleVSE.resources.get(
                    "autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[] {tag})); //$NON-NLS-1$
        }
    }


    private Long createConversation(String name, Conversation.Type type, String tokenPattern) {
        // Commits the new Conversation and its link to the Traffic together, then clears the
        // entity manager; the id is read afterwards from the detached object.
        JpaUtil.getVSEUtil().getEm().getTransaction().begin();
        Traffic si2 = JpaUtil.getVSEUtil().getEm().find(Traffic.class, serviceImageId);
        Conversation newC = new Conversation();
        newC.setName(name);
        newC.setType(type);
        newC.setTokenPattern(tokenPattern);
        JpaUtil.getVSEUtil().getEm().persist(newC);
        si2.addConversation(newC);
        JpaUtil.getVSEUtil().getEm().getTransaction().commit();
        JpaUtil.getVSEUtil().getEm().clear();
        return newC.getId();
    }
}

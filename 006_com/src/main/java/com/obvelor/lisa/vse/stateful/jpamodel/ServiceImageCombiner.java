/*
 * Merges one stored service image (Traffic) into another, either adding what the target lacks or,
 * when favorSource is set, also overwriting matching target data with the source's. combine()
 * first merges the notes and the two unknown-request responses, then queues units of work for
 * stateless transactions and conversation starters. It drains that queue in order, and each
 * matched meta transaction queues a further unit for its children, so the merge goes down the
 * transaction tree level by level. Each source transaction is placed in its own JPA transaction,
 * and every entity is re-read by id through the shared EntityManager. Finally the target's
 * last-modified date is set if anything changed, and the EntityManager is cleared.
 */
package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.stateful.model.MatchTolerance;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.text.StringGenerator;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

final public class ServiceImageCombiner
{
    /**
     * Only ids are kept; each step re-reads the images with em.find inside its own transaction.
     */
    private Long sourceId;
    private Long targetId;
    /**
     * When true, a source value overwrites an existing target value; when false, only things
     * missing from the target are added.
     */
    private boolean favorSource;
    /**
     * A FIFO queue, so meta-transaction children are handled only after every transaction of the
     * level that queued them.
     */
    private LinkedList<StuffToDo> workToDo;
    /**
     * Set by every step that adds or overwrites data; it decides whether updateLastModified runs.
     */
    private boolean somethingChanged;
    private EntityManager em;

    public ServiceImageCombiner(Traffic source, Traffic target, boolean favorSource)
    {
        this.favorSource=favorSource;
        this.sourceId=source.getId();
        this.targetId=target.getId();
        this.workToDo = new LinkedList<ServiceImageCombiner.StuffToDo>();
        this.somethingChanged=false;
    }

    /**
     * Units with no source ids are dropped, since there is nothing to place into the target.
     */
    void addWork(StuffToDo work)
    {
        if (work.getSourceIds().size() > 0)
            workToDo.addLast(work);
    }

    /**
     * em is assigned here and is used by every later step, so combine must run before anything
     * else uses this object.
     */
    public void combine()
    {
        em=JpaUtil.getVSEUtil().getEm();
        combineTopLevelStuff();
        // New work can be added while this loop runs, through combineChildren and append, and is
        // picked up before the loop ends.
        while (! workToDo.isEmpty()) {
            StuffToDo work = workToDo.removeFirst();
            for (Long id : work.getSourceIds()) {
                combineSomeTransactions(work,id);
            }
        }
        if (somethingChanged)
            updateLastModified();
        // Detaches everything loaded during the merge, so later users of the shared EntityManager
        // start from fresh state.
        em.clear();
    }

    private void combineTopLevelStuff()
    {
        em.getTransaction().begin();
        Traffic sourceImage=em.find(Traffic.class, sourceId);
        Traffic targetImage=em.find(Traffic.class, targetId);
        combineNotes(sourceImage,targetImage);
        combineUnknownResponses(sourceImage,targetImage);
        addWork(new StatelessStuff(sourceImage,targetImage));
        addWork(new ConversationalStuff(sourceImage,targetImage));
        em.getTransaction().commit();
    }

    private void updateLastModified()
    {
        em.getTransaction().begin();
        Traffic targetImage=em.find(Traffic.class, targetId);
        targetImage.setLastModified(new Date());
        em.getTransaction().commit();
    }

    /**
     * Example: target "A" and source "B" give "A\n\nB"; a source already found in the target, such
     * as "A" in "AB", leaves the target as it was; an empty source changes nothing.
     */
    private void combineNotes(
        Traffic sourceImage,
        Traffic targetImage)
    {
        String sourceNotes = sourceImage.getNotes();
        String targetNotes = targetImage.getNotes();
        if (! StrUtil.isEmpty(sourceNotes)) {
            if (StrUtil.isEmpty(targetNotes))
                targetImage.setNotes(sourceNotes);
            else if (targetNotes.indexOf(sourceNotes) < 0)
                targetImage.setNotes(targetNotes+"\n\n"+sourceNotes+"");
        }
    }

    private void combineUnknownResponses(
        Traffic sourceImage,
        Traffic targetImage)
    {
        Response sourceResponse;
        Response targetResponse;
        sourceResponse = sourceImage.getUnknownConversationalRequestResponse();
        targetResponse = targetImage.getUnknownConversationalRequestResponse();
        // Each unknown response follows the same rule: a missing source does nothing, a missing
        // target gets a copy, and an existing target is overwritten only when favorSource is set.
        if (sourceResponse != null) {
            if (targetResponse == null) {
                targetImage.setUnknownConversationalRequestResponse(sourceResponse.createCopy());
                somethingChanged=true;
            }
            else if (favorSource) {
                targetResponse.copyFrom(sourceResponse);
                somethingChanged=true;
           }
        }
        sourceResponse = sourceImage.getUnknownStatelessRequestResponse();
        targetResponse = targetImage.getUnknownStatelessRequestResponse();
        if (sourceResponse != null) {
            if (targetResponse == null) {
                targetImage.setUnknownStatelessRequestResponse(sourceResponse.createCopy());
                somethingChanged=true;
            }
            else if (favorSource) {
                targetResponse.copyFrom(sourceResponse);
                somethingChanged=true;
            }
        }
    }

    /**
     * Puts one source transaction into the target by merging it into the first combinable target
     * transaction listed in work. Failing that, it adds a persisted copy through the unit's
     * append.
     */
    private void combineSomeTransactions(StuffToDo work, Long sourceId)
    {
        em.getTransaction().begin();
        Transaction sourceTxn = em.find(Transaction.class, sourceId);
        boolean placed = false;
        for (Long targetId : work.getTargetIds()) {
            Transaction targetTxn = em.find(Transaction.class, targetId);
            if (combineMetaTransactions(sourceTxn,targetTxn)) {
                work.combineChildren(sourceTxn,targetTxn);
                placed=true;
                break;
            }
        }
        // The copy's specifics are copied as new entities, and append attaches the copy to the
        // right parent or image and may queue its children.
        if (! placed) {
            Transaction transaction = sourceTxn.createCopy();
            em.persist(transaction);
            somethingChanged=true;
            work.append(sourceTxn,transaction);
            copySpecifics(sourceTxn,transaction);
        }
        em.getTransaction().commit();
    }

    /*
     * -- combine stuff at the meta transaction level:
     * when the target meta transaction is combinable with the source one,
     * merge the transactions themselves and then their specific children.
     */

    private boolean combineMetaTransactions(Transaction sourceMeta, Transaction targetMeta)
    {
        if (targetMeta.isCombineableWith(sourceMeta)) {
            combineTransactions(sourceMeta,targetMeta);
            combineSpecifics(sourceMeta,targetMeta);
            return true;
        }
        return false;
    }

    private void combineTransactions(
        Transaction sourceTxn,
        Transaction targetTxn)
    {
        // When favorSource is false, a matched transaction keeps all of its own settings, request
        // and responses.
        if (favorSource) {
            targetTxn.setAllowDupSpecifics(sourceTxn.isAllowDupSpecifics());
            targetTxn.setDeclineBeingCurrent(sourceTxn.isDeclineBeingCurrent());
            targetTxn.setNavigationTolerance(sourceTxn.getNavigationTolerance());
            targetTxn.setEnabled(sourceTxn.isEnabled());
            combineRequests(sourceTxn.getRequest(),targetTxn.getRequest());
            List<Response> sourceResponses = sourceTxn.getResponses();
            List<Response> targetResponses = targetTxn.getResponses();
            // Responses pair up by position. Example: 3 source and 2 target responses overwrite
            // target 0 and 1 and append a copy of source 2; any extra target responses beyond the
            // source count stay.
            int i,max=StrictMath.min(sourceResponses.size(),targetResponses.size());
            for (i=0; i<max; i++)
                targetResponses.get(i).copyFrom(sourceResponses.get(i));
            for (; i<sourceResponses.size(); i++)
                targetTxn.addResponse(sourceResponses.get(i).createCopy());
            somethingChanged=true;
        }
    }

    private void combineRequests(Request sourceRequest, Request targetRequest)
    {
        String sourceScript = sourceRequest.getMatchScript();
        String targetScript = targetRequest.getMatchScript();
        if (! StrUtil.isEmpty(sourceScript)) {
            targetRequest.setMatchScript(sourceScript);
        }
        // Arguments are replaced by a clone of the source's only for EXACT tolerance; otherwise
        // the target keeps its own arguments.
        if (sourceRequest.getMatchTolerance() == MatchTolerance.EXACT)
            targetRequest.setArguments((ParameterList)sourceRequest.getArguments().clone());
    }

    private void combineSpecifics(
        Transaction sourceMeta, 
        Transaction targetMeta)
    {
        // Duplicates allowed: copy every source specific as is
        if (targetMeta.isAllowDupSpecifics())
            copySpecifics(sourceMeta,targetMeta);
        else {
            // Each source specific merges into the first combinable target specific; one that
            // finds no match is added as a persisted copy under targetMeta.
            for (Transaction sourceTxn : sourceMeta.getSpecifics()) {
                boolean placed = false;
                for (Transaction targetTxn : targetMeta.getSpecifics()) {
                    if (targetTxn.isCombineableWith(sourceTxn)) {
                        combineTransactions(sourceTxn,targetTxn);
                        placed = true;
                        break;
                    }
                }
                if (! placed) {
                    Transaction specific = sourceTxn.createCopy();
                    em.persist(specific);
                    specific.setParentTransaction(targetMeta);
                    somethingChanged=true;
                }
            }
        }
    }

    /**
     * Every specific becomes a new persisted copy, even if the target already holds an equal one.
     */
    private void copySpecifics(
        Transaction sourceMeta,
        Transaction targetMeta)
    {
        for (Transaction source : sourceMeta.getSpecifics()) {
            Transaction specific = source.createCopy();
            em.persist(specific);
            specific.setParentTransaction(targetMeta);
            somethingChanged=true;
        }
    }

    /*
     * -- units of work: stateless transactions, conversations
     * and the children of meta transactions
     */

    private abstract class StuffToDo
    {
        /**
         * Parallel id lists for one level of the tree. combineSomeTransactions walks targetIds for
         * each id in sourceIds.
         */
        private List<Long> sourceIds = new LinkedList<Long>();
        private List<Long> targetIds = new LinkedList<Long>();
        protected StuffToDo() {
        }
        List<Long> getSourceIds() {
            return sourceIds; 
        }

        List<Long> getTargetIds() {
            return targetIds; 
        }

        /**
         * By default a matched pair queues its children as a new unit, so the merge goes down
         * through meta transactions.
         */
        void combineChildren(Transaction sourceTxn, Transaction targetTxn) {
            addWork(new MetaTransactionalStuff(sourceTxn,targetTxn));
        }
            
        abstract void append(Transaction sourceTxn, Transaction transaction);
    }

    private final class StatelessStuff extends StuffToDo
    {
        StatelessStuff(Traffic sourceImage, Traffic targetImage)
        {
            rememberTransactionIds(sourceImage.getStatelessTransactions(),getSourceIds());
            rememberTransactionIds(targetImage.getStatelessTransactions(),getTargetIds());
        }

        /**
         * Overridden to do nothing, so children of matched stateless transactions are not merged.
         */
        void combineChildren(Transaction sourceTxn, Transaction targetTxn) { }
        
        void append(Transaction sourceTxn, Transaction transaction) { 
            // The target image is re-found by id, because each call runs in a new JPA transaction.
            Traffic targetImage = em.find(Traffic.class, targetId);
            targetImage.addStatelessTransaction(transaction);
        }
    }

    private final class ConversationalStuff extends StuffToDo
    {
        /**
         * Conversation ids, kept index-aligned with the starter transaction ids in getSourceIds
         * and getTargetIds.
         */
        private List<Long> sourceConvIds;
        private List<Long> targetConvIds;

        ConversationalStuff(Traffic sourceImage, Traffic targetImage) {
            sourceConvIds = new LinkedList<Long>();
            rememberConversationIds(sourceImage.getConversations(),sourceConvIds,getSourceIds());
            targetConvIds = new LinkedList<Long>();
            rememberConversationIds(targetImage.getConversations(),targetConvIds,getTargetIds());
        }

        void combineChildren(Transaction sourceTxn, Transaction targetTxn) {
            Conversation source = getConversation(sourceTxn,true);
            Conversation target = getConversation(targetTxn,false);

            if (source!=null && target!=null) {
                // When the types match, only TOKEN conversations change, by merging the two token
                // patterns. When the types differ, the target takes the source's type and pattern
                // only when favorSource is set.
                if (source.getType()==target.getType()) {
                    if (source.getType() == Conversation.Type.TOKEN)
                        target.setTokenPattern(StringGenerator.mergePatterns(source.getTokenPattern(),target.getTokenPattern()));
                }
                else if (favorSource) {
                    target.setType(source.getType());
                    target.setTokenPattern(source.getTokenPattern());
                }
            }
            // Children of the matched starter transactions are queued whether or not the
            // conversations themselves changed.
            super.combineChildren(sourceTxn,targetTxn);
        }
        
        /**
         * The copied starter gets a copy of the source conversation, and every child of the source
         * starter is queued under the copy, where each one is copied because the new copy has no
         * children yet.
         */
        void append(Transaction sourceTxn, Transaction transaction) {
            Conversation source = getConversation(sourceTxn,true);
            if (source != null) {
                Traffic targetImage = em.find(Traffic.class, targetId);
                Conversation conversation = source.createCopy();
                em.persist(conversation);
                targetImage.addConversation(conversation);
                conversation.setStarter(transaction);
                addWork(new MetaTransactionalStuff(sourceTxn,transaction));
            }
        }

        private Conversation getConversation(Transaction txn, boolean source)
        {
            List<Long> txnIds = source ? getSourceIds() : getTargetIds();
            List<Long> convIds = source ? sourceConvIds : targetConvIds;
            // The transaction's position in the id list picks the conversation id at the same
            // index; -1 yields null.
            int index = txnIds.indexOf(txn.getId());
            Conversation result = null;
            if (index >= 0)
                result = em.find(Conversation.class, convIds.get(index));
            return result;
        }
    }

    private final class MetaTransactionalStuff extends StuffToDo
    {
        /**
         * Kept as an id so that append can re-find the parent inside its own JPA transaction.
         */
        private Long targetTxnId;

        MetaTransactionalStuff(Transaction sourceTxn, Transaction targetTxn) {
            rememberTransactionIds(sourceTxn.getChildren(),getSourceIds());
            rememberTransactionIds(targetTxn.getChildren(),getTargetIds());
            targetTxnId = targetTxn.getId();
        }

        void append(Transaction sourceTxn, Transaction transaction) {
            // The new copy becomes a child of the target transaction that this unit was built for.
            Transaction targetTxn = em.find(Transaction.class, targetTxnId);
            transaction.setParentTransaction(targetTxn);
            // Children of the source transaction are queued under the newly created copy.
            addWork(new MetaTransactionalStuff(sourceTxn,transaction));
        }
    }

    /*
     * -- utilities
     */
    private static void rememberConversationIds(
        List<Conversation> conversations,
        List<Long> convIds,
        List<Long> starterIds)
    {
        // Both lists get an entry only when the conversation id and the starter id are both
        // non-null, which keeps them index-aligned.
        convIds.clear();
        starterIds.clear();
        for (Conversation conversation : conversations) {
            Long convId = conversation.getId();
            Transaction starter = conversation.getStarter();
            if (convId!=null && starter!=null) {
                Long starterId = starter.getId();
                if (starterId!=null) {
                    convIds.add(convId);
                    starterIds.add(starterId);
                }
            }
        }
    }
        
    private static void rememberTransactionIds(
        List<Transaction> transactions,
        List<Long> ids)
    {
        ids.clear();
        for (Transaction transaction : transactions) {
            Long id = transaction.getId();
            // Transactions without an id are skipped, so they are never merged or copied.
            if (id!=null) {
                ids.add(id);
            }
        }
     }
}

/*
 * Keeps interactions in a list plus an id index, assigning fresh ids to interactions added without
 * one. curr_id stays one past the highest id seen at construction or handed out, so generated ids
 * do not collide with ids already present. subset builds a new library from chosen ids through the
 * index.
 */
package com.ca.calabs.bilby;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FullILib implements InteractionLibrary {
    /**
     * Next id to assign; the list constructor also raises it.
     */
    long curr_id = 0;

    private List<Interaction> interactions;
    private HashMap<Long, Interaction> id2tran = new HashMap<Long, Interaction>();
    private String desc;

    public FullILib() {
        this((String) null);
    }

    public FullILib(String desc) {
        this.interactions = new ArrayList<Interaction>();
        this.desc = desc;
    }

    public FullILib(List<Interaction> ilib, String desc) {
        // The given list is kept as is, not copied, so later adds also change the caller's list.
        this.interactions = ilib;
        this.desc = desc;
        for (Interaction i : ilib) {
            if (i.getId() != Interaction.UNSET_ID) {
                id2tran.put(i.getId(), i);
                curr_id = Math.max(curr_id, i.getId() + 1);
            }
        }
    }
    
    public FullILib(List<Interaction> ilib) {
    	this(ilib, null);
    }

    @Override
    public synchronized void add(Interaction aNewInteraction) {
        if (aNewInteraction.getId() == Interaction.UNSET_ID) {
            // An unset id yields a new Interaction that shares its request and responses with the
            // given one.
            aNewInteraction = new Interaction(aNewInteraction, curr_id++);
        }

        interactions.add(aNewInteraction);
        // A duplicate id replaces the index entry while the list keeps both.
        id2tran.put(aNewInteraction.getId(), aNewInteraction);
    }

    @Override
    public List<Interaction> getInteractions() {
        return interactions;
    }

    @Override
    public int size() {
        return interactions.size();
    }

    public synchronized FullILib subset(List<Long> subset) {
        FullILib subilib = new FullILib();

        long id;
        Interaction t;
        for (Long l : subset) {
            id = l;
            t = id2tran.get(id);
            // Unknown ids are skipped, and found interactions keep their ids in the new library.
            if (t != null) {
                subilib.add(t);
            }
        }
        return subilib;
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, new String[]{"desc"});
    }

    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other, new String[]{ });
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}

/*
 * Keeps DPH strings paired with weights by index and sorts both by DPH whenever their lengths
 * match. Every setter calls sort, and addWeightAndDPH rebuilds both lists and sets them back, so
 * the pairing survives reordering. merge joins two equal beans by adding the other bean's pairs to
 * a copy of this one. Whether the arrays count in equals and hashCode depends on whether an
 * annotated class is set.
 */
package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.vse;

import com.obvelor.lisa.annotations.TempFix;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.Persistable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TempFix(dueDate = "12/15/13", author = "devuser")
public class ContentDetectorInfo extends ExtensionInfo {

    /**
     * applicableDPHs[i] goes with weights[i]; sort, getWeightForDPH and addWeightAndDPH all rely
     * on this pairing.
     */
    private String[] applicableDPHs;
    private int[] weights;

    public ContentDetectorInfo() {
    }

    /**
     * Like the other copy constructors, this one checks for null, so an array that was never set
     * stays unset in the copy.
     */
    public ContentDetectorInfo(ContentDetectorInfo other) {
        super(other);
        applicableDPHs = other.applicableDPHs == null ? null : Arrays.copyOf(other.applicableDPHs, other.applicableDPHs.length);
        weights = other.weights == null ? null : Arrays.copyOf(other.weights, other.weights.length);
    }

    public String[] getApplicableDPHs() {
        // An unset array reads as empty; otherwise the stored array itself is returned, so writes
        // into it change the bean.
        return applicableDPHs == null ? new String[0] : applicableDPHs;
    }

    public List<String> getApplicableDPHsAsList() {
        return Arrays.asList(getApplicableDPHs());
    }

    public void setApplicableDPHs(String[] applicableDPHs) {
        this.applicableDPHs = applicableDPHs;
        // sort does nothing until both arrays have the same length, so after setting only one of
        // them the order is left as given.
        sort();
    }

    public void setApplicableDPHs(List<String> applicableDPHs) {
        setApplicableDPHs(applicableDPHs.toArray(new String[applicableDPHs.size()]));
    }

    public int[] getWeights() {
        return weights == null ? new int[0] : weights;
    }

    public List<Integer> getWeightsAsList() {
        List<Integer> weights = new ArrayList<Integer>();
        for (int weight : getWeights()) {
            weights.add(weight);
        }
        return weights;
    }

    public void setWeights(int[] weights) {
        this.weights = weights;
        sort();
    }

    public void setWeights(List<Integer> weights) {
        int[] weightArr = new int[weights.size()];
        for (int i = 0; i < weights.size(); i++) {
            weightArr[i] = weights.get(i);
        }
        setWeights(weightArr);
    }

    /**
     * This replaces the weight of a DPH already present, or else appends the pair. Weights are set
     * first, so when a pair is appended the lengths still differ and sort is skipped; setting the
     * DPHs then sorts both. Example: DPHs [b] and weights [5], add (3, "a"): weights become [5,
     * 3], then DPHs [b, a] sort both to [a, b] and [3, 5].
     */
    public void addWeightAndDPH(int weight, String dph) {
        List<String> dphs = new ArrayList<String>(getApplicableDPHsAsList());
        List<Integer> weights = new ArrayList<Integer>(getWeightsAsList());
        int i = dphs.indexOf(dph);
        if (i >= 0) {
            weights.set(i, weight);
        } else {
            dphs.add(dph);
            weights.add(weight);
        }
        setWeights(weights);
        setApplicableDPHs(dphs);
    }

    /**
     * This searches the DPHs in order and returns the weight at the matching index, or -1 when the
     * DPH is absent.
     */
    public int getWeightForDPH(String dph) {
        for (int i = 0; i < getApplicableDPHs().length; i++) {
            if (getApplicableDPHs()[i].equals(dph)) {
                return getWeights()[i];
            }
        }
        return -1;
    }

    /**
     * Sorts weights and their corresponding DPHs in alphabetical order
     */
    private void sort() {
        if (getApplicableDPHs().length != getWeights().length) {
            return;
        }
        List<Object[]> pairs = new ArrayList<Object[]>();
        for (int i = 0; i < getApplicableDPHs().length; i++) {
            pairs.add(new Object[]{getApplicableDPHs()[i], getWeights()[i]});
        }
        Collections.sort(pairs, new Comparator<Object[]>() {

            @Override
            public int compare(Object[] o1, Object[] o2) {
                String one = (String) o1[0];
                String two = (String) o2[0];
                // This uses natural String order, so it is case-sensitive and uppercase sorts
                // before lowercase. Collections.sort is stable, so duplicate DPHs keep their
                // relative order.
                return one.compareTo(two);
            }
        });
        String[] dphs = new String[pairs.size()];
        int[] weights = new int[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            Object[] pair = pairs.get(i);
            dphs[i] = (String) pair[0];
            weights[i] = (Integer) pair[1];
        }
        // New arrays replace the fields, so after a sort the bean no longer shares the array a
        // caller passed to a setter.
        this.applicableDPHs = dphs;
        this.weights = weights;
    }

    @Override
    public Persistable merge(Persistable other) {
        // Beans that are not equal are not merged, and this is returned unchanged. equals also
        // checks the class, which makes the cast below hold.
        if (!this.equals(other)) {
            return this;
        } else {
            ContentDetectorInfo newBean = new ContentDetectorInfo(this);
            ContentDetectorInfo otherCDI = (ContentDetectorInfo) other;
            String[] otherDPHs = otherCDI.getApplicableDPHs();
            for (int i = 0; i < otherDPHs.length; i++) {
                // Each of the other bean's pairs goes through addWeightAndDPH, so for a DPH
                // present in both beans the other bean's weight wins.
                newBean.addWeightAndDPH(otherCDI.getWeights()[i], otherDPHs[i]);
            }
            return newBean;
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ContentDetectorInfo that = (ContentDetectorInfo) o;
        // With an annotated class set, equality rests on the superclass alone and the arrays are
        // not compared; hashCode follows the same rule, so equal beans hash alike.
        if (getAnnotatedClass() != null) {
            return true;
        }
        if (!Arrays.equals(applicableDPHs, that.applicableDPHs)) return false;
        if (!Arrays.equals(weights, that.weights)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        if (getAnnotatedClass() == null) {
            result = 31 * result + (applicableDPHs != null ? Arrays.hashCode(applicableDPHs) : 0);
            result = 31 * result + (weights != null ? Arrays.hashCode(weights) : 0);
        }
        return result;
    }

}

/*
 * Orders names with numeric awareness and falls back to a caller-supplied comparison. Names are
 * first compared by the text before the first "-", then by the number that follows "-RSP" (in any
 * case) up to the first ".". The NaturalComparator callback settles ties and undecidable cases
 * without this class seeing the compared objects.
 */
package com.ca.sv.transbundle.strategy.rrpair;

import com.google.common.base.CharMatcher;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.obvelor.util.StrUtil;

import java.util.List;

/**
 * Base class for the RRPair Strategy comparators
 */
public class RRBaseComparator {

    protected int compare(String o1Name, String o2Name, NaturalComparator naturalComparator) {
        try {
            String o1Prefix = substringBefore(o1Name, "-");
            String o2Prefix = substringBefore(o2Name, "-");

            if (!Objects.equal(o1Prefix, o2Prefix)) {
                // When both prefixes are all digits they compare numerically, so "2-a" sorts
                // before "10-a", whereas string order would put "10" first. An empty prefix also
                // passes matchesAllOf, but parseInt then throws and the catch falls back to
                // natural order.
                if (CharMatcher.JAVA_DIGIT.matchesAllOf(o1Prefix)
                    && CharMatcher.JAVA_DIGIT.matchesAllOf(o2Prefix)) {
                    int file1Num = Integer.parseInt(o1Prefix);
                    int file2Num = Integer.parseInt(o2Prefix);
                    return Integer.valueOf(file1Num).compareTo(Integer.valueOf(file2Num));
                }
                return naturalComparator.compare();
            }

            // The check and the splits below ignore case, so "-RSP" names get a response number
            // too.
            if (o1Name.toUpperCase().contains("-rsp".toUpperCase())
                && o2Name.toUpperCase().contains("-rsp".toUpperCase())) {
                // For example, "GetZip-rsp12.xml" yields "12". "GetZip-rsp.xml" yields an empty
                // string, which becomes 0. Text such as "-rspA" makes parseInt throw, so natural
                // order decides.
                String rsp1NumStr = substringBefore(substringAfter(o1Name.toUpperCase(), "-RSP"), ".");
                String rsp2NumStr = substringBefore(substringAfter(o2Name.toUpperCase(), "-RSP"), ".");
                rsp1NumStr = StrUtil.isEmpty(rsp1NumStr) ? "0" : rsp1NumStr;
                rsp2NumStr = StrUtil.isEmpty(rsp2NumStr) ? "0" : rsp2NumStr;

                int rsp1Num = Integer.parseInt(rsp1NumStr);
                int rsp2Num = Integer.parseInt(rsp2NumStr);

                // Equal response numbers, such as rsp0 in two files that differ after the dot, are
                // settled by natural order.
                if (rsp1Num == rsp2Num) {
                    return naturalComparator.compare();
                }
                return Integer.valueOf(rsp1Num).compareTo(Integer.valueOf(rsp2Num));
            }
            return naturalComparator.compare();
        } catch (NumberFormatException e) {
            return naturalComparator.compare();
        }
    }

    private String substringBefore(String str, String delim) {
        List<String> parts = Lists.newArrayList(Splitter.on(delim).limit(2).split(str));
        // Splitter yields at least one part even for an empty string, so the whole string comes
        // back when the delimiter is absent.
        return parts != null && parts.size() >= 1 ? parts.get(0) : null;
    }

    private String substringAfter(String str, String delim) {
        List<String> parts = Lists.newArrayList(Splitter.on(delim).limit(2).split(str));
        // Returns null when the delimiter is absent. Here it is only reached after the contains
        // check on the upper-cased name.
        return parts != null && parts.size() >= 2 ? parts.get(1) : null;
    }


    /**
     * Supplies the result whenever the prefix and response-number rules cannot decide.
     */
    @FunctionalInterface
    public interface NaturalComparator {
        int compare();
    }

}

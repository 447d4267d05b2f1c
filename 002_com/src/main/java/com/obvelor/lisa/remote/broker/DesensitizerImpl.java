/*
 * Passes a string through each registered volatile desensitizer in turn, so each one works on the
 * output of the one before it. The list is copied once when the class loads, and a null input is
 * returned unchanged.
 */
package com.obvelor.lisa.remote.broker;

import com.obvelor.lisa.desensitize.VolatileDesensitizerStrategy;
import com.obvelor.lisa.desensitize.VolatileDesensitizers;
import com.obvelor.lisa.remote.transactions.Desensitizer;

import java.util.ArrayList;
import java.util.List;

public class DesensitizerImpl implements Desensitizer {

    private static final List<VolatileDesensitizerStrategy> desensitizers = new ArrayList<VolatileDesensitizerStrategy>(
            VolatileDesensitizers.getRegisteredVolatileDesensitizers());

    @Override
    public String desensitize(String input) {
        if (input != null) {
            for (VolatileDesensitizerStrategy desensitizer : desensitizers) {
                input = desensitizer.volatileSubstitution(input);
            }
        }
        return input;
    }
}

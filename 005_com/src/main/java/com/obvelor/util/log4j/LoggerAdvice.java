package com.obvelor.util.log4j;

import java.util.Collections;
import java.util.Set;

/**
 * The loggers whose level a pushed log level leaves alone: the runtime advisor's, whose advice is
 * always written.
 */
public final class LoggerAdvice {

    private static final Set<String> PROTECTED = Collections.singleton("ADVICE");

    private LoggerAdvice() {
    }

    public static Set<String> getProtectedLoggers() {
        return PROTECTED;
    }
}

/*
 * Editor for the JMS VSE live-invocation step.
 */
package com.obvelor.lisa.messaging.vse;

public class JmsVseLiveInvocationStepEditor
        extends
        AbstractVseLiveInvocationStepEditor
{
    public static final String CLASS = "com.obvelor.lisa.messaging.vse.JmsVseLiveInvocationStepEditor";
}

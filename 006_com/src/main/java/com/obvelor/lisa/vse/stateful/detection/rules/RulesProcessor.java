/*
 * A single-method contract for a rule step that computes and returns a result of type T.
 */
package com.obvelor.lisa.vse.stateful.detection.rules;

public interface RulesProcessor<T> {

    T process();
}

/*
 * Callback run on one model object of type T while a model is walked.
 */
package com.obvelor.lisa.vse.stateful.model;

public interface IdObjectVisitor<T extends IdObject>
{
   void visit(T idObj);
}

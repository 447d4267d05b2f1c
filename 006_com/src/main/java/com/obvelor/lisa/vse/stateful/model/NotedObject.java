/*
 * Contract for model objects that carry free-text notes which can be read and replaced.
 */
package com.obvelor.lisa.vse.stateful.model;

public interface NotedObject
{
   public String getNotes();
   
   public void setNotes(String notes);
}

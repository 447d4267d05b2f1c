package com.obvelor.lisa.remote.vse.ejb;

/**
 * Marks a virtualized object looked up through JNDI (an EJB home): its create methods answer with
 * virtualized beans.
 */
public interface IEJBCreator {
}

package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * Implements the bridge to the data access layer, which is JPA.
 * Not thread-safe.
 */
public final class DataModel {

	/**
	 * Logging.
	 */
	private static final Log log = LogFactory.getLog("com.obvelor.lisa.vse.stateful.model.DataModel");

	/**
	 * Source of JPA sessions.
	 */
	private static EntityManagerFactory sessionFactory; 
	
	/**
	 * Registers a shutdown hook and obtains the session factory.
	 */
	static {
		try {
			// The hook closes the shared factory when the JVM exits; errors there are logged, not
			// rethrown.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						shutdown();
					} catch (Throwable t) {
						log.error("Error shutting down JPA", t);
					}
				}
			});
			
			sessionFactory = JpaUtil.getVSEUtil().getFactory();
			
		} catch (Throwable t) {
			log.error("An error occurred initializing JPA for the stateful data model.", t);
			// Any failure leaves the class unusable; later uses get NoClassDefFoundError.
			throw new ExceptionInInitializerError(t);
		}				
	}

	/**
	 * Shutdowns the factory proper.
	 */
	static void shutdown() {
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		// Cleared even when it was already null, so a second shutdown is a no-op.
		sessionFactory = null;
	}

	/** Session */
	private EntityManager session;

	/** indicates if work is done on the currently running thread, or a new one */
	private boolean usingCurrentThread;

	/** 
	 * Default constructor 
	 */
	public DataModel() {
		this(false);
	}
	
	/**
	 * Constructor
	 * 
	 * @param current use current thread
	 */
	public DataModel(boolean current) {
		usingCurrentThread = current;
		// With current=true the session comes from the utility's per-thread manager and is left
		// open by done; otherwise a private manager is created and closed by done.
		session = usingCurrentThread ? JpaUtil.getVSEUtil().getEm() : sessionFactory.createEntityManager();
		// A borrowed thread session may already be inside a transaction, and beginning again would
		// throw.
		if (!session.getTransaction().isActive()) {
			session.getTransaction().begin();
		}
	}

	/**
	 * Check if the session is open.
	 * 
	 * @return true if it is
	 */
	public boolean isOpen() {
		return session.isOpen();
	}

	/**
	 * Get an element by ID.
	 * 
	 * @param objectType Type of object
	 * @param id ID
	 * @return match
	 */
	public <T> T get(Class<T> objectType, long id) {
		return session.find(objectType, id);
	}
	
	/**
	 * Refresh an object from the database.
	 * 
	 */
	public void refresh(Object dataElement) {
		session.refresh(dataElement);
	}
	
	/**
	 * attach a detached element
	 * 
	 * @param dataElement object
	 * @return the managed instance
	 */
	public <T>  T attach(Class<T> c, T dataElement) {
		return session.merge(dataElement);
	}

	/**
	 * Add an element to the data store.
	 * 
	 * @param dataElement object to save
	 */
	public void save(Object dataElement) {
		session.persist(dataElement);
	}

	/**
	 * Remove an element from the data store.
	 * 
	 * @param dataElement object to remove
	 */
	public void delete(Object dataElement) {
		session.remove(dataElement);
	}

	/**
	 * Commits the current transaction and begins a new one.
	 * 
	 */
	public void commit() {
		session.getTransaction().commit();
		// A transaction is always reopened, so the session stays usable after commit or rollback.
		session.getTransaction().begin();
	}
	
	public void closeAndReopen() {
		session.close();
		// Switches to the thread-bound manager even if this model was built with current=false,
		// yet done will still close it in that case.
		session = JpaUtil.getVSEUtil().getEm();
		session.getTransaction().begin();
	}

	/**
	 * Rolls back the current transaction and begins a new one.
	 * 
	 */
	public void rollback() {
		session.getTransaction().rollback();
		session.getTransaction().begin();
	}

	/**
	 * Call when work is done.
	 * 
	 * @param goodUnitOfWork commit if true, otherwise roll back
	 */
	public void done(boolean goodUnitOfWork) {
		
		long start0 = System.currentTimeMillis();
		try {
			if (goodUnitOfWork) {
				session.getTransaction().commit();
			} else {
				session.getTransaction().rollback();
			}
		} catch (RuntimeException e) {
			if (!usingCurrentThread) {
				session.close();
			}
			throw e;
		}
		long elapsed = System.currentTimeMillis() - start0;
		// A commit or rollback that takes more than 250 ms is logged as a warning with a stack
		// trace to show the caller.
		if (elapsed > 250) {
			String msg = ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.DataModel.str.2", goodUnitOfWork ? ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.DataModel.str.0") :ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.DataModel.str.1"), elapsed);
			LOGGER.warn("Possible DB performance problem " + msg, new Exception());
		}
		if (LOGGER.isDebugEnabled()) {
			String msg = ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.DataModel.str.2", goodUnitOfWork ? ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.DataModel.str.0") :ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.DataModel.str.1"), elapsed);
			LOGGER.debug(msg);
		}
		// After done on a private session, this DataModel cannot be used again.
		if (!usingCurrentThread) {
			session.close();
		}
	}

	public void flushAndClear() {
		// Flush first so pending changes are written before the persistence context is discarded.
		flush();
		clear();
	}
	
	public void clear() {
		LOGGER.debug("clearing....");
		session.clear();
		LOGGER.debug("cleared");
	}
	
	public void flush() {
		LOGGER.debug("flushing....");
		session.flush();
		LOGGER.debug("flushed");
	}

	private static Logger LOGGER =  Logger.getLogger("com.obvelor.lisa.vse.stateful.model.DataModel");
}

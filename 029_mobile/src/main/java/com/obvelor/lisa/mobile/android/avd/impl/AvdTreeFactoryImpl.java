/*
 * Builds the tree of device choices: a root container holding the ANY entry, plus one container
 * each for SDK and Genymotion devices, each seeded with its own ANY entry. The two sources are
 * queried on a two-thread pool. Each task fills only its own container and reports failures into a
 * shared error list. After waiting up to a minute, a source container is attached to the root only
 * when it is non-empty.
 */
package com.obvelor.lisa.mobile.android.avd.impl;

import com.obvelor.lisa.mobile.android.Messages;
import com.obvelor.lisa.mobile.android.avd.AvdContainer;
import com.obvelor.lisa.mobile.android.avd.AvdDefinition;
import com.obvelor.lisa.mobile.android.avd.AvdSource;
import com.obvelor.lisa.mobile.android.avd.AvdTreeFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class AvdTreeFactoryImpl implements AvdTreeFactory {

  /**
   * Copies every definition from one source into one container. Any exception is logged and its
   * message recorded, so it does not escape the pool thread.
   */
  class RetrieveAvdsRunnable implements Runnable {

    private final AvdSource          source;
    private final AvdContainer       target;
    private final List<String> errors;

    public RetrieveAvdsRunnable(AvdSource source, AvdContainer target, List<String> errors) {
      this.source = source;
      this.target = target;
      this.errors = errors;
    }

    @Override
    public void run() {

      try {
        for (AvdDefinition def : source.query()) {
          LOGGER.debug(String.format("Adding AVD definition: %s", def));
          target.addChild(def);
        }
      } catch (Exception ex) {
        LOGGER.error(String.format("An error occurred while retrieving AVDs from %s", source), ex);
        // Both tasks may add to the same list, so additions are made under its lock.
        synchronized (errors) {
          errors.add(ex.getLocalizedMessage());
        }
      }
    }
  }

  private static final Log LOGGER = LogFactory.getLog(AvdTreeFactoryImpl.class);

  private static final String MSG_AVD_GENYMOTION = Messages.getString("AvdTreeFactoryImpl.AvdGenymotion");
  private static final String MSG_AVD_ROOT       = Messages.getString("AvdTreeFactoryImpl.AvdRoot");
  private static final String MSG_AVD_SDK        = Messages.getString("AvdTreeFactoryImpl.AvdSdk");

  /**
   * Prints a definition and, for containers, all of its descendants depth-first to standard
   * output.
   */
  protected static void dump(AvdDefinition d) {
    System.out.println("DEFINITION: " + d);
    if (d instanceof AvdContainer) {
      for (AvdDefinition c : (AvdContainer) d) {
        dump(c);
      }
    }

  }

  @Override
  public AvdContainer createTree(List<String> errors) {
    AvdContainer cRoot;

    AvdContainer containerForRoot = new AvdContainerImpl(MSG_AVD_ROOT);

    containerForRoot.addChild(AvdDefinition.ANY);

    AvdContainer containerForSdk = new AvdContainerImpl(MSG_AVD_SDK);
    containerForSdk.addChild(AvdDefinition.ANY_SDK);

    AvdContainer containerForGenymotion = new AvdContainerImpl(MSG_AVD_GENYMOTION);
    containerForGenymotion.addChild(AvdDefinition.ANY_GENYMOTION);

    // A local list gives the tasks somewhere to record errors, but the caller never sees those
    // messages.
    if (errors == null) {
      errors = new ArrayList<String>();
    }

    ExecutorService executorService = Executors.newFixedThreadPool(2);
    executorService.execute(new RetrieveAvdsRunnable(SOURCE_FOR_SDK, containerForSdk, errors));
    executorService.execute(new RetrieveAvdsRunnable(SOURCE_FOR_GENYMOTION, containerForGenymotion, errors));

    try {
      executorService.shutdown();
      // The result of awaitTermination is not used. After a minute the method goes on with
      // whatever children the tasks have added by then.
      executorService.awaitTermination(1L, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      LOGGER.error("Interrupted while waiting for termination:", e);
      // shutdownNow tries to stop the tasks, and the interrupt flag is set again so callers can
      // see the interruption.
      executorService.shutdownNow();
      Thread.currentThread().interrupt();
    }

    if (containerForSdk.size() > 0) {
      containerForRoot.addChild(containerForSdk);
    }

    if (containerForGenymotion.size() > 0) {
      containerForRoot.addChild(containerForGenymotion);
    }

    cRoot = containerForRoot;
    return cRoot;
  }

}

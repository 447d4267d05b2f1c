package com.obvelor.lisa.internal.api.annotations.processors;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.LisaPersister;

import java.io.IOException;

import javax.annotation.processing.ProcessingEnvironment;

/**
 * Extension of the {@link com.obvelor.lisa.internal.api.annotations.processors.LisaAnnotationProcessor}
 * class which supports the dirty work of persisting the data gathered from
 * annotated classes.
 */
public abstract class LisaPersistingProcessor extends LisaAnnotationProcessor {
  /**
   * Stays null until getPersister is called, so postInit configures it only if it was requested
   * earlier.
   */
  LisaPersister persister = null;

  protected abstract Class<? extends LisaPersister> getPersisterType();

  @Override
  public synchronized void postInit(ProcessingEnvironment processingEnv) throws Exception {
    super.postInit(processingEnv);
    // A persister created before init has no Filer yet, so it gets one here and is initialized.
    if (persister != null) {
      persister.setFiler(processingEnv.getFiler());
      persister.initialize();
    }
  }

  /**
   * Provides access to the {@link LisaPersister} instance to use while the
   * {@link #process(java.util.Set, javax.annotation.processing.RoundEnvironment)} method
   * is handling annotations.
   */
  protected synchronized LisaPersister getPersister() throws IOException {
    // Lazily created. The Filer-backed variant is used once init has run; before that the
    // non-Filer variant is used.
    if (persister == null) {
      persister = isInitialized() ? LisaPersister.getPersister(processingEnv.getFiler(), getPersisterType())
          : LisaPersister.getPersister(false, getPersisterType());
    }
    return persister;
  }

  @Override
  public void postProcess() throws Exception {
    super.postProcess();

    // Data is written once, in the final round, after all rounds have added their info.
    if (getRoundEnv() != null && getRoundEnv().processingOver()) {
      getPersister().writeData();
    }
  }
}

package com.ca.sv.vsbuilder;

import java.io.IOException;

/**
 * A builder session that can also be torn down, removing its on-disk state.
 */
interface DestroyableSession extends VSBuilderSession {
  /**
   * For the given session, clean up any in-use resources and remove it entirely from the session store on disk.
   */
  void destroy() throws IOException;
}

package com.obvelor.lisa.vse.ui;

import com.obvelor.lisa.core.Loadable;
import com.obvelor.lisa.utils.ui.UIUtils;

import java.net.URI;

public class VSModelLoadableImpl implements Loadable {

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.core.Loadable#load(java.net.URI)
     */
    public void load(URI resourceToLoad) {
        String loadLocn = resourceToLoad.getPath();
        UIUtils.loadVSEModelIntoEditor(loadLocn);
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.core.Loadable#canLoad(java.net.URI)
     */
    public boolean canLoad(URI resourceToLoad) {
        // The scheme test uses contains, not equals; a URI without a scheme has a null scheme and
        // is not loadable.
        String scheme = resourceToLoad.getScheme();
        return scheme != null && scheme.contains("file") && resourceToLoad.toString().endsWith(".vsm");
    }

}

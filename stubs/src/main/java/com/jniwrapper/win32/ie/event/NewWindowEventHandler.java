// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie.event;

import com.jniwrapper.win32.ie.Browser;

public interface NewWindowEventHandler {
    NewWindowAction newWindow();

    class NewWindowAction {
        public static final int ACTION_CANCEL = 0;
        public static final int ACTION_REPLACE_BROWSER = 1;

        private final int action;
        private Browser browser;

        public NewWindowAction(int action) {
            this.action = action;
        }

        public int getAction() {
            return action;
        }

        public Browser getBrowser() {
            return browser;
        }

        public void setBrowser(Browser browser) {
            this.browser = browser;
        }
    }
}

// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.jxbrowser.prompt;

/** Asks the user; with no engine nothing is asked, and the answer is OK. */
public class DefaultPromptService implements PromptService {
    public CloseStatus badCertificateRequested(DialogParams params) {
        return CloseStatus.OK;
    }

    public CloseStatus scriptErrorRequested(ScriptErrorParams params) {
        return CloseStatus.OK;
    }
}

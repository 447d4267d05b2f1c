// Stand-in for the native Windows window automation (it drives a desktop window through Win32 calls),
// which is not present: each action reports that.
package com.obvelor.lisa.web20.driver;

/**
 * Plays actions back on a desktop window named by its target.
 */
public class Web20WindowsPlayback {

    private final String target;

    public Web20WindowsPlayback(String target) {
        this.target = target;
    }

    private UnsupportedOperationException notPresent() {
        return new UnsupportedOperationException("Windows window playback is not present (target " + target + ")");
    }

    public boolean launch() {
        throw notPresent();
    }

    public void kill() {
        throw notPresent();
    }

    public String getText() {
        throw notPresent();
    }

    public String getStateText() {
        throw notPresent();
    }

    public void setText(String text) {
        throw notPresent();
    }

    public String getTextViaClipboard() {
        throw notPresent();
    }

    public void setTextViaClipboard(String text) {
        throw notPresent();
    }

    public void click() {
        throw notPresent();
    }

    public void rightClick() {
        throw notPresent();
    }

    public void select(String item) {
        throw notPresent();
    }

    public void keyStrokes(String keys) {
        throw notPresent();
    }
}

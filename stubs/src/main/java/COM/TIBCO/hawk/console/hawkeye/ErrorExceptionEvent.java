// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.console.hawkeye;

public class ErrorExceptionEvent {

    private final ConsoleError consoleError;

    public ErrorExceptionEvent(ConsoleError consoleError) {
        this.consoleError = consoleError;
    }

    public ConsoleError getConsoleError() {
        return consoleError;
    }
}

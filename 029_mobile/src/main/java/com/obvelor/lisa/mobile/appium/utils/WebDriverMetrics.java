/*
 * Times WebDriver commands. startExecute records a command with its start time, and endExecute
 * stamps its end and adds the elapsed time to a per-command Stats. It logs running totals and
 * prints a sorted summary when the command is "quit". Calls must pair on one thread because the
 * open command is held in a ThreadLocal. The command list and stats map are plain collections
 * shared by every thread.
 */
package com.obvelor.lisa.mobile.appium.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.remote.Response;

public class WebDriverMetrics {

    private static Log LOGGER = LogFactory.getLog(WebDriverMetrics.class);

    /**
     * Every started command is kept; totalAppium and totalElapsed scan the whole list.
     */
    private List<DriverCommand> commands = new ArrayList<WebDriverMetrics.DriverCommand>();
    private Map<String, Stats> commandStats = new HashMap<>();

    /**
     * Also read by the DriverCommand constructor, which sees the previous command because set is
     * called only after construction.
     */
    private ThreadLocal<DriverCommand> lastCmd = new ThreadLocal<>();

    public void startExecute(String driverCommand, Map<String, ?> parameters) {
        DriverCommand cmd = new DriverCommand(driverCommand, parameters);
        lastCmd.set(cmd);
        commands.add(cmd);
    }

    public void endExecute(Response response) {
        // Needs a prior startExecute on the same thread, otherwise cmd is null.
        DriverCommand cmd = prevCommand();
        cmd.end();
        Stats stats = getForCommand(cmd.command);
        stats.addCall(cmd.elapsed());
        LOGGER.warn("Appium Command " + cmd.command + " " + cmd.elapsed() + " " + stats + " (" + totalAppium() + "/" + totalElapsed() + ") prev: "
                + cmd.nonAppiumMs);
        if ("quit".equals(cmd.command)) {
            dumpStats();
        }
    }

    public long totalAppium() {
        long total = 0;
        for (DriverCommand cmd : commands) {
            total += cmd.elapsed();
        }
        return total;
    }

    /**
     * Needs at least one command. For example, a first start of 1000 and a last end of 4500 give
     * 3500.
     */
    public long totalElapsed() {
        long start = commands.get(0).startMs;
        long end = commands.get(commands.size() - 1).endMs;
        return end - start;
    }

    private DriverCommand prevCommand() {
        return lastCmd.get();
    }

    private class DriverCommand {
        private final String command;
        private final long nonAppiumMs;
        private final long startMs;
        private long endMs;

        DriverCommand(String command, Map<String, ?> parameters) {
            this.command = command;
            startMs = System.currentTimeMillis();
            DriverCommand prev = prevCommand();
            // Gap since this thread's previous command ended: an end at 2000 and a start at 2300
            // give 300; it is 0 for a thread's first command.
            nonAppiumMs = prev == null ? 0 : (startMs - prev.endMs);
        }

        void end() {
            this.endMs = System.currentTimeMillis();
        }

        long elapsed() {
            return endMs - startMs;
        }
    }

    /**
     * Creates and stores an empty Stats on first use of a command name.
     */
    public Stats getForCommand(String command) {
        Stats result = commandStats.get(command);
        if (result == null) {
            commandStats.put(command, result = new Stats(command));
        }
        return result;
    }

    public void dumpStats() {
        long total = 0;
        List<Stats> sorted = new ArrayList<Stats>();
        for (Map.Entry<String, Stats> entry : commandStats.entrySet()) {
            Stats stats = entry.getValue();
            total += stats.total;
            sorted.add(stats);
        }

        // Sorts ascending by total time, using Stats.compareTo.
        Collections.sort(sorted);

        LOGGER.warn("Summary Stats");
        LOGGER.warn("Total: " + total);
        for (Stats stats : sorted) {
            LOGGER.warn(stats.getCommand() + ": " + stats);
        }
    }

    private class Stats implements Comparable<Object> {
        final String command;
        /**
         * -1 marks that no call has been recorded yet.
         */
        long min = -1, max = -1;
        int count = 0;
        long total = 0;

        private Stats(String command) {
            this.command = command;
        }

        String getCommand() {
            return command;
        }

        public int getCount() {
            return count;
        }

        /**
         * Calls of 40 then 25 leave min 25, max 40, total 65, count 2.
         */
        public void addCall(long elapsed) {
            total += elapsed;
            ++count;
            if ((min == -1) || (min > elapsed)) {
                min = elapsed;
            }
            if ((max == -1) || (max < elapsed)) {
                max = elapsed;
            }
        }

        @Override
        public String toString() {
            // Renders as [min-max total:count], for example [25-40 65:2].
            return "[" + min + "-" + max + " " + total + ":" + getCount() + "]";
        }

        @Override
        public int compareTo(Object o) {
            if (o != null && o instanceof Stats) {
                // The difference of totals is cast to int; any non-Stats argument makes this
                // compare as smaller.
                return (int) (total - ((Stats) o).total);
            }
            return -1;
        }
    }
}

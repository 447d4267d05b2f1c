/*
 * Turns the entries found by detection into data protocol instances. It picks the entry whose
 * handler info has the highest detected weight and builds a protocol for it. When the winner is a
 * chain, it then builds one for each direct child, in order. Each built protocol takes a copy of
 * its entry's detected configuration values.
 */
package com.obvelor.lisa.vse.stateful.detection.rules;

import com.obvelor.lisa.vse.stateful.detection.DetectedEntry;
import com.obvelor.lisa.vse.stateful.detection.DetectedEntryChain;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.recorder.NullDataProtocolHandler;

import java.util.ArrayList;
import java.util.List;

public class SelectionRulesProcessor implements RulesProcessor<List<DataProtocol>> {

    private List<DetectedEntry> detected;

    public SelectionRulesProcessor(List<DetectedEntry> detected) {

        this.detected = detected;
    }

    @Override
    public List<DataProtocol> process() {
        return getWinningDPH();
    }

    /**
     * First, selects the entry with highest detectedWeight. Then generate data protocol based on winning entry and all of its children entries.
     *
     * @return list of all data protocols
     */
    private List<DataProtocol> getWinningDPH() {

        List<DataProtocol> dps = new ArrayList<DataProtocol>();

        // The winner's protocol is always first in the returned list, followed by those of its
        // children.
        DetectedEntry winner = getWinnerFromDetectedList();
        dps.add(generateDataProtocol(winner));

        // Only direct children are added; the children of a nested chain get no protocol here.
        if (winner instanceof DetectedEntryChain && ((DetectedEntryChain) winner).getChildren() != null) {
            for (DetectedEntry de : ((DetectedEntryChain) winner).getChildren()) {
                dps.add(generateDataProtocol(de));
            }
        }

        return dps;
    }

    private DataProtocol generateDataProtocol(DetectedEntry winner) {

        ProtocolInfo detectedProtocol = ProtocolInfo.getProtocolInfo(winner.getDPHInfo().getAnnotatedClass());
        return getDetectedProtocolInstance(winner, detectedProtocol);
    }

    private DetectedEntry getWinnerFromDetectedList() {

        // Needs at least one entry: an empty list makes get(0) throw IndexOutOfBoundsException.
        DetectedEntry winner = detected.get(0);
        for (DetectedEntry each : detected) {
            // The strict greater-than keeps the earliest entry on ties; for example, weights 5, 9,
            // 9 select the second entry.
            if (each.getDPHInfo().getDetectedWeight() > winner.getDPHInfo().getDetectedWeight()) {
                winner = each;
            }
        }
        return winner;
    }

    private DataProtocol getDetectedProtocolInstance(DetectedEntry winner, ProtocolInfo detectedProtocol) {

        // When there is no protocol info for the annotated class, the shared null handler is
        // returned instead of a new protocol.
        return (detectedProtocol == null ?
                NullDataProtocolHandler.INSTANCE :
                createAndConfigureDPH(winner, detectedProtocol));
    }

    private DataProtocol createAndConfigureDPH(DetectedEntry winner, ProtocolInfo detectedProtocol) {

        DataProtocol dp = detectedProtocol.createDataProtocol();
        DataProtocolConfiguration winningConfig = winner.getDetectedConfig();
        // Copying is skipped when either the entry has no detected config or the new protocol has
        // none, which leaves the protocol's own defaults in place.
        if (winningConfig != null && dp.getConfig() != null) {
            dp.getConfig().copyUnparsedValuesFrom(winningConfig, true);
        }
        return dp;
    }
}

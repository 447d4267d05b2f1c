package com.obvelor.lisa.remote.stats;

import java.io.Serializable;

public interface IStatsFrame extends Serializable {
    String toXML();
}

package com.ca.sv.transbundle.strategy.rrpair;

/**
 * Provides information about a RR pair stored content
 * 
 * The Info field identifies what type of ContentObject it is (Request,Response,Metadata etc).
 */
public class RRPairTransSourceInfo extends AbstractTransSourceInfo {

    private static final String TYPE = "rrpair";
    private static final String INFO_PREFIX = "RRPairTransSourceInfo:";
    private static final String RRPAIR_INPUT_TYPE_PREFIX = "RRPairInputType:";
    private String info;
    private RRPairInputType rrPairInputType;


    public RRPairTransSourceInfo(RRPairInputType rrPairInputType) {

        this.rrPairInputType = rrPairInputType;
        // Info is built once from the type, e.g. "RRPairTransSourceInfo:RRPairInputType:REQUEST".
        this.info = INFO_PREFIX + RRPAIR_INPUT_TYPE_PREFIX + this.rrPairInputType;
    }

    @Override
    public String getType() {
        return TYPE;

    }

    @Override
    public String getInfo() {
        return info;
    }


    @Override
    public void setInfo(String info) {
        /*
         * RRPairTransSourceInfo is not editable by anything other than the
         * constructor
         */
        throw new UnsupportedOperationException("RRPair content info is read only");

    }
}

/*
 * Numeric identifiers for the life-card tables. fromInt scans the constants and returns UNKNOWN
 * when no code matches.
 */
package com.yunos.cloudkit.lifecard.action;

public enum TableId {
    UNKNOWN(0), 
    LIFECARDINFO(1), 
    SERVICEINFO(2), 
    TEMPLATEINFO(3), 
    NOWDATAINFO(4),
    RULEINFO(5);
    
    private int type;
    
    private TableId(int type) {
        this.type = type;
    }
    
    public int getTypeValue() {
        return type;
    }
    
    public static TableId fromInt(int type) {
        for(TableId e : values()) {
            if(e.type == type)
                return e;
        }
        return UNKNOWN;
    }
}

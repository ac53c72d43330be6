/*
 * Maps each card action to a numeric code. fromInt turns a code back into its constant and returns
 * UNKOWN for any value that does not match.
 */
package com.yunos.cloudkit.lifecard.action;

public enum ActionType {
    UNKOWN(0), 
    SLIDEIN(1), 
    SLIDEOUT(2), 
    CROSSED(3), 
    SHOWED(4), 
    CLICKED(5), 
    SELFDEF(6);
    
    private int type;
    
    private ActionType(int type) {
        this.type = type;
    }
    
    public int getTypeValue() {
        return type;
    }
    
    public static ActionType fromInt(int type) {
        for(ActionType e : values()) {
            if(e.type == type)
                return e;
        }
        return UNKOWN;
    }
}

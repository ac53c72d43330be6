/*
 * Data categories, each carrying a numeric code and a name equal to the constant's own name.
 * fromInt and fromValue scan the constants in order and return UNKNOWN when nothing matches.
 */
package com.yunos.cloudkit.lifecard.now.data;

/**
 * 数据分类
 *
 */
public enum DataType {
    UNKNOWN(0, "UNKNOWN"),
    USER_CARD(1, "USER_CARD"),
    LINK_SERVICE(2, "LINK_SERVICE"),
    TIPS(3, "TIPS"),
    SERVICE_INTERFACE(4, "SERVICE_INTERFACE"),
    SCENE_DESC(5, "SCENE_DESC");

    private int dataType;
    private String value;

    private DataType(int dataType, String value) {
        this.dataType = dataType;
        this.value = value;
    }

    public int getDataType() {
        return dataType;
    }

    public String getValue() {
        return value;
    }

    public static DataType fromInt(int dataType) {
        for(DataType e : DataType.values()) {
            if(e.getDataType() == dataType) {
                return e;
            }
        }
        return UNKNOWN;
    }

    public static DataType fromValue(String value) {
        for(DataType e : DataType.values()) {
            // The value is compared with equals, so matching is case-sensitive. For example,
            // "tips" yields UNKNOWN, and a null argument also yields UNKNOWN.
            if(e.getValue().equals(value)) {
                return e;
            }
        }
        return UNKNOWN;
    }
}

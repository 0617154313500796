package com.ralrevik.base;

/**
 * Account roles. The order is stored as "work_mode_key" (MERCHANT = 3, CONSTRUCTION = 4), so it
 * must not change. Each role carries the position name the server sends.
 */
public enum AccountType {
    UNKNOWN(""),
    SUPER("超级管理员"),
    PATROL("巡查员"),
    MERCHANT("商户"),
    CONSTRUCTION("施工员");

    private final String positionName;

    AccountType(String positionName) {
        this.positionName = positionName;
    }

    public static AccountType getAccountType(String name) {
        for (AccountType type : values()) {
            if (type != UNKNOWN && type.positionName.equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}

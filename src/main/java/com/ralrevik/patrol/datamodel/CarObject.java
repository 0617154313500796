/*
 * Holds a car's plate number, style and membership flags, with integer constants for plate colors
 * and car styles.
 */
package com.ralrevik.patrol.datamodel;

public final class CarObject {

    public static final int PLATE_UNKNOWN = 0;
    public static final int PLATE_WHITE = 1;
    public static final int PLATE_YELLOW = 2;
    public static final int PLATE_GREEN = 3;
    public static final int PLATE_BLACK = 4;
    public static final int PLATE_BLUE = 5;

    public static final int CAR_SMALL = 1;
    public static final int CAR_LARGE = 2;
    public static final int CAR_EV = 3;
    public static final int CAR_PURPOSE = 4;
    public static final int CAR_SPECIAL = 5;

    String plateNumber;
    /**
     * Set only through setMark; neither constructor assigns it, so it starts at 0.
     */
    int mark;
    int style;
    boolean isBind;
    boolean isMonthlyMember;

    /**
     * Without a style argument, the car is treated as CAR_SPECIAL.
     */
    public CarObject(String plateNumber){

        this.plateNumber = plateNumber;
        style = CAR_SPECIAL;
    }

    /**
     * plateMark is stored as the style, not in mark.
     */
    public CarObject(String plateNumber, int plateMark){
        this.plateNumber = plateNumber;
        style = plateMark;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * ParkSpaceManager adds a taken car with a real plate to its non-VIP list when this is false.
     */
    public boolean isBind() {
        return isBind;
    }

    public void setMonthlyMember(boolean monthlyMember) {
        isMonthlyMember = monthlyMember;
    }

    public boolean isMonthlyMember() {
        return isMonthlyMember;
    }

    public void setBind(boolean bind) {
        isBind = bind;
    }
}

/*
 * A mutable holder for one park space's state. A new one is not taken, not in arrears, scores 0
 * and has no car, and each setter only stores its value.
 */
package com.ralrevik.patrol.datamodel;

public final class ParkingSpaceObject {

    boolean isTaken;
    /**
     * The car is not cleared when the space is marked free; the caller must reset it.
     */
    CarObject car;
    boolean isArrears;
    int score;

    public boolean isTaken() {
        return isTaken;
    }

    public void setTaken(boolean taken) {
        isTaken = taken;
    }

    /**
     * Set only for a taken space.
     */
    public CarObject getCar() {
        return car;
    }

    public void setCar(CarObject car) {
        this.car = car;
    }

    public boolean isArrears() {
        return isArrears;
    }

    public void setArrears(boolean arrears) {
        isArrears = arrears;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}

/*
 * Sorts parking spaces into category lists as they are added and builds a filtered view from a
 * mask of selected categories. Callers clear the lists and add each space. They then flip flags in
 * the array from getSelectedMask and call getTargetArray for the union of the flagged categories.
 * An empty selection falls back to every space. The TYPE_ constants serve both as mask indexes and
 * as keys for getArrayByType.
 */
package com.ralrevik.patrol.datamanager;

import com.ralrevik.patrol.datamodel.ParkingSpaceObject;

import java.util.ArrayList;
import java.util.List;

public final class ParkSpaceManager {

    public static final int TYPE_ALL = 0;
    public static final int TYPE_TAKEN = 1;
    public static final int TYPE_LEFT = 2;
    public static final int TYPE_ARREARS = 3;
    public static final int TYPE_NONPLATE = 4;
    public static final int TYPE_NON_VIP = 5;
    public static final int TYPE_CREATE_MANUAL = 6;
    public static final int TYPE_HIGH_SCORE = 7;
    public static final int TYPE_MIDDLE_SCORE = 8;
    public static final int TYPE_LOW_SCORE = 9;
    public static final int TYPE_BROKEN = 10;


    private List<ParkingSpaceObject> totalArray = new ArrayList<>();
    private List<ParkingSpaceObject> takenArray = new ArrayList<>();
    private List<ParkingSpaceObject> leftArray = new ArrayList<>();
    private List<ParkingSpaceObject> arrearsArray = new ArrayList<>();
    private List<ParkingSpaceObject> nonPlateArray = new ArrayList<>();
    private List<ParkingSpaceObject> nonVIPArray = new ArrayList<>();
    private List<ParkingSpaceObject> manualArray = new ArrayList<>();
    //车位评分
    private List<ParkingSpaceObject> highScoreArray = new ArrayList<>();
    private List<ParkingSpaceObject> middleScoreArray = new ArrayList<>();
    private List<ParkingSpaceObject> lowScoreArray = new ArrayList<>();
    //损坏车位
    private List<ParkingSpaceObject> brokenArray = new ArrayList<>();

    private List<ParkingSpaceObject> selectedArray = new ArrayList<>();
    /**
     * One slot per TYPE_ constant, 0 to 10; callers change entries in place through
     * getSelectedMask.
     */
    private boolean[] selectedMask = new boolean[11];

    ParkSpaceManager(){
        // Only TYPE_ALL starts selected, and getTargetArray ignores that flag, so the first result
        // is every space.
        selectedMask[TYPE_ALL] = true;
    }

    private static ParkSpaceManager mInstance;

    public static ParkSpaceManager getInstance(){

        if (mInstance == null){
            mInstance = new ParkSpaceManager();
        }
        return mInstance;
    }

    /**
     * A space goes into totalArray and then into either takenArray or leftArray. A taken space
     * whose plate equals "无牌" goes only to nonPlateArray. Other taken spaces may also join
     * arrearsArray and nonVIPArray, and each joins exactly one score list. A score of 100 is high,
     * 70 to 99 is middle and anything lower is low, so 85 goes to middle.
     */
    public void add(ParkingSpaceObject object){
        totalArray.add(object);
        if (object.isTaken()) {
            takenArray.add(object);
            if (object.getCar().getPlateNumber().equals("无牌")) {
                nonPlateArray.add(object);
            } else {
                if (object.isArrears()) {
                    arrearsArray.add(object);
                }

                if (!object.getCar().isBind()) {
                    nonVIPArray.add(object);
                }
                if(object.getScore() == 100) {
                    highScoreArray.add(object);
                } else if(object.getScore() >= 70) {
                    middleScoreArray.add(object);
                } else {
                    lowScoreArray.add(object);
                }
            }
        } else {
            leftArray.add(object);
        }
    }

    /**
     * selectedMask and selectedArray are left unchanged.
     */
    public void clearArray(){
        totalArray.clear();
        takenArray.clear();
        leftArray.clear();
        arrearsArray.clear();
        nonPlateArray.clear();
        nonVIPArray.clear();
        highScoreArray.clear();
        middleScoreArray.clear();
        lowScoreArray.clear();
        manualArray.clear();
        brokenArray.clear();
    }

    /**
     * Unknown type values fall back to the full list; the lists returned are the live internal
     * ones.
     */
    public List<ParkingSpaceObject> getArrayByType(int type){
        switch (type){
            case TYPE_ALL:
                return totalArray;

            case TYPE_ARREARS:
                return arrearsArray;

            case TYPE_LEFT:
                return leftArray;

            case TYPE_TAKEN:
                return takenArray;

            case TYPE_NONPLATE:
                return nonPlateArray;

            case TYPE_NON_VIP:
                return nonVIPArray;

            case TYPE_CREATE_MANUAL:
                return manualArray;
            case TYPE_HIGH_SCORE:
                return highScoreArray;
            case TYPE_MIDDLE_SCORE:
                return middleScoreArray;
            case TYPE_LOW_SCORE:
                return lowScoreArray;
            case TYPE_BROKEN:
                return brokenArray;

            default:
                return totalArray;
        }
    }

    public boolean[] getSelectedMask(){
        return selectedMask;
    }

    /**
     * type must be 0 to 10, or the array index throws.
     */
    public boolean isArraySelected(int type){
        return selectedMask[type];
    }

    /**
     * Starts at TYPE_TAKEN, so the TYPE_ALL flag never counts as a selection. Selected lists are
     * merged in type order, skipping spaces already present by equals. For example, with TAKEN and
     * ARREARS selected, every arrears space is already in takenArray, so the result equals
     * takenArray. The same list object is cleared and refilled on each call.
     */
    public List<ParkingSpaceObject> getTargetArray(){

        selectedArray.clear();

        boolean found = false;

        for (int i= TYPE_TAKEN; i<selectedMask.length; i++){

            if (selectedMask[i]){
                found = true;

                for (ParkingSpaceObject object : getArrayByType(i)){
                    if (!selectedArray.contains(object)){
                        selectedArray.add(object);
                    }
                }
            }
        }

        if (!found){

            selectedArray.addAll(totalArray);
        }

        return selectedArray;
    }

    /**
     * The mask belongs to the dropped instance, so the next getInstance starts with only TYPE_ALL
     * selected.
     */
    public void release(){
        clearArray();
        mInstance = null;
    }
}

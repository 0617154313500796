/*
 * A lazily created, process-wide single instance with no data of its own; release drops it, so the
 * next getInstance builds a fresh one.
 */
package com.ralrevik.merchant.datamanager;

public final class ParkingDataManager {

    ParkingDataManager(){
    }

    private static volatile ParkingDataManager mInstance;
    /**
     * The volatile field with a second check inside the lock means concurrent first calls create
     * one instance.
     */
    public static ParkingDataManager getInstance(){
        if (mInstance == null){
            synchronized (ParkingDataManager.class){
                if (mInstance == null)
                    mInstance = new ParkingDataManager();
            }
        }
        return mInstance;
    }

    public void release(){
        mInstance = null;
    }
}

/*
 * A lazily created, process-wide single instance with no data of its own; release drops it, so the
 * next getInstance builds a fresh one.
 */
package com.ralrevik.patrol.datamanager;

public final class ArrearsDataManager {

    ArrearsDataManager(){
    }

    private static volatile ArrearsDataManager mInstance;
    /**
     * The volatile field with a second check inside the lock means concurrent first calls create
     * one instance.
     */
    public static ArrearsDataManager getInstance(){
        if (mInstance == null){
            synchronized (ArrearsDataManager.class){
                if (mInstance == null)
                    mInstance = new ArrearsDataManager();
            }
        }
        return mInstance;
    }

    public void release(){
        mInstance = null;
    }
}

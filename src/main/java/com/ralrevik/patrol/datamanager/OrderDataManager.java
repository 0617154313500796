/*
 * A lazily created, process-wide single instance with no data of its own; release drops it, so the
 * next getInstance builds a fresh one.
 */
package com.ralrevik.patrol.datamanager;

public final class OrderDataManager {

    OrderDataManager(){
    }

    private static volatile OrderDataManager mInstance;
    /**
     * The volatile field with a second check inside the lock means concurrent first calls create
     * one instance.
     */
    public static OrderDataManager getInstance(){
        if (mInstance == null){
            synchronized (OrderDataManager.class){
                if (mInstance == null)
                    mInstance = new OrderDataManager();
            }
        }
        return mInstance;
    }

    public void release(){
        mInstance = null;
    }
}

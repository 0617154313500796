/*
 * A lazily created, process-wide single instance with no data of its own; release drops it, so the
 * next getInstance builds a fresh one.
 */
package com.ralrevik.patrol.datamanager;

public final class OrderWarningManager {

    OrderWarningManager(){
    }

    private static volatile OrderWarningManager mInstance;
    /**
     * The volatile field with a second check inside the lock means concurrent first calls create
     * one instance.
     */
    public static OrderWarningManager getInstance(){
        if (mInstance == null){
            synchronized (OrderWarningManager.class){
                if (mInstance == null)
                    mInstance = new OrderWarningManager();
            }
        }
        return mInstance;
    }

    public void release(){
        mInstance = null;
    }
}

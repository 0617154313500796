/*
 * A lazily created, process-wide single instance with no data of its own; release drops it, so the
 * next getInstance builds a fresh one.
 */
package com.ralrevik.patrol.datamanager;

public final class DeviceWarningManager {

    DeviceWarningManager(){
    }

    private static volatile DeviceWarningManager mInstance;
    /**
     * The volatile field with a second check inside the lock means concurrent first calls create
     * one instance.
     */
    public static DeviceWarningManager getInstance(){
        if (mInstance == null){
            synchronized (DeviceWarningManager.class){
                if (mInstance == null)
                    mInstance = new DeviceWarningManager();
            }
        }
        return mInstance;
    }

    public void release(){
        mInstance = null;
    }
}

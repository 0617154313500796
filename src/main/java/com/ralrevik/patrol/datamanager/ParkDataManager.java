package com.ralrevik.patrol.datamanager;

public final class ParkDataManager {

    ParkDataManager(){
    }

    private static volatile ParkDataManager mInstance;
    public static ParkDataManager getInstance(){
        if (mInstance == null){
            synchronized (ParkDataManager.class){
                if (mInstance == null)
                    mInstance = new ParkDataManager();
            }
        }
        return mInstance;
    }

    /**
     * Also drops the park space filter lists, the cache this manager's data fills.
     */
    public void release(){
        ParkSpaceManager.getInstance().release();
        mInstance = null;
    }
}

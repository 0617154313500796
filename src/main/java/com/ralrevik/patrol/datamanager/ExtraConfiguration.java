/*
 * Holds the car-type and plate-color choice lists in one lazily created instance for the whole
 * process. Each entry in these lists is a map with a display name and a string ID. The constructor
 * fills both lists once. release empties them and drops the instance, so the next getInstance call
 * builds fresh lists.
 */
package com.ralrevik.patrol.datamanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExtraConfiguration {

    /**
     * Order matters here: index i gets ID i+2, so the first color is "2" and the last is "5".
     */
    private static final String PLATE_COLORS[] = {"黄色", "绿色", "黑色", "蓝色"};
    /**
     * Index i gets ID i+1, giving IDs "1" to "3".
     */
    private static final String CAR_TYPES[] = {"小型汽车", "中型汽车","大型汽车"};

    private List<Map<String, Object>> carTypeArray = new ArrayList<>();
    private List<Map<String, Object>> carColorArray = new ArrayList<>();

    ExtraConfiguration(){
        initialColorArray();
        initialTypeArray();
    }

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile ExtraConfiguration mInstance;
    public static ExtraConfiguration getInstance(){
        if (mInstance == null){
            synchronized (ExtraConfiguration.class){
                if (mInstance == null)
                    mInstance = new ExtraConfiguration();
            }
        }
        return mInstance;
    }

    public List<Map<String, Object>> getCarTypeArray() {
        return carTypeArray;
    }

    public List<Map<String, Object>> getCarColorArray() {
        return carColorArray;
    }

    /**
     * Callers still holding the returned lists see them empty afterwards.
     */
    public void release(){
        carColorArray.clear();
        carTypeArray.clear();
        mInstance = null;
    }

    public void initialTypeArray(){
        carTypeArray.clear();
        for (int i=0; i<CAR_TYPES.length; i++){
            Map<String, Object> maps = new HashMap<>();
            maps.put("carType", CAR_TYPES[i]);
            maps.put("ID", String.valueOf(i+1));
            carTypeArray.add(maps);
        }
    }

    public void initialColorArray(){
        carColorArray.clear();
        for (int i=0; i<PLATE_COLORS.length; i++){
            Map<String, Object> maps = new HashMap<>();
            maps.put("colorName", PLATE_COLORS[i]);
            maps.put("ID", String.valueOf(i+2));
            carColorArray.add(maps);
        }
    }
}

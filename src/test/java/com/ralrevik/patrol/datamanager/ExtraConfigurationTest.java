/*
 * Checks the fixed plate colour and car type lists ExtraConfiguration gives for spinners, in
 * spinner order, each with the ID the server takes.
 */
package com.ralrevik.patrol.datamanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Plate colours and car types in spinner order, with the IDs the server takes. */
public class ExtraConfigurationTest {

    /**
     * Joins each entry as name:ID, for example "黄色:2"; an absent key shows as "null".
     */
    private static String ids(List<Map<String, Object>> items, String key) {
        return items.stream().map(m -> m.get(key) + ":" + m.get("ID")).collect(Collectors.joining(" "));
    }

    @Test
    public void coloursAndTypesCarServerIds() {
        ExtraConfiguration config = ExtraConfiguration.getInstance();
        assertEquals("黄色:2 绿色:3 黑色:4 蓝色:5", ids(config.getCarColorArray(), "colorName"));
        assertEquals("小型汽车:1 中型汽车:2 大型汽车:3", ids(config.getCarTypeArray(), "carType"));
    }
}

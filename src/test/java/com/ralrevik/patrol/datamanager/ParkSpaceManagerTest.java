/*
 * Adds ParkingSpaceObjects to the shared ParkSpaceManager and checks the list each filter type
 * gives and the merged target list for the selection mask. getInstance returns one manager for all
 * tests, so tearDown releases it to drop the spaces added.
 */
package com.ralrevik.patrol.datamanager;

import static com.ralrevik.patrol.datamanager.ParkSpaceManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.ralrevik.patrol.datamodel.CarObject;
import com.ralrevik.patrol.datamodel.ParkingSpaceObject;

import org.junit.After;
import org.junit.Test;

/** Park spaces sorted into filter categories and score bands, and the merged selection. */
public class ParkSpaceManagerTest {
    private final ParkSpaceManager manager = ParkSpaceManager.getInstance();

    /**
     * A null plate makes the space free (taken false); a car object is still attached.
     */
    private ParkingSpaceObject add(String plate, boolean arrears, boolean bound, int score) {
        ParkingSpaceObject space = new ParkingSpaceObject();
        CarObject car = new CarObject(plate);
        car.setBind(bound);
        space.setCar(car);
        space.setTaken(plate != null);
        space.setArrears(arrears);
        space.setScore(score);
        manager.add(space);
        return space;
    }

    @After
    public void tearDown() {
        manager.release();
    }

    @Test
    public void spacesGoToTheirCategoriesAndScoreBands() {
        ParkingSpaceObject free = add(null, false, false, 0);
        // The "无牌" space is in arrears yet appears only under taken and non-plate, not under
        // arrears, non-VIP or any score band.
        ParkingSpaceObject none = add("无牌", true, false, 50);
        ParkingSpaceObject a = add("粤B1", true, true, 100);
        // Scores 100, 70 and 69 fall in the high, middle and low bands, so the middle band starts
        // somewhere above 69 and at or below 70.
        ParkingSpaceObject b = add("粤B2", false, false, 70);
        ParkingSpaceObject c = add("粤B3", false, true, 69);
        assertEquals(asList(free), manager.getArrayByType(TYPE_LEFT));
        assertEquals(asList(none, a, b, c), manager.getArrayByType(TYPE_TAKEN));
        assertEquals(asList(none), manager.getArrayByType(TYPE_NONPLATE));
        assertEquals(asList(a), manager.getArrayByType(TYPE_ARREARS));
        assertEquals(asList(b), manager.getArrayByType(TYPE_NON_VIP));
        assertEquals(asList(a), manager.getArrayByType(TYPE_HIGH_SCORE));
        assertEquals(asList(b), manager.getArrayByType(TYPE_MIDDLE_SCORE));
        assertEquals(asList(c), manager.getArrayByType(TYPE_LOW_SCORE));
    }

    @Test
    public void selectionMergesCategoriesOnceOrGivesAll() {
        ParkingSpaceObject free = add(null, false, false, 0);
        ParkingSpaceObject a = add("粤B1", true, true, 100);
        ParkingSpaceObject b = add("粤B2", false, false, 80);
        // With no category selected the target list holds every space in the order added.
        assertEquals(asList(free, a, b), manager.getTargetArray());
        boolean[] mask = manager.getSelectedMask();
        // Writing to the returned mask changes the next result, and space a, which is both in
        // arrears and high-score, appears once.
        mask[TYPE_ARREARS] = mask[TYPE_NON_VIP] = mask[TYPE_HIGH_SCORE] = true;
        assertEquals(asList(a, b), manager.getTargetArray());
    }
}

/*
 * Feeds a run of values to DistractedUtill.add and checks which calls report a drop: true once
 * when a value falls more than thirty below the current peak, again only after the values rise.
 */
package com.elririo.bluetoothconnect.utill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DistractedUtillTest {

    @Test
    public void aDropOfMoreThanThirtyFromThePeakIsReportedOnceUntilTheValuesRise() {
        DistractedUtill distracted = new DistractedUtill();
        List<Boolean> reported = new ArrayList<>();
        for (int value : new int[]{50, 80, 50, 45, 40, 60, 20}) {
            reported.add(distracted.add(value));
        }
        // 80 to 50 is only 30; 45 is 35 below the peak; 40 is the same drop; 60 rises; 20 is 40 below 60
        assertEquals(Arrays.asList(false, false, false, true, false, false, true), reported);
    }
}

/*
 * Taps each of the three letter views of NumberCheckActivity and expects a toast with the matching
 * letter. Views and texts are paired by index, so the two arrays must keep the same order and
 * length.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;

import com.cydaren.myActivity.NumberCheckActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NumberCheckActivityTest extends AppTest {
    @Test
    public void eachLetterShowsItsToast() {
        NumberCheckActivity activity = Robolectric.buildActivity(NumberCheckActivity.class).setup().get();
        int[] letters = {R.id.numberA, R.id.numberB, R.id.numberC};
        String[] toasts = {"A", "B", "C"};
        for (int i = 0; i < letters.length; i++) {
            activity.findViewById(letters[i]).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }
}

/*
 * Checks the launcher's routing. The test clicks each button, takes the intent the shadow
 * recorded, and asserts its target class. It then builds and sets up that activity from the same
 * intent, so a crash while either screen starts also fails the test.
 */
package ua.meldato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** S1: the launcher's two buttons open the drill and the results. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsOpenDrillAndResults() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        main.findViewById(R.id.buttonStart).performClick();
        // getNextStartedActivity consumes the recorded intent, so the later call reads the second
        // button's intent rather than this one.
        Intent drill = shadowOf(main).getNextStartedActivity();
        assertEquals(Test2Activity.class.getName(), drill.getComponent().getClassName());
        // The built drill is discarded; the only check is that its setup completes.
        Robolectric.buildActivity(Test2Activity.class, drill).setup();

        main.findViewById(R.id.buttonResults).performClick();
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(LastActivity.class.getName(), results.getComponent().getClassName());
        Robolectric.buildActivity(LastActivity.class, results).setup();
    }
}

/*
 * Robolectric tests for the results screen. Each test first writes three times into the preference
 * files time1 to time3 as min and sec. It then opens LastActivity with the intent produced by
 * MainActivity's results button. The tests check the per-table lines, the star rating, the grade
 * text, the total and the best line, the best stored in file best1, and the two buttons.
 */
package ua.meldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LastActivityTest {

    @Test
    public void r1_showsTimesStarsTotalAndStoresNewBest() {
        // The times 40 + 50 + 70 come to 160 s, so the total shows as 2:40. Their mean of about 53
        // s falls in the two-star band checked in starBandsAtTheirEdges.
        LastActivity a = start(40, 50, 70);
        assertEquals("Время работы с 1-ой таблицей:  0:40", text(a, R.id.textView1));
        assertEquals("Время работы с 2-ой таблицей:  0:50", text(a, R.id.textView2));
        assertEquals("Время работы с 3-ей таблицей:  1:10", text(a, R.id.textView3));
        assertEquals(2f, a.<RatingBar>findViewById(R.id.ratingBar1).getRating(), 0f);
        assertEquals("Плохо", text(a, R.id.textView4));
        assertEquals("Общее время:  2:40", text(a, R.id.textView5));
        assertEquals("Лучший результат:  2:40", text(a, R.id.textView6));
        // best1 starts out empty in this test, so the new total of 2 min 40 sec is expected to be
        // saved as the best.
        assertEquals(2, prefs("best1").getInt("min", 0));
        assertEquals(40, prefs("best1").getInt("sec", 0));
    }

    @Test
    public void r2_menuButtonOpensMainAndCloses() {
        LastActivity a = start(40, 50, 70);
        a.findViewById(R.id.button23_1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The menu button is expected to start MainActivity and finish this screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void r3_rateButtonOpensStorePage() {
        LastActivity a = start(40, 50, 70);
        a.findViewById(R.id.button23_2).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The rate button is expected to fire ACTION_VIEW with a market details URI for the app's
        // package.
        assertEquals("market://details?id=ua.meldato", intent.getDataString());

        // With no store app the tap leaves the screen open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves the intent. The screen must survive that and stay open.
        a.findViewById(R.id.button23_2).performClick();
        assertFalse(a.isFinishing());
    }

    @Test
    public void starBandsAtTheirEdges() {
        // Each pair straddles a band edge. Because all three times are equal, the mean equals each
        // value, so the expected bands are up to 30 s for 5 stars, 31–35 for 4, 36–45 for 3, 46–55
        // for 2 and above 55 for 1.
        int[] mean = {30, 31, 35, 36, 45, 46, 55, 56};
        int[] stars = {5, 4, 4, 3, 3, 2, 2, 1};
        for (int i = 0; i < mean.length; i++) {
            LastActivity a = start(mean[i], mean[i], mean[i]);
            assertEquals(mean[i] + " s", stars[i], a.<RatingBar>findViewById(R.id.ratingBar1).getRating(), 0f);
        }
    }

    @Test
    public void bestKeptOnATieAndStoredBestShownWhenLower() {
        // The stored 1 min 100 sec is also 160 s, a tie with the new 2:40. The best line shows the
        // normalized 2:40, but sec staying 100 proves a tie does not rewrite the stored values.
        prefs("best1").edit().putInt("min", 1).putInt("sec", 100).commit();
        LastActivity a = start(40, 50, 70);
        assertEquals("Лучший результат:  2:40", text(a, R.id.textView6));
        assertEquals(100, prefs("best1").getInt("sec", 0));

        // 2 min 5 sec is 125 s, below the new 160 s, so the stored best is shown instead of the
        // new total.
        prefs("best1").edit().putInt("min", 2).putInt("sec", 5).commit();
        a = start(40, 50, 70);
        assertEquals("Лучший результат:  2:05", text(a, R.id.textView6));
    }

    /** Stores the three table times, then opens the results from MainActivity's second button. */
    private static LastActivity start(int... seconds) {
        for (int i = 0; i < 3; i++) {
            // Splits each value into whole minutes and leftover seconds, for example 70 becomes
            // min 1 and sec 10. At least three values must be passed.
            prefs("time" + (i + 1)).edit().putInt("min", seconds[i] / 60).putInt("sec", seconds[i] % 60).commit();
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.buttonResults).performClick();
        // The activity is built from the intent the button actually produced. setup() takes it
        // through create, start and resume.
        return Robolectric.buildActivity(LastActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String text(LastActivity a, int id) {
        return a.<TextView>findViewById(id).getText().toString();
    }
}

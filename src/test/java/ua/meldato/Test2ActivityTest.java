/*
 * Robolectric tests for the number-search drill. The drill has 49 cards: black 1–25 and red 1–24.
 * Level 1 asks for black in ascending order, level 2 for red in descending order, and level 3
 * alternates between the two. Each level opens with an intro dialog and ends with a result dialog
 * showing the time and a grade. The best three-level total is kept in preference file time under
 * minOb2 and secOb2. Helpers drive the real touch path, move the main looper's simulated clock,
 * and press buttons on the latest dialog.
 */
package ua.meldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Test2ActivityTest {
    /**
     * Seven table rows of seven cards each. cards() reads them row by row, index i / 7 giving the
     * row and i % 7 the column.
     */
    private static final int[] ROWS = {R.id.tableRowNew1, R.id.tableRowNew2, R.id.tableRowNew3,
            R.id.tableRowNew4, R.id.tableRowNew5, R.id.tableRowNew6, R.id.tableRowNew7};

    // ---- D1 to D9 ----

    @Test
    public void d1_introFillsGridAndNegativeCloses() {
        Test2Activity a = start().get();
        assertEquals(a.getString(R.string.textLevel1), dialog().getContentView().getText().toString());
        // The cards stay disabled until the intro is accepted.
        assertFalse(cards(a)[0].isEnabled());
        press(DialogAction.POSITIVE);
        Set<String> seen = new HashSet<>();
        for (CardView c : cards(a)) {
            assertTrue(c.isEnabled());
            // add returns false on a repeated colour:number pair, so all 49 cards are distinct.
            // Together with the two loops below they must be exactly black 1–25 and red 1–24.
            assertTrue(seen.add(colour(a, c) + ":" + text(c)));
        }
        for (int n = 1; n <= 25; n++) assertTrue(seen.contains(Color.BLACK + ":" + n));
        for (int n = 1; n <= 24; n++) assertTrue(seen.contains(Color.RED + ":" + n));

        Test2Activity b = start().get();
        press(DialogAction.NEGATIVE);
        assertTrue(b.isFinishing());
    }

    @Test
    public void d2_rightCardTurnsGreenWrongCardTakesRed2() {
        Test2Activity a = start().get();
        press(DialogAction.POSITIVE);
        CardView wrong = card(a, 1, Color.RED);
        touch(wrong, MotionEvent.ACTION_DOWN);
        // On level 1 the target is black 1, so a red 1 shows red2 only while held. The target
        // stays at 1 and the card returns to white on release.
        assertEquals(a.getResources().getColor(R.color.red2), background(wrong));
        assertEquals(1, a.number);
        touch(wrong, MotionEvent.ACTION_UP);
        assertEquals(Color.WHITE, background(wrong));

        CardView right = card(a, 1, Color.BLACK);
        touch(right, MotionEvent.ACTION_DOWN);
        assertEquals(Color.GREEN, background(right));
        // vibrated() reports the last vibration length; a correct tap is expected to vibrate for
        // 200 ms.
        assertEquals(200, vibrated(a));
        assertEquals(2, a.number);
        touch(right, MotionEvent.ACTION_UP);
        assertEquals(Color.WHITE, background(right));
    }

    @Test
    public void d3_orderOnEachLevelAndWrongTapsDoNotAdvance() {
        Test2Activity a = start().get();
        for (int level = 1; level <= 3; level++) {
            press(DialogAction.POSITIVE);
            int[][] order = order(level);
            for (int i = 0; i < order.length; i++) {
                int n = order[i][0], c = order[i][1];
                int other = c == Color.BLACK ? Color.RED : Color.BLACK;
                // Each step first taps the same number in the other colour, skipped at 25 because
                // only black has a 25. It then taps the previous number in the target colour,
                // using 2 when n is 1 since there is no card 0. Neither tap may move the target
                // past n or open the result dialog.
                if (n <= 24) tap(card(a, n, other));
                tap(card(a, n == 1 ? 2 : n - 1, c));
                assertEquals(n, a.number);
                assertFalse(dialog().isShowing());
                tap(card(a, n, c));
            }
            // Only the final correct tap of a level opens the result dialog.
            assertTrue(dialog().isShowing());
            press(DialogAction.POSITIVE);
        }
        // Accepting the level 3 result closes the drill.
        assertTrue(a.isFinishing());
    }

    @Test
    public void d4_levelEndShowsTimeThenNextIntroOrCloses() {
        Test2Activity a = start().get();
        play(a, 1, 50);
        MaterialDialog result = dialog();
        assertEquals(a.getString(R.string.very_good), result.getTitleView().getText().toString());
        // 50 s is shown as 0:50 and falls in the very_good band, at most 55 s.
        assertEquals(a.getString(R.string.dialog_message) + " 0:50", result.getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        assertEquals(a.getString(R.string.textLevel2), dialog().getContentView().getText().toString());
        for (CardView c : cards(a)) {
            // After the result is accepted, the cards are blank and disabled until the next intro
            // is accepted.
            assertEquals("", text(c));
            assertFalse(c.isEnabled());
        }

        Test2Activity b = start().get();
        play(b, 1, 10);
        press(DialogAction.NEGATIVE);
        assertTrue(b.isFinishing());
    }

    @Test
    public void d5_colourSwitchAndTapsInBothModes() {
        Test2Activity a = start().get();
        press(DialogAction.POSITIVE);
        a.<SwitchCompat>findViewById(R.id.switch1).setChecked(true);
        for (CardView c : cards(a)) {
            assertEquals(Color.WHITE, ((TextView) c.getChildAt(0)).getCurrentTextColor());
            // With switch1 on, the number's colour moves from the text to the card background, and
            // the text turns white.
            assertTrue(background(c) == Color.BLACK || background(c) == Color.RED);
        }
        CardView black1 = card(a, 1, Color.BLACK);
        tap(card(a, 1, Color.RED));
        assertEquals(1, a.number);
        tap(black1);
        assertEquals(2, a.number);
        // In dark mode the card keeps its own colour after a correct tap instead of turning white.
        assertEquals(Color.BLACK, background(black1));

        a.<SwitchCompat>findViewById(R.id.switch1).setChecked(false);
        // Turning switch1 off restores a white card with the number's colour on its text.
        assertEquals(Color.WHITE, background(black1));
        assertEquals(Color.BLACK, ((TextView) black1.getChildAt(0)).getCurrentTextColor());
        tap(card(a, 2, Color.RED));
        tap(card(a, 2, Color.BLACK));
        assertEquals(3, a.number);
    }

    @Test
    public void d6_hintSwitchFollowsTarget() {
        Test2Activity a = start().get();
        press(DialogAction.POSITIVE);
        TextView hint = a.findViewById(R.id.textViewHelp);
        assertEquals(View.GONE, hint.getVisibility());
        a.<SwitchCompat>findViewById(R.id.switch2).setChecked(true);
        assertEquals(View.VISIBLE, hint.getVisibility());
        String black = a.getString(R.string.black);
        // The hint is expected to read searchHelp, then the target number, then the colour name,
        // and to follow the target after each correct tap.
        assertEquals(a.getString(R.string.searchHelp) + " 1 " + black, hint.getText().toString());
        tap(card(a, 1, Color.BLACK));
        assertEquals(a.getString(R.string.searchHelp) + " 2 " + black, hint.getText().toString());
        a.<SwitchCompat>findViewById(R.id.switch2).setChecked(false);
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void d7_vibrationSwitchOffMeansNoVibration() {
        Test2Activity a = start().get();
        assertTrue(a.<SwitchCompat>findViewById(R.id.switch3).isChecked());
        press(DialogAction.POSITIVE);
        a.<SwitchCompat>findViewById(R.id.switch3).setChecked(false);
        tap(card(a, 1, Color.BLACK));
        assertEquals(2, a.number);
        // A length of 0 means the vibrator was never called while switch3 was off.
        assertEquals(0, vibrated(a));
        a.<SwitchCompat>findViewById(R.id.switch3).setChecked(true);
        tap(card(a, 2, Color.BLACK));
        assertEquals(200, vibrated(a));
    }

    @Test
    public void d8_helpButtonAndHintLineShowLevelHelp() {
        Test2Activity a = start().get();
        press(DialogAction.POSITIVE);
        a.findViewById(R.id.buttonHelp).performClick();
        // The help dialog follows the current level: textHelper1 on level 1, and textHelper2 on
        // level 2, where tapping the hint line also opens it.
        assertEquals(a.getString(R.string.textHelper1), dialog().getContentView().getText().toString());
        play(a, 1, 5);
        press(DialogAction.POSITIVE);
        a.findViewById(R.id.textViewHelp).performClick();
        assertEquals(a.getString(R.string.textHelper2), dialog().getContentView().getText().toString());
    }

    @Test
    public void d9_timerDoesNotCountWhilePaused() {
        ActivityController<Test2Activity> controller = start();
        press(DialogAction.POSITIVE);
        // 10 s run before the pause, 20 s pass while paused, and 10 s run after resume. Only 10 +
        // 10 = 20 s should count, so the result shows 0:20.
        idle(10);
        controller.pause();
        idle(20);
        controller.resume();
        play(controller.get(), 1, 10);
        assertEquals(controller.get().getString(R.string.dialog_message) + " 0:20",
                dialog().getContentView().getText().toString());

        // Leaving mid-level stops the ticking.
        controller = start();
        press(DialogAction.POSITIVE);
        controller.pause().stop().destroy();
        idle(5);
        // getNextScheduledTaskTime returns Duration.ZERO when the main looper has nothing queued,
        // so no timer tick survives the destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    // ---- rules ----

    @Test
    public void gradeBandsAtTheirEdges() {
        // Each pair straddles a grade edge: at most 55 s is very_good, 56–65 good, 66–90 not_bad,
        // 91–150 bad, and above 150 very_bad.
        int[] seconds = {55, 56, 65, 66, 90, 91, 150, 151};
        int[] grades = {R.string.very_good, R.string.good, R.string.good, R.string.not_bad,
                R.string.not_bad, R.string.bad, R.string.bad, R.string.very_bad};
        for (int i = 0; i < seconds.length; i++) {
            Test2Activity a = start().get();
            play(a, 1, seconds[i]);
            assertEquals(seconds[i] + " s", a.getString(grades[i]), dialog().getTitleView().getText().toString());
        }
    }

    @Test
    public void levelThreeTotalCarriesEveryMinuteAndIsKeptAsBest() {
        Test2Activity a = playAll();
        String text = dialog().getContentView().getText().toString();
        // 50 + 45 + 40 = 135 s, which carries into 2:15. Since no best was stored before, that
        // total also becomes the best line.
        assertTrue(text, text.contains(a.getString(R.string.dialog_message) + " 0:50\n"
                + a.getString(R.string.dialog_message2) + " 0:45\n"
                + a.getString(R.string.dialog_message3) + " 0:40\n"
                + a.getString(R.string.total_time) + " 2:15\n"
                + a.getString(R.string.best_time) + " 2:15"));
        assertEquals(a.getString(R.string.very_good), dialog().getTitleView().getText().toString());
        press(DialogAction.POSITIVE);
        assertTrue(a.isFinishing());
        // Checked after the result is accepted, and read back below by a fresh launch into the
        // minOb2 and secOb2 fields.
        assertEquals(2, prefs().getInt("minOb2", 0));
        assertEquals(15, prefs().getInt("secOb2", 0));

        Test2Activity next = start().get();
        assertEquals(2, next.minOb2);
        assertEquals(15, next.secOb2);
    }

    @Test
    public void bestKeptOnATieAndWhenTheNewTotalIsHigher() {
        // 1 min 75 sec is 135 s, a tie with the new 2:15. The line shows the normalized 2:15 while
        // the stored values stay untouched.
        prefs().edit().putInt("minOb2", 1).putInt("secOb2", 75).commit();
        Test2Activity a = playAll();
        assertTrue(dialog().getContentView().getText().toString().endsWith(a.getString(R.string.best_time) + " 2:15"));
        assertEquals(1, prefs().getInt("minOb2", 0));
        assertEquals(75, prefs().getInt("secOb2", 0));

        // 2:00 is 120 s, lower than 135, so it stays the best. The default of -1 makes sure secOb2
        // still exists and is 0.
        prefs().edit().putInt("minOb2", 2).putInt("secOb2", 0).commit();
        playAll();
        assertTrue(dialog().getContentView().getText().toString().endsWith(a.getString(R.string.best_time) + " 2:00"));
        assertEquals(0, prefs().getInt("secOb2", -1));
    }

    // ---- helpers ----

    /** Opens the drill the way a user does: from MainActivity's first button. */
    private static ActivityController<Test2Activity> start() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.buttonStart).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Test2Activity.class, intent).setup();
    }

    /** Levels 1 to 3 taking 0:50, 0:45 and 0:40; leaves the level-3 result dialog open. */
    private static Test2Activity playAll() {
        Test2Activity a = start().get();
        play(a, 1, 50);
        press(DialogAction.POSITIVE);
        play(a, 2, 45);
        press(DialogAction.POSITIVE);
        play(a, 3, 40);
        return a;
    }

    /** Accepts the intro if it is still open, then taps the whole level with the clock moved on. */
    private static void play(Test2Activity a, int level, int seconds) {
        // A disabled first card means the intro dialog is still open, so it is accepted first.
        if (!cards(a)[0].isEnabled()) press(DialogAction.POSITIVE);
        int[][] order = order(level);
        for (int[] step : order) {
            // The clock moves only before the last tap; every earlier tap takes no simulated time,
            // so the level time equals seconds. The step is matched by array identity.
            if (step == order[order.length - 1]) idle(seconds);
            tap(card(a, step[0], step[1]));
        }
    }

    private static int[][] order(int level) {
        // 25 steps for level 1, 24 for level 2 and 49 for level 3.
        int[][] order = new int[level == 2 ? 24 : level == 1 ? 25 : 49][];
        for (int i = 0; i < order.length; i++) {
            if (level == 1) order[i] = new int[]{i + 1, Color.BLACK};
            if (level == 2) order[i] = new int[]{24 - i, Color.RED};
            // Even steps give black i / 2 + 1 and odd steps give red 24 - i / 2. For example, i =
            // 0 is black 1, i = 1 is red 24, i = 2 is black 2 and i = 48 is black 25.
            if (level == 3) order[i] = i % 2 == 0 ? new int[]{i / 2 + 1, Color.BLACK} : new int[]{24 - i / 2, Color.RED};
        }
        return order;
    }

    private static MaterialDialog dialog() {
        // The most recently shown dialog, cast on the assumption that the drill only shows
        // MaterialDialogs.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        // Runs the tasks the click posted to the main looper so the dialog's effects are applied
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long vibrated(Test2Activity a) {
        return shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static void idle(int seconds) {
        // Advances the simulated clock and runs every main-looper task that falls due, including
        // timer ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("time", Context.MODE_PRIVATE);
    }

    private static CardView[] cards(Test2Activity a) {
        CardView[] cards = new CardView[49];
        for (int i = 0; i < 49; i++) cards[i] = (CardView) a.<TableRow>findViewById(ROWS[i / 7]).getChildAt(i % 7);
        return cards;
    }

    private static CardView card(Test2Activity a, int n, int colour) {
        // A card matches only if its text and its current colour both match. A missing card, such
        // as red 25, fails the test.
        for (CardView c : cards(a)) if (text(c).equals("" + n) && colour(a, c) == colour) return c;
        throw new AssertionError("no card " + n);
    }

    /** The number's colour: its text on white cards, its card when switch1 turns the cards dark. */
    private static int colour(Test2Activity a, CardView c) {
        boolean dark = a.<SwitchCompat>findViewById(R.id.switch1).isChecked();
        // On white cards the colour is read from the text; in dark mode it is read from the card
        // background.
        return dark ? background(c) : ((TextView) c.getChildAt(0)).getCurrentTextColor();
    }

    private static int background(CardView c) {
        return c.getCardBackgroundColor().getDefaultColor();
    }

    private static String text(CardView c) {
        return ((TextView) c.getChildAt(0)).getText().toString();
    }

    private static void touch(CardView c, int action) {
        // The event has zero times, position and meta state. It goes through the card's touch
        // handling, not performClick.
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void tap(CardView c) {
        // A press and a release, so the tests can see both the held and the released card states.
        touch(c, MotionEvent.ACTION_DOWN);
        touch(c, MotionEvent.ACTION_UP);
    }
}

/*
 * Runs a three-level number search on a 7x7 grid of 49 cards that hold black 1 to 25 and red 1 to
 * 24 at random cells. Level 1 asks for black numbers in ascending order, level 2 for red numbers
 * from 24 down, and level 3 alternates black ascending with red descending. An intro dialog starts
 * a one-second timer and startGame fills the grid. onTouch checks each tap against the expected
 * number and colour, and getOrder advances that target. A finished level stops the timer and shows
 * its time and rating; after level 3 the best three-level total is kept in SharedPreferences.
 */
package ua.meldato;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own listener for card touches, for clicks on the help button and help text, and for
 * the three settings switches.
 */
public class Test2Activity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Seven rows of the grid; card i goes into row i / 7, so cards 0..6 fill the first row.
     */
    private TableRow[] tableRow = new TableRow[7];
    private CardView[] cardView = new CardView[49];
    private TextView[] textView = new TextView[49];
    /**
     * Current level, 1 to 3; the end-of-level dialog increments it, and a value of 4 closes the
     * activity.
     */
    public int LEVEL = 1;
    private MaterialDialog.Builder materialDialog;
    private MaterialDialog.Builder mDialog;
    private MaterialDialog mat, mat2;
    /**
     * Receives the grid index of each black number that startGame places.
     */
    private List<Integer> list;
    private TextView textViewHelp;
    private Button buttonHelp;
    /**
     * tableColor true means white cards with coloured digits, false means cards filled with the
     * number's colour and white digits; running decides whether the timer counts.
     */
    private boolean tableColor = true, running;
    /**
     * lastColor keeps the colour read at ACTION_DOWN so ACTION_UP can restore a coloured card;
     * seconds is the elapsed time of the current level.
     */
    private int lastColor, seconds;
    private boolean checkVibration = true;
    private SwitchCompat switchColor, switchHelp, switchVibration;
    private Vibrator vibrate;
    private static final String TAG = "myLogs";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public int textTableSize = 21;
    /**
     * number is the next value the player must tap and iColor its colour; mColor is the matching
     * colour word shown in the help line.
     */
    public int number;
    private int iColor;
    String black, red, mColor;
    /**
     * firstNumbers holds black 1..25 and secondNumbers red 1..24, each in random order; cells[k]
     * is the card for the k-th value, black for k < 25 and red secondNumbers[k - 25] otherwise.
     */
    int[]firstNumbers = new int[25],secondNumbers = new int[24];
    int[] cells = new int[49];
    Handler handler;
    /**
     * min and second are the live timer reading, min1..min3 and second1..second3 the times of
     * levels 1 to 3, minOb and secOb their sum, and minOb2 and secOb2 the best sum; 555:555 is
     * 33,855 seconds, above any total the timer can give.
     */
    int second = 0, min = 0, min1 = 0, second1 = 0, min2 = 0, second2 = 0,
            min3 = 0, second3 = 0, minOb = 0, secOb = 0, minOb2 = 555, secOb2 = 555;
    String time, time1, time2, time3;
    String textMessage = "", textHelp = "", dialogTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test2);

        // The best total survives restarts in the private "time" preferences under the keys minOb2
        // and secOb2.
        sharedPreferences = getSharedPreferences("time", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        minOb2 = sharedPreferences.getInt("minOb2", minOb2);
        secOb2 = sharedPreferences.getInt("secOb2", secOb2);
        Log.d(TAG, minOb2 + ":" + secOb2);

        textViewHelp = (TextView) findViewById(R.id.textViewHelp);
        switchColor = (SwitchCompat) findViewById(R.id.switch1);
        switchHelp = (SwitchCompat) findViewById(R.id.switch2);
        switchVibration = (SwitchCompat) findViewById(R.id.switch3);
        switchColor.setOnCheckedChangeListener(this);
        switchHelp.setOnCheckedChangeListener(this);
        switchVibration.setOnCheckedChangeListener(this);
        buttonHelp = (Button) findViewById(R.id.buttonHelp);
        buttonHelp.setOnClickListener(this);
        vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/text2.ttf");
        switchColor.setTypeface(type);
        switchHelp.setTypeface(type);
        switchVibration.setTypeface(type);
        textViewHelp.setTypeface(type);
        textViewHelp.setOnClickListener(this);

        textHelp = getString(R.string.searchHelp);
        black = getString(R.string.black);
        red = getString(R.string.red);

        // Masking screenLayout leaves only the size class; normal screens keep text size 21, small
        // get 14, large 25 and extra-large 32.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            textTableSize = 14;
        }
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            textTableSize = 25;
        }
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            textTableSize = 32;
        }
        // Level 1 expects black 1 first; levels 2 and 3 set their start in startGame.
        if (LEVEL == 1) {
            number = 1;
            iColor = Color.BLACK;
            mColor = black;
        }
        tableRow[0] = findViewById(R.id.tableRowNew1);
        tableRow[1] = findViewById(R.id.tableRowNew2);
        tableRow[2] = findViewById(R.id.tableRowNew3);
        tableRow[3] = findViewById(R.id.tableRowNew4);
        tableRow[4] = findViewById(R.id.tableRowNew5);
        tableRow[5] = findViewById(R.id.tableRowNew6);
        tableRow[6] = findViewById(R.id.tableRowNew7);

        // The intro dialog can't be dismissed by back or outside taps; accepting starts the timer
        // and fills the grid, declining closes the activity. The builder is kept so clearNumber
        // can reuse it with the next level's text.
        mDialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.textLevel1))
                .positiveText(R.string.agree)
                .negativeText(R.string.disagree)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        running = true;
                        runTimer();
                        startGame();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        Test2Activity.this.finish();
                    }
                });

        // The dialog is shown before the grid below is built; numbers appear only once the player
        // accepts.
        mat2 = mDialog.build();
        mat2.show();

        for (int i = 0; i < 49; i++) {
            textView[i] = new TextView(this);
            cardView[i] = new CardView(this);
            if (tableColor) {
                cardView[i].setCardBackgroundColor(Color.WHITE);
            } else {
                textView[i].setTextColor(Color.WHITE);
            }
            cardView[i].setRadius(3f);

            // MATCH_PARENT width and height with weight 1 share each row equally among its 7 cards.
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(2, 2, 2, 2);
            cardView[i].setLayoutParams(params);
            textView[i].setGravity(Gravity.CENTER);
            textView[i].setTypeface(type);
            textView[i].setTextSize(textTableSize);
            cardView[i].addView(textView[i]);
            cardView[i].setOnTouchListener(this);
            // Cards stay disabled until startGame fills them; Android does not call an
            // OnTouchListener for a disabled view, so onTouch never parses an empty label.
            cardView[i].setEnabled(false);

            if (i < 7) tableRow[0].addView(cardView[i]);
            else if (i < 14) tableRow[1].addView(cardView[i]);
            else if (i < 21) tableRow[2].addView(cardView[i]);
            else if (i < 28) tableRow[3].addView(cardView[i]);
            else if (i < 35) tableRow[4].addView(cardView[i]);
            else if (i < 42) tableRow[5].addView(cardView[i]);
            else if (i < 49) tableRow[6].addView(cardView[i]);
        }
        list = new ArrayList<>();
    }

    /**
     * Sets the level's first target, shuffles both number sets and scatters them over the grid,
     * enabling cards as it goes. Called from the intro dialog's positive button at the start of
     * each level.
     */
    private void startGame() {
        if (LEVEL == 2) {
            number = 24;
            iColor = Color.RED;
            mColor = red;
        }
        if (LEVEL == 3) {
            number = 1;
            iColor = Color.BLACK;
            mColor = black;
        }
        // Hidden help text is not refreshed here; onCheckedChanged rewrites it when the help
        // switch is turned on.
        if (textViewHelp.getVisibility() == View.VISIBLE) {
            textViewHelp.setText(textHelp + " " + number + " " + mColor);
        }

        int i2;
        // Black numbers 1..25 in random order, a duplicate draw repeats the step
        for (i2 = 0; i2 < 25; i2++) {
            Random random = new Random();
            int value = random.nextInt(25) + 1;

            // Scans the values drawn so far: reaching index i2 means the value is new and is
            // stored, while a match decrements i2 so the outer loop redraws the same slot. The
            // loop ends only once all 25 distinct values are drawn.
            for (int i4 = 0; i4 <= i2; i4++) {
                if (i4 == i2) {
                    firstNumbers[i2] = value;
                    break;
                }
                if (firstNumbers[i4] == value) {
                    i2--;
                    break;
                }
            }
        }
        // Red numbers 1..24 in random order
        for (i2 = 0; i2 < 24; i2++) {
            Random random = new Random();
            int value = random.nextInt(24) + 1;

            for (int i4 = 0; i4 <= i2; i4++) {
                if (i4 == i2) {
                    secondNumbers[i2] = value;
                    break;
                }
                if (secondNumbers[i4] == value) {
                    i2--;
                    break;
                }
            }
        }
        // Random cell for each number: first 25 get the black ones, the rest the red ones
        for (i2 = 0; i2 < 49; i2++) {
            Random random = new Random();
            int value = random.nextInt(49);
            if (value == 49) {
                value = value - 1;
            }
            // The same duplicate check over card indices, so the 49 entries of cells form a
            // permutation of 0..48 and no card gets two numbers.
            for (int i4 = 0; i4 <= i2; i4++) {
                if (i4 == i2) {
                    cells[i2] = value;
                    break;
                }
                if (cells[i4] == value) {
                    i2--;
                    break;
                }
            }
            // Slots 0..24 take the black numbers and 25..48 the red ones; the colour goes on the
            // digit in white-card mode and on the card otherwise, which is where onTouch and
            // changeColor read it.
            if (i2 < 25) {
                textView[cells[i2]].setText(firstNumbers[i2] + "");
                if (tableColor) textView[cells[i2]].setTextColor(Color.BLACK);
                else cardView[cells[i2]].setCardBackgroundColor(Color.BLACK);
                list.add(cells[i2]);
            } else {
                textView[cells[i2]].setText(secondNumbers[i2 - 25] + "");
                if (tableColor) textView[cells[i2]].setTextColor(Color.RED);
                else cardView[cells[i2]].setCardBackgroundColor(Color.RED);
            }
            // Enables by loop position rather than through cells, so once the loop reaches 48
            // every card is enabled.
            cardView[i2].setEnabled(true);
        }
    }

    /**
     * Reads the pressed card's value and colour, turns it green and advances the target on a
     * match, or paints it red2 otherwise, then restores its look on release. Returning true
     * consumes ACTION_DOWN, so ACTION_UP is delivered too.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        CardView cv = (CardView) v;
        TextView tv = (TextView) cv.getChildAt(0);
        int n = Integer.parseInt(tv.getText().toString());
        int color, blackColor = Color.BLACK;
        // The number's colour is in the text in white-card mode and in the card background
        // otherwise.
        if (tableColor) color = tv.getCurrentTextColor();
        else color = cv.getCardBackgroundColor().getDefaultColor();
        Log.d(TAG, "blackColor = " + blackColor);
        Log.d(TAG, "color = " + color);
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Example, level 3 after black 1: iColor is red and number is 24, so only the red
                // 24 card turns green.
                if (color == iColor && number == n) {
                    cv.setCardBackgroundColor(Color.GREEN);
                    if (checkVibration) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrate.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrate.vibrate(200);
                        }
                    }
                    // The last targets are black 25 on levels 1 and 3 and red 1 on level 2;
                    // hitting one stops the timer before the times are read.
                    if (number == 25 && LEVEL == 1 || number == 1 && LEVEL == 2 || number == 25 && LEVEL == 3) {
                        running = false;
                        seconds = 0;
                        handler.removeCallbacks(TimeUpdater);
                        // getTextMessage runs before getResultTextLevel in the builder below
                        // because it stores the level 3 time that the rating averages.
                        textMessage = getTextMessage();
                        materialDialog = new MaterialDialog.Builder(this)
                                .title(getResultTextLevel())
                                .content(textMessage)
                                .positiveText(R.string.ok)
                                .negativeText(R.string.cancel)
                                .cancelable(false)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog,
                                                        @NonNull DialogAction which) {
                                        // After levels 1 and 2 the grid is cleared and the next
                                        // intro shown with cards disabled; after level 3 LEVEL is
                                        // 4 and the activity closes.
                                        LEVEL++;
                                        if (LEVEL < 4) {
                                            clearNumber();
                                            touchCard(false);
                                        } else {
                                            Test2Activity.this.finish();
                                        }
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog,
                                                        @NonNull DialogAction which) {
                                        Test2Activity.this.finish();
                                    }
                                });
                        mat = materialDialog.build();
                        mat.show();
                        // getOrder below still runs and overwrites this value, bringing it back
                        // into 1..25.
                        number = 0;
                    }
                    getOrder(n);
                } else {
                    cv.setCardBackgroundColor(getResources().getColor(R.color.red2));
                }
                // Saved for ACTION_UP, which in coloured-card mode repaints the card with its
                // number's colour.
                lastColor = color;
                break;
            case MotionEvent.ACTION_UP:
                if (tableColor) cv.setCardBackgroundColor(Color.WHITE);
                else cv.setCardBackgroundColor(lastColor);
                break;
        }
        return true;
    }

    /**
     * Shared by buttonHelp and textViewHelp; shows the rules of the current level.
     */
    @Override
    public void onClick(View v) {
        String text = "";
        if (LEVEL == 1) text = getString(R.string.textHelper1);
        if (LEVEL == 2) text = getString(R.string.textHelper2);
        if (LEVEL == 3) text = getString(R.string.textHelper3);
        new MaterialDialog.Builder(this)
                .title(R.string.helper)
                .content(text)
                .positiveText(R.string.yes)
                .show();
    }

    /**
     * Moves the target past the value n just tapped: up by one on level 1, down by one on level 2,
     * and on level 3 it switches colour, mapping black n to red 25 - n and red n to black 26 - n.
     * Example: black 3 leads to red 22, and red 22 to black 4.
     */
    private void getOrder(int n) {
        if (LEVEL == 1) {
            n++;
            number = n;
            mColor = black;
        }
        if (LEVEL == 2) {
            n--;
            number = n;
            mColor = red;
        }
        // Level 3 alternates black ascending and red descending
        if (LEVEL == 3) {
            if (iColor == Color.BLACK) {
                iColor = Color.RED;
                number = 25 - n;
                mColor = red;
            } else {
                iColor = Color.BLACK;
                number = 26 - n;
                mColor = black;
            }
        }
        // Keeps number in 1..25 at the ends: after black 25 on level 1 the increment gives 26,
        // brought back to 25; after red 1 on level 2 the decrement gives 0, brought back to 1.
        if (number > 25) number = number - 1;
        if (number < 1) number = number + 1;
        if (textViewHelp.getVisibility() == View.VISIBLE) {
            textViewHelp.setText(textHelp + " " + number + " " + mColor);
        }
    }

    /**
     * Reposts itself every 1000 ms until removeCallbacks; min and second are taken before the
     * increment, so they trail seconds by one tick. Hours are dropped, so 3725 seconds reads as
     * 2:05.
     */
    private Runnable TimeUpdater = new Runnable() {
        @Override
        public void run() {
            min = seconds % 3600 / 60;
            second = seconds % 60;
            if (running) seconds++;
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Each level gets a new Handler on the calling thread's looper; the previous level's callbacks
     * were removed when it ended.
     */
    private void runTimer() {
        handler = new Handler();
        handler.post(TimeUpdater);
    }

    /**
     * Blanks every label and shows the next level's intro by rebuilding the kept builder with new
     * content; old colours stay until startGame repaints them.
     */
    private void clearNumber() {
        for (int i = 0; i < 49; i++) {
            textView[i].setText("");
        }
        if (LEVEL == 2) mDialog.content(getString(R.string.textLevel2));
        if (LEVEL == 3) mDialog.content(getString(R.string.textLevel3));
        mat2 = mDialog.build();
        mat2.show();
    }

    private void touchCard(boolean touch) {
        if (touch) {
            for (int i = 0; i < 49; i++) {
                cardView[i].setEnabled(true);
            }
        } else {
            for (int i = 0; i < 49; i++) {
                cardView[i].setEnabled(false);
            }
        }
    }

    /**
     * Moves each number's colour between digit and card through cells, where cells[i] for i < 25
     * is a black number's card. The white reset of cards and the white reset of digits use the
     * plain index i, which covers every card over the loop.
     */
    private void changeColor(boolean whiteCards) {
        for (int i = 0; i < 49; i++) {
            if (whiteCards) {
                cardView[i].setCardBackgroundColor(Color.WHITE);
                if (i < 25) textView[cells[i]].setTextColor(Color.BLACK);
                else textView[cells[i]].setTextColor(Color.RED);
            } else {
                textView[i].setTextColor(Color.WHITE);
                if (i < 25) cardView[cells[i]].setCardBackgroundColor(Color.BLACK);
                else cardView[cells[i]].setCardBackgroundColor(Color.RED);
            }
        }
        // Stored last, so onTouch reads colours from the place this loop just wrote.
        tableColor = whiteCards;
    }

    @Override
    protected void onPause() {
        // The timer keeps posting while paused but stops counting; onResume lets it count again.
        running = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
    }

    @Override
    protected void onDestroy() {
        // Stops the ticking of a level that is left unfinished; handler is null before the first level.
        if (handler != null) handler.removeCallbacks(TimeUpdater);
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch1:
                // Toggles by the current mode rather than by isChecked.
                if (tableColor) changeColor(false);
                else changeColor(true);
                break;
            case R.id.switch2:
                // Refreshed before showing so the line names the current target.
                textViewHelp.setText(textHelp + " " + number + " " + mColor);
                if (isChecked) {
                    if (textViewHelp.getVisibility() == View.GONE) {
                        textViewHelp.setVisibility(View.VISIBLE);
                    }
                } else if (textViewHelp.getVisibility() == View.VISIBLE) {
                    textViewHelp.setVisibility(View.GONE);
                }
                break;
            case R.id.switch3:
                if (isChecked) checkVibration = true;
                else checkVibration = false;
                break;
        }
    }

    /**
     * Rates the level in seconds: levels 1 and 2 use the live timer, level 3 the integer average
     * of all three level times. Up to 55 is very_good, 56-65 good, 66-90 not_bad, 91-150 bad,
     * above 150 very_bad. Example: 0:50, 1:10 and 1:00 average (50+70+60)/3 = 60, rated good.
     */
    private String getResultTextLevel() {
        String text = "";
        int er;
        if (LEVEL != 3) {
            er = min * 60 + second;
        } else {
            er = (min1 * 60 + min2 * 60 + min3 * 60 + second1 + second2 + second3)/3;
        }
        if (er <= 55) {
            text = getString(R.string.very_good);
        }
        if (er > 55 && er <= 65) {
            text = getString(R.string.good);
        }
        if (er > 65 && er <= 90) {
            text = getString(R.string.not_bad);
        }
        if (er > 90 && er <= 150) {
            text = getString(R.string.bad);
        }
        if (er > 150) {
            text = getString(R.string.very_bad);
        }
        return text;
    }

    /**
     * Stores the finished level's time from the timer and builds the result text; level 3 adds the
     * total and the best total.
     */
    private String getTextMessage() {
        String message = "";
        if (LEVEL == 1) {
            min1 = min;
            second1 = second;
            // %02d pads the seconds, so 1 minute 5 seconds shows as 1:05.
            time1 = min1 + ":" + String.format("%02d", second1);
            message = getString(R.string.dialog_message) + " " + time1;
        }
        if (LEVEL == 2) {
            min2 = min;
            second2 = second;
            time2 = min2 + ":" + String.format("%02d", second2);
            message = getString(R.string.dialog_message2) + " " + time2;
        }
        if (LEVEL == 3) {
            // Re-reads the stored best so that it is compared with this game's total.
            minOb2 = sharedPreferences.getInt("minOb2", minOb2);
            secOb2 = sharedPreferences.getInt("secOb2", secOb2);
            min3 = min;
            second3 = second;
            // Sums the three level times and carries every whole minute out of the seconds (the
            // sum is at most 177).
            minOb = min1 + min2 + min3;
            secOb = second1 + second2 + second3;
            while (secOb >= 60) {
                secOb = secOb - 60;
                minOb++;
            }
            int erS1 = minOb*60 + secOb;
            int erS2 = minOb2*60 + secOb2;
            if (secOb2 >= 60) {
                secOb2 = secOb2 - 60;
                minOb2++;
            }
            time3 = min3 + ":" + String.format("%02d", second3);
            String time6;
            // Only a strictly smaller total replaces the best; a tie keeps the stored one. apply
            // writes to disk asynchronously.
            if (erS1 < erS2) {
                editor.putInt("minOb2", minOb);
                editor.putInt("secOb2", secOb);
                editor.apply();
                time6 = minOb + ":" + String.format("%02d", secOb);
            } else {
                time6 = minOb2 + ":" + String.format("%02d", secOb2);
            }
            // Level 3 lists all three level times, the total and the best total including this
            // game.
            message = getString(R.string.dialog_message) + " " + time1 +
                    "\n" + getString(R.string.dialog_message2) + " " + time2 +
                    "\n" + getString(R.string.dialog_message3) + " " + time3 +
                    "\n" + getString(R.string.total_time) + " " + minOb + ":"
                    + String.format("%02d", secOb) + "\n" + getString(R.string.best_time)
                    + " " + time6;
        }
        return message;
    }

}

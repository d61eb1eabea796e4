/*
 * Draws an on-screen piano keyboard from scaled bitmaps, turns a touch position into a chromatic
 * note index, plays that note and, in training mode, scores it against `Globals.NoteSystem`.
 * `init` must run first, because `getBmp` resizes through the stored `RastralView`. `analyzeTouch`
 * reads `touchX`, `touchY` and `touchState`, and writes `bBlack`, `tasteChrom` and `tasteWeiss`.
 * `onDraw` then reads those same fields to highlight the pressed key, and draws the feedback text
 * from `Globals`.
 */
package ms.RTM_N20;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

public class KeyboardView extends View {

    public Paint paintBlack = new Paint();
    public Paint paintMove = new Paint();
    public Paint paintDown = new Paint();
    public Paint paintUp = new Paint();
    public Paint paintUser = new Paint();

    /**
     * Resizes every keyboard bitmap and is invalidated whenever a new note is played.
     */
    RastralView rv;

    // Keyboard
    Bitmap[] bmpTasteWhite;
    /**
     * Slots 0 to 6 hold the seven white keys in the order C, D, E, F, G, A, H; slot 7 holds the
     * separate graphic used for the topmost key.
     */
    Bitmap[] bmpTasteWhitePressed;
    Bitmap bmpTasteBlackPressed;
    float ratioBlackY;
    float breiteSchwarzeTastenGrafik;
    float touchY, touchX;
    /**
     * Touches with a y value above this line may hit a black key; touches below it always resolve
     * to a white key.
     */
    int blackLimit;

    // Message after "hit"
    int bravoX;
    int bravoY;
    int height;
    int width;

    // Touch Event
    boolean bTouched = false;
    boolean bBlack = false;
    /**
     * Holds a `MotionEvent` action, or -1 when there is no touch.
     */
    int touchState = -1;
    int tasteChrom, tasteWeiss;

    /**
     * Keeps the previous note index so that a MOVE replays only when the finger reaches a
     * different key.
     */
    int noteOld;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Load Grafics for Keyboard
    public void init(RastralView rv) {
        // Init Display Metrics
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Init Paints
        paintBlack.setColor(Color.BLACK);
        paintBlack.setTextSize(16);

        paintMove.setColor(Color.CYAN);
        paintDown.setColor(Color.GREEN);
        paintUp.setColor(Globals.LEVEL_COLOR[Globals.LEVEL_BLUE]);
        // A seventh of the full screen height; it also lifts the user-info line off the bottom
        // edge.
        textHeight = dm.heightPixels / 7;
        paintUp.setTextSize(textHeight);

        this.rv = rv;

        // Load Keyboard Graphics
        bmpTasteWhite = new Bitmap[8];
        bmpTasteWhitePressed = new Bitmap[8];

        // Display Metrics
        width = dm.widthPixels;
        // The view uses half the screen height, and every key bitmap is scaled to it.
        height = dm.heightPixels / 2;

        bravoX = 100;
        bravoY = height - 70;

        int breiteTasten = (int)Globals.breiteTasten;
        // `getBmp` depends on `rv`, so this must come after the assignment above.
        bmpTasteWhite[0] = getBmp(R.drawable.unpressed_c, breiteTasten, height);
        bmpTasteWhite[1] = getBmp(R.drawable.unpressed_d, breiteTasten, height);
        bmpTasteWhite[2] = getBmp(R.drawable.unpressed_e, breiteTasten, height);
        bmpTasteWhite[3] = getBmp(R.drawable.unpressed_f, breiteTasten, height);
        bmpTasteWhite[4] = getBmp(R.drawable.unpressed_g, breiteTasten, height);
        bmpTasteWhite[5] = getBmp(R.drawable.unpressed_a, breiteTasten, height);
        bmpTasteWhite[6] = getBmp(R.drawable.unpressed_h, breiteTasten, height);

        bmpTasteWhitePressed[0] = getBmp(R.drawable.pressed_c, breiteTasten, height);
        bmpTasteWhitePressed[1] = getBmp(R.drawable.pressed_d, breiteTasten, height);
        bmpTasteWhitePressed[2] = getBmp(R.drawable.pressed_e, breiteTasten, height);
        bmpTasteWhitePressed[3] = getBmp(R.drawable.pressed_f, breiteTasten, height);
        bmpTasteWhitePressed[4] = getBmp(R.drawable.pressed_g, breiteTasten, height);
        bmpTasteWhitePressed[5] = getBmp(R.drawable.pressed_a, breiteTasten, height);
        bmpTasteWhitePressed[6] = getBmp(R.drawable.pressed_h, breiteTasten, height);

        bmpTasteWhite[7] = getBmp(R.drawable.unpressed_c_pur, breiteTasten, height);
        bmpTasteWhitePressed[7] = getBmp(R.drawable.pressed_c_pur, breiteTasten, height);

        ratioBlackY = 0.63432837f;
        // For example, a white key 48 px wide gives a black key graphic 48 * 21 / 24 = 42 px wide.
        breiteSchwarzeTastenGrafik = Globals.breiteTasten * 21f / 24f;
        bmpTasteBlackPressed = getBmp(R.drawable.schwarze_taste, (int) breiteSchwarzeTastenGrafik, (int) (height * ratioBlackY));
        // Based on half the screen height, the same value as `height`, so the band matches the
        // scaled black key bitmap.
        blackLimit = (int) ((dm.heightPixels / 2) * ratioBlackY);
    }

    /**
     * Returns -1 when the touch falls outside the keys; otherwise returns the chromatic index
     * before the octave offset is added. Along the way it may play the note and update the
     * training score.
     */
    int analyzeTouch() {

        bBlack = false;

        // For example, with offset 10, key width 40 and touchX 95, this gives 2.125, the third
        // white key.
        float diatNum = (touchX - Globals.offsetKeyboard) / Globals.breiteTasten;
        if ((diatNum < 0) || (diatNum >= Globals.numTasten)) {
            tasteWeiss = -1;
            return -1;
        }

        // calc BLACK keys
        if (touchY < blackLimit) {
            //within black area
            int keyNum = (int) ((touchX - Globals.offsetKeyboard) / Globals.breiteTastenBlack);

            // handle Num Key correct
            tasteChrom = keyNum;
            // A black key counts only while the touch is held, and only when the column's pitch
            // class is a black one; column 13 gives 13 % 12 = 1, so it is black.
            if ((tasteChrom > -1) && (tasteChrom <= Globals.octaves * 12)) {
                // only while the key is held
                if ((touchState != MotionEvent.ACTION_UP) && (touchState != -1)) {
                    // make distinction white and black notes
                    switch (tasteChrom % 12) {
                        case 1:
                        case 3:
                        case 6:
                        case 8:
                        case 10:
                            bBlack = true;
                            break;
                    }
                }
            }
        }

        // clac WHITE keys
        if (bBlack == false) {
            //within white area
            int keyNum = (int) ((touchX - Globals.offsetKeyboard) / Globals.breiteTasten);

            // handle Num Key correct
            tasteWeiss = keyNum;
            // Converts the white key position within its octave into semitones 0, 2, 4, 5, 7, 9,
            // 11, plus 12 per octave; for example, keyNum 9 gives 4 + 12 * 1 = 16. Indexes above
            // 21 match no case, so `tasteChrom` keeps its earlier value.
            switch (keyNum) {
                case 0:
                case 7:
                case 14:
                case 21:
                    tasteChrom = 0 + 12 * (keyNum / 7);
                    break;
                case 1:
                case 8:
                case 15:
                    tasteChrom = 2 + 12 * ((keyNum-1) / 7);
                    break;
                case 2:
                case 9:
                case 16:
                    tasteChrom = 4 + 12 * ((keyNum-2) / 7);
                    break;
                case 3:
                case 10:
                case 17:
                    tasteChrom = 5 + 12 * ((keyNum-3) / 7);
                    break;
                case 4:
                case 11:
                case 18:
                    tasteChrom = 7 + 12 * ((keyNum-4) / 7);
                    break;
                case 5:
                case 12:
                case 19:
                    tasteChrom = 9 + 12 * ((keyNum-5) / 7);
                    break;
                case 6:
                case 13:
                case 20:
                    tasteChrom = 11 + 12 * ((keyNum-6) / 7);
                    break;
            }
        }

        // handle touch event
        int newKey = tasteChrom + Globals.offset*12;
        // A note plays on DOWN, or on MOVE when the key has changed; UP never plays.
        if ((touchState == MotionEvent.ACTION_DOWN) || ((touchState == MotionEvent.ACTION_MOVE) && (newKey != noteOld))) {
            Globals.sp.play(Globals.Notes[newKey].Track, 1, 1, 0, 0, Globals.Notes[newKey].Rate);
            Globals.NoteUser = Globals.Notes[newKey];
            rv.invalidate();
            if (Globals.bTraining) {
                // Compares the two `MusicNote` objects by reference.
                if (Globals.NoteUser == Globals.NoteSystem) {
                    Globals.userSelect = 1;
                } else {
                    // The penalty is taken only while the overall points are positive.
                    if (Globals.pointsOverall > 0) {
                        Globals.pointsOverall-=Globals.PENALTY;
                        Globals.pointsLevel-=Globals.PENALTY;
                    }
                    Globals.userSelect = -1;
                }
            }
        }

        // Updated on every call, including UP, so the next MOVE compares against the latest key.
        noteOld = newKey;

        // return correct user Note Index
        return tasteChrom;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draws `numTasten - 1` white keys by cycling through the seven bitmaps, and then the last
        // key with slot 7. With 15 keys, keys 0 to 13 cycle and key 14 uses the special graphic.
        for (int i = 0; i < Globals.numTasten - 1; i++) {
            canvas.drawBitmap(bmpTasteWhite[i % 7], Globals.offsetKeyboard + i * Globals.breiteTasten, 0, paintBlack);
        }
        canvas.drawBitmap(bmpTasteWhite[7], Globals.offsetKeyboard + (Globals.numTasten - 1) * Globals.breiteTasten, 0, paintBlack);

        // choose paint by touch state
        if ((touchState == MotionEvent.ACTION_DOWN)) {
            paintUser = paintDown;
        } else if ((touchState == MotionEvent.ACTION_UP) || (touchState == -1)) {
            paintUser = paintUp;
        } else if ((touchState == MotionEvent.ACTION_MOVE)) {
            paintUser = paintMove;
        } else {
            paintUser = paintBlack;
        }

        if (bBlack) {
            // The x position uses the chromatic column width, so it lines up with the column
            // chosen in `analyzeTouch`.
            canvas.drawBitmap(bmpTasteBlackPressed, Globals.offsetKeyboard + tasteChrom * Globals.breiteTastenBlack, 0, paintBlack);
        } else {
            if ((tasteWeiss > -1) && (tasteWeiss < Globals.numTasten)) {
                if ((touchState != MotionEvent.ACTION_UP) && (touchState != -1)) {
                    // tangente press
                    if (tasteWeiss == Globals.octaves * 7) {
                        canvas.drawBitmap(bmpTasteWhitePressed[7], Globals.offsetKeyboard + tasteWeiss * Globals.breiteTasten, 0, paintBlack);
                    } else {
                        canvas.drawBitmap(bmpTasteWhitePressed[tasteWeiss % 7], Globals.offsetKeyboard + tasteWeiss * Globals.breiteTasten, 0, paintBlack);
                    }
                }
            }
        }

        //draw bravo animation
        if (((new Date().getTime() - Globals.timeClick) < 2000)) {
            if (Globals.userSelect == 1) {
                Globals.levelTextPaint[Globals.LEVEL_GREEN].setTextSize(height / 7);
                canvas.drawText(Globals.strBravo, 20, bravoY, Globals.levelTextPaint[Globals.LEVEL_GREEN]);
            } else if (Globals.userSelect == -1) {
                Globals.levelTextPaint[Globals.LEVEL_RED].setTextSize(height / 7);
                canvas.drawText(Globals.strTryAgain, 20, bravoY, Globals.levelTextPaint[Globals.LEVEL_RED]);
            }
        }
        if (!Globals.strUserInfo.isEmpty()){
            Globals.levelTextPaint[Globals.level].setTextSize(height/7);

            if (Globals.bBravoBlinkAction) {
                if (Globals.bBravoBlinking) {
                    canvas.drawText(Globals.strUserInfo, 20, height - textHeight/3, Globals.levelTextPaint[Globals.level]);
                }
                // Flips visibility once each `BLINK_INTERVALL`; the `invalidate()` below keeps
                // requesting redraws so the blinking continues while `bBravoBlinkAction` is set.
                Globals.curBlinkTime = System.currentTimeMillis();
                if ((Globals.curBlinkTime - Globals.lastBlinkTime) >= Globals.BLINK_INTERVALL) {
                    Globals.lastBlinkTime = Globals.curBlinkTime;
                    Globals.bBravoBlinking = !Globals.bBravoBlinking;
                }
                invalidate();
            }
            else {
                canvas.drawText(Globals.strUserInfo, 20, height - textHeight / 3, Globals.levelTextPaint[Globals.level]);
            }
        }
    }

    /**
     * Decodes the resource at its own size, then scales it through `rv` to the requested width and
     * height.
     */
    Bitmap getBmp(int res, int nWidth, int nHeigth) {
        Bitmap bd = BitmapFactory.decodeResource(this.getResources(), res);
        return rv.getResizedBitmap(bd, nWidth, nHeigth);
    }

    private int textHeight;
    public void checkUserAction() {
    }

}

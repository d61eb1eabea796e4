package ms.RTM_N20;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Staff ("Rastral") above the keyboard of both game screens. Draws the note of the held key with
 * its name and, in training, the falling note and its target. Positions are reference units
 * times ratioPixelX; one diatonic step is 10 units.
 */
public class RastralView extends View {

    // Reference area of the staff: 480 units wide, 250 units high.
    static final float REF_BREITE = 480f;
    static final float REF_HOEHE = 250f;
    static final int STEP = 10;

    float ratioPixelX;
    // y of the lowest shown c, in units; with three octaves the top c is 210 units above it.
    float lowestNoteY;
    int startX, zielX, deltaX;
    int noteLowest, noteHighest;
    public int userY;
    int task;

    Paint paintLine = new Paint();
    Paint paintUser = new Paint();

    public RastralView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Runs before layout, so it works from the display metrics, as KeyboardView.init does.
    public void init(int task) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        this.task = task;

        // Keyboard geometry: in training the right 15 % of the screen hold the time bar.
        if (task == Globals.TASK_TRAINING) {
            Globals.spaceXAvailable = dm.widthPixels * 85 / 100f;
        } else {
            Globals.spaceXAvailable = dm.widthPixels;
        }
        Globals.breiteTasten = (int) (Globals.spaceXAvailable / Globals.numTasten);
        Globals.breiteTastenBlack = Globals.breiteTasten * 7 / 12;
        Globals.offsetKeyboard = (int) (Globals.spaceXAvailable - Globals.breiteTasten * Globals.numTasten) / 2;

        // The staff gets the upper half of the screen; in training three fifths of it, the
        // buttons take the rest (game_training).
        float hoehe = dm.heightPixels / 2f;
        if (task == Globals.TASK_TRAINING) {
            hoehe = hoehe * 3 / 5;
        }
        ratioPixelX = Math.min(Globals.spaceXAvailable / REF_BREITE, hoehe / REF_HOEHE);
        lowestNoteY = 230;
        // Where free play shows the held note; training sets its own x values after init
        startX = (int) (ratioPixelX * Globals.NOTE_START);

        paintLine.setColor(Color.BLACK);
        paintLine.setStrokeWidth(Math.max(1f, ratioPixelX));
        paintLine.setTextSize(20 * ratioPixelX);
        paintUser.setColor(Color.BLUE);
        paintUser.setTextSize(20 * ratioPixelX);
    }

    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    // Pixel y of a diatonic step above the lowest shown c.
    float stepY(float step) {
        return ratioPixelX * (lowestNoteY - step * STEP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The five lines: e, g, h, d, f above the lowest shown c
        for (int s = 2; s <= 10; s += 2) {
            canvas.drawLine(0, stepY(s), getWidth(), stepY(s), paintLine);
        }

        if (task == Globals.TASK_TRAINING) {
            // Target
            float halbeBreite = Globals.GLAS_BREITE / 2 * ratioPixelX;
            canvas.drawRect(zielX - halbeBreite, 0, zielX + halbeBreite, getHeight(), Globals.paintTP);

            if (Globals.bTraining && (Globals.NoteSystem != null)) {
                drawNote(canvas, Globals.NoteSystem, Globals.NoteSystem.x + Globals.curAddX, Globals.curAddY,
                        Globals.scaleNote, Globals.levelPaint[Globals.level]);
            }
        }

        if (Globals.NoteUser != null) {
            float y = drawNote(canvas, Globals.NoteUser, startX, 0, 1, paintUser);
            canvas.drawText(Globals.NoteUser.Name, startX + 20 * ratioPixelX, y + 7 * ratioPixelX, paintUser);
        }
    }

    /**
     * Draws the note at its pitch: its octave (Index / 12) counted from Globals.offset, then its
     * stem note. addY lifts it (units), scale enlarges the head. Returns the head's pixel y.
     */
    float drawNote(Canvas canvas, MusicNote note, float x, float addY, float scale, Paint paint) {
        int step = (note.Index / 12 - Globals.offset) * 7 + note.Diaton;
        float y = stepY(step + addY / STEP);
        float r = ratioPixelX;

        // Ledger lines below and above the five lines
        for (int s = 0; s >= step; s -= 2) {
            canvas.drawLine(x - 20 * r, stepY(s), x + 20 * r, stepY(s), paintLine);
        }
        for (int s = 12; s <= step; s += 2) {
            canvas.drawLine(x - 20 * r, stepY(s), x + 20 * r, stepY(s), paintLine);
        }

        canvas.drawOval(new RectF(x - 13 * r * scale, y - 10 * r * scale, x + 13 * r * scale, y + 10 * r * scale), paint);

        if (note.Chrom != 0) {
            canvas.drawText(note.Chrom > 0 ? "#" : "b", x - 35 * r * scale, y + 7 * r, paintLine);
        }
        return y;
    }
}

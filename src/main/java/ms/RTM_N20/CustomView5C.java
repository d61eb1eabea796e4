/*
 * Draws the range picker in the main menu. While Globals.NumSoundsLoaded is below MAX_SOUNDS, it
 * shows a progress bar with a count. After that, it shows a scaled, horizontally centred picture
 * with a highlighted band placed from Globals.offset and Globals.octaves. A touch picks the offset
 * from the quarter of the view's height that was hit. init uses getWidth, so it must be called
 * after layout, as ActivityMain does from a post.
 */
package ms.RTM_N20;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class CustomView5C extends View implements View.OnTouchListener
  {
  public Paint paintBlack = new Paint();
  public Paint paintProgress = new Paint();
  public Paint paintText = new Paint();
  
  private Bitmap bmpPic;
  private float widthBmp;
  private float heightBmp;
  private float widthView;
  private float heightView;
  private int marginX;
  
  /**
   * Stays -1 until the first touch.
   */
  int viertel = -1;
  
  float ratioPixelX;
  float ratioPixelY;

  public CustomView5C(Context context, AttributeSet attrs)
    {
    super(context, attrs);
    paintBlack.setColor(Color.BLACK);
    paintBlack.setTextSize(36);
    
    paintProgress.setColor(getResources().getColor(R.color.mycol_gold));
    
    paintText.setColor(Color.WHITE);
    
    paintText.setTextSize(24);
    
    this.setOnTouchListener(this);
    }

  public void init(int height_off_given)
    {
    Bitmap bmp0 = BitmapFactory.decodeResource(getResources(), R.drawable.alle_c2);

    widthBmp = bmp0.getWidth();
    heightBmp = bmp0.getHeight();
        
    // The same factor is used on both axes to keep the aspect ratio, e.g. a target of 408 px and
    // an 816 px bitmap give 0.5.
    float scale = height_off_given / heightBmp;  

    bmpPic = getResizedBitmap(bmp0, scale, scale);
    
    // Centres the picture; this is negative if the picture is wider than the view.
    marginX = (getWidth() - bmpPic.getWidth()) / 2;       
    }

  public Bitmap getResizedBitmap(Bitmap bm, float scaleWidth, float scaleHeight)
    {
    // The filter argument false means no bilinear filtering is applied while scaling.
    int width = bm.getWidth();
    int height = bm.getHeight();
    // CREATE A MATRIX FOR THE MANIPULATION
    Matrix matrix = new Matrix();
    // RESIZE THE BIT MAP
    matrix.postScale(scaleWidth, scaleHeight);

    // "RECREATE" THE NEW BITMAP
    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    return resizedBitmap;
    }

  @Override public boolean onTouch(View v, MotionEvent event)
    {
    if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
      int h = getMeasuredHeight();
      
      float f = event.getY() / h;
      // With h = 400, y = 150 gives f = 0.375, quarter 1 and offset 2; the top quarter gives the
      // highest offset. Casting truncates toward zero, so only y ≤ -h/4 gives -1, and y ≥ h gives
      // 4.
      viertel = (int) (f * 4);
      
      if ((viertel > -1) && (viertel < 4))
        {
        Globals.offset = 3 - viertel;
        
        // Keeps octaves plus offset at most 4.
        if ((Globals.octaves == 2) && (Globals.offset == 3)) { Globals.offset = 2; }
        if ((Globals.octaves == 3) && (Globals.offset > 1)) { Globals.offset = 1; }
        invalidate();  
        }
      else
        {
        Log.i(Globals.LOGTAG, "Viertel nicht definiert: " + viertel);
        }
      }
    
    return true;
    }

  @Override protected void onDraw(Canvas canvas)
    {
    super.onDraw(canvas);
    
    float top;
    float bottom;

    float vh = getHeight();
    float vw2 = getWidth();

    // Maps a 324-unit layout onto the view. With offset 1, 2 octaves and vh 648 (f = 2), top is
    // (290-70-140)*2 = 160 and bottom is (310-70)*2 = 480, so the band spans 20+70*octaves units.
    float f = vh / 324;
    top = (290 - Globals.offset *70 - Globals.octaves * 70) * f;
    bottom = (310 - Globals.offset *70) * f;    
    
    if (Globals.NumSoundsLoaded < Globals.MAX_SOUNDS)
      {
      // Loading progress bar
      canvas.drawRect(0, 0, vw2, vh, paintBlack);
      // The cast avoids integer division, which would keep the bar at 0 until loading is complete.
      canvas.drawRect(0, 0, (float) Globals.NumSoundsLoaded / Globals.MAX_SOUNDS * vw2, vh, paintProgress);
      canvas.drawText(getResources().getString(R.string.infoResLoad1), 10, vh / 2 - 50, paintText);
      canvas.drawText(getResources().getString(R.string.infoResLoad2), 10, vh / 2, paintText);
      canvas.drawText(Integer.toString(Globals.NumSoundsLoaded) +" / " + Globals.MAX_SOUNDS, 10, vh / 2 + 50, paintText);      
      }
    else
      {    
      // bmpPic stays null until init has run.
      if(bmpPic != null)
        {
        canvas.drawBitmap(bmpPic, marginX, 0, paintBlack);
        }
      // The band is inset 5 px on each side and drawn over the picture.
      canvas.drawRect(5, top, vw2-5, bottom, Globals.paintTP);
      }
    }
  }

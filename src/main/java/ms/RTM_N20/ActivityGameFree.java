/*
 * Runs the free-play screen. It wires the back button and sets Globals.numTasten from
 * Globals.octaves. It prepares the RastralView for Globals.TASK_FREE and hands it to the
 * KeyboardView. Every touch on the keyboard is then copied into the KeyboardView's touch fields
 * and into Globals.bTasteAktiv and Globals.NoteUser before analyzeTouch runs and the view is
 * redrawn.
 */
package ms.RTM_N20;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class ActivityGameFree extends Activity implements View.OnClickListener, View.OnTouchListener
  {
  private static final String LOGTAG =  "**** MYLOG ****";

  Button btZurueck;

  int screenWidth = 0;
  int screenHeight = 0;
  int tastenHeight = 0;
  int tastenWidth = 0;
  private float density;
  
  private RastralView rv = null;
  private KeyboardView keyboardView = null;
  private View btTouch = null;
  private float winkel = 0.0f;
  
  int maxStream = 4;

  @Override protected void onDestroy()
    {   
    super.onDestroy();
    }
  
  @Override protected void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.game_free2);

    btZurueck = findViewById(R.id.btBack);
    btZurueck.setOnClickListener(this);

    DisplayMetrics metrics1 = getResources().getDisplayMetrics();
    screenWidth = metrics1.widthPixels;
    screenHeight = metrics1.heightPixels;

    // Seven per octave plus one, so 2 octaves give 15; it is set before the views below are
    // initialised.
    Globals.numTasten = Globals.octaves*7+1;
    
    rv = findViewById(R.id.rastralView);
    // If the layout has no rastralView, the keyboard is never looked up and no touch listener is
    // attached.
    if (rv != null)
      {
      rv.init(Globals.TASK_FREE);
      rv.userY = 1000;

      keyboardView = findViewById(R.id.keyboardView);
      // The keyboard is given the RastralView, so it is only initialised after rv.init has run.
      keyboardView.init(rv);
      keyboardView.setOnTouchListener(this);
            
      }
    else
      {
      Log.i(LOGTAG, "RastralView nicht definiert!");
      }


    }

  @Override public void onClick(View v)
    {
    int id = v.getId();
    if (id == R.id.btBack)
      {
      finish();
      return;
      }
    }

  @Override protected void onResume()
    {
    super.onResume();
    }
  
  @Override public boolean onTouch(View v, MotionEvent event)
    {
    // The fields and flags are written before analyzeTouch, so it always sees the current event.
    if (v == keyboardView)
      {
      keyboardView.touchX = event.getX();
      keyboardView.touchY = event.getY();
      keyboardView.touchState = event.getAction();
      // A touch that the system cancels counts as a release
      if (keyboardView.touchState == MotionEvent.ACTION_CANCEL)
        {
        keyboardView.touchState = MotionEvent.ACTION_UP;
        }

      if (keyboardView.touchState == MotionEvent.ACTION_DOWN)
        {
        keyboardView.bTouched = true;
        Globals.bTasteAktiv = true;
        }
      
      // Release clears the active flag and NoteUser. MOVE leaves both flags as they are.
      if (keyboardView.touchState == MotionEvent.ACTION_UP)
        {
        keyboardView.bTouched = false;
        Globals.bTasteAktiv = false;
        Globals.NoteUser = null;
        }  

      // Runs on every DOWN, MOVE and UP, after the flags above are updated.
      keyboardView.analyzeTouch();

      keyboardView.invalidate();
      
      return true;
      }
    // Events from any other view are also reported as handled.
    return true;
    }

  }

/*
 * Serves as the start menu. A Handler runs the activity itself again and again to load the sounds
 * into Globals step by step, while CustomView5C draws the progress. The start buttons are enabled
 * only once loading is complete. After the first layout pass, the labels, the range view and the
 * three octave buttons are sized from the screen and layout heights. Touching an octave button
 * sets Globals.octaves and clamps Globals.offset, and the buttons open the free game, training or
 * help screens.
 */
package ms.RTM_N20;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityMain extends Activity implements View.OnClickListener, View.OnTouchListener, Runnable 
  {

  Button btStartFreeGame;
  Button btStartTraining; 
  Button btHelp;
  Button btPrivacy;

  Button tbOctaves1, tbOctaves2, tbOctaves3;

  LinearLayout llMainRoot;
  
  ImageView ivLogo;
  
  LinearLayout llSubLogo;

  LinearLayout llTonumfang;
  TextView tvTonumfang;
  
  LinearLayout llOktaven;
  
  LinearLayout llTonlage;
  TextView tvTonlage;
  
  CustomView5C cv5C;
  
  LinearLayout llTasks;
  
  TextView tvLos;
  
    /**
     * Created during construction on the UI thread, so posted work runs on the UI thread.
     */
    private Handler handler = new Handler();

  // Loads the sounds step by step, re-posting itself until all are loaded
  @Override public void run() 
    {
    // Globals.Init is repeated whenever Globals.sp is null, so loading can start even after a
    // cleanup.
    if (Globals.sp == null)
      {
      Globals.Init();
      }
    if (!Globals.bSoundsLoaded)
      {
      // Re-posting instead of looping returns control to the UI thread between passes, so cv5C can
      // redraw the progress; the loop ends only when Globals.bSoundsLoaded becomes true.
      Globals.LoadSound(getApplicationContext(), Globals.NumSoundsLoaded);
      handler.post(this);
      }
    else
      {
      // The games can only be started after this point, because both start buttons stay disabled
      // until loading finishes.
      Globals.InitMusicNotes(getApplicationContext());
      btStartFreeGame.setEnabled(true);                      
      btStartTraining.setEnabled(true);                      
      }
    // Redrawn on every pass so the progress bar follows NumSoundsLoaded.
    cv5C.invalidate();
    }
  
  
  
  
  @Override protected void onCreate(Bundle savedInstanceState) 
    {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    btStartFreeGame = findViewById(R.id.btStartFreeGame);
    btStartFreeGame.setOnClickListener(this);
    // Kept disabled until run finishes loading the sounds.
    btStartFreeGame.setEnabled(false);                            
  
    btStartTraining = findViewById(R.id.btStartTraining);
    btStartTraining.setOnClickListener(this);
    btStartTraining.setEnabled(false);                            

    btHelp = findViewById(R.id.btHelp);
    btHelp.setOnClickListener(this);

    tbOctaves1 = findViewById(R.id.tbOctaves1);
    tbOctaves2 = findViewById(R.id.tbOctaves2);
    tbOctaves3 = findViewById(R.id.tbOctaves3);
  
    tbOctaves1.setOnTouchListener(this);
    tbOctaves2.setOnTouchListener(this);
    tbOctaves3.setOnTouchListener(this);

    llMainRoot = findViewById(R.id.llMainRoot);
    
    ivLogo = findViewById(R.id.ivLogo);
    
    llSubLogo = findViewById(R.id.llSubLogo);
  
    llTonumfang = findViewById(R.id.llTonumfang);
    tvTonumfang = findViewById(R.id.tvTonumfang);
    
    llOktaven = findViewById(R.id.llOktaven);
    
    llTonlage = findViewById(R.id.llTonlage);
    tvTonlage = findViewById(R.id.tvTonlage);
    
    cv5C = findViewById(R.id.cvAll5C);
    
    llTasks = findViewById(R.id.llTasks);
    
    tvLos = findViewById(R.id.tvLos);
    
    if (cv5C != null)
      {
      // Layout sizes are only known after the first layout pass
      cv5C.post(new Runnable()
        {
        @Override public void run() 
          { 
          int h2, h3;
          
          if (cv5C != null)
          { 
          
          int offset = 0;          
          DisplayMetrics metrics = getResources().getDisplayMetrics();
          int screenHeight = metrics.heightPixels;
              
          // Each label gets a tenth of the screen height, e.g. 1920 px gives 192 px.
          h2 = screenHeight / 10;
          
          tvTonumfang.setHeight(h2);
          tvTonlage.setHeight(h2);
          tvLos.setHeight(h2); 
          
          if(llSubLogo != null)
            {
            // The space left under the labels becomes the picture height; e.g. llSubLogo 600 px
            // minus 192 px gives 408 px. It stays 0 if llSubLogo is missing.
            offset = llSubLogo.getHeight() - h2;
            }
            
          cv5C.init(offset);
   
          // Octaves
          h3 = llOktaven.getMeasuredHeight();
          // Rounded down to a multiple of 3 so the thirds are exact, e.g. 302 becomes 300, giving
          // button heights of 100, 200 and 300.
          h3 = h3 - h3 % 3;
          
          LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams) tbOctaves1.getLayoutParams();
          lp0.height = h3 / 3;    
          tbOctaves1.setLayoutParams(lp0);
          tbOctaves1.setY(0f);
    
          LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) tbOctaves2.getLayoutParams();
          lp1.height = h3 * 2 / 3;    
          tbOctaves2.setLayoutParams(lp1);
          tbOctaves2.setY(0f);
    
          LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) tbOctaves3.getLayoutParams();
          lp2.height = h3;    
          tbOctaves3.setLayoutParams(lp2);
          tbOctaves3.setY(0f);                               
  
          llMainRoot.invalidate();
          }
        }
        });
      }    
    // Starts the loading loop; it first runs after onCreate has returned.
    handler.post(this);
    
    Resources res = this.getApplicationContext().getResources();
    // Cached in Globals so that later screens can use the texts without a Context.
    Globals.strBravo = res.getString(R.string.bravo);
    Globals.strTryAgain = res.getString(R.string.tryAgain);
    }

  @Override public void onResume()
    {
    if (Globals.sp == null)
      {
      Globals.Init();
      }

    // Restores the pressed look from Globals.octaves; a value outside 1 to 3 leaves no button
    // pressed.
    if (Globals.octaves == 1)
      {
      tbOctaves1.setPressed(true);
      }
    else
      {
      if (Globals.octaves == 2)
        {
        tbOctaves2.setPressed(true);
        }
      else
        {
        if (Globals.octaves == 3)
          {
          tbOctaves3.setPressed(true);
          }
        }
      }
    super.onResume();
    }

  @Override public void onDestroy()
    {
    // Pending loading passes are removed before Globals.CleanUp so that run cannot fire
    // afterwards.
    handler.removeCallbacks(this);
    Globals.CleanUp();
    super.onDestroy();
    }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    if (keyCode == KeyEvent.KEYCODE_BACK)
      {
      finish();
      // Finishes the menu and sends the whole task to the background instead of returning to a
      // previous task.
      moveTaskToBack(true);
      return true;
      }
    else
      {
      return super.onKeyDown(keyCode, event);
      }
    }

  @Override public boolean onTouch(View v, MotionEvent event)
    {
    // Only DOWN changes the selection; every event is still consumed and triggers a redraw.
    if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
      if (v.getId() == R.id.tbOctaves1)
        {
        tbOctaves1.setPressed(true);
        tbOctaves2.setPressed(false);
        tbOctaves3.setPressed(false);
        Globals.octaves = 1;
        }

      if (v.getId() == R.id.tbOctaves2)
        {
        tbOctaves1.setPressed(false);
        tbOctaves2.setPressed(true);
        tbOctaves3.setPressed(false);
        Globals.octaves = 2;
        // Octaves plus offset stays at most 4, the same limit CustomView5C enforces; e.g. offset 3
        // becomes 2 with two octaves.
        if (Globals.offset > 2) { Globals.offset = 2; }
        }

      if (v.getId() == R.id.tbOctaves3)
        {
        tbOctaves1.setPressed(false);
        tbOctaves2.setPressed(false);
        tbOctaves3.setPressed(true);
        Globals.octaves = 3;
        if (Globals.offset > 1) { Globals.offset = 1; }
        }        
      }
      
    // The range band in cv5C depends on octaves and offset, so it must be redrawn.
    findViewById(R.id.cvAll5C).invalidate();  
    
    return true;
    }

  @Override public void onClick(View v)
    {
    int id = v.getId();
    if (id == R.id.btStartFreeGame)
      {
      // All three screens share request code 1.
      startActivityForResult(new Intent(this, ActivityGameFree.class), 1);
      }

    if (id == R.id.btStartTraining)
      {
      startActivityForResult(new Intent(this, ActivityGameTraining.class), 1);
      }
    
    if (id == R.id.btHelp)
      {
      startActivityForResult(new Intent(this, ActivityHelp.class), 1);
      } 
    }
  }

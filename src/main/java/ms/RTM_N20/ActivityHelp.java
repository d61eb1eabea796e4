/*
 * Shows the help text from the string resources on one screen and finishes when the read button is
 * pressed.
 */
package ms.RTM_N20;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActivityHelp extends Activity implements View.OnClickListener
{
  Button btOK;
  
  @Override protected void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.help);

    btOK = findViewById(R.id.btHelpRead);
    btOK.setOnClickListener(this);

    TextView tvHelp = findViewById(R.id.tvHelpText01);
    // getText returns a CharSequence, so any styling in the resource string is kept rather than
    // flattened to plain text.
    tvHelp.setText(getResources().getText(R.string.helpText));

    }
  

  /**
   * Finishes help; the menu that started it comes back.
   */
  @Override public void onClick(View v)
    {
    int id = v.getId();
    if (id == R.id.btHelpRead)
      {
      finish();
      return;
      } 
    }

}

/*
 * Prints the app's screens to the console instead of asserting anything. It starts the launcher
 * activity, steps through the sound loading, and prints the visible text of each screen. Then it
 * clicks the buttons named in the clicks property one by one and prints the screen after each
 * click. A stack of earlier activities follows the clicks, so a screen that finishes hands back to
 * the one that started it. print walks the view tree and leaves out views that are hidden or
 * covered by a later sibling panel.
 */
package ms.RTM_N20;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its host does, through the manifest's launcher intent, and prints what the
 * screen shows. -Dclicks=btStartTraining,btHiscore clicks those buttons in turn and prints each
 * screen. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher's own component names the class to build, so no activity class is fixed
        // here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .create().start().postCreate(null).resume();
        Activity activity = main.get();

        // The sounds load one a step on the main looper
        for (int step = 0; step < 16; step++)
        {
            // Sixteen looper tasks, one per loading step; every fifth step, starting at 0, prints
            // the range view's loading text.
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (step % 5 == 0)
                System.out.println("loading, range view: " + AppTestBase.drawnText(activity.findViewById(R.id.cvAll5C)));
        }
        // Made visible before printing, so the views have bounds for covered() to compare.
        main.visible();
        print(activity);

        Deque<Activity> back = new ArrayDeque<>();
        // With no property set, the split yields one empty id, which the check below skips.
        for (String id : System.getProperty("clicks", "").split(","))
        {
            if (id.isEmpty())
                continue;
            System.out.println("-- click " + id);
            // Ids are looked up by their names in the app's resources.
            activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A started activity is built and becomes the current screen, and the one it came from
            // goes on the stack.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
            {
                back.push(activity);
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            else if (activity.isFinishing() && !back.isEmpty())
                activity = back.pop();    // back to the screen it came from
            Thread.sleep(1000);     // time for the high-score lists to arrive
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
        }
    }

    static void print(Activity activity)
    {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    static void print(View v)
    {
        // A hidden or covered view returns before the recursion, so its children are left out as
        // well.
        if (v.getVisibility() != View.VISIBLE || covered(v))
            return;
        // Button is tested before TextView, since a Button is also a TextView.
        if (v instanceof Button)
            System.out.println("[" + ((Button) v).getText() + "]" + (v.isEnabled() ? "" : " (disabled)"));
        else if (v instanceof TextView)
            System.out.println(((TextView) v).getText());
        else if (v instanceof CustomView5C)
            System.out.println("range view: " + AppTestBase.drawnText(v));
        // Each child of a group is checked and printed on its own.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }

    /** Whether a later sibling with a background lies over all of the view, as a panel does. */
    static boolean covered(View v)
    {
        // Only siblings in the same parent are compared, so their bounds share one coordinate
        // space.
        if (!(v.getParent() instanceof ViewGroup))
            return false;
        ViewGroup parent = (ViewGroup) v.getParent();
        // Children after v in the parent draw above it.
        for (int i = parent.indexOfChild(v) + 1; i < parent.getChildCount(); i++)
        {
            View above = parent.getChildAt(i);
            // The sibling must be visible, have a background, and enclose all four edges of v.
            if (above.getVisibility() == View.VISIBLE && above.getBackground() != null
                    && above.getLeft() <= v.getLeft() && above.getTop() <= v.getTop()
                    && above.getRight() >= v.getRight() && above.getBottom() >= v.getBottom())
                return true;
        }
        return false;
    }
}

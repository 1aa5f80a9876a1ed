/*
 * Checks three custom views under Robolectric: SlidingPanel's fade-out and its saved visibility,
 * how ColumnGridLayoutManager picks a span count from screen size and width, and
 * CustomCheckboxPreference's title wrapping. Views are attached to a set-up Activity and the main
 * looper is idled so layout and animations run. The two grid tests use @Config qualifiers to pick
 * a large or a normal screen.
 */
package com.valbeto.kicik.sureler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void slidingPanelFadesOutAndRestoresVisibility() {
        // The duration attribute of 120 sets the hide animation's length in milliseconds.
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "120").build());
        activity.setContentView(panel, new ViewGroup.LayoutParams(100, 100));
        panel.hide();
        assertEquals(120, panel.getAnimation().getDuration());
        // Idling 200 ms runs past the 120 ms animation, so the panel ends at GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, panel.getVisibility());
        Parcelable state = panel.onSaveInstanceState();
        // A fresh panel with no attributes takes its visibility from the saved state alone.
        SlidingPanel restored = new SlidingPanel(activity, null);
        restored.onRestoreInstanceState(state);
        assertEquals(View.GONE, restored.getVisibility());
        panel.show();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // show() makes the panel visible at once and leaves no animation set.
        assertEquals(null, panel.getAnimation());
    }

    /**
     * Asks for 3 columns, then attaches the view at 1600 px wide and idles so layout sets the span
     * count from that width.
     */
    private int spanCountAt1600() {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(view, new ViewGroup.LayoutParams(1600, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, view.getWidth());
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void columnGridFitsColumnsOnLargeScreenEachTimeItIsAttached() {
        // On the large mdpi screen a 1600 px width gives 4 columns in place of the 3 that were
        // asked for.
        assertEquals(4, spanCountAt1600());
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Detaching and then reattaching the same RecyclerView must work out the span count again,
        // and it stays 4.
        activity.setContentView(new View(activity));
        activity.setContentView(view, new ViewGroup.LayoutParams(1600, 100));
        assertEquals(4, ((ColumnGridLayoutManager) ((RecyclerView) view).getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-mdpi")
    public void columnGridKeepsSpanCountOnNormalScreen() {
        // On a normal-size screen the count is left at 3 despite the same 1600 px width.
        assertEquals(3, spanCountAt1600());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The preference theme overlay supplies the attributes the preference layouts need to
        // inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference pref = new CustomCheckboxPreference(context);
        pref.setTitle("A long title");
        View view = LayoutInflater.from(context).inflate(pref.getLayoutResource(), null);
        // The widget layout goes into widget_frame as a PreferenceViewHolder expects, before
        // binding.
        LayoutInflater.from(context).inflate(pref.getWidgetLayoutResource(),
                (ViewGroup) view.findViewById(android.R.id.widget_frame));
        pref.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // More than one max line means a long title wraps rather than being cut to a single line.
        assertTrue(((TextView) view.findViewById(android.R.id.title)).getMaxLines() > 1);
    }
}

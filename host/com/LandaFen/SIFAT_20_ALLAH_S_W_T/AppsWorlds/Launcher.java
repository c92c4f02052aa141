/*
 * Opens the launcher screen through Host, lays its list out at a fixed size and prints the screen
 * title, followed by one numbered line per row view giving that row's title and description.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: opens the launcher activity under Robolectric and prints its title and rows. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        Audio42861 activity = new Host().start().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured and laid out by hand so that RecyclerView creates its row views
        // before getChildCount is read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        System.out.println("== " + activity.getTitle() + " ==");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_text);
            TextView description = list.getChildAt(i).findViewById(R.id.description_text);
            System.out.println((i + 1) + ". " + title.getText() + " - " + description.getText());
        }
    }
}

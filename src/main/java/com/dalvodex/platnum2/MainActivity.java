/*
 * Resolves each title resource into a string, shows the strings in a list, and turns a tapped
 * row's position back into the screen class at that same index, so SCREENS and TITLES must keep
 * the same length and order.
 */
package com.dalvodex.platnum2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the parent screen that R.array.activity_000_classes names. It lists the audio screens by their
 * titles and opens the one tapped.
 */
public class MainActivity extends Activity {
    /**
     * Row i opens SCREENS[i] under the label TITLES[i]; a new screen needs an entry in both arrays
     * at the same index.
     */
    private static final Class<?>[] SCREENS = {Audio559698.class, Audio559723.class, Audio561856.class, Audio561859.class};
    private static final int[] TITLES = {R.string.Audio559698_activity_title, R.string.Audio559723_activity_title,
            R.string.Audio561856_activity_title, R.string.Audio561859_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        // Each title string is bound to the R.id.title view inside one launcher_row layout.
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.launcher_row, R.id.title, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the second row gives position 1, which starts Audio559723.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
    }
}

package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Audio561856 drives its own playlist manager: the feed is expanded and saved, then loaded back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    @Test
    public void podcastPicksExpandsItsFeedSavesItAndLoadsItBack() throws Exception {
        ScreenHost host = new ScreenHost();
        final List<String> sent = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio561856_PlaylistManager.getPrefsName() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ScreenHost.APP).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        Audio561856 screen = host.open(Audio561856.class, -1);
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent.toString());
        assertEquals("Episode 2", ScreenHost.item(screen, 4).title);
        host.controller.pause().stop().destroy();
        sent.clear();
        screen = host.open(Audio561856.class, -1);
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", sent.toString());
        assertEquals("Episode 2", ScreenHost.item(screen, 4).title);
    }
}

/*
 * Test harness that stands in for Android around the app. The constructor creates the two known
 * services once and registers each one's own binder for the intents the app binds with. start
 * builds and resumes the screen; settle then alternates idling every looper with delivering one
 * pending started-service intent to the instance that service keeps. await repeats settle in real
 * time for work on other threads. The row and menu helpers lay out the list and read or click what
 * it shows.
 */
package com.zenleto.songs.beehits;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: it creates each started service with its
 * intent, connects the bound services' own binders and runs the loopers.
 */
final class AppDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    ActivityController<Audio596992> controller;
    Audio596992 activity;
    private final Map<String, Service> services = new HashMap<>();

    AppDriver() {
        // Every data source reports a 1000 ms duration and no preparation delay, so any URI the
        // player is given can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Binding with each of these actions, addressed to the service's class, returns this same
        // instance's binder rather than a new service.
        bind("com.zenleto.songs.beehits.audio.action.START", audioService);
        bind("com.zenleto.songs.beehits.audio.action.PLAY", audioService);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        bind("com.zenleto.songs.beehits.AudioCache.action.START", cacheService);
        // Keyed by class name, so started intents reach the instances already bound to, not fresh
        // copies.
        services.put(AudioService.class.getName(), audioService);
        services.put(AudioCacheService.class.getName(), cacheService);
    }

    private void bind(final String action, final Service service) {
        final Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Starts the screen as the launcher would and lets every service it starts run.
     */
    Audio596992 start() {
        controller = Robolectric.buildActivity(Audio596992.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /**
     * Runs started services and loopers until nothing is left to do.
     */
    void settle() {
        // Each round idles every looper, then hands over at most one started intent, since
        // handling it may start or post more. After 200 rounds it returns without failing, settled
        // or not.
        for (int round = 0; round < 200; round++) {
            for (final Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            final Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                // With no started intent left, it stops only once the main looper reports idle;
                // otherwise it goes round again.
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
                continue;
            }
            // Always startId 1 and no flags; a service not yet created is built first by service.
            service(next.getComponent().getClassName()).onStartCommand(next, 0, 1);
        }
    }

    /**
     * The running instance of a service, created on its first start as Android does.
     */
    Service service(final String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Settles until the condition holds, giving background tasks up to five seconds.
     */
    void await(final BooleanSupplier condition) {
        // Uses real time because work on other threads runs on its own, while the loopers move
        // only through settle. The condition is checked at least once before any timeout.
        final long end = System.currentTimeMillis() + 5000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The rows the list shows, each as its visible texts joined by " | ".
     */
    List<String> rows() {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The recycler view's first child holds the rows. Measuring it at 1080x1920 and laying it
        // out makes it create its row views before they are read.
        final ViewGroup list = (ViewGroup) recycler.getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    View row(final int position) {
        // Called for its measure and layout, so the row view exists.
        rows();
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        return ((ViewGroup) recycler.getChildAt(0)).getChildAt(position);
    }

    /**
     * Opens the row's context menu and returns its entries' titles; the menu stays open.
     */
    List<String> contextMenu(final int row) {
        activity.openContextMenu(row(row));
        // The menu is read back from the latest dialog, taken as an AlertDialog with a list.
        final ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /**
     * Clicks the open context menu's entry with this title.
     */
    void clickEntry(final String title) {
        final ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                // No view is passed; the position and the id are both the entry's index.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }

    /**
     * Opens the row's context menu and clicks its entry with this title.
     */
    void choose(final int row, final String title) {
        activity.openContextMenu(row(row));
        clickEntry(title);
    }

    /**
     * The song a row shows.
     */
    AudioItem item(final int position) {
        return ((TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    static String texts(final View view) {
        if (view instanceof TextView) {
            // Hidden text views, such as the state on a non-current row, count as empty.
            return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : "";
        }
        final StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    // Empty texts are skipped, so a row with title "A", description "B" and a
                    // hidden state gives "A | B".
                    result.append((result.length() > 0) ? " | " : "").append(text);
                }
            }
        }
        return result.toString();
    }
}

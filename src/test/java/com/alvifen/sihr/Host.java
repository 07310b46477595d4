package com.alvifen.sihr;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as the system would: the manifest's launcher activity, one live instance of each service,
 * bindings handed the service's own binder, and started intents delivered to onStartCommand.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    ActivityController<?> controller;
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, c -> Robolectric.buildService((Class<T>) c).create().get());
    }

    /** Bindings with this action reach the live instance of the service. */
    void bindable(String action, Class<? extends Service> type) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Starts the launcher activity of the manifest and lets its first work run. */
    Audio27420 launch() throws Exception {
        bindable("com.alvifen.sihr.audio.action.START", AudioService.class);
        bindable(service(AudioService.class).getPlayAction(), AudioService.class);
        bindable("com.alvifen.sihr.AudioCache.action.START", AudioCacheService.class);
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> type = Class.forName(main.getComponent().getClassName());
        controller = Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), main).setup();
        pump();
        return (Audio27420) controller.get();
    }

    /** Runs the main looper and hands every started intent to its service, until nothing is left. */
    void pump() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) { return; }
            for (; next != null; next = shadowOf(app).getNextStartedService()) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(next, 0, ++startId);
            }
        }
    }

    /** Lets time pass on the main looper (media players, blinking). */
    void advance(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** Pumps until the condition holds, as background threads finish their work. */
    void waitFor(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) { return; }
            if (System.currentTimeMillis() > deadline) { throw new AssertionError("timed out waiting for " + what); }
            Thread.sleep(20);
        }
    }

    /** Pumps until the list shows its first rows. */
    void waitForRows(Audio27420 activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor("rows", () -> list.getChildCount() > 0);
    }

    /** The view of a row of the list, scrolled into sight. */
    View row(Audio27420 activity, int index) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        pump();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses a row of the list and picks the context menu entry with that title. */
    void contextAction(Audio27420 activity, int row, int title) throws Exception {
        row(activity, row).performLongClick();
        pump();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(activity.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                pump();
                return;
            }
        }
        throw new AssertionError("no entry " + activity.getString(title));
    }
}

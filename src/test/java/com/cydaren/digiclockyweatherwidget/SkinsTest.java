/*
 * Tests the backgrounds grid and the daily skin unlock. The grid tests launch the settings, scroll
 * the RecyclerView to an adapter position and tap views in it, then check preferences, dialogs,
 * started activities and toasts. The unlock tests take the scheduled AlarmManager alarm and fire
 * it with NextNotificationTime set to now. They then check which skins LordOfTheSkins reports
 * unlocked, what notification or dialog appears, and the next alarm. The position constants follow
 * the grid order, so they shift whenever an extra item moves.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydaren.digiclockyweatherwidget.helpers.ShareManager;
import com.cydaren.digiclockyweatherwidget.noblesse.LordOfTheSkins;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class SkinsTest extends AppTest {
    // the grid's list with 8 skins: 1, 2, extra item, 3 to 7, extra item, 8
    private static final int SKIN_1 = 0;
    private static final int SKIN_2 = 1;
    private static final int EXTRA_ITEM = 2;
    private static final int SKIN_5 = 5;
    /**
     * Skins 3 to 7 sit at positions 3 to 7, and the second extra item at 8, so skin 8 is at
     * position 9.
     */
    private static final int SKIN_8 = 9;

    private static View gridItem(MainActivity activity, int position) {
        RecyclerView grid = tabs(activity).bgSettingsSectionFragment.getView().findViewById(R.id.items_recycler_view);
        // A RecyclerView holds holders only for positions that are laid out, and
        // findViewHolderForAdapterPosition returns null for the rest. Scrolling and then idling
        // runs the layout pass first.
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Fires the unlock alarm as a phone does, with its own time stored as the next one. */
    private void fireUnlockAlarm() {
        // The earliest scheduled alarm is treated as the unlock alarm.
        ShadowAlarmManager.ScheduledAlarm unlock = alarms().peekNextScheduledAlarm();
        prefs().edit().putLong("NextNotificationTime", System.currentTimeMillis()).apply();
        alarms().fireAlarm(unlock);
        // Idling runs whatever firing the alarm posted to the main thread before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next unlock comes at least 14 hours later, and its time is kept for a reboot. */
    private void assertNextUnlockIsADayAway() {
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        // 14 hours, 50,400,000 ms, is the shortest gap in the schedule the first-launch test
        // checks. One minute is subtracted for the time the test takes to run.
        assertTrue(next.triggerAtTime >= System.currentTimeMillis() + 14 * 3_600_000L - 60_000);
        assertEquals(next.triggerAtTime, prefs().getLong("NextNotificationTime", 0));
    }

    @Test
    public void anUnlockedSkinIsChosenAndALockedOneAsksForAVideo() throws InterruptedException {
        // Skin 8 is unlocked and selected before launch, so the grid must open with position 9 on
        // screen.
        LordOfTheSkins.getInstance(app).setOrderNumOfSkinToUnlock(8);
        LordOfTheSkins.getInstance(app).unlockSkin();
        prefs().edit().putInt("CurrentBackground", 8).apply();
        MainActivity activity = launchSettings().get();
        // 50 ms of main-looper time lets a posted scroll to the selected skin run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        GridLayoutManager grid = (GridLayoutManager) ((RecyclerView) tabs(activity).bgSettingsSectionFragment.getView()
                .findViewById(R.id.items_recycler_view)).getLayoutManager();
        assertTrue(grid.findFirstVisibleItemPosition() <= SKIN_8 && SKIN_8 <= grid.findLastVisibleItemPosition());
        Bitmap before = waitForPreview(activity).copy(Bitmap.Config.ARGB_8888, false);

        gridItem(activity, SKIN_2).performClick();
        // A tap stores the skin number 2, not its grid position 1.
        assertEquals(2, prefs().getInt("CurrentBackground", 1));
        assertFalse(waitForPreview(activity).sameAs(before));
        assertEquals(View.VISIBLE, gridItem(activity, SKIN_2).findViewById(R.id.bg_selection_image).getVisibility());
        // Only the selected item shows the selection image.
        assertEquals(View.INVISIBLE, gridItem(activity, SKIN_1).findViewById(R.id.bg_selection_image).getVisibility());

        View locked = gridItem(activity, SKIN_5);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.bg_item_lock_image).getVisibility());
        locked.performClick();
        AlertDialog watchVideo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_text_watch_video_to_unlock), shadowOf(watchVideo).getMessage().toString());
        // Accepting the video offer in this setup ends in the locked notice, and CurrentBackground
        // stays 2, so the locked skin was not selected.
        watchVideo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog lockedNotice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_message_background_locked), shadowOf(lockedNotice).getMessage().toString());
        assertEquals(2, prefs().getInt("CurrentBackground", 1));
    }

    /**
     * An Activity that also takes ShareManager's status callback, recording each reported message.
     * It is public and static so Robolectric can create it.
     */
    public static class ShareWatcher extends Activity implements ShareManager.IShareTaskStatus {
        final List<String> finished = new ArrayList<>();

        @Override
        public void onShareTaskFinished(boolean status, String messageString) {
            finished.add(messageString);
        }
    }

    @Test
    public void theExtraItemSharesTheAppsLinkAndOpensTheStore() throws InterruptedException {
        MainActivity activity = launchSettings().get();
        // The app's store page address serves as the shared text and is checked in the share
        // intent.
        String storeLink = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        ResolveInfo sharingApp = new ResolveInfo();
        sharingApp.activityInfo = new ActivityInfo();
        sharingApp.activityInfo.packageName = "com.example.messenger";
        sharingApp.activityInfo.name = "com.example.messenger.Share";
        // Exactly one app answers text shares and is installed, so the share should be aimed at
        // its package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/*"), sharingApp);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.messenger";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.messenger";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // sharing to one app that is not installed, from an activity that hears no share status
        ShareManager.getInstance().initShareManagerForSharingText(activity, storeLink, "", "");
        // The target package is not installed, and this call must return without throwing.
        ShareManager.getInstance().shareViaSocialNetworks("com.example.missing");
        // an audio share refused for want of the storage permission does not refuse the next share
        ShareWatcher watcher = Robolectric.buildActivity(ShareWatcher.class).setup().get();
        // watcher has not been granted the storage permission in this test. The assertion right
        // after requires that exactly one report has arrived before this call returns.
        ShareManager.getInstance().initShareManagerForSharingAudioFromInternalStorage(watcher, Uri.parse("content://audio/1"), storeLink, "", "");
        assertEquals(1, watcher.finished.size());

        View extra = gridItem(activity, EXTRA_ITEM);
        extra.findViewById(R.id.txtShare).performClick();
        // The share may be started from posted work, so the test waits until some activity has
        // been started.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, which names the one installed sharing app as its
        // package.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(storeLink, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.example.messenger", share.getPackage());

        extra.findViewById(R.id.txtRate).performClick();
        // Rate opens the market details address for the app's package. More apps opens a market
        // search for the publisher named in the more_apps string.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        extra.findViewById(R.id.txtMoreApps).performClick();
        assertEquals("market://search?q=pub:" + app.getString(R.string.more_apps), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAStoreAppTheWebAddressOpensAndWithNothingAToastShows() throws InterruptedException {
        MainActivity activity = launchSettings().get();
        // checkActivities(true) makes startActivity throw for an intent nothing resolves, so only
        // intents the browser answers can start.
        shadowOf(app).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);

        View extra = gridItem(activity, EXTRA_ITEM);
        extra.findViewById(R.id.txtRate).performClick();
        // No app answers the market address, so rate starts the web address that the browser
        // answers.
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());

        extra.findViewById(R.id.txtMoreApps).performClick();
        // Nothing resolves for more apps here, so no activity starts and the gp_error toast
        // appears instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstLaunchSchedulesTheUnlockWhichUnlocksTheNextSkinWithItsPicture() {
        placeWidget();
        // Launched without tapping consent, since only the scheduled alarm is checked here.
        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm unlock = alarms().peekNextScheduledAlarm();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The delay depends on the hour: 34 h before 10, 24 h before 20, and 14 h otherwise.
        // Launched at 08:00 it fires at 18:00 the next day, at 15:00 it fires at 15:00 the next
        // day, and at 21:00 it fires at 11:00 the next day.
        long hoursAhead = hour < 10 ? 34 : hour < 20 ? 24 : 14;
        long expected = System.currentTimeMillis() + hoursAhead * 3_600_000L;
        // The one-minute tolerance covers the time between scheduling the alarm and reading the
        // clock here.
        assertTrue(Math.abs(unlock.triggerAtTime - expected) < 60_000);
        settings.pause().stop().destroy();

        // The settings are already destroyed when this fires, and the unlock is announced by a
        // notification.
        fireUnlockAlarm();
        // Each unlock opens one skin: 5 opens and 6 stays locked.
        assertTrue(LordOfTheSkins.getInstance(app).isUnlocked(5));
        assertFalse(LordOfTheSkins.getInstance(app).isUnlocked(6));
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_from_backgrounds), note.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(note.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The unlock also stores 2 as CurrentTab. The -1 default makes a missing value fail.
        assertEquals(2, prefs().getInt("CurrentTab", -1));
        // skins 6 to 8 stay locked: the next unlock is set
        assertNextUnlockIsADayAway();
    }

    @Test
    public void withTheSettingsOpenTheUnlockRefreshesTheGridAndSaysSo() throws InterruptedException {
        MainActivity activity = launchSettings().get();
        assertEquals(View.VISIBLE, gridItem(activity, SKIN_5).findViewById(R.id.bg_item_lock_image).getVisibility());

        fireUnlockAlarm();
        // With the settings open, the same unlock removes the lock image from the grid, shows a
        // dialog, and posts no notification.
        assertEquals(View.INVISIBLE, gridItem(activity, SKIN_5).findViewById(R.id.bg_item_lock_image).getVisibility());
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_text_new_skin_unlocked), shadowOf(told).getMessage().toString());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertNextUnlockIsADayAway();
    }

    @Test
    public void bootSetsTheUnlockAgainOnlyWhileSkinsStayLocked() throws Exception {
        String unlockedSkins = app.getString(R.string.key_UnlockedSkins);
        // All eight skins are stored as unlocked, so boot schedules no alarm.
        prefs().edit().putStringSet(unlockedSkins, new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"))).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms().peekNextScheduledAlarm());

        prefs().edit().remove(unlockedSkins).apply();
        // Resetting the statics drops the LordOfTheSkins instance built during the first
        // broadcast, so the second broadcast does not reuse it after the unlocked set has been
        // removed.
        startLikeANewProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms().peekNextScheduledAlarm());
    }
}

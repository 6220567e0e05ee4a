/*
 * Drives the app's first start under Robolectric. With no widget placed, MainActivity finishes and
 * hands over to ExplanationActivity, where the consent question leads to the add-widget notice.
 * With a widget placed, the tests check the consent question, its policy link and the withdraw
 * link, then restart to show the answer is kept. Dialogs are read back through ShadowDialog and
 * ShadowAlertDialog, and the main looper is run by hand so posted work is done before each check.
 * The last test checks that the banner and the native ad places stay hidden and that back leaves
 * at once.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class StartFlowTest extends AppTest {

    /**
     * Runs every task now due on the main looper. Clicks and dialog answers post work there, so
     * the tests call this before checking the effects.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts consent questions among all dialogs shown so far in the test, not only the open ones,
     * so two counts show whether a new question was asked in between. ProgressDialog is a subclass
     * of AlertDialog, so it is left out explicitly before its message is read.
     */
    private int consentQuestionsAsked() {
        int asked = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                    && app.getString(R.string.consent_question).equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                asked++;
            }
        }
        return asked;
    }

    @Test
    public void withoutAWidgetTheHelpScreenOpensOnTheMakersTabThenAsksToAddTheWidget() {
        // The manufacturer is set before launch because the check below expects the help screen to
        // open on the tab titled with it.
        ShadowBuild.setManufacturer("Sony");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no widget placed, MainActivity finishes at once and starts the help screen in its
        // place.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ExplanationActivity.class.getName(), next.getComponent().getClassName());

        ExplanationActivity help = Robolectric.buildActivity(ExplanationActivity.class, next).setup().get();
        ViewPager pager = help.findViewById(R.id.pagerExp);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Sony", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        TextView title = help.findViewById(R.id.title_explanations);
        float titleWidth = title.getPaint().measureText(title.getText().toString());
        // The title must fit on the screen yet fill more than 80% of its width. For example, on a
        // 1080-pixel screen its width must be above 864 and at most 1080.
        assertTrue(titleWidth <= GfxCreator.getScreenWidth() && titleWidth > GfxCreator.getScreenWidth() * 0.8f);

        // the start flow: consent, then no start interstitial, then the notice
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One second of looper time lets the delayed steps after consent run, so the add-widget
        // notice is the latest dialog when it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.alert_message_add_widget), shadowOf(notice).getMessage().toString());

        help.findViewById(R.id.exit_explanations).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void consentIsAskedOnceAndTheWithdrawLinkAsksAgain() {
        placeWidget();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.consent_question), shadowOf(consent).getMessage().toString());
        String policy = app.getString(R.string.privacyPolicyUrl);

        // the question's policy link opens the address and leaves the question open
        consent.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(policy, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(consent.isShowing());

        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        View withdraw = activity.findViewById(R.id.withdrawT);
        assertEquals(View.VISIBLE, withdraw.getVisibility());
        withdraw.performClick();
        // Withdrawing hides the link and opens a fresh consent question, which is checked to be a
        // different dialog object from the first.
        assertEquals(View.GONE, withdraw.getVisibility());
        AlertDialog askedAgain = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(consent, askedAgain);
        assertTrue(askedAgain.isShowing());
        askedAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // the screen's own policy link
        activity.findViewById(R.id.privacyPolicyTextView).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(policy, view.getDataString());

        // the answer is kept: the next start asks nothing
        int questionsAsked = consentQuestionsAsked();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(questionsAsked, consentQuestionsAsked());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.withdrawT).getVisibility());
    }

    @Test
    public void withoutAdsTheAdPlacesStayHiddenAndBackLeavesAtOnce() throws InterruptedException {
        MainActivity activity = launchSettings().get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                // Any loading indicator shown during launch must already be closed by the time
                // setup returns.
                assertFalse("loading indicator still shown", dialog.isShowing());
            }
        }
        assertEquals(View.GONE, activity.findViewById(R.id.bannerR).getVisibility());

        // Each of these tabs holds a native ad place. The tab is shown before its fragment's view
        // is searched for that place.
        for (int tab : new int[] {1, 3, 4, 5}) {
            showTab(activity, tab);
            View nativePlace = tabs(activity).getItem(tab).getView().findViewById(R.id.nativeAd1);
            assertEquals(View.GONE, nativePlace.getVisibility());
        }
        assertFalse(tabs(activity).bgSettingsSectionFragment.isShownNativeAd());

        // With no ad to show, back finishes the activity at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

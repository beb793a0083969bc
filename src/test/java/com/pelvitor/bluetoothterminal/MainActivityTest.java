/*
 * Drives MainActivity under Robolectric: one test moves the pager to each page and checks its
 * fragment class and that its view is attached, and the other clicks the chat page's button and
 * checks that the next started activity is ChatUIActivity.
 */
package com.pelvitor.bluetoothterminal;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.pelvitor.bluetoothterminal.SwipeFragments.ChatUiFragment;
import com.pelvitor.bluetoothterminal.SwipeFragments.ServoControlUiFragment;
import com.pelvitor.bluetoothterminal.SwipeFragments.TemperatureHumidityPressureUiFragment;
import com.pelvitor.bluetoothterminal.UIs.ChatUI.ChatUIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does: the launcher activity with its swipe pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheThreePagesInOrder() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager viewPager = (ViewPager) activity.findViewById(R.id.viewPager);
        Class<?>[] pages = {ChatUiFragment.class, TemperatureHumidityPressureUiFragment.class, ServoControlUiFragment.class};

        assertEquals(3, viewPager.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            viewPager.setCurrentItem(i);
            // Idling the main looper runs the pager's fragment transaction for the new page before
            // the lookup.
            shadowOf(Looper.getMainLooper()).idle();
            // FragmentPagerAdapter tags each fragment as android:switcher: followed by the pager's
            // id and the position, so the page can be found through the fragment manager.
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i);
            assertEquals(pages[i], page.getClass());
            assertNotNull(page.getView().getParent());
        }
    }

    @Test
    public void chatPageButtonOpensTheChatScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // buttonChatUI sits in page 0's view, which the idle above has attached.
        activity.findViewById(R.id.buttonChatUI).performClick();

        assertEquals(ChatUIActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Builds the launcher screen: onCreate inflates the layout and gives its ViewPager an adapter that
 * makes the chat page for position 0, the temperature-humidity-pressure page for 1 and the servo
 * page for 2.
 */
package com.pelvitor.bluetoothterminal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.pelvitor.bluetoothterminal.SwipeFragments.ChatUiFragment;
import com.pelvitor.bluetoothterminal.SwipeFragments.ServoControlUiFragment;
import com.pelvitor.bluetoothterminal.SwipeFragments.TemperatureHumidityPressureUiFragment;

/**
 * Launcher activity: the three swipe pages in a ViewPager.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // FragmentPagerAdapter calls getItem only when it holds no fragment for that position yet,
        // so each case returns a new instance.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new ChatUiFragment();
                    case 1:
                        return new TemperatureHumidityPressureUiFragment();
                    // Position 2 lands here; getCount limits positions to 0 through 2, so no other
                    // value reaches the default.
                    default:
                        return new ServoControlUiFragment();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }
}

/*
 * Swipe page that only inflates the temperature, humidity and pressure layout, with no logic of
 * its own.
 */
package com.pelvitor.bluetoothterminal.SwipeFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvitor.bluetoothterminal.R;

public class TemperatureHumidityPressureUiFragment extends Fragment {

    public TemperatureHumidityPressureUiFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The container is passed only for layout parameters, since the host attaches the view
        // itself.
        return inflater.inflate(R.layout.fragment_temperature_humidity_pressure_ui, container, false);
    }

}

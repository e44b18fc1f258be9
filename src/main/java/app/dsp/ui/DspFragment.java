/*
 * Builds a DSP screen with a row of input tabs, eight mode buttons and a child knob that sets the
 * main volume. Taps on tabs and modes are forwarded through the DspCallback, and a mode tap also
 * updates the highlight. Knob movement is shown as text, offset, encoded and written to every
 * address in DspParams.addrB. refreshDisplay reads the level back from BTService and pushes it
 * into the knob. The listener must be set before any click or knob turn, and btService must be set
 * before refreshDisplay.
 */
package app.dsp.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dsp.core.params.DspParams;
import app.dsp.model.DspTabs;
import app.dsp.core.util.AppLog;
import app.dsp.core.util.VolumeCodec;

import com.bravevel.ads_psd8.service.BTService;
import com.bravevel.ads_psd8s.R;

public class DspFragment extends Fragment {

    /**
     * Tab id (not index) currently highlighted; setCurrentTab compares against it to skip
     * redundant updates.
     */
    private int currentTab;
    /**
     * Indexed like DspTabs.tabIds, so tabViews[i] is the view for tabIds[i].
     */
    private TextView[] tabViews;

    /**
     * Drawable id per mode index; refreshModes rebuilds it and then applies it to modeIcons.
     */
    private int[] modeBackgrounds = new int[8];
    private LinearLayout[] modeLayouts;
    private ImageView[] modeIcons;
    private TextView[] modeLabels;
    /**
     * One-based mode number from 1 to 8; any other value leaves every mode drawn unselected.
     */
    private int selectedMode = 1;

    private static final int[] modeNormalIcons = {
            R.drawable.dsp_mode_1_normal,
            R.drawable.dsp_mode_2_normal,
            R.drawable.dsp_mode_3_normal,
            R.drawable.dsp_mode_4_normal,
            R.drawable.dsp_mode_5_normal,
            R.drawable.dsp_mode_6_normal,
            R.drawable.dsp_mode_7_normal,
            R.drawable.dsp_mode_8_normal
    };

    private static final int[] modeSelectedIcons = {
            R.drawable.dsp_mode_1_selected,
            R.drawable.dsp_mode_2_selected,
            R.drawable.dsp_mode_3_selected,
            R.drawable.dsp_mode_4_selected,
            R.drawable.dsp_mode_5_selected,
            R.drawable.dsp_mode_6_selected,
            R.drawable.dsp_mode_7_selected,
            R.drawable.dsp_mode_8_selected
    };

    private KnobFragment knobFragment;
    private TextView volumeText;
    private BTService btService;

    private DspCallback listener;

    // -- Event Handler

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // tab selected
            for (int i = 0; i < DspTabs.tabIds.length; i++) {
                // There is no break here, so every matching tab id is reported, and the mode loop
                // below still runs for the same view.
                if (v == tabViews[i]) {
                    listener.onTabSelected(DspTabs.tabIds[i]);
                }
            }

            // mode selected
            for (int i = 0; i < modeIcons.length; i++) {
                if (v == modeIcons[i] || v == modeLabels[i]) {
                    // Converts the zero-based index to the one-based mode number; for example, the
                    // third button gives 3.
                    selectedMode = i + 1;

                    // The highlight is updated locally before the callback is told of the new
                    // mode.
                    refreshModes();

                    listener.onModeSelected(selectedMode);
                    break;
                }
            }
        }
    };

    KnobListener knobListener = new KnobListener() {
        @Override
        public void onValueChanged(int value) {
            // The label shows the raw knob value, before the offset below is applied.
            volumeText.setText(getResources().getString(R.string.main_vol)+String.format("%d", value));

            // Nonzero levels are shifted up by 40, so knob values 1 to 60 become 41 to 100 while 0
            // stays 0; for example, knob 20 is sent as 60. syncVolume reverses this.
            if(value > 0) {
                value += 40;
            }

            AppLog.log("DSPFragment", "Main-Vol: "+value);

            // The same encoded level is written to every address in DspParams.addrB, with one
            // setParam call for each.
            for (int j = 0; j < DspParams.addrB.length; j++) {
                int addr = DspParams.addrB[j];

                int data = VolumeCodec.encode(false, value);

                listener.setParam(addr, data);
            }
        }
    };

    // ---------------------------------------- //

    private void initViews(View v) {
        {
            LinearLayout layoutInput = (LinearLayout) v.findViewById(R.id.layout_input);

            tabViews = new TextView[DspTabs.tabIds.length];

            // Only tab ids 2, 3, 4 and 7 get views here, each placed at its slot in tabIds via
            // indexOfTab.
            tabViews[indexOfTab(2)] = (TextView) v.findViewById(R.id.tv_tab_bt);
            tabViews[indexOfTab(3)] = (TextView) v.findViewById(R.id.tv_tab_level_h);
            tabViews[indexOfTab(4)] = (TextView) v.findViewById(R.id.tv_tab_level_l);
            tabViews[indexOfTab(7)] = (TextView) v.findViewById(R.id.tv_tab_usb);

            for (int i = 0; i < DspTabs.tabIds.length; i++) {
                tabViews[i].setOnClickListener(clickListener);
            }

            // Level-H input is selected by default
            currentTab = 3;
            // currentTab is set to match the highlighted tab, so a later setCurrentTab(3) is
            // treated as no change.
            selectTab(indexOfTab(3));
        }

        {
            modeLayouts = new LinearLayout[]{
                    (LinearLayout) v.findViewById(R.id.layout_dsp_mode_1),
                    (LinearLayout) v.findViewById(R.id.layout_dsp_mode_2),
                    (LinearLayout) v.findViewById(R.id.layout_dsp_mode_3),
                    (LinearLayout) v.findViewById(R.id.layout_dsp_mode_4),
                    (LinearLayout) v.findViewById(R.id.layout_dsp_mode_5),
                    (LinearLayout) v.findViewById(R.id.layout_dsp_mode_6),
                    (LinearLayout) v.findViewById(R.id.layout_dsp_mode_7),
                    (LinearLayout) v.findViewById(R.id.layout_dsp_mode_8),
            };

            modeIcons = new ImageView[modeLayouts.length];
            modeLabels = new TextView[modeLayouts.length];

            for (int i = 0; i < modeLayouts.length; i++) {
                modeIcons[i] = (ImageView) modeLayouts[i].findViewById(R.id.iv_dsp_mode);
                modeIcons[i].setOnClickListener(clickListener);

                modeLabels[i] = (TextView) modeLayouts[i].findViewById(R.id.tv_dsp_mode);
                modeLabels[i].setOnClickListener(clickListener);
                // Labels come from the dsp_mode string array, in the same order as the layouts.
                modeLabels[i].setText(getResources().getStringArray(R.array.dsp_mode)[i]);
            }

            // Applies the initial selectedMode of 1, which highlights the first mode.
            refreshModes();
        }

        volumeText = (TextView) v.findViewById(R.id.tv_vol_main);

        knobFragment = new KnobFragment();
        knobFragment.setListener(knobListener);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.layout_knob, knobFragment);
        // commit only schedules the transaction, so the knob's own views are not built yet when
        // initViews returns, and syncVolume depends on them existing.
        ft.commit();
    }

    /**
     * Linear search for the slot of a tab id; an unknown id falls back to slot 0 instead of
     * failing.
     */
    private int indexOfTab(int tabId) {
        for (int i = 0; i < DspTabs.tabIds.length; i++) {
            if (tabId == DspTabs.tabIds[i]) {
                return i;
            }
        }

        return 0;
    }

    // 0 ~ 7 (array index)
    private void unselectMode(int id) {
        // Records the drawable only; refreshModes later applies it to the icon.
        modeBackgrounds[id] = modeNormalIcons[id];

        modeLayouts[id].setSelected(false);
    }

    private void selectMode(int id) {
        modeBackgrounds[id] = modeSelectedIcons[id];

        modeLayouts[id].setSelected(true);
    }

    /**
     * Clears all eight modes, marks the selected one, then applies the drawables; for example,
     * selectedMode 3 becomes index 2 and gets dsp_mode_3_selected.
     */
    private void refreshModes() {
        for (int i = 0; i < 8; i++) {
            unselectMode(i);
        }

        int id = selectedMode;

        // 1 ~ 8 모드 번호를 Array index로 변환...
        if (id > 0 && id <= 8) {
            id--;

            selectMode(id);
        }

        for (int i = 0; i < modeIcons.length; i++) {
            modeIcons[i].setBackgroundResource(modeBackgrounds[i]);
        }
    }

    /**
     * Takes an index into tabViews, not a tab id; callers convert with indexOfTab.
     */
    private void selectTab(int id) {
        for (int i = 0; i < DspTabs.tabIds.length; i++) {
            tabViews[i].setSelected(false);
        }

        tabViews[id].setSelected(true);
    }

    private void syncVolume() {
        // Reads only the first addrB address, because the knob writes the same data to every
        // address in addrB.
        int vol = VolumeCodec.decode(btService.getPageData(DspParams.addrB[0]));

        // Reverses the +40 offset, so 60 read back shows as 20; values of 40 or less pass through
        // unchanged.
        if(vol > 40) {
            vol = vol - 40;
        }

        knobFragment.setValue(vol);

        volumeText.setText(getResources().getString(R.string.main_vol)+String.format("%d", vol));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dsp, container, false);

        initViews(v);

        return v;
    }

    @Override
    public void onDestroy() {
        // Dropped so the destroyed fragment no longer holds the callback.
        listener = null;

        super.onDestroy();
    }

    // 첨부
    public void setBtService(BTService btService) {
        this.btService = btService;
    }

    // 리스너
    public void setListener(DspCallback l) {
        listener = l;
    }

    /**
     * Takes the one-based mode number; unlike a tap, this does not call onModeSelected.
     */
    public void setSelectedMode(int mode) {
        this.selectedMode = mode;

        refreshModes();
    }

    // Input Tab(BT/USB) 리스너 처리
    public void setCurrentTab(int tab) {
        // Skips the update when the id already matches, so repeated notifications leave the views
        // alone.
        if (tab == currentTab) return;

        currentTab = tab;

        selectTab(indexOfTab(tab));
    }

    /**
     * Redraws the mode highlight first, then reads the volume back, which needs btService set.
     */
    public void refreshDisplay() {
        refreshModes();

        syncVolume();
    }

}

/*
 * Fragment that shows a host's power functions as tappable tool buttons. Once attached, it listens
 * for broadcasts on the COMMAND and TOOLS actions. On resume, until a list has arrived, it asks
 * the service for the fixed function list of the host's master object; it also accepts ringbell
 * functions for the current call. updateTools() merges ringbell entries ahead of fixed ones and
 * builds the buttons, and each tap becomes a tool command intent carrying the chosen function. In
 * landscape the list sits in a side panel that the grip button slides out and back.
 */
package com.zensavik.vds_phone;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.PowerFunction;

import java.util.ArrayList;
import java.util.List;

public class ToolButtonsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private MainActivity mOwner;
    private ViewPropertyAnimator mAnim;
    /**
     * Whether the landscape panel is shown; each view rebuild resets it to true.
     */
    public boolean isOpen = true;

    private List<PowerFunction> mFixedFunctions = new ArrayList<>();
    private List<PowerFunction> mRingbellFunctions = new ArrayList<>();
    /**
     * Ringbell functions followed by fixed ones; button indices and click positions refer to this
     * list.
     */
    private List<PowerFunction> combinedList = new ArrayList<>();

    private ImageButton btn_grip;

    /**
     * Slide distance in pixels for closing the panel, set after the view's first layout.
     */
    private int mWidth;
    /**
     * A ListView in landscape and a LinearLayout in portrait; the code casts it according to
     * isPortrait.
     */
    private View mList;
    private View mView;

    /**
     * Set once the fixed list arrives, which stops onResume from asking for it again.
     */
    private boolean mDataLoaded = false;
    private boolean isPortrait = false;
    private ToolsReceiver mReceiver = new ToolsReceiver();
    private IntentFilter mFilter = new IntentFilter("com.zensavik.intent.action.COMMAND");
    {
        mFilter.addAction("com.zensavik.intent.action.TOOLS");
    }

    private static final String TAG = "ToolButtonsFragment";

    final static boolean mDebugEnabled = true;

    static void logi(String method, String msg) {
        Log.i(TAG, "[" + method + "] " + msg);
    }

    static void loge(String method, String msg) {
        Log.e(TAG, "[" + method + "] " + msg);
    }

    @Override
    public void onAttach(Activity activity) {
        if (mDebugEnabled) Log.d(TAG, "onAttach");

        super.onAttach(activity);
        mOwner = (MainActivity) activity;
        // Registered with MainActivity.PERMISSION_BROADCAST, so only broadcasters holding that
        // permission reach the receiver.
        mOwner.registerReceiver(mReceiver, mFilter, MainActivity.PERMISSION_BROADCAST, null);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // unregisterReceiver throws if the receiver is not registered, so the failure is logged
        // rather than allowed to crash detach.
        try {
            mOwner.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            loge("onPause", "error in unregisterReceiver(): " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (mDebugEnabled) Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // isPortrait must be set first, because view preparation uses it to decide which listeners
        // to attach.
        return prepareViewByOrientation(inflater, container);
    }

    private View prepareViewByOrientation(LayoutInflater inflater, ViewGroup container) {
        LayoutInflater li;
        // On a rebuild, the old view is taken out of the main layout before a new one replaces it.
        if (mView != null) {
            ViewGroup owner = (ViewGroup) getActivity().findViewById(R.id.layout_main);
            owner.removeView(mView);
            mView = null;
        }

        // The configuration-change path passes no inflater, so the system service is fetched
        // instead.
        if (inflater == null)
            li = (LayoutInflater) getActivity().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        else
            li = inflater;

        // The view is not attached here; onCreateView returns it to the framework, and
        // onConfigurationChanged adds it itself with its own layout params.
        mView = li.inflate(R.layout.tool_buttons, container, false);
        isOpen = true;
        final float dpi = getResources().getDisplayMetrics().densityDpi;

        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // slide distance: panel width minus 40dp
                mWidth = (int) (mView.getWidth() - 40 * dpi / 160f);
                // The listener is removed after its first call, so the distance is measured once
                // per inflated view.
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // One animator per view, reused by openPanel and closePanel for 500ms decelerating slides.
        mAnim = mView.animate().setDuration(500);
        mAnim.setInterpolator(new DecelerateInterpolator());

        mList = mView.findViewById(R.id.btn_layout);

        btn_grip = (ImageButton) mView.findViewById(R.id.btn_grip);
        // Portrait gets no list or grip listeners here; its buttons receive click listeners in
        // updateTools.
        if (!isPortrait) {
            if (mDebugEnabled) Log.d(TAG, "Preparing List for functions");
            ((ListView) mList).setOnItemClickListener(this);
            mList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Touches on the list go to the host's gesture detector, whose result decides
                    // whether the touch is consumed.
                    return mOwner.mDetector.onTouchEvent(event);
                }
            });
            btn_grip.setOnClickListener(this);
        }
        return mView;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.v(TAG, ">>>>>>>>>>>>>>> CONFIGURATION CHANGED!!!!!");
        isPortrait = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
        ViewGroup owner = (ViewGroup) getActivity().findViewById(R.id.layout_main);
        // Rebuilds the view for the new orientation, then adds it to the main layout. In portrait
        // it becomes a bar of height tool_H along the bottom; in landscape it becomes a
        // full-height strip on the left.
        prepareViewByOrientation(null, owner);
        RelativeLayout.LayoutParams params;
        if (isPortrait) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().
                    getDimensionPixelSize(R.dimen.tool_H));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        owner.addView(mView, params);
        // The new view is empty, so the buttons are rebuilt from the lists already held.
        updateTools();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (mDebugEnabled) Log.d(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        logi("onStart", "start ToolButtonsFragment");
    }

    @Override
    public void onPause() {
        logi("onPause", "pause ToolButtonsFragment");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        logi("onResume", "resume ToolButtonsFragment");
        // The request repeats on each resume until a list arrives; with no master object id,
        // nothing is sent.
        if (!mDataLoaded) {
            Intent cmd = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_FREEFUNCTION_LIST);
            String objectId = mOwner.getMasterObjectId();

            if (objectId != null) {
                cmd.putExtra("object_id", objectId);
                mOwner.startService(cmd);
            }
        }
    }

    /**
     * Adapter whose rows are each a single TextView showing a function's label and icon.
     */
    class ToolsAdapter extends ArrayAdapter<PowerFunction> {
        private LayoutInflater mInflater;

        public ToolsAdapter(Context context, int resource, List<PowerFunction> objects) {
            super(context, resource, objects);
            mInflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            // Reuses a recycled row when given one; updateTools passes null, so portrait always
            // inflates new rows.
            if (convertView == null) {
                v = mInflater.inflate(R.layout.tool_button_item, parent, false);
            } else {
                v = convertView;
            }
            PowerFunction function = getItem(position);

            // My layout has only one TextView
            TextView textView = (TextView) v;

            setFunctionDetails(textView, function);
            return v;
        }

        public void setFunctionDetails(TextView t, PowerFunction f) {
            logi("setFunctionDetails", "function id: " + f.function);

            // A description that is empty, or equals the default name for its position 0 to 3,
            // counts as not renamed, and the label from func2Label is shown instead. For example,
            // position 1 with "AUX 1" shows the label, but position 2 with "AUX 1" shows "AUX 1".
            if (f.description.isEmpty() ||
                    (f.position == 0 && (f.description.contentEquals("LCK"))) ||
                    (f.position == 1 && (f.description.contentEquals("AUX 1"))) ||
                    (f.position == 2 && (f.description.contentEquals("AUX 2"))) ||
                    (f.position == 3 && (f.description.contentEquals("AUX 3")))
                    ) {
                //are not replaced, i.e. empty
                t.setText(CommonDefs.func2Label(f.function, getContext()));
            } else {
                t.setText(f.description);
            }
            Drawable drawable;
            drawable = CommonDefs.func2Drawable(f.function, getContext());

            // The icon goes above the text in the portrait bar and to the left in the landscape
            // list.
            if (isPortrait) {
                t.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);//top
            } else {
                t.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);//left
            }
        }
    }

    private class ToolsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getIntExtra("command", 0);

            if (command == CommonDefs.CMD_VDS_FREEFUNCTION_LIST) {
                // Replaces the fixed list outright; a null extra is tolerated because updateTools
                // skips a null list.
                mFixedFunctions = intent.getParcelableArrayListExtra("list");
                mDataLoaded = true;
                updateTools();
            } else if (command == CommonDefs.CMD_VDS_FUNCTION_BY_RINGBELL) {
                logi("onReceive", "received intent with command CMD_VDS_FUNCTION_BY_RINGBELL");
                List<PowerFunction> list = intent.getParcelableArrayListExtra("list");
                String objectId = intent.getStringExtra("object-id");
                Log.d(TAG, "onReceive: received list of size: " + list.size() + " for objectId: " + objectId);

                // Ringbell functions for any object other than the current call are dropped.
                if (mOwner.isCurrentCall(objectId)) {
                    mRingbellFunctions = list;
                    updateTools();
                }
            }
        }
    }

    /**
     * Does nothing in portrait or when already open; otherwise slides the panel back to x = 0 and
     * shows the close icon.
     */
    public void openPanel() {
        if (isPortrait) {
            return;
        }
        if (!isOpen) {
            btn_grip.setImageResource(R.drawable.ic_close_tool);
            mAnim.translationX(0);
            mAnim.start();
            isOpen = true;
        }
    }

    /**
     * Slides the panel left by mWidth, leaving 40dp showing, and switches the grip to the open
     * icon.
     */
    public void closePanel() {
        if (isPortrait) {
            return;
        }
        if (isOpen) {
            btn_grip.setImageResource(R.drawable.ic_open_tool);

            mAnim.translationX(-mWidth);
            mAnim.start();
            isOpen = false;
        }
    }

    /**
     * No-op in portrait, where the panel never slides.
     */
    public void togglePanel() {
        if (isPortrait)
            return;

        if (isOpen) {
            closePanel();
        } else {
            openPanel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text:
                // Portrait buttons are added in combinedList order, so a button's index in the bar
                // is its list position, and the tap is handed to onItemClick.
                if (isPortrait) {
                    LinearLayout ll = (LinearLayout) mList;
                    int pos = ll.indexOfChild(v);
                    Log.d(TAG, "Clicked function at index: " + pos);
                    if (pos != -1)
                        onItemClick(null, v, pos, pos);
                }
                break;
            case R.id.btn_grip:
                togglePanel();
                break;
        }
    }

    public void updateTools() {
        // The list is rebuilt from scratch on each call; for example, 2 ringbell and 3 fixed
        // functions give indices 0 to 1 for ringbell and 2 to 4 for fixed.
        combinedList.clear();

        if (mRingbellFunctions != null && mRingbellFunctions.size() > 0) {
            //Add ringbell first
            combinedList.addAll(mRingbellFunctions);
        }
        if (mFixedFunctions != null)
            combinedList.addAll(mFixedFunctions);
        ToolsAdapter adapter = new ToolsAdapter(mOwner,
                R.id.text, combinedList);
        if (isPortrait) {
            LinearLayout owner = (LinearLayout) mList;
            owner.removeAllViews();
            // A LinearLayout has no adapter of its own, so each row is made by getView with no
            // recycled view and added in list order.
            for (int i = 0; i < combinedList.size(); i++) {
                //Must have the actual view to set click listener
                View view = adapter.getView(i, null, owner);
                view.setOnClickListener(this);
                owner.addView(view);
            }
        } else {
            ((ListView) mList).setAdapter(new ToolsAdapter(mOwner,
                    R.id.text, combinedList));
        }
    }

    public void removeDynamicTools() {
        // Clears and redraws only when ringbell functions are present, leaving the fixed ones in
        // place.
        if (mRingbellFunctions != null && mRingbellFunctions.size() > 0) {
            mRingbellFunctions.clear();
            updateTools();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        logi("onItemClick", "position: " + index);

        if (combinedList != null) {
            // Positions outside combinedList are logged and ignored.
            if (index < 0 || index >= combinedList.size()) {
                loge("onItemClick", "position is out of range!!!");
                return;
            }
            PowerFunction f = combinedList.get(index);
            // The chosen function travels as a Parcelable extra in a tool command sent to the
            // service.
            Intent cmd = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_TOOL_COMMAND);

            cmd.putExtra("function", f);
            mOwner.startService(cmd);
        } else {
            loge("onItemClick", "combinedList == null!!");
        }

    }
}

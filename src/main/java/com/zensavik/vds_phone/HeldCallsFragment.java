/*
 * Fragment that lists held or incoming calls as rows and shows a panel to answer or refuse the
 * selected one. Call state lives in the owning MainActivity, which is looked up by call id through
 * searchCallInfo. Each CallInfo keeps a link to its row view, and add, update and remove keep that
 * link and the row list in step. One shared ClickListener serves both the rows and the panel
 * buttons. A row click picks the call and opens the panel, and a panel button then acts on that
 * call. onAttach and onCreateView must run before add or showPanel, since those use the owner, the
 * root view and the listener.
 */
package com.zensavik.vds_phone;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

public class HeldCallsFragment extends Fragment {

	private final static String TAG = "HeldCallsFragment";

	/**
	 * Set in onAttach by a cast, so the hosting activity must be a MainActivity.
	 */
	private MainActivity mOwner = null;	// owner
	private View mView = null;	// fragment view
    private boolean isPortrait = true;
    /**
     * Inflated on the first showPanel from a ViewStub in the owner's layout, and reused after
     * that.
     */
    private View mHeldCallPanelView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "[onCreate] #ENTER");
	}

	private ClickListener mClickListener = null;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        Log.i(TAG, "[onCreateView] #ENTER");

        // Orientation is read once here and refreshed in onConfigurationChanged, which uses it to
        // place the list.
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        //
        // Prepara il layout
        //
        mView = inflater.inflate(R.layout.held_calls_fragment, container, false);
        // The list stays hidden until add puts in its first row.
        mView.setVisibility(View.INVISIBLE);
        
        //
        // Registra i handler
        //
        mClickListener = new ClickListener();

        return mView;
    }
    
    @Override
	public void onAttach(Activity activity) {
		Log.i(TAG, "[onAttach] #ENTER");
		super.onAttach(activity);
		mOwner = (MainActivity)activity;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;

        Log.v(TAG, ">>>>>>>>>>>>>>> CONFIGURATION CHANGED!, isPortrait = " + isPortrait);
        // These two lookups are only logged and do not affect the layout change.
        ViewGroup v = (ViewGroup) getActivity().findViewById(R.id.layout_main);
        View vv =  v.findViewById(R.id.held_call_box);
        Log.d(TAG, ">>> View already child of main: " + vv);
        if (mView != null) {
            Log.d(TAG, "Current Layout: " + mView.getLayoutParams());
            // The height comes from the tool_H dimension. In portrait the list sits at the bottom
            // left, and in landscape it sits at the bottom, at the start of the gesture view.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.tool_H));
            if (isPortrait) {
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            else {
                rlp.addRule(RelativeLayout.START_OF, R.id.gesture);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            Log.v(TAG, "Setting new params on view ...");
            mView.setLayoutParams(rlp);
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "[onDestroy] #ENTER");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "[onResume] #ENTER");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "[onPause] #ENTER");
	}
	
	//gestisce i click sugli elementi in attesa e sui tasti del pannello
	class ClickListener implements View.OnClickListener {

        //ultimo elemento cliccato, usato dai tasti del pannello
        View mClickedItem = null;

        /**
         * The id is read back from the object_id text that update writes into the row. The row is
         * kept so that the panel buttons clicked later know which call to act on.
         */
        void manageHeldCallItemClick(View v) {
            String oid = String.valueOf(((TextView)v.findViewById(R.id.object_id)).getText());
            CallInfo ci = mOwner.searchCallInfo(oid);

			showPanel(ci);

			mClickedItem = v;
        }

        void manageRefuseButtonClick(View v) {
            // Depends on an earlier row click having set mClickedItem; any exception from that is
            // caught in onClick and logged.
            String oid = String.valueOf(((TextView)mClickedItem.findViewById(R.id.object_id)).getText());
			mOwner.hangupCall(oid);
			hidePanel();

			mClickedItem = null;
        }

        void manageAnswerButtonClick(View v) {
            String oid = String.valueOf(((TextView)mClickedItem.findViewById(R.id.object_id)).getText());
            // The active call is put on hold first and its id is kept. The chosen call is then
            // answered if it is incoming and resumed otherwise. Last, the call that was held, if
            // any, is added as a new HELD row.
            String currentCaleeId = mOwner.holdCurrentCall(60);

            if (mOwner.searchCallInfo(oid).status == CallInfo.INCOMING)
                mOwner.answerCall(oid);
            else
                mOwner.continueCall(oid, 60);

            if (currentCaleeId != null && currentCaleeId.isEmpty() == false) {
                Log.d(TAG, "Holding current: " + currentCaleeId);
                add(currentCaleeId, CallInfo.HELD);
            }

			hidePanel();
			mClickedItem = null;
        }
		
		@Override
		public void onClick(View v) {
			// Every exception from the handlers is logged here and not passed on, so a failed
			// click leaves the panel and the selection as they were.
			try {
				switch (v.getId()) {
				case R.id.held_call_item:
					Log.i(TAG, "[onClick] view id is: held_call_item");
                    manageHeldCallItemClick(v);
					break;
				case R.id.held_call_refuse:
					Log.i(TAG, "[onClick] view id is: held_call_refuse");
                    manageRefuseButtonClick(v);
					break;
				case R.id.held_call_answer:
					Log.i(TAG, "[onClick] view id is: held_call_answer");
                    manageAnswerButtonClick(v);
					break;
				default:
					Log.e(TAG, "bad view id: " + v.getId());
					break;
			    }
			}
			catch (Exception e) {
				Log.e(TAG, "[onClick] error manage click event: " + e.getMessage());
			}
		}
	}
	
    void showPanel(CallInfo caller){
        Log.i(TAG, "[showPanel] #ENTER");

        // A ViewStub can be inflated only once, so the null check makes sure this runs on the
        // first call only.
        if (mHeldCallPanelView == null) {
            ViewStub v = (ViewStub) mOwner.findViewById(R.id.held_call_panel_stub);
            mHeldCallPanelView = v.inflate();
            mHeldCallPanelView.findViewById(R.id.held_call_refuse).setOnClickListener(mClickListener);
            mHeldCallPanelView.findViewById(R.id.held_call_answer).setOnClickListener(mClickListener);
        }

        // Falls back to the raw call id when the caller has no display name.
        String displayName = caller.display != null ? caller.display : caller.id;
        String cavatar = mOwner.mContacts.getContactAvatar(caller.id);

        TextView tv = (TextView)mOwner.findViewById(R.id.held_call_text);
        tv.setText(displayName);

        ImageView iv = (ImageView)mOwner.findViewById(R.id.held_call_avatar);

        if (caller.id.startsWith("B498") || caller.id.startsWith("B46698")){
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_targa));
        }
        else {
            try {
                // Avatar strings that Long.decode accepts, such as "42" or "0x2A", are loaded as
                // an id. Any other string, or null, throws and is loaded as a file path.
                Long id = Long.decode(cavatar);
                iv.setImageDrawable(mOwner.getDrawableFromID(id));
            }
            catch (Exception ex){
                iv.setImageDrawable(mOwner.getDrawableFromPath(cavatar));
            }
        }

        mHeldCallPanelView.setVisibility(View.VISIBLE);
    }

    void hidePanel() {
        Log.i(TAG, "[hidePanel] #ENTER");
        if (mHeldCallPanelView != null)
            mHeldCallPanelView.setVisibility(View.INVISIBLE);
    }

	
	/**
	 * Expects the owner to already hold a CallInfo for this id. The new status is stored on it,
	 * then a row is inflated, linked through CallInfo.view and filled by update before it is added
	 * to the list.
	 */
	public void add(String id, int sts){
		Log.i(TAG, "[add] #ENTER");
		CallInfo val = mOwner.searchCallInfo(id);
		val.status = sts;

		
		// Inflate a new held call item
	    LinearLayout ll = (LinearLayout)mView;
	    LayoutInflater inflater = (LayoutInflater) mOwner.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    View newView = inflater.inflate(R.layout.held_call_item, ll, false);
	    newView.setOnClickListener(mClickListener);
	    
	    val.view = newView;
	    // aggiorna il layout
	    update(id, id);
	    
	    ll.addView(newView);

		//se e' prima chiamata metto il display in vista
		if(mView.getVisibility() != View.VISIBLE)
			mView.setVisibility(View.VISIBLE);
	}
	/**
	 * Fills in the row's display name and object_id from the CallInfo found by idold, and does
	 * nothing when no row is linked. The object_id text written here is what row clicks read back.
	 */
	public void update(String idold, String idnew){
		Log.i(TAG, "[update] #ENTER");
		CallInfo val = mOwner.searchCallInfo(idold);

		if(val.view != null){
			Log.i(TAG, "[update] view is not null, update with new values");
			
			TextView tv;
			// SET DISPLAY NAME TEXT
			tv = (TextView) val.view.findViewById(R.id.display_name);
			Log.i(TAG, "[update] set display_name with value '" + val.display + "'");
			tv.setText(val.display);
			
			// SET ID TEXT
			tv = (TextView) val.view.findViewById(R.id.object_id);
			Log.i(TAG, "[update] set object_id with value '" + val.id + "'");
			tv.setText(idold);
			
			val.view.requestLayout();
		}
	}
	/**
	 * Unlinks and drops the call's row if it has one. The whole list is hidden only when the
	 * owner's call map is empty, not just when no rows are left.
	 */
	public void remove(String id){
		Log.i(TAG, "[remove] #ENTER");
		
		CallInfo v = mOwner.searchCallInfo(id);
		Log.d(TAG, "Found object for " + id + ": " + v);
		if (v.view != null) {
			v.view.setOnClickListener(null);
			((LinearLayout)mView).removeView(v.view);
			v.view = null;
		}

		//nessuna chiamata
		if(mOwner.mCalls.isEmpty()){
			mView.setVisibility(View.INVISIBLE);
		}	
	}
	/**
	 * Counts the owner's calls whose status is not VOID and returns true when there are none. For
	 * example, one VOID call and one HELD call give a count of 1, so the result is false.
	 */
	public boolean isEmpty(){
		int count = 0;
		if(mOwner.mCalls.size() > 0){
			
			for ( Map.Entry<String, CallInfo> pairs : mOwner.mCalls.entrySet()) {
		        CallInfo info = pairs.getValue();
		        if(info.status != CallInfo.VOID) //la proprio chiamata
		        	count++;
			}
		}

		// nessuna in attesa
		if(count == 0){
			return true;
		}
		
		return false;
	}
	/**
	 * Drops every row view and hides the list; the CallInfo entries in the owner's map are not
	 * touched here.
	 */
	public void reset(){
		LinearLayout ll = (LinearLayout) mView;

		ll.removeAllViews();
		mView.setVisibility(View.INVISIBLE);
	}
}

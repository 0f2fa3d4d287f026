/*
 * Lets the user choose which power functions appear as buttons on the presence widget, and in what
 * order. onStart asks a service for the function list of the first account of one type.
 * LocalReceiver takes the reply and splits the functions into two lists. Functions that have a key
 * in the "buttonsSet" preferences go to the chosen list, which is sorted by stored order. All
 * others go to the available list. Checkbox taps mark rows, SelectSelected and UnSelectSelected
 * move marked rows between the lists while adding or removing their keys, and OnPushUp and
 * OnPushDown swap order numbers with a neighbour. Each preference key has the form
 * powerId:position#function and holds that button's order number.
 */
package com.zensavik.vds_phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.PowerFunction;
import com.zensavik.vds_phone.widgets.PresenceWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ChoosePresenceWidgetButtons extends Activity {

    private static final String TAG = "ChoosePresenceWidget";

    /**
     * Name of the preferences file holding one int per chosen function, keyed
     * powerId:position#function and valued with its order number.
     */
    public static final String PREF_NAME = "buttonsSet";

    // Counter buttons selected
    private int chooseCounter = 0;

    boolean mDataLoaded = false;

    // ArrayList businness object for buttons
    private ArrayList<FuncButton> all_functions_available = new ArrayList<FuncButton>();
    /**
     * Mirrors the entries in the preferences file: a row is here exactly when its key has been
     * written and not removed by the handlers below.
     */
    private ArrayList<FuncButton> functions_choosen = new ArrayList<FuncButton>();

    //  Lists
    private ListView myList;
    private ListView functions_choosen_list;

    //  List Adapters
    private WidgetButtonsAdapter adapter;
    private WidgetButtonsAdapter functions_choosen_adapter;

    // Button
    Button getChoice;

    /**
     * Replaced wholesale by the list carried in each reply, so it holds only the latest answer.
     */
    private List<PowerFunction> mFixedFunctions = new ArrayList<PowerFunction>();
    private SharedPreferences prefs_buttonsSet;
    public LocalReceiver localreceiver;
    private IntentFilter mFilter;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The receiver and filter are built once here but registered only between onResume and
        // onPause, so a reply that arrives while the activity is paused is not seen.
        localreceiver = new ChoosePresenceWidgetButtons.LocalReceiver();
        mFilter = new IntentFilter("com.zensavik.intent.action.COMMAND");
        prefs_buttonsSet  = getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if(all_functions_available.size() > 0) all_functions_available.clear();


        setContentView(R.layout.buttonlist);

        myList = (ListView) findViewById(R.id.list);
        functions_choosen_list = (ListView) findViewById(R.id.list2);

        // The adapters wrap the same ArrayList objects that the handlers mutate in place. That is
        // why every change below is followed by notifyDataSetChanged.
        adapter = new WidgetButtonsAdapter(this,R.id.list,all_functions_available);
        functions_choosen_adapter = new WidgetButtonsAdapter(this,R.id.list2,functions_choosen);
        myList.setAdapter(adapter);
        functions_choosen_list.setAdapter(functions_choosen_adapter);


        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Only senders holding MainActivity.PERMISSION_BROADCAST can deliver to this receiver; it
        // is unregistered again in onPause.
        registerReceiver(localreceiver,mFilter, MainActivity.PERMISSION_BROADCAST, null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // get object id from the account
        String objectId = null;

        // Only the first account of this type is used, and its name is the object id sent with the
        // request. With no such account nothing is requested and both lists stay as they are.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.zensavik.infiniteplay");
        if (accounts.length > 0)
        {
            objectId = accounts[0].name;
        }

        // Check if we've valid information
        if (objectId == null) {
            Log.d(TAG, "NO OBJECT-ID FOUND!!");
            return;
        }
        // Request the functions list
        Intent cmdIntent = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_ALLPOWERFUNCTIONS_BY_CONTROLLER);
        cmdIntent.putExtra("object_id", objectId);
        startService(cmdIntent);
    }

    /**
     * Toggles the activation flag of the row whose checkbox was tapped. The row index is the row's
     * position in the list's data, so it holds while the list is scrolled.
     */
    public void OnSelectChanged(View view)
    {
        final CheckBox checkbox = (CheckBox) view;
        // Relies on the checkbox being a direct child of the row and the row a direct child of the
        // ListView; any other layout makes these casts fail.
        View row = (View) view.getParent();
        ListView mylist = (ListView)(row.getParent());
        final int index = mylist.getPositionForView(row);

        if (mylist.getId() == R.id.list)
        {
            all_functions_available.get(index).setActivated(!all_functions_available.get(index).getActivated());
            // chooseCounter counts the chosen rows and the ticks in the available list. Ticks in
            // the chosen list are marks for removal and do not count.
            if (all_functions_available.get(index).getActivated()) chooseCounter++;
            else chooseCounter--;
            adapter.notifyDataSetChanged();
        }
        else
        if (mylist.getId() == R.id.list2)
        {
            functions_choosen.get(index).setActivated(!functions_choosen.get(index).getActivated());
            functions_choosen_adapter.notifyDataSetChanged();
        }

        // More than four selections brings up a warning on a tick in the available list. Both OK
        // and cancel undo that tick, so the counter falls back to four.
        if (mylist.getId() == R.id.list && chooseCounter > PresenceWidget.LIMIT)
        {
            new AlertDialog.Builder(this)
                    .setMessage("ATTENZIONE HAI SUPERATO IL LIMITE MASSIMO \n DESELEZIONA GLI ECCEDENTI PRIMA DI SELEZIONARNE NUOVAMENTE ALTRI")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            chooseCounter--;
                            checkbox.setActivated(false);
                            all_functions_available.get(index).setActivated(false);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            chooseCounter--;
                            checkbox.setActivated(false);
                            all_functions_available.get(index).setActivated(false);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Moves a chosen row one place up by swapping its order number with the row above, in both the
     * preferences and the objects. For example, with A(order 3) at 0 and B(order 6) at 1, pushing
     * B writes 3 for B's key and 6 for A's key. B is then reinserted at index 0, and A, now at
     * index 1, gets 6. Taps in the available list are ignored, and row 0 only logs.
     */
    public void OnPushUp(View view) {
        FuncButton fnc;
        String rowKey,neighbourKey;
        View row = (View) view.getParent();
        ListView mylist = (ListView)(row.getParent());
        int position = mylist.getPositionForView(row);

        if (mylist.getId() == R.id.list2){

            if (position>0 && position<functions_choosen.size()+1){
            fnc= functions_choosen.get(position);

            rowKey =  functions_choosen.get(position).getFunctionPowerid().concat(":")
                    .concat(Integer.toString(functions_choosen.get(position).getPosition())).concat("#")
                    .concat(Integer.toString(functions_choosen.get(position).getFunctionNumber()));
            int rowOrder =  functions_choosen.get(position).getOrderNumber();

            int neighbourOrder = functions_choosen.get(position-1).getOrderNumber();
            neighbourKey =  functions_choosen.get(position-1).getFunctionPowerid().concat(":")
                    .concat(Integer.toString(functions_choosen.get(position-1).getPosition())).concat("#")
                    .concat(Integer.toString(functions_choosen.get(position-1).getFunctionNumber()));

            prefs_buttonsSet.edit().putInt(rowKey, neighbourOrder).apply();
            prefs_buttonsSet.edit().putInt(neighbourKey, rowOrder).apply();

            fnc.setOrderNumber(neighbourOrder);
            functions_choosen.remove(position);
            functions_choosen.add(position - 1, fnc);
            // After the remove and add, index position holds the former neighbour, so it takes the
            // moved row's old order.
            functions_choosen.get(position).setOrderNumber(rowOrder);

            functions_choosen_adapter.notifyDataSetChanged();
            }
            else{
                Log.i(TAG,"limit reached");
            }
        }
    }

    /**
     * Mirror of OnPushUp: swaps order numbers with the row below, so the last row only logs "limit
     * reached".
     */
    public void OnPushDown(View view) {
        FuncButton fnc;
        String rowKey,neighbourKey;
        View row = (View) view.getParent();
        ListView mylist = (ListView)(row.getParent());
        int position = mylist.getPositionForView(row);

        if (mylist.getId() == R.id.list2){

            if (position<functions_choosen.size()-1 && position>=0){
                fnc= functions_choosen.get(position);

                rowKey =  functions_choosen.get(position).getFunctionPowerid().concat(":")
                        .concat(Integer.toString(functions_choosen.get(position).getPosition())).concat("#")
                        .concat(Integer.toString(functions_choosen.get(position).getFunctionNumber()));
                int rowOrder =  functions_choosen.get(position).getOrderNumber();

                int neighbourOrder = functions_choosen.get(position + 1).getOrderNumber();
                neighbourKey =  functions_choosen.get(position+1).getFunctionPowerid().concat(":")
                        .concat(Integer.toString(functions_choosen.get(position+1).getPosition())).concat("#")
                        .concat(Integer.toString(functions_choosen.get(position + 1).getFunctionNumber()));

                prefs_buttonsSet.edit().putInt(rowKey, neighbourOrder).apply();
                prefs_buttonsSet.edit().putInt(neighbourKey, rowOrder).apply();

                fnc.setOrderNumber(neighbourOrder);
                functions_choosen.remove(position);
                functions_choosen.add(position + 1, fnc);
                // After reinsertion one slot lower, index position now holds the former lower
                // neighbour, which takes the moved row's old order.
                functions_choosen.get(position).setOrderNumber(rowOrder);

                functions_choosen_adapter.notifyDataSetChanged();
            }
            else{
                Log.i(TAG,"limit reached");
            }
        }
    }
    /**
     * Moves every ticked chosen row back to the end of the available list with order -1, and
     * deletes its preference key so a later reply puts it among the available functions.
     * Decrementing both counter and ChoosenSize after a removal re-checks the same slot, which now
     * holds the next row. For example, with [A ticked, B ticked, C], A is removed, B shifts to 0
     * and is removed too, and C stays.
     */
    public void UnSelectSelected(View view) {

        FuncButton fnc;
        String str;
        int counter = 0;
        int ChoosenSize = functions_choosen.size();

        while (counter < ChoosenSize) {
            if (functions_choosen.get(counter).getActivated()) {

                // impsto a -1 l'ordine devo togliere l'indice dal vettore

                functions_choosen.get(counter).setOrderNumber(-1);
                fnc= functions_choosen.get(counter);
                all_functions_available.add(fnc);

                str =  functions_choosen.get(counter).getFunctionPowerid().concat(":")
                        .concat(Integer.toString(functions_choosen.get(counter).getPosition())).concat("#")
                        .concat(Integer.toString(functions_choosen.get(counter).getFunctionNumber()));

                prefs_buttonsSet.edit().remove(str).apply();
                functions_choosen.remove(counter);
                fnc.setActivated(false);
                // Each moved row was counted when it was chosen, so the counter drops by one per
                // row moved.
                chooseCounter--;

                ChoosenSize--;
                counter--;
            }
            counter++;
        }
        functions_choosen_adapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves every ticked available row to the end of the chosen list and gives it an order 3 above
     * the highest value stored. chooseCounter is left alone because the tick already counted each
     * row. The same index-and-size decrement as in UnSelectSelected keeps the loop on the slot
     * that the next row shifts into.
     */
    public void SelectSelected(View view) {
        FuncButton fnc;
        String str;
        int counter = 0;
        int AvailableSize = all_functions_available.size();

        while (counter < AvailableSize) {
            if (all_functions_available.get(counter).getActivated()) {

                all_functions_available.get(counter).setOrderNumber(-2);
                // imposto a -2 l'indice occorre riordinarlo se necessario
                fnc= all_functions_available.get(counter);
                fnc.setActivated(false);

                functions_choosen.add(fnc);

                // costruisco la stringa
                str =  all_functions_available.get(counter).getFunctionPowerid().concat(":")
                        .concat(Integer.toString(all_functions_available.get(counter).getPosition())).concat("#")
                        .concat(Integer.toString(all_functions_available.get(counter).getFunctionNumber()));

                // calcolo l'indice del nuovo elemento ad un livello superiore rispetto agli altri in lista
                int max_order = 0;
                // Every value in the file is taken to be an Integer, as the cast and unboxing
                // need. The maximum is recomputed for each moved row, and apply() updates the
                // in-memory preferences at once. For example, with stored orders 3 and 6, two
                // ticked rows get 9 and then 12; with an empty file the first gets 3.
                Map<String, Integer> orderIndex = (Map<String, Integer>) prefs_buttonsSet.getAll();
                for(Map.Entry<String,Integer> entry : orderIndex.entrySet())
                {
                    int tmp = entry.getValue();
                    if (max_order<=tmp) max_order = tmp;
                }
                prefs_buttonsSet.edit().putInt(str, max_order+3).apply();
                // The last element is the row just added above, so its object order matches the
                // stored value.
                functions_choosen.get(functions_choosen.size()-1).setOrderNumber(max_order+3);
                all_functions_available.remove(counter);

                AvailableSize--;
                counter--;
            }
            counter++;
        }
        functions_choosen_adapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sent on every stop, whether or not anything changed, as an explicit broadcast to
        // PresenceWidget with a custom action.
        Intent update_presence_mod = new Intent(getApplicationContext(),PresenceWidget.class);
        update_presence_mod.setAction("android.appwidget.action.ACTION_BUTTONS_SETTINGS");
        sendBroadcast(update_presence_mod);
    }

    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause() call");
        super.onPause();
        try
        {
            // Unregistering a receiver that is not registered throws, so the error is only logged
            // and onPause still finishes.
            unregisterReceiver(localreceiver);
        }
        catch (Exception e)
        {
            Log.e(TAG, "error in unregisterReceiver(): " + e.getMessage());
        }
    }

    /**
     * On each reply carrying the function-list command and an object id, rebuilds both lists and
     * chooseCounter from scratch. Other commands and replies without an object id leave everything
     * as it is.
     */
    private class LocalReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int cmd = intent.getIntExtra("command", 0);
            if (cmd == CommonDefs.CMD_VDS_ALLPOWERFUNCTIONS_BY_CONTROLLER )
            {
                String object_id = intent.getStringExtra("object_id");
                if (object_id == null) return;

                if(all_functions_available.size() > 0) all_functions_available.clear();
                if(functions_choosen.size()!= 0) functions_choosen.clear();
                chooseCounter = 0;

                //Get functions list
                ArrayList<PowerFunction> list = intent.getParcelableArrayListExtra("list");


                if(mFixedFunctions.size() > 0) mFixedFunctions.clear();

                mFixedFunctions = list;

                // A snapshot of the preferences is taken once and matched against every function
                // in the reply.
                Map<String, ?> allEntries = prefs_buttonsSet.getAll();

                for(int j=0;j<mFixedFunctions.size();j++)
                {
                    boolean already = false;
                    int counter = 0;

                    // controllo per ogni elemento se è nella tabella
                    for(Map.Entry<String,?> entry : allEntries.entrySet().toArray(new Map.Entry[0])) {

                        counter++;

                        // Built the same way as the keys written by SelectSelected, so a stored
                        // entry matches only the same powerId, position and function.
                        String compareValue = mFixedFunctions.get(j).powerId.concat(":")
                                .concat(Integer.toString(mFixedFunctions.get(j).position)).concat("#")
                                .concat(Integer.toString(mFixedFunctions.get(j).function));

                        if (compareValue.equals(entry.getKey())) {

                            // e' nella tablla
                            already = true;

                            // ottengo il valore dal entry
                            int order_index = (Integer) entry.getValue();

                            //costruisco il nuovo oggetto e lo aggiungo all'arraylist
                            FuncButton fnc = new FuncButton(
                                    CommonDefs.func2Drawable(mFixedFunctions.get(j).function, getApplicationContext()),
                                    CommonDefs.func2Label(mFixedFunctions.get(j).function, getApplicationContext()),
                                    order_index,
                                    mFixedFunctions.get(j).function,
                                    false,
                                    mFixedFunctions.get(j).powerId,
                                    mFixedFunctions.get(j).position);
                            functions_choosen.add(fnc);
                            // chooseCounter counts restored chosen entries; it is reset above on
                            // every reply.
                            chooseCounter++;
                            break;
                        }
                    }
                    if (counter == allEntries.size() && !already ){
                        FuncButton fnc = new FuncButton(
                                CommonDefs.func2Drawable(mFixedFunctions.get(j).function, getApplicationContext()),
                                CommonDefs.func2Label(mFixedFunctions.get(j).function, getApplicationContext()),
                                -1,
                                mFixedFunctions.get(j).function,
                                false,
                                mFixedFunctions.get(j).powerId,
                                mFixedFunctions.get(j).position);
                        // Unchosen functions get order -1 and keep the order in which the reply
                        // listed them.
                        all_functions_available.add(fnc);
                    }
                }

                // orders back the functions choosen
                Collections.sort(functions_choosen, new StartComparator());

                functions_choosen_adapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
            }
        }
    }
}

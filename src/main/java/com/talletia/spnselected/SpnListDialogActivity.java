/*
 * Lists the APN groups from SPNSelectedService and applies the one the user taps, recording the
 * current subscriber id alongside it. Like the profile dialog, it clears the group in onPause
 * unless an item was picked, using isItemClicked to tell the two exits apart.
 */
package com.talletia.spnselected;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SpnListDialogActivity extends Activity {

    boolean isItemClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setTitle(R.string.sim_service);
        setContentView(R.layout.spn_list_dialog_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_info);

        ListView lv=findViewById(R.id.spnlistview);
        // Depends on the service having been created, since getInstance is null before that; the
        // same array backs the adapter and the click lookup, so position indexes it directly.
        final String[] items = SPNSelectedService.getInstance().getSpnList();
        lv.setAdapter(new ArrayAdapter<String>(SpnListDialogActivity.this,R.layout.simple_list_item_1,
                items));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            SPNSelectedService.getInstance().setNewSpn(items[position]);
            // Stores the id read now, so the next SIM load with the same id makes no new choice.
            SPNSelectedService.getInstance().setNewIMSI(SPNSelectedService.getInstance().getSubscriberId());
            Log.i("SPNSelected App", "SpnListDialogActivity item = " + items[position]);
            // Set before finish so that the pause that follows keeps the chosen group.
            isItemClicked = true;
            SpnListDialogActivity.this.finish();
        }
    });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each resumed period starts with nothing picked.
        isItemClicked = false;
        Log.i("SPNSelected App","SpnListDialogActivity,onResume ");
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("SPNSelected App","SpnListDialogActivity,onPause ,isItemClicked = "
            + isItemClicked);
        // Leaving without picking an item clears the selected APN group
        if(!isItemClicked){

            SPNSelectedService.getInstance().setNewSpn(null);
        }
        // Reset so that a later pause is judged only on what happened after it.
        isItemClicked = false;
    }
}

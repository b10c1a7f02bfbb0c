/*
 * Asks whether to choose an APN group profile: Yes opens SpnListDialogActivity in a new task and
 * closes this dialog, while No or leaving the dialog any other way clears the group through the
 * running SPNSelectedService. The isButtonYesClicked flag links the click handlers to onPause,
 * which decides whether to clear the group.
 */
package com.talletia.spnselected;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ProfileDetectedDialogActivity extends Activity {

    Button bt_yes;
    Button bt_no;
    /**
     * Set only by the Yes handler and read in onPause, so moving on to the list dialog does not
     * count as leaving without a choice.
     */
    private boolean isButtonYesClicked = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setTitle(R.string.profile_detected_title);
        setContentView(R.layout.profile_detected_dialog_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
            android.R.drawable.ic_dialog_info);

        bt_yes=findViewById(R.id.yes);
        bt_yes.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                // NEW_TASK and EXCLUDE_FROM_RECENTS match the flags the service uses to open this
                // dialog.
                Intent intent = new Intent(ProfileDetectedDialogActivity.this, SpnListDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                startActivity(intent);
                // Set before finish so that the onPause that follows sees true and keeps the
                // current group.
                isButtonYesClicked = true;
                ProfileDetectedDialogActivity.this.finish();

            }
        });

        bt_no=findViewById(R.id.no);
        bt_no.setOnClickListener(new Button.OnClickListener(){

            public void onClick(View v) {
                ProfileDetectedDialogActivity.this.finish();

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resumed period starts with no choice made.
        isButtonYesClicked = false;
        Log.i("SPNSelected App","ProfileDetectedDialogActivity,onResume ");
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i("SPNSelected App","ProfileDetectedDialogActivity,onPause ,isButtonYesClicked = "
            + isButtonYesClicked);
        // Leaving without choosing a profile clears the selected APN group
        if(!isButtonYesClicked){

            SPNSelectedService.getInstance().setNewSpn(null);
        }
        // Reset so that a later pause is judged only on what happened after it.
        isButtonYesClicked = false;
    }


}

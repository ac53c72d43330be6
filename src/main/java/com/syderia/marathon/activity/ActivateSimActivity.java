/*
 * Starts with the edit form in the container; the form calls back onActivating or
 * cancelActivateSim. Activation swaps in a result fragment, runs the server request, and writes
 * the outcome into that fragment.
 */
package com.syderia.marathon.activity;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.core.ActionCallbackListener;
import com.syderia.marathon.fragment.ActivateSimFragment;
import com.syderia.marathon.fragment.EditActivateSimFragment;
import com.syderia.marathon.fragment.OnFragmentActivateCallback;
import com.syderia.marathon.model.Error;
import com.syderia.marathon.model.apimodel.ActivceSim;

/**
 * Activates the watch's SIM card whose ICCID (extra "iccid") the login screen scanned: the form
 * asks for the owner's name, ID card number and address, then the result is shown.
 */
public class ActivateSimActivity extends BaseActivity implements OnFragmentActivateCallback {
    String iccid;
    ActivateSimFragment activateSimFragment;

    @Override
    public int getLayoutID() {
        return R.layout.activity_activate_sim;
    }

    @Override
    protected void initData() {
        // A missing extra leaves iccid null, and it is passed to the server as it is.
        iccid = getIntent().getStringExtra("iccid");
        // Runs in initData, which BaseActivity calls after setting the layout, so the container
        // already exists.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activate_container, new EditActivateSimFragment()).commit();
    }

    @Override
    public void cancelActivateSim() {
        // Closes the screen without contacting the server.
        finish();
    }

    /**
     * EditActivateSimFragment passes (name, ID card number, address).
     */
    @Override
    public void onActivating(String name, String idNumber, String address) {
        // The result fragment is committed before the request starts, so the callback has a target
        // for the outcome.
        activateSimFragment = new ActivateSimFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activate_container, activateSimFragment).commit();
        // Arguments go in the order iccid, ID number, address, name, which differs from the order
        // the form uses.
        marathonApplication.appAction.activeSim(iccid, idNumber, address, name, new ActionCallbackListener<ActivceSim, Error>() {
            @Override
            public void onSuccess(ActivceSim data) {
                activateSimFragment.activeResult(getString(R.string.activate_success));
            }

            @Override
            public void onFalure(Error error) {
                // A null error gives the plain failure text; otherwise a colon and the error's
                // message follow it.
                activateSimFragment.activeResult(getString(R.string.activate_fail)
                        + (error == null ? "" : ": " + error.getMessage()));
            }
        });
    }
}

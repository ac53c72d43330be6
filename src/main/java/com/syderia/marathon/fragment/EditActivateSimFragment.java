/*
 * Collects a name, an identity number and an address for SIM activation and hands them to the host
 * activity. The host must implement OnFragmentActivateCallback, which onAttach casts to. The
 * toolbar's navigation button calls cancelActivateSim, and the next button calls onActivating only
 * after check passes. check writes the first failing rule's message into tips, and any edit to one
 * of the three fields clears it again.
 */
package com.syderia.marathon.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;

import com.syderia.aliwearapp.R;

public class EditActivateSimFragment extends BaseFragment implements View.OnClickListener {
    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.btn_next)
    Button btn_next;
    @Bind(R.id.my_name)
    EditText my_name;
    @Bind(R.id.my_id)
    EditText my_id;
    @Bind(R.id.my_addr)
    EditText my_addr;
    @Bind(R.id.tips)
    TextView tips;
    OnFragmentActivateCallback onFragmentActivateCallback;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // OnFragmentActivateCallback.
        onFragmentActivateCallback = (OnFragmentActivateCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_editactivate_sim, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFragmentActivateCallback.cancelActivateSim();
            }
        });

        btn_next.setOnClickListener(this);

        // One shared watcher on all three fields, so editing any of them clears the current error.
        my_addr.addTextChangedListener(watcher);
        my_name.addTextChangedListener(watcher);
        my_id.addTextChangedListener(watcher);
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every change, so a stale error disappears as soon as the user types or
            // deletes anything.
            tips.setText("");
        }
    };


    /**
     * Checks name, then identity number, then address, and reports only the first failure. It
     * returns false exactly when a message was written to tips.
     */
    private boolean check() {
        boolean isSuccess = true;
        boolean ready = true;
        String tipContent = null;
        String name = my_name.getText().toString();
        String id = my_id.getText().toString().trim();
        String addr = my_addr.getText().toString();
        // 15 or 18 characters: 14 or 17 digits followed by a digit or letter, e.g.
        // "12345678901234X". matches() needs the whole trimmed string to fit, as onClick sends it.
        String id_match = "(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])";
        // Name is not trimmed, so a single space (length 1) passes.
        if (name.length() < 1) {
            tipContent = getString(R.string.tipContent_name_error);
            ready = false;
        } else if (!id.matches(id_match)) {
            tipContent = getString(R.string.tipContent_identity_card_error);
            ready = false;
        } else if (addr.length() < 8) {
            tipContent = getString(R.string.tipContent_address_error);
            ready = false;
        }
        if (!ready) {
            tips.setText(tipContent);
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Read the same way check reads them: only the id is trimmed, while name and
                // address are passed on untrimmed.
                String name =my_name.getText().toString();
                String id =my_id.getText().toString().trim();
                String addr =my_addr.getText().toString();
                if(check()){
                    onFragmentActivateCallback.onActivating(name,id,addr);
                }
                break;
        }
    }
}

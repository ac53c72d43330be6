/*
 * Shows the result of a SIM activation in a single text view. activeResult can be called from any
 * thread: it posts the string to mHandler, which is bound to the thread that creates the fragment,
 * and handleMessage writes it into tips. activeResult must only be called after onViewCreated has
 * assigned tips.
 */
package com.syderia.marathon.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syderia.aliwearapp.R;

public class ActivateSimFragment extends BaseFragment {
    private TextView tips;
    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * constructs the fragment.
     */
    private Handler mHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tips.setText((String)msg.obj);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activate_sim, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tips = (TextView) view.findViewById(R.id.tips);
    }

    public void activeResult(String result){
        Message msg = new Message();
        msg.obj = result;
        mHandler.sendMessage(msg);
    }
}

/*
 * Runs the Me screen: it shows the user's picture and name, opens the about and common-problem
 * screens, starts an email chooser for feedback, and handles logout. onClick routes each click by
 * view id, and exit opens a custom confirm dialog whose left button starts the account logout and
 * shows a non-cancelable progress dialog. The logout listener closes that dialog on the UI thread.
 * On success, and only while the account reports no login, it clears the stored user and replaces
 * the main screen with the login screen.
 */
package com.syderia.marathon.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.activity.AboutActivity;
import com.syderia.marathon.activity.CommonProblemActivity;
import com.syderia.marathon.activity.LoginActivity;
import com.syderia.marathon.activity.MainActivity;
import com.yunos.cloudkit.account.api.AccountManager;

public class MeFragment extends BaseFragment implements View.OnClickListener {

    @Bind(R.id.rl_about)
    RelativeLayout rl_about;

    @Bind(R.id.rl_question)
    RelativeLayout rl_common_problem;

    @Bind(R.id.rl_feedback)
    RelativeLayout rl_feedback;

    @Bind(R.id.exit)
    RelativeLayout exit;

    @Bind(R.id.iv_head)
    ImageView iv_head;

    @Bind(R.id.tv_nme)
    TextView tv_nme;

    Context context;

    MainActivity mainActivity;


    AlertDialog myDialog;
    private AlertDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException unless the host is a MainActivity, which supplies the
        // user info, the application and the toast helper.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //显示选手信息
        mainActivity.setUserinfo(iv_head, tv_nme);
        // Registers this fragment for the four rows so that onClick below can route their clicks
        // by id.
        setViewsOnClickListener(this, rl_about, rl_common_problem, rl_feedback, exit);
        // Built once per view and reused by every logout attempt; it is non-cancelable, so a back
        // press cannot close it while logout is in progress.
        progressDialog = new AlertDialog.Builder(mainActivity).setView(R.layout.layout_progress_logout).create();
        progressDialog.setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_about:
                //关于
                startActivity(context, AboutActivity.class);

                break;
            case R.id.rl_question:
                //常见问题
                startActivity(context, CommonProblemActivity.class);
                break;
            case R.id.rl_feedback:
                //意见反馈
                Uri uri = Uri.parse("mailto:support@mail.example");
                // ACTION_SENDTO with a mailto URI is answered by email apps, and the chooser lets
                // the user pick one each time.
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(it, getString(R.string.choose_email_client)));
                break;
            case R.id.exit:
                logoutDialog();
                break;
        }
    }

    /**
     * Description:退出登录的dialog对话框
     */
    private void logoutDialog() {
        // A new dialog is built on every tap of exit and replaces the one held in myDialog.
        myDialog = new AlertDialog.Builder(mainActivity).create();
        // show comes before the window content is replaced, because the dialog builds its own
        // content when first shown and would overwrite a layout set earlier.
        myDialog.show();
        myDialog.getWindow().setContentView(R.layout.dialog);
        myDialog.getWindow().findViewById(R.id.dialog_btn_left).setBackgroundResource(R.mipmap.btn_exit);
        myDialog.getWindow().findViewById(R.id.dialog_btn_left)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                        progressDialog.show();
                        // The listener is set after logout is called; both outcomes dismiss the
                        // progress dialog first.
                        AccountManager.instance().logout(mainActivity);
                        AccountManager.instance().setLogoutListener(new AccountManager.LogoutListener() {
                            @Override
                            public void onLogoutSuccess() {
                                dismissProgressDialog();
                                // Even after a success callback, the user is cleared and the login
                                // screen opened only if the account no longer reports a login.
                                if (!AccountManager.instance().isLogin()) {
                                    mainActivity.marathonApplication.clearUser();
                                    mainActivity.startActivityAndFinish(LoginActivity.class);
                                }
                            }

                            @Override
                            public void onLogoutFailed(int i, String s) {
                                dismissProgressDialog();
                                // The failure text from the account layer is appended to the
                                // localized message.
                                mainActivity.showToast(getString(R.string.logout_fail) + s, Toast.LENGTH_LONG);
                            }
                        });
                    }
                });
        myDialog.getWindow().findViewById(R.id.dialog_btn_right).setBackgroundResource(R.mipmap.btn_esc);
        myDialog.getWindow().findViewById(R.id.dialog_btn_right)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 关闭alert对话框架
                        myDialog.dismiss();
                    }
                });
        TextView dialog_message = (TextView) myDialog.getWindow().findViewById(R.id.dialog_context);
        dialog_message.setText(R.string.is_logout);
    }

    /**
     * Posts the dismissal to the UI thread so that logout callbacks on any thread can call it; the
     * null and isShowing check makes extra calls harmless.
     */
    public void dismissProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }


}

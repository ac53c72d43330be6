/*
 * A hidden tool screen that records watch devices. Scanning a code returns "ICCID-IMEI" text,
 * which fills the fields and starts a phone-number lookup through the application's appAction.
 * Save stores the IMEI, ICCID, phone and current time as a DeviceInfo row via DbAction. Export
 * rewrites all rows into a new text file in a cache directory, and send exports first and then
 * opens that file. Every status and phone text change is posted through mHandler, and a long press
 * on clear empties the table.
 */
package com.syderia.marathon.hidetools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.MarathonApplication;
import com.syderia.marathon.core.ActionCallbackListener;
import com.syderia.marathon.data.model.DeviceInfo;
import com.syderia.marathon.model.apimodel.PhoneInfo;
import com.syderia.marathon.utils.DataUtils;
import com.syderia.marathon.view.TransparentButton;
import com.umeng.socialize.utils.Log;
import com.yunos.cloudkit.scan.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ActivityTools extends Activity implements View.OnClickListener {

	/**
	 * Message kinds that mHandler tells apart: GET_PHONE fills the phone field and ERROR fills the
	 * status line.
	 */
	private int GET_PHONE = 0;
	private int ERROR = 1;
	/**
	 * Path of the last export in this activity instance, used by send and by the clear message; it
	 * stays null until export runs or send finds a single file.
	 */
	private String filepath = null;
	private TransparentButton scnf_code, save, clear, export, send;
	private TextView number;
	private TextView phone_number, iccid, imei, error;
	/**
	 * Assigned in onCreate after initView; getPhone uses its appAction for the lookup.
	 */
	public MarathonApplication marathonApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools);
		initView();
		marathonApplication = (MarathonApplication) getApplication();
	}

	private void initView() {
		scnf_code = (TransparentButton) findViewById(R.id.tools_bt_scan_code);
		phone_number = (TextView) findViewById(R.id.tools_phone_number);
		iccid = (TextView) findViewById(R.id.tools_iccid);
		imei = (TextView) findViewById(R.id.tools_imei);
		save = (TransparentButton) findViewById(R.id.tools_save_device_info);
		export = (TransparentButton) findViewById(R.id.tools_export);
		send = (TransparentButton) findViewById(R.id.tools_send_device_info);
		clear = (TransparentButton) findViewById(R.id.tools_clear);
		error = (TextView) findViewById(R.id.tools_error_text);
		number = (TextView) findViewById(R.id.tools_number);

		scnf_code.setOnClickListener(this);
		save.setOnClickListener(this);
		export.setOnClickListener(this);
		send.setOnClickListener(this);
		// Clearing needs a long press, and clear has no click listener, so a single tap does
		// nothing.
		clear.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				clear();
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Every click first blanks the status line, so only the result of this action stays
		// visible.
		showError("");
		switch (v.getId()) {
		case R.id.tools_bt_scan_code:
			scanAuth();
			break;
		case R.id.tools_save_device_info:
			save();
			break;
		case R.id.tools_export:
			export();
			break;
		case R.id.tools_send_device_info:
			// Send runs only when export wrote at least one row, and it then opens the newly
			// written file.
			if (export() <= 0)
				break;
			send();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 202 is the request code that scanAuth passes to the scanner.
		if (requestCode == 202 && resultCode == RESULT_OK) {
			String scandata = data.getStringExtra("SCANRESULT");
			if (scandata == null){
				showError("扫描结果为空");
				return;
			}
			if (!scandata.contains("-")){
				showError("格式错误:扫描结果不包含分隔符 - 号");
				return;
			}
			// For example "<20 digits>-<imei>" splits into two parts with a first part of at least
			// 19 characters, so it passes; only the first 19 characters are kept as the ICCID.
			if (scandata.split("-").length < 2 || scandata.split("-")[0].length() < 19){
				showError("格式错误:ICCID不足19位或缺少IMEI");
				return;
			}
			String scanIccid = scandata.split("-")[0].substring(0, 19);
				iccid.setText(scanIccid);
				imei.setText(scandata.split("-")[1]);
			// Shows the ordinal the next saved entry would get, which is the row count plus one.
			number.setText("" + (Db.getDefaultDaoSession(this).getDeviceInfoDao().count() + 1));
			if (scanIccid != null) {
				// The lookup gets the 19-character ICCID and the text after the first "-" as the
				// IMEI.
				getPhone(scanIccid, scandata.split("-")[1]);
			}

		} else if (requestCode == 202 && resultCode == RESULT_CANCELED) {
			showError("取消扫描");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posting through mHandler runs the view update on the looper of the thread that built the
	 * activity, whichever thread calls this.
	 */
	private void showError(String errorMsg) {
		Message msg = new Message();
		msg.obj = errorMsg;
		msg.what = ERROR;
		mHandler.sendMessage(msg);
	}

	private void setPhone(String number) {
		Message msg = new Message();
		msg.obj = number;
		msg.what = GET_PHONE;
		mHandler.sendMessage(msg);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread creating the activity, which is
	 * the thread that may touch these views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == GET_PHONE) {
				String phone = (String) msg.obj;
				phone_number.setText(phone);
			} else if (msg.what == ERROR) {
				String err = (String) msg.obj;
				error.setText(err);
			}
		}
	};

	private void getPhone(String iccid, String imei) {
		// Placeholder text shown while the lookup is pending.
		setPhone("获取中...");
		marathonApplication.appAction.getPhoneNumber(iccid, imei, new ActionCallbackListener<PhoneInfo, com.syderia.marathon.model.Error>() {

			@Override
			public void onSuccess(PhoneInfo data) {
				setPhone(data.getPhone());
				showError("onSuccess " + data.getPhone());
			}

			@Override
			public void onFalure(com.syderia.marathon.model.Error error) {
				setPhone("获取失败");
				// The status line shows the error's message, or "null" when no error object
				// arrives.
				showError("onSuccess " + (error == null ? null : error.getMessage()));
			}
		});
	}

	private void save() {
		// The phone field needs at least 11 characters, so the pending and failure placeholders (5
		// and 4 characters) are rejected as well as an empty field.
		if (phone_number.getText().toString().length() < 11) {
			showError("存入失败,手机号不能为空!");
			return;
		}
		try {
			DbAction.addDevice(imei.getText().toString(), iccid.getText().toString(), phone_number.getText()
					.toString(), new Date(System.currentTimeMillis()), this);
			// The count is read after the insert, so it includes the new row.
			showError("存入成功,共"+Db.getDefaultDaoSession(this).getDeviceInfoDao().queryBuilder().count()+"条数据");
		} catch (Exception e) {
			// Any exception from addDevice is reported as duplicate data.
			showError("存入失败，数据重覆！");
		}
	}

	private void clear() {
		long count = Db.getDefaultDaoSession(this).getDeviceInfoDao().count();
		if (count>0) {
			DbAction.clearAllDevice(this);
			// The message points to the exported file when this instance made one, otherwise to
			// the export directory.
			showError("已清除"+count+"条数据，数据库中已经没有数据，如果是误操作可从手机中把"+(filepath==null?(getSDCardCachePath()+"目录下的"):filepath)+"文件拷出来");
		}else{
			showError("没有数据需要清除");
		}
		// Resets the next-entry ordinal to 1, whether or not any rows were removed.
		number.setText("1");
	}

	/**
	 * Returns the number of rows written, which is 0 when the table is empty and no file is made.
	 */
	private int export() {
		int i=0;
		if (DbAction.getDeviceSize(this) < 1) {
			showError("没有数据,无法生成txt文本");
		} else {
			File file = new File(getSDCardCachePath());
			// Deletes every file in the directory so that it holds only the new export; send
			// relies on there being exactly one file when filepath is null.
			if (file.exists() && file.isDirectory()) {
				File[] fs = file.listFiles();
				for (int j = 0; j < fs.length; j++) {
					fs[j].delete();
				}
			}else{
				file.mkdir();
			}
			// The file name carries the export time down to the second.
			filepath = getSDCardCachePath()+"/marathon_watch_list_" + DataUtils.longToString(System.currentTimeMillis() / 1000L, "yyyy-MM-dd-HH-mm-ss") + ".txt";
			File f = new File(filepath);
			try {
				f.createNewFile();
			} catch (IOException e) {
				// A creation failure is only printed; the appends below still try to write.
				e.printStackTrace();
			}
			Date other=null;
			for (DeviceInfo deviceInfo : DbAction.getDeviceList(this)) {
				i++;
				Log.d("devuser", deviceInfo.getPhone_number() + "");
				// A header with the first row's time goes before the first entry.
				if (i==1) {
					FileOper.stringInertFile("=========== " + DataUtils.longToString(deviceInfo.getTime().getTime() / 1000L, null) + "\r\n", f);
				}
				// Groups the first 19 ICCID characters 5-5-5-4: "1234567890123456789" becomes
				// "12345 67890 12345 6789", followed by "J" and then the phone number on the next
				// line.
				FileOper.stringInertFile(i+".\t"+"ICCID:"+deviceInfo.getIccid().substring(0, 5)+" "+deviceInfo.getIccid().substring(5, 10)+" "+deviceInfo.getIccid().substring(10, 15)+" "+deviceInfo.getIccid().substring(15, 19)+"J\r\n\t" + deviceInfo.getPhone_number() + "\r\n\r\n", f);
				// Only the day of the month is compared, and the separator carrying the current
				// row's time is written after that row's entry.
				if (other!=null&&other.getDate()!=deviceInfo.getTime().getDate()) {
					FileOper.stringInertFile("========== " + DataUtils.longToString(deviceInfo.getTime().getTime() / 1000L, null) + "\r\n", f);
				}
				other=deviceInfo.getTime();
			}
			showError("导出" + i + "条数据");
		}
		return i;
	}

	private String getSDCardCachePath() {
		String path = null;
		// Uses external storage when it is mounted, otherwise the data directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getPath() + "/Mrathon";
		} else {
			path = Environment.getDataDirectory().getPath() + "/Mrathon";
		}
		return path;
	}

	private void send() {
		// Without an export in this instance, send reuses the single file in the directory; zero
		// files or several files abort with a message.
		if (filepath == null) {
			File file = new File(getSDCardCachePath());
			if (file.exists() && file.isDirectory()) {
				if (file.listFiles().length != 1) {
					if (file.listFiles().length < 1) {
						showError("目录下没有文件,请重新生成txt文件");
					} else {
						showError("目录下包含多个文件,请重新生成txt文件");
					}
					return;
				}
				filepath = file.listFiles()[0].getPath();
			} else {
				showError("请先生成txt文件");
				return;
			}

		}
		File file = new File(filepath);
		if (!file.exists()) {
			showError("请先生成txt文件");
		} else {
			Intent it = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse("file://" + filepath);
			it.setDataAndType(uri, "text/*");
			startActivity(it);
		}
	}

	private void scanAuth() {
		Intent it = new Intent(this, CaptureActivity.class);
		// The result returns to onActivityResult under code 202.
		startActivityForResult(it, 202);
	}

}

/*
 * Walks the tools screen end to end. It opens the screen with nine taps on the login logo, scans
 * codes through Scanner, waits for the phone lookup, then saves, exports, sends and clears the
 * records kept in Db's DeviceInfoDao. click performs a click and then idles the main looper, so
 * the work it posts has finished before the status text is read. The other two tests build
 * ActivityTools directly and check how malformed codes, a cancelled scan and an empty store are
 * reported.
 */
package com.syderia.marathon.hidetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.App;
import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.scan.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;


/**
 * The hidden tools screen: scan an "ICCID-IMEI" code, look its phone number up, keep the record in
 * the phoneMarathon database, export and send the list, clear it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityToolsTest {
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The scan button is clicked before Scanner.scan delivers the code. The phone field is then
     * polled because the lookup answers asynchronously.
     */
    static void scan(final Activity tools, String code, final String phone) throws Exception {
        click(tools, R.id.tools_bt_scan_code);
        Scanner.scan(tools, code);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return text(tools, R.id.tools_phone_number).equals(phone);
            }
        });
    }

    @Test
    public void scanLookUpSaveExportSendAndClear() throws Exception {
        App.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity login = App.launch();
        // Nine taps on the logo open the tools screen, which App.next returns.
        for (int i = 0; i < 9; i++) {
            login.findViewById(R.id.img_yunos_logo).performClick();
        }
        Activity tools = App.next();

        scan(tools, "89860116000000000012-860000000000001", "13800000001");
        // The ICCID shown is the first 19 digits of the 20 before the dash. The IMEI is the part
        // after the dash.
        assertEquals("8986011600000000001", text(tools, R.id.tools_iccid));
        assertEquals("860000000000001", text(tools, R.id.tools_imei));
        // The values asserted for this field track the stored record count plus one: 1 with
        // nothing saved, 2 after one save, and 1 again once the store is cleared.
        assertEquals("1", text(tools, R.id.tools_number));
        click(tools, R.id.tools_save_device_info);
        assertEquals("存入成功,共1条数据", text(tools, R.id.tools_error_text));
        // Saving the same pair again is refused as a duplicate, so the store still holds one
        // record.
        click(tools, R.id.tools_save_device_info);
        assertEquals("存入失败，数据重覆！", text(tools, R.id.tools_error_text));

        // no number for this pair: the lookup fails and the record is refused
        scan(tools, "89860116000000000021-860000000000001", "获取失败");
        assertEquals("2", text(tools, R.id.tools_number));
        click(tools, R.id.tools_save_device_info);
        assertEquals("存入失败,手机号不能为空!", text(tools, R.id.tools_error_text));

        click(tools, R.id.tools_export);
        // Only the one saved record is exported, because the refused pairs never reached the
        // store.
        assertEquals("导出1条数据", text(tools, R.id.tools_error_text));
        // External storage was marked mounted at the start of the test. Export writes one file
        // into the "Mrathon" folder there.
        File dir = new File(Environment.getExternalStorageDirectory(), "Mrathon");
        File[] exported = dir.listFiles();
        assertEquals(1, exported.length);
        String list = new String(Files.readAllBytes(exported[0].toPath()), StandardCharsets.UTF_8);
        // Each entry is numbered and CRLF-terminated, with the ICCID in groups of five. The phone
        // number follows on its own tab-indented line.
        assertTrue(list, list.contains("1.\tICCID:89860 11600 00000 0001J\r\n\t13800000001\r\n"));

        // send exports afresh (the old file goes) and opens the new file
        click(tools, R.id.tools_send_device_info);
        Intent send = shadowOf(tools).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, send.getAction());
        assertEquals("text/*", send.getType());
        // The VIEW intent points at the file now in the folder. A count of one shows the earlier
        // export was replaced, not kept beside the new one.
        assertEquals(dir.listFiles()[0].getPath(), send.getData().getPath());
        assertEquals(1, dir.listFiles().length);

        View clear = tools.findViewById(R.id.tools_clear);
        // Clearing is bound to a long click, not a plain click.
        clear.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(tools, R.id.tools_error_text).startsWith("已清除1条数据"));
        // Checks the store itself, not just the status text.
        assertEquals(0, Db.getDefaultDaoSession(tools).getDeviceInfoDao().count());
        assertEquals("1", text(tools, R.id.tools_number));
    }

    @Test
    public void aCodeWithoutDashOrACancelledScanIsReportedAndAnEmptyListIsNeitherSentNorCleared() throws Exception {
        Activity tools = Robolectric.buildActivity(ActivityTools.class).setup().get();
        // Empties the store so the send and clear checks below run on an empty list, whatever an
        // earlier test left behind.
        Db.getDefaultDaoSession(tools).getDeviceInfoDao().deleteAll();

        click(tools, R.id.tools_bt_scan_code);
        Scanner.scan(tools, "89860116000000000012");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("格式错误:扫描结果不包含分隔符 - 号", text(tools, R.id.tools_error_text));
        click(tools, R.id.tools_bt_scan_code);
        // A null result is the cancelled case. It leaves the ICCID field empty.
        Scanner.scan(tools, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消扫描", text(tools, R.id.tools_error_text));
        assertEquals("", text(tools, R.id.tools_iccid));

        click(tools, R.id.tools_send_device_info);
        assertEquals("没有数据,无法生成txt文本", text(tools, R.id.tools_error_text));
        // With nothing stored, send starts no activity.
        assertNull(shadowOf(tools).getNextStartedActivity());
        tools.findViewById(R.id.tools_clear).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("没有数据需要清除", text(tools, R.id.tools_error_text));
    }

    @Test
    public void aCodeWithAShortIccidOrNoImeiIsReported() throws Exception {
        Activity tools = Robolectric.buildActivity(ActivityTools.class).setup().get();
        // One code has a 10-digit part before the dash and the other has nothing after it. Both
        // give the same format message.
        for (String code : new String[] {"8986011600-860000000000001", "89860116000000000012-"}) {
            click(tools, R.id.tools_bt_scan_code);
            Scanner.scan(tools, code);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("格式错误:ICCID不足19位或缺少IMEI", text(tools, R.id.tools_error_text));
        }
    }
}

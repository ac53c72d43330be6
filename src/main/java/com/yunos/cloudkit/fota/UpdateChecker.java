/*
 * Asks a remote update server whether an update exists and passes the parsed answer to
 * UpdateService. Each check method posts a Runnable to the inherited mHandler. That Runnable
 * builds a parameter map, calls the shared XML service with a base URL plus "/update/manifest",
 * and always hands the result (null after an exception) to context.setUpdateInfo. The base URL
 * comes from a system property, with a fixed default when the property is unset. checkWatchUpdate
 * reads the stored device info for the current address, while the other builders return fixed
 * maps. Because address is read when the Runnable executes, a setAddress call made before that
 * moment is what counts.
 */
package com.yunos.cloudkit.fota;

import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.fotasdk.api.IOsUpdateXmlService;
import com.yunos.fotasdk.httpxml.OsUpdateXmlService;
import com.yunos.fotasdk.model.FotaRootXmlInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateChecker extends AbstractHandlerThread {

  private final String TAG = "UpdateChecker";

  /**
   * Receives every check result through setUpdateInfo, which moves the service out of
   * STATUS_CHECKING.
   */
  private UpdateService context;

  /**
   * Key for SharedPreferencesUtil lookups. UpdateService constructs this object before any address
   * is known, so it can be null until setAddress runs.
   */
  private String address;

  /**
   * One service instance, built with a null argument, is reused by every check posted on this
   * handler.
   */
  private IOsUpdateXmlService osUpdateXmlService = null;

  public UpdateChecker(UpdateService context, String address) {
    super("UpdateChecker");
    this.context = context;
    this.address = address;
    osUpdateXmlService = new OsUpdateXmlService(null);
  }

  public void checkWatchUpdate() {
    // The analytics event is sent on the caller's thread before the request is queued, so it
    // counts requested checks rather than finished ones.
    UTMini.sendUTData(UTMini.FOTA_CHECK);
    mHandler.post(new Runnable() {
      public void run() {
        FotaRootXmlInfo updateInfo = null;
        try {
          // The property "cloudkit.fota.server" replaces the default base when set;
          // "/update/manifest" is appended in either case.
          updateInfo =
              osUpdateXmlService.getUpdateInfoFromRemote(
                  System.getProperty("cloudkit.fota.server", "https://updates.example") + "/update/manifest",
                  buildDeviceParams());
        } catch (Exception e) {
          // Only the message is logged, and it may be null for some exceptions; updateInfo stays
          // null.
          CKLOG.Error(TAG, e.getMessage());
        }
        // This call is made even when the request threw and updateInfo is still null; the service
        // then reports a network error instead of staying in the checking state.
        context.setUpdateInfo(updateInfo);
      }
    });
  }

  /**
   * Builds the request map from the device record stored under address. LinkedHashMap keeps the
   * keys in the order they are put.
   */
  private Map<String, String> buildDeviceParams() {
    Map<String, String> p = new LinkedHashMap<String, String>();

    // Empty-string defaults mean every key is still sent when no device record exists for the
    // address.
    String productType = "";
    String phone = "";
    String aliyun = "";
    String system = "";
    String uuid = "";
    DeviceInfo info = SharedPreferencesUtil.getDeviceInfo(address);
    CKLOG.Debug("", "get update info:" + address);
    if (null != info) {
      productType = info.getDeviceModel();
      phone = info.getInternalName();
      aliyun = info.getInternalVersion();
      system = info.getVersion();
      // The uuid is read only when a device record exists, so a stored uuid without a record is
      // sent as "".
      uuid = SharedPreferencesUtil.getCuuid(address);
    }
    CKLOG.Debug("", "info:" + "productType=" + productType + ";phone=" + phone + ";aliyun="
        + aliyun + ";system=" + system + ";uuid=" + uuid);
    CKLOG.Verbose(TAG, "Get watch uuid " + uuid);
    p.put("productType", productType);
    p.put("phone", phone);
    p.put("system", system);
    p.put("aliyun", aliyun);
    p.put("uuid", uuid);
    // Unlike the fixed builders, this map sends placeholder base and kernel values and no imei
    // key.
    p.put("base", "unnecessary");
    p.put("kernel", "unnecessary");
    return p;
  }

  private void check() {
    mHandler.post(new Runnable() {
      public void run() {
        FotaRootXmlInfo updateInfo = null;
        try {
          updateInfo =
              osUpdateXmlService.getUpdateInfoFromRemote(
                  System.getProperty("cloudkit.fota.server", "https://updates.example") + "/update/manifest",
                  buildParams());
        } catch (Exception e) {
          CKLOG.Error(TAG, "Exception:" + e.getMessage());
        }
        context.setUpdateInfo(updateInfo);
      }
    });
  }

  /**
   * Used by checkUpdate2. It differs from checkWatchUpdate only in reading "cloudkit.fota.server2"
   * for the base and sending buildParams2's fixed map.
   */
  protected void check2() {
    mHandler.post(new Runnable() {
      public void run() {
        FotaRootXmlInfo updateInfo = null;
        try {
          updateInfo =
              osUpdateXmlService.getUpdateInfoFromRemote(
                  System.getProperty("cloudkit.fota.server2", "https://10.125.2.166") + "/update/manifest",
                  buildParams2());
        } catch (Exception e) {
          CKLOG.Error(TAG, "Exception:" + e.getMessage());
        }
        context.setUpdateInfo(updateInfo);
      }
    });
  }

  private void check3() {
    mHandler.post(new Runnable() {
      public void run() {
        FotaRootXmlInfo updateInfo = null;
        try {
          updateInfo =
              osUpdateXmlService.getUpdateInfoFromRemote(
                  System.getProperty("cloudkit.fota.server3", "https://10.125.0.102:7002") + "/update/manifest",
                  buildParams3());
        } catch (Exception e) {
          CKLOG.Error(TAG, "Exception:" + e.getMessage());
        }
        context.setUpdateInfo(updateInfo);
      }
    });
  }

  private void check4() {
    mHandler.post(new Runnable() {
      public void run() {
        FotaRootXmlInfo updateInfo = null;
        try {
          updateInfo =
              osUpdateXmlService.getUpdateInfoFromRemote(
                  System.getProperty("cloudkit.fota.server", "https://updates.example") + "/update/manifest",
                  buildParams4());
        } catch (Exception e) {
          CKLOG.Error(TAG, "Exception:" + e.getMessage());
        }
        context.setUpdateInfo(updateInfo);
      }
    });
  }

  /**
   * Returns a fixed map with no uuid key, regardless of address.
   */
  private Map<String, String> buildParams() {
    Map<String, String> p = new LinkedHashMap<String, String>();

    p.put("productType", "WASU_A200");

    p.put("phone", "K-Touch W65010RT");

    p.put("imei", "999456789010000111");

    p.put("system", "1.5.1.12-RT-20120425.170658");

    p.put("base", "591310_8370_WCDMA_V3000,591310_8370_WCDMA_V3000");

    p.put("aliyun", "TBW591314_8374_V90051");

    p.put("kernel", "2.6.38.6");
    return p;
  }

  /**
   * Fixed map with no productType key; applist is sent as a JSON array string.
   */
  private Map<String, String> buildParams2() {
    Map<String, String> p = new LinkedHashMap<String, String>();
    p.put("phone", "MagicBox_beta17R");
    p.put("imei", "1709A9F23CD942065501AA4D15F5C27D");
    p.put("system", "1.0.0-R-20131213.1612");
    p.put("base", "780914yy");
    p.put("aliyun", "rrr");
    p.put("kernel", "2.6.38.6");
    p.put("applist", "[{\"com.yunos.fotamanager\":\"0\"}]");
    return p;
  }

  /**
   * Fixed map that, unlike the others, also carries updateType and uuid.
   */
  private Map<String, String> buildParams3() {
    Map<String, String> p = new LinkedHashMap<String, String>();

    p.put("phone", "C217E1");

    p.put("imei", "869881000283443");

    p.put("system", "2.1.0-E1-20130730.1430");

    p.put("base", "MOLY.WR8.W1248.MD.WG.MP.V7.P1,+2013/04/10+00:41");

    p.put("aliyun", "C2+20130730-143328");

    p.put("updateType", "0x8000");

    p.put("productType", "C2");

    p.put("uuid", "5C6657F3D3376274A7558A4B60EEE393");

    p.put("kernel", "3.4.5");

    p.put("applist", "[{\"com.aliyun.wireless.vos.appstore\":\"20130729\"}]");
    return p;
  }

  private Map<String, String> buildParams4() {
    Map<String, String> p = new LinkedHashMap<String, String>();

    p.put("productType", "MagicBox");

    p.put("phone", "MagicBox17R");

    p.put("imei", "847A44B1C2322654276A720365208486");

    p.put("system", "1.5.0-R-20131231.1040");

    p.put("base", "unknown");

    p.put("aliyun", "JDQ39.20131231");

    p.put("kernel", "3.0.50");
    return p;
  }

  /**
   * Not synchronized with the handler thread. The new value is seen by any buildDeviceParams call
   * that runs after it.
   */
  public void setAddress(String address) {
    this.address = address;
  }

}

package com.yunos.cloudkit.devices.connection.wifi;

/**
 *
 * Description: WIFI连接器实现类
 */

public class WifiManager {

}

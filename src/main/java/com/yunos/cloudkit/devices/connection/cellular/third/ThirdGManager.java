package com.yunos.cloudkit.devices.connection.cellular.third;

import com.yunos.cloudkit.devices.connection.cellular.CellularManager;

/**************
 * 3G蜂窝逻辑处理单元
 *
 */
public class ThirdGManager implements CellularManager {

}

package com.yunos.cloudkit.devices.connection.cellular.fourth;

import com.yunos.cloudkit.devices.connection.cellular.CellularManager;

/**************
 * 4G蜂窝逻辑处理单元
 *
 */
public class FourthGManager implements CellularManager {

}

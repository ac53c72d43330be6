package com.yunos.cloudkit.devices.connection.cellular;

/**
 * 蜂窝连接管理器接口
 */
public interface CellularManager {

}

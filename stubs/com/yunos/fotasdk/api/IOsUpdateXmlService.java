/*
 * Stand-in for the FOTA client library's update query (com.yunos.fotasdk, not available).
 */
package com.yunos.fotasdk.api;

import com.yunos.fotasdk.model.FotaRootXmlInfo;

import java.util.Map;

public interface IOsUpdateXmlService {

    /** Sends params to the update server at url and returns its answer; throws when it can't be had. */
    FotaRootXmlInfo getUpdateInfoFromRemote(String url, Map<String, String> params) throws Exception;
}

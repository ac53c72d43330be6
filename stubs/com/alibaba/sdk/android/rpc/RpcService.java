// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.rpc;

import com.alibaba.sdk.android.rpc.model.RpcRequest;

import org.json.JSONObject;

import java.io.IOException;

import standin.cloud.CloudServer;

/**
 * Hands each request to the cloud replacement (standin.cloud.CloudServer, POST /rpc at the URL in
 * the system property standin.cloud.url) and returns its answer.
 */
public class RpcService {
    public String invoke(RpcRequest request) throws IOException {
        String body;
        try {
            body = new JSONObject().put("target", request.target).put("version", request.version)
                    .put("params", new JSONObject(request.params)).toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        return CloudServer.post("/rpc", body);
    }
}

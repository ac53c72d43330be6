/*
 * Stand-in for the FOTA client library's update query over HTTP (com.yunos.fotasdk, not available):
 * posts the device's parameters form-encoded to the update server and reads its XML answer,
 * <update><hasUpdate/><systemVersion/><updateInfoText/><app><packageName/><url/><size/><md5/></app>...</update>.
 */
package com.yunos.fotasdk.httpxml;

import android.content.Context;
import android.util.Xml;

import com.yunos.fotasdk.api.IOsUpdateXmlService;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.SystemAppXmlInfo;
import com.yunos.fotasdk.util.UpdateLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class OsUpdateXmlService implements IOsUpdateXmlService {

    public OsUpdateXmlService(Context context) {
    }

    @Override
    public FotaRootXmlInfo getUpdateInfoFromRemote(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        UpdateLog.d("query " + url + "?" + body);
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(10000);
        http.setReadTimeout(10000);
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            OutputStream out = http.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("update server answered " + http.getResponseCode());
            }
            InputStream in = http.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            http.disconnect();
        }
    }

    private static FotaRootXmlInfo parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        FotaRootXmlInfo info = new FotaRootXmlInfo();
        SystemAppXmlInfo app = null;
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.END_TAG && "app".equals(parser.getName())) {
                info.getSystemAppXmlInfos().add(app);
                app = null;
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("app".equals(tag)) {
                app = new SystemAppXmlInfo();
            } else if ("hasUpdate".equals(tag)) {
                info.setHasUpdate(Boolean.parseBoolean(parser.nextText().trim()));
            } else if ("systemVersion".equals(tag)) {
                info.setSystemVersion(parser.nextText().trim());
            } else if ("updateInfoText".equals(tag)) {
                info.setUpdateInfoText(parser.nextText().trim());
            } else if (app != null && "packageName".equals(tag)) {
                app.setPackageName(parser.nextText().trim());
            } else if (app != null && "url".equals(tag)) {
                app.setUrl(parser.nextText().trim());
            } else if (app != null && "size".equals(tag)) {
                app.setSize(Long.parseLong(parser.nextText().trim()));
            } else if (app != null && "md5".equals(tag)) {
                app.setMd5(parser.nextText().trim());
            }
        }
        return info;
    }
}

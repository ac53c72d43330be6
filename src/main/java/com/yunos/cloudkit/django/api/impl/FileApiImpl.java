/*
 * Each request gets its URL from the environment's server, a path and query parameters. It runs
 * through djangoClient.execute and has its JSON body parsed by Gson into the response class. A
 * DjangoClientException becomes DJANGO_401 and any other exception becomes DJANGO_400, both in a
 * response built by failure. uploadDirect may make two requests: the rapid check, then the upload
 * itself. downloadBatch keeps a 200 reply unread for the caller.
 */
package com.yunos.cloudkit.django.api.impl;

import com.google.gson.Gson;
import com.yunos.cloudkit.django.DjangoClient;
import com.yunos.cloudkit.django.config.ConnectionManager;
import com.yunos.cloudkit.django.exception.DjangoClientException;
import com.yunos.cloudkit.django.io.output.ProgressOutputStream;
import com.yunos.cloudkit.django.module.req.FileUpReq;
import com.yunos.cloudkit.django.module.req.FilesDownReq;
import com.yunos.cloudkit.django.module.req.GetFilesMetaReq;
import com.yunos.cloudkit.django.module.resp.DjangoResp;
import com.yunos.cloudkit.django.module.resp.FileUpResp;
import com.yunos.cloudkit.django.module.resp.FilesDownResp;
import com.yunos.cloudkit.django.module.resp.GetFilesMetaResp;
import com.yunos.cloudkit.django.util.DjangoConstant;
import com.yunos.cloudkit.tools.CKLOG;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;

/**
 * The file API over HTTP. The server answers JSON {code, msg, ...}; a download answers the
 * file's bytes. Failures come back as responses carrying their code, never as null.
 */
public class FileApiImpl extends AbstractApiImpl implements FileApi {
    private static final String TAG = "django";
    /**
     * One Gson instance serves every parse in this object.
     */
    private final Gson gson = new Gson();

    public FileApiImpl(DjangoClient djangoClient, ConnectionManager<HttpClient> connectionManager) {
        super(djangoClient, connectionManager);
    }

    /**
     * With an MD5 the server is asked first whether it holds the file ("rapid" upload); only
     * when it does not (404) are the bytes sent.
     */
    @Override
    public FileUpResp uploadDirect(final FileUpReq req) {
        // Without an MD5 the rapid check is skipped and the bytes are always sent.
        if (req.getMd5() != null) {
            FileUpResp rapid = call(new HttpGet(url("/file/rapid", "md5", req.getMd5())), FileUpResp.class);
            // Any code other than 404 ends the upload here, including a 400 or 401 from a failed
            // rapid request, and no bytes are sent.
            if (rapid.getCode() != DjangoConstant.DJANGO_404) {
                return rapid;
            }
        }
        // A null ext or md5 is left out of the query by url(), while name is always included.
        HttpPost post = new HttpPost(url("/file/upload", "name", req.getFile().getName(), "ext", req.getExt(), "md5", req.getMd5()));
        post.setEntity(new FileEntity(req.getFile(), ContentType.APPLICATION_OCTET_STREAM) {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                // The wrapper sees each byte the entity writes to the connection, so the
                // listener's progress follows the actual transfer.
                ProgressOutputStream progress = new ProgressOutputStream(out, req.getListener());
                super.writeTo(progress);
                progress.flush();
            }
        });
        return call(post, FileUpResp.class);
    }

    @Override
    public GetFilesMetaResp getFilesMeta(GetFilesMetaReq req) {
        return call(new HttpGet(url("/file/meta", "ids", req.getFileId())), GetFilesMetaResp.class);
    }

    /**
     * On success the response is handed on open; the caller reads it and then releases it.
     */
    @Override
    public FilesDownResp downloadBatch(FilesDownReq req) {
        try {
            HttpResponse response = djangoClient.execute(new HttpGet(url("/file/download", "id", req.getFileId())));
            // Only a 200 leaves the entity unread for streaming. Other statuses have their body
            // read here as a JSON error.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                FilesDownResp resp = new FilesDownResp();
                resp.setResp(response);
                return resp;
            }
            return parse(EntityUtils.toString(response.getEntity(), "UTF-8"), FilesDownResp.class);
        } catch (DjangoClientException e) {
            return failure(FilesDownResp.class, DjangoConstant.DJANGO_401, e.getMessage());
        } catch (Exception e) {
            return failure(FilesDownResp.class, DjangoConstant.DJANGO_400, e.getMessage());
        }
    }

    /**
     * The whole body is read into a string, which consumes the entity before returning.
     */
    private <T extends DjangoResp> T call(HttpUriRequest request, Class<T> type) {
        try {
            HttpResponse response = djangoClient.execute(request);
            return parse(EntityUtils.toString(response.getEntity(), "UTF-8"), type);
        } catch (DjangoClientException e) {
            CKLOG.Error(TAG, "no token: " + e.getMessage());
            return failure(type, DjangoConstant.DJANGO_401, e.getMessage());
        } catch (Exception e) {
            // Only the URI's path is logged, not its query.
            CKLOG.Error(TAG, request.getURI().getPath() + " failed: " + e);
            return failure(type, DjangoConstant.DJANGO_400, e.getMessage());
        }
    }

    private <T extends DjangoResp> T parse(String body, Class<T> type) {
        T resp = gson.fromJson(body, type);
        // Gson returns null for an empty body. For example, an empty non-200 reply becomes a
        // DJANGO_400 response whose message is the body.
        return resp != null ? resp : failure(type, DjangoConstant.DJANGO_400, body);
    }

    /**
     * The response class needs an accessible no-argument constructor. Otherwise the reflection
     * error escapes as an IllegalStateException instead of a coded response.
     */
    private static <T extends DjangoResp> T failure(Class<T> type, int code, String msg) {
        try {
            T resp = type.getDeclaredConstructor().newInstance();
            resp.setCode(code);
            resp.setMsg(msg);
            return resp;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The server address with the path and the non-null parameters, URL-encoded.
     */
    private String url(String path, String... params) {
        // The server is read from the current environment on every call.
        StringBuilder sb = new StringBuilder(connectionManager.getEnv().getServer()).append(path);
        char sep = '?';
        try {
            // Parameters come as name/value pairs; a trailing name without a value is ignored and
            // null values are skipped. For example, ("/file/upload","name","a
            // b.txt","ext",null,"md5","x") gives server + "/file/upload?name=a+b.txt&md5=x".
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    sb.append(sep).append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                    sep = '&';
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}

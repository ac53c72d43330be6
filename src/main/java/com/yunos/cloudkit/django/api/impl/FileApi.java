/*
 * Three blocking calls of the Django file service; FileApiImpl reports failures as a code and
 * message inside the returned response object.
 */
package com.yunos.cloudkit.django.api.impl;

import com.yunos.cloudkit.django.module.req.FileUpReq;
import com.yunos.cloudkit.django.module.req.FilesDownReq;
import com.yunos.cloudkit.django.module.req.GetFilesMetaReq;
import com.yunos.cloudkit.django.module.resp.FileUpResp;
import com.yunos.cloudkit.django.module.resp.FilesDownResp;
import com.yunos.cloudkit.django.module.resp.GetFilesMetaResp;

/**
 * Upload, metadata and download of the Django file service.
 */
public interface FileApi {
    FileUpResp uploadDirect(FileUpReq req);

    GetFilesMetaResp getFilesMeta(GetFilesMetaReq req);

    FilesDownResp downloadBatch(FilesDownReq req);
}

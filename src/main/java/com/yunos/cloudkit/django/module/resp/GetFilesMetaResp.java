package com.yunos.cloudkit.django.module.resp;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata of the files asked for; empty when the server knows none of them.
 */
public class GetFilesMetaResp extends DjangoResp {
    private List<DjangoFileInfoResp> filesMeta = new ArrayList<DjangoFileInfoResp>();

    public List<DjangoFileInfoResp> getFilesMeta() {
        return filesMeta;
    }
}

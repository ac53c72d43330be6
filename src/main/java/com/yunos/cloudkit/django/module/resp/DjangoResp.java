package com.yunos.cloudkit.django.module.resp;

import com.yunos.cloudkit.django.util.DjangoConstant;

/**
 * Code and message of a Django answer. A code that was never set reads as DJANGO_OK.
 */
public class DjangoResp {
    private int code = DjangoConstant.DJANGO_OK;
    private String msg;

    public boolean isSuccess() {
        return code == DjangoConstant.DJANGO_OK;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "code=" + code + ";msg=" + msg;
    }
}

/*
 * Stand-in for the Gson copy shaded into the Taobao SDK (com.taobao.google.gson), which can't be
 * had. It hands on to com.google.gson.Gson, with the members the SDK calls.
 */
package com.taobao.google.gson;

public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public String toJson(Object src) {
        return gson.toJson(src);
    }
}

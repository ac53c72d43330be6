package com.yunos.cloudkit.django.util;

/**
 * Result codes of the Django file service; they follow the HTTP status codes the server answers.
 */
public class DjangoConstant {
    public static final int DJANGO_OK = 200;
    public static final int DJANGO_400 = 400;
    /** No token could be had, or the server refused it. */
    public static final int DJANGO_401 = 401;
    public static final int DJANGO_404 = 404;
}

// Stand-in for the Umeng share SDK's SHARE_MEDIA (an outside SDK): the share targets the app uses.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA, ALIPAY
}

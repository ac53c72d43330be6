// Stand-in for the Umeng share SDK's ShareContent (an outside SDK): the content of a share.
package com.umeng.socialize;

import com.umeng.socialize.media.UMImage;

public class ShareContent {
    public UMImage mMedia;
}

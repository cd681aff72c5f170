// Stand-in for the Facebook SDK's share dialog (com.facebook.share.widget): no dialog; it logs the
// link, quote and hashtag under the tag "ShareDialog".
package com.facebook.share.widget

import android.app.Activity
import android.util.Log
import com.facebook.share.model.ShareLinkContent

object ShareDialog {
    @JvmStatic
    fun show(activity: Activity, content: ShareLinkContent) {
        Log.i("ShareDialog", "share ${content.contentUrl} quote ${content.quote} hashtag ${content.shareHashtag?.hashtag}")
    }
}

/*
 * Layout that forwards download confirmation and cancellation to a bound native feed ad. Both
 * actions do nothing until setAdData has supplied an ad.
 */
package com.tapsdk.tapad.group.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

/**
 * 自定义二次确认布局
 */
@KeepForSdk
public class DirichletDownloadConfirmFrameLayout extends FrameLayout {

    public DirichletDownloadConfirmFrameLayout(Context context) {
        super(context);
    }

    public DirichletDownloadConfirmFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DirichletDownloadConfirmFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DirichletDownloadConfirmFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Set after construction, since none of the constructors takes an ad; passing null unbinds it.
     */
    private DirichletNativeFeedAd ad;

    public void setAdData(DirichletNativeFeedAd ad) {
        this.ad = ad;
    }

    @KeepForSdk
    public void cancelDownload() {
        // Read into a local once, so a concurrent setAdData(null) between the check and the call
        // cannot cause a null dereference.
        DirichletNativeFeedAd ad = this.ad;
        if (ad != null) {
            ad.cancelDownload();
        }
    }

    @KeepForSdk
    public void confirmDownload() {
        DirichletNativeFeedAd ad = this.ad;
        if (ad != null) {
            ad.confirmDownload();
        }
    }
}

// Stand-in for the Google AdMob ad service (com.google.ads), which this project cannot have: it
// serves no ads. Only the members the app calls.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view an ad would show in, inflated from a layout. Every request is answered with no ad.
 */
public class AdView extends FrameLayout implements Ad {
    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (mAdListener != null) {
            mAdListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
        }
    }

    public void stopLoading() {
    }
}

// Stand-in for the Google AdMob ad service (com.google.ads), which this project cannot have: it
// serves no ads. Only the members the app calls.
package com.google.ads;

/**
 * Told what became of an ad request.
 */
public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}

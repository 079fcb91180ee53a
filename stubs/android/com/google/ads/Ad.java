// Stand-in for the Google AdMob ad service (com.google.ads), which this project cannot have: it
// serves no ads. Only the members the app calls.
package com.google.ads;

/**
 * Something that shows ads; passed to the AdListener.
 */
public interface Ad {
}

/*
 * Callback that hands finished track details to the caller.
 */
package com.caldedex.sholawatmerdu;

interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails details);
}

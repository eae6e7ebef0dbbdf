/*
 * Hook that reports an int enable code together with the MusicTrack it concerns.
 */
package com.weltavan.lighting.callback;

import com.weltavan.lighting.model.MusicTrack;

public interface StatusListener {
    void onStatusChanged(int enable, MusicTrack device);
}

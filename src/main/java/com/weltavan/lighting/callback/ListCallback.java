/*
 * Hook that delivers a loaded list of MusicTrack items to its caller.
 */
package com.weltavan.lighting.callback;

import com.weltavan.lighting.model.MusicTrack;

import java.util.List;

public interface ListCallback {

    void onLoaded(List<MusicTrack> items);
}

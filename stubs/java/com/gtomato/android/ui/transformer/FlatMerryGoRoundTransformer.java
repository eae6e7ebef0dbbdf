// Stand-in for gtomato CarouselView's FlatMerryGoRoundTransformer (not served by Maven Central): only what this app calls.
package com.gtomato.android.ui.transformer;

import android.view.View;

import com.gtomato.android.ui.widget.CarouselView;

/**
 * Items ride a merry-go-round seen from the front: each item is a quarter turn per item width
 * from the front, so it shrinks with the cosine of that angle (to half size at the sides) and
 * items further round are drawn behind nearer ones.
 */
public class FlatMerryGoRoundTransformer implements CarouselView.ViewTransformer {
    @Override
    public void transform(View view, float position) {
        double angle = Math.min(Math.PI / 2, Math.abs(position) * Math.PI / 4);
        float scale = 0.5f + 0.5f * (float) Math.cos(angle);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setTranslationZ(-Math.abs(position));
    }
}

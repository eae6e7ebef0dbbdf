package com.weltavan.lighting.image;

import c.a.a.k;
import c.a.a.l;
import c.a.a.m;

// Request builder whose chained calls return this type
public class ImageRequestBuilder<TranscodeType> extends k<TranscodeType> {

    /**
     * Package-private, so builders come from ImageRequestManager and not from outside callers.
     */
    ImageRequestBuilder(c.a.a.e_2 glide, l requestManager, Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    /**
     * The superclass works on this builder in place, so this returns this rather than a new
     * builder.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> a(c.a.a.t.d_2 requestOptions) {
        super.a(requestOptions);
        return (ImageRequestBuilder)this;
    }

    /**
     * Cloning goes through the superclass and narrows the result, so a copy keeps this builder
     * type.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        return ((ImageRequestBuilder)super.clone());
    }

    @Override
    public ImageRequestBuilder<TranscodeType> m(m<?, ? super TranscodeType> transitionOptions) {
        super.m(transitionOptions);
        return (ImageRequestBuilder)this;
    }

    @Override
    public ImageRequestBuilder<TranscodeType> i(Object o) {
        super.i(o);
        return (ImageRequestBuilder)this;
    }
}

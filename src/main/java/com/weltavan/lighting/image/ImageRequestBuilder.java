/*
 * Request builder that keeps the ImageRequestBuilder type through chained apply, transition, load
 * and clone calls, so callers of ImageRequestManager can chain without casting. The mutating calls
 * run on the parent and then return this, while clone casts the copy that the parent returns.
 */
package com.weltavan.lighting.image;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

// Request builder whose chained calls return this type
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Package-private, so only code in this package, such as ImageRequestManager.as, can create
     * one.
     */
    ImageRequestBuilder(com.bumptech.glide.Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.RequestOptions requestOptions) {
        super.apply(requestOptions);
        // Raw cast of this; the parent's return value is ignored, so the caller keeps the builder
        // that was changed in place.
        return (ImageRequestBuilder)this;
    }

    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        return ((ImageRequestBuilder)super.clone());
    }

    @Override
    public ImageRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        super.transition(transitionOptions);
        return (ImageRequestBuilder)this;
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(Object o) {
        super.load(o);
        return (ImageRequestBuilder)this;
    }
}

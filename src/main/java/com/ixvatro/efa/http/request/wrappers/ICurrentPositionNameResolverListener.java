package com.ixvatro.efa.http.request.wrappers;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Odv;

/**
 * Receives the name that CurrentPositionNameResolver found for the current position.
 */
public interface ICurrentPositionNameResolverListener {

    /** The best match of the stop finder, or an Odv named "unknown point" when none matched. */
    void onResult(Odv odv);

    void onAborted(HttpRequest request);
}

package com.fenvitro.bwc.common2;

/**
 * OkHttp 的回调，HttpRequester 以这个名字使用它。
 */
public interface Callback extends okhttp3.Callback {
}

/*
 * Transformer for Observable chains: subscription work runs on the RxJava IO pool, and every
 * downstream signal is posted to the main looper through OutAppHandlerUtil.
 */
package com.sen.basic.net;

import com.sen.basic.util.OutAppHandlerUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.schedulers.Schedulers;

/**
 * 请求在IO线程执行，结果回到主线程
 */
public class ScheTransFormer<T> implements ObservableTransformer<T, T> {

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        return upstream.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(OutAppHandlerUtil::runInMainTheard));
    }
}

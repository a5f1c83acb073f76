/*
 * One Retrofit client for the log server is built when the class loads, and its two form-posting
 * endpoints are handed out as Observables. The header names are collected once, by reflection,
 * from BaseHeadInfo's public fields. An OkHttp interceptor then asks BaseHeadInfo for each value
 * on every request, so values are read at send time, not when the client is built.
 */
package net;

import android.text.TextUtils;

import com.obdano.optimization.base.BaseHeadInfo;
import com.sen.basic.bean.BaseBean;
import com.sen.basic.constants.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Requests to the log server, each carrying the BaseHeadInfo headers that have a value.
 */
public class ApiModel {

    /**
     * Each call form-encodes the map as the fields of one POST, relative to LOG_HOST.
     */
    interface LogService {
        @FormUrlEncoded
        @POST("log/inner")
        Observable<BaseBean> innerLog(@FieldMap Map<String, String> map);

        @FormUrlEncoded
        @POST("log/ad")
        Observable<BaseBean> adLog(@FieldMap Map<String, String> map);
    }

    //BaseHeadInfo声明的全部请求头名
    private static final List<String> HEADER_NAMES = new ArrayList<>();

    static {
        // getFields lists public fields in no fixed order, and headers are added in that order.
        for (Field field : BaseHeadInfo.class.getFields()) {
            try {
                HEADER_NAMES.add((String) field.get(null));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private final LogService service;

    /**
     * Created only after the static block above has filled HEADER_NAMES, since static initializers
     * run in text order.
     */
    public static final ApiModel instance = new ApiModel();

    private ApiModel() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder builder = chain.request().newBuilder();
                    for (String name : HEADER_NAMES) {
                        String value = BaseHeadInfo.getHeaderValue(name);
                        // Null or empty values are skipped, so an unset header is left out of the
                        // request.
                        if (!TextUtils.isEmpty(value)) {
                            builder.header(name, value);
                        }
                    }
                    return chain.proceed(builder.build());
                })
                .build();
        // LOG_HOST is read once here; Retrofit requires the base URL to end with a slash.
        service = new Retrofit.Builder()
                .baseUrl(Constants.LOG_HOST)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(LogService.class);
    }

    public Observable<BaseBean> innerLog(Map<String, String> map) {
        return service.innerLog(map);
    }

    public Observable<BaseBean> adLog(Map<String, String> map) {
        return service.adLog(map);
    }
}

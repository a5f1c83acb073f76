/*
 * Records app events and ad events as JSON strings, keeps them in two stored lists, and uploads
 * each list in batches as RxJava requests. The public send methods set canSkipOaid, build a record
 * with a persisted per-category sequence number, and append it to the inner or ad list. After that
 * they either start a repeating ten-second timer or, for ad show events, upload at once. An upload
 * reads the whole list, posts its records as one JSON array with the stored token, and on failure
 * writes the batch back. Uploads only run when canSkipOaid, getUserOaidFinish or a non-empty
 * stored "huosuqluser_oaid" value allows them.
 */
package com.obdano.optimization.logreport

import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sen.basic.base.BaseApplication
import com.sen.basic.bean.BaseBean
import com.sen.basic.constants.Constants
import com.sen.basic.net.ScheTransFormer
import com.sen.basic.util.JsonUtil
import com.sen.basic.util.LgUtil
import com.sen.basic.util.OutAppHandlerUtil
import com.sen.basic.util.SPUtils

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.concurrent.ExecutorService

import kotlin.jvm.JvmStatic

import net.ApiModel

/**
 * As a Kotlin object it has one instance, so the timer, counters, flags and composite below are
 * shared by every caller and every thread that calls in.
 */
object LogReportManager {

    /**
     * Serializes and parses the stored lists, which are JSON arrays whose elements are whole
     * records kept as strings.
     */
    private val mGson = Gson()
    private var mTimer: CountDownTimer? = null
    /**
     * Created lazily by startCrashTimer and restarted from its own onFinish, so once started it
     * keeps firing every ten seconds for the rest of the process.
     */
    private var mCrashTimer: CountDownTimer? = null
    /**
     * Time in milliseconds of the last keep-alive sent by upAlive; it starts at 0, so the first
     * upAlive call in a process always sends.
     */
    private var lastUpTime = 0L
    /**
     * Only the set-based save methods use this executor; when it is null, the save runnable is
     * never run and the record is lost.
     */
    private val sService: ExecutorService? = SingleLineUtil.getInstance()?.single
    /**
     * Holds the disposable of every upload request; only upAdCrashData and upInnerCrashData delete
     * theirs when the request ends, while the others stay in it.
     */
    val mCompositeSubscription = CompositeDisposable()

    //广告触发
    const val adTrigger = "B0101"
    //广告显示
    const val adShow = "B0102"
    //广告点击
    const val adClick = "B0103"
    //广告失败
    const val adFail = "B0105"
    //广告加载
    const val adLoad = "B0106"

    private const val isCrash = true
    private const val isAdCrash = true

    /**
     * Shared stagger counter for both set-based save methods: successive calls give 1, 2, 3, 4, 5,
     * then 0 (6 is reset), then 1 again.
     */
    private var logNum = 0

    /**
     * Only read in this object, as one of the three conditions that allow an upload; it is public
     * so other code can set it.
     */
    var getUserOaidFinish = false
    /**
     * Every send method overwrites this flag, so its value reflects the most recent send call, and
     * the timer's onFinish reads whatever value is current at that moment.
     */
    var canSkipOaid = false

    /**
     * 上报主动日志
     *
     */
    @JvmStatic
    public fun sendInnerEvent(logInnerType: LogInnerType?) {
        // A null type is dropped before anything is stored, counted or scheduled.
        if (logInnerType == null) return
        canSkipOaid = false
        reportInnerLog(logInnerType, null)
    }

    /**
     * 上报主动日志
     */
    @JvmStatic
    public fun sendOutInnerEvent(logInnerType: LogInnerType?) {
        if (logInnerType == null) return
        // Setting it to true lets the next timer tick upload without the oaid condition, until any
        // other send call sets it back to false.
        canSkipOaid = true
        reportInnerLog(logInnerType, null)
    }

    /**
     * 上报主动日志
     */
    public fun sendInnerEvent(logInnerType: LogInnerType?, data: String?) {
        // data is merged with a "first" flag by toInnerJson when it parses as a JSON map;
        // otherwise it is stored as given.
        if (logInnerType == null) return
        canSkipOaid = false
        reportInnerLog(logInnerType, data)
    }

    /**
     * 上报视频日志
     */
    public fun sendInnerEvent(logInnerType: LogInnerType?, videogroupid: String, videotime: Int, videopaytime: Int) {
        if (logInnerType == null) return
        canSkipOaid = false
        // Only this overload supplies the three video values, so they become top-level fields of
        // the record only here.
        reportInnerLog(logInnerType, videogroupid, videotime, videopaytime)
    }

    /**
     * 接入topon不传adInfo 上报广告日志  AdInfo传null
     */
    public fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?) {
        if (logAdType == null) return
        canSkipOaid = false
        // With adInfo and showEcpmInfo both null, toAdJson writes ecpm 0 together with the format
        // and placement fields.
        reportAdLog(logAdType, type, null, null, adType, adId, null, null, null, null)
    }

    /**
     * 不传adInfo上报广告日志 AdInfo传null
     */
    public fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?,
                           data: String?, taskId: String?) {
        if (logAdType == null) return
        canSkipOaid = false
        // taskId is merged into the data map, or becomes the whole data map when data is null.
        reportAdLog(logAdType, type, null, null, adType, adId, data, taskId, null, null)
    }

    /**
     * 接入topon不传adInfo 上报广告日志  AdInfo传null
     */
    public fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?, data:
    String?) {
        if (logAdType == null) return
        canSkipOaid = false
        reportAdLog(logAdType, type, null, null, adType, adId, data, null, null, null)
    }

    /**
     * 接入topon传adInfo 上报广告日志
     */
    public fun sendAdEvent(logAdType: LogAdType?, type: String?, adInfo: Any?, adType: String?, taskId: String?) {
        if (logAdType == null) return
        canSkipOaid = false
        // A non-null adInfo makes toAdJson leave out ecpm, showid, format and placement.
        reportAdLog(logAdType, type, adInfo, null, adType, null, null, taskId, null, null)
    }

    /**
     * 接入topon传adInfo 上报广告日志
     */
    public fun sendAdEvent(logAdType: LogAdType?, type: String?, adInfo: Any?, adType: String?) {
        if (logAdType == null) return
        canSkipOaid = false
        reportAdLog(logAdType, type, adInfo, null, adType, null, null, null, null, null)
    }

    //视频日志
    private fun reportInnerLog(type: LogInnerType, videogroupid: String, videotime: Int, videopaytime: Int) {
        // The record is saved on the caller's thread before the timer is requested, so it is
        // already stored when the first tick runs.
        saveInnerCrashLog(BaseApplication.context!!, toInnerJson(type, null, videogroupid, videotime, videopaytime))
        // Only the first call ever creates the timer; later calls leave its running countdown
        // unchanged.
        startCrashTimer(BaseApplication.context!!)
    }

    //事件日志
    private fun reportInnerLog(type: LogInnerType, data: String?) {
        saveInnerCrashLog(BaseApplication.context!!, toInnerJson(type, data, null, null, null))
        startCrashTimer(BaseApplication.context!!)
    }

    //事件日志
    private fun reportInnerLogNew(type: LogInnerType, data: String?) {
        // The record goes to the executor-based set save, and startTimer then uploads only the ad
        // list, not the inner list.
        val jsonObject = toInnerJsonObject(type, data)
        saveInnerCrashLogNew(BaseApplication.context!!, jsonObject.toString())
        startTimer(BaseApplication.context!!)
    }

    private fun reportAdLogNew(type: LogAdType, adtype: String?, adInfo: Any?, adError: String?, toponadformat: String?, toponplacementid: String?,
                               taskId: String?, showEcpmInfo: Any?, showId: String?) {
        // Unlike toAdJson, the data map here carries only the first flag and taskId.
        val jsonObject = toAdJsonObject(type, adtype, adInfo, adError, toponadformat,
            toponplacementid, taskId, showEcpmInfo, showId)
        saveAdCrashLog(BaseApplication.context!!, jsonObject.toString())
        startTimer(BaseApplication.context!!)
    }

    /**
     * adtype is the caller's type string and is compared with adShow; show events upload
     * immediately, and every other event relies on the repeating timer.
     */
    private fun reportAdLog(type: LogAdType, adtype: String?, adInfo: Any?, adError: String?, toponadformat: String?, toponplacementid: String?,
                            data: String?, taskId: String?, showEcpmInfo: Any?, showId: String?) {
        saveAdCrashLog(BaseApplication.context!!, toAdJson(type, adtype, adInfo, adError, toponadformat,
                toponplacementid, data, taskId, showEcpmInfo, showId))
        //上报
        if (adtype == adShow) {
            // When the condition fails, the show record stays stored until a timer tick or
            // refreshCrashData sends it; this branch does not start the timer.
            if (canSkipOaid || getUserOaidFinish || SPUtils.get(BaseApplication.context!!, "huosuqluser_oaid", "").isNotEmpty()) {
                upAdCrashData(BaseApplication.context!!)
            }
        } else {
            startCrashTimer(BaseApplication.context!!)
        }
    }

    private fun startCrashTimer(context: Context) {
        // The null check and the timer construction both run inside the Runnable handed to
        // OutAppHandlerUtil.runInMainTheard, not on the caller's thread.
        OutAppHandlerUtil.runInMainTheard(Runnable {
            if (mCrashTimer == null) {
                // 计时结束后重新开始，循环补传缓存的日志
                mCrashTimer = object : CountDownTimer(10_000, 1_000) {
                    override fun onTick(l: Long) {

                    }

                    override fun onFinish() {
                        // Restarting before the upload begins the next ten-second cycle at once,
                        // which is what makes the timer repeat.
                        mCrashTimer!!.start()
                        // The condition is checked again at each finish, using the context
                        // captured by the first startCrashTimer call.
                        if (canSkipOaid || getUserOaidFinish || SPUtils.get(context, "huosuqluser_oaid", "").isNotEmpty()) {
                            upInnerCrashData(context)
                            upAdCrashData(context)
                        }
                    }
                }
                if (mCrashTimer != null) {
                    mCrashTimer!!.start()
                }
            }
        })
    }

    /**
     * Sends both lists right away without the oaid condition that the timer path checks.
     */
    fun refreshCrashData(context: Context) {
        LgUtil.e("LogReportManager","refreshCrashData")
        upInnerCrashData(context)
        upAdCrashData(context)
    }

    /**
     * Reads the whole ad list and removes the key before the request, so records saved while the
     * request is in flight start a new list. On success nothing else is needed. On failure the
     * sent batch is appended after any newer records: if [a,b] was sent and c was saved meanwhile,
     * the stored list becomes [c,a,b].
     */
    internal fun upAdCrashData(context: Context) {
        val dataArray = JSONArray()
        val crashAdData = SPUtils.get(BaseApplication.context, "huosuqllog_crash_ad", "") as String
        if (TextUtils.isEmpty(crashAdData)) return
        val type = object : TypeToken<MutableList<String>>() {}.type
        val dataList = JsonUtil.parseJsonToList<String>(crashAdData, type) as List<String>
        SPUtils.remove(context, "huosuqllog_crash_ad")
        if (dataList.isNotEmpty()) {
            for (data in dataList) {
                // Each stored string is parsed back into an object, so the posted body is an array
                // of objects rather than an array of strings.
                val jsonObject = JSON.parseObject(data)
                dataArray.add(jsonObject)
            }
            LgUtil.i("applog", "upAdCrashData-------------->$dataArray")
            val jsonStr = dataArray.toString()
            val postHashMap = HashMap<String, String>()
            postHashMap["json"] = jsonStr
            // The token is read at send time, so a token stored after the records were queued is
            // still used.
            postHashMap["token"] = SPUtils.get(BaseApplication.context, "huosuqluser_token", "") as String
            // A finished request is deleted from the composite, so the repeating timer does not
            // keep every past disposable and its batch.
            var disposable: Disposable? = null
            // The disposable var is assigned by also after subscribe returns, and doFinally reads
            // it when the request terminates so that only this request's entry is deleted.
            mCompositeSubscription.add(reportAdLog(postHashMap)
                .doFinally { disposable?.let { mCompositeSubscription.delete(it) } }
                .subscribe(Consumer<BaseBean> { }, Consumer {
                    // 处理请求失败的逻辑
                    val crashAdData = SPUtils.get(BaseApplication.context, "huosuqllog_crash_ad", "") as String
                    val  type = object : TypeToken<MutableList<String>>() {}.type
                    // Reads the list as it stands at failure time, because new records may have
                    // been saved since the key was removed.
                    val dataListOld = JsonUtil.parseJsonToList<String>(crashAdData, type) as ArrayList<String>?
                    if (dataListOld != null) {
                        dataListOld.addAll(dataList)
                        val listData = mGson.toJson(dataListOld)
                        SPUtils.put(context, "huosuqllog_crash_ad", listData)
                    } else {
                        // Nothing was stored while the request was in flight, so the failed batch
                        // alone becomes the stored list.
                        val dataListNew = mutableListOf<String>()
                        dataListNew.addAll(dataList)
                        val listData = mGson.toJson(dataListNew)
                        SPUtils.put(context, "huosuqllog_crash_ad", listData)
                    }
                }).also { disposable = it })
        }
    }

    /**
     * Same flow as upAdCrashData for the inner list: take the whole list, remove the key, post it,
     * and on failure append the batch after newer records.
     */
    internal fun upInnerCrashData(context: Context) {
        val dataArray = JSONArray()
        val crashInnerData = SPUtils.get(BaseApplication.context, "huosuqllog_crash_inner", "") as String
        if (TextUtils.isEmpty(crashInnerData)) return
        val type = object : TypeToken<MutableList<String>>() {}.type
        val dataList = JsonUtil.parseJsonToList<String>(crashInnerData, type) as List<String>
        SPUtils.remove(context, "huosuqllog_crash_inner")
        if (dataList.size > 0) {
            for (data in dataList) {
                val jsonObject = JSON.parseObject(data)
                dataArray.add(jsonObject)
            }
            LgUtil.i("applog", "upInnerCrashData-------------->$dataArray")
            val jsonStr = dataArray.toString()
            val postHashMap = HashMap<String, String>()
            postHashMap["json"] = jsonStr
            postHashMap["token"] = SPUtils.get(BaseApplication.context, "huosuqluser_token", "") as String
            // A finished request is deleted from the composite, so the repeating timer does not
            // keep every past disposable and its batch.
            var disposable: Disposable? = null
            mCompositeSubscription.add(reportInnerLog(postHashMap)
                .doFinally { disposable?.let { mCompositeSubscription.delete(it) } }
                .subscribe(Consumer<BaseBean> { }, Consumer {
                    // 处理请求失败的逻辑
                    val crashInnerData = SPUtils.get(BaseApplication.context, "huosuqllog_crash_inner", "") as String
                    val  type = object : TypeToken<MutableList<String>>() {}.type
                    val dataListOld = JsonUtil.parseJsonToList<String>(crashInnerData, type) as ArrayList<String>?
                    if (dataListOld != null) {
                        dataListOld.addAll(dataList)
                        val listData = mGson.toJson(dataListOld)
                        SPUtils.put(context, "huosuqllog_crash_inner", listData)
                    } else {
                        val dataListNew = mutableListOf<String>()
                        dataListNew.addAll(dataList)
                        val listData = mGson.toJson(dataListNew)
                        SPUtils.put(context, "huosuqllog_crash_inner", listData)
                    }
                }).also { disposable = it })
        }
    }

    /**
     * Does not schedule anything; when the oaid condition holds it uploads the ad list at once
     * through upAdData.
     */
    private fun startTimer(context: Context) {
        if (canSkipOaid || getUserOaidFinish || SPUtils.get(context, "huosuqluser_oaid", "").isNotEmpty()) {
            upAdData(context)
        }
    }

    /**
     * The counter is bumped on the caller's thread, but the sleep reads logNum when the runnable
     * runs, so the delay is 0 to 50 ms depending on later calls. The write stores a string set
     * under the inner key.
     */
    internal fun saveInnerCrashLogNew(context: Context, jsonbject: String) {
        logNum += 1
        if (logNum > 5) {
            logNum = 0
        }
        val runnable = Runnable {
            try {
                Thread.sleep(10L * logNum)
                val crashData = SPUtils.get(context, "huosuqllog_crash_inner", emptySet<String>())
                if (crashData != null) {
                    // The new HashSet leaves the set returned by SPUtils.get unmodified; as a set,
                    // an identical record string is kept only once.
                    val newCrashData = HashSet(crashData)
                    newCrashData.add(jsonbject)
                    SPUtils.put(context, "huosuqllog_crash_inner", newCrashData)
                } else {
                    val newCrashData = HashSet<String>()
                    newCrashData.add(jsonbject)
                    SPUtils.put(context, "huosuqllog_crash_inner", newCrashData)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        sService?.execute(runnable)
    }

    //统计持久化入库
    private fun saveInnerCrashLog(context: Context, jsonbject: String) {
        var upListTmp: MutableList<String>?
        val crashData = SPUtils.get(context, "huosuqllog_crash_inner", "") as String
        if (TextUtils.isEmpty(crashData)) {
            upListTmp = mutableListOf()
            upListTmp.add(jsonbject)
            val listData = mGson.toJson(upListTmp)
            SPUtils.put(context, "huosuqllog_crash_inner", listData)
        } else {
            val type = object : TypeToken<MutableList<String>>() {}.type
            upListTmp = mGson.fromJson(crashData, type)
            upListTmp!!.add(jsonbject)
            val listData = mGson.toJson(upListTmp)
            SPUtils.put(context, "huosuqllog_crash_inner", listData)
        }
    }

    //统计持久化入库
    private fun saveInnerCrashLog(context: Context, oldList: List<String>) {
        var upListTmp: MutableList<String>?
        val crashData = SPUtils.get(context, "huosuqllog_crash_inner", "") as String
        if (TextUtils.isEmpty(crashData)) {
            upListTmp = mutableListOf()
            upListTmp.addAll(0, oldList)
            val listData = mGson.toJson(upListTmp)
            SPUtils.put(context, "huosuqllog_crash_inner", listData)
        } else {
            val type = object : TypeToken<MutableList<String>>() {}.type
            upListTmp = mGson.fromJson(crashData, type)
            upListTmp!!.addAll(0, oldList)
            val listData = mGson.toJson(upListTmp)
            SPUtils.put(context, "huosuqllog_crash_inner", listData)
        }
    }

    /**
     * Same as saveInnerCrashLogNew for the ad key, with a 30 ms step (0 to 150 ms); it shares
     * logNum with the inner variant, so calls of both kinds advance the same counter.
     */
    internal fun saveAdCrashLogNew(context: Context, jsonbject: String) {
        logNum += 1
        if (logNum > 5) {
            logNum = 0
        }
        val runnable = Runnable {
            try {
                Thread.sleep(30L * logNum)
                val crashData = SPUtils.get(context, "huosuqllog_crash_ad", emptySet<String>())
                if (crashData != null) {
                    val newCrashData = HashSet(crashData)
                    newCrashData.add(jsonbject)
                    SPUtils.put(context, "huosuqllog_crash_ad", newCrashData)
                } else {
                    val newCrashData = HashSet<String>()
                    newCrashData.add(jsonbject)
                    SPUtils.put(context, "huosuqllog_crash_ad", newCrashData)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        sService?.execute(runnable)
    }

    /**
     * Appends to the ad string list on the caller's thread; reportAdLog and reportAdLogNew both
     * save through here before any upload.
     */
    private fun saveAdCrashLog(context: Context, jsonbject: String) {
        var adUpListTmp: MutableList<String>
        val adCrashData = SPUtils.get(context, "huosuqllog_crash_ad", "") as String
        if (TextUtils.isEmpty(adCrashData)) {
            adUpListTmp = mutableListOf()
            adUpListTmp.add(jsonbject)
            val listData = mGson.toJson(adUpListTmp)
            SPUtils.put(context, "huosuqllog_crash_ad", listData)
        } else {
            val type = object : TypeToken<MutableList<String>>() {}.type
            adUpListTmp = mGson.fromJson(adCrashData, type)
            adUpListTmp.add(jsonbject)
            val listData = mGson.toJson(adUpListTmp)
            SPUtils.put(context, "huosuqllog_crash_ad", listData)
        }
    }

    /**
     * Uploads only when the list is non-empty and the agreement flag is false; because the flag
     * defaults to true, a missing flag blocks the upload. The key is not removed before sending.
     */
    private fun upInnerData(context: Context) {
        val crashData = SPUtils.get(context, "huosuqllog_crash_inner", "") as String
        val showAgreement = SPUtils.get(context, "huosuqlshowAgreement", true)
        if (!TextUtils.isEmpty(crashData) && !showAgreement) {
            val type = object : TypeToken<MutableList<String>>() {}.type
            val upListTmp = mGson.fromJson<MutableList<String>>(crashData, type)
            if (upListTmp != null && upListTmp.size > 0) {
                sendRequest(context, upListTmp, true)
            }
        }
    }

    /**
     * Empty record strings are skipped when building the body but still count in upListTmp for the
     * trimming done on success.
     */
    private fun sendRequest(context: Context, upListTmp: List<String>, isCrash: Boolean) {
        val jsonArray = JSONArray()
        for (data in upListTmp) {
            if (TextUtils.isEmpty(data)) continue
            val jsonObject = JSON.parseObject(data)
            jsonArray.add(jsonObject)
        }
        val jsonStr = jsonArray.toString()
        LgUtil.i("applog", "应用内日志上报jsonStr---------------->$jsonStr")
        if (!TextUtils.isEmpty(jsonStr)) {
            val postHashMap = HashMap<String, String>()
            postHashMap["json"] = jsonStr
            postHashMap["token"] = SPUtils.get(BaseApplication.context, "huosuqluser_token", "") as String
            mCompositeSubscription.add(reportInnerLog(postHashMap)
                .subscribe(Consumer { baseBean ->
                    if (isCrash) {
                        val crashData = SPUtils.get(context, "huosuqllog_crash_inner", "") as String
                        val type = object : TypeToken<ArrayList<String>>() {}.type
                        val crashList = mGson.fromJson<ArrayList<String>>(crashData, type)
                        if (crashList != null) {
                            // 按已上报的条数移除缓存中最前面的日志
                            for (it in upListTmp) {
                                if (crashList.size > 0) {
                                    crashList.removeAt(0)
                                }
                            }
                            if (crashList.size > 0) {
                                val listData = mGson.toJson(crashList)
                                SPUtils.put(context, "huosuqllog_crash_inner", listData)
                            } else {
                                // An empty string is written instead of removing the key; readers
                                // treat it as nothing stored through TextUtils.isEmpty.
                                SPUtils.put(context, "huosuqllog_crash_inner", "")
                            }
                        }
                    }
                }, Consumer<Throwable> {
                    if (isCrash) {
                        // On failure the sent batch is inserted at the front of the stored inner
                        // list.
                        saveInnerCrashLog(context, upListTmp)
                    }
                }))
        }
    }

    /**
     * Sends an already built body; success needs no action, and on failure fialureJson is queued
     * through the executor-based set save.
     */
    private fun sendRequestNew(context: Context, jsonStr: String, fialureJson: JSONObject, type: LogInnerType) {
        if (!TextUtils.isEmpty(jsonStr)) {
            val postHashMap = HashMap<String, String>()
            postHashMap["json"] = jsonStr
            postHashMap["token"] = SPUtils.get(BaseApplication.context, "huosuqluser_token", "") as String
            mCompositeSubscription.add(reportInnerLog(postHashMap).subscribe(Consumer<BaseBean> { },
                Consumer<Throwable> { saveInnerCrashLogNew(context, fialureJson.toString()) }
            ))
        }
    }

    /**
     * The ad counterpart of sendRequestNew: on failure fialureJson goes to saveAdCrashLogNew.
     */
    private fun upAdDataNew(context: Context, jsonStr: String, fialureJson: JSONObject) {
        if (!TextUtils.isEmpty(jsonStr)) {
            val postHashMap = HashMap<String, String>()
            postHashMap["json"] = jsonStr
            postHashMap["token"] = SPUtils.get(BaseApplication.context, "huosuqluser_token", "") as String
            mCompositeSubscription.add(reportAdLog(postHashMap).subscribe(Consumer<BaseBean> { },
                Consumer<Throwable> { saveAdCrashLogNew(context, fialureJson.toString()) }
            ))
        }
    }

    /**
     * Sends the ad list without removing it first, under the same agreement check as upInnerData.
     * Success trims the sent count from the front, and failure leaves the list as it is for the
     * next attempt.
     */
    private fun upAdData(context: Context) {
        val crashData = SPUtils.get(context, "huosuqllog_crash_ad", "") as String
        val showAgreement = SPUtils.get(context, "huosuqlshowAgreement", true)
        if (!TextUtils.isEmpty(crashData) && !showAgreement) {
            val type = object : TypeToken<ArrayList<String>>() {}.type
            val upListTmp = mGson.fromJson<ArrayList<String>>(crashData, type)
            if (upListTmp != null && upListTmp.size > 0) {
                val postHashMap = HashMap<String, String>()
                val jsonArray = JSONArray()
                for (data in upListTmp) {
                    if (TextUtils.isEmpty(data)) continue
                    val jsonObject = JSON.parseObject(data)
                    jsonArray.add(jsonObject)
                }
                val jsonStr = jsonArray.toString()
                LgUtil.i("applog", "广告日志上报jsonStr---------------->$jsonStr")
                if (!TextUtils.isEmpty(jsonStr)) {
                    postHashMap["json"] = jsonStr
                    postHashMap["token"] = SPUtils.get(BaseApplication.context, "huosuqluser_token", "") as String
                    mCompositeSubscription.add(reportAdLog(postHashMap)
                        .subscribe(Consumer { baseBean ->
                            // 处理请求成功的逻辑
                            LgUtil.i("applog", "广告日志上报成功---------------->")
                            val crashData = SPUtils.get(context, "huosuqllog_crash_ad", "") as String
                            val type = object : TypeToken<ArrayList<String>>() {}.type
                            val crashList = mGson.fromJson<ArrayList<String>>(crashData, type)
                            // If the list was cleared in the meantime, there is nothing to trim.
                            if (crashList == null) return@Consumer
                            // 按已上报的条数移除缓存中最前面的日志
                            for (it in upListTmp) {
                                if (crashList.size > 0) {
                                    crashList.removeAt(0)
                                }
                            }
                            if (crashList.size > 0) {
                                val listData = mGson.toJson(crashList)
                                SPUtils.put(context, "huosuqllog_crash_ad", listData)
                            } else {
                                SPUtils.remove(context, "huosuqllog_crash_ad")
                            }
                        }, Consumer<Throwable> { }))
                }
            }
        }
    }

    /**
     * The seq counter is read, stored as +1, and that value is written into the record: stored 41
     * gives seq 42 and leaves 42 stored. toInnerJsonObject uses the same counter, and the read and
     * write are not atomic.
     */
    private fun toInnerJson(type: LogInnerType, data: String?, videogroupid: String?, videotime: Int?,
                            videopaytime: Int?): String {
        val seqNum = SPUtils.get(BaseApplication.context, "huosuqlseq_num_inner", 0) as Int
        SPUtils.put(BaseApplication.context, "huosuqlseq_num_inner", seqNum + 1)
        val jsonObject = JSONObject()
        jsonObject["type"] = type.type
        jsonObject["ocode"] = type.ocode
        jsonObject["otype"] = type.otype
        jsonObject["time"] = System.currentTimeMillis()
        jsonObject["seq"] = seqNum + 1
        // When data parses as a map and Constants.notFirst is false, {"interval":60} becomes a map
        // with interval 60 and first 1. With notFirst true, or when data is not a map, data is
        // kept unchanged.
        if (!TextUtils.isEmpty(data)) {
            if (JsonUtil.parseJsonToMap(data as String) != null && !Constants.notFirst) {
                val jsonMap = JsonUtil.parseJsonToMap(data) as MutableMap<String, Any?>
                jsonMap["first"] = 1
                val json = JsonUtil.parseMapToJson(jsonMap)
                jsonObject["data"] = json
            } else {
                jsonObject["data"] = data
            }
        } else {
            // With empty data, notFirst false gives data {"first":1}, while notFirst true leaves
            // the data field out entirely.
            if (!Constants.notFirst) {
                val jsonMap = HashMap<String, Any?>()
                jsonMap["first"] = 1
                val json = JsonUtil.parseMapToJson(jsonMap)
                jsonObject["data"] = json
            }
        }
        // Only the video overload passes non-null values, so other records have no video fields.
        if (videogroupid != null) {
            jsonObject["videogroupid"] = videogroupid
        }
        if (videotime != null) {
            jsonObject["videotime"] = videotime
        }
        if (videopaytime != null) {
            jsonObject["videopaytime"] = videopaytime
        }
        return jsonObject.toString()
    }

    /**
     * Builds the same record as toInnerJson without the video fields and returns the object; it
     * advances the same seq counter.
     */
    private fun toInnerJsonObject(type: LogInnerType, data: String?): JSONObject {
        val seqNum = SPUtils.get(BaseApplication.context, "huosuqlseq_num_inner", 0) as Int
        SPUtils.put(BaseApplication.context, "huosuqlseq_num_inner", seqNum + 1)
        val jsonObject = JSONObject()
        jsonObject["type"] = type.type
        jsonObject["ocode"] = type.ocode
        jsonObject["otype"] = type.otype
        jsonObject["time"] = System.currentTimeMillis()
        jsonObject["seq"] = seqNum + 1
        if (!TextUtils.isEmpty(data)) {
            if (JsonUtil.parseJsonToMap(data as String) != null && !Constants.notFirst) {
                val jsonMap = JsonUtil.parseJsonToMap(data) as MutableMap<String, Any?>
                jsonMap["first"] = 1
                val json = JsonUtil.parseMapToJson(jsonMap)
                jsonObject["data"] = json
            } else {
                jsonObject["data"] = data
            }
        } else {
            if (!Constants.notFirst) {
                val jsonMap = HashMap<String, Any?>()
                jsonMap["first"] = 1
                val json = JsonUtil.parseMapToJson(jsonMap)
                jsonObject["data"] = json
            }
        }
        return jsonObject
    }

    /**
     * The "type" field holds the caller's adtype string, and "adtype" holds the value from the
     * LogAdType argument.
     */
    private fun toAdJson(type: LogAdType, adtype: String?, adInfo: Any?, adError: String?, toponadformat: String?,
                         toponplacementid: String?, data: String?, taskId: String?, showEcpmInfo: Any?, showId: String?): String {
        val jsonObject = JSONObject()
        jsonObject["type"] = adtype
        jsonObject["adcode"] = type.adcode
        jsonObject["adtype"] = type.adtype
        jsonObject["time"] = System.currentTimeMillis()
        // adInfo is not written itself; it only decides whether showid or ecpm 0, plus format and
        // placement, are added.
        if (adInfo == null) {
            if (showEcpmInfo != null) {
                jsonObject["showid"] = showId
                jsonObject["toponadformat"] = toponadformat
                jsonObject["toponplacementid"] = toponplacementid
            } else {
                jsonObject["ecpm"] = 0
                jsonObject["toponadformat"] = toponadformat
                jsonObject["toponplacementid"] = toponplacementid
            }
        }
        //广告错误信息
        if (adError != null) {
            jsonObject["aderror"] = adError
        }
        //用户id
        val userId = SPUtils.get(BaseApplication.context, "huosuqluser_uid", "") as String
        if (!TextUtils.isEmpty(userId)) {
            jsonObject["userkey"] = userId
        }
        // For data {"a":1} and taskId "t", notFirst false gives a map with a, first and taskId,
        // and notFirst true gives a and taskId. When data is not a map it is stored raw and taskId
        // is dropped.
        if (data != null) {
            if (JsonUtil.parseJsonToMap(data) != null && !Constants.notFirst) {
                val jsonMap = JsonUtil.parseJsonToMap(data) as MutableMap<String, Any?>
                jsonMap["first"] = 1
                if (taskId != null) {
                    jsonMap["taskId"] = taskId
                }
                val json = JsonUtil.parseMapToJson(jsonMap)
                jsonObject["data"] = json
            } else {
                if (JsonUtil.parseJsonToMap(data) != null && taskId != null) {
                    val jsonMap = JsonUtil.parseJsonToMap(data) as MutableMap<String, Any?>
                    jsonMap["taskId"] = taskId
                    val json = JsonUtil.parseMapToJson(jsonMap)
                    jsonObject["data"] = json
                } else {
                    jsonObject["data"] = data
                }
            }
        } else {
            // Without data, the data field holds first and any taskId; with notFirst true it holds
            // only taskId, or is absent when taskId is null.
            if (!Constants.notFirst) {
                val jsonMap = HashMap<String, Any?>()
                jsonMap["first"] = 1
                if (taskId != null) {
                    jsonMap["taskId"] = taskId
                }
                val json = JsonUtil.parseMapToJson(jsonMap)
                jsonObject["data"] = json
            } else {
                if (taskId != null) {
                    val jsonMap = HashMap<String, Any?>()
                    jsonMap["taskId"] = taskId
                    val json = JsonUtil.parseMapToJson(jsonMap)
                    jsonObject["data"] = json
                }
            }
        }

        //序列号
        val seqNum = SPUtils.get(BaseApplication.context, "huosuqlseq_num_ad", 0) as Int
        // The ad records use their own counter, separate from the inner seq, and it is advanced
        // only after the rest of the record is built.
        SPUtils.put(BaseApplication.context, "huosuqlseq_num_ad", seqNum + 1)
        jsonObject["seq"] = seqNum + 1

        return jsonObject.toString()
    }

    /**
     * Same as toAdJson but takes no data argument, writes no ecpm 0, and returns the object.
     */
    private fun toAdJsonObject(type: LogAdType, adtype: String?, adInfo: Any?, adError: String?, toponadformat: String?,
                               toponplacementid: String?, taskId: String?, showEcpmInfo: Any?, showId: String?): JSONObject {
        val jsonObject = JSONObject()
        jsonObject["type"] = adtype
        jsonObject["adcode"] = type.adcode
        jsonObject["adtype"] = type.adtype
        jsonObject["time"] = System.currentTimeMillis()
        if (adInfo == null) {
            if (showEcpmInfo != null) {
                jsonObject["showid"] = showId
                jsonObject["toponadformat"] = toponadformat
                jsonObject["toponplacementid"] = toponplacementid
            } else {
                jsonObject["toponadformat"] = toponadformat
                jsonObject["toponplacementid"] = toponplacementid
            }

        }
        //广告错误信息
        if (adError != null) {
            jsonObject["aderror"] = adError
        }
        //用户id
        val userId = SPUtils.get(BaseApplication.context, "huosuqluser_uid", "") as String
        if (!TextUtils.isEmpty(userId)) {
            jsonObject["userkey"] = userId
        }
        // The data map can only contain first and taskId, since no caller data is merged here.
        if (!Constants.notFirst) {
            val jsonMap = HashMap<String, Any?>()
            jsonMap["first"] = 1
            if (taskId != null) {
                jsonMap["taskId"] = taskId
            }
            val json = JsonUtil.parseMapToJson(jsonMap)
            jsonObject["data"] = json
        } else {
            if (taskId != null) {
                val jsonMap = HashMap<String, Any?>()
                jsonMap["taskId"] = taskId
                val json = JsonUtil.parseMapToJson(jsonMap)
                jsonObject["data"] = json
            }
        }

        //序列号
        val seqNum = SPUtils.get(BaseApplication.context, "huosuqlseq_num_ad", 0) as Int
        SPUtils.put(BaseApplication.context, "huosuqlseq_num_ad", seqNum + 1)
        jsonObject["seq"] = seqNum + 1

        return jsonObject
    }

    /**
     * Throttles keep-alive events to one per aliveTime seconds, 60 when "alive_time" is not set.
     * For example, with the last send at 100000 ms, a call at 150000 ms sends nothing and a call
     * at 160000 ms sends.
     */
    fun upAlive(context: Context?) {
        val time = System.currentTimeMillis()
        val lastActiveTime = time - lastUpTime
        val aliveTime = SPUtils.get(context, "alive_time", 60) as Int
        if (lastActiveTime >= aliveTime * 1000) {
            lastUpTime = System.currentTimeMillis()
            val jsonObject = JSONObject()
            jsonObject.put("interval", aliveTime)
            // Goes through the normal inner path, so it resets canSkipOaid to false and records
            // data such as {"interval":60}.
            sendInnerEvent(LogInnerType.K_ALIVE, jsonObject.toString())
        }
    }

    /**
     * Wraps ApiModel's innerLog call with ScheTransFormer; the !! throws NullPointerException if
     * the call returns null.
     */
    fun reportInnerLog(map: Map<String, String>): Observable<BaseBean> {
            return ApiModel.instance.innerLog(map)
                ?.compose(ScheTransFormer<BaseBean>())!!
    }

    /**
     * The ad counterpart of reportInnerLog(map), with the same null handling through !!.
     */
    fun reportAdLog(map: Map<String, String>): Observable<BaseBean> {
        return ApiModel.instance.adLog(map)
                ?.compose<BaseBean>(ScheTransFormer<BaseBean>())!!
    }
}

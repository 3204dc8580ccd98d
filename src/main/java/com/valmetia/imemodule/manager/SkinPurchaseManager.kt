/*
 * Keeps an in-memory list of the user's purchased skins and syncs it with a remote API and with
 * local preferences. A skin has three forms: an asset prefix such as "skin1_", a string ID such as
 * "skin1", and an integer ID such as 2. The fixed maps convert between these forms, and an
 * ownership check accepts a match on either the string or the integer ID. Network calls read the
 * stored token, enqueue a Retrofit call, and post every outcome to the main looper. After a
 * successful purchase the skin is added locally, the set of string IDs is saved, and the list is
 * then reloaded from the server.
 */
package com.valmetia.imemodule.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.model.PurchasedSkin
import com.valmetia.imemodule.network.model.SkinPurchaseRequest
import com.valmetia.imemodule.network.model.SkinPurchaseResponse
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 皮肤购买管理器
 * 负责处理皮肤购买、获取已购买皮肤列表等功能
 */
object SkinPurchaseManager {
    private val TAG = "SkinPurchaseManager"
    private val gson = Gson()
    /**
     * Shared between Retrofit callbacks and callers. Copy-on-write lets any/map iterate a snapshot
     * while another thread adds or clears, without ConcurrentModificationException.
     */
    private val purchasedSkins = CopyOnWriteArrayList<PurchasedSkin>()

    // 皮肤ID映射：API皮肤ID -> 皮肤前缀
    val skinIdToPrefixMap = mapOf(
        "classic01" to "",           // 默认皮肤
        "skin1" to "skin1_",        // 皮肤1
        "skin2" to "skin2_",        // 皮肤2
        "skin3" to "skin3_",        // 皮肤3
        "skin4" to "skin4_"         // 皮肤4
    )

    // 皮肤ID反向映射：皮肤前缀 -> API皮肤ID
    val skinPrefixToIdMap = mapOf(
        "" to "classic01",           // 默认皮肤
        "skin1_" to "skin1",        // 皮肤1
        "skin2_" to "skin2",        // 皮肤2
        "skin3_" to "skin3",        // 皮肤3
        "skin4_" to "skin4"         // 皮肤4
    )

    // API返回的整数ID到字符串皮肤ID的映射
    private val intIdToStringIdMap = mapOf(
        1 to "classic01",
        2 to "skin1",
        3 to "skin2",
        4 to "skin3",
        5 to "skin4"
    )

    // 字符串皮肤ID到整数ID的映射
    private val stringIdToIntIdMap = mapOf(
        "classic01" to 1,
        "skin1" to 2,
        "skin2" to 3,
        "skin3" to 4,
        "skin4" to 5
    )

    // 购买结果回调
    interface PurchaseCallback {
        // onSuccess fires only when the server body reports success. onFailure carries 401 for a
        // missing token, 200 for a body with success=false, or the HTTP status with its error
        // body. onError carries a transport failure or a thrown exception.
        fun onSuccess(response: SkinPurchaseResponse)
        fun onFailure(errorCode: Int, errorMessage: String)
        fun onError(throwable: Throwable)
    }

    // 支付方式
    enum class PaymentMethod(val value: String) {
        /**
         * value is the exact string sent as the payment method in SkinPurchaseRequest.
         */
        ALIPAY("ALIPAY"),
        WECHAT_PAY("WECHAT_PAY")
    }

    /**
     * 加载已购买皮肤列表
     * @param context 上下文
     * @param callback 加载结果回调
     */
    fun loadPurchasedSkins(context: Context, callback: (Boolean) -> Unit) {
        // A blank token (empty or whitespace) counts as logged out. In that case the callback runs
        // synchronously on the caller's thread with false and is not posted.
        val token = SharedPreferencesUtil.getString(context, "auth_token", "")
        if (token.isBlank()) {
            Log.e(TAG, "未登录，无法获取已购买皮肤")
            callback(false)
            return
        }

        val authToken = "Bearer $token"

        // The coroutine only wraps enqueue, which returns at once. The response arrives later
        // through the Callback, and the catch covers only exceptions thrown while building or
        // enqueuing the call.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                RetrofitClient.apiService.getPurchasedSkins(authToken).enqueue(object : Callback<List<PurchasedSkin>> {
                    override fun onResponse(call: Call<List<PurchasedSkin>>, response: Response<List<PurchasedSkin>>) {
                        // Only a successful status with a non-null body changes state. Clear
                        // followed by addAll replaces the list wholesale, so entries added locally
                        // but absent from the server's answer are dropped.
                        if (response.isSuccessful && response.body() != null) {
                            val skins = response.body()!!
                            purchasedSkins.clear()
                            purchasedSkins.addAll(skins)
                            Log.d(TAG, "成功加载已购买皮肤: ${skins}个")
                            // Posting to the main looper makes the lambda run on the UI thread,
                            // whichever thread delivered the response.
                            Handler(Looper.getMainLooper()).post {
                                callback(true)
                            }
                        } else {
                            Log.e(TAG, "获取已购买皮肤失败: ${response.code()} - ${response.message()}")
                            Handler(Looper.getMainLooper()).post {
                                callback(false)
                            }
                        }
                    }

                    // On an I/O or conversion failure the list keeps its previous contents and the
                    // callback receives false.
                    override fun onFailure(call: Call<List<PurchasedSkin>>, t: Throwable) {
                        Log.e(TAG, "获取已购买皮肤请求失败", t)
                        Handler(Looper.getMainLooper()).post {
                            callback(false)
                        }
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "获取已购买皮肤时发生异常", e)
                Handler(Looper.getMainLooper()).post {
                    callback(false)
                }
            }
        }
    }

    /**
     * 检查皮肤是否已购买
     * @param skinPrefix 皮肤前缀（如 "skin1_"）
     * @return 是否已购买
     */
    fun isSkinPurchased(skinPrefix: String): Boolean {
        // The default skin's empty prefix counts as owned even before any list has loaded.
        if (skinPrefix.isEmpty()) return true // 默认皮肤视为已购买
        
        // 将皮肤前缀转换为API返回的实际皮肤ID字符串
        val checkSkinId = skinPrefixToIdMap[skinPrefix] ?: return false
        
        // Reaching this line means the prefix mapped to a string ID; an unknown prefix already
        // returned false just above.
        Log.d(TAG, "检查皮肤是否已购买: 前缀=$skinPrefix, 字符串ID=$checkSkinId, 已购买列表: ${purchasedSkins.map { it.skinId }.joinToString()}")
        
        // 遍历所有已购买皮肤进行比较，字符串ID或整数ID匹配即视为已购买
        return purchasedSkins.any { purchasedSkin ->
            val stringIdMatch = purchasedSkin.skinId == checkSkinId
            // For "skin2_" the string ID is "skin2" and the integer is 3. An entry with id 3
            // therefore matches even if its skinId string differs. Its id must also be one of the
            // mapped integers.
            val intIdMatch = stringIdToIntIdMap.values.contains(purchasedSkin.id) &&
                stringIdToIntIdMap[checkSkinId] == purchasedSkin.id
            
            Log.d(TAG, "比较: 皮肤=${purchasedSkin.skinId}(ID=${purchasedSkin.id}) 与 $checkSkinId(ID=${stringIdToIntIdMap[checkSkinId]}), 字符串匹配=$stringIdMatch, 整数匹配=$intIdMatch")
            stringIdMatch || intIdMatch
        }
    }
    
    /**
     * 获取皮肤字符串ID对应的数字ID
     * @param skinId API返回的皮肤字符串ID（如 "skin1"）
     * @return 对应的数字ID，如果找不到返回-1
     */
    fun skinStringIdToIntIdMap(skinId: String): Int {
        // -1 is the same sentinel that addToPurchasedSkins and loadLocalPurchasedSkins store for
        // unmapped IDs.
        return stringIdToIntIdMap[skinId] ?: -1
    }

    /**
     * 获取所有已购买皮肤
     * @return 已购买皮肤列表
     */
    fun getPurchasedSkins(): List<PurchasedSkin> {
        // Returns a snapshot copy. Callers cannot mutate the shared list, and later loads or adds
        // do not show up in a list already returned.
        return purchasedSkins.toList()
    }

    /**
     * 购买皮肤
     * @param context 上下文
     * @param skinId 皮肤字符串ID（如 "skin1"）
     * @param skinIntId 皮肤整数ID（如 2）
     * @param paymentMethod 支付方式
     * @param transactionId 交易ID
     * @param callback 购买结果回调
     */
    fun purchaseSkin(context: Context, skinId: String, skinIntId: Int, paymentMethod: PaymentMethod, transactionId: String, callback: PurchaseCallback) {
        // The same token gate as loading, but reported as onFailure(401), synchronously on the
        // caller's thread.
        val token = SharedPreferencesUtil.getString(context, "auth_token", "")
        if (token.isBlank()) {
            Log.e(TAG, "未登录，无法购买皮肤")
            callback.onFailure(401, "未登录，无法购买皮肤")
            return
        }

        val authToken = "Bearer $token"
        // Only the integer ID goes to the server, while skinId is used for local bookkeeping after
        // success. Callers pass both as a matching pair, e.g. "skin1" with 2, and nothing here
        // checks that they agree.
        val request = SkinPurchaseRequest(skinIntId, paymentMethod.value, transactionId)

        // 记录请求详细信息
        val requestBody = gson.toJson(request)
        Log.d(TAG, "===== API购买皮肤请求开始 =====")
        Log.d(TAG, "请求URL: ${RetrofitClient.BASE_URL}/api/skins/purchase")
        Log.d(TAG, "请求方法: POST")
        Log.d(TAG, "请求体JSON: $requestBody")
        // The token is masked so it never reaches the log.
        Log.d(TAG, "认证令牌: Bearer ***")
        Log.d(TAG, "发送购买请求: 皮肤=$skinId, 整数ID=$skinIntId, 支付方式=${paymentMethod.value}, 交易ID=$transactionId")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 发起API请求
                RetrofitClient.apiService.purchaseSkin(authToken, request).enqueue(object : Callback<SkinPurchaseResponse> {
                    override fun onResponse(call: Call<SkinPurchaseResponse>, response: Response<SkinPurchaseResponse>) {
                        Log.d(TAG, "===== API购买皮肤响应 =====")
                        Log.d(TAG, "响应码: ${response.code()}")
                        
                        if (response.isSuccessful && response.body() != null) {
                            val purchaseResponse = response.body()!!
                            val responseBody = gson.toJson(purchaseResponse)
                            Log.d(TAG, "响应体JSON: $responseBody")
                            Log.d(TAG, "购买结果: ${if (purchaseResponse.success) "成功" else "失败"}")
                            Log.d(TAG, "响应消息: ${purchaseResponse.message}")
                            Log.d(TAG, "交易ID: ${purchaseResponse.transactionId}")
                            Log.d(TAG, "购买时间: ${purchaseResponse.purchasedAt}")
                            
                            // The order matters: add in memory, persist, then refresh. The refresh
                            // replaces the list when it returns, so the local add covers the gap
                            // until then. onSuccess is posted without waiting for the refresh, and
                            // a failed refresh leaves the local entry in place.
                            if (purchaseResponse.success) {
                                // 将购买记录添加到本地
                                addToPurchasedSkins(skinId)
                                // 保存到本地存储
                                saveLocalPurchasedSkins(context)
                                
                                // 购买成功后，从API重新获取已购买皮肤列表
                                loadPurchasedSkins(context) { success ->
                                    Log.d(TAG, "购买成功后刷新已购买皮肤列表: $success")
                                }
                                
                                Log.d(TAG, "皮肤购买成功: $skinId (整数ID: $skinIntId), 交易ID: ${purchaseResponse.transactionId}")
                                Handler(Looper.getMainLooper()).post {
                                    callback.onSuccess(purchaseResponse)
                                }
                            } else {
                                Log.e(TAG, "皮肤购买失败: ${purchaseResponse.message}")
                                Handler(Looper.getMainLooper()).post {
                                    // 200 marks a purchase declined by the server in a well-formed
                                    // response, as distinct from an HTTP error status.
                                    callback.onFailure(200, purchaseResponse.message)
                                }
                            }
                        } else {
                            val errorCode = response.code()
                            // string() consumes the error body. "未知错误" is used when there is no
                            // error body.
                            val errorBody = response.errorBody()?.string() ?: "未知错误"
                            Log.e(TAG, "===== API购买皮肤响应错误 =====")
                            Log.e(TAG, "错误状态码: $errorCode")
                            Log.e(TAG, "错误响应体: $errorBody")
                            
                            // 服务器返回错误时回调失败
                            Handler(Looper.getMainLooper()).post {
                                callback.onFailure(errorCode, errorBody)
                            }
                        }
                    }

                    override fun onFailure(call: Call<SkinPurchaseResponse>, t: Throwable) {
                        Log.e(TAG, "===== API购买皮肤网络请求失败 =====")
                        Log.e(TAG, "请求URL: ${call.request().url}")
                        Log.e(TAG, "失败原因: ${t.message}")
                        Log.e(TAG, "异常类型: ${t.javaClass.simpleName}")
                        Log.e(TAG, "异常堆栈:", t)
                        
                        // 网络请求失败时回调错误
                        Handler(Looper.getMainLooper()).post {
                            // Reached when the request could not complete or its body could not be
                            // converted. Purchase state is left unchanged.
                            callback.onError(t)
                        }
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "===== API购买皮肤请求异常 =====")
                Log.e(TAG, "异常类型: ${e.javaClass.simpleName}")
                Log.e(TAG, "异常消息: ${e.message}")
                Log.e(TAG, "异常堆栈:", e)
                
                // 请求发生异常时回调错误
                Handler(Looper.getMainLooper()).post {
                    // An exception thrown while creating or enqueuing the call is reported through
                    // onError, like a network failure.
                    callback.onError(e)
                }
            }
        }
    }
    
    /**
     * 模拟成功响应
     */
    private fun simulateSuccessResponse(context: Context, skinId: String, transactionId: String, callback: PurchaseCallback) {
        // 将购买记录添加到本地
        addToPurchasedSkins(skinId)
        // 保存到本地存储
        saveLocalPurchasedSkins(context)
        
        // 创建模拟响应
        val simulatedResponse = SkinPurchaseResponse(
            success = true,
            message = "购买成功（模拟）",
            transactionId = transactionId,
            purchasedAt = System.currentTimeMillis()
        )
        
        // This repeats purchaseSkin's success branch, adding and persisting the skin, but with no
        // network call and no server refresh. The response is built locally with the current time.
        val responseBody = gson.toJson(simulatedResponse)
        Log.d(TAG, "模拟购买成功响应体: $responseBody")
        
        // 返回成功回调
        Handler(Looper.getMainLooper()).post {
            callback.onSuccess(simulatedResponse)
        }
    }

    /**
     * 将购买记录添加到已购买皮肤列表
     * @param skinId 皮肤字符串ID（如 "skin1"）
     */
    internal fun addToPurchasedSkins(skinId: String) {
        // 使用映射中的整数ID
        val numericId = stringIdToIntIdMap[skinId] ?: -1
        
        // 检查是否已存在，同时检查整数ID和字符串ID
        val alreadyExists = purchasedSkins.any { 
            // A match on either form blocks the add. For example, a server entry with id 2 but a
            // different skinId still blocks adding "skin1".
            it.skinId == skinId || it.id == numericId 
        }
        
        if (!alreadyExists) {
            val newPurchase = PurchasedSkin(
                id = numericId,
                skinId = skinId,
                purchasedAt = System.currentTimeMillis()
            )
            // This changes memory only. Persistence is the caller's job, as purchaseSkin does by
            // calling saveLocalPurchasedSkins right after.
            purchasedSkins.add(newPurchase)
            Log.d(TAG, "添加皮肤到已购买列表: $skinId(ID=$numericId), 当前已购买列表: ${purchasedSkins.map { "${it.skinId}(ID=${it.id})" }.joinToString()}")
        } else {
            Log.d(TAG, "皮肤已在已购买列表中: $skinId(ID=$numericId)")
        }
    }
    
    /**
     * 外部更新已购买皮肤列表时，添加新皮肤到现有列表
     * @param purchasedSkin 新增的已购买皮肤
     */
    fun updatePurchasedSkins(purchasedSkin: PurchasedSkin) {
        // Uses the same two-form duplicate rule as addToPurchasedSkins. This method neither
        // persists the list nor contacts the server.
        if (!purchasedSkins.any { it.skinId == purchasedSkin.skinId || it.id == purchasedSkin.id }) {
            purchasedSkins.add(purchasedSkin)
            Log.d(TAG, "外部更新添加皮肤到已购买列表: ${purchasedSkin.skinId}(ID=${purchasedSkin.id}), 当前已购买列表: ${purchasedSkins.map { "${it.skinId}(ID=${it.id})" }.joinToString()}")
        } else {
            Log.d(TAG, "皮肤已在已购买列表中: ${purchasedSkin.skinId}(ID=${purchasedSkin.id})")
        }
    }

    /**
     * 保存已购买皮肤列表到本地存储
     * @param context 上下文
     */
    fun saveLocalPurchasedSkins(context: Context) {
        // 保存皮肤ID集合
        val skinIdSet = purchasedSkins.map { it.skinId }.toSet()
        // Only string IDs are saved, as a JSON array from a Set, so repeated IDs collapse. Integer
        // IDs and purchase times are not stored and are rebuilt when loading.
        val skinIds = gson.toJson(skinIdSet)
        SharedPreferencesUtil.putString(context, "purchased_skins", skinIds)
        Log.d(TAG, "保存已购买皮肤列表到本地存储: $skinIds")
    }

    /**
     * 从本地存储加载已购买皮肤列表
     * @param context 上下文
     */
    fun loadLocalPurchasedSkins(context: Context) {
        // An empty value means nothing was ever saved, and the in-memory list is left untouched.
        val skinIdsJson = SharedPreferencesUtil.getString(context, "purchased_skins", "")
        if (skinIdsJson.isNotEmpty()) {
            try {
                val type = object : TypeToken<Set<String>>() {}.type
                // Malformed JSON throws here, before clear runs, so a parse failure keeps the
                // previous in-memory list.
                val skinIdSet = gson.fromJson<Set<String>>(skinIdsJson, type)
                
                // 将字符串ID转换为PurchasedSkin对象
                purchasedSkins.clear()
                // Each integer ID is derived again from the map, with -1 if unmapped. Because real
                // times were not saved, purchasedAt is set to now minus 86400000 ms (24 × 60 × 60
                // × 1000), one day earlier.
                skinIdSet.forEach { skinId ->
                    val numericId = stringIdToIntIdMap[skinId] ?: -1
                    val newPurchase = PurchasedSkin(
                        id = numericId,
                        skinId = skinId,
                        purchasedAt = System.currentTimeMillis() - 86400000 // 假设购买时间是一天前
                    )
                    purchasedSkins.add(newPurchase)
                }
                
                Log.d(TAG, "从本地存储加载已购买皮肤列表: ${skinIdSet.joinToString { "$it(ID=${stringIdToIntIdMap[it] ?: -1})" }}, 总数: ${skinIdSet.size}")
            } catch (e: Exception) {
                // The exception is logged and swallowed. Callers get no signal, because this
                // method returns nothing.
                Log.e(TAG, "从本地存储加载已购买皮肤列表失败", e)
            }
        } else {
            Log.d(TAG, "本地存储中没有已购买皮肤")
        }
    }
}

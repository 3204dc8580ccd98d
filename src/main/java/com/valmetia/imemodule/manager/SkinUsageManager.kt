/*
 * Records which skin a user picks by posting its server ID and name with a stored bearer token,
 * and downloads per-skin user counts into a shared in-memory map. Two fixed tables translate local
 * skin prefixes to server IDs and back, so both the recorded ID and the downloaded counts line up
 * with the numeric IDs the server uses. Both fetch methods clear the shared map first, fill it
 * from the response, then report success or failure through the callback. fetchSkinUsageCounts
 * also copies the counts onto the given skin items. All network work goes through asynchronous
 * Retrofit calls, so results arrive only through callbacks.
 */
package com.valmetia.imemodule.manager

import android.content.Context
import android.util.Log
import com.valmetia.imemodule.entity.SkinItem
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.model.SkinUsageCount
import com.valmetia.imemodule.network.model.SkinUsageRequest
import com.valmetia.imemodule.network.model.SkinUsageResponse
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 皮肤使用量管理类
 * 负责管理皮肤使用量数据的获取、更新和缓存
 */
object SkinUsageManager {
    
    private const val TAG = "SkinUsageManager"
    
    // 存储每个皮肤的使用量，key为皮肤前缀，value为使用量
    private val skinUsageCounts = mutableMapOf<String, Int>()
    
    // 数据加载状态
    private var isDataLoaded = false

    /**
     * 静态映射表：皮肤前缀 -> 皮肤ID
     * 用于将本地皮肤前缀转换为服务器皮肤ID（与读取使用量时的数字ID一致）
     */
    private val skinPrefixToIdMap = mapOf(
        "" to "1",             // 默认皮肤
        "skin1_" to "2",       // 夏季花园
        "skin2_" to "3",       // 动物嘉年华
        "skin3_" to "4",       // 花园街猫舍
        "skin4_" to "5"        // 云端皮肤
    )
    
    /**
     * 反向映射表：皮肤ID -> 皮肤前缀
     * 用于将服务器皮肤ID转换为本地皮肤前缀
     */
    private val skinIdToPrefixMap = mapOf(
        "1" to "",             // 默认皮肤 (ID=1)
        "2" to "skin1_",       // 夏季花园 (ID=2)
        "3" to "skin2_",       // 动物嘉年华 (ID=3)
        "4" to "skin3_",       // 花园街猫舍 (ID=4)
        "5" to "skin4_"        // 云端皮肤 (ID=5)
    )

    /**
     * 记录皮肤使用情况到服务器
     * @param context 上下文
     * @param skinPrefix 皮肤前缀
     */
    fun recordSkinUsage(context: Context, skinPrefix: String) {
        // The name comes from a separate when-table while the ID comes from skinPrefixToIdMap, so
        // both must list the same prefixes for the name and ID sent together to agree.
        val skinName = getSkinNameFromPrefix(skinPrefix)
        // A prefix missing from the table sends an empty skinId, which names no server skin.
        val skinId = skinPrefixToIdMap[skinPrefix] ?: ""
        // The token is read under the key "auth_token". A missing key yields the empty default,
        // which the check below treats as no token.
        val token = SharedPreferencesUtil.getString(context, "auth_token", "")

        // Returning here means no coroutine is started and nothing is sent, so usage by a user
        // without a token is dropped, not queued.
        if (token.isEmpty()) {
            Log.d(TAG, "未找到认证Token，跳过记录皮肤使用")
            return
        }

        // 在后台线程中发送请求
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 使用实体类封装请求参数
                val requestBody = SkinUsageRequest(
                    skinId = skinId,
                    skinName = skinName
                )
                
                // The token goes in the Authorization header with the "Bearer " scheme prefix. The
                // body carries both the ID and the display name.
                val call = RetrofitClient.apiService.recordSkinUsage(
                    authorization = "Bearer $token",
                    request = requestBody
                )
                
                // enqueue returns at once and the result comes back through this callback. The
                // surrounding try block therefore only catches errors thrown while building or
                // enqueuing the call, not network failures.
                call.enqueue(object : Callback<SkinUsageResponse> {
                    override fun onResponse(
                        call: Call<SkinUsageResponse>,
                        response: Response<SkinUsageResponse>
                    ) {
                        // isSuccessful covers HTTP codes 200 through 299. Any other code, such as
                        // 401, goes to the else branch and is only logged.
                        if (response.isSuccessful) {
                            val responseBody = response.body()
                            Log.d(TAG, "皮肤使用记录成功: ${responseBody?.message}")
                        } else {
                            val errorCode = response.code()
                            // errorBody may be null, in which case the placeholder text is logged
                            // instead.
                            val errorMessage = response.errorBody()?.string() ?: "未知错误"
                            Log.e(TAG, "皮肤使用记录失败: $errorCode - $errorMessage")
                        }
                    }
                    
                    // Called for transport failures such as no connectivity or a timeout, and when
                    // the response cannot be converted. Nothing is retried.
                    override fun onFailure(call: Call<SkinUsageResponse>, t: Throwable) {
                        Log.e(TAG, "皮肤使用记录请求失败", t)
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "皮肤使用记录异常", e)
            }
        }
    }
    
    /**
     * 获取用户ID
     */
    private fun getUserId(context: Context): Int {
        return AppPrefs.getInstance().userId
    }
    
    /**
     * 根据皮肤前缀获取皮肤名称
     */
    private fun getSkinNameFromPrefix(skinPrefix: String): String {
        // Any prefix outside these four and the default falls through to "未知皮肤".
        return when (skinPrefix) {
            "skin1_" -> "夏季花园"
            "skin2_" -> "动物嘉年华"
            "skin3_" -> "花园街猫舍"
            "skin4_" -> "云端皮肤"
            "" -> "默认皮肤"  // 默认皮肤
            else -> "未知皮肤"
        }
    }

    /**
     * 预加载皮肤使用量数据
     * 提前获取所有皮肤的使用量数据
     * 
     * @param context 上下文
     * @param onComplete 加载完成回调
     */
    fun preloadSkinUsageCounts(context: Context, onComplete: (Boolean) -> Unit) {
        // 清空之前的缓存
        skinUsageCounts.clear()

        // 发送请求获取皮肤使用量数据
        val call = RetrofitClient.apiService.getSkinUsageCounts()

        // The map was cleared before the request, so while it runs, and after any failure, it
        // stays empty rather than keeping old counts.
        call.enqueue(object : Callback<List<SkinUsageCount>> {
            override fun onResponse(
                call: Call<List<SkinUsageCount>>,
                response: Response<List<SkinUsageCount>>
            ) {
                // A successful code with a null body counts as failure here, so onComplete(false)
                // is called even for HTTP 200.
                if (response.isSuccessful && response.body() != null) {
                    val responseBody = response.body()!!
                    Log.d(TAG, "获取到皮肤使用量数据: ${responseBody.size} 条记录")
                    
                    // 将服务器返回的皮肤ID转换为本地皮肤前缀并存储使用量
                    for (skinUsageCount in responseBody) {
                        val skinId = skinUsageCount.skinId
                        // Known IDs become local prefixes, e.g. "3" becomes "skin2_". An ID
                        // missing from the table is kept as its own key, e.g. "9" is stored under
                        // "9", which no listed prefix matches.
                        val skinPrefix = skinIdToPrefixMap[skinId] ?: skinId
                        val userCount = skinUsageCount.userCount
                        // A later record for the same prefix overwrites an earlier one, so
                        // duplicate records keep the last count.
                        skinUsageCounts[skinPrefix] = userCount
                        Log.d(TAG, "皮肤 '${skinUsageCount.skinName}' (${skinId} -> ${skinPrefix}) 有 $userCount 位用户使用")
                    }
                    
                    // 数据加载完成
                    isDataLoaded = true
                    // onComplete runs only after every record has been stored, so the callback can
                    // read the complete map.
                    onComplete(true)
                } else {
                    val errorCode = response.code()
                    val errorMessage = response.message()
                    Log.e(TAG, "获取皮肤使用量数据失败: $errorCode - $errorMessage")
                    onComplete(false)
                }
            }

            override fun onFailure(
                call: Call<List<SkinUsageCount>>,
                t: Throwable
            ) {
                Log.e(TAG, "获取皮肤使用量数据网络错误", t)
                // Network errors report false just like HTTP errors, so the Boolean alone cannot
                // tell them apart.
                onComplete(false)
            }
        })
    }

    /**
     * 获取皮肤使用量数据
     * 
     * @param skinItems 皮肤项列表，将被更新为包含使用量数据
     * @param onComplete 数据加载完成的回调函数
     */
    fun fetchSkinUsageCounts(skinItems: List<SkinItem>, onComplete: (Boolean) -> Unit) {
        // 清空之前的缓存
        skinUsageCounts.clear()

        // 发送请求获取皮肤使用量数据
        val call = RetrofitClient.apiService.getSkinUsageCounts()

        // Same request and parsing as preloadSkinUsageCounts, with the extra step of writing the
        // counts into skinItems before reporting success.
        call.enqueue(object : Callback<List<SkinUsageCount>> {
            override fun onResponse(
                call: Call<List<SkinUsageCount>>,
                response: Response<List<SkinUsageCount>>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    val responseBody = response.body()!!
                    Log.d(TAG, "获取到皮肤使用量数据: ${responseBody.size} 条记录")
                    
                    // 将服务器返回的皮肤ID转换为本地皮肤前缀并存储使用量
                    for (skinUsageCount in responseBody) {
                        val skinId = skinUsageCount.skinId
                        val skinPrefix = skinIdToPrefixMap[skinId] ?: skinId
                        val userCount = skinUsageCount.userCount
                        skinUsageCounts[skinPrefix] = userCount
                        Log.d(TAG, "皮肤 '${skinUsageCount.skinName}' (${skinId} -> ${skinPrefix}) 有 $userCount 位用户使用")
                    }
                    
                    // 更新皮肤项的使用量
                    updateSkinItems(skinItems)
                    
                    // 数据加载完成
                    isDataLoaded = true
                    // The items are updated before this call, so code in onComplete already sees
                    // the new userCount on each item.
                    onComplete(true)
                } else {
                    val errorCode = response.code()
                    val errorMessage = response.message()
                    Log.e(TAG, "获取皮肤使用量数据失败: $errorCode - $errorMessage")
                    // On failure the items are left untouched and keep whatever userCount they had
                    // before.
                    onComplete(false)
                }
            }

            override fun onFailure(
                call: Call<List<SkinUsageCount>>,
                t: Throwable
            ) {
                Log.e(TAG, "获取皮肤使用量数据网络错误", t)
                onComplete(false)
            }
        })
    }

    /**
     * 更新皮肤项的使用量
     */
    private fun updateSkinItems(skinItems: List<SkinItem>) {
        // 更新每个皮肤项的使用量
        skinItems.forEach { skinItem ->
            val skinPrefix = skinItem.skinPrefix
            // A skin with no record in the response shows 0, e.g. an item with prefix "skin4_"
            // when the server returned only IDs 1 to 3.
            val userCount = skinUsageCounts[skinPrefix] ?: 0
            // Items are changed in place through their mutable userCount, so the caller's own
            // objects carry the result and no new list is returned.
            skinItem.userCount = userCount
            Log.d(TAG, "更新皮肤项 '${skinItem.name}' (${skinPrefix}) 使用量为 $userCount")
        }
    }
}

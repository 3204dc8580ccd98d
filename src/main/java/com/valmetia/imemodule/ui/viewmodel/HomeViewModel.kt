package com.valmetia.imemodule.ui.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.model.Announcement
import java.util.Date
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Announcements load once in init, so observers get a loading state and then a list without
 * calling fetchAnnouncements themselves.
 */
class HomeViewModel : ViewModel() {
    private val _announcements = MutableLiveData<List<Announcement>>()
    val announcements: LiveData<List<Announcement>> = _announcements

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    init {
        fetchAnnouncements()
    }

    fun fetchAnnouncements() {
        // Loading and error are reset before each request; every outcome below sets loading back
        // to false.
        _isLoading.value = true
        _errorMessage.value = null
        
        // Start coroutine in ViewModel scope
        viewModelScope.launch {
            // enqueue returns at once and runs the request off the main thread. On Android,
            // Retrofit delivers these callbacks on the main thread, so setting LiveData.value
            // directly is allowed.
            RetrofitClient.apiService.getEnabledAnnouncements().enqueue(object : Callback<List<Announcement>> {
                override fun onResponse(call: Call<List<Announcement>>, response: Response<List<Announcement>>) {
                    _isLoading.value = false
                    if (response.isSuccessful) {
                        // Load server announcements
                        val serverAnnouncements = response.body() ?: emptyList()
                        
                        // Create hardcoded announcement for skin exchange
                        val hardcodedAnnouncement = getHardcodedAnnouncement()
                        
                        // Combine hardcoded announcement with server announcements
                        // Put hardcoded announcement first
                        val allAnnouncements = mutableListOf<Announcement>()
                        // The fixed entry always comes first, and a null body counts as empty, so
                        // a successful response yields at least one item.
                        allAnnouncements.add(hardcodedAnnouncement)
                        allAnnouncements.addAll(serverAnnouncements)
                        
                        _announcements.value = allAnnouncements
                        Log.d("HomeViewModel", "Loaded ${allAnnouncements.size} announcements (${serverAnnouncements.size} from server + 1 hardcoded)")
                    } else {
                        Log.e("HomeViewModel", "Failed to fetch announcements: ${response.code()}")
                        // Even if server request fails, show hardcoded announcement
                        val hardcodedAnnouncement = getHardcodedAnnouncement()
                        // A non-2xx response still shows the fixed entry, and the error stays
                        // null, so the UI shows no error state.
                        _announcements.value = listOf(hardcodedAnnouncement)
                        _errorMessage.value = null
                    }
                }

                // Network or parsing failures get the same fallback as a non-2xx response.
                override fun onFailure(call: Call<List<Announcement>>, t: Throwable) {
                    _isLoading.value = false
                    Log.e("HomeViewModel", "Error fetching announcements", t)
                    // Even if server request fails, show hardcoded announcement
                    val hardcodedAnnouncement = getHardcodedAnnouncement()
                    _announcements.value = listOf(hardcodedAnnouncement)
                    _errorMessage.value = null
                }
            })
        }
    }
    
    /**
     * Create hardcoded announcement for skin exchange code redemption
     * This is a special announcement that's always displayed
     */
    private fun getHardcodedAnnouncement(): Announcement {
        // publishDate and expireDate each call Date() separately, so they can differ from createdAt by
        // a few milliseconds.
        val now = Date()
        return Announcement(
            id = 999, // Use a special ID that won't conflict with server announcements
            title = "封测皮肤兑换码领取活动——点击进入领取",
            content = "快快来领取皮肤兑换码吧！",
            coverImage = "local:announcement_cover", // Special marker for local image
            publishDate = Date(),
            expireDate = Date(),
            createdAt = now,
            updatedAt = null,
            active = true,
            enabled = true,
            createdByUsername = "系统管理员"
        )
    }
}

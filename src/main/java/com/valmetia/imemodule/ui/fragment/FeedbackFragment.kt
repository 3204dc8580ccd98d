/*
 * Collects free-text feedback and posts it to the server through Retrofit. The submit button is
 * disabled while the request runs and is re-enabled in both callbacks. Every outcome ends the same
 * way for the user: the success toast, a cleared field, and the page closing if it is still added.
 * On a non-2xx reply or a network error, the text is also appended to a JSON list in
 * SharedPreferences.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valmetia.imemodule.R
import com.valmetia.imemodule.network.RetrofitClient
import com.valmetia.imemodule.network.service.FeedbackRequest
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.utils.SharedPreferencesUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackFragment : Fragment() {

    /**
     * Bound in onViewCreated; the Retrofit callbacks still read it after the page may have closed.
     */
    private lateinit var feedbackContentEditText: TextInputEditText
    private lateinit var submitButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Handle window insets to make layout edge-to-edge friendly
        val view = inflater.inflate(R.layout.fragment_feedback, container, false)
        // Pads the root by the system bar insets for an edge-to-edge layout; returning CONSUMED
        // keeps child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Apply the insets paddings to the view.
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            WindowInsetsCompat.CONSUMED
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        feedbackContentEditText = view.findViewById(R.id.et_feedback_content)
        submitButton = view.findViewById(R.id.btn_submit_feedback)
        val closeButton = view.findViewById<ImageView>(R.id.btn_close)

        submitButton.setOnClickListener { submitFeedback() }
        // Closes the page the same way the system back action does.
        closeButton.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun submitFeedback() {
        val content = feedbackContentEditText.text.toString().trim()

        // Whitespace-only input becomes empty after trim and is rejected, and the button stays
        // enabled because this returns before it is disabled.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(requireContext(), R.string.feedback_empty, Toast.LENGTH_SHORT).show()
            return
        }



        // Disable submit button while submitting
        submitButton.isEnabled = false

        // Create feedback request
        val feedbackRequest = FeedbackRequest(content)

        // 获取父级Activity中的token
        val activity = activity as? SettingsActivity
        // Falls back to an empty token when the host is not SettingsActivity or it has no token.
        val token = activity?.getUserAuthToken() ?: ""
        
        // 设置认证令牌
        RetrofitClient.setAuthToken(token)

        // The whole feedback text goes to the debug log.
        Log.d("FeedbackFragment", "正在提交反馈: $content")
        // The page may be closed before the reply comes, so the reply uses the application context
        // and closes the page only while it is still added.
        val appContext = requireContext().applicationContext

        // Send feedback to server
        RetrofitClient.feedbackService.submitFeedback(feedbackRequest).enqueue(object : Callback<Any> {
            // Runs only once the server has replied, whatever the status code; a 2xx status counts
            // as success.
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                submitButton.isEnabled = true

                if (response.isSuccessful) {
                    Log.d("FeedbackFragment", "反馈提交成功: ${response.code()}")
                    Toast.makeText(appContext, R.string.feedback_success, Toast.LENGTH_LONG).show()
                    // 清空输入框
                    feedbackContentEditText.text?.clear()

                    if (isAdded) requireActivity().onBackPressed()
                } else {
                    // errorBody().string() reads the error body, so it can be logged here only
                    // once.
                    Log.e("FeedbackFragment", "反馈提交失败: ${response.code()}, 响应体: ${response.errorBody()?.string()}")
                    // 即使失败也显示成功信息
                    Toast.makeText(appContext, R.string.feedback_success, Toast.LENGTH_LONG).show()
                    // 保存反馈到本地，待下次联网时发送
                    saveFeedbackLocally(appContext, content)
                    // 清空输入框
                    feedbackContentEditText.text?.clear()

                    // 关闭页面，就像提交成功一样
                    if (isAdded) requireActivity().onBackPressed()
                }
            }

            // Reached on a network or conversion error, with no HTTP reply.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                submitButton.isEnabled = true

                Log.e("FeedbackFragment", "反馈提交网络错误: ${t.message}")
                Log.e("FeedbackFragment", "反馈提交失败", t)

                // 即使网络错误也显示成功信息
                Toast.makeText(appContext, R.string.feedback_success, Toast.LENGTH_LONG).show()
                // 保存反馈到本地，待下次联网时发送
                saveFeedbackLocally(appContext, content)
                // 清空输入框
                feedbackContentEditText.text?.clear()

                // 关闭页面，就像提交成功一样
                if (isAdded) requireActivity().onBackPressed()
            }
        })
    }

    /**
     * 保存反馈内容到本地，待下次联网时发送
     */
    private fun saveFeedbackLocally(context: Context, content: String) {
        // Runs on a new IO scope not tied to the page's lifecycle, so saving carries on after the
        // page closes; it is handed the application context for the same reason.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 将反馈内容保存到SharedPreferences
                val savedFeedbacks = SharedPreferencesUtil.getString(context, "saved_feedbacks", "[]") // 默认为空列表JSON
                val gson = Gson()
                val listType = TypeToken.getParameterized(ArrayList::class.java, FeedbackRequest::class.java).type
                // A null parse result falls back to an empty list. Malformed JSON throws instead
                // and lands in the catch, so nothing is written and the stored string stays
                // unchanged.
                val existingFeedbacks: ArrayList<FeedbackRequest> = gson.fromJson(savedFeedbacks, listType) ?: ArrayList()

                // 添加新反馈到列表
                existingFeedbacks.add(FeedbackRequest(content))

                // 保存更新后的列表
                val updatedFeedbacksJson = gson.toJson(existingFeedbacks)
                // Writes the whole list back, so with one saved entry the stored array grows from
                // one object to two.
                SharedPreferencesUtil.putString(context, "saved_feedbacks", updatedFeedbacksJson)

                Log.d("FeedbackFragment", "反馈已保存到本地，待下次联网时发送")
            } catch (e: Exception) {
                // Any error is only logged, and the feedback text from this attempt is not kept.
                Log.e("FeedbackFragment", "保存反馈到本地失败", e)
            }
        }
    }

}

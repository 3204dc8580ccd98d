/*
 * Shows the announcements from HomeViewModel in a list, with a progress bar, an error text and
 * pull-to-refresh around it, and sets up the OSS image loader when the view is created. Data flows
 * one way: three LiveData observers (list, loading flag, error message) each set the visibility of
 * the views, and user actions only ask the view model to fetch again. onViewCreated has to bind
 * the views before it builds the list and registers the observers, because both read the lateinit
 * view fields.
 */
package com.valmetia.imemodule.ui.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valmetia.imemodule.R
import com.valmetia.imemodule.adapter.AnnouncementAdapter
import com.valmetia.imemodule.ui.viewmodel.HomeViewModel
import com.valmetia.imemodule.utils.OSSImageLoader

class HomeFragment : Fragment() {

    private val TAG = "HomeFragment"
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var announcementAdapter: AnnouncementAdapter

    /**
     * viewModels() scopes the view model to this fragment, so on a new view the observers get its
     * latest values again.
     */
    private val viewModel: HomeViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化OSS SDK - 使用AK/SK方式
        initOSS()
        
        // 提示用户可以更换公告图片
        Log.d(TAG, "要替换公告图片，请将您的图片复制到 yuyansdk/src/main/res/drawable/ 目录下，并命名为 announcement_cover.png 和 announcement_image.png")

        // These lookups must run before setupRecyclerView and observeViewModel, which read the
        // lateinit fields and would otherwise throw UninitializedPropertyAccessException.
        recyclerView = view.findViewById(R.id.announcements_recycler_view)
        progressBar = view.findViewById(R.id.announcements_progress_bar)
        errorTextView = view.findViewById(R.id.announcements_error_text)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)

        setupRecyclerView()
        observeViewModel()

        // Tapping the error text retries the fetch; the error observer hides the text again once
        // errorMessage becomes null.
        errorTextView.setOnClickListener {
            viewModel.fetchAnnouncements()
        }

        // Setup SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener {
            // The refresh spinner is not stopped here; the isLoading observer clears it when
            // loading turns false.
            viewModel.fetchAnnouncements()
        }
    }

    private fun setupRecyclerView() {
        announcementAdapter = AnnouncementAdapter()
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = announcementAdapter
    }

    private fun observeViewModel() {
        viewModel.announcements.observe(viewLifecycleOwner, Observer { announcements ->
            announcementAdapter.submitList(announcements)
            // The list shows only when loading has finished and there is at least one item, so a
            // null or empty result leaves it hidden.
            if (viewModel.isLoading.value == true || announcements.isNullOrEmpty()) {
                recyclerView.visibility = View.GONE
            } else {
                recyclerView.visibility = View.VISIBLE
            }
        })

        viewModel.isLoading.observe(viewLifecycleOwner, Observer { isLoading ->
            if (!isLoading) {
                // The refresh flag is read on the next line, so the order matters. On
                // pull-to-refresh isRefreshing is true: the progress bar stays hidden and the list
                // stays visible under the spinner. On the first load it is false: the progress bar
                // shows and the list is hidden.
                swipeRefreshLayout.isRefreshing = false
            }
            progressBar.visibility = if (isLoading && !swipeRefreshLayout.isRefreshing) View.VISIBLE else View.GONE
            if (isLoading) {
                errorTextView.visibility = View.GONE
                if (!swipeRefreshLayout.isRefreshing) {
                    recyclerView.visibility = View.GONE
                }
            } else {
                // An empty result leaves the list hidden, as it was during the load.
                if (viewModel.announcements.value.isNullOrEmpty()) {
                    // recyclerView keeps its current visibility if there are no announcements
                } else {
                    recyclerView.visibility = View.VISIBLE
                }
            }
        })

        // A null message hides the text, so the generic string is only ever set while the text is
        // hidden. A non-null message shows the text and hides the list.
        viewModel.errorMessage.observe(viewLifecycleOwner, Observer { errorMsg ->
            errorTextView.text = errorMsg ?: getString(R.string.error_generic)
            errorTextView.visibility = if (errorMsg != null) View.VISIBLE else View.GONE
            if (errorMsg != null) {
                recyclerView.visibility = View.GONE
            }
        })
    }
    
    /**
     * 初始化OSS SDK - 使用AK/SK方式
     */
    private fun initOSS() {
        // Any exception from setup is caught and logged, so the announcement list works even if
        // the OSS loader is not set up.
        try {
            val endpoint = "oss-cn-guangzhou.aliyuncs.com"
            val bucketName = "YOUR_BUCKET_NAME"
            val accessKeyId = "YOUR_ACCESS_KEY_ID"
            val accessKeySecret = "YOUR_ACCESS_KEY_SECRET"
            
            // 使用AK/SK方式初始化OSS SDK
            OSSImageLoader.initWithAKSK(requireContext(), endpoint, bucketName, accessKeyId, accessKeySecret)
            
            Log.d(TAG, "OSS初始化成功，endpoint: $endpoint, bucketName: $bucketName")
        } catch (e: Exception) {
            Log.e(TAG, "OSS初始化失败: ${e.message}")
        }
    }
    
    /**
     * OSS图片加载示例方法，可在需要加载OSS图片的地方调用
     */
    private fun loadOssImage() {
        // 示例图片路径
        val imageObjectKey = "path/to/your/image.jpg"
        
        // 获取ImageView引用（这里需要根据你的布局XML中的实际ID来替换）
        val imageView = view?.findViewById<ImageView>(R.id.imageView_preview_item)
        
        // 确保imageView不为空
        imageView?.let {
            // 使用默认占位图
            val defaultImageResId = R.drawable.default_splash_image
            
            // 加载图片
            OSSImageLoader.loadImage(
                requireContext(),
                imageObjectKey,
                it,
                defaultImageResId,
                defaultImageResId
            )
        }
    }
}

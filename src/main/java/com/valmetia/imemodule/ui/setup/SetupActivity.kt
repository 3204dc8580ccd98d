/*
 * A two-step wizard that pages through Step values in a ViewPager2, one SetupFragment per step.
 * Each step checks its own state with isDone and opens the system screen for it with perform. The
 * pager opens at the first unfinished step. The buttons move one page at a time, and Next becomes
 * Done on the last page. shouldShowUp tells callers, once per application context, whether the
 * wizard is still needed.
 */
package com.valmetia.imemodule.ui.setup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.valmetia.imemodule.R
import com.valmetia.imemodule.application.ImeSdkApplication

/**
 * 输入法设置向导：第一步在系统设置中启用本输入法，第二步把它选为当前输入法
 */
class SetupActivity : AppCompatActivity() {

    enum class Step(@StringRes val hint: Int, @StringRes val action: Int) {
        ENABLE(R.string.enable_ime_hint, R.string.enable_ime) {
            // Done when any enabled input method belongs to this app's package.
            override fun isDone(context: Context) =
                inputMethodManager(context).enabledInputMethodList.any { it.packageName == context.packageName }

            override fun perform(activity: Activity) {
                activity.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
            }
        },
        SELECT(R.string.select_ime_hint, R.string.select_ime) {
            // DEFAULT_INPUT_METHOD holds a "package/class" component. Matching with the slash
            // keeps a package whose name merely starts with this one from counting. A null setting
            // counts as not done.
            override fun isDone(context: Context) =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                    ?.startsWith(context.packageName + "/") == true

            override fun perform(activity: Activity) {
                inputMethodManager(activity).showInputMethodPicker()
            }
        };

        abstract fun isDone(context: Context): Boolean

        abstract fun perform(activity: Activity)
    }

    private lateinit var viewPager: ViewPager2
    private lateinit var prevButton: Button
    private lateinit var nextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        viewPager = findViewById(R.id.viewpager)
        prevButton = findViewById(R.id.prev_button)
        nextButton = findViewById(R.id.next_button)

        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = Step.values().size
            override fun createFragment(position: Int): Fragment = SetupFragment.newInstance(Step.values()[position])
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Keeps the buttons in step with swipes as well as button taps.
            override fun onPageSelected(position: Int) = updateButtons(position)
        })
        // 从第一个未完成的步骤开始
        viewPager.setCurrentItem(Step.values().indexOfFirst { !it.isDone(this) }.coerceAtLeast(0), false)
        // When all steps are done, the start index is clamped from -1 to 0, so the wizard opens on
        // the first step. The buttons are set here for the starting page directly.
        updateButtons(viewPager.currentItem)

        // Prev is INVISIBLE on page 0 and so cannot be tapped, which keeps this from going below
        // 0.
        prevButton.setOnClickListener { viewPager.currentItem = viewPager.currentItem - 1 }
        nextButton.setOnClickListener {
            // On the last page the button reads Done and closes the wizard instead of advancing.
            if (viewPager.currentItem == Step.values().lastIndex) finish() else viewPager.currentItem = viewPager.currentItem + 1
        }
    }

    private fun updateButtons(position: Int) {
        prevButton.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        nextButton.setText(if (position == Step.values().lastIndex) R.string.done else R.string.next)
    }

    companion object {
        /**
         * The application the wizard was last offered in: it is offered once per app start.
         */
        private var shownFor: Context? = null

        /**
         * Shared by both steps' isDone and perform.
         */
        private fun inputMethodManager(context: Context) =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        /**
         * True while a step is still to do, the first time it is asked after the app starts.
         */
        fun shouldShowUp(): Boolean {
            val context = ImeSdkApplication.context
            // shownFor is set only when a step remains. A call that finds every step done leaves
            // it unset, so a later call checks again.
            if (shownFor === context) return false
            val stepLeft = Step.values().any { !it.isDone(context) }
            if (stepLeft) shownFor = context
            return stepLeft
        }
    }
}

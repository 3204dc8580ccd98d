/*
 * Shows a three-column grid of settings tiles and runs each tile's action. onViewCreated builds a
 * list of SettingsItem entries, each with a title, an icon and a lambda, then hands the list to
 * SettingsGridAdapter. Five lambdas navigate along an action of the navigation graph. The sixth
 * opens a confirmation dialog that, when accepted, calls logoutAndGoToLogin. That method clears
 * the stored login keys, starts LoginActivity in a new task and finishes the host activity.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.adapter.SettingsGridAdapter
import com.valmetia.imemodule.entity.SettingsItem
import com.valmetia.imemodule.ui.activity.LoginActivity
import com.valmetia.imemodule.utils.SharedPreferencesUtil

class ImeSettingsFragment : Fragment() {

    /**
     * Set in onViewCreated; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ime_settings_grid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.settings_recycler_view)
        // With a span count of 3, the six tiles below fill two rows.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 3) // 3 columns

        // Tiles appear in the order they are added here.
        val settingsItems = mutableListOf<SettingsItem>()

        settingsItems.add(
            SettingsItem(
                titleResId = R.string.setting_ime_input,
                iconResId = R.drawable.ic_menu_language,
                actionId = R.id.action_settingsFragment_to_inputSettingsFragment
            ) {
                // findNavController is looked up at click time, so the fragment must still be
                // hosted by a NavHostFragment then. navigate throws IllegalArgumentException if
                // the current destination has no such action.
                findNavController().navigate(R.id.action_settingsFragment_to_inputSettingsFragment)
            }
        )

        settingsItems.add(
            SettingsItem(
                titleResId = R.string.keyboard_feedback,
                iconResId = R.drawable.ic_menu_touch1,
                actionId = R.id.action_settingsFragment_to_keyboardFeedbackFragment
            ) {
                findNavController().navigate(R.id.action_settingsFragment_to_keyboardFeedbackFragment)
            }
        )

        settingsItems.add(
            SettingsItem(
                titleResId = R.string.setting_ime_keyboard,
                iconResId = R.drawable.ic_menu_keyboard,
                actionId = R.id.action_settingsFragment_to_keyboardSettingFragment
            ) {
                findNavController().navigate(R.id.action_settingsFragment_to_keyboardSettingFragment)
            }
        )

        settingsItems.add(
            SettingsItem(
                titleResId = R.string.clipboard,
                iconResId = R.drawable.ic_menu_clipboard,
                actionId = R.id.action_settingsFragment_to_clipboardSettingsFragment
            ) {
                findNavController().navigate(R.id.action_settingsFragment_to_clipboardSettingsFragment)
            }
        )

        settingsItems.add(
            SettingsItem(
                titleResId = R.string.about,
                iconResId = R.drawable.ic_menu_feedback,
                actionId = R.id.action_settingsFragment_to_aboutFragment
            ) {
                findNavController().navigate(R.id.action_settingsFragment_to_aboutFragment)
            }
        )

        // This tile passes no actionId and sets only action, because it opens a dialog instead of
        // navigating. The null negative listener just dismisses the dialog.
        settingsItems.add(
            SettingsItem(
                titleResId = R.string.quit_account,
                iconResId = R.drawable.ic_quit_account,
                action = {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.quit_account)
                        .setMessage(R.string.confirm_quit_account)
                        .setPositiveButton(R.string.quit_confirm) { _, _ ->
                            // 执行退出登录逻辑
                            logoutAndGoToLogin()
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            )
        )

        val adapter = SettingsGridAdapter(settingsItems)
        recyclerView.adapter = adapter
    }

    /**
     * Runs only from the dialog's confirm button. requireContext and requireActivity throw
     * IllegalStateException if the fragment has been detached by then.
     */
    private fun logoutAndGoToLogin() {
        // 1. 清除登录相关的持久化存储数据
        SharedPreferencesUtil.putBoolean(requireContext(), "is_logged_in", false)
        // The token and username keys are deleted, while the login flag is kept and set to false.
        SharedPreferencesUtil.remove(requireContext(), "auth_token")
        SharedPreferencesUtil.remove(requireContext(), "username")

        // 2. 创建一个意图(Intent)来启动登录活动
        val intent = Intent(requireActivity(), LoginActivity::class.java)
        // 3. 设置标志，以清除之前的活动栈，防止用户按返回键回到之前的界面
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // startActivity returns at once, so the finish call below runs while the launch is still
        // pending.
        startActivity(intent)

        // 4. 关闭当前活动
        requireActivity().finish()
    }
}

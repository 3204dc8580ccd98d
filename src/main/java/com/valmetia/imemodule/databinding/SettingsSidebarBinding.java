/*
 * Binds the settings_sidebar layout: a LinearLayout root with ten LinearLayout entries, each found
 * by id in bind and held in a public final field. inflate builds the tree and always hands it to
 * bind, which either returns a complete holder or throws, so no partly filled instance exists. The
 * root is stored twice, as rootView and settingsSidebar.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

/** @noinspection unused*/
public final class SettingsSidebarBinding implements ViewBinding {
    /**
     * Returned by getRoot. It is the same view as settingsSidebar.
     */
    @NonNull
    private final LinearLayout rootView;
  
    @NonNull
    public final LinearLayout btnAbout;
  
    @NonNull
    public final LinearLayout btnChangePassword;
  
    @NonNull
    public final LinearLayout btnClipboardSettings;
  
    @NonNull
    public final LinearLayout btnDeleteAccount;
  
    @NonNull
    public final LinearLayout btnFeedback;
  
    @NonNull
    public final LinearLayout btnInputSettings;
  
    @NonNull
    public final LinearLayout btnKeyboardFeedback;
  
    @NonNull
    public final LinearLayout btnKeyboardSettings;
  
    @NonNull
    public final LinearLayout btnOfficialWebsite;
  
    @NonNull
    public final LinearLayout btnQuitAccount;
  
    /**
     * Filled by casting the root in bind, not by lookup, so it is never the cause of a
     * missing-view failure.
     */
    @NonNull
    public final LinearLayout settingsSidebar;
  
    /**
     * Arguments follow the field order. All twelve are expected non-null, and the first and last
     * are the same view.
     */
    private SettingsSidebarBinding(
                @NonNull LinearLayout rootView,
                            @NonNull LinearLayout btnAbout,
                            @NonNull LinearLayout btnChangePassword,
                            @NonNull LinearLayout btnClipboardSettings,
                            @NonNull LinearLayout btnDeleteAccount,
                            @NonNull LinearLayout btnFeedback,
                            @NonNull LinearLayout btnInputSettings,
                            @NonNull LinearLayout btnKeyboardFeedback,
                            @NonNull LinearLayout btnKeyboardSettings,
                            @NonNull LinearLayout btnOfficialWebsite,
                            @NonNull LinearLayout btnQuitAccount,
                            @NonNull LinearLayout settingsSidebar) {
        this.rootView = rootView;
        this.btnAbout = btnAbout;
        this.btnChangePassword = btnChangePassword;
        this.btnClipboardSettings = btnClipboardSettings;
        this.btnDeleteAccount = btnDeleteAccount;
        this.btnFeedback = btnFeedback;
        this.btnInputSettings = btnInputSettings;
        this.btnKeyboardFeedback = btnKeyboardFeedback;
        this.btnKeyboardSettings = btnKeyboardSettings;
        this.btnOfficialWebsite = btnOfficialWebsite;
        this.btnQuitAccount = btnQuitAccount;
        this.settingsSidebar = settingsSidebar;
    }
  
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
  
    @NonNull
    public static SettingsSidebarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
  
    @NonNull
    public static SettingsSidebarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false still lets parent supply the root's layout parameters.
        // The root is attached by hand only when asked, so parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.settings_sidebar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
  
    @NonNull
    public static SettingsSidebarBinding bind(@NonNull View rootView) {
      
        // id is rewritten before each lookup and read only after the labeled block. On failure, it
        // still holds the id that was not found.
        int id;
        missingId: {
            // Lookups run in this fixed order and stop at the first miss. If btn_feedback and
            // btn_quit_account are both absent, only btn_feedback is named, and the later lookups
            // never run.
            id = R.id.btn_about;
            LinearLayout btnAbout = ViewBindings.findChildViewById(rootView, id);
            if (btnAbout == null) {
                break missingId;
            }
      
            id = R.id.btn_change_password;
            LinearLayout btnChangePassword = ViewBindings.findChildViewById(rootView, id);
            if (btnChangePassword == null) {
                break missingId;
            }
      
            id = R.id.btn_clipboard_settings;
            LinearLayout btnClipboardSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnClipboardSettings == null) {
                break missingId;
            }
      
            id = R.id.btn_delete_account;
            LinearLayout btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
            if (btnDeleteAccount == null) {
                break missingId;
            }
      
            id = R.id.btn_feedback;
            LinearLayout btnFeedback = ViewBindings.findChildViewById(rootView, id);
            if (btnFeedback == null) {
                break missingId;
            }
      
            id = R.id.btn_input_settings;
            LinearLayout btnInputSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnInputSettings == null) {
                break missingId;
            }
      
            id = R.id.btn_keyboard_feedback;
            LinearLayout btnKeyboardFeedback = ViewBindings.findChildViewById(rootView, id);
            if (btnKeyboardFeedback == null) {
                break missingId;
            }
      
            id = R.id.btn_keyboard_settings;
            LinearLayout btnKeyboardSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnKeyboardSettings == null) {
                break missingId;
            }
      
            id = R.id.btn_official_website;
            LinearLayout btnOfficialWebsite = ViewBindings.findChildViewById(rootView, id);
            if (btnOfficialWebsite == null) {
                break missingId;
            }
      
            id = R.id.btn_quit_account;
            LinearLayout btnQuitAccount = ViewBindings.findChildViewById(rootView, id);
            if (btnQuitAccount == null) {
                break missingId;
            }
      
            // findChildViewById looks only at descendants of rootView, which is why the root's own
            // reference comes from a cast. A root that is not a LinearLayout throws
            // ClassCastException here.
            LinearLayout settingsSidebar = (LinearLayout) rootView;

            return new SettingsSidebarBinding((LinearLayout) rootView, btnAbout, btnChangePassword, btnClipboardSettings, btnDeleteAccount, btnFeedback, btnInputSettings, btnKeyboardFeedback, btnKeyboardSettings, btnOfficialWebsite, btnQuitAccount, settingsSidebar);
        }
        // getResourceName returns the package:type/entry form, so the message reads like Missing
        // required view with ID: com.valmetia.imemodule:id/btn_about.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds one settings grid cell: an icon and a title inside a LinearLayout root. inflate creates
 * the cell and passes it to bind. bind requires both children and otherwise throws, naming the one
 * that is missing.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;

/**
 * 布局文件: item_settings_grid.xml
 */
public final class ItemSettingsGridBinding implements ViewBinding {
    /**
     * getRoot returns this as a LinearLayout; bind's cast enforces that type.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView settingsIcon;

    @NonNull
    public final TextView settingsTitle;

    private ItemSettingsGridBinding(@NonNull LinearLayout rootView,
                                    @NonNull ImageView settingsIcon,
                                    @NonNull TextView settingsTitle) {
        this.rootView = rootView;
        this.settingsIcon = settingsIcon;
        this.settingsTitle = settingsTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSettingsGridBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached variant: no parent is used and nothing is added.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSettingsGridBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // The attach happens through addView after inflation, so a true attachToParent with a null
        // parent cannot be used.
        View root = inflater.inflate(R.layout.item_settings_grid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSettingsGridBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        missingId: {
            // The icon is checked before the title. If both are missing, the message names
            // settings_icon and the title is never searched.
            id = R.id.settings_icon;
            ImageView settingsIcon = ViewBindings.findChildViewById(rootView, id);
            if (settingsIcon == null) {
                break missingId;
            }

            id = R.id.settings_title;
            TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
            if (settingsTitle == null) {
                break missingId;
            }

            // Reached only with both views found; a root that is not a LinearLayout throws
            // ClassCastException.
            return new ItemSettingsGridBinding((LinearLayout) rootView, settingsIcon, settingsTitle);
        }
        // Resources are only read on this failure path.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

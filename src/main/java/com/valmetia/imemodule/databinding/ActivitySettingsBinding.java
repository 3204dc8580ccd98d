/*
 * Holds typed references to the views of the settings activity layout. inflate builds the view
 * tree from activity_settings and passes it to bind. bind looks up each required child by id and
 * throws if any is absent. The root is a DrawerLayout and doubles as the drawerLayout field. The
 * sidebar is wrapped in its own SettingsSidebarBinding. Callers take the root from getRoot and use
 * the public fields directly.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.view.SpacedBottomNavigationView;

public final class ActivitySettingsBinding implements ViewBinding {
    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public final SpacedBottomNavigationView bottomNav;

    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final FragmentContainerView navHostFragment;

    @NonNull
    public final View panelOverlay;

    /**
     * A nested binding over the sidebar view found under settings_sidebar_container.
     */
    @NonNull
    public final SettingsSidebarBinding settingsSidebarContainer;

    @NonNull
    public final LinearLayout slidingPanel;

    @NonNull
    public final Toolbar toolbar;

    private ActivitySettingsBinding(
                @NonNull DrawerLayout rootView,
                            @NonNull SpacedBottomNavigationView bottomNav,
                            @NonNull DrawerLayout drawerLayout,
                            @NonNull FragmentContainerView navHostFragment,
                            @NonNull View panelOverlay,
                            @NonNull SettingsSidebarBinding settingsSidebarContainer,
                            @NonNull LinearLayout slidingPanel,
                            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.drawerLayout = drawerLayout;
        this.navHostFragment = navHostFragment;
        this.panelOverlay = panelOverlay;
        this.settingsSidebarContainer = settingsSidebarContainer;
        this.slidingPanel = slidingPanel;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent and without attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates unattached and adds the view itself when asked. When attachToParent is
        // true, parent must be non-null or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        // id keeps the last id looked up, so after a break it names the missing view.
        int id;
        // Each failed lookup breaks out of this labelled block; only a complete set of views
        // reaches the return inside it.
        missingId: {
            id = R.id.bottom_nav;
            SpacedBottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
            if (bottomNav == null) {
                break missingId;
            }

            // The root itself is the drawer, so it needs no lookup. The cast throws
            // ClassCastException if the layout root is another type.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.nav_host_fragment;
            FragmentContainerView navHostFragment = ViewBindings.findChildViewById(rootView, id);
            if (navHostFragment == null) {
                break missingId;
            }

            id = R.id.panel_overlay;
            View panelOverlay = ViewBindings.findChildViewById(rootView, id);
            if (panelOverlay == null) {
                break missingId;
            }

            id = R.id.settings_sidebar_container;
            View settingsSidebarContainer = ViewBindings.findChildViewById(rootView, id);
            if (settingsSidebarContainer == null) {
                break missingId;
            }
            // The sidebar view is bound as its own layout before the remaining lookups.
            SettingsSidebarBinding binding_settingsSidebarContainer = SettingsSidebarBinding.bind(settingsSidebarContainer);

            id = R.id.sliding_panel;
            LinearLayout slidingPanel = ViewBindings.findChildViewById(rootView, id);
            if (slidingPanel == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            return new ActivitySettingsBinding((DrawerLayout) rootView, bottomNav, drawerLayout, navHostFragment, panelOverlay, binding_settingsSidebarContainer, slidingPanel, toolbar);
        }
        // Converts the id into its resource name, such as "com.valmetia.imemodule:id/toolbar", for
        // the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

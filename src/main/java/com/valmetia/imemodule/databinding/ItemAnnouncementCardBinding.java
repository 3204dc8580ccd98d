/*
 * Gives typed access to an announcement card: avatar and cover images, title, date and content
 * text, and a header RelativeLayout, all under a ThemedMaterialCardView root. inflate builds the
 * tree from item_announcement_card and hands it to bind. bind resolves six ids in a fixed order,
 * then either constructs the binding or throws, naming the first id it could not resolve. The
 * class only stores references and sets no content on the views.
 */
package com.valmetia.imemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valmetia.imemodule.R;
import com.valmetia.imemodule.view.ThemedMaterialCardView;

/**
 * 布局文件: item_announcement_card.xml
 */
public final class ItemAnnouncementCardBinding implements ViewBinding {
    /**
     * Typed as ThemedMaterialCardView; bind casts the root, so any other root type fails with
     * ClassCastException.
     */
    @NonNull
    private final ThemedMaterialCardView rootView;

    @NonNull
    public final ImageView announcementAvatar;

    @NonNull
    public final TextView announcementContent;

    @NonNull
    public final ImageView announcementCover;

    @NonNull
    public final TextView announcementDate;

    @NonNull
    public final RelativeLayout announcementHeader;

    @NonNull
    public final TextView announcementTitle;

    /**
     * Private, so instances come only from bind, which has already checked each argument for null.
     */
    private ItemAnnouncementCardBinding(@NonNull ThemedMaterialCardView rootView,
                                        @NonNull ImageView announcementAvatar,
                                        @NonNull TextView announcementContent,
                                        @NonNull ImageView announcementCover,
                                        @NonNull TextView announcementDate,
                                        @NonNull RelativeLayout announcementHeader,
                                        @NonNull TextView announcementTitle) {
        this.rootView = rootView;
        this.announcementAvatar = announcementAvatar;
        this.announcementContent = announcementContent;
        this.announcementCover = announcementCover;
        this.announcementDate = announcementDate;
        this.announcementHeader = announcementHeader;
        this.announcementTitle = announcementTitle;
    }

    @Override
    @NonNull
    public ThemedMaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemAnnouncementCardBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root is neither attached nor sized for any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemAnnouncementCardBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // The tree is inflated unattached; the separate addView needs a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.item_announcement_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemAnnouncementCardBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        missingId: {
            // Lookups run avatar, content, cover, date, header, title. If announcement_cover is
            // missing, id still holds it at the break, so the error names the cover, and date,
            // header and title are never searched.
            id = R.id.announcement_avatar;
            ImageView announcementAvatar = ViewBindings.findChildViewById(rootView, id);
            if (announcementAvatar == null) {
                break missingId;
            }

            id = R.id.announcement_content;
            TextView announcementContent = ViewBindings.findChildViewById(rootView, id);
            if (announcementContent == null) {
                break missingId;
            }

            id = R.id.announcement_cover;
            ImageView announcementCover = ViewBindings.findChildViewById(rootView, id);
            if (announcementCover == null) {
                break missingId;
            }

            id = R.id.announcement_date;
            TextView announcementDate = ViewBindings.findChildViewById(rootView, id);
            if (announcementDate == null) {
                break missingId;
            }

            id = R.id.announcement_header;
            // The generic lookup result is cast on assignment. A view with this id that is not a
            // RelativeLayout therefore throws ClassCastException here rather than the missing-view
            // error.
            RelativeLayout announcementHeader = ViewBindings.findChildViewById(rootView, id);
            if (announcementHeader == null) {
                break missingId;
            }

            id = R.id.announcement_title;
            TextView announcementTitle = ViewBindings.findChildViewById(rootView, id);
            if (announcementTitle == null) {
                break missingId;
            }

            // All six children are non-null at this point; only the root cast can still fail.
            return new ItemAnnouncementCardBinding((ThemedMaterialCardView) rootView,
                    announcementAvatar, announcementContent, announcementCover, announcementDate,
                    announcementHeader, announcementTitle);
        }
        // The failure path uses the id from the last lookup attempted, which is the one that
        // returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Photo notification row that inflates the photo layout and shows the user's placeholder image. It
 * then has ImageLoader load the notification photo at the notif_image_size dimension and fills the
 * text with the base class message.
 */
package com.gallavia.platform.notifications;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.webservices.alert.Alert;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URL;

public class NotifItemPhoto extends NotifItem {


    public NotifItemPhoto(Alert alert, User user, @Nullable NotifItemListener listener) {
        super(user, alert, listener);
    }

    @Override
    public View inflate(Context context, ViewGroup parent) {
        // Not attached here, because NotifManager adds the returned view to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.notif_photomessage_layout, parent, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        imageView.setImageResource(getUser().getPlaceHolderResourceId(false));
        int photoSize = context.getResources().getDimensionPixelSize(R.dimen.notif_image_size);
        URL notifPhotoUrl = getUser().getNotificationPhotoUrl(photoSize);

        // With no URL, the placeholder set above stays in place.
        if (notifPhotoUrl != null) {
            ImageLoader.getInstance().displayImage(notifPhotoUrl.toString(), imageView);
        }

        TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(super.getMessage(context));

        return view;
    }
}

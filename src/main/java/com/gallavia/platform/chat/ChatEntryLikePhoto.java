/*
 * Picture-like event entry carrying a picture id and URL, read either from a history JSON record
 * or from the JSON extension of a live message. It starts showing the picture through the shared
 * ImageLoader before applying the base colouring. It counts as valid only when at least one of the
 * two values is present. It adds the picture id to its read report.
 */
package com.gallavia.platform.chat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.alert.Alert;
import com.gallavia.webservices.alert.AlertDirection;
import com.gallavia.webservices.alert.AlertType;
import com.gallavia.webservices.jabber.Jabber;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class ChatEntryLikePhoto extends ChatEntryEvent {

    private String mPictureUrl;
    private Long mPictureId;

    private ChatEntryLikePhoto() {
        super();
    }

    public ChatEntryLikePhoto(Context context, User user, JSONObject json) {
        super(context, user, json);

        String url = EZJson.getString(json, "src");
        if (url != null)
            mPictureUrl = "http:" + url;
        mPictureId = EZJson.getLong(json, "pictureId");
    }

    public ChatEntryLikePhoto(Message message, User senderUser, AlertDirection direction, Alert alert) {
        super(message, senderUser, direction, alert);

        // Live likes are marked read at once, while history entries follow "viewed".
        setRead(true);

        JSONObject jsonPayload = Jabber.getJsonFromExtension(message);

        mPictureId = EZJson.getLong(jsonPayload, "pictureId");

        mPictureUrl = EZJson.getString(jsonPayload, "src");
        if (mPictureUrl != null)
            mPictureUrl = "http:" + mPictureUrl;

        setIsValid(true);
    }

    @Override
    public AlertType getEventType() {
        return AlertType.NormalAlertType.PICTURE_LIKE;
    }


    @Override
    public boolean isValid() {
        // A like with neither URL nor id is invalid even when the base reports it valid.
        return super.isValid() && (mPictureUrl != null || mPictureId != null);
    }

    @Override
    public int getLayout() {
        return getDirection() == AlertDirection.SEND ? R.layout.chat_picture_send : R.layout.chat_picture_receive;
    }

    @Override
    public int getLayoutType() {
        return getDirection() == AlertDirection.SEND ? 2 : 3;
    }

    @Override
    public void fillView(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        String url = getPictureUrl();

        // ImageLoader loads the image in the background; a missing or empty URL skips the load.
        if (url != null && !url.isEmpty()) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(url, imageView);
        }

        // La logique standard
        super.fillView(view);
    }


    @Override
    public EasyMap createReadParams(EasyMap params) {
        super.createReadParams(params);
        // A missing id is sent as the text "null", since string concatenation turns null into
        // "null".
        params.put("pictureId", "" + getPictureId());
        return params;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }
    public Long getPictureId() {
        return mPictureId;
    }
}

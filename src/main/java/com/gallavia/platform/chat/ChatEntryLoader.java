/*
 * Placeholder row that the adapter keeps at the top while older history may still load. It has its
 * own layout and view type 6, no background or colour, fills nothing and asks for no read report.
 */
package com.gallavia.platform.chat;

import android.content.Context;
import android.view.View;

import com.gallavia.platform.R;

public class ChatEntryLoader extends ChatEntry {

    ChatEntryLoader() {
        super();
    }

    @Override
    public int getLayout() {
        return R.layout.chat_entry_loader;
    }

    @Override
    public int getLayoutType() {
        return 6;
    }

    @Override
    public int getBackgroundResource() {
        return 0;
    }

    @Override
    public String getColorTextName(Context context) {
        return null;
    }

    @Override
    public long getTimeStamp() {
        // A zero timestamp sorts it before any entry with a later time and gives it a header of
        // its own.
        return 0;
    }

    @Override
    public boolean mustSendIsRead() {
        return false;
    }

    @Override
    public void fillView(View view) {

    }
}

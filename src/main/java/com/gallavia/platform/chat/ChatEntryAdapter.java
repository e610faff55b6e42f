/*
 * Feeds a sticky-header ListView with chat rows: text messages, event entries (actions) and one
 * loader placeholder, all in one list kept in timestamp order and grouped under day headers.
 * Action entries are also stored in mActionItems. While older history is still being paged in,
 * only actions newer than the oldest loaded message are shown. Once setAllMessagesLoaded(true) is
 * called, all stored actions are restored. Every mutation re-sorts the list and notifies the view.
 * When a row is bound, getView works out its bubble grouping and whether its time label shows from
 * its neighbours, and reports unread entries to the listener.
 */
package com.gallavia.platform.chat;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.tools.Strings;
import com.gallavia.webservices.alert.AlertDirection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChatEntryAdapter extends ArrayAdapter<ChatEntry> implements StickyListHeadersAdapter {

    /**
     * Called from getView for each bound entry whose isRead() is false; the adapter does not mark
     * the entry read itself, so this fires again on every rebind until the entry reports read.
     */
    public interface ChatEntryAdapterListener {
        void onMessageRead(ChatEntry messageToRead);
    }

    /**
     * Largest gap, 4 minutes or 240000 ms, between neighbouring entries for them to share a bubble
     * group; a larger gap after an entry also makes its time label show.
     */
    private static final long GROUP_PERDIOD = 4 * DateUtils.MINUTE_IN_MILLIS;
    private ArrayList<ChatEntry> mItems;
    /**
     * Every action batch passed to addMessages, kept so that actions taken out by removeAllActions
     * can be put back later.
     */
    private ArrayList<ChatEntry> mActionItems = new ArrayList<>();
    private ChatEntryAdapterListener mListener;
    /**
     * False while older history may still be paged in; it decides whether addMessages trims the
     * actions and re-adds the loader.
     */
    private boolean mAllMessagesLoaded = false;

    public ChatEntryAdapter(Context context, ArrayList<ChatEntry> items, ChatEntryAdapterListener listener) {
        super(context, 0, items);
        mItems = items;
        mListener = listener;
        // Sorting here lets the rest of the adapter rely on mItems being in ascending timestamp
        // order.
        sortByDate();
    }

    // Disable selection view
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public void addMessage(ChatEntry message) {
        mItems.add(message);
        sortByDate();
        notifyDataSetChanged();
    }

    public void addMessages(ArrayList<ChatEntry> messages, boolean areActions) {
        mItems.addAll(messages);
        // Actions go into both lists: mItems to show them now, and mActionItems so they survive
        // later removeAllActions calls.
        if (areActions)
            mActionItems.addAll(messages);
        // The loader is dropped before sorting and re-added at index 0 afterwards, so it stays the
        // top row.
        removeLoader();
        sortByDate();
        if (!mAllMessagesLoaded) {
            // On re-ajoute les actions plus récentes que le premier message
            removeAllActions();
            long oldestDate = findFirstMessageDate();
            // Example: messages at 10:00 and 10:05 and stored actions at 09:50 and 10:02 leave
            // only the 10:02 action shown. With no ChatEntryMessage in the list the date is 0, and
            // every action with a positive timestamp is shown.
            addRecentActions(oldestDate);
            sortByDate();
            addLoader();
        }
        notifyDataSetChanged();
    }

    public void setAllMessagesLoaded(boolean loaded) {
        mAllMessagesLoaded = loaded;
        removeLoader();
        if (loaded) {
            // Removing the actions first keeps those already in mItems from appearing twice once
            // the whole stored set is added back.
            removeAllActions();
            mItems.addAll(mActionItems);
            sortByDate();
            notifyDataSetChanged();
        } else {
            // addLoader notifies the view itself, so this branch needs no extra notify.
            addLoader();
        }
    }

    public void clearAllData() {
        mItems.clear();
        mActionItems.clear();
        // Resetting the flag makes the next addMessages trim actions and re-add the loader again.
        mAllMessagesLoaded = false;
        notifyDataSetChanged();
    }

    /**
     * Removes every ChatEntryEvent from mItems, including ones added through addMessage rather
     * than addMessages. Decrementing i after a removal re-checks the element that shifted into
     * that slot.
     */
    private void removeAllActions() {
        for (int i = 0; i < mItems.size(); i++) {
            ChatEntry e = mItems.get(i);
            if (e instanceof ChatEntryEvent) {
                mItems.remove(i);
                i--;
            }
        }
    }

    /**
     * The first ChatEntryMessage is the oldest only because mItems is sorted; returns 0 when the
     * list holds no message.
     */
    private long findFirstMessageDate() {
        for (int i = 0; i < mItems.size(); i++) {
            ChatEntry e = mItems.get(i);
            if (e instanceof ChatEntryMessage) {
                return e.getTimeStamp();
            }
        }
        return 0;
    }

    private void addRecentActions(long oldestDate) {
        for (ChatEntry e : mActionItems) {
            // Strictly newer: an action with exactly the oldest message's timestamp stays hidden.
            if (e.getTimeStamp() > oldestDate)
                mItems.add(e);
        }
    }

    /**
     * Removes only the first loader found; each addLoader call in this class comes right after
     * removeLoader, which keeps at most one in the list.
     */
    private void removeLoader() {
        for (int i = 0; i < mItems.size(); i++) {
            ChatEntry e = mItems.get(i);
            if (e instanceof ChatEntryLoader) {
                mItems.remove(i);
                break;
            }
        }
    }

    private void addLoader() {
        ChatEntryLoader loader = new ChatEntryLoader();
        mItems.add(0, loader);
        notifyDataSetChanged();
    }

    boolean hasLoader(int position) {
        // A position past the end returns false instead of throwing.
        return position < mItems.size() && mItems.get(position) instanceof ChatEntryLoader;
    }

    void onUserBlocked(User user) {
        // The user is not inspected; blocking empties the whole conversation and resets the paging
        // state.
        clearAllData();
    }

    @Override
    public int getViewTypeCount() {
        // TODO : put a real view count
        return 9;
    }

    @Override
    public int getItemViewType(int position){
        ChatEntry item = mItems.get(position);
        // This lets ListView hand getView only a recycled view inflated from a layout of the same
        // type; two layouts sharing one number would break that reuse.
        return item.getLayoutType();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ChatEntry getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getPosition(ChatEntry item) {
        // Matches by identity rather than equals, and falls back to the base adapter's lookup only
        // when the exact instance is absent.
        for (int i = 0; i < mItems.size(); i++)
            if (mItems.get(i) == item)
                return i;
        return super.getPosition(item);
    }

    ChatEntry getFirstRealEntryAfterPosition(int position) {
        // Scans from position inclusive and skips loaders; returns null when only loaders or
        // nothing remain.
        for (int i = position; i < mItems.size(); i++) {
            ChatEntry item = mItems.get(i);
            if (!(item instanceof ChatEntryLoader)) {
                return item;
            }
        }
        return null;
    }

    int getPositionForItem(ChatEntry entry) {
        // Same identity lookup as getPosition, but returns -1 for null or absent entries instead
        // of falling back.
        if (entry == null)
            return -1;
        for (int i = 0; i < mItems.size(); i++) {
            ChatEntry item = mItems.get(i);
            if (item == entry) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatEntry item = getItem(position);
        // A recycled view is reused as it is, which works only because getItemViewType tells
        // ListView which layout it came from.
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            convertView = li.inflate(item.getLayout(), parent, false);
        }

        AlertDirection currentDirection = item.getDirection();
        long currentTimestamp = item.getTimeStamp();

        // Position 0 starts a group, and so does an entry whose predecessor differs in direction
        // or is more than GROUP_PERDIOD older.
        ChatEntry.GroupType type = ChatEntry.GroupType.GROUP_TOP;

        if (position > 0) {
            // On compare la date / direction avec le message précédent
            ChatEntry previousItem = getItem(position - 1);
            AlertDirection previousDirection = previousItem.getDirection();
            long previousTimestamp = previousItem.getTimeStamp();

            // Example: same direction at 10:00, 10:03 and 10:06 gives TOP, MIDDLE, BOTTOM. If the
            // third came at 10:08 instead, the second would be BOTTOM and the third TOP.
            boolean previousSeemsRelated = (currentTimestamp - previousTimestamp) <= GROUP_PERDIOD;

            if (currentDirection == previousDirection && previousSeemsRelated) {
                // C'est le même type de message et un valid..
                if (position == getCount() - 1) {
                    // Ceci est le dernier message, c'est le bas ..
                    type = ChatEntry.GroupType.GROUP_BOTTOM;
                } else {
                    // Ceci n'est pas le dernier message, nous devons comparer également avec le message suivant :
                    ChatEntry nextItem = getItem(position + 1);
                    AlertDirection nextDirection = nextItem.getDirection();
                    long nextTimestamp = nextItem.getTimeStamp();

                    // Devons-nous grouper avec les message suivant ?
                    boolean nextSeemsRelated = (nextTimestamp - currentTimestamp) <= GROUP_PERDIOD;

                    if (nextDirection == currentDirection && nextSeemsRelated) {
                        // OUI, C'est le milieu!
                        type = ChatEntry.GroupType.GROUP_MIDDLE;
                    } else {
                        // NON, C'est le bas!
                        type = ChatEntry.GroupType.GROUP_BOTTOM;
                    }
                }
            }
        }

        // On ajoute l'information sur la façon dont l'élement a été groupé parmi d'autres
        item.setGroupType(type);

        if (mListener != null && !item.isRead())
            mListener.onMessageRead(item);

        // On rempli la vue
        item.fillView(convertView);

        // On regarde si il faut afficher l'heure ou non.
        TextView timeView = (TextView) convertView.findViewById(R.id.timeView);
        // Only layouts with a timeView get a label. It shows on the last row and on any row
        // followed by a gap longer than GROUP_PERDIOD, whatever the direction.
        if (timeView != null) {
            boolean displayTime = false;
            // C'est le dernier alors forcément on affiche
            if (position >= getCount() - 1) {
                displayTime = true;
            } else {
                ChatEntry nextItem = getItem(position + 1);
                if (nextItem.getTimeStamp() - item.getTimeStamp() > GROUP_PERDIOD) {
                    displayTime = true;
                }
            }
            if (displayTime) {
                timeView.setVisibility(View.VISIBLE);
                // Only the time of day is formatted; the day comes from the sticky header.
                String time = DateUtils.formatDateTime(getContext(), item.getTimeStamp(), DateUtils.FORMAT_SHOW_TIME);
                timeView.setText(time);
            } else {
                timeView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private void sortByDate() {
        // Compares in whole seconds, so entries within the same second compare equal and keep their
        // insertion order. Example: 1500 ms and 1900 ms are equal, 900 ms comes before both.
        Collections.sort(mItems, new Comparator<ChatEntry>() {
            @Override
            public int compare(ChatEntry lhs, ChatEntry rhs) {
                long lhsSeconds = lhs.getTimeStamp() / 1000;
                long rhsSeconds = rhs.getTimeStamp() / 1000;
                return lhsSeconds < rhsSeconds ? -1 : (lhsSeconds == rhsSeconds ? 0 : 1);
            }
        });
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        ChatEntry item = getItem(position);
        Context context = getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.chat_header_item, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.textView);
        // The loader's timestamp is 0, so it falls under its own header; hiding the text keeps
        // that header blank.
        if (item instanceof ChatEntryLoader) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            long dateMs = item.getTimeStamp();
            textView.setText(Strings.getRelativeDate(context, dateMs, 7));
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Truncates the timestamp to local midnight in the default time zone, so all entries of
        // one calendar day share a header. Example: 09:01 and 14:35:12.500 on the same day both
        // map to that day's 00:00:00.000.
        ChatEntry item = getItem(position);
        long time = item.getTimeStamp();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTimeInMillis();
    }
}

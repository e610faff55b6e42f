package com.gallavia.platform;

import android.content.Context;

import java.util.ArrayList;

/**
 * Packaging of the current channel ID the application is using
 */
public class Channel {

    /**
     * This enum gives the list of currently supported channels in the
     * application.
     */
    public enum ChannelType {
        /**
         * For LOVE channels, connected and interested users' genders should
         * correspond in a DEFAULT manner
         */
        LOVE(1),
        /**
         * For SEXY channels, connected users can search several genders
         * including couples
         */
        SEXY(2),
        /**
         * For GAY channels, only male users are searched
         */
        GAY(3);

        /**
         * Numeric ID that channelFromId matches against the parsed channel_id resource.
         */
        private int mValue;

        ChannelType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * From a given channel ID (string) choose the good ChannelType enum
         * matching. If not found then return the default enum
         *
         * @param channelId    The channel ID to convert in enum
         * @param defaultChannel The default channel type
         * @return The ChannelType enum
         */
        public static ChannelType channelFromId(String channelId,
                                                ChannelType defaultChannel) {
            // Null or non-numeric IDs fall back to the default. For example, "2" gives SEXY, "7"
            // gives the default and "abc" gives the default.
            if (channelId != null) {
                try {
                    final int channel = Integer.parseInt(channelId);

                    return channelFromId(channel, defaultChannel);
                } catch (NumberFormatException ignored) {

                }
            }

            return defaultChannel;
        }

        /**
         * From a given channel ID (integer) choose the good ChannelType enum
         * matching. If not found then return the default enum
         *
         * @param channel        The channel ID to convert in enum
         * @param defaultChannel The default channel type
         * @return The ChannelType enum
         */
        public static ChannelType channelFromId(int channel,
                                                ChannelType defaultChannel) {
            // Linear scan; the first enum value with a matching number wins.
            final ChannelType[] channelsArray = ChannelType.values();

            for (ChannelType channelType : channelsArray) {
                if (channelType.mValue == channel)
                    return channelType;
            }

            return defaultChannel;
        }
    }

    /**
     * The mType of the channel
     */
    private ChannelType mType;

    /**
     * Used only by the public constructor; mType is always set right after it.
     */
    private Channel() {

    }

    public Channel(Context ctx) {
        this();

        String id = ctx.getString(R.string.channel_id);
        // Falls back to LOVE when the resource is not a known channel number.
        mType = ChannelType.channelFromId(id, ChannelType.LOVE);
    }

    /**
     * Retrieves the current chan type for this channel
     */
    public ChannelType getType() {
        return mType;
    }

    /**
     * Retrieves the current channel value for this channel
     */
    public int getValue() {
        return mType.getValue();
    }

    /**
     * Which values can this channel map, depending of current user's gender
     * (that are to be considered at search time)
     *
     * @return the array of accecpted genders
     */
    public ArrayList<Gender> getSearchValues(Context ctx) {
        ArrayList<Gender> values = new ArrayList<>();
        ConnectedUser cu = ConnectedUser.getInstance(ctx);
        Gender myGender = cu.getGender();

        // GAY never reads myGender. LOVE pairs a female user with MALE and every other gender with
        // FEMALE. SEXY gives a male user FEMALE and COUPLE, and every other gender all three.
        switch (mType) {
            case GAY:
                values.add(Gender.MALE);
                break;
            case LOVE:
                if (myGender.isFemale()) {
                    values.add(Gender.MALE);
                } else {
                    values.add(Gender.FEMALE);
                }
                break;
            case SEXY:
                if (myGender.isMale()) {
                    values.add(Gender.FEMALE);
                    values.add(Gender.COUPLE);
                } else {
                    values.add(Gender.MALE);
                    values.add(Gender.FEMALE);
                    values.add(Gender.COUPLE);
                }
                break;
        }
        return values;
    }
}

/*
 * Keeps the user's ordered channel list (favorites) in step with the channel XML saved in the
 * app's files, and exposes the subset not marked invisible. getInstance builds one shared instance
 * whose constructor loads the serialized favorites file and then derives the visible list.
 * UpdateChannelsList re-parses the XML, merges it into favorites while keeping each channel's
 * visibility, saves the list and rebuilds the visible list. Reordering and visibility changes act
 * on favoritesList and write it back to the file, and visible positions are mapped to favorites
 * positions through ChName.
 */
package com.calritec.uyaniktvlib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class ChannelListManager {

    /**
     * The context from the first getInstance call is kept for the life of the instance, and
     * contexts passed in later calls are ignored.
     */
    private static ChannelListManager _instance;

    private Context mContext;
    /**
     * Latest parse of the channel XML. It starts empty, and it becomes null if the parser hit an
     * exception, in which case the merge step does nothing.
     */
    private ArrayList<ChannelsSAXParser.Channel> channelsList;
    /**
     * Ordered master list that is persisted to the favorites file. Each entry's invisible flag
     * decides whether it appears in visibleFavoritesList.
     */
    private ArrayList<ChannelsSAXParser.Channel> favoritesList;
    /**
     * Holds the same Channel objects as favoritesList, minus the hidden ones, and is rebuilt in
     * place rather than replaced.
     */
    private ArrayList<ChannelsSAXParser.Channel> visibleFavoritesList;

    public static ChannelListManager getInstance(Context context){
        if(null == _instance){
            _instance = new ChannelListManager(context);
        }
        return _instance;
    }

    private ChannelListManager(Context context){
        mContext = context;
        initChannelLists();
    }

    private void initChannelLists() {
        channelsList = new ArrayList<ChannelsSAXParser.Channel>();
        favoritesList = new ArrayList<ChannelsSAXParser.Channel>();

        // Loading comes first because populateVisibleFavoritesList falls back to parsing the XML
        // only when the loaded favorites list is empty.
        loadFavoriteListFromFile();
        populateVisibleFavoritesList();
    }

    public void UpdateChannelsList() {
        // The order matters: parse first so the merge sees fresh data, and merge before rebuilding
        // so the visible list reflects the merged favorites.
        processChannelsXML();
        updateFavoriteList();
        populateVisibleFavoritesList();
    }

    private void processChannelsXML() {

        File file = new File(mContext.getFilesDir(), mContext.getString(R.string.channels_file_name));
        // If the file is missing, channelsList keeps its previous contents.
        if (file.isFile()) {
            try (InputStream bufIs = new BufferedInputStream(new FileInputStream(file))) {
                ChannelsSAXParser channelsSaxParser = new ChannelsSAXParser();
                // Passing true drops store-type channels. A parse failure returns null, which
                // replaces channelsList.
                channelsList = channelsSaxParser.parseChannelsXML(bufIs, true);
            } catch (Exception ex) {
                Log.e("ChannelList:processChannelsXML", ex.toString());
            }
        }
    }

    public ChannelsSAXParser.Channel getVisibleChannel (int position) {
        // The position indexes the visible list, not favoritesList. An out-of-range position
        // throws IndexOutOfBoundsException.
        return visibleFavoritesList.get(position);
    }

    public int visibleChannelsCount() {
        return visibleFavoritesList!=null? visibleFavoritesList.size() : 0;
    }

    public ArrayList<ChannelsSAXParser.Channel> getFavoriteVisibleChannels() {
        return visibleFavoritesList;
    }

    public ArrayList<ChannelsSAXParser.Channel> getFavoriteChannels() {
        return favoritesList;
    }

    /**
     * Matches on the display name, case-sensitively. Returns -1 when no visible channel has that
     * name.
     */
    public int getVisibleFavoriteChannelIndex(String channelName) {
        int favChannelsListSize = visibleFavoritesList.size();
        for (int i = 0; i < favChannelsListSize; i++) {
            if (visibleFavoritesList.get(i).getName().equals(channelName)) return i;
        }
        return -1;
    }

    /**
     * Matches on ChName with case-sensitive equals and returns -1 when nothing matches. Callers
     * pass positions into favoritesList, not into the visible list.
     */
    public int getFavoriteChannelIndex(String channelChName) {
        int favChannelsListSize = favoritesList.size();
        for (int i = 0; i < favChannelsListSize; i++) {
            if (favoritesList.get(i).getChName().equals(channelChName)) return i;
        }
        return -1;
    }

    public void setFavoriteChannelVisible(int channelPos, boolean setVisible) {
        ChannelsSAXParser.Channel channel = favoritesList.get(channelPos);
        // A true setVisible stores 0, which means shown, and a false one stores 1, which means
        // hidden.
        channel.setInvisible(setVisible ? 0 : 1);
        favoritesList.set(channelPos, channel);
        // Only the file is updated here. Callers must call populateVisibleFavoritesList before the
        // change shows up in the visible list.
        writeFavoriteListToFile();
    }

    public void populateVisibleFavoritesList() {

        if (visibleFavoritesList == null) {
            visibleFavoritesList = new ArrayList<ChannelsSAXParser.Channel>();
        } else {
            visibleFavoritesList.clear();
        }

        int favoritesCount = favoritesList.size();
        // An empty favorites list (no saved file, or one that failed to load) triggers a parse of
        // the XML and seeds favorites from it.
        if (favoritesCount == 0) {
            processChannelsXML();
            updateFavoriteList();
            favoritesCount = favoritesList.size();
        }
        for (int i = 0; i < favoritesCount; i++) {
            ChannelsSAXParser.Channel favChannel = favoritesList.get(i);
            // Only entries whose invisible flag is 0 are shown, and they keep their favorites
            // order.
            if (favChannel.getInvisible() == 0) visibleFavoritesList.add(favChannel);
        }
    }

    /**
     * Copies the parsed channels into favorites in XML order and saves them. This is skipped when
     * the last parse produced null.
     */
    private void populateFavoriteList() {
        if (channelsList != null) {
            int channelsCount = channelsList.size();
            for (int i = 0; i < channelsCount; i++) {
                ChannelsSAXParser.Channel channel = channelsList.get(i);
                favoritesList.add(channel);
            }
            writeFavoriteListToFile();
        }
    }

    /**
     * contains and indexOf rely on Channel.equals, so a parsed channel matches a favorite whose
     * ChName is equal ignoring case.
     */
    private void updateFavoriteList() {
        if (channelsList != null && favoritesList != null) {
            if (favoritesList.size() == 0) {
                populateFavoriteList();
            } else {
                int channelsCount = channelsList.size();
                for (int i = 0; i < channelsCount; i++) {
                    ChannelsSAXParser.Channel channel = channelsList.get(i);
                    if (!favoritesList.contains(channel)) {
                        String subVal = channel.getSubs();
                        if (subVal != null && subVal.equalsIgnoreCase("YES")) {
                            // Each new subscribed channel is inserted at the front, so several of
                            // them end up in reverse XML order. For example, new A then new B,
                            // both marked YES, gives B, A, followed by the older favorites.
                            favoritesList.add(0, channel);
                        } else {
                            favoritesList.add(channel);
                        }
                    } else {
                        int existingChanelIndex = favoritesList.indexOf(channel);
                        int existingChanelVisibility = favoritesList.get(existingChanelIndex).getInvisible();
                        // The freshly parsed object replaces the stored one, refreshing its name,
                        // image, address and so on, while it takes over the user's saved
                        // visibility flag.
                        channel.setInvisible(existingChanelVisibility);
                        favoritesList.set(existingChanelIndex, channel);
                    }
                }
                writeFavoriteListToFile();

                // Stale entries are collected first and removed afterwards, so the scan over
                // favoritesList never changes the list it is walking.
                ArrayList<ChannelsSAXParser.Channel> removedChannels = new ArrayList<ChannelsSAXParser.Channel>();
                int favoritesListSize = favoritesList.size();
                for (int i = 0; i < favoritesListSize; i++) {
                    ChannelsSAXParser.Channel favChannel = favoritesList.get(i);
                    if (!channelsList.contains(favChannel)) removedChannels.add(favChannel);
                }

                int removedChannelsCount = removedChannels.size();
                for (int i = 0; i < removedChannelsCount; i++) {
                    ChannelsSAXParser.Channel channel = removedChannels.get(i);
                    favoritesList.remove(channel);
                }
                // The list was already saved before this removal pass, so a second write happens
                // only when something was removed.
                if (removedChannelsCount > 0) writeFavoriteListToFile();
            }
        }
    }

    /**
     * Takes visible positions and swaps the matching favorites entries, so hidden channels stay
     * where they are. For example, with favorites A, B (hidden), C, the visible list is A, C, and
     * swapping visible positions 0 and 1 swaps favorites indices 0 and 2, giving C, B, A.
     */
    public void swapItems(int firstItemPosition, int secondItemPosition) {
        String firstItemChannelChName = getVisibleChannel(firstItemPosition).getChName();
        String secondItemChannelChName = getVisibleChannel(secondItemPosition).getChName();
        int firstItemOriginalPos = getFavoriteChannelIndex(firstItemChannelChName);
        int secondItemOriginalPos = getFavoriteChannelIndex(secondItemChannelChName);
        Collections.swap(favoritesList, firstItemOriginalPos, secondItemOriginalPos);
        writeFavoriteListToFile();
        populateVisibleFavoritesList();
    }

    /**
     * Reads the whole list as one serialized object. favoritesList is replaced only if readObject
     * succeeds; if the file is missing or reading fails, it keeps its empty initial value.
     */
    private void loadFavoriteListFromFile() {

        String FILENAME = mContext.getString(R.string.favorites_file_name);
        File file = mContext.getFileStreamPath(FILENAME);
        FileInputStream inputStream;
        try {
            if (file.exists()) {
                inputStream = mContext.openFileInput(FILENAME);
                try {
                    ObjectInputStream obIn = new ObjectInputStream(inputStream);
                    favoritesList = (ArrayList<ChannelsSAXParser.Channel>) obIn.readObject();
                } finally {
                    inputStream.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites the favorites file with the whole list on each call. Errors are only printed, so
     * the in-memory list can run ahead of the file.
     */
    private void writeFavoriteListToFile() {

        String FILENAME = mContext.getString(R.string.favorites_file_name);
        File file = mContext.getFileStreamPath(FILENAME);
        FileOutputStream outputStream;
        try {
            if (file.exists() || file.createNewFile()) {
                outputStream = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                try {
                    ObjectOutputStream obOut = new ObjectOutputStream(outputStream);
                    obOut.writeObject(favoritesList);
                } finally {
                    outputStream.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}

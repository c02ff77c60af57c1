/*
 * Handles a click on one song row. It stops any playback in progress, makes the clicked position
 * the adapter's only selected item and redraws the rows. It then points the activity at that
 * song's path and starts loading it.
 */
package com.videomaker.core.helpers;

import android.view.View;

import com.dalneto.videomaker.activities.MusicListActivity;

/**
 * A song row's click: checks that row alone and loads its song, which plays once loaded.
 */
public class MusicItemClickListener implements View.OnClickListener {
    public MusicListActivity.MusicAdapter adapter;
    public int position;

    public MusicItemClickListener(MusicListActivity.MusicAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The row's view must belong to a MusicListActivity for this cast to succeed.
        MusicListActivity activity = (MusicListActivity) view.getContext();
        if (activity.isPlaying) {
            activity.stopPlayback();
        }
        adapter.selectedItems.clear();
        adapter.selectedItems.put(position, true);
        adapter.selectedIndex = position;
        adapter.notifyDataSetChanged();
        activity.selectedSong = adapter.songs.get(position);
        activity.filePath = activity.selectedSong.path;
        // The flag is set before loadSoundFile, so it is already in place when the load completes.
        activity.playAfterLoad = true;
        activity.loadSoundFile();
    }
}

/*
 * Turns a list of Song records into list rows that show the title, the singer, the formatted
 * duration and a 1-based position number, and highlights one row. setCurrIndex stores which
 * position to highlight and asks the list to redraw. getView compares each position against that
 * index to choose between the item colour and white. Row views are recycled, with their child
 * views cached in a ViewHolder stored as the view's tag.
 */
package com.vellenia.aromalife.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellenia.aromalife.R;
import com.vellenia.aromalife.activity.MusicActivity;
import com.vellenia.aromalife.bean.Song;
import com.vellenia.aromalife.utils.MusicUtils;

import java.util.List;

/**
 * 音乐列表适配器
 */
public class MusicListViewAdapter extends BaseAdapter{

    private Context context;
    private List<Song> list;
    /**
     * -1 matches no position, so no row is highlighted until setCurrIndex is called.
     */
    private int currIndex = -1;
    private OnMusicItemListener mListener;

    public MusicListViewAdapter(MusicActivity activity, List<Song> localSongList, OnMusicItemListener listener) {
        this.context = activity;
        this.list = localSongList;
        mListener = listener;

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Child views are looked up only when a row is first inflated; recycled rows get them back
        // from the tag instead of searching again.
        if (convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_music_listview ,null);
            holder.rootView = (LinearLayout)convertView.findViewById(R.id.rootView);
            holder.song = (TextView) convertView.findViewById(R.id.item_mymusic_song);
            holder.singer = (TextView) convertView.findViewById(R.id.item_mymusic_singer);
            holder.duration = (TextView) convertView.findViewById(R.id.item_mymusic_duration);
            holder.position =(TextView) convertView.findViewById(R.id.item_mymusic_postion);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set a background, so a recycled row that was highlighted before turns
        // white when it shows another position.
        if (currIndex == position) {
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.item_color));
        }else {
            holder.rootView.setBackgroundColor(Color.WHITE);
        }

        holder.song.setText(list.get(position).song.toString());
        holder.singer.setText(list.get(position).singer.toString());
        String time = MusicUtils.formatTime(list.get(position).duration);
        holder.duration.setText(time);
        // Positions start at 0, so the first song shows "1".
        holder.position.setText((position+1) + "");
        return convertView;
    }


    public void setCurrIndex(int position) {
        currIndex = position;
        // Redrawing every visible row lets the previously highlighted row go back to white, and
        // the new one take the item colour.
        notifyDataSetChanged();
    }

    /**
     * Holds the child views of one row so getView can rebind them without searching the layout
     * again.
     */
    class ViewHolder {
        LinearLayout rootView;
        TextView song;
        TextView singer;
        TextView duration;
        TextView position;
    }

    public interface OnMusicItemListener{
        void onCollectClick(int position, Song musicInfo, boolean isCollected);

        void onMusicClick(int position, Song musicInfo);
    }
}

/*
 * Shows timer entries as rows with an hour label and an on/off toggle, and reports clicks to an
 * optional ItemClickListener set through setClickListener. Each bind rebuilds the label from the
 * entry's time, sets the toggle from its switch status string, and attaches new click handlers
 * that capture the current position. Because the handlers are attached again on every bind, a
 * recycled row always reports the position it currently shows.
 */
package com.vellenia.aromalife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vellenia.aromalife.R;
import com.vellenia.aromalife.bean.TimerObj;

import java.util.List;

public class TimerListViewAdapter extends BaseAdapter {

    private Context context;
    public List<TimerObj> timerList;
    public ItemClickListener clickListener;

    public TimerListViewAdapter(Context context, List<TimerObj> list){
        this.context = context;
        this.timerList = list;
    }

    @Override
    public int getCount() {
        return timerList.size();
    }

    @Override
    public Object getItem(int position) {
        return timerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setClickListener(ItemClickListener listener){
        this.clickListener = listener;
    }

    @Override
    public View getView(final int postion, View convertView, ViewGroup parent) {

        HolderView holderView;
        if (convertView == null){
            holderView = new HolderView();
            convertView = LayoutInflater.from(context).inflate(R.layout.timerlistview_item,null);
            holderView.timerText = (TextView) convertView.findViewById(R.id.timerText);
            holderView.swichToggle = (ToggleButton) convertView.findViewById(R.id.swichToggle);
            convertView.setTag(holderView);
        } else {
            holderView = (HolderView) convertView.getTag();
        }


        // Times 1, 3 and 6 get only the hour suffix; any other value also gets six spaces and the
        // custom label. For example, time 2 shows "2", then the hour string, then six spaces, then
        // the custom string.
        if (timerList.get(postion).getTime() == 3  || timerList.get(postion).getTime() == 1 || timerList.get(postion).getTime() == 6){
            holderView.timerText.setText(timerList.get(postion).getTime()+context.getString(R.string.hour));
        } else {
            holderView.timerText.setText(timerList.get(postion).getTime()+context.getString(R.string.hour)+ "      "+context.getString(R.string.custom));
        }

        // Only the exact string "false" unchecks the toggle; null or any other value leaves it
        // checked.
        if ("false".equals(timerList.get(postion).getSwitchStatus())){
            holderView.swichToggle.setChecked(false);
        } else {
            holderView.swichToggle.setChecked(true);
        }

        // A final copy is needed so the anonymous listener can capture the holder.
        final HolderView finalHolder = holderView;
        holderView.swichToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null){
                    // The toggle itself is passed along so the listener can read or change its
                    // checked state.
                    clickListener.onItemToggleClick(postion,finalHolder.swichToggle);
                }
            }
        });

        // A tap on the row, not on the toggle, reports the position through onItemClick.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(postion);
            }
        });
        return convertView;
    }

    public interface ItemClickListener{
        void onItemClick(int position);

        void onItemToggleClick(int position , ToggleButton view);
    }

    /**
     * Caches a row's label and toggle; changeBt and deleteBt are never assigned here.
     */
    public class HolderView{
        private RelativeLayout changeBt, deleteBt;

        public TextView timerText;

        public ToggleButton swichToggle;
    }
}

/*
 * Shows one product image per scanned device, choosing the drawable from the device's name. Rows
 * are recycled, with the ImageView cached in a ViewHolder kept in the view's tag.
 */
package com.vellenia.aromalife.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vellenia.aromalife.R;
import com.vellenia.aromalife.bean.ScanDevice;

import java.util.List;

public class ProductTypeListViewAdapter extends BaseAdapter{
    
    private Context context;
    /**
     * Public and read on every getCount and getView call, so changes made to it by callers show up
     * the next time the list redraws.
     */
    public List<ScanDevice> list;
    
    public ProductTypeListViewAdapter(Context context, List<ScanDevice> list){
        this.context = context;
        this.list = list;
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

        // The record is read before the row is recycled, so its name decides the image whether the
        // view is new or reused.
        ScanDevice info = list.get(position);
        ViewHolder holder = null;
        // A new row is inflated and its ImageView cached once; later binds reuse the holder from
        // the tag.
        if (convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.product_type_listview,null);
            holder.productImage = (ImageView)convertView.findViewById(R.id.productTypeImage);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
            // Names are compared ignoring case. A name matching none of these clears the image, so
            // a recycled row does not keep the previous row's image.
            if ("Aromalife".equalsIgnoreCase(info.deviceName)) {
                holder.productImage.setImageResource(R.drawable.start_logo2_icon);
            } else if ("Aroma31".equalsIgnoreCase(info.deviceName)) {
                holder.productImage.setImageResource(R.drawable.armolife2_icon);
            } else if ("Aroma33".equalsIgnoreCase(info.deviceName)) {
                holder.productImage.setImageResource(R.drawable.aroma33);
            } else {
                holder.productImage.setImageDrawable(null);
            }
        return convertView;
    }

    /**
     * Caches the row's single ImageView.
     */
    class ViewHolder {
        ImageView productImage;
    }
}

/*
 * Supplies the rows of a PowerMenu popup from a list of title strings, drawing each row as black
 * text in a recycled or newly inflated item view and then handing that view to the library's base
 * adapter.
 */
package com.dallavan.videoeditorv2.adapter2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.editor.video.vishimi.std.R;
import com.skydoves.powermenu.MenuBaseAdapter;

public class TitleMenuAdapter extends MenuBaseAdapter<String> {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Context context = parent.getContext();
        // A recycled row is reused as is; only a missing one is inflated, with attachToRoot false
        // so the list adds it itself.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_title_menu, parent, false);
        }
        String title = (String) getItem(position);
        TextView textView = view.findViewById(R.id.item_title);
        textView.setText(title);
        textView.setTextColor(Color.BLACK);
        return super.getView(position, view, parent);
    }

    @Override
    public void setSelectedPosition(int index) {
        notifyDataSetChanged();
    }
}

/*
 * Shows one label whose text depends on the "actrion" argument: 0 gives the trim-video text, and
 * any other value gives the convert-to-GIF text. newInstance attaches the bundle, and setupViews
 * reads it, so the fragment needs arguments set before its views are built.
 */
package com.dallavan.videoeditorv2.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.editor.video.vishimi.std.R;

public class TrimOptionFragment extends BaseFragment {
    @Override
    public void setupViews() {
        TextView tv_trim = findView(R.id.tv_trim);

        // Bundle.getInt returns 0 for a missing key, so a bundle without "actrion" also shows the
        // trim-video text.
        if (getArguments().getInt("actrion") == 0) {
            tv_trim.setText(getString(R.string.trim_video));
        } else {
            tv_trim.setText(getString(R.string.convert_to_gif));
        }

        tv_trim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    // A page inside TrimVideoFragment's pager: the toolbar belongs to that screen, so it is left as is
    @Override
    public void initToolbar() {
    }

    public static TrimOptionFragment newInstance(Bundle bundle) {
        TrimOptionFragment fragment = new TrimOptionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.trim_text_fragment;
    }
}

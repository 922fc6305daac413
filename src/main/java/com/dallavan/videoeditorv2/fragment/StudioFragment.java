/*
 * Holds one of three list fragments as a child and routes the toolbar to it. setupViews reads
 * "open_fragment", and showList replaces the child and keeps its index in listIndex. filterList
 * later casts listFragment by that same index, so showList and filterList must agree on which
 * class each index uses. Menu picks either switch lists or change the sort order, which is saved
 * as a preference and broadcast; search text goes to the current list's filter method. The lists
 * call onHideKeyboard before they open an item.
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.editor.video.vishimi.std.R;

/**
 * My studio: shows the saved videos, audios or GIFs (argument "open_fragment": 0, 1 or 2) as a
 * child list, which the toolbar switches, searches and sorts.
 */
public class StudioFragment extends BaseFragment {
    /**
     * The position here equals the open_fragment value: 0 videos, 1 audios, 2 GIFs.
     */
    private static final int[] LIST_ITEMS = {R.id.item_studio_video, R.id.item_studio_audio, R.id.item_studio_gif};
    /**
     * The position here is the value stored under "current_sort_order"; the default 3 selects
     * item_date_descending.
     */
    private static final int[] SORT_ITEMS = {R.id.item_a_z, R.id.item_z_a, R.id.item_date_ascending, R.id.item_date_descending};

    private int listIndex = 0;
    private Fragment listFragment;
    private MenuItem searchItem;
    private SearchView searchView;

    /**
     * A one-method callback for hiding the keyboard; onHideKeyboard below has the same shape.
     */
    public interface KeyboardCallback {
        void onHideKeyboard();
    }

    public static StudioFragment newInstance() {
        // The bundle is empty, so setupViews falls back to open_fragment 0, the video list.
        Bundle bundle = new Bundle();
        StudioFragment fragment = new StudioFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_studio;
    }

    @Override
    public void setupViews() {
        listIndex = getArguments().getInt("open_fragment", 0);
        showList(listIndex);
    }

    private void showList(int index) {
        listIndex = index;
        if (index == 1) {
            AudioListFragment audioListFragment = AudioListFragment.newInstance();
            audioListFragment.setKeyboardCallback(this::onHideKeyboard);
            listFragment = audioListFragment;
        } else if (index == 2) {
            GifFragment gifFragment = GifFragment.newInstance();
            gifFragment.setKeyboardListener(this::onHideKeyboard);
            listFragment = gifFragment;
        } else {
            VideoListFragment2 videoListFragment = VideoListFragment2.newInstance();
            videoListFragment.setKeyboardCallback(this::onHideKeyboard);
            listFragment = videoListFragment;
        }
        // replace removes the previous list, so only one child list is attached at a time.
        getChildFragmentManager().beginTransaction().replace(R.id.fl_studio_container, listFragment).commit();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().setTitle(R.string.studio_title);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
        getToolbar().inflateMenu(R.menu.menu_studio);
        getToolbar().setOnMenuItemClickListener(this::onMenuItemClick);
        // The checked list item follows listIndex, and the checked sort item follows the stored
        // sort order.
        getToolbar().getMenu().findItem(LIST_ITEMS[listIndex]).setChecked(true);
        getToolbar().getMenu().findItem(SORT_ITEMS[AppPreferences.getInstance().get("current_sort_order", Integer.class, 3)]).setChecked(true);
        searchItem = getToolbar().getMenu().findItem(R.id.item_studio_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onHideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterList(newText);
                return true;
            }
        });
    }

    private boolean onMenuItemClick(MenuItem item) {
        for (int i = 0; i < LIST_ITEMS.length; i++) {
            // Picking the list already shown fails this test, then matches nothing in the sort
            // loop, so the method returns false.
            if (item.getItemId() == LIST_ITEMS[i] && i != listIndex) {
                // Collapsing clears the search, so the old list is unfiltered before it goes.
                searchItem.collapseActionView();
                item.setChecked(true);
                // Receivers of "clear_action_mode" are told before the current list is replaced.
                getContext().sendBroadcast(new Intent("clear_action_mode"));
                showList(i);
                return true;
            }
        }
        for (int i = 0; i < SORT_ITEMS.length; i++) {
            if (item.getItemId() == SORT_ITEMS[i]) {
                item.setChecked(true);
                // Stored under the key initToolbar reads, so the check mark is restored when the
                // toolbar is built again; the index also goes out with the
                // "update_choose_sort_order" broadcast.
                AppPreferences.getInstance().put("current_sort_order", i);
                Intent intent = new Intent("update_choose_sort_order");
                intent.putExtra("current_sort_order", i);
                getContext().sendBroadcast(intent);
                return true;
            }
        }
        // Any other item, such as search, is reported as not handled.
        return false;
    }

    private void filterList(String query) {
        // Each cast relies on showList having created the class that matches listIndex.
        switch (listIndex) {
            case 1:
                ((AudioListFragment) listFragment).filter(query);
                break;
            case 2:
                ((GifFragment) listFragment).filterGifs(query);
                break;
            default:
                ((VideoListFragment2) listFragment).filterVideos(query);
                break;
        }
    }

    /**
     * Called by the lists before they open an item. The search text stays, since collapsing the
     * search view would refilter the list under the item being opened.
     */
    public void onHideKeyboard() {
        // The keyboard is hidden and focus leaves the search field, while its text stays.
        FileUtils.hideKeyboard(getActivity());
        searchView.clearFocus();
    }
}

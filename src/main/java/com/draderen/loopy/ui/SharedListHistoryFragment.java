/*
 * Shows the saved versions of one shared list in a chat as a grid of cards, with the highest
 * content_version first. newInstance packs the arguments, onFragmentCreate reads them back, and
 * createView builds the action bar and grid and registers for shared-list events. Each onResume
 * fetches the history through LPSharedContentAPI, and its success callback hands the result to
 * refreshSharedLists. That method sorts the lists, rebuilds the version-to-items map the adapter
 * also holds, and notifies the adapter. Tapping a card stores that version on the API singleton
 * and opens the details screen in HISTORY mode.
 */
package com.draderen.loopy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draderen.loopy.Analytics;
import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.SharedContent.LPSharedContentListener;
import com.draderen.loopy.TProUtils;
import com.draderen.loopy.objects.SharedList;
import com.draderen.loopy.objects.SharedListItem;
import com.draderen.loopy.parser.TProMessagesController;
import com.draderen.loopy.parser.TProSharedListListener;
import com.draderen.telegrampro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.SizeNotifierRelativeLayout;

public class SharedListHistoryFragment extends BaseFragment
        implements TProSharedListListener, NotificationCenter.NotificationCenterDelegate, SizeNotifierRelativeLayout.SizeNotifierFrameLayoutDelegate {

    public GridView listsGrid;
    /**
     * Defaults to true and is overwritten from the "as_admin" argument; it is exposed only through
     * asAdmin().
     */
    private boolean      asAdmin           = true;
    private ArrayList<Integer> usersToSend = null;
    private long           dialog_id;
    private String         list_content_id;
    private boolean        isV2List;
    private ListsAdapter   listsAdapter;
    private RelativeLayout rlProgressBar;

    /**
     * This list and the map below are the same objects the adapter holds, so they are only ever
     * changed in place with clear, addAll and put. Assigning new collections to these fields would
     * leave the grid showing the old ones.
     */
    private List            <SharedList>              sharedLists        = new ArrayList<SharedList> ();
    private Map             <Long, List<SharedListItem>> sharedListItemsMap = new HashMap<Long, List<SharedListItem>> ();

    /**
     * The caller's list index, read from arguments. It picks the header, triangle and background
     * images by modulo and is handed back when a card opens its details.
     */
    private int position;
    private TextView            header_text;

    public SharedListHistoryFragment (Bundle args) {
        super(args);
    }

    /**
     * The keys written here must match those read in onFragmentCreate, or the fragment silently
     * falls back to that method's defaults.
     */
    public static SharedListHistoryFragment newInstance(boolean isV2List_arg, long dialog_id_arg, String list_content_id_arg,
            boolean asAdmin_arg, ArrayList<Integer> usersToSend_arg, int pos) {
        Bundle args = new Bundle();
        args.putInt("position", pos);
        args.putBoolean("isV2List", isV2List_arg);
        args.putLong("dialog_id", dialog_id_arg);
        args.putString("list_content_id", list_content_id_arg);
        args.putBoolean("as_admin", asAdmin_arg);
        args.putIntegerArrayList("usersToSend", usersToSend_arg);
        return new SharedListHistoryFragment(args);
    }

    /**
     * Event managing on Fragment Open
     */
    @Override
    public boolean onFragmentCreate() {
        // When arguments are absent, the fields keep their initial values. When a key is missing,
        // dialog_id becomes -1, which createView tests, and isV2List and asAdmin default to true.
        if (getArguments() != null) {
            dialog_id = getArguments().getLong("dialog_id", -1);
            isV2List  = getArguments().getBoolean("isV2List", true);
            list_content_id = getArguments().getString("list_content_id");
            position = getArguments().getInt("position", 0);
            asAdmin = getArguments().getBoolean("as_admin", true);
            usersToSend = getArguments().getIntegerArrayList("usersToSend");
        }
        return true;
    }
    public boolean asAdmin () {
        return asAdmin;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        removeListeners();
    }

    /**
     * Initialize views for ActionBar and others
     */
    @Override
    public View createView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.sharedcontents_fragment, null, false);
        ((SizeNotifierRelativeLayout) container).setDelegate(this);

        // Registration happens when the view is built and is undone in onFragmentDestroy, so
        // updates are only received while the fragment exists.
        addListeners();
        // With a real dialog the grid starts empty, and the cloud load in onResume fills it.
        if (dialog_id != -1) {
            sharedLists.clear();
        }

        // Setting custom ActionBar
        actionBar.setExtraHeight(-AndroidUtilities.dp(12));
        if (isV2List) {
            // The modulo wraps the position into the image array. With six header images,
            // position 7 picks index 1.
            actionBar.setBackgroundResource(SharedList.HEADER_IMAGES[position%SharedList.HEADER_IMAGES.length]);
        }else{
            actionBar.setBackgroundResource(R.drawable.header_lista0);
        }

        actionBar.setTitle("");
        actionBar.setAllowOverlayTitle(false);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only id -1 is handled; it posts ribbonPopStackRequested through the
                // NotificationCenter, and other menu ids do nothing.
                if (id == -1) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                }
            }
        });

        // The map is keyed by content_version and rebuilt from sharedLists in the loop below.
        // After the clear above, that loop adds nothing when dialog_id is set.
        sharedListItemsMap.clear();

        actionBar.setBackButtonImage(R.drawable.ic_ab_back_white);
        actionBar.createMenu();
        header_text = new TextView(context);
        header_text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        header_text.setSingleLine(true);
        header_text.setLines(1);
        header_text.setMaxLines(1);

        header_text.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        header_text.setTextColor(0xffffffff);
        header_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        header_text.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        header_text.setPadding(0, 0, AndroidUtilities.dp(10), 0);
        header_text.setText(LocaleController.getString("Loopy.Lists.listHistory", 0));
        actionBar.addView(header_text, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL, 54, 0, 15, 0));

        // Two lists with the same content_version share one map entry; the later one wins, so both
        // cards would preview the same items.
        for (int i = 0; i < sharedLists.size(); i++) {
            SharedList list = sharedLists.get(i);
            List<SharedListItem> list_items = list.items();
            sharedListItemsMap.put(list.content_version, list_items);
        }

        listsGrid = (GridView) container.findViewById(R.id.listsGridView);
        listsAdapter = new ListsAdapter(sharedLists, sharedListItemsMap);
        listsGrid.setAdapter(listsAdapter);
        listsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position parameter here is the tapped cell and shadows the field;
                // SharedListHistoryFragment.this.position below is the fragment's own list index.
                SharedList list = sharedLists.get(position);
                // The chosen version is stored on the API singleton before the details screen is
                // opened with this fragment's position, !list.old, the list's content_id and
                // HISTORY mode.
                LPSharedContentAPI.getInstance().selectedListFromHistory = list;
                ChatActivity.getInstance().openSharedListDetails(SharedListHistoryFragment.this.position, !list.old, list.content_id, false, SharedListDetailsFragment.Mode.HISTORY);
            }
        });

        rlProgressBar = (RelativeLayout) container.findViewById(R.id.rlProgressBar);

        fragmentView = container;

        return fragmentView;
    }

    /**
     * A plain message with an OK button whose listener is null, so tapping it only dismisses the
     * dialog.
     */
    public void showDoesntFitAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setMessage(LocaleController.getString("Loopy.Lists.message_doesnt_fit", 0));
        builder.setPositiveButton(LocaleController.getString("OK", 0), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the history is fetched again when the user comes back from the
        // details screen.
        Analytics.getInstance().sendView("/lists");
        ///download v2 lists from cloud
        loadFromCloud();
    }

    /**
     * Retrieves the shared list history from the cloud
     */
    public void loadFromCloud(){
        // The loader is shown before the request, and both the success and the failure callbacks
        // hide it. A failure leaves the grid with whatever it showed before.
        showLoader();
        // The cloud API addresses chats by a converted id rather than the raw dialog id.
        String chatId = TProUtils.convertConversationIdToSharedContentChatId(dialog_id);
        LPSharedContentAPI.getInstance().getListHistoryForChatId(chatId, list_content_id, new LPSharedContentListener.SharedAllListSuccessResponse() {
            @Override
            public void success(List<SharedList> downloadedV2List) {
                refreshSharedLists(downloadedV2List);
                hideLoader();
            }
        }, new LPSharedContentListener.FailureResponse() {
            @Override
            public void failure(Exception e) {
                hideLoader();
            }
        });
    }

    /**
     * Shows the loader while the loading is in progress.
     */
    public void showLoader(){
        rlProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loader
     */
    public void hideLoader(){
        rlProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
    }

    @Override
    public void onSizeChanged(int keyboardHeight, boolean isWidthGreater) {
    }

    @Override
    public void sharedListUpdated(long dialog_id, String content_id, int eventType, boolean fromMe, SharedList list) {
        // Events for other dialogs are ignored. The user's own update only hides the loader. An
        // update from someone else triggers a fresh fetch, but only when its content_id equals the
        // list shown here.
        if (this.dialog_id == dialog_id) {
            if (fromMe) {
                ///list refreshed
                hideLoader();
            } else {
                if(content_id.equals(list_content_id)){
                    loadFromCloud();
                }
            }
        }
    }

    @Override
    public void sharedListFailedUpdating(long dialog_id, String content_id, int eventType, boolean fromMe, SharedList list) {
        // Unlike sharedListUpdated, this does not compare dialog_id, so a failed update of the
        // user's own in any dialog hides the loader.
        if (fromMe) {
            ///list refresh failed
            hideLoader();
        }
    }

    public void addListeners() {
        TProMessagesController.Instance.addSharedListListener(this);
    }

    public void removeListeners() {
        TProMessagesController.Instance.removeSharedListListener(this);
    }

    /**
     * Sorts the caller's list in place in descending content_version order, so versions 3, 7, 5
     * come out as 7, 5, 3. It then copies them into sharedLists and rekeys the map. It uses
     * listsAdapter, so it must run after createView has built it.
     */
    public void refreshSharedLists(List<SharedList> sharedListsDownloaded){
        sharedLists.clear();
        Collections.sort(sharedListsDownloaded, new Comparator<SharedList>() {
            @Override
            public int compare(SharedList s1, SharedList s2) {
                return (int) (s2.content_version - s1.content_version);
            }
        });
        sharedLists.addAll(sharedListsDownloaded);
        sharedListItemsMap.clear();
        for (int i = 0; i < sharedLists.size(); i++) {
            SharedList list = sharedLists.get(i);
            List<SharedListItem> list_items = list.items();
            sharedListItemsMap.put(list.content_version, list_items);
        }
        
        // The adapter reads both collections by reference, so this notification is all it needs to
        // redraw.
        listsAdapter.notifyDataSetChanged();
    }

    /**
     * Each cell shows one list version: up to five preview rows, a background chosen by
     * old/position, and a title with the version number.
     */
    private class ListsAdapter extends BaseAdapter {
        private List<SharedList> array;
        private Map<Long, List<SharedListItem>> map;

        public ListsAdapter(List<SharedList> array_arg, Map<Long, List<SharedListItem>> adapter_map) {
            array = array_arg;
            map = adapter_map;
        }

        @Override
        public int getCount() {
            return array.size();
        }

        @Override
        public Object getItem(int position) {
            return array.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position; rows carry no stable id across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells come back with their holder in the tag; only fresh cells are inflated
            // and get a new holder.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getParentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.sharedlists_cell, parent, false);
            }

            DrawerRightListHolder holder = (DrawerRightListHolder) convertView.getTag();

            if (holder == null) {
                holder = new DrawerRightListHolder(convertView);
                convertView.setTag(holder);
            }

            // Visibility is reset on every bind because a recycled cell may have been left in
            // another state. request_refresh is set again further down by version.
            holder.newListLayout.setVisibility(View.GONE);
            holder.layout.setVisibility(View.VISIBLE);
            holder.request_refresh.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.VISIBLE);
            holder.options.setVisibility(View.GONE);


            SharedList list = array.get(position);
            List<SharedListItem> list_items = map.get(list.content_version);

            // The preview rows from the cell's previous binding are removed before new ones are
            // added.
            holder.layout.removeAllViews();

            if (list_items != null) {
                // At most five items are previewed; a list of 8 items shows its first 5, and a
                // version with no map entry shows none.
                for (int i = 0; i < list_items.size() && i < 5; i++) {
                    SharedListItem item = list_items.get(i);

                    RelativeLayout layout = (RelativeLayout) getParentActivity().getLayoutInflater().inflate(R.layout.sharedlists_list_item_small, null);
                    TextView text = (TextView) layout.findViewById(R.id.list_row_textview);
                    RelativeLayout container_layout = (RelativeLayout) layout.findViewById(R.id.container_layout);
                    ImageView triangle = (ImageView) layout.findViewById(R.id.triange);
                    triangle.setLayoutParams(new RelativeLayout.LayoutParams(AndroidUtilities.dp(14), AndroidUtilities.dp(14)));
                    triangle.setPadding(0, AndroidUtilities.dp(2), 0, AndroidUtilities.dp(2));
                    ImageView done = (ImageView) layout.findViewById(R.id.done);

                    text.setText(item.list_item_name);
                    // Both the stroke and the mark state are derived from the same
                    // list_item_is_stroke value.
                    boolean isStroke = SharedListItem.isStroke(item.list_item_is_stroke);
                    // Marked items get the default text color, a semibold font and the marked
                    // background. Their triangle is the plain drawable unless the item is stroked,
                    // in which case it is hidden.
                    if (SharedListItem.isMark(item.list_item_is_stroke)) {
                        text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.default_text));
                        text.setTypeface(AndroidUtilities.getTypeface("fonts/myriadpro_semibold.otf"));
                        container_layout.setBackgroundColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_marked_text_bg));
                        if (!isStroke){
                            triangle.setVisibility(View.VISIBLE);
                            triangle.setImageResource(R.drawable.triangle);
                        }else{
                            triangle.setVisibility(View.GONE);
                        }
                    } else {
                        text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_unmarked_text));
                        text.setTypeface(AndroidUtilities.getTypeface("fonts/myriadpro_regular.otf"));
                        container_layout.setBackgroundResource(R.drawable.transparent);
                        // Unmarked, unstroked items show a triangle: the plain one for old lists,
                        // otherwise one chosen by the fragment's position.
                        if (!isStroke){
                            triangle.setVisibility(View.VISIBLE);
                            if (list.old) {
                                triangle.setImageResource(R.drawable.triangle);
                            }else{
                                triangle.setImageResource(SharedList.TRIANGLES[SharedListHistoryFragment.this.position%SharedList.HEADER_IMAGES.length]);
                            }
                        }else{
                            triangle.setVisibility(View.GONE);
                        }
                    }

                    // This second pass runs after the mark styling. Stroked items get the stroked
                    // color, a strike-through and the done icon. Unstroked unmarked items get the
                    // unmarked color again with the strike flag cleared, and marked items keep
                    // their color.
                    if (SharedListItem.isStroke(item.list_item_is_stroke)) {
                        text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_stroked_text));
                        text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        done.setVisibility(View.VISIBLE);
                    } else {
                        if(!SharedListItem.isMark(item.list_item_is_stroke)){
                            text.setTextColor(ApplicationLoader.applicationContext.getResources().getColor(R.color.lists_unmarked_text));
                        }
                        text.setPaintFlags(text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG); // clear flag
                        done.setVisibility(View.GONE);
                    }

                    holder.layout.addView(layout);
                }
            }
            // Old lists always use the same background; the others cycle through BACKGROUND_IMAGES
            // by position, so with four images position 6 uses index 2.
            if (list.old){
                holder.layout.setBackgroundResource(R.drawable.lista_grande0);
            }else{
                holder.layout.setBackgroundResource(SharedList.BACKGROUND_IMAGES[SharedListHistoryFragment.this.position%SharedList.BACKGROUND_IMAGES.length]);
            }
            String title = list.list_name;
            // Conflicted versions get a localized prefix; a list "Groceries" at version 3 reads
            // "<prefix> Groceries v.3".
            if (list.conflicted) {
                title = LocaleController.getString("Loopy.listV2.conflicted", 0) + " " + title;
            }
            holder.title.setText(title + " v." + list.content_version);
            // Version 0 is drawn at half opacity with the refresh icon, and any other version at
            // full opacity with the icon hidden. setAlpha exists only from Honeycomb on, so older
            // devices skip the dimming.
            if (list.content_version == 0){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.layout.setAlpha(0.5f);
                    holder.title.setAlpha(0.5f);
                }
                holder.request_refresh.setVisibility(View.VISIBLE);
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.layout.setAlpha(1);
                    holder.title.setAlpha(1);
                }
                holder.request_refresh.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Caches the cell's child views so findViewById runs once per inflated cell instead of on
     * every bind.
     */
    public static class DrawerRightListHolder {
        public FrameLayout newListLayout;
        public LinearLayout layout;
        public ImageView request_refresh;
        public ImageView options;
        public TextView title;

        public DrawerRightListHolder(View v) {
            newListLayout = (FrameLayout) v.findViewById(R.id.newListLayout);
            layout = (LinearLayout) v.findViewById(R.id.lists_row_layout);
            request_refresh = (ImageView) v.findViewById(R.id.lists_row_request_refresh);
            options = (ImageView) v.findViewById(R.id.lists_row_options);
            title = (TextView) v.findViewById(R.id.lists_row_title);
        }
    }
}

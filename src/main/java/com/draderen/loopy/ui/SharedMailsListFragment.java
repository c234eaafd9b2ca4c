/*
 * A screen that lists the shared mails of one dialog in one of three modes: the trash, the version
 * history of a single item, or all merged mails. newInstance packs the options into a Bundle, and
 * onFragmentCreate reads them back into fields. createView builds the action bar title, the
 * empty-state text and the list, and loadSharedMemos fills the one list the adapter displays.
 * Listeners are added in onResume and removed in onFragmentDestroy. Mail update events and
 * sharedContentUpdated notifications then call refreshSharedMails. In history mode each resume
 * also fetches from the cloud, with a progress overlay shown until either callback returns.
 */
package com.draderen.loopy.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draderen.loopy.Analytics;
import com.draderen.loopy.SharedContent.LPSharedContentAPI;
import com.draderen.loopy.SharedContent.LPSharedContentListener;
import com.draderen.loopy.TProUtils;
import com.draderen.loopy.objects.SharedMail;
import com.draderen.loopy.parser.TProMessagesController;
import com.draderen.loopy.parser.TProSharedMailListener;
import com.draderen.telegrampro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.SizeNotifierRelativeLayout;

public class SharedMailsListFragment extends BaseFragment implements TProSharedMailListener, NotificationCenter.NotificationCenterDelegate, SizeNotifierRelativeLayout.SizeNotifierFrameLayoutDelegate {

    /**
     * Assigned only in createView, so it is null before that; onConfigurationChanged and
     * fixLayoutInternal check for this.
     */
    public ListView memosList;

    private TextView dropDown;
    private ActionBarMenuItem dropDownContainer;
    /**
     * The single list instance that MemosAdapter also holds. It is never reassigned, only cleared
     * and refilled, so both always see the same rows.
     */
    private List<SharedMail> sharedMemos = new ArrayList<>();
    private MemosAdapter memosAdapter;
    private TextView noItems;
    /**
     * Mode flags. Every branch tests inTrash before inHistory, so trash mode wins if both are set;
     * when neither is set, all merged mails are shown.
     */
    private boolean inTrash;
    private boolean inHistory;
    private boolean isV2Memo;
    /**
     * -1 when the argument is missing, and createView then skips the first load.
     */
    private long dialog_id;
    /**
     * The item whose versions history mode shows; sharedMailUpdated compares incoming content ids
     * against it.
     */
    private String memo_content_id;
    private RelativeLayout rlProgressBar;

    public SharedMailsListFragment(Bundle args) {
        super(args);
    }

    /**
     * The bundle keys written here must match the ones onFragmentCreate reads.
     */
    public static SharedMailsListFragment newInstance(boolean isV2Memo, long dialog_id, String memo_content_id, boolean inTrash, boolean inHistory) {
        Bundle args = new Bundle();
        args.putBoolean("isV2Memo", isV2Memo);
        args.putLong("dialog_id", dialog_id);
        args.putString("memo_content_id", memo_content_id);
        args.putBoolean("in_trash", inTrash);
        args.putBoolean("in_history", inHistory);
        return new SharedMailsListFragment(args);
    }

    @Override
    public boolean onFragmentCreate() {
        if (getArguments() != null) {
            // If the key is absent, isV2Memo defaults to true. With no arguments at all, every
            // field keeps its Java default, so dialog_id is 0 rather than -1.
            isV2Memo = getArguments().getBoolean("isV2Memo", true);
            dialog_id = getArguments().getLong("dialog_id", -1);
            memo_content_id = getArguments().getString("memo_content_id");
            inTrash = getArguments().getBoolean("in_trash", false);
            inHistory = getArguments().getBoolean("in_history", false);
        }
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Unregisters both the mail listener and the notification observer that onResume added.
        removeListeners();
    }

    @Override
    public View createView(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the root view must be a SizeNotifierRelativeLayout, because
        // it is cast to one next.
        View rootView = inflater.inflate(R.layout.sharedmemos_list_fragment, null, false);

        fragmentView = rootView;
        SizeNotifierRelativeLayout contentView = (SizeNotifierRelativeLayout) fragmentView;
        contentView.setDelegate(this);

        // In v2 history mode, loadSharedMemos reads this cached list on the API singleton, so
        // clearing it here keeps rows from an earlier query out of this screen.
        if (inHistory && isV2Memo) {
            LPSharedContentAPI.getInstance().lastQueriedMemoHistory.clear();
        }

        // Loads before the adapter is created, so the empty-state check below sees the loaded
        // rows.
        if (dialog_id != -1) {
            loadSharedMemos();
        }

        // A negative extra height makes the bar 12dp shorter.
        actionBar.setExtraHeight(-AndroidUtilities.dp(12));
        actionBar.setBackgroundResource(R.color.ribbon_lists_bg);
        actionBar.setTitle("");

        actionBar.setAllowOverlayTitle(false);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(final int id) {

                // -1 is the back button; it posts a pop request to the notification center rather
                // than closing the fragment itself.
                if (id == -1) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.ribbonPopStackRequested);
                }
            }
        });
        actionBar.setBackButtonImage(R.drawable.ic_ab_back_white);
        ActionBarMenu menu = actionBar.createMenu();

        dropDownContainer = new ActionBarMenuItem(context, menu, 0, 0);

        // Inserted at index 0 with a left margin of 64dp on tablets or 56dp on phones, leaving
        // room for the back button, and 40dp on the right.
        actionBar.addView(dropDownContainer, 0, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, AndroidUtilities.isTablet() ? 64 : 56, 0, 40, 0));

        dropDown = new TextView(context);
        dropDown.setGravity(Gravity.LEFT);
        dropDown.setSingleLine(true);
        dropDown.setLines(1);
        dropDown.setMaxLines(1);
        dropDown.setEllipsize(TextUtils.TruncateAt.END);
        dropDown.setTextColor(0xffffffff);
        dropDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        dropDown.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        dropDownContainer.addView(dropDown, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 16, 0, 0, 0));

        // Only trash and history get a title; the all-mails mode keeps the empty title set above.
        if (inTrash) {
            dropDown.setText(LocaleController.getString("Loopy.Email_contact.trash", 0));
        } else if (inHistory) {
            dropDown.setText(LocaleController.getString("Loopy.Email_contact.memoHistory", 0));
        }

        noItems = (TextView) rootView.findViewById(R.id.noItems);
        if (inTrash) {
            noItems.setText(LocaleController.getString("Loopy.Email_contact.noMemosDeleted", 0));
        } else if (!inHistory) {
            noItems.setText(LocaleController.getString("Loopy.Email_contact.emailsEmpty", 0));
        } else {
            noItems.setText("");
        }
        // This reflects rows loaded earlier in this method, which is why loading must run first.
        // If dialog_id is -1 nothing was loaded, so the empty text shows.
        noItems.setVisibility(sharedMemos.size() == 0 ? View.VISIBLE : View.GONE);

        memosList = (ListView) rootView.findViewById(R.id.memosListView);
        memosAdapter = new MemosAdapter(sharedMemos);
        memosList.setAdapter(memosAdapter);
        memosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The position indexes sharedMemos directly, which works because the adapter shows
                // that same list.
                SharedMail memo = sharedMemos.get(position);

                // Only trash and history rows open details, and the mode tells the details screen
                // which view to use. In the all-mails mode a tap does nothing.
                if (inTrash) {
                    ChatActivity.getInstance().openSharedMemoDetails(!memo.old, memo.content_id, memo.content_version, SharedMailDetailsFragment.Mode.TRASH);
                } else if (inHistory) {
                    // The tapped entry is stored on the API singleton before the history details
                    // are opened.
                    LPSharedContentAPI.getInstance().selectedMemoFromHistory = memo;
                    ChatActivity.getInstance().openSharedMemoDetails(!memo.old, memo.content_id, memo.content_version, SharedMailDetailsFragment.Mode.HISTORY);
                }
            }
        });

        rlProgressBar = (RelativeLayout) rootView.findViewById(R.id.rlProgressBar);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //send analytics event
        Analytics.getInstance().sendView("/short_memos");

        addListeners();
        // Resets the drop-down's top margin on phones each time the screen returns.
        fixLayoutInternal();

        if (inHistory) {
            // History mode refetches versions every time the screen resumes, not only when it is
            // first shown.
            loadFromCloud();
        }
    }

    public void showLoader() {
        // rlProgressBar is found in createView, so both loader methods depend on the view having
        // been created.
        rlProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        rlProgressBar.setVisibility(View.GONE);
    }

    public void addListeners() {
        TProMessagesController.Instance.addSharedMailListener(this);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.sharedContentUpdated);
    }

    public void removeListeners() {
        TProMessagesController.Instance.removeSharedMailListener(this);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.sharedContentUpdated);
    }

    /**
     * The order matters: refill the list, update the empty-state view, then tell the adapter to
     * read the same list again.
     */
    public void refreshSharedMails() {
        loadSharedMemos();
        noItems.setVisibility(sharedMemos.size() == 0 ? View.VISIBLE : View.GONE);
        memosAdapter.notifyDataSetChanged();
    }

    public void loadFromCloud() {
        // Both the success and the failure callback hide the loader, so it never stays visible
        // after a response.
        showLoader();

        String chatId = TProUtils.convertConversationIdToSharedContentChatId(dialog_id);
        LPSharedContentAPI.getInstance().getMemoHistoryForChatId(chatId, memo_content_id, new LPSharedContentListener.SharedAllMailSuccessResponse() {
            @Override
            public void success(List<SharedMail> sharedMails) {
                // The rows are rebuilt from the stores that loadSharedMemos reads, not from the
                // callback's list argument.
                refreshSharedMails();
                hideLoader();
            }
        }, new LPSharedContentListener.FailureResponse() {
            @Override
            public void failure(Exception e) {
                hideLoader();
            }
        });
    }

    public void loadSharedMemos() {
        // Clears and refills the same list object in place. The adapter holds this exact reference
        // (see the MemosAdapter construction in createView), so assigning a new list here would leave the adapter
        // showing stale rows.
        sharedMemos.clear();
        // The source depends on the mode: trashed merged mails, version history, or every merged
        // mail of the dialog.
        if (inTrash) {
            sharedMemos.addAll(SharedMail.v2_getAllTrashedMergedSharedMail(dialog_id));
        } else if (inHistory) {
            if (isV2Memo) {
                // Sorting a copy leaves the order of the singleton's cached list unchanged.
                List<SharedMail> memos = new ArrayList<>(LPSharedContentAPI.getInstance().lastQueriedMemoHistory);

                Collections.sort(memos, new Comparator<SharedMail>() {
                    @Override
                    public int compare(SharedMail o1, SharedMail o2) {
                        // Sorts newest first. For example, compare(o1 dated 1600, o2 dated 1700)
                        // returns 100, which puts o1 after o2.
                        return o2.content_creation_date - o1.content_creation_date;
                    }
                });

                sharedMemos.addAll(memos);
            } else {
                // Non-v2 history: the conflict state is worked out once on the latest version and
                // copied to every version row, so each row shows the same conflict prefix.
                SharedMail mail = SharedMail.getLatestVersionSharedMail(dialog_id, memo_content_id);
                SharedMail.setConflictedState(mail);
                List<SharedMail> array = SharedMail.getAllSharedMailsForDialogIdOrderedByCreationDate(dialog_id, memo_content_id);
                for (SharedMail m : array) {
                    m.conflicted = mail.conflicted;
                }
                sharedMemos.addAll(array);
            }
        } else {
            // The default mode shows every merged mail for the dialog.
            sharedMemos.addAll(SharedMail.v2_getAllMergedSharedMail(dialog_id));
        }
    }

    /**
     * Displays the list it is given by reference; item ids are simply positions.
     */
    private class MemosAdapter extends BaseAdapter {

        private List<SharedMail> array;

        public MemosAdapter(List<SharedMail> sharedMemos) {
            array = sharedMemos;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows, and inflates a new one from the parent activity's inflater
            // only when none is offered.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getParentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.sharedmemos_cell, parent, false);
            }

            // The holder is cached in the row's tag, so view lookups, rounding and the dialog
            // bubble setup happen once per inflated row rather than on every bind.
            DrawerRightMemoHolder holder = (DrawerRightMemoHolder) convertView.getTag();
            if (holder == null) {
                holder = new DrawerRightMemoHolder(convertView);
                holder.avatarImageView.setRoundRadius(AndroidUtilities.dp(20));
                holder.avatarImageView.enableBubbleForDialogId(dialog_id);
                convertView.setTag(holder);
            }

            SharedMail memo = array.get(position);
            // Old entries alternate colors by position, with even rows using memos_row_1 and odd
            // rows memos_row_2; entries that are not old always use memos_new.
            if (memo.old) {
                holder.layout.setBackgroundResource(position % 2 == 0 ? R.color.memos_row_1 : R.color.memos_row_2);
            } else {
                holder.layout.setBackgroundResource(R.color.memos_new);
            }
            String mailSubject;
            // An empty subject is replaced by the localized no-subject text, and the conflict
            // prefix is added after that. For example, subject "Plan" at version 3 that is
            // conflicted becomes the conflicted label, then " Plan (v.3)".
            if (memo.mail_subject.length() > 0) {
                mailSubject = memo.mail_subject;
            } else {
                mailSubject = LocaleController.getString("Loopy.Email_contact.NoSubject", 0);
            }

            if(memo.conflicted){
                mailSubject = LocaleController.getString("Loopy.listV2.conflicted", 0) + " " + mailSubject;
            }

            holder.title.setText(mailSubject + " (v." + memo.content_version + ")");

            // Creation dates are in seconds; multiplying by 1000L gives milliseconds as a long, so
            // 1700000000 becomes 1700000000000 without int overflow.
            holder.date.setText(TProUtils.getDate(memo.content_creation_date * 1000L));

            TLRPC.User fromUser = null;
            // The author is looked up only in the users already in MessagesController. If the user
            // is missing, the author text is blank and the avatar falls back to the drawable,
            // since the photo stays null.
            if (MessagesController.getInstance().getUsers() != null && MessagesController.getInstance().getUsers().containsKey(memo.user_id)) {
                fromUser = MessagesController.getInstance().getUsers().get(memo.user_id);
            }
            if (fromUser != null) {
                holder.author.setText(ContactsController.formatName(fromUser.first_name, fromUser.last_name));
            } else {
                holder.author.setText("");
            }

            TLRPC.FileLocation newPhoto = null;
            if (fromUser != null && fromUser.photo != null) {
                newPhoto = fromUser.photo.photo_small;
            }
            holder.avatarDrawable.setInfo(fromUser);
            holder.avatarImageView.setImage(newPhoto, "50_50", holder.avatarDrawable);

            return convertView;
        }
    }

    @Override
    public void sharedMailUpdated(long did, String content_id, int eventType, boolean fromMe, SharedMail sharedMail) {
        // Events for other dialogs are ignored. A change made by this user only hides the loader,
        // while another user's change to the viewed item in history mode triggers a cloud refetch.
        // The local list is refreshed either way.
        if (dialog_id == did) {
            if(fromMe){
                hideLoader();
            } else if(inHistory && content_id.equals(memo_content_id)){
                loadFromCloud();
            }
            refreshSharedMails();
        }
    }

    @Override
    public void sharedMailFailedUpdating(long did, String content_id, int eventType, boolean fromMe, SharedMail sharedMail) {
        // Failures matter here only for this user's own changes, which are the ones that can leave
        // the loader showing.
        if (dialog_id == did && fromMe) {
            hideLoader();
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.sharedContentUpdated) {
            refreshSharedMails();
        }
    }

    @Override
    public void onSizeChanged(int keyboardHeight, boolean isWidthGreater) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Defers the layout fix to the next pre-draw, after the new configuration has been laid
        // out. The listener removes itself, so it runs once per configuration change.
        if (memosList != null) {
            ViewTreeObserver obs = memosList.getViewTreeObserver();
            obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    memosList.getViewTreeObserver().removeOnPreDrawListener(this);
                    fixLayoutInternal();
                    return true;
                }
            });
        }
    }

    /**
     * Does nothing until createView has made both views, and on tablets it leaves the drop-down's
     * margins as they are.
     */
    private void fixLayoutInternal() {
        if (memosList != null) {
            if (dropDownContainer != null) {
                if (!AndroidUtilities.isTablet()) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dropDownContainer.getLayoutParams();
                    layoutParams.topMargin = 0;
                    dropDownContainer.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Caches the subviews of one list row along with an AvatarDrawable that the row reuses for its
     * fallback avatar.
     */
    public static class DrawerRightMemoHolder {
        public FrameLayout layout;
        public BackupImageView avatarImageView;
        public TextView title;
        public TextView author;
        public TextView date;

        public AvatarDrawable avatarDrawable;

        public DrawerRightMemoHolder(View view) {
            layout = (FrameLayout) view.findViewById(R.id.memos_row_layout);
            avatarImageView = (BackupImageView) view.findViewById(R.id.memos_row_avatar);
            title = (TextView) view.findViewById(R.id.memos_row_title);
            author = (TextView) view.findViewById(R.id.memos_row_author);
            date = (TextView) view.findViewById(R.id.memos_row_date);
            avatarDrawable = new AvatarDrawable();
        }
    }
}

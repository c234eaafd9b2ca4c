/*
 * Lists MessagesController's dialogs as plain text rows of title and unread count, refreshed on
 * each resume, where the host draws full dialog cells with avatar, last message and time; a tap
 * hands the dialog to the delegate or opens ChatActivity.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draderen.telegrampro.R;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

/**
 * Stand-in for the messenger host's chats list: one row per dialog of MessagesController.dialogs
 * (the chat's title or the user's name, and its unread count). A tap reports the dialog to the
 * delegate when one is set (a chat picker), or opens the chat.
 */
public class DialogsActivity extends BaseFragment {

    public interface DialogsActivityDelegate {
        void didSelectDialogs(DialogsActivity fragment, ArrayList<Long> dids, CharSequence message, boolean param);
    }

    private DialogsActivityDelegate delegate;
    private BaseAdapter adapter;

    public DialogsActivity(Bundle args) {
        super(args);
    }

    public void setDelegate(DialogsActivityDelegate delegate) {
        this.delegate = delegate;
    }

    public static String getDialogTitle(long dialogId) {
        if (dialogId < 0) {
            TLRPC.Chat chat = MessagesController.getInstance().getChat((int) -dialogId);
            return chat != null ? chat.title : "";
        }
        TLRPC.User user = MessagesController.getInstance().getUser((int) dialogId);
        return user != null ? ContactsController.formatName(user.first_name, user.last_name) : "";
    }

    @Override
    public View createView(Context context) {
        boolean onlySelect = arguments != null && arguments.getBoolean("onlySelect", false);
        actionBar.setTitle(onlySelect ? LocaleController.getString("SelectChat", 0) : LocaleController.getString("AppName", R.string.app_name));
        if (onlySelect) {
            actionBar.setBackButtonImage(R.drawable.ic_ab_back_white);
        }
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        ListView listView = new ListView(context);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return MessagesController.getInstance().dialogs.size();
            }

            @Override
            public TLRPC.TL_dialog getItem(int position) {
                return MessagesController.getInstance().dialogs.get(position);
            }

            @Override
            public long getItemId(int position) {
                return getItem(position).id;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = (TextView) convertView;
                if (cell == null) {
                    cell = new TextView(parent.getContext());
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    cell.setTextColor(0xff212121);
                    cell.setGravity(Gravity.CENTER_VERTICAL);
                    cell.setMinHeight(AndroidUtilities.dp(64));
                    cell.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
                }
                TLRPC.TL_dialog dialog = getItem(position);
                String title = getDialogTitle(dialog.id);
                cell.setText(dialog.unread_count > 0 ? title + " (" + dialog.unread_count + ")" : title);
                return cell;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TLRPC.TL_dialog dialog = (TLRPC.TL_dialog) adapter.getItem(position);
                // Unlike the host, which can first ask for confirmation when given a
                // selectAlertString argument, this stub reads no such argument and reports the tap
                // at once, with a null message and false.
                if (delegate != null) {
                    ArrayList<Long> dids = new ArrayList<>();
                    dids.add(dialog.id);
                    delegate.didSelectDialogs(DialogsActivity.this, dids, null, false);
                    return;
                }
                dialog.unread_count = 0;
                Bundle args = new Bundle();
                if (dialog.id > 0) {
                    args.putInt("user_id", (int) dialog.id);
                } else {
                    args.putInt("chat_id", (int) -dialog.id);
                }
                presentFragment(new ChatActivity(args));
            }
        });
        fragmentView = listView;
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}

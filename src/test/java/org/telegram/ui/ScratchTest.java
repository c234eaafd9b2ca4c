package org.telegram.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.*;

import com.draderen.loopy.ui.*;
import com.draderen.telegrampro.R;
import org.junit.Test;

public class ScratchTest extends ScreenTestBase {
    @Test
    public void flow() throws Exception {
        launch();
        ChatActivity chat = openChat("Home");
        menu(1);
        SharedContentsActivity sc = top(SharedContentsActivity.class);
        settle();
        tapRow(sc.listsGrid, 0);
        EditText et = (EditText) page().findViewById(R.id.lists_text_edit);
        System.out.println("panel " + sc.listsComposePanel.getVisibility() + " focus " + et.hasFocus());
        type(et, "Groceries");
        enter(et);
        waitFor("list", () -> sc.listsGrid.getAdapter().getCount() == 2);
        settle();
        System.out.println("SC " + texts(page()));
        tapRow(sc.listsGrid, 1);
        SharedListDetailsFragment d = top(SharedListDetailsFragment.class);
        System.out.println("D " + texts(page()));
        EditText te = (EditText) page().findViewById(R.id.list_text_edit);
        type(te, "Milk"); enter(te);
        waitFor("v2", () -> texts(page()).contains("Milk"));
        type(te, "Eggs\n");
        waitFor("v3", () -> texts(page()).contains("Eggs"));
        System.out.println("D " + texts(page()));
        back();
        settle();
        System.out.println("SC " + texts(page()));
        back = null;
    }
    Object back;
}

/*
 * Drives the intro screen on its own and then the launch it leads to. It gathers every visible
 * text of the intro's window and expects the texts of both pages. On the first page the
 * placeholders are filled from their own keys; the second page's HTML is reduced to plain text.
 * Tapping the start button must start LaunchActivity flagged fromIntro and finish the intro, and a
 * second tap must start nothing.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Html;
import android.view.View;

import com.draderen.loopy.ui.LoopyIntroActivity;
import com.draderen.telegrampro.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public class IntroScreenTest extends ScreenTestBase {

    @Test
    public void bothPagesShowTheirTextsAndStartOpensTheChatsOnce() {
        LoopyIntroActivity intro = Robolectric.buildActivity(LoopyIntroActivity.class).setup().get();
        idle();
        ArrayList<String> shown = texts(intro.getWindow().getDecorView());
        String firstPage = t("introView.textFirstPage_flac");
        // Each placeholder, e.g. %LISTS%, is replaced by the text under introView.lists, giving
        // the first page as the screen shows it.
        for (String part : new String[]{"lists", "memos", "email", "docs", "gallery", "music"}) {
            firstPage = firstPage.replace("%" + part.toUpperCase() + "%", t("introView." + part));
        }
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(t("introView.StartMessaging"), t("introView.titleCollaboration"),
                t("introView.textAddedValue"), firstPage, Html.fromHtml(t("introView.text1SecondPage")).toString(),
                Html.fromHtml(t("introView.text2SecondPage")).toString())));

        View start = intro.findViewById(R.id.start_messaging_button);
        start.performClick();
        ShadowActivity shadow = Shadows.shadowOf(intro);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromIntro", false));
        assertTrue(intro.isFinishing());
        // The intro is already finishing, so this second tap must not start another activity.
        start.performClick();
        assertNull(shadow.getNextStartedActivity());

        // what it starts: the chats list
        launch();
        assertTrue(top() instanceof DialogsActivity);
    }
}

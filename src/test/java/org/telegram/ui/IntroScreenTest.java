package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Start messaging", "Work together in your chats",
                "Shared lists and memos, right inside every chat",
                "Keep lists and memos with the people you chat with, and send them as email. Share documents, your photos and music as always.",
                "Open a chat and tap the lists button to see its shared lists and memos.",
                "Everyone in the chat sees every change: add, check and mark items together.")));

        View start = intro.findViewById(R.id.start_messaging_button);
        start.performClick();
        ShadowActivity shadow = Shadows.shadowOf(intro);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromIntro", false));
        assertTrue(intro.isFinishing());
        start.performClick();
        assertNull(shadow.getNextStartedActivity());

        // what it starts: the chats list
        launch();
        assertTrue(top() instanceof DialogsActivity);
    }
}

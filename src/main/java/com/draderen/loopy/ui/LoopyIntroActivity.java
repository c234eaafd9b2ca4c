/*
 * Shows a two-page swipeable introduction before the main launch screen. onCreate connects a
 * ViewPager to the inner IntroAdapter, which inflates a different layout for each page and fills
 * it with localized, partly styled text. setPrimaryItem recolors the indicator strip in
 * bottomPages to match the page on screen. onResume picks the starting page once per creation,
 * using the second page for right-to-left locales. The start button opens LaunchActivity with a
 * fromIntro flag and finishes this activity.
 */
package com.draderen.loopy.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draderen.telegrampro.R;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.Loopy;
import org.telegram.ui.LaunchActivity;

public class LoopyIntroActivity extends Activity {

	private ViewPager viewPager;
	private ViewGroup bottomPages;
	/**
	 * Index of the last settled page. It is updated when scrolling goes idle or settling, and
	 * onResume resets it.
	 */
	private int lastPage = 0;
	/**
	 * Set at the end of onCreate and cleared by onResume, so the starting page is chosen once per
	 * creation and not on every resume.
	 */
	private boolean justCreated = false;
	/**
	 * Stops a second tap from launching LaunchActivity again before finish takes effect.
	 */
	private boolean startPressed = false;

	private int[] titles;
	private int[] messages;
	private int[] icons;

	@Override
	public void onStart() {
		super.onStart();
		Loopy.getInstance().updateLottusse();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loopy_intro_layout);

		viewPager = (ViewPager) findViewById(R.id.intro_view_pager);
		TextView startMessagingButton = (TextView) findViewById(R.id.start_messaging_button);

		startMessagingButton.setText(LocaleController.getString(
				"Loopy.introView.StartMessaging", 0));

		startMessagingButton.setTypeface(AndroidUtilities
				.getTypeface("fonts/myriadpro_light.otf"));

		bottomPages = (ViewGroup) findViewById(R.id.bottom_pages);

		viewPager.setAdapter(new IntroAdapter());
		viewPager.setPageMargin(0);
		// With only two pages, a limit of one keeps both page views alive once they are built.
		viewPager.setOffscreenPageLimit(1);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Records the page only when the swipe has settled or is settling, not on every
				// scroll frame.
				if (state == ViewPager.SCROLL_STATE_IDLE
						|| state == ViewPager.SCROLL_STATE_SETTLING) {
					if (lastPage != viewPager.getCurrentItem()) {
						lastPage = viewPager.getCurrentItem();
					}
				}
			}
		});

		startMessagingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (startPressed)
					return;
				startPressed = true;
				Intent intent = new Intent(LoopyIntroActivity.this,
						LaunchActivity.class);
				intent.putExtra("fromIntro", true);
				startActivity(intent);
				// Calling finish right after startActivity removes the intro from the back stack,
				// so Back from LaunchActivity does not return here.
				finish();
			}
		});

		justCreated = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (justCreated) {
			if (LocaleController.isRTL) {
				// RTL locales start on index 1, which is the last of the two pages.
				viewPager.setCurrentItem(1);
				lastPage = 1;
			} else {
				viewPager.setCurrentItem(0);
				lastPage = 0;
			}
			justCreated = false;
		}
	}

	private class IntroAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Fixed at two pages: position 0 uses the first intro layout, and any other position
			// uses the second.
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;

			if (position == 0) {
				view = View.inflate(container.getContext(),
						R.layout.loopy_intro_view_layout, null);
				TextView messageTextView = (TextView) view
						.findViewById(R.id.message_text);
				TextView text2 = (TextView) view
						.findViewById(R.id.intro_text_2_2);
				TextView text3 = (TextView) view
						.findViewById(R.id.intro_text_2_3);

				// The view is attached before its text is filled, so the page is still shown if
				// filling fails below.
				container.addView(view, 0);

				// Any failure while fetching strings or applying spans blanks all three texts,
				// including any already set, instead of propagating out of the pager.
				try {
					String subtitle = LocaleController.getString(
							"Loopy.introView.titleCollaboration", 0);
					messageTextView.setText(subtitle);

					text2.setTypeface(AndroidUtilities
							.getTypeface("fonts/myriadpro_semibold.otf"));
					SpannableString span_text2 = new SpannableString(
							LocaleController.getString(
									"Loopy.introView.textAddedValue", 0));
					// The bold span covers the whole localized string.
					span_text2.setSpan(new StyleSpan(Typeface.BOLD), 0,
							span_text2.length(), 0);
					text2.setText(span_text2, TextView.BufferType.SPANNABLE);

					String aux_text3 = LocaleController.getString(
							"Loopy.introView.textFirstPage_flac", 0);
					// Each index is taken just before its own placeholder is replaced, so it
					// already reflects earlier replacements. For example, with template "Use
					// %LISTS% and %MEMOS%" and list "lists", index_List is 4. The text becomes
					// "Use lists and %MEMOS%", so index_Memo is 14, giving spans 4..9 and
					// 14..14+memos length.
					int index_List = aux_text3.indexOf("%LISTS%");
					String list = LocaleController.getString(
							"Loopy.introView.lists", 0);
					// replace substitutes every occurrence, but indexOf found only the first one,
					// so only that occurrence gets styled.
					aux_text3 = aux_text3.replace("%LISTS%", list);
					int index_Memo = aux_text3.indexOf("%MEMOS%");
					String memos = LocaleController.getString(
							"Loopy.introView.memos", 0);
					aux_text3 = aux_text3.replace("%MEMOS%", memos);

					int index_Email = aux_text3.indexOf("%EMAIL%");
					String email = LocaleController.getString(
							"Loopy.introView.email", 0);
					aux_text3 = aux_text3.replace("%EMAIL%", email);

					int index_docs = aux_text3.indexOf("%DOCS%");
					String docs = LocaleController.getString(
							"Loopy.introView.docs", 0);
					aux_text3 = aux_text3.replace("%DOCS%", docs);

					int index_Gallery = aux_text3.indexOf("%GALLERY%");
					String gallery = LocaleController.getString(
							"Loopy.introView.gallery", 0);
					aux_text3 = aux_text3.replace("%GALLERY%", gallery);

					int index_music = aux_text3.indexOf("%MUSIC%");
					String music = LocaleController.getString(
							"Loopy.introView.music", 0);
					aux_text3 = aux_text3.replace("%MUSIC%", music);

					SpannableString span = new SpannableString(aux_text3);
					// An index of -1 means the placeholder was absent from the template, so its
					// span is skipped.
					if (index_List != -1)
						span.setSpan(new StyleSpan(Typeface.BOLD), index_List,
								index_List + list.length(), 0);
					if (index_Memo != -1)
						span.setSpan(new StyleSpan(Typeface.BOLD), index_Memo,
								index_Memo + memos.length(), 0);

					if (index_Email != -1)
						span.setSpan(new StyleSpan(Typeface.BOLD), index_Email,
								index_Email + email.length(), 0);
					if (index_docs != -1)
						span.setSpan(new StyleSpan(Typeface.BOLD), index_docs,
								index_docs + docs.length(), 0);

					if (index_Gallery != -1)
						span.setSpan(new StyleSpan(Typeface.BOLD),
								index_Gallery,
								index_Gallery + gallery.length(), 0);
					if (index_music != -1)
						span.setSpan(new StyleSpan(Typeface.BOLD), index_music,
								index_music + music.length(), 0);

					// Memos were bolded above but get no 1.2x enlargement; only the other five
					// items are enlarged.
					if (index_List != -1)
						span.setSpan(new RelativeSizeSpan(1.2f), index_List,
								index_List + list.length(), 0);
					if (index_Email != -1)
						span.setSpan(new RelativeSizeSpan(1.2f), index_Email,
								index_Email + email.length(), 0);
					if (index_docs != -1)
						span.setSpan(new RelativeSizeSpan(1.2f), index_docs,
								index_docs + docs.length(), 0);
					if (index_Gallery != -1)
						span.setSpan(new RelativeSizeSpan(1.2f), index_Gallery,
								index_Gallery + gallery.length(), 0);
					if (index_music != -1)
						span.setSpan(new RelativeSizeSpan(1.2f), index_music,
								index_music + music.length(), 0);

					text3.setText(span, TextView.BufferType.SPANNABLE);
				} catch (Throwable e) {
					messageTextView.setText(null);
					text2.setText(null);
					text3.setText(null);
				}
				
			} else {
				// Any position other than 0 gets the second layout, whose texts come from a
				// different set of view ids.
				view = View.inflate(container.getContext(),
						R.layout.loopy_intro_view_layout2, null);
				TextView messageTextView = (TextView) view
						.findViewById(R.id.message_text);
				TextView text2 = (TextView) view
						.findViewById(R.id.tutorial_text_1_2);
				TextView text3 = 

						(TextView) view.findViewById(R.id.tutorial_text_1_3);
				container.addView(view, 0);
				try {
					String subtitle = LocaleController.getString(
							"Loopy.introView.titleCollaboration", 0);
					messageTextView.setText(subtitle);

					// Second-page texts are HTML strings rendered through Html.fromHtml, unlike
					// the first page, whose styling is built from spans.
					text2.setText(Html.fromHtml(LocaleController.getString(
							"Loopy.introView.text1SecondPage",0)));

					text3.setText(Html.fromHtml(LocaleController.getString(
							"Loopy.introView.text2SecondPage",0)));
				} catch (Throwable e) {
					messageTextView.setText(null);
					text2.setText(null);
					text3.setText(null);
				}
				
			}
			
				
				
			// The returned view is also the page key that isViewFromObject and destroyItem
			// receive.
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			// Child a of bottomPages acts as the indicator for page a. Only the child at the
			// current position gets the selected color; all others are reset to the default.
			int count = bottomPages.getChildCount();
			for (int a = 0; a < count; a++) {
				View child = bottomPages.getChildAt(a);
				if (a == position) {
					child.setBackgroundColor(getResources().getColor(
							R.color.intro_selected_bg));
				} else {
					child.setBackgroundColor(getResources().getColor(
							R.color.default_bg));
				}
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so restoreState has nothing to read and the pages rebuild from
			// scratch.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}
}

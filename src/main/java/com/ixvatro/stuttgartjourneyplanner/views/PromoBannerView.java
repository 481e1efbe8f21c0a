/*
 * Displays a promotional banner for one note type and updates itself whenever PromoBannerManager
 * reports a new note. The view starts hidden; updateContent decides visibility on the UI thread.
 * It hides the banner when there is no note, no id, no title and no text, or when the app
 * preference stored under the type equals the note's id or creation timestamp. Close records the
 * current note through the manager so the banner stays hidden for that note afterwards. A touch on
 * the text area opens trip info, ticketing, a URL or the news screen, depending on the type and
 * the URL.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.AdditionalTripInfoDetailFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.NewsFragment;
import com.ixvatro.stuttgartjourneyplanner.http.PromoBannerRequest;
import com.ixvatro.stuttgartjourneyplanner.utils.PromoBannerManager;

public class PromoBannerView extends RelativeLayout implements
		PromoBannerManager.PromoBannerUpdateListener {

	/**
	 * Global-value key under which the tapped note id is saved for the news screen.
	 */
	public static String BannerNewsToOpen = "BannerNewsToOpen";
	private Context context;
	private ImageView button;
	private ImageView icon;
	private TextView title;
	private TextView text;
	private PromoBannerRequest.PromoBannerNote currentNote;
	private LinearLayout textwrapper;
	private String currentNoteType;

	/**
	 * The context must be an Activity for updateContent, and a StuttgartJourneyPlannerMainActivity
	 * for touch handling, because both cast it.
	 */
	public PromoBannerView(Context context, String noteType) {
		super(context);
		this.context = context;
		currentNoteType = noteType;
		PromoBannerManager.getInstance().addPromoBannerUpdateListener(this);

		InitData();
		initLayout();

	}

	/**
	 * Only the three known types load a note; any other type leaves currentNote null, so the
	 * banner stays hidden.
	 */
	private void InitData() {
		if (currentNoteType.equalsIgnoreCase(PromoBannerManager.BannerNoteType_CONNECTIONS)) {
			currentNote = PromoBannerManager.getInstance().getBannerNote(PromoBannerManager.BannerNoteType_CONNECTIONS);
		}
		else if (currentNoteType.equalsIgnoreCase(PromoBannerManager.BannerNoteType_TICKETOVERVIEW)) {
			currentNote = PromoBannerManager.getInstance().getBannerNote(PromoBannerManager.BannerNoteType_TICKETOVERVIEW);
		}
		else if (currentNoteType.equalsIgnoreCase(PromoBannerManager.BannerNoteType_TRIPRESULTS)) {
			currentNote = PromoBannerManager.getInstance().getBannerNote(PromoBannerManager.BannerNoteType_TRIPRESULTS);
		}
	}

	private void initLayout() {

		// Hidden until updateContent finds a displayable, not-yet-dismissed note.
		this.setVisibility(View.GONE);

		// inflate layout into this view
		LayoutInflater postInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		postInflater.inflate(R.layout.promo_banner, this);

		button = (ImageView) findViewById(R.id.promo_banner_button);
		icon = (ImageView) findViewById(R.id.promo_banner_icon);
		title = (TextView) findViewById(R.id.promo_banner_title);
		text = (TextView) findViewById(R.id.promo_banner_text);
		textwrapper = (LinearLayout) findViewById(R.id.promo_banner_text_wrapper);

		LayoutParams bannerParams = (LayoutParams) this.getLayoutParams();

		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Close();
			}
		});

		// Skipped when no note exists; the view then stays hidden until onNewNote arrives.
		if (currentNote != null) {
			updateContent();
		}

	}

	private void Close() {
		PromoBannerManager.getInstance().saveNewTimeStamp(currentNoteType,
				currentNote);
		this.setVisibility(View.GONE);
	}

	/**
	 * updateContent posts itself to the UI thread, so this callback may arrive on any thread.
	 */
	@Override
	public void onNewNote() {
		currentNote = PromoBannerManager.getInstance().getBannerNote(
				currentNoteType);
		updateContent();
	}

	public void updateContent() {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {

				try {
					// The stored value is compared below against both the note id and its creation
					// timestamp; a match means this note was dismissed before.
					String oldTimeStamp = ProfileManager.getInstance().getAppPreference(
							currentNoteType, "");

					if (currentNote == null
							|| TextUtils.isEmpty(currentNote.getId())
							|| (TextUtils.isEmpty(currentNote.getTitle()) && TextUtils
									.isEmpty(currentNote.getText()))) {
						PromoBannerView.this.setVisibility(View.GONE);
					} else if (currentNote.getId().equals(oldTimeStamp)
							|| String.valueOf(
									currentNote.getCreationTimeStamp()).equals(
									oldTimeStamp))
						PromoBannerView.this.setVisibility(View.GONE);
					else {
						PromoBannerView.this.setVisibility(View.VISIBLE);
						// The leading icon is shown only for the connections type.
						if (currentNoteType
								.equals(PromoBannerManager.BannerNoteType_CONNECTIONS))
							icon.setVisibility(View.VISIBLE);
						else
							icon.setVisibility(View.GONE);

						title.setText(currentNote.getTitle());
						text.setText(currentNote.getText());

						// Empty title or text views are hidden; non-empty ones are shown.
						if (title.getText().length() == 0)
							title.setVisibility(View.GONE);
						else
							title.setVisibility(View.VISIBLE);

						if (text.getText().length() == 0)
							text.setVisibility(View.GONE);
						else
							text.setVisibility(View.VISIBLE);

						// Returning true consumes every touch, so handleTouchEvent sees the full
						// gesture and acts only on ACTION_UP.
						textwrapper.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent event) {
								handleTouchEvent(event);
								return true;
							}
						});
					}

				} catch (Exception e) {
					// Any failure while building the content hides the banner instead of showing
					// partial data.
					PromoBannerView.this.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Order matters. The connections type always opens the matching global note and ignores the
	 * URL; then a URL containing the ticket page marker opens ticketing; then any other non-empty
	 * URL opens externally; otherwise the news screen opens. For connections, nothing happens when
	 * no global note has that id.
	 */
	private void handleTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (currentNoteType.equals(PromoBannerManager.BannerNoteType_CONNECTIONS)) {
				AdditionalTripInfoDetailFragment infoFragment = new AdditionalTripInfoDetailFragment();
				Bundle args = new Bundle();
				Note note = GlobalDataManager.getInstance().getNote(
						currentNote.getId());
				if (note != null) {
					args.putSerializable("Note", note);
					infoFragment.setArguments(args);
					((StuttgartJourneyPlannerMainActivity) context).addFragment(infoFragment);
				}
			} else if (!currentNote.getUrl().isEmpty()
					&& currentNote.getUrl().contains("//vvsmobilopenticketpage")) {
				((StuttgartJourneyPlannerMainActivity) context).showTicketing();
			} else if (!currentNote.getUrl().isEmpty()) {
				// Hands the URL to whatever activity handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(currentNote.getUrl()));
				context.startActivity(intent);
			} else {
				// Saved before the fragment is added, so the news screen can read which note was
				// tapped.
				GlobalDataManager.getInstance().saveGlobalValue(BannerNewsToOpen,
						currentNote.getId());
				NewsFragment newsFragment = new NewsFragment();
				((StuttgartJourneyPlannerMainActivity) context).addFragment(newsFragment);
			}
		}
	}
}

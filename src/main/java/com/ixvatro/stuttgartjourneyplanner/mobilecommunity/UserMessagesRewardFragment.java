/*
 * Shows the reward screen after a report is sent, and only Type 3 (occupancy) fills in any
 * content. initLayout reads the stored count of sent occupancy reports and turns it into a level
 * using the occupancyLevels bounds. The level then picks the trophy video, title and subtitle. It
 * then stores the count plus one; occupancyCounted, kept through onSaveInstanceState, stops a
 * recreated fragment from counting the same report twice.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;

public class UserMessagesRewardFragment extends SJPFragment {

    private int type;
    private VideoView videoView;
    /**
     * Index i holds the upper bound of level i for levels 1 to 7; a count above 785 is level 8,
     * the highest.
     */
    private int[] occupancyLevels = {0, 10, 35, 85, 185, 335, 535, 785};
    /**
     * Once set, initLayout uses occupancySentMessages (the count before this report) instead of
     * the preference, so a recreated screen shows the same level.
     */
    private boolean occupancyCounted;
    private int occupancySentMessages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // Any Type other than 3 leaves the title, video and subtitle empty and the level at 0.
        type = b.getInt("Type", 0);

        if (savedInstanceState != null) {
            occupancyCounted = savedInstanceState.getBoolean("OccupancyCounted", false);
            occupancySentMessages = savedInstanceState.getInt("OccupancySentMessages", 0);
        }

        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("OccupancyCounted", occupancyCounted);
        outState.putInt("OccupancySentMessages", occupancySentMessages);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((StuttgartJourneyPlannerMainActivity)getActivity()).hideActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();

        ((StuttgartJourneyPlannerMainActivity)getActivity()).showActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_messages_reward, container, false);
        initLayout();

        return rootView;
    }

    private void initLayout() {
        String title = "";
        String subtitle = "";
        String video = "";
        int level = 0;

        switch (type) {
            case 3: { // occupancy rewards
                // The preference holds the count as a string; for example, "12" gives level 2, a
                // subtitle count of 35 - 12 = 23 and the thanks title.
                int sentMessages = occupancyCounted ? occupancySentMessages : Integer.parseInt(ProfileManager.getInstance().getAppPreference("UserMessages_Occupancy_SentMessages", "0"));
                level = determineOccupancyLevel(sentMessages);
                video = determineOccupancyRewardVideo(level);
                subtitle = determineOccupancyLevelSubtitleText(level, sentMessages);
                title = level < 8 ? getString(R.string.new_user_messages_reward_thanks) : getString(R.string.new_user_messages_reward_congratulations);

                if (!occupancyCounted) {
                    // Saves the count including this report, once per fragment instance.
                    ProfileManager.getInstance().setAppPreference("UserMessages_Occupancy_SentMessages", sentMessages + 1);
                    occupancySentMessages = sentMessages;
                    occupancyCounted = true;
                }
            }
        }

        TextView textView = (TextView) rootView.findViewById(R.id.user_message_reward_title);
        textView.setText(title);

        videoView = (VideoView) rootView.findViewById(R.id.user_message_reward_video);

        // An empty path skips the video; otherwise the VideoView starts once it is prepared.
        if (!video.isEmpty()) {
            videoView.setVideoPath(video);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                }
            });
        }

        TextView levelTextView = (TextView) rootView.findViewById(R.id.user_message_reward_level);
        levelTextView.setText(getString(R.string.new_user_messages_reward_level) + " " + level);

        TextView levelSubtitle = (TextView) rootView.findViewById((R.id.user_message_reward_level_subtitle));
        levelSubtitle.setText(subtitle);

        Button doneButton = (Button) rootView.findViewById(R.id.user_message_reward_finish);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops two entries off the fragment stack.
                mainActivity.goBackOnFragmentStack();
                mainActivity.goBackOnFragmentStack();
            }
        });
    }

    /**
     * Below level 8, <number> becomes occupancyLevels[level] minus the count, the reports left
     * until the level's bound; at level 8, <level> is filled in instead.
     */
    private String determineOccupancyLevelSubtitleText(int level, int numberOfSentMessages) {
        return level < 8 ?
                getString(R.string.new_user_messages_reward_level_subtitle).replace("<number>", String.valueOf(occupancyLevels[level]- numberOfSentMessages)) :
                getString(R.string.new_user_messages_reward_level_subtitle_max).replace("<level>", String.valueOf(level));
    }

    /**
     * Builds an android.resource URI for the level's trophy clip; values outside 1 to 8 fall back
     * to trophy_1.
     */
    private String determineOccupancyRewardVideo(int level) {
        switch (level) {
            case 1:
                return "android.resource://" + getActivity().getPackageName() + "/" + R.raw.trophy_1;
            case 2:
                return "android.resource://" + getActivity().getPackageName() + "/" + R.raw.trophy_2;
            case 3:
                return "android.resource://" + getActivity().getPackageName() + "/" + R.raw.trophy_3;
            case 4:
                return "android.resource://" + getActivity().getPackageName() + "/" + R.raw.trophy_4;
            case 5:
                return "android.resource://" + getActivity().getPackageName() + "/" + R.raw.trophy_5;
            case 6:
                return "android.resource://" + getActivity().getPackageName() + "/" + R.raw.trophy_6;
            case 7:
                return "android.resource://" + getActivity().getPackageName() + "/" + R.raw.trophy_7;
            case 8:
                return "android.resource://" + getActivity().getPackageName() + "/" + R.raw.trophy_8;
            default:
                return "android.resource://" + getActivity().getPackageName() + "/" + R.raw.trophy_1;
        }
    }

    /**
     * Returns the first index from 1 whose bound is at least the count, so 0 to 10 give 1, 11 to
     * 35 give 2, and 786 or more give 8; index 0 is never returned.
     */
    private int determineOccupancyLevel(int numberOfSentMessages) {
        for (int i = 1; i < occupancyLevels.length; i++) {
            if (numberOfSentMessages <= occupancyLevels[i]) {
                return i;
            }
        }

        return 8;
    }
}

/*
 * Plays the app's bundled tutorial video from the start of the VideoSection passed in the intent,
 * shows SRT subtitles over it and keeps a seek bar in step with playback. Three loops run on the
 * main thread and share mVideoView. mHandler receives empty messages every 500 ms that end the
 * activity once a section's end is passed, and it also runs updateTimeTask every 100 ms to copy
 * duration and position into the seek bar. subtitleDisplayHandler runs the caption lookup every
 * 100 ms. Dragging the seek bar pauses the bar refresh and seeks the video on release, and
 * onDestroy clears both handlers.
 */
package com.selmetec.android;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import subtitleFile.Caption;
import subtitleFile.FormatSRT;
import subtitleFile.TimedTextObject;

public class VideoActivity extends SelmetecBaseActivity  implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener  {
    private VideoView mVideoView;
    VideoSection section;
    private SeekBar seekbar;
    // stops playback once the end of the selected section is reached
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only sections with an end above zero ever queue this message, so ALL's -1 is never
            // compared here. For ERROR, end is 132,000 ms, so a poll at 132,300 ms stops playback
            // and closes the activity.
            if (mVideoView.getCurrentPosition() >= section.end) {
                mVideoView.stopPlayback();
                VideoActivity.this.finish();
            } else
                mHandler.sendEmptyMessageDelayed(0, 500);
            }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        seekbar.setOnSeekBarChangeListener(this);
        // The subtitles view must be found before the caption loop is posted, because the loop
        // writes to it. If parsing throws, srt stays null and the loop is never started.
        subtitles = (TextView) findViewById(R.id.subtitles);
        InputStream stream = getResources().openRawResource(R.raw.subtitles);
        FormatSRT formatSRT = new FormatSRT();
        try {
            srt = formatSRT.parseFile("subtitles.srt", stream);
            subtitleDisplayHandler.post(subtitle);
        } catch (IOException e) {
        }
        // Callers must put a VideoSection under the "section" extra, because start and end are
        // read from it below.
        section = (VideoSection) getIntent().getSerializableExtra("section");
        mVideoView = (VideoView) findViewById(R.id.videoView);
        // This builds an android.resource URI for the raw resource video_tutorial in this app's
        // own package.
        String uriPath = "android.resource://"+getPackageName()+"/raw/video_tutorial";
        mVideoView.setVideoURI(Uri.parse(uriPath));
        mVideoView.setOnCompletionListener(this);
        mVideoView.start();
        // The offset is in milliseconds, so ALL starts 62 seconds into the file.
        mVideoView.seekTo(section.start);
        // A negative end means the video plays to the end of the file, and onCompletion then
        // closes the activity.
        if (section.end > 0)
            mHandler.sendEmptyMessageDelayed(0, 500);

        mHandler.postDelayed(updateTimeTask, 100);
    }

    /**
     * Fixed playback windows into the tutorial video, with start and end in milliseconds. ERROR
     * covers 100,000 to 132,000 ms, which is 32 seconds. An end of -1 disables the end-of-section
     * check.
     */
    public enum VideoSection{
        ALL(62 * 1000, -1),
        ERROR(100 * 1000, 132 * 1000);

        final int start;
        final int end;

        VideoSection(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    // closes the activity when the media file has finished playing
    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    protected void startMyActivity() {

    }

    // The polling loops and the section check end with the activity.
    @Override
    protected void onDestroy() {
        // Passing a null token removes every pending message and runnable on mHandler, which
        // covers both the section check and updateTimeTask.
        mHandler.removeCallbacksAndMessages(null);
        subtitleDisplayHandler.removeCallbacks(subtitle);
        super.onDestroy();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_video;
    }

    // handler for the background updating
    private Handler subtitleDisplayHandler = new Handler();

    // this will update our subtitles roughly once every 100ms
    private Runnable subtitle = new Runnable() {
        @Override
        public void run() {
            // While the video is paused, nothing changes, so the last caption stays as it was.
            if (mVideoView.isPlaying()) {
                int pos = mVideoView.getCurrentPosition();
                // The captions are scanned in the order values() returns them. The first caption
                // whose range contains pos is shown and the scan stops, and every caption already
                // over before pos hides the text. With captions at 1–3 s and 5–7 s, pos 4000 hides
                // the text, and pos 6000 hides it and then shows the second caption.
                Collection<Caption> subtitles = srt.captions.values();
                for (Caption caption : subtitles) {
                    if (pos >= caption.start.getMseconds() && pos <= caption.end.getMseconds()) {
                        onTimedText(caption);
                        break;
                    } else if (pos > caption.end.getMseconds()) {
                        onTimedText(null);
                    }
                }
            }
            // Reposting on every run keeps this loop going until onDestroy, even when nothing is
            // playing.
            subtitleDisplayHandler.postDelayed(this, 100);
        }

    };
    private TextView subtitles;
    private TimedTextObject srt;

    /**
     * A null caption hides the view and keeps its layout space. Any other caption is rendered
     * through Html.fromHtml, so HTML tags inside the caption text are interpreted.
     */
    public void onTimedText(Caption text) {
        if (text == null) {
            subtitles.setVisibility(View.INVISIBLE);
        } else {
            subtitles.setText(Html.fromHtml(text.content));
            subtitles.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The refresh is stopped during a drag so that it does not move the thumb away from the
        // user's finger.
        mHandler.removeCallbacks(updateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(updateTimeTask);
        // Progress is in the same milliseconds as the video, because updateTimeTask sets the bar's
        // max to the video duration.
        mVideoView.seekTo(seekBar.getProgress());
        mHandler.postDelayed(updateTimeTask, 100);
    }

    /*
    * Update timer on seekbar
    * */
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Updating progress bar
            seekbar.setMax(mVideoView.getDuration());
            // Setting max to the duration in ms lets progress values be passed straight to seekTo.
            seekbar.setProgress(mVideoView.getCurrentPosition());

            mHandler.postDelayed(this, 100);
        }
    };
}

/*
 * Turns a block of text into a list of sentences and speaks them with the platform TextToSpeech
 * engine, keeping the reading position as a sentence index. Static helpers wrap each command in an
 * Intent, so callers drive the service through onStartCommand; isRunning, set in onCreate and
 * cleared in onDestroy, lets most helpers drop commands when no service exists. The engine starts
 * asynchronously, so a play request made before onInit is parked in speakPending and sentenceIndex
 * and replayed there. Engine callbacks are moved to the main thread through handler, where they
 * update sentenceIndex, report the spoken offset and post NEXT after the last sentence.
 */
package com.tormetra.ebrowser.yuedu.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.tormetra.ebrowser.reader.ReadSettings;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the current page aloud through TextToSpeech, sentence by sentence. The state is posted
 * on EventBus as a Status; "readAloudStart" (length of the text) and "readAloudNumber" (offset of
 * the sentence being read) are dispatched as messages. When the text is read to its end NEXT is
 * posted, so the reader turns the page and starts the next one.
 */
public class ReadAloudService extends Service {
    /**
     * Static flag the helpers check to avoid creating the service just to pause, resume or stop
     * it.
     */
    public static boolean isRunning = false;

    private static final String ACTION_NEW = "newReadAloud";
    private static final String ACTION_PAUSE = "pause";
    private static final String ACTION_RESUME = "resume";
    private static final String ACTION_STOP = "stop";
    private static final String ACTION_SET_POSITION = "setPosition";
    private static final String ACTION_START_FROM_POSITION = "startFromPosition";
    private static final String ACTION_PLAY_FROM_POSITION = "playFromPosition";

    public enum Status {
        STOP, PLAY, PAUSE, NEXT
    }

    /**
     * Main-looper handler, so engine callbacks change state on the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextToSpeech textToSpeech;
    private boolean ttsReady;
    /**
     * True when play was called before the engine finished initialising.
     */
    private boolean speakPending;
    /**
     * Keeps onDone from posting NEXT while reading is paused.
     */
    private boolean paused;
    private String content = "";
    /**
     * Start offset in content of each sentence, taken before trimming and at the same index as in
     * sentences.
     */
    private final List<Integer> sentenceStarts = new ArrayList<>();
    private final List<String> sentences = new ArrayList<>();
    /**
     * Index of the sentence being read, or the one to read next. onStart keeps it current while
     * speech runs.
     */
    private int sentenceIndex;

    /**
     * This helper does not check isRunning, so it is one of the calls that creates the service.
     */
    public static void startReading(Activity activity, Boolean aloudButton, String content, String title, String intro, int pageIndex) {
        Intent intent = new Intent(activity, ReadAloudService.class);
        intent.setAction(ACTION_NEW);
        intent.putExtra("aloudButton", aloudButton);
        intent.putExtra("content", content);
        intent.putExtra("title", title);
        intent.putExtra("intro", intro);
        intent.putExtra("pageIndex", pageIndex);
        activity.startService(intent);
    }

    public static void pause(Context context) {
        send(context, ACTION_PAUSE, null);
    }

    public static void resume(Context context) {
        send(context, ACTION_RESUME, null);
    }

    public static void stop(Context context) {
        // startService on a service that is not running would create it only to stop it, so that
        // is skipped.
        if (isRunning) {
            send(context, ACTION_STOP, null);
        }
    }

    /**
     * Moves the reading position to the given character of the text.
     */
    public static void setPosition(Context context, int position) {
        // There is no isRunning check here, so this starts the service when it is not running.
        Intent intent = new Intent(context, ReadAloudService.class);
        intent.setAction(ACTION_SET_POSITION);
        intent.putExtra("position", position);
        context.startService(intent);
    }

    /**
     * Starts reading (also out of a pause) at the position set last.
     */
    public static void startFromPosition(Context context) {
        send(context, ACTION_START_FROM_POSITION, null);
    }

    /**
     * Goes on reading at the position set last.
     */
    public static void playFromPosition(Context context) {
        send(context, ACTION_PLAY_FROM_POSITION, null);
    }

    private static void send(Context context, String action, Bundle extras) {
        // Dropped when no service runs, so these commands never create one.
        if (context == null || !isRunning) {
            return;
        }
        Intent intent = new Intent(context, ReadAloudService.class);
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // An engine that fails to initialise ends the service, and onDestroy then posts
                // STOP.
                if (status != TextToSpeech.SUCCESS) {
                    stopSelf();
                    return;
                }
                textToSpeech.setLanguage(Locale.CHINA);
                textToSpeech.setOnUtteranceProgressListener(new ProgressListener());
                ttsReady = true;
                // Replays the play request that play parked while the engine was not ready.
                if (speakPending) {
                    speakPending = false;
                    speakFrom(sentenceIndex);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // An intent without an action does nothing.
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_NEW:
                setContent(intent.getStringExtra("content"));
                Bundle start = new Bundle();
                // The full text length is sent before any sentence offset is reported.
                start.putInt("readAloudStart", content.length());
                com.tormetra.ebrowser.message.PageController.dispatch("readAloudStart", start);
                play(0);
                break;
            case ACTION_PAUSE:
                paused = true;
                // Cleared so that an engine finishing its initialisation later does not start
                // reading during the pause.
                speakPending = false;
                if (textToSpeech != null) {
                    textToSpeech.stop();
                }
                EventBus.getDefault().post(Status.PAUSE);
                break;
            case ACTION_RESUME:
                // Resumes at the sentence that was being read, starting it again from its
                // beginning, since positions are kept per sentence.
                play(sentenceIndex);
                break;
            case ACTION_STOP:
                stopSelf();
                break;
            case ACTION_SET_POSITION:
                // Only moves the index; nothing is spoken until a start or play action follows.
                sentenceIndex = sentenceAt(intent.getIntExtra("position", 0));
                break;
            case ACTION_START_FROM_POSITION:
            case ACTION_PLAY_FROM_POSITION:
                if (textToSpeech != null) {
                    // Silences the current sentence at once, including when the new index is past
                    // the end and nothing new gets queued.
                    textToSpeech.stop();
                }
                play(sentenceIndex);
                break;
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // Clears the pause and announces PLAY even when the engine is not ready yet.
        paused = false;
        EventBus.getDefault().post(Status.PLAY);
        if (ttsReady) {
            speakFrom(index);
        } else {
            sentenceIndex = index;
            speakPending = true;
        }
    }

    /**
     * Splits the text into sentences at end punctuation and line breaks, keeping each start offset.
     */
    private void setContent(String text) {
        content = text == null ? "" : text;
        sentences.clear();
        sentenceStarts.clear();
        int start = 0;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // Example: for "Hi! Bye?\n\nEnd", '!' at 2 gives "Hi!" at 0, '?' at 7 gives "Bye?" at
            // 3, both line breaks give empty pieces that are skipped, and the last index 12 gives
            // "End" at 10.
            if (c == '\n' || c == '。' || c == '！' || c == '？' || c == '；' || c == '!' || c == '?' || c == ';' || i == content.length() - 1) {
                // Trimming drops surrounding whitespace, so a line break alone makes no sentence.
                // The recorded start stays the untrimmed one and may point at a space.
                String sentence = content.substring(start, i + 1).trim();
                if (!sentence.isEmpty()) {
                    sentences.add(sentence);
                    sentenceStarts.add(start);
                }
                start = i + 1;
            }
        }
        sentenceIndex = 0;
    }

    /**
     * Returns the last sentence whose start is at or before position; the starts are ascending.
     * With starts 0, 3, 10, position 5 gives 1. A position before the first start, or an empty
     * list, gives 0.
     */
    private int sentenceAt(int position) {
        int index = 0;
        for (int i = 0; i < sentenceStarts.size(); i++) {
            if (sentenceStarts.get(i) <= position) {
                index = i;
            }
        }
        return index;
    }

    private void speakFrom(int index) {
        sentenceIndex = index;
        // Past the end there is nothing to say, so the page counts as finished; empty text posts
        // NEXT straight away.
        if (index >= sentences.size()) {
            EventBus.getDefault().post(Status.NEXT);
            return;
        }
        // The setting is divided by 10: 10 gives the normal rate 1.0, and 15 gives 1.5.
        textToSpeech.setSpeechRate(ReadSettings.getInstance().getReadSpeed() / 10f);
        for (int i = index; i < sentences.size(); i++) {
            // The whole rest of the text is queued at once. The first sentence flushes older
            // speech, and each utterance id is the sentence index that the listener parses back.
            textToSpeech.speak(sentences.get(i), i == index ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, String.valueOf(i));
        }
    }

    private class ProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(final String utteranceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int index = Integer.parseInt(utteranceId);
                    // Keeping the spoken index here is what lets pause and resume restart at this
                    // sentence.
                    sentenceIndex = index;
                    Bundle bundle = new Bundle();
                    bundle.putInt("readAloudNumber", sentenceStarts.get(index));
                    com.tormetra.ebrowser.message.PageController.dispatch("readAloudNumber", bundle);
                }
            });
        }

        @Override
        public void onDone(final String utteranceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int index = Integer.parseInt(utteranceId);
                    // Only the last sentence finishing, and not during a pause, ends the page. The
                    // index is set past the end so that a later resume posts NEXT again rather
                    // than rereading.
                    if (!paused && index == sentences.size() - 1) {
                        sentenceIndex = sentences.size();
                        EventBus.getDefault().post(Status.NEXT);
                    }
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any engine error ends the service.
                    stopSelf();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first, so helpers stop sending commands to a service that is shutting down.
        isRunning = false;
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        // Tells listeners that reading has ended, whatever caused the service to stop.
        EventBus.getDefault().post(Status.STOP);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns null.
        return null;
    }
}

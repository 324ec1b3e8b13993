/*
 * Implements SpeechEngine by posting sanitized text as a JSON body to a remote speech service
 * through OkHttp, decoding a base64 audio field from the reply and playing it through one
 * MediaPlayer that reads the in-memory audioData array. speak() checks the reward time, usage and
 * network, then startSpeaking() hands the work to a thread pool: speakFallback when the engine was
 * built with a data list, runPlayback otherwise, which reads text from the ValueStore host and
 * prefetches up to two following pieces into chunks. A failed request can switch currentVoice to
 * another entry of the static voice lists and retry once through runWhenReady after a network is
 * seen. stop() records usage, trims the cache directory and writes downloaded pieces there, where
 * readCachedAudio can read each one back once.
 */
package speech;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;
import android.util.JsonReader;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import my.download.AdBannerController;
import my.download.AppUtils;
import my.dorvitra.BrowserUtils;
import my.download.ArchiveLoader;
import my.download.CharSets;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.NativeStrings;
import my.download.StringIds;
import my.download.TtsSettingsController;
import my.download.ValueStore;

import okio.BufferedSink;

public class CachingTtsEngine implements SpeechEngine
{

    /**
     * Prefetch slots: index 0 holds the piece expected to play next and index 1 the one after it;
     * runPlayback moves slot 1 into slot 0 each time a prefetched piece is played.
     */
    private final AudioChunk[] chunks = new AudioChunk[2];
    /**
     * Rebuilt together with httpClient by resetHttpClient, because the builder carries
     * currentVoice.name as a header and must change whenever currentVoice does.
     */
    private Request.Builder requestBuilder;
    /**
     * Also serves as the monitor while a body field is set and its call executes, since the shared
     * RequestBody objects read those fields only at send time.
     */
    private OkHttpClient httpClient;
    /**
     * Set by speak() and cleared by stop() or runWhenReady; isSpeaking also reports true while
     * status is 1.
     */
    private boolean speaking;
    /**
     * Set by stop() and by the Wi-Fi-only and no-network aborts; runWhenReady does nothing while
     * it is set, and resetHttpClient clears it.
     */
    private boolean stopped;
    /**
     * submitTask swaps in a new five-thread pool when this one rejects a task, as it does after
     * shutdown().
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    private Locale locale;
    private ConnectivityManager connectivityManager;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Progress of the main request: minus the HTTP code or -1 on failure, 0 when started, 1 once a
     * reply is read, 2 once audio is ready, 3 while runWhenReady handles a retry.
     */
    private int status;
    private String gender;
    /**
     * Bit 31 selects the male voice set; the lowest set bit from 9 to 22 selects the voice index,
     * as decoded in setLanguage and describeVoice.
     */
    private int voiceFlags;
    /**
     * Built by setLanguage as langCode, a dash and one entry of the NativeStrings list; it is also
     * part of every cache file name.
     */
    private String voiceCode;
    private String langCode;
    private String voiceLabel;
    /**
     * Bit 14 allows requests only on Wi-Fi, bit 22 enables the 900000-character cap, bit 23
     * enables the quota toast, bit 25 turns off the voiceSpecs list, and bits 28 to 31 set the
     * loudness boost.
     */
    private int options;
    /**
     * Bytes MediaPlayer reads through mediaSource; requestAudio and runPlayback replace it before
     * each prepareMedia call.
     */
    byte[] audioData;
    /**
     * Length of the last successful request body; that length is what the usage counters add.
     */
    public int lastCharCount;
    /**
     * Milliseconds runPlayback waits before playing a prefetched piece; setSpeechRate derives it
     * from the rate.
     */
    public int pollDelay;
    /**
     * Type 0 comes from standardVoices, 1 from premiumVoices and 2 from voiceSpecs; a type-2 voice
     * counts its own usage, type 0 adds to usedChars and type 1 to neither.
     */
    private VoiceOption currentVoice;
    /**
     * First line of the voice-list reply times 1000; once usedChars passes it, runPlayback
     * switches type-0 voices after a good prefetch.
     */
    private int timeLimit;
    /**
     * 0 means no connected network, 1 a connected Wi-Fi network, 2 any other connected network, as
     * set by updateNetworkState.
     */
    private int networkType;
    /**
     * Supplies text pieces and their keys; stays null when the constructor gets a data list.
     */
    private ValueStore host;
    private int usedChars;
    /**
     * True when the constructor got a data list; speak then skips the reward check and
     * startSpeaking uses speakFallback.
     */
    private boolean fromPreset;
    /**
     * The piece most recently moved into audioData; stop() writes it to the cache along with both
     * prefetch slots.
     */
    private AudioChunk lastChunk;
    /**
     * Sanitized text of the current speak() call, sent by requestAudio.
     */
    private String text;
    /**
     * Start of the next month in milliseconds; the first type-2 success after it zeroes that
     * voice's usage and moves this forward.
     */
    private long quotaStart;
    private String utteranceId;
    /**
     * When set, each error notice runs it instead of calling stop(), and runWhenReady shows the
     * no-internet dialog instead of stopping quietly.
     */
    private Runnable doneCallback;
    private UtteranceProgressListener progressListener;
    /**
     * firstBody feeds the main request and secondBody the prefetches, so a prefetch cannot replace
     * the body of the main request while it is pending.
     */
    private String firstBody = "";
    private String secondBody = "";
    /**
     * One player is reused for every piece; prepareMedia resets it before each new source.
     */
    private final MediaPlayer player = new MediaPlayer();
    private final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private LoudnessEnhancer loudness;
    private float speechRate = 1f;
    /**
     * Both bodies are shared by every request and read their field only when OkHttp writes the
     * request, so the field must be set under the httpClient lock before the call executes.
     */
    final RequestBody firstRequestBody = new RequestBody() {

        @Override
        public MediaType contentType()
        {
            return jsonMediaType;
        }

        @Override
        public void writeTo(BufferedSink bufferedSink) throws java.io.IOException
        {
            bufferedSink.write(firstBody.getBytes(StandardCharsets.UTF_8));
        }
    };
    final RequestBody secondRequestBody = new RequestBody() {

        @Override
        public MediaType contentType()
        {
            return jsonMediaType;
        }

        @Override
        public void writeTo(BufferedSink bufferedSink) throws java.io.IOException
        {
            bufferedSink.write(secondBody.getBytes(StandardCharsets.UTF_8));
        }
    };
    /**
     * Reused by every sanitize call; the result is copied out by toString before the buffer is
     * cleared again.
     */
    private final StringBuilder sanitizeBuffer = new StringBuilder();
    Activity activity;
    /**
     * Entries of the form "name,usage[,yyyyMM]" from the constructor's data or from the second
     * line of MainActivity.sharedPath.
     */
    private ArrayList voiceSpecs;
    /**
     * Shared by all instances: loadVoices refills both lists, and advanceVoice picks from them.
     */
    private static ArrayList premiumVoices = new ArrayList();
    private static ArrayList standardVoices = new ArrayList();
    /**
     * Time of the last successful voice-list load; runPlayback reloads after a day for non-type-2
     * voices.
     */
    private static long lastRefresh;

    public int getCharCount()
    {
        return lastCharCount;
    }

    /**
     * One piece of text and its audio. The four key ints come from host.getData(): the first two
     * identify a prefetched piece, all four go into its cache file name, and the last two are
     * passed to host.getString2 to read the piece after it.
     */
    public static class AudioChunk
    {
        int[] key;
        String text;
        byte[] data;
        int status;//negative: error, 0: pending, 1: response received, 2: ready

        public AudioChunk(int[] key, String text)
        {
            this.key = key;
            this.text = text;
        }
    }

    /**
     * Equality and hash use only the name, so contains and indexOf on the voice lists ignore type
     * and usage, and a duplicate name is added once.
     */
    class VoiceOption
    {
        int type;
        String name;
        int usage;

        VoiceOption(int type, String name)
        {
            this.type = type;
            this.name = name;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VoiceOption that = (VoiceOption) o;
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(name);
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Fills chunk from the cache or from the network. It always leaves chunk.status at 2 on
     * success, or at a negative value on a failed request or an exception.
     */
    private void fetchChunk(AudioChunk chunk)
    {
        try
        {
            // A cache hit is used up, because readCachedAudio deletes the file after reading it.
            byte[] cachedData = readCachedAudio(host.getBookKey(), chunk.key, activity, speechRate, voiceCode);
            if (cachedData != null)
            {
                chunk.data = cachedData;
                chunk.status = 2;
                return;
            }
            // The NativeStrings format takes the text, language code, voice code, gender and rate
            // in that order.
            String body2 = String.format(NativeStrings.resolveAltR(), chunk.text, langCode, voiceCode, gender, speechRate);
            Response response;
            synchronized(httpClient)
            {
                secondBody = body2;
                // Each request carries a fresh random id: a UUID with its dashes removed, 32 hex
                // characters.
                Request request2 = requestBuilder.post(secondRequestBody).addHeader(NativeStrings.resolveAltZ(), UUID.randomUUID().toString().replace("-", "")).build();
                response = httpClient.newCall(request2).execute();
            }
            chunk.data = null;
            // Any 2xx reply counts as success; any other code is stored negated, so 429 becomes
            // -429.
            if (response.code() / 100 == 2)
            {
                // Usage grows by the length of the whole JSON body, not of the text alone.
                lastCharCount = body2.length();
                if (currentVoice.type == 2)
                {
                    if (System.currentTimeMillis() > quotaStart)
                    {
                        quotaStart = AppUtils.getNextMonthMillis();
                        currentVoice.usage = 0;
                    }
                    currentVoice.usage += lastCharCount;
                }
                else if (currentVoice.type == 0) usedChars += lastCharCount;
                String obj = response.body().string();


                // Status 1 marks a received reply; runPlayback keeps waiting while a chunk sits at
                // 0 or 1.
                chunk.status = 1;
                StringReader reader = new StringReader(obj);
                JsonReader jsonReader = new JsonReader(reader);
                // Only the first field of the reply object is read: its name is skipped and its
                // string value is decoded as base64 audio; an empty reply or object sets -1.
                if (jsonReader.hasNext())
                {
                    jsonReader.beginObject();
                    if (jsonReader.hasNext())
                    {
                        jsonReader.nextName();
                        String b64 = jsonReader.nextString();
                        jsonReader.endObject();
                        chunk.data = Base64.decode(b64, Base64.NO_WRAP);
                        chunk.status = 2;
                        response.close();
                        return;
                    }
                    chunk.status = -1;
                }
                else chunk.status = -1;
            }
            else chunk.status = -response.code();
            response.close();
        }
        catch(Exception e)
        {
            // Any exception, including a timeout or a malformed reply, leaves the chunk at -1 so
            // callers can retry.
            chunk.status = -1;
        }
    }

    private void showError(Exception exc)
    {
        // Bit 26 of MainActivity.optionFlags turns these reports off. Either button sets it and saves it
        // unless isDoNotShowAgain() returns true.
        if ((MainActivity.optionFlags & (1 << 26)) != 0) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The report holds the engine name and the full stack trace; it is mailed only
                // when the user presses the positive button.
                final String errorText = "tts error:" + getDefaultEngine() + "\n\n" + AppUtils.stackTraceToString(exc);
                MessageDialog msgDialog = new MessageDialog(activity,
                        activity.getString(StringIds.tts) + " " + activity.getString(StringIds.err),
                        activity.getString(StringIds.ttserror), activity.getString(StringIds.senderror), false, true, true, null, false)
                {

                    @Override
                    public void onNegative()
                    {
                        if (!isDoNotShowAgain())
                        {
                            MainActivity.optionFlags |= (1 << 26);
                            MainActivity.saveSettings(activity);
                        }
                    }

                    @Override
                    public void onPositive()
                    {
                        if (!isDoNotShowAgain())
                        {
                            MainActivity.optionFlags |= (1 << 26);
                            MainActivity.saveSettings(activity);
                        }
                        AppUtils.sendErrorMail(activity, errorText);
                    }
                };
                msgDialog.showDialog();
            }
        });
    }

    /**
     * A rejected submit, such as after shutdown() ended the pool, shuts that pool down, makes a
     * new five-thread pool and submits again once.
     */
    private void submitTask(Runnable task)
    {
        try
        {
            executor.submit(task);
        }
        catch(RejectedExecutionException e)
        {
            executor.shutdown();
            executor = Executors.newFixedThreadPool(5);
            executor.submit(task);
        }
    }

    private void startSpeaking()
    {
        try
        {
            // The network and Wi-Fi-only checks run here only while no client exists; after that
            // runWhenReady repeats them on each retry.
            if (httpClient == null)
            {
                updateNetworkState();
                // With bit 14 set, anything but Wi-Fi stops the engine and shows a toast without
                // sending a request.
                if (networkType != 1 && (options & (1 << 14)) != 0)
                {
                    stopped = true;
                    activity.runOnUiThread(() -> notifyWifiOnly());
                    return;
                }
                // A null name means no voice has been chosen yet; speakFallback and runPlayback
                // then load the lists and build the client themselves.
                if (currentVoice.name != null) resetHttpClient();
            }
        }
        catch(Exception e)
        {
            status = -1;
            showError(e);
            return;
        }
        // An engine built from a data list speaks the whole text in one request with no host and
        // no prefetching.
        if (fromPreset)
        {
            submitTask(this::speakFallback);
            return;
        }
        submitTask(this::runPlayback);
    }

    /**
     * Only the second line is read; its tab-separated fields are returned unchanged except that
     * "-" fields are skipped, so "x\na,1\t-\tb,2" gives the two entries "a,1" and "b,2".
     */
    public static ArrayList parseVoiceList(String data)
    {
        ArrayList ret = new ArrayList();
        if (data != null)
        {
            String[] lines = data.split("\n");
            if (lines.length > 1)
            {
                String[] values = lines[1].split("\t");
                for (String value : values)
                {
                    if (value.equals("-")) continue;
                    ret.add(value);
                }
            }
        }
        return ret;
    }

    private void updateNetworkState()
    {
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        int type = 0;
        if (active != null && active.isConnected())
        {
            // A connected Wi-Fi network gives 1; any other active connected network gives 2.
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) type = 1;
            else type = 2;
        }
        networkType = type;
    }

    // returns null when the text holds nothing but symbols and separators
    private String sanitize(CharSequence source)
    {
        StringBuilder buf = sanitizeBuffer;
        buf.setLength(0);
        int count = 0;
        for(int n = 0; n < source.length(); ++n)
        {
            char ch = source.charAt(n);
            // A character counts as a skip character when it is below '0', another ASCII character
            // that is not a letter or digit, in one of the CharSets sets, or a separator; "...!"
            // counts 4 of 4 and returns null, while "a." counts 1 of 2 and is kept.
            if (ch < '0' || ch > '9' && ch < 'A' || ch > 'Z' && ch < 'a' || ch > 'z' && ch < 0x80 ||
                CharSets.fullWidthPunctuation.contains(ch) || CharSets.skipCharsPrimary.contains(ch) ||
                CharSets.skipCharsSecondary.contains(ch) || BrowserUtils.isSeparatorChar(ch))
            {
                ++count;
            }
            // The text is formatted into a JSON string, so a double quote, a backslash or a control
            // character is turned into a space to keep it from breaking that string.
            if (ch == '\"' || ch == '\\' || ch < ' ') ch = ' ';
            buf.append(ch);
        }
        // An empty source also returns null, since a count of 0 equals a length of 0.
        if (count == source.length()) return null;
        return buf.toString();
    }

    /**
     * Looks up name among the "name,usage[,yyyyMM]" entries on the second line of MainActivity.sharedPath
     * and returns the usage field, or 0 when the name is not found.
     */
    public static int findVoiceLevel(String name)
    {
        if (MainActivity.sharedPath != null)
        {
            String[] lines = MainActivity.sharedPath.split("\n");
            if (lines.length > 1)
            {
                String[] values = lines[1].split("\t");
                for (String value : values)
                {
                    String[] nameUsage = value.split(",");
                    if (nameUsage[0].equals(name)) return AppUtils.parseIntOr(nameUsage[1], 0);
                }
            }
        }
        return 0;
    }

    /**
     * Bit 31 picks the male string; the lowest set bit from 9 to 22 fills {0} with 6 to 19 in
     * order and no such bit gives 5, so flags with only bit 11 set produce 8, the same label
     * setLanguage builds.
     */
    public static String describeVoice(Context context, int flags)
    {
        return context.getString((flags & (1 << 31)) != 0 ? StringIds.manvoice : StringIds.womanvoice).replace("{0}",
            "" + ((flags & (1 << 9)) != 0 ? 6 : (flags & (1 << 10)) != 0 ? 7 : (flags & (1 << 11)) != 0 ? 8 :
                (flags & (1 << 12)) != 0 ? 9 : (flags & (1 << 13)) != 0 ? 10 : (flags & (1 << 14)) != 0 ? 11 :
                    (flags & (1 << 15)) != 0 ? 12 : (flags & (1 << 16)) != 0 ? 13 : (flags & (1 << 17)) != 0 ? 14 :
                        (flags & (1 << 18)) != 0 ? 15 : (flags & (1 << 19)) != 0 ? 16 : (flags & (1 << 20)) != 0 ? 17 :
                            (flags & (1 << 21)) != 0 ? 18 : (flags & (1 << 22)) != 0 ? 19 : 5));
    }

    private void resetHttpClient()
    {
        stopped = false;
        // Requests have a 3 s connect timeout and a 20 s read timeout; this also clears stopped so
        // a retry can proceed.
        httpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
        requestBuilder = new Request.Builder().addHeader("Content-Type", "application/json; charset=utf-8").addHeader(NativeStrings.resolveAltP(), currentVoice.name).url(NativeStrings.resolveAltO());
    }

    public CachingTtsEngine(int voiceFlags, int options, Activity activity, String data)
    {
        this.voiceFlags = voiceFlags;
        this.options = options;
        this.activity = activity;
        // With a data list, host stays null; speakFallback calls requestAudio without a key, so
        // the cache, which needs host, is not touched.
        if (data != null)
        {
            voiceSpecs = parseVoiceList(data);
            fromPreset = true;
        }
        else
        {
            // Without a data list the activity must itself implement ValueStore, or this cast
            // throws ClassCastException.
            host = (ValueStore) activity;
            // Bit 25 leaves voiceSpecs empty, so chooseVoice and speak never pick a type-2 voice.
            voiceSpecs = (options & (1 << 25)) == 0 ? parseVoiceList(MainActivity.sharedPath) : new ArrayList();
        }
        quotaStart = AppUtils.getNextMonthMillis();
    }

    private int chooseVoice()
    {
        long lastAd = AdBannerController.getRewardTimestamp(activity);
        // A voiceSpecs entry is picked only when bit 25 is clear, the list is not empty and no
        // reward was seen in the last 1200999 ms; the index is the uptime modulo the list size.
        if ((options & (1 << 25)) == 0 && voiceSpecs.size() > 0 && (lastAd <= 0 || System.currentTimeMillis() - lastAd > 1200999L))
        {
            int idx = (int)(SystemClock.uptimeMillis() % voiceSpecs.size());
            String[] nameUsage = ((String) voiceSpecs.get(idx)).split(",");
            currentVoice = new VoiceOption(2, nameUsage[0]);
            String month = new SimpleDateFormat("yyyyMM").format(new Date(System.currentTimeMillis()));
            // A stored usage applies only when the entry's month matches the current yyyyMM or the
            // entry has no month; an entry from an older month starts at 0.
            if (nameUsage.length > 2 && !month.equals(nameUsage[2])) currentVoice.usage = 0;
            else currentVoice.usage = AppUtils.parseIntOr(nameUsage[1], 0);
            activity.runOnUiThread(this::showKeySetupToast);
        }
        else
        {
            // The nameless type-0 placeholder makes speakFallback or runPlayback load the voice
            // lists before the first request.
            currentVoice = new VoiceOption(0, null);
            activity.runOnUiThread(() -> showTimeRemaining(lastAd));
        }
        // The result is the value setLanguage returns, and it is 0 on both branches.
        return 0;
    }

    private VoiceOption loadVoices()
    {
        // The standard list is seeded with one default name first, so it never ends up empty and
        // the final modulo never divides by zero, even when the request fails.
        standardVoices.clear();
        standardVoices.add(new VoiceOption(0, NativeStrings.resolveC(activity)));
        premiumVoices.clear();
        try
        {
            // This lookup uses a shorter 5 s read timeout than speech requests.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
            Request req = new Request.Builder().url(new URL(NativeStrings.resolveJ(activity))).build();
            Response response = client.newCall(req).execute();
            boolean first = true;
            if (response.code() / 100 == 2)
            {
                LineNumberReader reader = new LineNumberReader(new StringReader(response.body().string()));
                response.close();
                String line;
                while((line = reader.readLine()) != null)
                {
                    // the first line holds the character limit in thousands
                    if (first)
                    {
                        timeLimit = AppUtils.parseIntOr(line, 0) * 1000;
                        first = false;
                        continue;
                    }
                    // Each later line is "type,name": type 0 goes to standardVoices and any other
                    // number to premiumVoices, so "1,abc" adds a premium voice named abc; lines
                    // without a comma are skipped.
                    String[] values = line.split(",");
                    if (values.length > 1)
                    {
                        int type = AppUtils.parseIntOr(values[0], 0);
                        if (type == 0)
                        {
                            VoiceOption vo = new VoiceOption(0, values[1]);
                            if (!standardVoices.contains(vo)) standardVoices.add(vo);
                        }
                        else
                        {
                            VoiceOption vo = new VoiceOption(1, values[1]);
                            if (!premiumVoices.contains(vo)) premiumVoices.add(vo);
                        }
                    }
                }
                // Only a 2xx reply updates lastRefresh, so after a failure the next runPlayback
                // tries to load again if a day has passed.
                lastRefresh = System.currentTimeMillis();
            }
            else response.close();
        }
        catch(Exception e) { }
        // Picks a standard entry by uptime modulo size; premium voices come into use only through
        // advanceVoice.
        int idx = (int)((SystemClock.uptimeMillis() % standardVoices.size()));
        return (VoiceOption) standardVoices.get(idx);
    }

    private void showKeySetupToast()
    {
        Toast.makeText(activity, activity.getString(StringIds.usekeysetup), Toast.LENGTH_SHORT).show();
    }

    private void showTimeRemaining(long lastAd)
    {
        Toast.makeText(activity, activity.getString(StringIds.pointstarts) + ": " + TtsSettingsController.formatRemaining(activity, lastAd, 1200999L), Toast.LENGTH_SHORT).show();
    }

    /**
     * Like the other notices, it runs doneCallback when one is set and otherwise stops the engine
     * itself.
     */
    private void abortWifiOnly()
    {
        if (doneCallback != null) doneCallback.run();
        else stop();
        Toast.makeText(activity, activity.getString(StringIds.tts) + ":" + activity.getString(StringIds.onlywifi), Toast.LENGTH_SHORT).show();
    }

    private void abortNoInternet()
    {
        // runWhenReady calls this only after checking that doneCallback is set.
        doneCallback.run();
        // The dialog is skipped when the activity is finishing or destroyed.
        if (!activity.isFinishing() && !activity.isDestroyed())
        {
            MessageDialog msgDialog = new MessageDialog(activity, activity.getString(StringIds.tts), activity.getString(StringIds.nointernet), false, false);
            msgDialog.showDialog();
        }
    }

    private void notifySpeedLimitNoKey()
    {
        // The toast states the 1.5 cap that setSpeechRate applies to voices below type 2.
        Toast.makeText(activity, activity.getString(StringIds.speedlimit).replace("{0}", activity.getString(StringIds.nokey)).replace("{1}","1.5"), Toast.LENGTH_SHORT).show();
    }

    private void notifySpeedLimit()
    {
        Toast.makeText(activity, activity.getString(StringIds.speedlimit).replace("{0}", voiceLabel).replace("{1}","2.0"), Toast.LENGTH_SHORT).show();
    }

    private void notifyPointEnd(long lastAd)
    {
        if (doneCallback != null) doneCallback.run();
        else stop();
        // The dialog appears only when a reward was seen before; when none was, playback just
        // stops.
        if (lastAd > 0)
        {
            PointsEndDialog dialog = new PointsEndDialog(this, activity, activity.getString(StringIds.tts),
                AppUtils.toStyledText(activity.getString(StringIds.over90) + "\n\n- " + activity.getString(StringIds.cause) + ": " + activity.getString(StringIds.pointends)));
            dialog.showDialog();
        }
    }

    private void notifyOver90()
    {
        if (doneCallback != null) doneCallback.run();
        else stop();
        // Shown instead of the SendLimitDialog when the engine was built from a data list.
        MessageDialog md = new MessageDialog(activity, activity.getString(StringIds.tts), activity.getString(StringIds.over90_2), false, false);
        md.showDialog();
    }

    private void notifyTtsEnd()
    {
        if (doneCallback != null) doneCallback.run();
        else stop();
        SendLimitDialog dialog = new SendLimitDialog(this, activity, activity.getString(StringIds.tts),
            AppUtils.toStyledText(activity.getString(StringIds.over90) + "\n\n- " + activity.getString(StringIds.cause) + ": " + activity.getString(StringIds.ttsend1)));
        dialog.showDialog();
    }

    private void notifyNoInternet()
    {
        if (doneCallback != null) doneCallback.run();
        else stop();
        if (!activity.isFinishing() && !activity.isDestroyed())
        {
            MessageDialog msgDialog = new MessageDialog(activity, activity.getString(StringIds.tts), activity.getString(StringIds.nointernet), false, false);
            msgDialog.showDialog();
        }
    }

    private void notifyWifiOnly()
    {
        if (doneCallback != null) doneCallback.run();
        else stop();
        Toast.makeText(activity, activity.getString(StringIds.tts) + ":" + activity.getString(StringIds.onlywifi), Toast.LENGTH_SHORT).show();
    }

    private void notifyError()
    {
        if (doneCallback != null) doneCallback.run();
        else stop();
        Toast.makeText(activity, activity.getString(StringIds.err) + ":" + status, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the whole text through requestAudio without a cache key; a failure shows its status and
     * is not retried.
     */
    private void speakFallback()
    {
        if (currentVoice.name == null)
        {
            currentVoice = loadVoices();
            resetHttpClient();
        }
        status = 0;
        requestAudio(null);
        if (status < 0) activity.runOnUiThread(() -> notifyError());
    }

    /**
     * Retry tasks handed to runWhenReady; each refetches a single slot after the new client is
     * built.
     */
    private void fetchNextChunk()
    {
        fetchChunk(chunks[1]);
    }

    private void notifyChunkError()
    {
        if (doneCallback != null) doneCallback.run();
        else stop();
        Toast.makeText(activity, activity.getString(StringIds.err) + ":" + chunks[0].status, Toast.LENGTH_SHORT).show();
    }

    private void notifyStopError()
    {
        if (doneCallback != null) doneCallback.run();
        else stop();
        Toast.makeText(activity, activity.getString(StringIds.err) + ":" + status, Toast.LENGTH_SHORT).show();
    }

    private void fetchFirstChunk()
    {
        fetchChunk(chunks[0]);
    }

    private void fetchSecondChunk()
    {
        fetchChunk(chunks[1]);
    }

    /**
     * Retry of runPlayback's main request after a voice switch; a second failure is final, and the
     * same prefetch of both slots follows on success.
     */
    private void speakWithFallback(int[] dataKey)
    {
        requestAudio(dataKey);
        if (status < 0)
        {
            if (progressListener != null) progressListener.onStop(utteranceId, false);
            activity.runOnUiThread(() -> notifyStopError());
            return;
        }
        if (chunks[0] != null)
        {
            fetchChunk(chunks[0]);
            if (chunks[0].status < 0)
            {
                // Only type-0 voices rotate on a failed prefetch; other types retry with the same
                // voice.
                if (currentVoice.type == 0 && advanceVoice()) resetHttpClient();
                runWhenReady(false, () -> fetchFirstChunk());
            }
        }
        if (chunks[1] != null)
        {
            fetchChunk(chunks[1]);
            if (chunks[1].status < 0)
            {
                if (currentVoice.type == 0 && advanceVoice()) resetHttpClient();
                runWhenReady(false, () -> fetchSecondChunk());
            }
        }
    }

    private void notifyGenericError()
    {
        if (doneCallback != null) doneCallback.run();
        else stop();
        Toast.makeText(activity, activity.getString(StringIds.err) + ":" + status, Toast.LENGTH_SHORT).show();
    }

    private void refetchFirstChunk()
    {
        fetchChunk(chunks[0]);
    }

    private void refetchSecondChunk()
    {
        fetchChunk(chunks[1]);
    }

    private void runPlayback()
    {
        // The voice lists are reloaded when no voice is named yet, or when a non-type-2 voice is
        // in use and more than a day (86400000 ms) has passed since the last successful load.
        if (currentVoice.name == null || (currentVoice.type < 2 && System.currentTimeMillis() - lastRefresh > 86400000L))
        {
            currentVoice = loadVoices();
            resetHttpClient();
        }

        // dataKey is kept so setData can restore the host after the lookahead getData and
        // getString2 calls below.
        int[] dataKey = host.getData();
        // The fast path applies only when slot 0 has downloaded data and its first two key ints
        // match the current key; otherwise the current piece is requested directly and both slots
        // are rebuilt.
        if (!(chunks[0] != null && chunks[0].key[0] == dataKey[0] && chunks[0].key[1] == dataKey[1] && chunks[0].data != null))
        {
            String nextText = host.getString2(dataKey[2], dataKey[3]);
            // Up to 100 pieces that sanitize to null are skipped while looking for speakable text;
            // a null from getString2 ends the search with nothing found.
            for(int idx = 0; idx < 100 && nextText != null; ++idx)
            {
                nextText = sanitize(nextText);
                if (nextText != null) break;
                int[] nextKey = host.getData();
                nextText = host.getString2(nextKey[2], nextKey[3]);
            }
            if (nextText != null)
            {
                int[] firstKey = host.getData();
                chunks[0] = new AudioChunk(firstKey, nextText);
                nextText = host.getString2(firstKey[2], firstKey[3]);
                for(int idx = 0; idx < 100 && nextText != null; ++idx)
                {
                    nextText = sanitize(nextText);
                    if (nextText != null) break;
                    int[] nextKey = host.getData();
                    nextText = host.getString2(nextKey[2], nextKey[3]);
                }
                if (nextText != null) chunks[1] = new AudioChunk(host.getData(), nextText);
            }
            host.setData(dataKey);
            status = 0;
            // The current text is requested first and starts playing through prepareMedia; the two
            // prefetches run only after it returns.
            requestAudio(dataKey);
            // On failure a type-0 voice that can advance gets one retry through runWhenReady; any
            // other voice, or no next voice, ends playback with the error toast.
            if (!fromPreset && status < 0)
            {
                if (currentVoice.type != 0 || !advanceVoice())
                {
                    if (progressListener != null) progressListener.onStop(utteranceId, false);
                    activity.runOnUiThread(() -> notifyGenericError());
                    return;
                }
                resetHttpClient();
                runWhenReady(false, () -> speakWithFallback(dataKey));
                return;
            }
            if (chunks[0] != null)
            {
                fetchChunk(chunks[0]);
                if (chunks[0].status < 0)
                {
                    if (currentVoice.type == 0 && advanceVoice()) resetHttpClient();
                    runWhenReady(false, () -> refetchFirstChunk());
                }
            }
            if (chunks[1] != null)
            {
                fetchChunk(chunks[1]);
                if (chunks[1].status < 0)
                {
                    if (currentVoice.type == 0 && advanceVoice()) resetHttpClient();
                    runWhenReady(false, () -> refetchSecondChunk());
                }
            }
            return;
        }
        // the prefetched chunk matches: wait up to 10 seconds for its download
        for(int idx = 0; idx < 1000 && (chunks[0].status == 0 || chunks[0].status == 1); ++idx) AppUtils.sleepQuietly(10);
        // Status 2 moves the prefetched audio into audioData, records it as lastChunk and shifts
        // slot 1 into slot 0.
        if (chunks[0].status == 2)
        {
            status = 2;
            audioData = chunks[0].data;
            lastChunk = chunks[0];
            chunks[0] = chunks[1];
            chunks[1] = null;
        }
        else
        {
            // A chunk still at 0 or 1 after the wait returns without playing or notifying.
            if (chunks[0].status < 0)
            {
                activity.runOnUiThread(() -> notifyChunkError());
            }
            return;
        }
        if (chunks[0] != null)
        {
            // Looks ahead from the new slot 0 to fill slot 1, then restores the host position.
            String nextText = host.getString2(chunks[0].key[2], chunks[0].key[3]);
            for(int idx = 0; idx < 100 && nextText != null; ++idx)
            {
                nextText = sanitize(nextText);
                if (nextText != null) break;
                int[] nextKey = host.getData();
                nextText = host.getString2(nextKey[2], nextKey[3]);
            }
            if (nextText != null) chunks[1] = new AudioChunk(host.getData(), nextText);
            host.setData(dataKey);
        }
        // Reports the first and third key ints of the piece about to play to the host.
        host.setPair(lastChunk.key[0], lastChunk.key[2]);
        // Waits pollDelay ms before playing the prefetched audio.
        AppUtils.sleepQuietly(pollDelay);
        prepareMedia();
        // With no following piece there is nothing to prefetch.
        if (chunks[1] == null) return;
        fetchChunk(chunks[1]);
        if (chunks[1].status < 0)
        {
            if (currentVoice.type == 0 && advanceVoice()) resetHttpClient();
            runWhenReady(false, () -> fetchNextChunk());
            return;
        }
        // After a good prefetch, a type-0 voice rotates once usedChars passes a non-zero
        // timeLimit.
        if (currentVoice.type == 0 && timeLimit > 0 && usedChars > timeLimit && advanceVoice()) resetHttpClient();
    }

    private void waitAndStop()
    {
        // Gives the notice 3 s, then polls up to 50 times every 100 ms for status 2 and stops
        // either way, so this takes at most about 8 s.
        AppUtils.sleepQuietly(3000);
        for(int idx = 0; idx < 50; ++idx)
        {
            if (status == 2) break;
            AppUtils.sleepQuietly(100);
        }
        stop();
    }

    static byte[] readCachedAudio(String title, int[] textRange, Context context, float currentRate, String currentVoice)
    {
        File cacheDir = new File(context.getCacheDir(), ".mp3");
        // The name hashes the title, the four key ints, the rate times 10 truncated, and the
        // voice, joined by tabs; rates 1.25 and 1.29 both give 12 and so share a file.
        String fileName = ArchiveLoader.hashName(title + "\t" + textRange[0] + "\t" + textRange[1] + "\t" + textRange[2] + "\t" + textRange[3] + "\t" +
                (int)(currentRate * 10) + "\t" + currentVoice);
        File mp3File = new File(cacheDir, fileName);
        if (mp3File.exists())
        {
            try
            {
                FileInputStream reader = new FileInputStream(mp3File);
                // For a local file stream, available() gives the bytes left, here the whole file;
                // the loop stops at end of file or once the array is full.
                int fileSize = reader.available();
                byte[] audioData = new byte[fileSize];
                int progress = 0;
                while(true)
                {
                    int delta = reader.read(audioData, progress, fileSize - progress);
                    if (delta <= 0) break;
                    progress += delta;
                }
                reader.close();
                // The file is deleted once read, so each cached piece serves a single read; stop()
                // writes pieces again.
                mp3File.delete();
                return audioData;
            }
            catch(Exception e)
            {
                mp3File.delete();
            }
        }
        return null;
    }

    private boolean advanceVoice()
    {
        VoiceOption candidate;
        // With any premium voices, one is picked by uptime modulo size, which may be the current
        // voice again.
        if (premiumVoices.size() > 0)
        {
            int position = (int)(SystemClock.uptimeMillis() % premiumVoices.size());
            candidate = (VoiceOption) premiumVoices.get(position);
        }
        else
        {
            // Fails when there is at most one standard voice or the current voice is not in the
            // list; otherwise it takes the next entry and wraps, so [a, b, c] with c gives a.
            if (standardVoices.size() <= 1) return false;
            int position = standardVoices.indexOf(currentVoice);
            if (position < 0) return false;
            candidate = (VoiceOption) standardVoices.get((position + 1) % standardVoices.size());
        }
        currentVoice = candidate;
        return true;
    }

    /**
     * Synchronized because pool threads reach it from more than one path; reset is needed because
     * setDataSource throws IllegalStateException unless the player is idle, and prepareAsync
     * returns at once, with playback started in onPrepared.
     */
    private synchronized void prepareMedia()
    {
        player.reset();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setDataSource(mediaSource);
        player.prepareAsync();
    }

    final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {

        // Second attempt at setting the gain; a further IllegalStateException is ignored.
        private void applyGain(float factor)
        {
            try
            {
                int gain = (int)Math.round(8000 * Math.log10(factor));
                loudness.setTargetGain(gain);
                loudness.setEnabled(true);
            }
            catch(IllegalStateException e) {}
        }

        @Override
        public void onPrepared(MediaPlayer mp)
        {
            if (loudness == null)
            {
                // The top four option bits add 10% each: a value of 5 gives factor 1.5 and a gain
                // of round(8000 × log10 1.5) = 1409 millibels, while 0 gives factor 1.0 and gain
                // 0.
                float factor = (float)((((options >> 28) & 0xf) * 10 + 100)) / 100f;
                // The effect is created once per player session and kept until stop() releases it.
                loudness = new LoudnessEnhancer(player.getAudioSessionId());
                try
                {
                    int gain = (int)Math.round(8000 * Math.log10(factor));
                    loudness.setTargetGain(gain);
                    loudness.setEnabled(true);
                }
                catch(IllegalStateException e)
                {
                    Handler handler = new Handler();
                    // If the effect rejects the gain now, it is tried again 500 ms later on the
                    // looper of the thread running onPrepared.
                    handler.postDelayed(() -> applyGain(factor), 500);
                }
            }
            // Playback starts whether or not the gain was applied.
            player.start();
        }
    };

    final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {

        @Override
        public void onCompletion(MediaPlayer player)
        {
            // A listener gets onDone; without one, only a data-list engine runs doneCallback at
            // the end.
            if (progressListener != null) progressListener.onDone(utteranceId);
            else if (fromPreset && doneCallback != null) doneCallback.run();
        }
    };

    /**
     * Reads whatever audioData holds at the time of each call, so audioData must not be replaced
     * while a piece is being prepared or played.
     */
    final MediaDataSource mediaSource = new MediaDataSource()
    {

        @Override
        public void close() {}

        @Override
        public long getSize()
        {
            return audioData.length;
        }

        @Override
        public int readAt(long pos, byte[] buffer, int ptr, int avail)
        {
            byte[] data = audioData;
            if (pos >= data.length) return -1;
            // Clamps the read at the end of the data: for 100 bytes, pos 90 with avail 20 copies
            // 10 bytes.
            if (avail + pos > data.length) avail = (int)(data.length - pos);
            System.arraycopy(data, (int)pos, buffer, ptr, avail);
            return avail;
        }
    };

    /**
     * The single retry gate; synchronized so that concurrent failures do not start two retries,
     * and status 3 drops any further call until stop() or a new request resets it.
     */
    private synchronized void runWhenReady(boolean incrementChunk, Runnable task)
    {
        // With bit 14 set, losing Wi-Fi ends the retry and shows a toast.
        if (networkType != 1 && (options & (1 << 14)) != 0)
        {
            stopped = true;
            activity.runOnUiThread(() -> abortWifiOnly());
            return;
        }
        if (status == 3 || stopped) return;
        status = 3;
        clearSpeaking();
        if (incrementChunk)
        {
            if (text == null)
            {
                progressListener.onDone(utteranceId);
                return;
            }
            startSpeaking();
            return;
        }
        // wait up to 5 seconds for a network connection
        int idx = 0;
        while(idx < 100)
        {
            updateNetworkState();
            if (networkType <= 0)
            {
                AppUtils.sleepQuietly(50);
                ++idx;
            }
            else
            {
                // A fresh client is built before the task runs, which also clears stopped.
                resetHttpClient();
                task.run();
                return;
            }
        }
        // After about 5 s with no network the engine is marked stopped; it stops quietly without a
        // callback, or shows the no-internet dialog with one.
        stopped = true;
        if (doneCallback == null)
        {
            stop();
            return;
        }
        activity.runOnUiThread(() -> abortNoInternet());
    }

    void clearSpeaking()
    {
        speaking = false;

    }

    static void writeCachedAudio(AudioChunk chunk, ValueStore host, File cacheDir, float currentRate, String currentVoice)
    {
        try
        {
            // Uses the same name scheme as readCachedAudio, with host.getBookKey() as the title,
            // so a later read can find this file.
            String fileName = ArchiveLoader.hashName(host.getBookKey() + "\t" +
                chunk.key[0] + "\t" + chunk.key[1] + "\t" + chunk.key[2] + "\t" + chunk.key[3] + "\t" + (int)(10 * currentRate) + "\t" + currentVoice);
            File mp3File = new File(cacheDir, fileName);
            // An existing file of the same length is left alone; any other length is overwritten,
            // and write errors are ignored.
            if (mp3File.exists() && mp3File.length() == chunk.data.length) { }
            else
            {
                FileOutputStream writer = new FileOutputStream(mp3File);
                writer.write(chunk.data);
                writer.close();
            }
        }
        catch(Exception e) {}
    }

    /**
     * Rewrites the matching entry in the second line of MainActivity.sharedPath as "name,usage,yyyyMM"
     * with the current month, then saves it. Other entries and the first line stay as they are.
     */
    public static void recordVoiceUsage(Context context, String currentVoice, int currentUsage)
    {
        if (currentVoice != null && MainActivity.sharedPath != null)
        {
            String[] lines = MainActivity.sharedPath.split("\n");
            if (lines.length > 1)
            {
                String[] values2 = lines[1].split("\t");
                StringBuilder builder = new StringBuilder();
                for (String value : values2)
                {
                    String[] nameUsage = value.split(",");
                    // An entry "v,10" for voice v with usage 250 becomes "v,250," followed by the
                    // current yyyyMM.
                    builder.append('\t').append(nameUsage[0].equals(currentVoice) ? currentVoice + "," + currentUsage +
                        "," + new SimpleDateFormat("yyyyMM").format(new Date(System.currentTimeMillis())) : value);
                }
                // Each entry was appended after a tab, so substring(1) drops the leading one;
                // lines after the second are not kept.
                MainActivity.sharedPath = lines[0] + "\n" + builder.substring(1);
                MainActivity.saveSettings(context);
            }
        }
    }

    /**
     * Same request and parse steps as fetchChunk, but for the current text into audioData and
     * status, and a success starts playback through prepareMedia.
     */
    private void requestAudio(int[] dataKey)
    {
        try
        {
            byte[] cachedData;
            // The cache is consulted only when a key is given, which leaves out the data-list
            // path.
            if (dataKey != null && (cachedData = readCachedAudio(host.getBookKey(), dataKey, activity, speechRate, voiceCode)) != null)
            {
                audioData = cachedData;
                prepareMedia();
                // Status becomes 2 only after prepareMedia has queued preparation.
                status = 2;
                return;
            }
            String body = String.format(NativeStrings.resolveAltR(), text, langCode, voiceCode, gender, speechRate);
            Response response;
            synchronized(httpClient)
            {
                // firstBody is set under the same lock as the call, since firstRequestBody reads
                // it at send time.
                firstBody = body;
                Request request = requestBuilder.post(firstRequestBody).addHeader(NativeStrings.resolveAltZ(), UUID.randomUUID().toString().replace("-", "")).build();
                response = httpClient.newCall(request).execute();
            }
            audioData = null;

            if (response.code() / 100 == 2)
            {
                lastCharCount = body.length();
                if (currentVoice.type == 2)
                {
                    if (System.currentTimeMillis() > quotaStart)
                    {
                        quotaStart = AppUtils.getNextMonthMillis();
                        currentVoice.usage = 0;
                    }
                    currentVoice.usage += lastCharCount;
                }
                else if (currentVoice.type == 0) usedChars += lastCharCount;
                String obj = response.body().string();
                status = 1;
                StringReader reader = new StringReader(obj);
                JsonReader jsonReader = new JsonReader(reader);
                if (jsonReader.hasNext())
                {
                    jsonReader.beginObject();
                    if (jsonReader.hasNext())
                    {
                        jsonReader.nextName();
                        String b64 = jsonReader.nextString();
                        jsonReader.endObject();
                        audioData = Base64.decode(b64, Base64.NO_WRAP);
                        response.close();
                        prepareMedia();
                        status = 2;
                    }
                    else status = -1;
                }
                else response.close();
            }
            else { status = -response.code(); response.close(); }
        }
        catch(Exception e) { status = -1; }
    }

    public void showQuotaUsed()
    {
        // Shown only with bit 23 set and for a type-2 voice, whose usage is the count shown.
        if ((options & (1 << 23)) != 0 && currentVoice.type == 2)
        {
            Toast.makeText(activity, activity.getString(StringIds.usedquota) + " " + AppUtils.formatCount(currentVoice.usage, ""), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * setStopCallback(null) leaves doneCallback null, so any error stops the engine. After the notice is
     * spoken, waitAndStop() stops it.
     */
    public void changeEngineLanguage(Locale locale)
    {
        setStopCallback(null);
        setLanguage(locale);
        setSpeechRate(0.8f);
        String resource = (Locale.KOREAN.getLanguage().equals(locale.getLanguage()) ? "읽어주기 엔진이 변경되었습니다." :
                            Locale.JAPANESE.getLanguage().equals(locale.getLanguage()) ? "読み取りエンジンが変更されました。" :
                            Locale.CHINESE.getLanguage().equals(locale.getLanguage()) ? "已更改讀取引擎。" :
                            AppUtils.spanishLocale.getLanguage().equals(locale.getLanguage()) ? "Se ha cambiado el motor de lectura." :
                            AppUtils.turkishLocale.getLanguage().equals(locale.getLanguage()) ? "Okuma motoru değişti." :
                            "The TTS engine has been changed.");
        speak(resource, TextToSpeech.QUEUE_FLUSH, null, null);
        submitTask(this::waitAndStop);
    }

    /**
     * Also unregisters any earlier connectivity receiver and registers a new one, and sets
     * connectivityManager, which updateNetworkState needs; it must therefore run before speak(),
     * and shutdown() unregisters the receiver.
     */
    @Override
    public void setStopCallback(Runnable task)
    {
        if (connectivityReceiver != null)
        {
            try { activity.unregisterReceiver(connectivityReceiver); } catch(Exception e) {}
        }
        doneCallback = task;
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        updateNetworkState();
        connectivityReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context1, Intent intent)
            {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) updateNetworkState();
            }
        };
        // Above SDK 33 the receiver is registered with the RECEIVER_NOT_EXPORTED flag.
        if (Build.VERSION.SDK_INT > 33) activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public String getDefaultEngine()
    {
        return "my.dorvitra.t-t-s-3";
    }

    @Override
    public Voice getVoice()
    {
        // A new Voice is built on each call from the current voiceCode and locale, with quality
        // and latency 0.
        return new Voice(voiceCode, locale, 0, 0, true, new HashSet());
    }

    @Override
    public int isLanguageAvailable(Locale locale)
    {
        // Reports every locale as available; setLanguage maps unknown languages to ko-KR.
        return TextToSpeech.LANG_AVAILABLE;
    }

    @Override
    public boolean isSpeaking()
    {
        return speaking || status == 1;
    }

    @Override
    public int setLanguage(Locale locale)
    {
        this.locale = locale;
        String[] parts;
        // Gender and the list of voice codes both follow bit 31 of voiceFlags.
        if ((voiceFlags & (1 << 31)) != 0)
        {
            gender = "MALE";
            parts = NativeStrings.splitCsvT();
            voiceLabel = activity.getString(StringIds.manvoice);
        }
        else
        {
            gender = "FEMALE";
            parts = NativeStrings.splitCsvS();
            voiceLabel = activity.getString(StringIds.womanvoice);
        }
        // The lowest set bit from 9 to 22 picks entries 1 to 14 and labels 6 to 19; no such bit
        // gives entry 0 and label 5.
        if ((voiceFlags & (1 << 9)) != 0)
        {
            voiceCode = parts[1];
            voiceLabel = voiceLabel.replace("{0}", "" + 6);
        }
        else if ((voiceFlags & (1 << 10)) != 0)
        {
            voiceCode = parts[2];
            voiceLabel = voiceLabel.replace("{0}", "" + 7);
        }
        else if ((voiceFlags & (1 << 11)) != 0)
        {
            voiceCode = parts[3];
            voiceLabel = voiceLabel.replace("{0}", "" + 8);
        }
        else if ((voiceFlags & (1 << 12)) != 0)
        {
            voiceCode = parts[4];
            voiceLabel = voiceLabel.replace("{0}", "" + 9);
        }
        else if ((voiceFlags & (1 << 13)) != 0)
        {
            voiceCode = parts[5];
            voiceLabel = voiceLabel.replace("{0}", "" + 10);
        }
        else if ((voiceFlags & (1 << 14)) != 0)
        {
            voiceCode = parts[6];
            voiceLabel = voiceLabel.replace("{0}", "" + 11);
        }
        else if ((voiceFlags & (1 << 15)) != 0)
        {
            voiceCode = parts[7];
            voiceLabel = voiceLabel.replace("{0}", "" + 12);
        }
        else if ((voiceFlags & (1 << 16)) != 0)
        {
            voiceCode = parts[8];
            voiceLabel = voiceLabel.replace("{0}", "" + 13);
        }
        else if ((voiceFlags & (1 << 17)) != 0)
        {
            voiceCode = parts[9];
            voiceLabel = voiceLabel.replace("{0}", "" + 14);
        }
        else if ((voiceFlags & (1 << 18)) != 0)
        {
            voiceCode = parts[10];
            voiceLabel = voiceLabel.replace("{0}", "" + 15);
        }
        else if ((voiceFlags & (1 << 19)) != 0)
        {
            voiceCode = parts[11];
            voiceLabel = voiceLabel.replace("{0}", "" + 16);
        }
        else if ((voiceFlags & (1 << 20)) != 0)
        {
            voiceCode = parts[12];
            voiceLabel = voiceLabel.replace("{0}", "" + 17);
        }
        else if ((voiceFlags & (1 << 21)) != 0)
        {
            voiceCode = parts[13];
            voiceLabel = voiceLabel.replace("{0}", "" + 18);
        }
        else if ((voiceFlags & (1 << 22)) != 0)
        {
            voiceCode = parts[14];
            voiceLabel = voiceLabel.replace("{0}", "" + 19);
        }
        else
        {
            voiceCode = parts[0];
            voiceLabel = voiceLabel.replace("{0}", "" + 5);
        }

        String lang = locale.getLanguage();
        // Languages other than the five listed fall back to ko-KR.
        if (AppUtils.turkishLocale.getLanguage().equals(lang)) langCode = "tr-TR";
        else if (Locale.JAPANESE.getLanguage().equals(lang)) langCode = "ja-JP";
        else if (Locale.ENGLISH.getLanguage().equals(lang)) langCode = "en-US";
        else if (Locale.CHINESE.getLanguage().equals(lang)) langCode = "cmn-CN";
        else if (AppUtils.spanishLocale.getLanguage().equals(lang)) langCode = "es-ES";
        else langCode = "ko-KR";
        // The final code is the language code, a dash and the chosen entry, for example "ja-JP-"
        // followed by that entry.
        voiceCode = langCode + "-" + voiceCode;

        // setLanguage must run before setSpeechRate or speak, because chooseVoice is what sets
        // currentVoice.
        return chooseVoice();
    }

    @Override
    public int setOnUtteranceProgressListener(UtteranceProgressListener listener)
    {
        progressListener = listener;
        return 0;
    }

    @Override
    public int setSpeechRate(float request)
    {
        // Voices below type 2 are capped at 1.5 and type 2 at 2.0, so a request of 1.8 becomes 1.5
        // for type 0 and stays 1.8 for type 2.
        if (currentVoice.type < 2 && request > 1.5f)
        {
            speechRate = 1.5f;
            activity.runOnUiThread(() -> notifySpeedLimitNoKey());
        }
        else if (request > 2.0f)
        {
            speechRate = 2.0f;
            activity.runOnUiThread(() -> notifySpeedLimit());
        }
        else speechRate = request;
        // The delay is 100 / rate^4 ms, truncated: 100 at rate 1.0, 19 at 1.5 and 6 at 2.0.
        pollDelay = (int)(100 / speechRate / speechRate / speechRate / speechRate);
        return 0;
    }

    @Override
    public void shutdown()
    {
        if (connectivityReceiver != null && activity != null)
        {
            try { activity.unregisterReceiver(connectivityReceiver); } catch(Exception e) { }
        }
        // The player is released, so this engine cannot play again after shutdown.
        player.release();
        executor.shutdown();
    }

    @Override
    public int speak(CharSequence charSequence, int queueMode, Bundle bundle, String utteranceId2)
    {
        // The reward check covers only non-data-list engines with a voice below type 2 and a
        // non-null utterance id; without a recent reward, speaking either ends with the points
        // dialog or switches to a voiceSpecs voice.
        if (!fromPreset && currentVoice.type < 2 && utteranceId2 != null)
        {
            long lastAd = AdBannerController.getRewardTimestamp(activity);
            if (lastAd <= 0 || System.currentTimeMillis() - lastAd > 1200999L)
            {
                if ((options & (1 << 25)) != 0 || voiceSpecs.size() <= 0)
                {
                    activity.runOnUiThread(() -> notifyPointEnd(lastAd));
                    return TextToSpeech.ERROR;
                }
                else
                {
                    chooseVoice();
                    resetHttpClient();
                }
            }
        }
        // With bit 22 set, a type-2 voice past 900000 characters refuses to speak.
        if ((options & (1 << 22)) != 0  && currentVoice.usage > 900000 && currentVoice.type == 2)
        {
            if (fromPreset) activity.runOnUiThread(() -> notifyOver90());
            else activity.runOnUiThread(() -> notifyTtsEnd());
            return TextToSpeech.ERROR;
        }

        // The no-network check runs only before the first client exists and outside a retry, and
        // only when no network was seen earlier.
        if (status != 3 && httpClient == null && networkType == 0)
        {
            updateNetworkState();
            if (networkType == 0)
            {
                activity.runOnUiThread(() -> notifyNoInternet());
                return TextToSpeech.ERROR;
            }
        }
        speaking = true;
        utteranceId = utteranceId2;
        text = sanitize(charSequence);
        // Text made only of symbols and separators finishes at once without a request.
        if (text == null)
        {
            if (progressListener != null) progressListener.onDone(utteranceId);
            return TextToSpeech.SUCCESS;
        }
        startSpeaking();
        return TextToSpeech.SUCCESS;
    }

    @Override
    public int stop()
    {
        stopped = true;
        clearSpeaking();
        // A type-2 voice's usage is written back to sharedPath so chooseVoice can read it next
        // time.
        if (currentVoice != null && currentVoice.type == 2) recordVoiceUsage(activity, currentVoice.name, currentVoice.usage);
        player.stop();
        if (loudness != null)
        {
            loudness.release();
            loudness = null;
        }
        // drop cached audio older than a week
        File cacheDir = new File(activity.getCacheDir(), ".mp3");
        // The cache directory is created on the first stop; the writes below need it.
        if (!cacheDir.exists()) cacheDir.mkdirs();
        else
        {
            File[] items = cacheDir.listFiles();
            if (items != null) for(File item : items)
            {
                if (System.currentTimeMillis() - item.lastModified() > 604800000L) item.delete();
            }
        }
        // The last played piece and both prefetch slots that hold audio are cached so a later run
        // can read them back.
        AudioChunk[] audioChunks2 = new AudioChunk[] { lastChunk, chunks[0], chunks[1] };
        for (AudioChunk chunk : audioChunks2)
        {
            if (chunk != null && chunk.data != null) writeCachedAudio(chunk, host, cacheDir, speechRate, voiceCode);
        }
        return TextToSpeech.SUCCESS;
    }
}

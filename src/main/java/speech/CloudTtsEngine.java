/*
 * Turns text into speech by POSTing it, XML-escaped and wrapped in a prosody element, to an HTTP
 * endpoint, then playing the returned audio bytes from memory through one MediaPlayer. setLanguage
 * picks a VoiceEntry and voice name from the locale and flag bits, setSpeechRate sets the rate
 * text and pause, and speak escapes the text and hands the network work to a five-thread pool.
 * With a ValueStore host, speakFromRequest keeps a two-slot prefetch queue so the next passage
 * downloads while the current one plays, and switches to another key from a shared pool when a
 * request fails. Fields such as status, audioData, chunks and currentVoice are read and written by
 * the UI thread, pool threads and MediaPlayer callbacks. stop saves tier-2 usage, prunes old cache
 * files and writes any downloaded chunks to the cache.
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
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import my.download.NativeStrings;
import my.download.MainActivity;
import my.download.TtsSettingsController;
import my.download.AdBannerController;
import my.download.MessageDialog;
import my.download.ValueStore;
import my.download.AppUtils;
import my.download.StringIds;
import my.dorvitra.BrowserUtils;
import my.download.CharSets;
import speech.CachingTtsEngine.AudioChunk;

public class CloudTtsEngine implements SpeechEngine {
    /**
     * 0 when there is no connected network, 1 when Wi-Fi is connected, 2 for any other connection;
     * refreshed by updateNetworkType and by the connectivity receiver.
     */
    private int networkType;
    /**
     * Set by stop and by the Wi-Fi-only and network-failure paths, cleared by prepareRequest;
     * while set, enqueueTask does nothing and the completion listener skips onDone.
     */
    private boolean stopped;
    /**
     * Set by selectVoice when the locale and voice flag bits have no voice; speak then shows a
     * dialog and returns -1.
     */
    private boolean unsupported;
    /**
     * 0 before a request, 1 once a 2xx response is being read, 2 when audio is ready, 3 while
     * enqueueTask runs a follow-up step, and a negative HTTP code (for example -429) or -1 on
     * failure.
     */
    private int status;
    /**
     * Bits read here: 0x4000 refuses to speak off Wi-Fi, 0x8000 to 0x100000 choose the voice, 1 <<
     * 23 enables the used-quota toast, 1 << 24 ignores stored entries, and bits 28 to 31 set the
     * loudness gain.
     */
    private int flags;
    private ConnectivityManager connectivityManager;
    private BroadcastReceiver connectivityReceiver;

    /**
     * Weighted character total sent on tier-0 voices by this instance; compared with quotaMillis
     * to move to the next key.
     */
    private int charCount;
    /**
     * Weighted count of the latest successful request, set by fetchAudio and fetchChunk.
     */
    private int lastCharCount;

    /**
     * Per-language list from NativeStrings; in the tier-0 branches index 0 becomes the VoiceEntry
     * name, and one of indexes 1 to 6 is chosen by the flag bits.
     */
    private String[] voiceNames;
    private String voiceName;
    private String voiceLabel;
    private Locale locale;
    private VoiceEntry currentVoice;
    /**
     * Entries as returned by parseVoices, each "name,id[,usedChars[,yyyyMM]]"; an empty list makes
     * the reward check in speak stop instead of switching voice.
     */
    private ArrayList voiceList;
    /**
     * True when the constructor received voiceData; then ttsHost stays null, speak skips the
     * reward check and startSpeaking runs refreshAndSpeak.
     */
    private boolean fixedVoice;
    /**
     * Static, so every instance shares the 24-hour refresh window checked in speakFromRequest.
     */
    private static long lastFetchTime;
    /**
     * The activity cast to ValueStore; it supplies passage text and positions and is set only when
     * voiceData is null.
     */
    private ValueStore ttsHost;

    private UtteranceProgressListener progressListener;
    private String utteranceId;
    private Runnable stopCallback;
    private OkHttpClient httpClient;
    private Request.Builder requestBuilder;
    /**
     * fetchAudio uses responseBuffer and readBuffer while fetchChunk uses tempOutput and
     * tempBuffer, so one download path never resets the other's buffer.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    private byte[] readBuffer = new byte[4096];
    private ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
    private byte[] tempBuffer = new byte[4096];
    /**
     * Holds the rate string that both request builders insert into the prosody element.
     */
    private final PlaybackQueue rateHolder = new PlaybackQueue();
    /**
     * Slot 0 is the next passage to play and slot 1 the one after it; each slot moves down one
     * place when a chunk starts playing.
     */
    private final AudioChunk[] chunks = new AudioChunk[2];
    private AudioChunk currentChunk;

    /**
     * Bytes read by dataSource; fetchAudio or speakFromRequest replaces them before each
     * startPlayback.
     */
    byte[] audioData;
    /**
     * Replaced by submitTask when it rejects a task.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private LoudnessEnhancer loudnessEnhancer;
    private final StringBuilder textBuilder = new StringBuilder();
    private float speechRate;
    /**
     * Character limit taken from the first line of the fetched list, multiplied by 1000; 0 turns
     * off limit-based key switching.
     */
    private int quotaMillis;
    /**
     * Sleep before each prefetched chunk starts playing, derived from the speech rate.
     */
    private int pauseMillis;
    Activity context;
    private String text;
    private boolean speaking;
    /**
     * Time after which tier-2 usage counts restart; moved forward by AppUtils.getNextMonthMillis
     * when it passes.
     */
    private long quotaStart;
    /**
     * Static lists shared by all instances: freeVoices holds tier-1 entries from the fetched list,
     * and voicePool holds tier-0 entries, six built-in ones plus fetched ones.
     */
    private static ArrayList freeVoices = new ArrayList();
    private static ArrayList voicePool = new ArrayList();
    private static final MediaType mediaType = MediaType.parse(NativeStrings.resolveAltY());

    /**
     * tier 0 is a pooled key, 1 an entry from the fetched list with a non-zero first field, 2 a
     * stored user entry. Equality and hashing use voiceId only, so contains and indexOf match an
     * entry with the same key whatever its name or tier.
     */
    class VoiceEntry {
        int tier;
        String voiceName;
        String voiceId;
        /**
         * Weighted characters used on this entry; counted only for tier 2 and saved by stop
         * through saveQuota.
         */
        int usedChars;

        VoiceEntry(int tier, String voiceName, String voiceId) {
            this.tier = tier;
            this.voiceName = voiceName;
            this.voiceId = voiceId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            VoiceEntry that = (VoiceEntry) obj;
            return Objects.equals(voiceId, that.voiceId);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(voiceId);
        }

        @Override
        public String toString() {
            return voiceId;
        }
    }

    public CloudTtsEngine(int flags, Activity context, String voiceData) {
        this.flags = flags;
        this.context = context;
        // A caller-supplied list means fixed mode: no host and no reward-based voice switching.
        if (voiceData != null) {
            voiceList = parseVoices(voiceData);
            fixedVoice = true;
        } else {
            ttsHost = (ValueStore) context;
            // Bit 1 << 24 starts with no stored entries, so selectVoice and speak take their
            // tier-0 paths.
            voiceList = (flags & 1 << 24) != 0 ? new ArrayList() : parseVoices(MainActivity.sharedPath);
        }
        quotaStart = AppUtils.getNextMonthMillis();
    }

    /**
     * When the executor rejects a task (for example after shutdown), the old pool is shut down and
     * replaced, and the task is submitted once more; a second rejection is not caught.
     */
    private void submitTask(Runnable task) {
        try {
            executor.submit(task);
        } catch (RejectedExecutionException e) {
            executor.shutdown();
            executor = Executors.newFixedThreadPool(5);
            executor.submit(task);
        }
    }

    /**
     * Only the first call, while httpClient is null, checks the network and builds the request.
     * updateNetworkType needs the ConnectivityManager that setStopCallback sets.
     */
    private void startSpeaking() {
        try {
            if (httpClient == null) {
                updateNetworkType();
                if (networkType != 1 && (flags & 0x4000) != 0) {
                    stopped = true;
                    context.runOnUiThread(this::reportWifiOnlyUi);
                    return;
                }
                // A null voiceId leaves the request unbuilt; refreshAndSpeak or speakFromRequest
                // fetches the voice list first and builds it then.
                if (currentVoice.voiceId != null) {
                    prepareRequest();
                }
            }
        } catch (Exception e) {
            // Any exception while setting up marks a failure and shows the error-report dialog,
            // and nothing is submitted.
            status = -1;
            showTtsErrorDialog(e);
            return;
        }
        if (fixedVoice) {
            submitTask(this::refreshAndSpeak);
        } else {
            submitTask(this::speakFromRequest);
        }
    }

    /**
     * Only the first line is read: it is split on tabs and "-" entries are dropped, so
     * "a,k1,10\t-\tb,k2" gives ["a,k1,10", "b,k2"]. Null input gives an empty list.
     */
    public static ArrayList parseVoices(String data) {
        ArrayList list = new ArrayList();
        if (data != null) {
            String[] lines = data.split("\n");
            String[] entries = lines[0].split("\t");
            for (String entry : entries) {
                if (!entry.equals("-")) {
                    list.add(entry);
                }
            }
        }
        return list;
    }

    /**
     * Wi-Fi counts only when the active network is connected and the Wi-Fi network info reports
     * connected as well.
     */
    private void updateNetworkType() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            networkType = 0;
        } else {
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi.isConnected()) {
                networkType = 1;
            } else {
                networkType = 2;
            }
        }
    }

    /**
     * Counts UTF-16 chars, with 2 for each char BrowserUtils.isCjkCodePoint accepts; two ASCII
     * letters plus one accepted char count 4.
     */
    private int countChars(String text) {
        int count = 0;
        for (char ch : text.toCharArray()) {
            if (BrowserUtils.isCjkCodePoint(ch)) {
                count += 2;
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds the result in the shared textBuilder. Returns null when every char counts as
     * unspeakable, including empty input (0 skipped equals length 0); "!? " gives null and "a<b"
     * gives "a&lt;b".
     */
    private String escapeXml(CharSequence text) {
        textBuilder.setLength(0);
        // locale must already be set by setLanguage, or this line throws.
        boolean isKorean = Locale.KOREAN.getLanguage().equals(locale.getLanguage());
        int skipCount = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // characters without speakable content
            if (ch < '0' || ch > '9' && ch < 'A' || ch > 'Z' && ch < 'a' || ch > 'z' && ch < '\u0080' || CharSets.fullWidthPunctuation.contains(ch) || CharSets.skipCharsPrimary.contains(ch) || CharSets.skipCharsSecondary.contains(ch) || BrowserUtils.isSeparatorChar(ch)) {
                skipCount++;
            }
            // Spaces are replaced rather than escaped, and Korean text gets char 65440 instead.
            if (ch == ' ') {
                if (isKorean) {
                    textBuilder.append((char) 65440);
                } else {
                    textBuilder.append(' ');
                }
                continue;
            } else if (ch == '"') {
                textBuilder.append("&quot;");
                continue;
            } else if (ch == '<') {
                textBuilder.append("&lt;");
                continue;
            } else if (ch == '>') {
                textBuilder.append("&gt;");
                continue;
            } else if (ch == '&') {
                textBuilder.append("&amp;");
                continue;
            } else if (ch == '\'') {
                textBuilder.append("&apos;");
                continue;
            }
            textBuilder.append(ch);
        }
        // A string made only of punctuation, spaces, symbols or separator chars has nothing to
        // speak, so callers skip it.
        if (skipCount == text.length()) {
            return null;
        }
        return textBuilder.toString();
    }

    /**
     * Looks up the first line of MainActivity.sharedPath for the entry whose first field is tier and
     * second is voiceId, and returns its third field. Returns 0 when nothing matches or the field
     * does not parse.
     */
    public static int findStoredQuota(String tier, String voiceId) {
        if (MainActivity.sharedPath != null) {
            String[] lines = MainActivity.sharedPath.split("\n");
            String[] entries = lines[0].split("\t");
            for (String entry : entries) {
                String[] fields = entry.split(",");
                // split always returns at least one element, so fields[0] is safe before the
                // length check.
                if (fields[0].equals(tier) && fields.length > 1 && fields[1].equals(voiceId)) {
                    return fields.length > 2 ? AppUtils.parseIntOr(fields[2], 0) : 0;
                }
            }
        }
        return 0;
    }

    /**
     * The first set bit in this order wins, and with none set the label is the woman voice "2";
     * selectVoice uses the same order and labels.
     */
    public static String voiceLabelFor(Context context, int flags) {
        if ((flags & 0x10000) != 0) return context.getString(StringIds.manvoice).replace("{0}", "2");
        if ((flags & 0x20000) != 0) return context.getString(StringIds.womanvoice).replace("{0}", "3");
        if ((flags & 0x40000) != 0) return context.getString(StringIds.manvoice).replace("{0}", "3");
        if ((flags & 0x80000) != 0) return context.getString(StringIds.womanvoice).replace("{0}", "4");
        if ((flags & 0x100000) != 0) return context.getString(StringIds.manvoice).replace("{0}", "4");
        else return context.getString(StringIds.womanvoice).replace("{0}", "2");
    }

    /**
     * Builds a new client and a request builder for currentVoice, and clears stopped. If the URL
     * cannot be built, requestBuilder keeps its previous value and no headers are added.
     */
    private void prepareRequest() {
        stopped = false;
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        try {
            URL url = new URL(String.format(NativeStrings.resolveAltX(context), currentVoice.voiceName));
            requestBuilder = new Request.Builder().url(url);
        } catch (Exception e) {
            return;
        }
        // The voice's key goes out as a header, so a change to currentVoice needs this method
        // again before the next request.
        requestBuilder.header(NativeStrings.resolveAltU(), currentVoice.voiceId);
        requestBuilder.header(NativeStrings.resolveAltV(), NativeStrings.resolveAltW());
        requestBuilder.header("Content-Type", NativeStrings.resolveAltY());
    }

    /**
     * Chooses currentVoice, voiceNames, voiceName and voiceLabel from locale and flags, and
     * returns -1 with unsupported set when no voice fits.
     */
    private int selectVoice() {
        unsupported = false;
        String lang = locale.getLanguage();
        // For Turkish any of these voice bits marks the language unsupported; the branch picks no
        // entry.
        if (AppUtils.turkishLocale.getLanguage().equals(lang)) {
            if ((flags & 0x10000) != 0 || (flags & 0x40000) != 0 || (flags & 0x100000) != 0 || (flags & 0x8000) != 0
                    || (flags & 0x20000) != 0 || (flags & 0x80000) != 0) {
                unsupported = true;
                return -1;
            }
        } else {
            long getRewardTimestamp = AdBannerController.getRewardTimestamp(context);
            // A random stored entry is used when stored entries are allowed and present and no
            // reward is active: the reward timestamp is 0 or below, or more than 1200999 ms old.
            if ((flags & 1 << 24) == 0 && voiceList.size() > 0 && (getRewardTimestamp <= 0 || System.currentTimeMillis() - getRewardTimestamp > 1200999)) {
                // Assumes each entry has at least two comma fields; the third is read below when present.
                String[] parts = ((String) voiceList.get((int) (SystemClock.uptimeMillis() % voiceList.size()))).split(",");
                // The entry becomes tier 2, with field 0 as its name and field 1 as its key.
                currentVoice = new VoiceEntry(2, parts[0], parts[1]);
                // usage from an earlier month is reset
                if (parts.length > 3 && !new SimpleDateFormat("yyyyMM").format(new Date()).equals(parts[3])) {
                    currentVoice.usedChars = 0;
                } else {
                    currentVoice.usedChars = parts.length > 2 ? AppUtils.parseIntOr(parts[2], 0) : 0;
                }
                // Japanese rejects the voices chosen by bits 0x80000 and 0x100000 (indexes 5 and
                // 6).
                if (Locale.JAPANESE.getLanguage().equals(lang)) {
                    if ((flags & (0x100000 | 0x80000)) != 0) {
                        unsupported = true;
                        return -1;
                    }
                    voiceNames = NativeStrings.splitCsvH();
                } else if (Locale.ENGLISH.getLanguage().equals(lang)) {
                    voiceNames = NativeStrings.splitCsvG();
                } else if (Locale.CHINESE.getLanguage().equals(lang)) {
                    voiceNames = NativeStrings.splitCsvI();
                } else if (AppUtils.spanishLocale.getLanguage().equals(lang)) {
                    voiceNames = NativeStrings.splitCsvJ();
                } else {
                    voiceNames = NativeStrings.splitCsvF();
                }
                context.runOnUiThread(this::showKeySetupToast);
            } else if (Locale.JAPANESE.getLanguage().equals(lang)) {
                if ((flags & (0x100000 | 0x80000)) != 0) {
                    unsupported = true;
                    return -1;
                }
                voiceNames = NativeStrings.splitCsvH();
                // In the reward branch the tier-0 entry uses the language's built-in key; for
                // other languages the key is null, so the list is fetched before the first
                // request.
                currentVoice = new VoiceEntry(0, voiceNames[0], NativeStrings.resolveAltL(context));
                context.runOnUiThread(() -> showStartToast(getRewardTimestamp));
            } else if (Locale.ENGLISH.getLanguage().equals(lang)) {
                voiceNames = NativeStrings.splitCsvG();
                currentVoice = new VoiceEntry(0, voiceNames[0], NativeStrings.resolveAltK(context));
                context.runOnUiThread(() -> showStartToast(getRewardTimestamp));
            } else if (Locale.CHINESE.getLanguage().equals(lang)) {
                voiceNames = NativeStrings.splitCsvI();
                currentVoice = new VoiceEntry(0, voiceNames[0], NativeStrings.resolveAltM(context));
                context.runOnUiThread(() -> showStartToast(getRewardTimestamp));
            } else if (AppUtils.spanishLocale.getLanguage().equals(lang)) {
                voiceNames = NativeStrings.splitCsvJ();
                currentVoice = new VoiceEntry(0, voiceNames[0], NativeStrings.resolveAltN(context));
                context.runOnUiThread(() -> showStartToast(getRewardTimestamp));
            } else {
                voiceNames = NativeStrings.splitCsvF();
                currentVoice = new VoiceEntry(0, voiceNames[0], null);
                context.runOnUiThread(() -> showStartToast(getRewardTimestamp));
            }
        }
        // 0x10000 picks index 2, 0x20000 index 3, 0x40000 index 4, 0x80000 index 5, 0x100000 index
        // 6, and no bit picks index 1. Bit 0x8000 only matters in the Turkish check.
        if ((flags & 0x10000) != 0) {
            voiceName = voiceNames[2];
            voiceLabel = context.getString(StringIds.manvoice).replace("{0}", "2");
        } else if ((flags & 0x20000) != 0) {
            voiceName = voiceNames[3];
            voiceLabel = context.getString(StringIds.womanvoice).replace("{0}", "3");
        } else if ((flags & 0x40000) != 0) {
            voiceName = voiceNames[4];
            voiceLabel = context.getString(StringIds.manvoice).replace("{0}", "3");
        } else if ((flags & 0x80000) != 0) {
            voiceName = voiceNames[5];
            voiceLabel = context.getString(StringIds.womanvoice).replace("{0}", "4");
        } else if ((flags & 0x100000) != 0) {
            voiceName = voiceNames[6];
            voiceLabel = context.getString(StringIds.manvoice).replace("{0}", "4");
        } else {
            voiceName = voiceNames[1];
            voiceLabel = context.getString(StringIds.womanvoice).replace("{0}", "2");
        }
        return 0;
    }

    /**
     * Rebuilds both static lists and returns a random pool entry chosen by uptime modulo pool
     * size. The six built-in entries keep the pool non-empty, so the modulo never divides by zero
     * even when the download fails.
     */
    private VoiceEntry fetchVoiceList() {
        voicePool.clear();
        voicePool.add(new VoiceEntry(0, "koreacentral", NativeStrings.resolveD(context)));
        voicePool.add(new VoiceEntry(0, "koreacentral", NativeStrings.resolveE(context)));
        voicePool.add(new VoiceEntry(0, "koreacentral", NativeStrings.resolveF(context)));
        voicePool.add(new VoiceEntry(0, "koreacentral", NativeStrings.resolveG(context)));
        voicePool.add(new VoiceEntry(0, "koreacentral", NativeStrings.resolveH(context)));
        voicePool.add(new VoiceEntry(0, "koreacentral", NativeStrings.resolveI(context)));

        // freeVoices stays empty if the download fails, so advanceVoice then walks the pool.
        freeVoices.clear();
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(new URL(NativeStrings.resolveAltQ(context)))
                    .build();
            Response response = client.newCall(request).execute();

            // When response.code() is outside 200–299, a random pool entry is returned and
            // lastFetchTime is left unchanged, so the next call fetches again.
            if (response.code() / 100 != 2) {
                response.close();
                return (VoiceEntry) voicePool.get((int) (SystemClock.uptimeMillis() % voicePool.size()));
            }

            // The whole body is read as a string and the response closed before parsing.
            LineNumberReader reader = new LineNumberReader(new StringReader(response.body().string()));
            response.close();

            // first line holds the character limit in thousands, the rest are "tier,region,key,..." entries
            boolean isFirstLine = true;
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (isFirstLine) {
                    // A header line of "50" gives a limit of 50000; a line that does not parse
                    // gives 0.
                    quotaMillis = AppUtils.parseIntOr(line, 0) * 1000;
                    isFirstLine = false;
                } else {
                    String[] parts = line.split(",");
                    // Lines with fewer than four fields are ignored; "0,r,k,x" goes to the pool as
                    // tier 0 and "1,r,k,x" goes to freeVoices as tier 1.
                    if (parts.length > 3) {
                        if (AppUtils.parseIntOr(parts[0], 0) == 0) {
                            VoiceEntry entry = new VoiceEntry(0, parts[1], parts[2]);
                            // Entries with an already listed key are skipped, since equality is by
                            // voiceId.
                            if (!voicePool.contains(entry)) {
                                voicePool.add(entry);
                            }
                        } else {
                            VoiceEntry entry = new VoiceEntry(1, parts[1], parts[2]);
                            if (!freeVoices.contains(entry)) {
                                freeVoices.add(entry);
                            }
                        }
                    }
                }
            }
            // Set only after a full successful parse; an exception skips it, so the next
            // speakFromRequest fetches again.
            lastFetchTime = System.currentTimeMillis();
        } catch (Exception e) {
        }
        return (VoiceEntry) voicePool.get((int) (SystemClock.uptimeMillis() % voicePool.size()));
    }

    private void showKeySetupToast() {
        Toast.makeText(context, context.getString(StringIds.usekeysetup), Toast.LENGTH_SHORT).show();
    }

    private void showStartToast(long getRewardTimestamp) {
        Toast.makeText(context, context.getString(StringIds.pointstarts) + ": " + TtsSettingsController.formatRemaining(context, getRewardTimestamp, 1200999), Toast.LENGTH_SHORT).show();
    }

    /**
     * This and reportWifiOnlyUi do the same thing; both stop through the host callback when one is
     * set, otherwise through stop.
     */
    private void reportWifiOnly() {
        if (stopCallback != null) {
            stopCallback.run();
        } else {
            stop();
        }
        Toast.makeText(context, context.getString(StringIds.tts) + ":" + context.getString(StringIds.onlywifi), Toast.LENGTH_SHORT).show();
    }

    /**
     * Posted only from enqueueTask when stopCallback is not null, so it runs the callback without
     * a null check.
     */
    private void showNetworkFailureDialog() {
        stopCallback.run();
        if (!context.isFinishing() && !context.isDestroyed()) {
            new MessageDialog(context, context.getString(StringIds.tts), context.getString(StringIds.nointernet), false, false).showDialog();
        }
    }

    private void showSpeedLimitToast() {
        Toast.makeText(context,
                context.getString(StringIds.speedlimit)
                        .replace("{0}", context.getString(StringIds.nokey))
                        .replace("{1}", "1.5"),
                Toast.LENGTH_SHORT).show();
    }

    private void showSpeedLimit20Toast() {
        Toast.makeText(context,
                context.getString(StringIds.speedlimit)
                        .replace("{0}", voiceLabel)
                        .replace("{1}", "2.0"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The quota dialog appears only when a reward was used before and has run out (timestamp above
     * 0); otherwise speech just stops.
     */
    private void showOver90Dialog(long getRewardTimestamp) {
        if (stopCallback != null) {
            stopCallback.run();
        } else {
            stop();
        }
        if (getRewardTimestamp > 0) {
            new QuotaLimitDialog(this,
                    context,
                    context.getString(StringIds.tts),
                    AppUtils.toStyledText(context.getString(StringIds.over90) + "\n\n- " + context.getString(StringIds.cause) + ": " + context.getString(StringIds.pointends))
            ).showDialog();
        }
    }

    private void showUnsupportedLanguageDialog() {
        if (stopCallback != null) {
            stopCallback.run();
        } else {
            stop();
        }
        if (!context.isFinishing() && !context.isDestroyed()) {
            new MessageDialog(context, context.getString(StringIds.tts),
                    context.getString(StringIds.novoice)
                            .replace("{0}", locale.getDisplayLanguage(locale))
                            .replace("{1}", currentVoiceLabel()),
                    false, false).showDialog();
        }
    }

    private void showNoInternetDialog() {
        if (stopCallback != null) {
            stopCallback.run();
        } else {
            stop();
        }
        if (!context.isFinishing() && !context.isDestroyed()) {
            new MessageDialog(context, context.getString(StringIds.tts),
                    context.getString(StringIds.nointernet), false, false).showDialog();
        }
    }

    private void showErrorOrQuotaDialog() {
        if (stopCallback != null) {
            stopCallback.run();
        } else {
            stop();
        }
        // HTTP 429 on a stored user entry gets the quota dialog; any other failure shows the
        // status number in a toast.
        if (status == -429 && currentVoice.tier == 2) {
            new MessageDialog(context, context.getString(StringIds.tts),
                    context.getString(StringIds.over90_2), false, false).showDialog();
        } else {
            Toast.makeText(context, context.getString(StringIds.err) + ":" + status, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fixed-mode path: fetches the list when the voice has no key, then speaks text with a null
     * key, and the cache is skipped because ttsHost is null.
     */
    private void refreshAndSpeak() {
        if (currentVoice.voiceId == null) {
            currentVoice = fetchVoiceList();
            prepareRequest();
        }
        status = 0;
        fetchAudio(null);
        if (status < 0) {
            context.runOnUiThread(this::showErrorOrQuotaDialog);
        }
    }

    /**
     * Shows the status of slot 0, which speakFromRequest found negative after waiting for it.
     */
    private void showChunkError() {
        if (stopCallback != null) {
            stopCallback.run();
        } else {
            stop();
        }
        Toast.makeText(context, context.getString(StringIds.err) + ":" + chunks[0].status, Toast.LENGTH_SHORT).show();
    }

    private void showOver90EndDialog() {
        if (stopCallback != null) {
            stopCallback.run();
        } else {
            stop();
        }
        new TtsEndDialog(this,
                context,
                context.getString(StringIds.tts),
                AppUtils.toStyledText(context.getString(StringIds.over90) + "\n\n- " + context.getString(StringIds.cause) + ": " + context.getString(StringIds.ttsend2))
        ).showDialog();
    }

    private void showErrorToast() {
        if (stopCallback != null) {
            stopCallback.run();
        } else {
            stop();
        }
        Toast.makeText(context, context.getString(StringIds.err) + ":" + status, Toast.LENGTH_SHORT).show();
    }

    /**
     * This method and the four like it below are method references handed to enqueueTask; each
     * downloads the slot as it stands when the task runs.
     */
    private void fetchFirstChunk() {
        fetchChunk(chunks[0]);
    }

    private void fetchSecondChunk() {
        fetchChunk(chunks[1]);
    }

    private void resendSecondChunk() {
        fetchChunk(chunks[1]);
    }

    /**
     * Runs after a key switch: repeats the main request for the same position, then downloads both
     * prefetch slots with the same retry handling as speakFromRequest.
     */
    private void retryChunks(int[] requestParams) {
        fetchAudio(requestParams);
        if (status < 0) {
            if (progressListener != null) {
                progressListener.onStop(utteranceId, false);
            }
            context.runOnUiThread(this::showErrorToast);
        } else {
            // A failed slot moves a tier-0 voice to the next key when possible and queues another
            // try.
            if (chunks[0] != null) {
                fetchChunk(chunks[0]);
                if (chunks[0].status < 0) {
                    if (currentVoice.tier == 0 && advanceVoice()) {
                        prepareRequest();
                    }
                    enqueueTask(false, this::fetchFirstChunk);
                }
            }
            if (chunks[1] != null) {
                fetchChunk(chunks[1]);
                if (chunks[1].status < 0) {
                    if (currentVoice.tier == 0 && advanceVoice()) {
                        prepareRequest();
                    }
                    enqueueTask(false, this::resendSecondChunk);
                }
            }
        }
    }

    private void showStatusErrorToast() {
        if (stopCallback != null) {
            stopCallback.run();
        } else {
            stop();
        }
        Toast.makeText(context, context.getString(StringIds.err) + ":" + status, Toast.LENGTH_SHORT).show();
    }

    private void retryFirstChunk() {
        fetchChunk(chunks[0]);
    }

    private void retrySecondChunk() {
        fetchChunk(chunks[1]);
    }

    /**
     * Host-mode speaking. It either plays the prefetched chunk at the host's position or downloads
     * the current text, and in both cases keeps up to two following passages prefetched.
     */
    private void speakFromRequest() {
        // Pooled and free voices are refreshed when they have no key or the list is more than 24
        // hours old; stored user entries are kept.
        if (currentVoice.voiceId == null || currentVoice.tier < 2 && System.currentTimeMillis() - lastFetchTime > 24 * 3600 * 1000L) {
            currentVoice = fetchVoiceList();
            prepareRequest();
        }
        int[] requestParams = ttsHost.getData();
        // Slot 0 is reused only when its key matches the host's current position in the first two
        // values and it has data; otherwise the queue is rebuilt.
        if (chunks[0] == null || chunks[0].key[0] != requestParams[0] || chunks[0].key[1] != requestParams[1] || chunks[0].data == null) {
            String chunkText = ttsHost.getString2(requestParams[2], requestParams[3]);
            // Up to 100 passages that escapeXml rejects are skipped, asking the host for the
            // following position each time.
            for (int i = 0; i < 100 && chunkText != null; i++) {
                chunkText = escapeXml(chunkText);
                if (chunkText != null) break;
                int[] position = ttsHost.getData();
                chunkText = ttsHost.getString2(position[2], position[3]);
            }
            if (chunkText != null) {
                // The slot keys come from the host after each getString2 call, so slot 1 starts
                // where slot 0's text ended.
                int[] firstKey = ttsHost.getData();
                chunks[0] = new AudioChunk(firstKey, chunkText);
                chunkText = ttsHost.getString2(firstKey[2], firstKey[3]);
                for (int i = 0; i < 100 && chunkText != null; i++) {
                    chunkText = escapeXml(chunkText);
                    if (chunkText != null) break;
                    int[] position = ttsHost.getData();
                    chunkText = ttsHost.getString2(position[2], position[3]);
                }
                if (chunkText != null) {
                    chunks[1] = new AudioChunk(ttsHost.getData(), chunkText);
                }
            }
            // Restores the host to the position saved at the start, so reading ahead for the
            // prefetch slots does not move it.
            ttsHost.setData(requestParams);
            status = 0;
            // Speaks the text passed to speak, with the saved position as the cache key.
            fetchAudio(requestParams);
            if (!fixedVoice && status < 0) {
                // A 429 on a stored user entry ends speaking with the quota dialog and does not
                // retry.
                if (currentVoice.tier == 2 && status == -429) {
                    if (progressListener != null) {
                        progressListener.onStop(utteranceId, false);
                    }
                    context.runOnUiThread(this::showOver90EndDialog);
                    return;
                }
                // Only a tier-0 voice with another key available is retried; any other failure
                // ends speaking with an error toast.
                if (currentVoice.tier != 0 || !advanceVoice()) {
                    if (progressListener != null) {
                        progressListener.onStop(utteranceId, false);
                    }
                    context.runOnUiThread(this::showStatusErrorToast);
                    return;
                }
                prepareRequest();
                // The retry runs inside enqueueTask, which waits for a network before calling
                // retryChunks.
                enqueueTask(false, () -> retryChunks(requestParams));
                return;
            }
            // The main request succeeded, so both prefetch slots are downloaded now, one after the
            // other on this thread.
            if (chunks[0] != null) {
                fetchChunk(chunks[0]);
                if (chunks[0].status < 0) {
                    if (currentVoice.tier == 0 && advanceVoice()) {
                        prepareRequest();
                    }
                    enqueueTask(false, this::retryFirstChunk);
                }
            }
            if (chunks[1] != null) {
                fetchChunk(chunks[1]);
                if (chunks[1].status < 0) {
                    if (currentVoice.tier == 0 && advanceVoice()) {
                        prepareRequest();
                    }
                    enqueueTask(false, this::retrySecondChunk);
                }
            }
            return;
        }
        // the prefetched chunk matches: wait until its download has finished
        if (chunks[0].status == 0 || chunks[0].status == 1) {
            // Waits at most 1000 × 10 ms, about 10 seconds; a chunk still at 0 or 1 afterwards
            // makes the method return without playing or reporting.
            for (int i = 0; i < 1000; i++) {
                AppUtils.sleepQuietly(10);
                if (chunks[0].status != 0 && chunks[0].status != 1) {
                    break;
                }
            }
        }
        // Only a negative status gets a toast; a timed-out download just returns.
        if (chunks[0].status != 2) {
            if (chunks[0].status < 0) {
                context.runOnUiThread(this::showChunkError);
            }
            return;
        }
        // Marks audio ready before playback so waitAndStop and isSpeaking see it.
        status = 2;
        audioData = chunks[0].data;
        currentChunk = chunks[0];
        // Slot 1 moves to slot 0, and a new slot 1 is built from the text after it.
        chunks[0] = chunks[1];
        chunks[1] = null;
        if (chunks[0] != null) {
            String nextText = ttsHost.getString2(chunks[0].key[2], chunks[0].key[3]);
            for (int i = 0; i < 100 && nextText != null; i++) {
                nextText = escapeXml(nextText);
                if (nextText != null) break;
                int[] position = ttsHost.getData();
                nextText = ttsHost.getString2(position[2], position[3]);
            }
            if (nextText != null) {
                chunks[1] = new AudioChunk(ttsHost.getData(), nextText);
            }
            // Restores the host position after reading ahead, as in the rebuild branch.
            ttsHost.setData(requestParams);
        }
        // Passes key[0] and key[2] of the chunk about to play to the host.
        ttsHost.setPair(currentChunk.key[0], currentChunk.key[2]);
        // At rate 1.0 this pause is 100 ms; see setSpeechRate.
        AppUtils.sleepQuietly(pauseMillis);
        startPlayback();
        // Slot 1 is downloaded while slot 0 plays, so it is usually ready when the host asks for
        // the next passage.
        if (chunks[1] != null) {
            fetchChunk(chunks[1]);
            if (chunks[1].status < 0) {
                if (currentVoice.tier != 0 || !advanceVoice()) {
                    enqueueTask(false, this::fetchSecondChunk);
                } else {
                    prepareRequest();
                    enqueueTask(false, this::fetchSecondChunk);
                }
            } else if (currentVoice.tier == 0 && quotaMillis > 0 && charCount > quotaMillis && advanceVoice()) {
                // On success a tier-0 voice that has gone past the fetched limit moves to the next
                // key before the next request; charCount is not reset here.
                prepareRequest();
            }
        }
    }

    /**
     * Posted when startSpeaking finds a non-Wi-Fi network while Wi-Fi-only is set.
     */
    private void reportWifiOnlyUi() {
        if (stopCallback != null) {
            stopCallback.run();
        } else {
            stop();
        }
        Toast.makeText(context, context.getString(StringIds.tts) + ":" + context.getString(StringIds.onlywifi), Toast.LENGTH_SHORT).show();
    }

    /**
     * Waits 3 seconds, then up to 50 × 100 ms more until audio is ready (status 2), then calls
     * stop; about 8 seconds at most.
     */
    private void waitAndStop() {
        AppUtils.sleepQuietly(3000);
        for (int i = 0; i < 50 && status != 2; i++) {
            AppUtils.sleepQuietly(100);
        }
        stop();
    }

    /**
     * Picks a random free voice when any exist; otherwise moves to the pool entry after the
     * current one, so with six entries index 5 wraps to 0. Returns true without changing
     * currentVoice when the current voice is not in the pool, and false when there are no free
     * voices and at most one pool entry.
     */
    private boolean advanceVoice() {
        VoiceEntry entry;
        if (freeVoices.size() > 0) {
            entry = (VoiceEntry) freeVoices.get((int) (SystemClock.uptimeMillis() % freeVoices.size()));
        } else if (voicePool.size() > 1) {
            int index = voicePool.indexOf(currentVoice);
            if (index < 0) {
                return true;
            }
            entry = (VoiceEntry) voicePool.get((index + 1) % voicePool.size());
        } else {
            return false;
        }
        currentVoice = entry;
        return true;
    }

    /**
     * dataSource reads the audioData field when MediaPlayer asks for bytes, so audioData must hold
     * the audio before this call and keep it while it plays. Playback starts in preparedListener.
     */
    private synchronized void startPlayback() {
        mediaPlayer.reset();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setDataSource(dataSource);
        mediaPlayer.prepareAsync();
    }

    /**
     * Runs a follow-up step once at a time. Status 3 and the lock block other calls until
     * something changes status, and the task runs while holding the lock, so other threads calling
     * startPlayback or enqueueTask wait for it.
     */
    private synchronized void enqueueTask(boolean isFirst, Runnable task) {
        // Off Wi-Fi with Wi-Fi-only set, speaking stops instead of retrying.
        if (networkType != 1 && (flags & 0x4000) != 0) {
            stopped = true;
            context.runOnUiThread(this::reportWifiOnly);
        } else if (status != 3 && !stopped) {
            // Clears the speaking flag, so isSpeaking reports false while the step runs unless a
            // download is in progress.
            status = 3;
            clearSpeakingFlag();
            // With isFirst, a null text finishes the utterance at once and any other text restarts
            // startSpeaking.
            if (isFirst) {
                if (text == null) {
                    progressListener.onDone(utteranceId);
                } else {
                    startSpeaking();
                }
            } else {
                // Polls the network up to 100 × 50 ms, about 5 seconds, and runs the task on this
                // thread as soon as any connection exists.
                int retries = 0;
                while (retries < 100) {
                    updateNetworkType();
                    if (networkType > 0) {
                        task.run();
                        return;
                    }
                    retries++;
                    AppUtils.sleepQuietly(50);
                }
                // No network came back: speaking ends through stop, or through the failure dialog
                // when a host callback is set.
                stopped = true;
                if (stopCallback == null) {
                    stop();
                } else {
                    context.runOnUiThread(this::showNetworkFailureDialog);
                }
            }
        }
    }

    /**
     * Rewrites the first line of MainActivity.sharedPath and persists it. Each entry whose second
     * field equals voiceId becomes "tier,voiceId,chars,yyyyMM" for the current month, so
     * "n,k,100,old\tm,j" with voiceId k and 500 chars becomes "n,k,500,<current month>\tm,j". stop
     * passes the voice name as tier, matching how selectVoice reads field 0.
     */
    public static void saveQuota(Context context, String tier, String voiceId, int chars) {
        if (tier == null || voiceId == null || MainActivity.sharedPath == null) {
            return;
        }
        // Only the first two lines are kept when the value is written back.
        String[] lines = MainActivity.sharedPath.split("\n");
        String[] entries = lines[0].split("\t");
        StringBuilder builder = new StringBuilder();
        for (String entry : entries) {
            builder.append('\t');
            String[] fields = entry.split(",");
            if (fields.length > 1 && fields[1].equals(voiceId)) {
                builder.append(tier + "," + voiceId + "," + chars + "," + new SimpleDateFormat("yyyyMM").format(new Date()));
            } else {
                builder.append(entry);
            }
        }
        // Each entry was prefixed with a tab, so substring(1) drops the leading one.
        MainActivity.sharedPath = lines.length > 1 ? builder.substring(1) + "\n" + lines[1] : builder.substring(1);
        MainActivity.saveSettings(context);
    }

    /**
     * Downloads text for the current voice and starts playing it, leaving the outcome in status.
     * Callers check status afterwards.
     */
    private void fetchAudio(int[] key) {
        try {
            // The cache is used only in host mode; a hit plays at once without a request or any
            // character counting.
            if (ttsHost != null) {
                byte[] cached = CachingTtsEngine.readCachedAudio(ttsHost.getBookKey(), key, context, speechRate, voiceName);
                if (cached != null) {
                    audioData = cached;
                    startPlayback();
                    status = 2;
                    return;
                }
            }
            // rateHolder.rate is filled by setSpeechRate, so the rate must be set before speaking.
            String escapedText = "<prosody rate='" + rateHolder.rate.value + "'>" + text + "</prosody>";
            // voiceName.substring(0, 5) throws for names under five chars; the catch below then
            // sets status to -1.
            Request request = requestBuilder.post(RequestBody.create(mediaType,
                    String.format(NativeStrings.resolveAltE(context),
                            voiceName.substring(0, 5),
                            voiceName,
                            escapedText)))
                    .build();
            Response response = httpClient.newCall(request).execute();
            audioData = null;
            // A non-2xx reply stores the negated code, so 429 becomes -429, which callers check
            // for on stored user entries.
            if (response.code() / 100 != 2) {
                status = -response.code();
                response.close();
                return;
            }
            // The markup and entities are counted too, so "a&b" counts its escaped form plus the
            // prosody tags.
            lastCharCount = countChars(escapedText);
            // Only tier 2 counts toward usedChars, after resetting it once quotaStart has passed;
            // tier 1 is not counted.
            if (currentVoice.tier == 2) {
                if (System.currentTimeMillis() > quotaStart) {
                    quotaStart = AppUtils.getNextMonthMillis();
                    currentVoice.usedChars = 0;
                }
                currentVoice.usedChars += lastCharCount;
            } else if (currentVoice.tier == 0) {
                // Tier-0 usage feeds the limit check in speakFromRequest.
                charCount += lastCharCount;
            }
            // Status 1 while the body is read makes isSpeaking true during the download.
            status = 1;
            responseBuffer.reset();
            InputStream inputStream = response.body().byteStream();
            long bytesRead;
            while ((bytesRead = inputStream.read(readBuffer)) > 0L) {
                responseBuffer.write(readBuffer, 0, (int) bytesRead);
            }
            // toByteArray copies, so the shared buffer can be reset by the next fetchAudio without
            // touching audioData.
            audioData = responseBuffer.toByteArray();
            response.close();
            // Playback starts before status becomes 2.
            startPlayback();
            status = 2;
        } catch (Exception e) {
            status = -1;
        }
    }

    /**
     * Same request and counting as fetchAudio, but the bytes and status go into the chunk and
     * nothing plays. It needs ttsHost, so only host mode calls it.
     */
    private void fetchChunk(AudioChunk chunk) {
        try {
            // A cached chunk skips the network and is not counted.
            byte[] cached = CachingTtsEngine.readCachedAudio(ttsHost.getBookKey(), chunk.key, context, speechRate, voiceName);
            if (cached != null) {
                chunk.data = cached;
                chunk.status = 2;
                return;
            }
            String escapedText = "<prosody rate='" + rateHolder.rate.value + "'>" + chunk.text + "</prosody>";
            Request request = requestBuilder.post(RequestBody.create(mediaType,
                    String.format(NativeStrings.resolveAltE(context),
                            voiceName.substring(0, 5),
                            voiceName,
                            escapedText)))
                    .build();
            Response response = httpClient.newCall(request).execute();
            chunk.data = null;
            if (response.code() / 100 != 2) {
                chunk.status = -response.code();
                response.close();
                return;
            }
            lastCharCount = countChars(escapedText);
            if (currentVoice.tier == 2) {
                if (System.currentTimeMillis() > quotaStart) {
                    quotaStart = AppUtils.getNextMonthMillis();
                    currentVoice.usedChars = 0;
                }
                currentVoice.usedChars += lastCharCount;
            } else if (currentVoice.tier == 0) {
                charCount += lastCharCount;
            }
            chunk.status = 1;
            tempOutput.reset();
            InputStream inputStream = response.body().byteStream();
            long bytesRead;
            while ((bytesRead = inputStream.read(tempBuffer)) > 0L) {
                tempOutput.write(tempBuffer, 0, (int) bytesRead);
            }
            chunk.data = tempOutput.toByteArray();
            response.close();
            chunk.status = 2;
        } catch (Exception e) {
            chunk.status = -1;
        }
    }

    /**
     * Posts an error-report dialog with the engine id and stack trace, unless bit 26 of
     * MainActivity.optionFlags is already set.
     */
    private void showTtsErrorDialog(Exception exception) {
        if ((MainActivity.optionFlags & (1 << 26)) != 0) return;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String stackTrace = "tts error:" + getDefaultEngine() + "\n\n" + AppUtils.stackTraceToString(exception);
                new MessageDialog(context, context.getString(StringIds.tts) + " " + context.getString(StringIds.err),
                        context.getString(StringIds.ttserror),
                        context.getString(StringIds.senderror),
                        false, true, true, null, false) {
                    @Override
                    public void onNegative() {
                        // Either button sets bit 26 and saves settings when isDoNotShowAgain()
                        // returns false; the positive button also mails the stack trace through
                        // AppUtils.
                        if (!isDoNotShowAgain()) {
                            MainActivity.optionFlags |= 1 << 26;
                            MainActivity.saveSettings(CloudTtsEngine.this.context);
                        }
                    }

                    @Override
                    public void onPositive() {
                        if (!isDoNotShowAgain()) {
                            MainActivity.optionFlags |= 1 << 26;
                            MainActivity.saveSettings(CloudTtsEngine.this.context);
                        }
                        AppUtils.sendErrorMail(CloudTtsEngine.this.context, stackTrace);
                    }
                }.showDialog();
            }
        });
    }

    /**
     * Shown only when bit 1 << 23 is set and a stored user entry is in use.
     */
    public void showUsedQuotaToast() {
        if ((flags & (1 << 23)) != 0 && currentVoice.tier == 2) {
            Toast.makeText(context, context.getString(StringIds.usedquota) + " " + AppUtils.formatCount(currentVoice.usedChars, ""), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the host callback, which also registers the connectivity receiver, sets the language
     * and rate 0.8 ("-20%"), speaks a fixed notice, and queues waitAndStop.
     */
    public void changeEngineLanguage(Locale locale) {
        setStopCallback(null);
        setLanguage(locale);
        setSpeechRate(0.8f);
        // The null utteranceId skips the reward check in speak, so the notice uses the voice
        // selectVoice just chose.
        speak(Locale.KOREAN.getLanguage().equals(locale.getLanguage()) ? "읽어주기 엔진이 변경되었습니다." : Locale.JAPANESE.getLanguage().equals(locale.getLanguage()) ? "読み取りエンジンが変更されました。" : Locale.CHINESE.getLanguage().equals(locale.getLanguage()) ? "已更改讀取引擎。" : AppUtils.spanishLocale.getLanguage().equals(locale.getLanguage()) ? "Se ha cambiado el motor de lectura." : AppUtils.turkishLocale.getLanguage().equals(locale.getLanguage()) ? "Okuma motoru değişti." : "The TTS engine has been changed.", 0, null, null);
        submitTask(this::waitAndStop);
    }

    void clearSpeakingFlag() {
        speaking = false;
    }

    public int getLastCharCount() {
        return lastCharCount;
    }

    String currentVoiceLabel() {
        return voiceLabelFor(context, flags);
    }

    /**
     * Must run before speak: it is the only place connectivityManager is set, and
     * updateNetworkType uses it. Each call unregisters the previous receiver before registering a
     * new one.
     */
    @Override
    public void setStopCallback(Runnable stopCallback) {
        if (connectivityReceiver != null) {
            try {
                context.unregisterReceiver(connectivityReceiver);
            } catch (Exception ignored) {
            }
        }
        this.stopCallback = stopCallback;
        // Reads the network state at once, so speak's no-network check works before any broadcast
        // arrives.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        updateNetworkType();
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    updateNetworkType();
                }
            }
        };
        // Android 14 (API 34) and above require an export flag for receivers registered at run
        // time.
        if (Build.VERSION.SDK_INT > 33) {
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public String getDefaultEngine() {
        return "my.dorvitra.t-t-s-2";
    }

    @Override
    public Voice getVoice() {
        // A new Voice each call, with quality and latency 0 and no features.
        return new Voice(voiceName, locale, 0, 0, true, new HashSet());
    }

    @Override
    public int isLanguageAvailable(Locale locale) {
        // Every locale is reported with result 0; unsupported languages are caught later by
        // setLanguage.
        return 0;
    }

    @Override
    public boolean isSpeaking() {
        // True while speak is in progress or while a response body is being read (status 1).
        return speaking || status == 1;
    }

    @Override
    public int setLanguage(Locale locale) {
        this.locale = locale;
        // Returns -1 when selectVoice marks the language unsupported.
        return selectVoice();
    }

    @Override
    public int setOnUtteranceProgressListener(UtteranceProgressListener listener) {
        progressListener = listener;
        return 0;
    }

    /**
     * speedPercent = round((rate − 1) × 100); rate 1.8 gives 80. Tiers below 2 are capped at 50
     * (rate 1.5) and all tiers at 100 (2.0). Rate 0.8 sends "-20%", 1.0 sends "0%", and 1.5 sends
     * "+50%". Without a voice (a language setLanguage found unsupported) the cap applies.
     */
    @Override
    public int setSpeechRate(float rate) {
        int speedPercent = Math.round((rate - 1) * 100);
        if ((currentVoice == null || currentVoice.tier < 2) && speedPercent > 50) {
            speechRate = 1.5f;
            context.runOnUiThread(this::showSpeedLimitToast);
            speedPercent = 50;
        } else if (speedPercent <= 100) {
            speechRate = rate;
        } else {
            speechRate = 2.0f;
            context.runOnUiThread(this::showSpeedLimit20Toast);
            speedPercent = 100;
        }
        // pauseMillis = 100 / rate⁴, truncated: rate 1.0 gives 100 ms, 1.5 gives 19 ms, and 0.8
        // gives 244 ms.
        pauseMillis = (int) (100 / speechRate / speechRate / speechRate / speechRate);
        rateHolder.setRate((speedPercent <= 0 ? "" : "+") + speedPercent + "%");
        return 0;
    }

    /**
     * Unregisters the receiver, releases the player and shuts down the pool; a later submitTask
     * would create a new pool, but the player stays released.
     */
    @Override
    public void shutdown() {
        if (connectivityReceiver != null && context != null) {
            try {
                context.unregisterReceiver(connectivityReceiver);
            } catch (Exception ignored) {
            }
        }
        mediaPlayer.release();
        executor.shutdown();
    }

    /**
     * Returns -1 after posting a dialog when speaking cannot start, and 0 otherwise, including
     * when nothing is speakable.
     */
    @Override
    public int speak(CharSequence textToSpeech, int queueMode, Bundle params, String utteranceId) {
        long getRewardTimestamp;
        // Outside fixed mode, with a non-null utteranceId and a voice that is not a stored user
        // entry, an absent or expired reward (same 1200999 ms window as selectVoice) forces a
        // stored entry.
        if (!fixedVoice && (currentVoice == null || currentVoice.tier < 2) && utteranceId != null && ((getRewardTimestamp = AdBannerController.getRewardTimestamp(context)) <= 0 || System.currentTimeMillis() - getRewardTimestamp > 1200999)) {
            // With no stored entries allowed or available, speaking is refused with the quota
            // dialog.
            if ((flags & 1 << 24) != 0 || voiceList.size() <= 0) {
                context.runOnUiThread(() -> showOver90Dialog(getRewardTimestamp));
                return -1;
            }
            // selectVoice takes its stored-entry branch here because the reward check just failed,
            // and the request is rebuilt for that voice.
            selectVoice();
            prepareRequest();
        }
        if (unsupported) {
            context.runOnUiThread(this::showUnsupportedLanguageDialog);
            return -1;
        }
        // The connection check runs only before the first request and outside a follow-up step,
        // and it rereads the network once before refusing.
        if (status != 3 && httpClient == null && networkType == 0) {
            updateNetworkType();
            if (networkType == 0) {
                context.runOnUiThread(this::showNoInternetDialog);
                return -1;
            }
        }
        speaking = true;
        this.utteranceId = utteranceId;
        // Unspeakable text finishes the utterance at once with onDone and no request.
        text = escapeXml(textToSpeech);
        if (text == null) {
            if (progressListener != null) {
                progressListener.onDone(this.utteranceId);
            }
            return 0;
        }
        startSpeaking();
        return 0;
    }

    /**
     * Marks stopped, halts the player and saves usage for stored user entries. The enhancer is
     * released and recreated on the next preparation.
     */
    @Override
    public int stop() {
        stopped = true;
        clearSpeakingFlag();
        mediaPlayer.stop();
        if (currentVoice != null && currentVoice.tier == 2) {
            saveQuota(context, currentVoice.voiceName, currentVoice.voiceId, currentVoice.usedChars);
        }
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }
        // Files in the cache folder older than 7 × 24 hours are deleted before new chunks are
        // written.
        File cacheDir = new File(context.getCacheDir(), ".mp3");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        } else {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (System.currentTimeMillis() - file.lastModified() > 7 * 24 * 3600 * 1000L) {
                        file.delete();
                    }
                }
            }
        }
        // The playing chunk and both prefetched chunks are cached when they have data. In fixed
        // mode these stay null, so the null ttsHost is never passed on.
        if (currentChunk != null && currentChunk.data != null) {
            CachingTtsEngine.writeCachedAudio(currentChunk, ttsHost, cacheDir, speechRate, voiceName);
        }
        if (chunks[0] != null && chunks[0].data != null) {
            CachingTtsEngine.writeCachedAudio(chunks[0], ttsHost, cacheDir, speechRate, voiceName);
        }
        if (chunks[1] != null && chunks[1].data != null) {
            CachingTtsEngine.writeCachedAudio(chunks[1], ttsHost, cacheDir, speechRate, voiceName);
        }
        return 0;
    }

    /**
     * Creates the enhancer on the first preparation after construction or stop, then starts
     * playback.
     */
    final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            if (loudnessEnhancer == null) {
                // The top four flag bits add 10% each: nibble 5 gives gain 1.5 and target
                // round(log10 1.5 × 8000) = 1409; nibble 0 gives 0, and nibble 15 gives 2.5, which
                // is 3184.
                float gain = (((flags >> 28) & 0x0F) * 10 + 100) / 100f;
                loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
                try {
                    loudnessEnhancer.setTargetGain((int) Math.round(Math.log10(gain) * 8000));
                    loudnessEnhancer.setEnabled(true);
                } catch (IllegalStateException e) {
                    // retry once the audio session is ready
                    new Handler().postDelayed(() -> {
                        try {
                            loudnessEnhancer.setTargetGain((int) Math.round(Math.log10(gain) * 8000));
                            loudnessEnhancer.setEnabled(true);
                        } catch (IllegalStateException ignored) {
                        }
                    }, 500);
                }
            }
            // Playback starts even when setting the gain failed.
            mediaPlayer.start();
        }
    };

    /**
     * Reports the utterance done unless speaking was stopped. In fixed mode, a stopped or
     * listener-less engine runs the host callback instead.
     */
    final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            if (progressListener != null && !stopped) {
                progressListener.onDone(utteranceId);
            } else if (fixedVoice && stopCallback != null) {
                stopCallback.run();
            }
        }
    };

    /**
     * Serves audioData to MediaPlayer from memory.
     */
    final MediaDataSource dataSource = new MediaDataSource() {
        @Override
        public void close() {
        }

        @Override
        public long getSize() {
            return audioData.length;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            if (position >= audioData.length) return -1;
            // Reads past the end are clamped: with 10000 bytes, position 8192 and size 4096 copy
            // 1808 bytes, and a position of 10000 or more returns -1.
            if (size + position > audioData.length) {
                size = (int) (audioData.length - position);
            }
            System.arraycopy(audioData, (int) position, buffer, offset, size);
            return size;
        }
    };
}

package ttsserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import localserver.LocalHttpServer;

/**
 * Stands in for the two cloud text-to-speech services the app's engines call, on this machine:
 * an Azure-style one (speech.CloudTtsEngine: POST of SSML to /azure/REGION/cognitiveservices/v1
 * with the key in a header, reply = the audio bytes) and a Google-style one
 * (speech.CachingTtsEngine: POST of JSON to /google/v1/text:synthesize with the key in a header,
 * reply = {"audioContent": base64 audio}). Both synthesise the request's text for real with
 * Debian's espeak-ng (language and rate from the request) and answer with WAV audio (RIFF, 16 bit
 * PCM mono), which is the RIFF output Azure offers and Google's LINEAR16. Any non-empty key is
 * accepted; each key may synthesise charLimit characters (0 = no limit), after that the service
 * answers 429 as the real ones do when a key's quota is used up, and an empty key gets 401.
 * Also served: the key lists the engines fetch once a day (GET /azure/keys, /google/keys: the
 * character limit in thousands, then no extra keys) and the voice samples the key screen plays
 * (GET /samples/NAME: the sample's name spoken). Not part of the app; tests start it in-process,
 * a person with: java -cp CLASSPATH ttsserver.TtsServer [PORT [CHAR_LIMIT]]. It runs on the
 * server and replies of LocalHttpServer, with no folder and no bearer token.
 */
public class TtsServer extends LocalHttpServer {
    /** Header names the engines send the key in, as the endpoints file names them. */
    public static final String AZURE_KEY_HEADER = "Ocp-Apim-Subscription-Key";
    public static final String GOOGLE_KEY_HEADER = "X-Goog-Api-Key";

    private final int charLimit;
    private final Map<String, Integer> usedChars = new HashMap<>();
    /** The text of the last request each service synthesised, and that request's body and key. */
    public volatile String lastAzureText, lastGoogleText, lastBody, lastKey;
    /**
     * How many synthesis requests were answered with audio, and their texts in order; a request is
     * counted once its text, body and key are recorded.
     */
    public volatile int requests;
    public final java.util.List<String> texts = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    public TtsServer(int charLimit) {
        super(null, null);
        this.charLimit = charLimit;
    }

    /**
     * The lines of an endpoints file (the properties NativeStrings reads) that point the engines
     * at this server on port, with one built-in key per engine.
     */
    public static String endpoints(int port) {
        String base = "http://127.0.0.1:" + port;
        String voicesF = "koreacentral,ko-KR-SunHiNeural,ko-KR-InJoonNeural,ko-KR-JiMinNeural,ko-KR-BongJinNeural,ko-KR-SeoHyeonNeural,ko-KR-GookMinNeural";
        String voicesG = "koreacentral,en-US-JennyNeural,en-US-GuyNeural,en-US-AriaNeural,en-US-DavisNeural,en-US-JaneNeural,en-US-JasonNeural";
        StringBuilder sb = new StringBuilder();
        sb.append("resolveAltX=").append(base).append("/azure/%s/cognitiveservices/v1\n");
        sb.append("resolveAltU=").append(AZURE_KEY_HEADER).append('\n');
        sb.append("resolveAltV=X-Microsoft-OutputFormat\n");
        sb.append("resolveAltW=riff-22050hz-16bit-mono-pcm\n");
        sb.append("resolveAltY=application/ssml+xml\n");
        sb.append("resolveAltE=<speak version='1.0' xml:lang='%s'><voice name='%s'>%s</voice></speak>\n");
        sb.append("resolveAltQ=").append(base).append("/azure/keys\n");
        for (String k : new String[]{"resolveAltK", "resolveAltL", "resolveAltM", "resolveAltN", "resolveD", "resolveE", "resolveF", "resolveG", "resolveH", "resolveI"})
            sb.append(k).append("=local-azure-key\n");
        sb.append("splitCsvF=").append(voicesF).append('\n');
        sb.append("splitCsvG=").append(voicesG).append('\n');
        sb.append("splitCsvH=koreacentral,ja-JP-NanamiNeural,ja-JP-KeitaNeural,ja-JP-AoiNeural,ja-JP-DaichiNeural,ja-JP-MayuNeural,ja-JP-NaokiNeural\n");
        sb.append("splitCsvI=koreacentral,zh-CN-XiaoxiaoNeural,zh-CN-YunxiNeural,zh-CN-XiaoyiNeural,zh-CN-YunjianNeural,zh-CN-XiaochenNeural,zh-CN-YunyangNeural\n");
        sb.append("splitCsvJ=koreacentral,es-ES-ElviraNeural,es-ES-AlvaroNeural,es-ES-AbrilNeural,es-ES-ArnauNeural,es-ES-EstrellaNeural,es-ES-DarioNeural\n");
        sb.append("resolveAltO=").append(base).append("/google/v1/text:synthesize\n");
        sb.append("resolveAltP=").append(GOOGLE_KEY_HEADER).append('\n');
        sb.append("resolveAltZ=X-Request-Id\n");
        sb.append("resolveAltR={\"input\":{\"text\":\"%s\"},\"voice\":{\"languageCode\":\"%s\",\"name\":\"%s\",\"ssmlGender\":\"%s\"},\"audioConfig\":{\"audioEncoding\":\"LINEAR16\",\"speakingRate\":%s}}\n");
        sb.append("resolveJ=").append(base).append("/google/keys\n");
        sb.append("resolveC=local-google-key\n");
        sb.append("splitCsvS=Standard-A,Standard-B,Standard-C,Standard-D,Standard-E,Standard-F,Wavenet-A,Wavenet-B,Wavenet-C,Wavenet-D,Wavenet-E,Wavenet-F,Neural2-A,Neural2-B,Neural2-C\n");
        sb.append("splitCsvT=Standard-G,Standard-H,Standard-I,Standard-J,Standard-K,Standard-L,Wavenet-G,Wavenet-H,Wavenet-I,Wavenet-J,Wavenet-K,Wavenet-L,Neural2-G,Neural2-H,Neural2-I\n");
        for (String k : new String[]{"resolveA", "resolveK", "resolveL"})
            sb.append(k).append('=').append(base).append("/samples/\n");
        sb.append("resolveB=").append(base).append("/keys.html\n");
        return sb.toString();
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if ("GET".equals(method) && (path.equals("/azure/keys") || path.equals("/google/keys"))) {
            send(ex, 200, "text/plain", (charLimit / 1000 + "\n").getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && path.startsWith("/samples/")) {
            String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.[a-z0-9]+$", "").replace('_', ' ');
            send(ex, 200, "audio/wav", synthesize(name, "en", 1f, false));
        } else if ("POST".equals(method) && path.matches("/azure/[^/]+/cognitiveservices/v1")) {
            String key = ex.getRequestHeaders().getFirst(AZURE_KEY_HEADER);
            String ssml = new String(body(ex), StandardCharsets.UTF_8);
            if (!allowed(ex, key, ssml.length())) return;
            String lang = attribute(ssml, "xml:lang");
            String rate = attribute(ssml, "rate");
            float speed = 1f;
            if (rate != null && rate.endsWith("%")) speed = 1f + Float.parseFloat(rate.substring(0, rate.length() - 1)) / 100f;
            String text = unescapeXml(ssml.replaceAll("<[^>]*>", "")).replace('\uFFA0', ' ').replaceAll("\\s+", " ").trim();
            lastAzureText = text;
            texts.add(text);
            lastBody = ssml;
            requests++;
            String voice = attribute(ssml, "name");
            send(ex, 200, "audio/x-wav", synthesize(text, lang, speed, voice != null && isMaleAzureVoice(voice)));
        } else if ("POST".equals(method) && path.equals("/google/v1/text:synthesize")) {
            String key = ex.getRequestHeaders().getFirst(GOOGLE_KEY_HEADER);
            String json = new String(body(ex), StandardCharsets.UTF_8);
            JsonObject request;
            try {
                JsonReader reader = new JsonReader(new StringReader(json));
                reader.setLenient(true);
                request = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                send(ex, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Invalid JSON payload\"}}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String text = request.getAsJsonObject("input").get("text").getAsString();
            if (!allowed(ex, key, text.length())) return;
            JsonObject voice = request.has("voice") ? request.getAsJsonObject("voice") : new JsonObject();
            JsonObject config = request.has("audioConfig") ? request.getAsJsonObject("audioConfig") : new JsonObject();
            String lang = voice.has("languageCode") ? voice.get("languageCode").getAsString() : "en-US";
            float speed = config.has("speakingRate") ? config.get("speakingRate").getAsFloat() : 1f;
            boolean male = voice.has("ssmlGender") && "MALE".equals(voice.get("ssmlGender").getAsString());
            lastGoogleText = text;
            texts.add(text);
            lastBody = json;
            requests++;
            JsonObject reply = new JsonObject();
            reply.addProperty("audioContent", Base64.getEncoder().encodeToString(synthesize(text, lang, speed, male)));
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** 401 without a key, 429 once the key's characters are used up; counts chars otherwise. */
    private synchronized boolean allowed(HttpExchange ex, String key, int chars) throws IOException {
        if (key == null || key.trim().length() == 0) {
            send(ex, 401, "text/plain", "missing key".getBytes(StandardCharsets.UTF_8));
            return false;
        }
        int used = usedChars.containsKey(key) ? usedChars.get(key) : 0;
        if (charLimit > 0 && used + chars > charLimit) {
            send(ex, 429, "text/plain", "quota exceeded".getBytes(StandardCharsets.UTF_8));
            return false;
        }
        usedChars.put(key, used + chars);
        lastKey = key;
        return true;
    }

    private static boolean isMaleAzureVoice(String name) {
        return name.matches(".*-(InJoon|BongJin|GookMin|Guy|Davis|Jason|Keita|Daichi|Naoki|Yunxi|Yunjian|Yunyang|Alvaro|Arnau|Dario)Neural");
    }

    /** espeak-ng speaks text into a WAV file; lang "ko-KR" picks the voice "ko", speed 1 is 175 wpm. */
    static byte[] synthesize(String text, String lang, float speed, boolean male) throws IOException, InterruptedException {
        String code = lang == null ? "en" : lang.toLowerCase().split("-")[0];
        String voice = code.equals("zh") || code.equals("cmn") ? "cmn" : code.equals("en") ? "en-us" : code;
        File out = File.createTempFile("tts", ".wav");
        try {
            Process p = new ProcessBuilder("espeak-ng", "-v", voice + (male ? "+m3" : "+f3"), "-s", String.valueOf(Math.round(175 * speed)), "--stdin", "-w", out.getPath())
                    .redirectErrorStream(true).start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            }
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("espeak-ng failed for voice " + voice);
            return Files.readAllBytes(out.toPath());
        } finally {
            out.delete();
        }
    }

    private static String attribute(String xml, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(name) + "\\s*=\\s*['\"]([^'\"]*)['\"]").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String unescapeXml(String s) {
        return s.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * Starts the server and prints the endpoints file lines that point the app at it; save them
     * and run the app with -Dendpoints.file=THAT_FILE (or ENDPOINTS_FILE=THAT_FILE).
     */
    public static void main(String[] args) throws Exception {
        TtsServer server = new TtsServer(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.print(endpoints(port));
        Thread.currentThread().join();
    }
}

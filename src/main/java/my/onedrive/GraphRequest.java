/*
 * Carries one Graph call: its path, extra headers and expected response class in, and the
 * deserialized response that GraphHttpClient stores in result out.
 */
package my.onedrive;

import android.net.Uri;

import com.microsoft.graph.options.HeaderOption;

import java.util.ArrayList;

public class GraphRequest {
    private String path;
    /**
     * Stays null until a 2xx response has been deserialized into responseType.
     */
    Object result;
    /**
     * Holds HeaderOption entries that openConnection2 copies onto the connection.
     */
    ArrayList headers = new ArrayList();
    Class responseType;

    public static String urlEncode(String name) {
        return Uri.encode(name, "UTF-8");
    }

    public void addHeader(String name, String value) {
        headers.add(new HeaderOption(name, value));
    }

    String getPath() {
        return path;
    }

    public Object getResult() {
        return result;
    }

    public GraphRequest(String path, Class responseType) {
        this.path = path;
        this.responseType = responseType;
    }
}

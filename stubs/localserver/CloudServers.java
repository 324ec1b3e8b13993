package localserver;

import java.io.File;

/**
 * Starts the local cloud replacements over one folder (FOLDER/onedrive, FOLDER/gdrive,
 * FOLDER/dropbox) for a person, on the given or free ports, and prints the settings that point
 * the app at them. Tokens and the account are those the sign-in stand-ins hand out by default.
 * Usage: java -cp CLASSPATH localserver.CloudServers FOLDER [GRAPH_PORT DRIVE_PORT DROPBOX_PORT]
 */
public final class CloudServers {
    private CloudServers() {
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        int[] ports = new int[3];
        for (int i = 0; i < 3; i++) ports[i] = args.length > i + 1 ? Integer.parseInt(args[i + 1]) : 0;
        String account = "tester@example.com";
        int g = new GraphServer(new File(root, "onedrive"), "local-onedrive-token", account).start(ports[0]);
        int d = new DriveServer(new File(root, "gdrive"), "local-drive-token", account).start(ports[1]);
        int x = new DropboxServer(new File(root, "dropbox"), "local-dropbox-token", account).start(ports[2]);
        System.out.println("graph_url   = http://127.0.0.1:" + g + "/v1.0");
        System.out.println("drive_url   = http://127.0.0.1:" + d + "/");
        System.out.println("dropbox_url = http://127.0.0.1:" + x);
        Thread.currentThread().join();
    }
}

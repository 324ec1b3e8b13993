package my.download;

import java.io.File;

/**
 * Posted by MainActivity.openFileEntry when an encrypted archive has no stored password: asks
 * for it on the UI thread, and the open goes on with the same arguments once it is given.
 */
class PasswordPromptTask implements Runnable {
    final MainActivity activity;
    final ArchiveDocument archive;
    final String password;
    final File file;
    final String start;
    final boolean next;
    final int flags;
    final int viewer;
    final ArchiveDocument document;

    PasswordPromptTask(MainActivity activity, ArchiveDocument archive, String password, File file, String start,
            boolean next, int flags, int viewer, ArchiveDocument document) {
        this.activity = activity;
        this.archive = archive;
        this.password = password;
        this.file = file;
        this.start = start;
        this.next = next;
        this.flags = flags;
        this.viewer = viewer;
        this.document = document;
    }

    @Override
    public void run() {
        MainActivity.runFileOperation(activity, archive, password, file, start, next, flags, viewer, document);
    }
}

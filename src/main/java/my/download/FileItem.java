/*
 * Defines list entries that each expose a title, a subtitle, a File and an int type, and five
 * nested classes fill these in for archives, folders, documents, headers and groups. Archives have
 * the fixed type 101 and folders 100, while documents, headers and groups carry a type set at
 * construction. Each class defines equality over its own chosen fields and hashes the same fields
 * or a subset of them, so equal entries always share a hash code and stay consistent as set
 * members or map keys.
 */
package my.download;

import app.storage.StorageFile;

import java.io.File;

/**
 * getType gives the numeric kind of an entry. What getSubtitle returns differs by class; for
 * example, it is the name for a group and an "I" or "T" flag for a header.
 */
public interface FileItem {
    public CharSequence getTitle();
    public String getSubtitle();
    public File get();
    public int getType();

    /**
     * Archive entry whose getType is always 101.
     */
    class ArchiveItem implements FileItem {
        File file;
        CharSequence title;
        String subtitle;

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public String getSubtitle() {
            return subtitle;
        }

        public ArchiveItem(File file, CharSequence title, String subtitle){
            this.file = file;
            this.title = title;
            this.subtitle = subtitle;
        }

        /**
         * Equal when both file and title match, with null matching null. Using getClass rather
         * than instanceof keeps an ArchiveItem from equalling a FolderItem that has the same
         * fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            ArchiveItem other = (ArchiveItem) o;
            if (file == null) {
                if (other.file != null) return false;
            } else if (!file.equals(other.file)) return false;
            if (title == null) {
                if (other.title != null) return false;
            } else if (!title.equals(other.title)) return false;
            return true;
        }

        @Override
        public File get() {
            return file;
        }

        @Override
        public int getType() {
            return 101;
        }

        /**
         * Hashes only file, which is enough because equal items already share a file; two items
         * with the same file but different titles simply collide.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }
    }

    /**
     * Same fields and equality as ArchiveItem, but getType returns 100.
     */
    class FolderItem implements FileItem {
        File file;
        CharSequence title;
        String subtitle;

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public String getSubtitle() {
            return subtitle;
        }

        public FolderItem(File file, CharSequence title, String subtitle){
            this.file = file;
            this.title = title;
            this.subtitle = subtitle;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            FolderItem other = (FolderItem) o;
            if (file == null) {
                if (other.file != null) return false;
            } else if (!file.equals(other.file)) return false;
            if (title == null) {
                if (other.title != null) return false;
            } else if (!title.equals(other.title)) return false;
            return true;
        }

        @Override
        public File get() {
            return file;
        }

        @Override
        public int getType() {
            return 100;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }
    }

    /**
     * Document entry whose type and mode default to 1 and 0 with the three-argument constructor;
     * the six-argument constructor sets them along with tag.
     */
    class DocumentItem implements FileItem {
        File file;
        String title;
        String subtitle;
        int type = 1;
        int mode = 0;
        String tag;

        public DocumentItem(File file, String title, String subtitle) {
            this.file = file;
            this.title = title;
            this.subtitle = subtitle;
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public String getSubtitle() {
            return subtitle;
        }

        public int getMode() {
            return mode;
        }

        public DocumentItem(File file, String title, String subtitle, int type, int mode, String tag){
            this.file = file;
            this.title = title;
            this.subtitle = subtitle;
            this.type = type;
            this.mode = mode;
            this.tag = tag;
        }

        /**
         * Identity is subtitle plus file. Title, type, mode and tag are ignored, so two entries
         * for one file with different subtitles are distinct.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            DocumentItem other = (DocumentItem) o;
            if (subtitle == null) {
                if (other.subtitle != null) return false;
            } else if (!subtitle.equals(other.subtitle)) return false;
            if (file == null) {
                if (other.file != null) return false;
            } else if (!file.equals(other.file)) return false;
            return true;
        }

        @Override
        public File get() {
            return file;
        }

        @Override
        public int getType() {
            return type;
        }

        /**
         * Combines subtitle and file, the same pair that equals compares: result = 31 * (31 +
         * subtitle hash) + file hash.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((subtitle == null) ? 0 : subtitle.hashCode());
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }
    }

    /**
     * Header entry whose label stays "-%" unless a non-null label is passed in.
     */
    class HeaderItem implements FileItem {
        Object data;
        File file;
        CharSequence label = "-%";
        int count = 0;
        CharSequence summary;
        boolean inline;
        int type;

        /**
         * Only this constructor sets type to 100 and stores a StorageFile as data; the other two
         * constructors leave type at 0.
         */
        public HeaderItem(StorageFile data, File file, CharSequence label) {
            this.file = file;
            this.data = data;
            type = 100;
            if (label != null) this.label = label;
        }

        @Override
        public CharSequence getTitle() {
            return label;
        }

        /**
         * Reports the inline flag as "I" when true and "T" when false, rather than returning a
         * line of text.
         */
        @Override
        public String getSubtitle() {
            return inline ? "I" : "T";
        }

        public Object getData() {
            return data;
        }

        /**
         * Here data is the same File. The four-argument constructor below leaves data null and
         * sets inline and summary instead.
         */
        public HeaderItem(File file, CharSequence label) {
            this.file = file;
            data = file;
            if (label != null) this.label = label;
        }
        
        public HeaderItem(File file, CharSequence label, boolean inline, CharSequence summary) {
            this.file = file;
            if (label != null) this.label = label;
            this.inline = inline;
            this.summary = summary;
        }

        /**
         * Headers match on file alone, so label, summary, inline and type do not affect equality.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            HeaderItem other = (HeaderItem) o;
            if (file == null) {
                if (other.file != null) return false;
            } else if (!file.equals(other.file)) return false;
            return true;
        }

        @Override
        public File get() {
            return file;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }
    }

    /**
     * Group entry identified by name; its File is a synthetic path built from groupId.
     */
    class GroupItem implements FileItem {
        private String name;
        private CharSequence title;
        private int groupId;
        public File file;

        /**
         * Only builds a File object from the id, so 5 gives /my.dorvitra.group/5; new File does
         * not touch the file system.
         */
        static File createGroupFile(int groupId) {
            return new File("/my.dorvitra.group/" + groupId);
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public String getSubtitle() {
            return name;
        }

        public GroupItem(String name, CharSequence title, int groupId) {
            this.name = name;
            this.title = title;
            this.groupId = groupId;
            file = createGroupFile(groupId);
        }

        /**
         * Equality and the hash use only name, so two groups with the same name but different ids
         * or titles count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            GroupItem other = (GroupItem) o;
            if (name == null) {
                if (other.name != null) return false;
            } else if (!name.equals(other.name)) return false;
            return true;
        }

        @Override
        public File get() {
            return file;
        }

        /**
         * Returns the group id as the type, so a group's type is whatever id it was built with.
         */
        @Override
        public int getType() {
            return groupId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }
    }
}

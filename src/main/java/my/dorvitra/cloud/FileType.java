package my.dorvitra.cloud;

/**
 * The kind of a document handed to the OneDrive conversion, known by the extension of its name
 * (a bare extension such as "docx" is taken as it is).
 */
public class FileType {
    final String extension;

    private FileType(String extension) {
        this.extension = extension;
    }

    public static FileType fromName(String name) {
        int dot = name.lastIndexOf('.');
        return new FileType((dot < 0 ? name : name.substring(dot + 1)).toLowerCase());
    }
}

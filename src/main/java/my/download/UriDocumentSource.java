package my.download;

public class UriDocumentSource {
}

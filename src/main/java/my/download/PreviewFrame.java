package my.download;

public class PreviewFrame {
}

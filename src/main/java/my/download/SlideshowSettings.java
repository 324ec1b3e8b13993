package my.download;

public class SlideshowSettings {
}

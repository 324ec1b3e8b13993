package my.download;

public class BitmapUtils implements PageSource {
	public interface ImageSource {
		String getName();
		Object get();
	}
}

package my.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ImageViewView extends View {
	public ImageViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

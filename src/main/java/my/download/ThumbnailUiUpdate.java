/*
 * Applies a loaded thumbnail and label to a list row, but only if the row's image view is still
 * tagged "position\tname" for the same item, such as "4\ta.jpg". With a bitmap it sets and fits
 * the image, appends the label and clears the color filter. Without a bitmap it appends only the
 * label.
 */
package my.download;

import my.dorvitra.FilesystemFragmentV21;

class ThumbnailUiUpdate implements Runnable {

	final SearchThumbnailLoader loader;

	@Override
	public void run() {
		String tag = (String)loader.imageView.getTag();
		if (loader.result != null && loader.result.bitmap != null) {
			if (tag != null && tag.equals(loader.position + "\t" + loader.file.getName())) {
				loader.imageView.setImageBitmap(loader.result.bitmap);
				FilesystemFragmentV21.fitBitmap(loader.imageView, loader.result.bitmap, loader.adapter.width, loader.adapter.height);
				if (loader.infoView != null && loader.result.label != null) loader.infoView.setText(loader.infoView.getText() + loader.result.label);
				loader.imageView.clearColorFilter();
			}
		} else if (tag != null && tag.equals(loader.position + "\t" + loader.file.getName()) && loader.infoView != null && loader.result != null && loader.result.label != null) loader.infoView.setText(loader.infoView.getText() + loader.result.label);
	}

	ThumbnailUiUpdate(SearchThumbnailLoader loader) {
		super();
		this.loader = loader;
	}

}

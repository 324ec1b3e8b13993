/*
 * Declares how the viewer queries and moves through a reader's pages by index, position and page
 * size.
 */
package my.download;

public interface ReaderControl {
	PageSource.ImageItem loadTile(int pageIndex, int width, int height, int orientation);
	PageSource getSource();
	int getPageCount();
	String getHistory();
	String getPageTitle(int pageIndex);
	int getPageIndexOf(int v);
	String getPagePath(int i);
	String getPageUri(int i);
	void setCurrentPosition(int pageNumber);
	int getCurrentPosition();
	void setPageSize(int width, int height);
	void goToPage(int originalPageNumber);
	int getPageHeight(int width);
	String[] getPageNames();
}

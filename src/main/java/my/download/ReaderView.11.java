package my.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public abstract class ReaderView extends View {

	static Typeface boldTypeface;

	static Typeface boldTypeface2;

	static AudioManager audioManager;

	static int redrawDelayMs = 70;

	static Typeface sansTypeface = Typeface.create(
			Typeface.SANS_SERIF, 0);

	static long animationDuration = 800;

	static int LINE_SPACED = 1;

	int pageIndex;
	BookSource textSource;
	int itemsPerPage, firstLineIndex, charOffset;
	boolean scrollX;
	boolean autoPlayNext, isDragging, busy, isEpubFull, bottomEdgeSwipe;
	protected boolean autoScroll2;
	Bitmap pageBitmap;
	ScaleGestureDetector scaleDetector;
	int autoMode;
	long lastDrawTime;
	boolean highlightedSearchWord;
	private boolean animating2, finishing;
	private int backgroundColor;
	TextViewActivity activity;
	Window window;
	Bitmap bitmapCache;
	private int viewHeight;
	int viewMode;
	private boolean hasColorBar;
	private int viewWidth;
	private SimpleDateFormat dateFormat;
	private int bottomMargin;
	int contentTop, contentBottom;
	int x, y;
	Runnable clickRunnable;
	private final Paint paint = new Paint();
	float[] hsv = new float[3];

	FloatPoint cornerD=new FloatPoint(), centerRegion=new FloatPoint();

	// current gesture state, 0 when idle
	int touchState;
	final Handler handler;
	private final Runnable pendingRunnable;
	int lineCounter;
	// recent drag velocities, at most five
	final ArrayList<Integer> bookmarkList;
	int displayFlags2;
	private BitmapFactory.Options bitmapOptions;
	private final Rect tempRect;
	int highlightFrom;
	int columnRemaining;
	int dragThreshold2;
	PointF touchPoint;
	private PointF currentPoint;
	long animStartTime, animEndTime;
	TextPaginator pageLayout;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Recorded before any early return, so even events that are swallowed still count as
		// interaction.
		activity.lastInteractionTime = SystemClock.uptimeMillis();
		if(animating2){
			return true;
		}
		if(autoPlayNext && activity.ttsActive){
			if(!activity.isControlsHidden()){
				activity.ttsControls.setVisibility(View.VISIBLE);
				activity.lastTapTime=System.currentTimeMillis();
			}
			return true;
		}
		activity.hideControls(true);
		if (pageBitmap!=null && scaleDetector!=null)
			if (scaleDetector.onTouchEvent(ev)) {
				// While the gesture is in state 9, a touch the scale detector handled goes no
				// further.
				if (touchState == 9)
					return true;
			}
		final PointF p = currentPoint;
		p.set(ev.getX(), ev.getY());

		switch (ev.getAction()) {

		case MotionEvent.ACTION_MOVE: {
			if (touchState == 6 || touchState == 8 || pageBitmap==null && isDragging
					|| touchPoint.y < dragThreshold2 || touchState == 10)
				return true;
			final float dx = p.x - touchPoint.x,  dy = p.y - touchPoint.y;

			if (activity.slideMode && !activity.slidePaused
					&& (Math.abs(dx) > columnRemaining || Math.abs(dy) > columnRemaining)) {
				activity.toggleSlide();
				touchState = 0;
				return true;
			}

			if (pageBitmap!=null) {//pdf
				if (touchState == 2 || (touchState == 1
								|| touchState == 4
								|| touchState == 11)
								&& (Math.abs(dy) > columnRemaining || Math
										.abs(dx) > columnRemaining)) {
					// A false result turns an active drag into state 11, which a later ACTION_UP
					// only resets. On success the reference point moves, so the next dx and dy are
					// measured from here.
					if(!adjustMatrixBounds(dx, dy)){
						if (touchState == 2)
							touchState = 11;
					}
					else {
						touchState = 2;
						touchPoint.x=p.x;
						touchPoint.y=p.y;
					}
				}
				return true;
			}
			// Text scrolls by drag only once scrolling has started, or when the low byte of
			// touchMode is positive and the move is mostly vertical and past columnRemaining. A
			// larger move that fails this becomes state 4, which ACTION_UP handles as a swipe.
			if (touchState != 2 && ((MainActivity.touchMode & 0xff) <= 0 || !(Math.abs(dy) > Math.abs(dx))
					|| !(Math.abs(dy) > columnRemaining))) {
				if (Math.abs(dy) > columnRemaining || Math.abs(dx) > columnRemaining)
					touchState = 4;
				return true;
			}
			if(finishing) return true;
			touchState = 2;
			animEndTime = SystemClock.uptimeMillis();
			if ((MainActivity.touchMode & 0xff) == 2 && animStartTime > 0 ) {
				// Velocity in pixels per second, e.g. 30 px over 15 ms gives 2000.
				final int cc = Math.round((p.y-touchPoint.y) * 1000.f / (animEndTime - animStartTime));
				if (cc != 0) synchronized (bookmarkList) {
					// Dropping the oldest sample keeps the list at five.
					if(bookmarkList.size()==5) bookmarkList.remove(0);
					bookmarkList.add(cc);
				}
			}
			// Moving the reference point each step makes both dy and the next velocity sample
			// cover only the last step.
			touchPoint.x=p.x;
			touchPoint.y=p.y;
			animStartTime = animEndTime;
			onScroll(dy, true);
			if (activity.ttsActive && !activity.ttsPaused
					&& (MainActivity.touchMode & 0xff) > 0 && lineCounter>0) {
				resetViewerState();
			}
			return true;
		}

		case MotionEvent.ACTION_DOWN:
			finishing=false;
			lineCounter=0;
			touchPoint.set(ev.getX(),ev.getY());
			handler.removeMessages(2);
			handler.removeMessages(3);
			if (touchState == 5) {
				touchState = 7;
			}else if (MainActivity.pressMask == 1 || MainActivity.pressMask == 4
					|| MainActivity.pressMask == 0x10 || MainActivity.pressMask == 0x20
					|| MainActivity.pressMask == 0x40 || MainActivity.pressMask == 0x80
					|| MainActivity.pressMask == 5 || MainActivity.pressMask == 0x100
					) {
				touchState = 1;
				// Message 2 fires 800 ms after the press began, unless the next ACTION_DOWN
				// removes it first.
				handler.sendEmptyMessageAtTime(2,
						ev.getDownTime() + ReaderView.animationDuration);
			} else
				touchState = 4;
			autoMode = 0;
			lastDrawTime = animEndTime = 0;
			animStartTime = SystemClock.uptimeMillis();
			break;
		case MotionEvent.ACTION_UP: {
			finishing=false;
			if(busy){
				touchState=0;
				positionBottomButton((int) p.y);
				return true;
			}
			if(bottomEdgeSwipe){
				touchState=0;
				positionSideButton((int) p.y);
				return true;
			}
			if (touchState == 6
					|| touchState == 7
					|| touchState == 10
					|| touchState == 11) {
				touchState = 0;
				return true;
			}
			if (touchState == 2) {
				if (pageBitmap != null) {
					touchState = 0;
					return true;
				}
				if ((MainActivity.touchMode & 0xff) == 2)
					synchronized (bookmarkList) {
						if (bookmarkList.size() > 2) {
							// The sample taken at lift-off is discarded before the two before it
							// are compared.
							bookmarkList.remove(bookmarkList.size() - 1);
							final int start = bookmarkList.get(bookmarkList.size()-1),
									end = bookmarkList.get(bookmarkList.size()-2);
							// Auto-scroll starts when the newest velocity exceeds displayFlags2,
							// equals the previous one, or has grown in the same direction. Its
							// speed is the mean, e.g. 1200 and 800 give 1000.
							if (Math.abs(start) > displayFlags2 || start==end||start>0&&start>end ||start<0&&start<end) {
								autoMode = (start + end) / 2;
								bookmarkList.clear();
								if (autoScroll(true))
									return true;
								touchState = 0;
								return true;
							}
						} else
							if(bookmarkList.size()>1){
								bookmarkList.remove(bookmarkList.size() - 1);
								if(startFling(bookmarkList.get(bookmarkList.size()-1)))
								return true;
							}else if(bookmarkList.size()>0){
								if(startFling(bookmarkList.get(bookmarkList.size()-1)))
									return true;
							}
						bookmarkList.clear();
					}
				touchState = 0;

				if (activity.ttsPaused
						&& SpeechSettings.speakMode == 1)
					handler.sendEmptyMessageDelayed(3, ReaderView.animationDuration);
				return true;
			}
			if (touchState == 8) {
				goNextPage(true);
				return true;
			}
			if (touchState == 0) {
				return true;
			}
			final int dx = (int) Math.abs(p.x - touchPoint.x);
			final int dy = (int) Math.abs(p.y - touchPoint.y);
			// Movement under highlightFrom on both axes counts as a tap.
			if (dx < highlightFrom && dy < highlightFrom) {
				if (activity.slideMode) {
					activity.toggleSlide();
					touchState = 0;
					return true;
				}
				if ((touchState==4 || touchState==1)
						&& (MainActivity.tapZoneMode&0xff)==4) {
					// This is the middle 30%–70% box, e.g. 300–700 px on a 1000 px view.
					if(p.y>=viewHeight*3/10
							&& p.y<=viewHeight*7/10
							&& p.x>=viewWidth*3/10
							&& p.x<=viewWidth*7/10) {
						activity.showOpt(null);
						touchState = 0;
						return true;
					}
				}
				touchState = 0;
				if ((MainActivity.tapActions
								& (1
								| 0x2000
								| 0x4000
								| 0x8000))!=0) {
					final int gotoFirst=MainActivity.tapSide;
					// tapSide picks the zone: 1 always advances, 2 and 4 advance on the lower or
					// upper half, and 0 and 3 on the right or left half. Any other value consumes
					// the tap without turning.
					if(gotoFirst == 1)
						advance(true);
					else if(gotoFirst==2)
						advance(p.y > this.viewHeight / 2);
					else if(gotoFirst==4)
						advance(p.y < this.viewHeight / 2);
					else if(gotoFirst==0)
						advance(p.x > this.viewWidth / 2);
					else if(gotoFirst==3)
						advance(p.x < this.viewWidth / 2);
					return true;
				}
			} else {
				touchState = 0;
				if (dx < dy && this.isDragging
						&& (MainActivity.touchMode & 0xff)>0
						&& !this.isEpubFull) {
					this.isEpubFull = true;
					Toast.makeText(this.activity, Strings.widewarn, Toast.LENGTH_SHORT).show();
				}
				if((MainActivity.tapActions & (2
								| 0x10
								| 0x80
								| 0x400))!=0){
					if (dx < dy && (MainActivity.swipeActions & 2)!=0) {
						// Vertical swipes that start or end in the top 50 px do not turn the page.
						if (p.y > 50
								&& this.touchPoint.y > 50)
							advance(this.touchPoint.y > p.y);
						return true;
					}
					if((MainActivity.swipeActions & 1)==0)
						return true;
					if (dx >= dy) {
						advance(this.touchPoint.x > p.x);
						return true;
					}
				}
				if (dx >= dy || (MainActivity.swipeFlags & 0x2000000) == 0)
					return true;
				float d1 = p.y;
				if (d1 > 50) {
					float d2 = this.touchPoint.y;
					if (d2 > 50)
						adjustBrightness((int) ((d2 - d1) * 100 / this.bottomMargin));
				}
			}
			break;
		}
		}
		return true;
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		backgroundColor = color;
		// Darkening pure black by HSV value would leave it black, so a fixed dark grey is used
		// instead. Other colours keep 90% of their value, e.g. V 1.0 becomes 0.9.
		if (color != 0xFF000000) {
			Color.colorToHSV(color, hsv);
			hsv[2] = hsv[2] * 9 / 10;
			paint.setColor(Color.HSVToColor(hsv));
		}else
			paint.setColor(0xFF202020);
	}

	void setEpubFragment(int c) {
		TextViewActivity act = activity;
		if (act.isEpubDoc) {
			// Documents with fewer than four pages never change chapter here.
			if (act.totalPages < 4)
				return;
			final BookPageSource e2 = (BookPageSource) textSource;
			e2.setChapterIndex(pageLayout.pageForOffset(c));
		}
	}

	void setUnderline(boolean x) {
			hasColorBar = x;
			invalidate();
	}

	private class FloatPoint {
		void set(float x,float y){
			pointX=x; pointY=y;
		}

		public FloatPoint() {
		}

		@Override
		public boolean equals(Object obj){
			return obj instanceof FloatPoint
					&& ((FloatPoint)obj).pointX==pointX
					&& ((FloatPoint)obj).pointY==pointY;
		}
		float pointX, pointY;
		
		@Override
		public String toString(){
			return "("+pointX+","+pointY+")";
		}
	}

	private static class InvalidateHandler extends Handler{
		
		void scheduleInvalidate(){
			final long now = SystemClock.uptimeMillis();
			final long timeLast = now - lastTime;
			final long fullRefreshInterval = ReaderView.redrawDelayMs;
			lastTime = now;
			// Clearing the pending message first means a burst of calls ends in one invalidate. A
			// call within redrawDelayMs of the previous one is delayed rather than sent at once.
			removeMessages(0);
			if (timeLast < fullRefreshInterval) {
				sendMessageDelayed(
						obtainMessage(0),
						ReaderView.redrawDelayMs
								- (now - lastTime));
			} else
				sendMessage(obtainMessage(0));
		}

		private long lastTime;

		ReaderView out;

		InvalidateHandler(ReaderView out){
			this.out = out;
		}
		
		@Override
		public void handleMessage(Message msg) {
			out.invalidate();
		}
	};

	private static class RefreshHandler extends Handler{

		void scheduleRefresh(){
			final long now = SystemClock.uptimeMillis();
			final long timeLast = now - lastTime;
			final long fullRefreshInterval = ReaderView.redrawDelayMs;
			lastTime = now;
			// Same coalescing as scheduleInvalidate, but it ends in refreshContent.
			removeMessages(0);
			if (timeLast < fullRefreshInterval) {
				sendMessageDelayed(
						obtainMessage(0),
						ReaderView.redrawDelayMs
								- (now - lastTime));
			} else
				sendMessage(obtainMessage(0));
		}

		private long lastTime;

		ReaderView out;

		RefreshHandler(ReaderView out){
			this.out = out;
		}

		@Override
		public void handleMessage(Message msg) {
			out.refreshContent();
		}
	};

}

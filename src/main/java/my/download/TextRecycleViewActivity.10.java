package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import speech.SpeechEngine;

/**
 * Shows a text document as a vertical list of page views in a RecyclerView, and handles menus, the
 * ad banner, speech and touch.
 */
public class TextRecycleViewActivity extends Activity implements ValueStore {
    static float densityScale;
    static TextRecycleViewActivity instance;
    static boolean autoScrollPending;
    static SpeechEngine ttsEngine;
    boolean isDirty;
    boolean optionsBusy;
    ImageButton menuButton;
    boolean screenOptionPending;
    BookSource document;
    boolean fromMain;
    int lastPageIndex;
    int bgColor;
    boolean finishingForReopen;
    private int lastPageStart;
    boolean adapterBusy;
    float lineSpacing;
    int currentPage;
    boolean isBusy;
    String filePath;
    boolean fullscreen;
    int adapterMode;
    boolean isScrollMode;
    int viewWidth;
    int bitmapHeight;
    long endTime;
    boolean focusLost;
    long lastTouchTime;
    boolean isPositionRestored;
    boolean started2;
    int savedPage;
    MyRecylerView recyclerView;
    int pageCount;
    LinearLayoutManager layoutManager;
    int lastLine;
    int endLine;
    AudioManager.OnAudioFocusChangeListener focusListener;
    int closeResult;
    View bottomBar;
    int initialPage;
    int charsPerLine;
    int backValue;
    View bottomBar2;
    boolean isShare;
    View contentView;
    String bookTitle;
    boolean guideShown;
    boolean gestureLocked;
    String fileName;
    boolean customFontName;
    boolean autoPlay2;
    boolean autoScrollEnabled;
    ViewGroup adBox;
    Runnable pendingAction3;
    AdBannerController adController;
    boolean started3;
    ImageButton fabTop;
    boolean destroyed;
    TextView titleView2;
    String searchText;
    View topBar;
    int fontSizeStep;
    boolean canResume;
    boolean hasBanner;
    boolean isOptionsOpen;
    boolean isFavorite;
    TextPaginator textModel;
    boolean hideChrome;
    boolean gestureScroll;
    boolean isSwipeEnabled;
    MyView2 textView;
    boolean autoPlay;
    boolean optionChanged;
    MyView2.Selection selection = new MyView2.Selection();
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 3 is handled, and only while the activity is alive and pendingAction2
            // is 0. ACTION_DOWN removes message 3, so a touch cancels a pending auto-hide.
            if (destroyed || msg == null || msg.what != 3 || pendingAction2 != 0)
                return;
            autoHideControls();
        }
    };
    final int fontSizeBase;
    final int initialPage2;
    final Runnable periodicTask;
    private int lastPageNumber;
    private final StringBuilder textBuffer;
    BookEntry bookEntry;

    @Override
    public void onStart() {
        super.onStart();
        // finishingForReopen is set by reopenMe before finish(), so a closing or reopening screen
        // never restarts tracking or ads.
        if (!isFinishing() && !finishingForReopen) {
            // The ad start below is skipped unless the screen came from main or may resume.
            if (fromMain || canResume) {
                ActivityTracker.syncOnStart(false, this, null);
            }
            else
                return;
            // Option bit 0x1000 suppresses the ad start
            if (!isOptionsOpen && !hasBanner && !customFontName
                    && (getIntent().getIntExtra("opt", 0) & 0x1000) == 0) {
                AdBannerController.loadRewardIfOnline(this);
                scheduleOpen();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is false only when closeResult is -2.
        ActivityTracker.onActivityClosed(this, closeResult != -2);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // autoPlay2 follows focus even when the early return below is taken.
        autoPlay2 = hasFocus;
        if (hasFocus) {
            if (fromMain || canResume) {
                // continue below
            } else
                return;

            if (MainActivity.keyFocusMode > 0) contentView.requestFocus();
            startAd();
            if (screenOptionPending) {
                screenOptionPending = false;
                applyKeepScreenOn(true, false);
            }
            if (titleView2 != null && document != null)
                titleView2.setText(document.getName());
            if (isBusy) {
                isBusy = false;
                updateBottomBar();
                refreshLayout();
                int width = recyclerView.getWidth();
                int height = recyclerView.getHeight();
                updateTextLayout(width, height);
                updatePageMetrics(width, height);
                updateSplitMode();
                // Loading runs in the background behind a waiting dialog. pendingAction3 runs once
                // after the text is loaded, then is cleared, and the dialog is dismissed last.
                AppUtils.showWaitingDialog(this, dialog -> {
                    AppUtils.runInBackground(() -> {
                        loadText();
                        if (pendingAction3 != null) {
                            pendingAction3.run();
                            pendingAction3 = null;
                        }
                        AppUtils.dismissQuietly(dialog);
                    }, this);
                });
            } else {
                // The assignment inside the condition makes guideShown stick at true once a reopen
                // has started, so the guide is shown at most once and never while reopening.
                if (!(guideShown |= finishingForReopen) && document != null) {
                    showGuide();
                }
                if (autoScrollPending) {
                    autoScrollPending = false;
                    updateVisiblePageNumbers();
                }
                if (isOptionsOpen) {
                    if (autoPlay && !hasBanner && ttsEngine != null && focusLost) {
                        autoPlay = false;
                        selection.reset();
                        startTtsFrom(true, 0, null);
                    } else if (!autoPlay && (hasBanner || isFavorite)) {
                        // A dirty state skips restoring the position. The flag is cleared after
                        // all three branches.
                        if (!isDirty)
                            restorePosition();
                    } else {
                        isOptionsOpen = false;
                        TextViewView.counter = 0;
                        ReaderView.stopTtsEngine();
                        selection.reset();
                    }
                    isDirty = false;
                } else if (autoScrollEnabled) {
                    // Locked on the activity so initReadingState cannot overlap another block that
                    // locks on it.
                    synchronized (this) {
                        if (!customFontName) {
                            initReadingState();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands the file path back with viewer "text" so the caller can open it again, then closes
     * this screen.
     */
    public void reopenMe(View v){
        Intent i=new Intent();
        i.putExtra("file",document.getUri().getPath());
        i.putExtra("viewer","text");
        setResult(RESULT_OK,i);
        closeResult=1;
        finishingForReopen=true;
        finish();
    }

    public void showLastSearch(View v) {
        startActivity(new Intent(this, SearchActivity2.class)
                .putExtra("class", "TextRecycleViewActivity")
                .putExtra("showfrg", SearchActivity2.showFlag)
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("text", SearchActivity.lastQuery).putExtra("lastresult", true));
    }

    public void showMore(View v) {
        // Bits 8-15 of viewOptions pick the menu. For example, 0x0205 gives 2 and opens the action
        // menu, while 0x0105 gives 1 and opens the more menu.
        if(((MainActivity.viewOptions>>8)&0xff)!=2&&((MainActivity.viewOptions>>8)&0xff)!=3){
            showMoreMenu();
            return;
        }
        showActionMenu();
    }

    public void showOpt(View v) {
        lastTouchTime=SystemClock.uptimeMillis();
        // Unlike showOpt2, this also refuses while optionsBusy is set.
        if(hideChrome&&(isOptionsOpen||optionsBusy))return;
        openMenuActivity(false);
    }

    public void showOpt2(View v) {
        lastTouchTime=SystemClock.uptimeMillis();
        if(isOptionsOpen&&hideChrome)return;
        openMenuActivity(true);
    }

    public void startAd() {
        // The old banner's refresh is stopped before it is replaced or cleaned up.
        if (adController != null) {
            adController.stopRefresh();
        }
        if(MainActivity.adFreeLevel<=0){
            adController = AdBannerController.createFluidBanner(adBox, this, lastLine);
            adController.flushPending();
        }else{
            AdBannerController.cleanup(this);
        }
    }

    /**
     * One item per page, with pageCount items.
     */
    public class TextPageAdapter extends RecyclerView.Adapter {
        LayoutInflater inflater;
        Bitmap preloadBitmap;

        public TextPageAdapter() {
            initCache();
        }

        /**
         * Clears the shared static bitmap cache each time an adapter is built.
         */
        private void initCache(){
            MyView2.bitmapCache.clear();
            inflater=getLayoutInflater();
        }

        /**
         * The layout height and the view size are both set so the page bitmap and its slot match.
         */
        void bindPageSize(MyView2 bitmapImageView) {
            ViewGroup.LayoutParams layoutParams = bitmapImageView.getLayoutParams();
            layoutParams.height =bitmapHeight;
            bitmapImageView.setLayoutParams(layoutParams);
            bitmapImageView.setSize(viewWidth,bitmapHeight);
        }

        @Override
        public int getItemCount(){return pageCount;}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPage((PageViewHolder) holder, position);
        }

        @Override
        public void q(RecyclerView.ViewHolder holder) {
            styleHeader((PageViewHolder) holder);
        }

        @Override
        public void s(RecyclerView.ViewHolder holder) {
            onViewAttached((PageViewHolder) holder);
        }

        public void bindPage(PageViewHolder holder, int position){
            // While adapterBusy is set the holder keeps whatever it showed before.
            if(adapterBusy)return;
            bindPageSize(holder.pageView);
            holder.pageView.setView(position);
            // In mode 6 textView always points at the most recently bound page, and the label and
            // colors are left unset.
            if(adapterMode==6){
                textView=holder.pageView;
                return;
            }
            TextView pageLabel = holder.pageLabel;
            if (pageLabel != null) {
                pageLabel.setText(pageLabel(position,true)+" ");
            }
            // A preload bitmap replaces copying the current selection into the page.
            if(preloadBitmap!=null) {
                holder.pageView.setOverlayBitmap(preloadBitmap);
            }else
                selection.copyTo(holder.pageView.selection);
            applyItemColors(holder, bgColor, AppUtils.darkenColor(bgColor));
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // In the compact layout the item itself is the page view and has no label, so
            // pageLabel is null there.
            if(isCompactLayout()){
                View view = inflater.inflate(R.layout.textrecycleview2, parent, false);
                return new PageViewHolder(view, null, (MyView2) view);
            }else {
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.textrecycleview, parent, false);
                TextView pageLabel = (TextView) layout.findViewById(R.id.page);
                MyView2 view = (MyView2) layout.findViewById(R.id.tview);
                return new PageViewHolder(layout, pageLabel, view);
            }
        }

        public void styleHeader(PageViewHolder holder) {
            super.q(holder);
            TextView pageLabel = holder.pageLabel;
            if (pageLabel == null) return;
            int flags=MainActivity.pageLabelOptions;

            // The label shows only when the low byte is nonzero and bits 16-23 are zero. 0x000001
            // shows it, and 0x010001 hides it.
            if((flags&0xff)!=0&&(flags&0xff0000)<=0&&!isCompactLayout()){
                pageLabel.setVisibility(View.VISIBLE);
                pageLabel.setBackgroundColor(bgColor);
                pageLabel.setTextColor(AppUtils.darkenColor(bgColor));
            }else{
                pageLabel.setVisibility(View.GONE);
            }
        }

        public void onViewAttached(PageViewHolder holder) {
            super.s(holder);
            holder.pageView.recycle();
        }

        public TextPageAdapter(Bitmap bitmap) {
            initCache();
            preloadBitmap=bitmap;
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {
            MyView2 pageView;
            TextView pageLabel;

            public PageViewHolder(View itemView, TextView tv, MyView2 view) {
                super(itemView);
                pageView = view;
                pageLabel = tv;
            }
        }
    }

    /**
     * Reuses one smooth scroller for every smoothScrollToPosition call.
     */
    public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
        RecyclerView.SmoothScroller scroller;

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            // The same scroller instance is retargeted on each call.
            this.scroller.p(position);
            startSmoothScroll(scroller);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // An IndexOutOfBoundsException drops this layout pass instead of crashing.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
            }
        }

        public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
            scroller = new LinearLayoutManagerWithSmoothScroller.PositionScroller(context);
        }

        private class PositionScroller extends LinearSmoothScroller {
            @Override
            protected int B() {
                return -1;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
            }

            public PositionScroller(Context context) {
                super(context);
            }
        }
    }

    /**
     * Intercepts touches on the page list for swipes past the ends, tap zones and auto-scroll
     * pausing.
     */
    class TouchListener implements RecyclerView.OnItemTouchListener {
        PointF lastDownPoint=new PointF();
        GestureDetector gestureDetector;

        private void scrollAfterTouch() {
            togglePause();
        }

        private void hideAfterTouch() {
            togglePause();
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent ev) {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent ev) {
            // Every event stamps the touch time and marks the position as no longer restored.
            lastTouchTime=SystemClock.uptimeMillis();
            isPositionRestored = false;
            // With a banner and hidden chrome every event is consumed, and the list does not
            // scroll. endTime uses wall-clock time, not uptime.
            if(hasBanner){
                if (hideChrome == true) {
                    if (!isPageNumberHidden()) {
                        bottomBar.setVisibility(View.VISIBLE);
                        endTime = System.currentTimeMillis();
                    }
                    return true;
                }
            }else if (isSwipeEnabled){
                return true;
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                endLine = 0;
                // charsPerLine holds the scroll offset at touch-down. endLine resets so the
                // end-of-list action below fires once per gesture.
                charsPerLine = recyclerView.computeVerticalScrollOffset();
                lastDownPoint.set(ev.getX(),ev.getY());
                messageHandler.removeMessages(3);
                if(isOptionsOpen&&!optionsBusy)
                    resetTtsState();
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                // A vertical swipe past either end of the list switches to the next file or reads on
                if(Math.abs(ev.getX()-lastDownPoint.x)<Math.abs(ev.getY()-lastDownPoint.y)){
                    int scrollOffset=recyclerView.computeVerticalScrollOffset();
                    // Up-swipe at the bottom end. For example, down at y=800 and up at y=700 with
                    // fontSizeStep 50 moves 100 > 50. The offset must also be within densityScale
                    // of its touch-down value, meaning the list was already at the end.
                    if(lastDownPoint.y-ev.getY()>fontSizeStep&&!recyclerView.canScrollVertically(1)){
                        if(endLine==0&&Math.abs(charsPerLine-scrollOffset)<=densityScale) {
                            endLine=1;
                            goToNextFile();
                            return true;
                        }
                    }else if(ev.getY()-lastDownPoint.y>fontSizeStep&&!recyclerView.canScrollVertically(-1)){
                        if(endLine==0&&Math.abs(charsPerLine-scrollOffset)<=densityScale) {
                            endLine=1;
                            speakNextChunk();
                            return true;
                        }
                    }
                }
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE){
                if((Math.abs(ev.getX()-lastDownPoint.x)>fontSizeStep||Math.abs(ev.getY()-lastDownPoint.y)>fontSizeStep)){
                    // The non-short-circuit & gives the same result as && here.
                    if(autoScrollEnabled&!gestureLocked)togglePause();
                }
            }
            // The detector's listener returns true only from onSingleTapUp, so this block handles
            // taps.
            if (gestureDetector.onTouchEvent(ev)) {
                int screenWidth = view.getWidth();
                int screenHeight = view.getHeight();
                int x = (int) ev.getX(), y = (int) ev.getY();
                if(fullscreen){
                    dragBottomBar(y,screenHeight);
                }else if((MainActivity.viewOptions&0xff)==4){
                    // A tap in the center box opens the menu
                    if(y>=screenHeight*3/10&&y<=screenHeight*7/10 && x>=screenWidth*3/10&&x<=screenWidth*7/10) {
                        openMenuActivity(false);
                        return true;
                    }else if(autoScrollEnabled){
                        // The delay lets the tap finish before the pause toggles.
                        messageHandler.postDelayed(() -> scrollAfterTouch(), 100L);
                        return true;
                    }
                    int tapFlags=MainActivity.tapOptions;
                    // With none of bits 0x1, 0x2000, 0x4000, 0x8000 set, the tap is consumed and
                    // the page does not change.
                    if((tapFlags&1)==0&&(tapFlags&0x2000)==0&&(tapFlags&0x4000)==0&&(tapFlags&0x8000)==0)return true;
                    // The upper half goes to the adjacent page and the lower half to the next
                    // page. The second condition is always true when reached.
                    if (y<screenHeight/2) {
                        goToAdjacentPage();
                        return true;
                    }else if (y>=screenHeight/2) {
                        scrollToNextPage();
                        return true;
                    }
                }else {
                    if (autoScrollEnabled){
                        messageHandler.postDelayed(() -> hideAfterTouch(), 100L);
                        return true;
                    }
                    int tapFlags=MainActivity.tapOptions;
                    if((tapFlags&1)==0&&(tapFlags&0x2000)==0&&(tapFlags&0x4000)==0&&(tapFlags&0x8000)==0)return true;
                    if(y<screenHeight/2){
                        goToAdjacentPage();
                        return true;
                    }
                    else if(y>=screenHeight/2){
                        scrollToNextPage();
                        return true;
                    }
                }
            }
            // Returning false lets the RecyclerView scroll normally.
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        public TouchListener(Context context) {
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent ev) {
                    return true;
                }
            });
        }
    }
}

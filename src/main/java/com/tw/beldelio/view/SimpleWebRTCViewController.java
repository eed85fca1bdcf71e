/*
 * Owns one inflated small-video item (WebRTC renderer, name label, trophy badge) and keeps the
 * page-assigned size and position apart from its live layout. x, y, width and height hold the page
 * values; originalParams is built once from them, while targetParams and the view's translation
 * and scale carry the live state, which reset rebuilds from the page values. setSize and
 * setPosition must run before initOriginalLayoutParam, because it copies them. A touch listener on
 * the root view handles dragging and single and double clicks, and translatedIndex marks whether
 * the view has been swapped, which also enables vertical dragging.
 */
package com.tw.beldelio.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fqcx.goshboard.beldelio.R;
import com.tw.beldelio.webviewbridge.WebRTCView;

import java.util.List;
import java.util.Map;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;

/**
 * 管理单个webview对象
 * 记录固定的view位置大小，以及view 大小位置改变过程中的实时大小位置
 * 实现方法： 实时布局参数 与 静态布局参数 分开保存
 */
public class SimpleWebRTCViewController {
    private static final String TAG = "SimpleWebRTCViewController";
    /**
     * 一些视图资源
     */
    private Context context;
    private View rootView;
    private WebRTCView webRTCView;
    private TextView videoNameTextView;
    private MediaStream mediaStream;
    private View viewAwardtrophy;
    /**
     * 用来表达 WebRTCView 在页面上设定的大小以及位置
     */
    private int width, height;
    /**
     * Page-assigned top-left position; the margins built from it are truncated to int.
     */
    private float x, y;
    // 手势操作起始点
    private PointF startPoint = new PointF();
    // view 已经手势操作过 在offset上已经发生的偏移值
    private PointF translatedSize = new PointF();
    /**
     * Pointer id of the finger that began the gesture; -1 once that finger lifts, which stops
     * dragging until the next ACTION_DOWN.
     */
    private int targetFingerId = 0;
    private int index = 0;
    /**
     * Filled from the default display in the constructor; windowWidth is the bound for horizontal
     * dragging.
     */
    private Point windowSize = new Point();
    /**
     * 默认值
     */
    private int volumeLevel = 10;
    private long firstDownTime = 0;
    private PointF firstDownPoint = null;
    private boolean isClick = false;
    private long firstClickTime = 0;
    private int windowWidth;
    private int windowHeight;

    /**
     * Maximum movement, in the view's local pixels, between down and up for a tap to count as a
     * click.
     */
    private static final float CLICK_LENGTH = 3;
    /**
     * A tap must end within this many milliseconds to count as a click.
     */
    private static final long CLICK_TIME = 500;
    /**
     * A second click within this many milliseconds of the first is a double click.
     */
    private static final long DOUBLECLICK_TIME = 2000;

    /**
     * 针对点击事件 声明一个监听点击事件
     */
    public interface OnWebRTCViewClickListener {
        public void onClick(SimpleWebRTCViewController controller);

        public void onDoubleClick(SimpleWebRTCViewController controller);
    }

    private OnWebRTCViewClickListener onWebRTCViewClickListener;


    /**
     * 被交换到的位置索引，-1 表示未交换
     */
    private int translatedIndex = -1;
    private FrameLayout.LayoutParams originalParams;
    private FrameLayout.LayoutParams targetParams;

    /**
     * translatedIndex 为-1 证明 没有被位移交换
     */
    public boolean getIsScaled() {
        // Any stored index counts as swapped; this also gates vertical movement in the drag
        // handler.
        return this.translatedIndex != -1;
    }

    public void setTranslatedIndex(int translatedIndex) {
        this.translatedIndex = translatedIndex;
    }

    /**
     * 取消交换的标记
     */
    public void unTranslatedIndex() {
        this.translatedIndex = -1;
    }

    public int getTranslatedIndex() {
        return this.translatedIndex;
    }

    private String viewId;

    public String getViewId() {
        return viewId;
    }

    public void updateViewId(String viewId) {
        this.viewId = viewId;
    }

    /**
     * The display size is read only here, so the drag bound keeps the size seen at construction.
     */
    public SimpleWebRTCViewController(Context mcontext, int index, String viewId) {
        this.viewId = viewId;
        this.context = mcontext;
        this.index = index;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(windowSize);
        this.windowWidth = windowSize.x;
        this.windowHeight = windowSize.y;
        initViews();
    }

    public void setOnWebRTCViewClickListener(OnWebRTCViewClickListener onWebRTCViewClickListener) {
        this.onWebRTCViewClickListener = onWebRTCViewClickListener;
    }

    /**
     * Returns the stored Point itself, so a caller that modifies it changes the controller's copy.
     */
    public Point getWindowSize() {
        return windowSize;
    }

    private String currentRole = "";

    /**
     * 设置位置
     */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public PointF getPosition() {
        return new PointF(this.x, this.y);
    }

    /**
     * 获取的大小应该是web 页面上的大小而不是 实时的大小
     */
    public PointF getSize() {
        return new PointF(this.width, this.height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * 初始化相关View
     */
    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root has no layout params until reset or an added parent
        // gives it some.
        rootView = layoutInflater.inflate(R.layout.item_smallvideo, null);
        webRTCView = rootView.findViewById(R.id.webrtcview);
        videoNameTextView = rootView.findViewById(R.id.textview_videoname);
        viewAwardtrophy = rootView.findViewById(R.id.view_awardtrophy);
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Masking strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
                // match for any finger.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // Raw screen coordinates are used for dragging because they do not shift while
                    // the view moves; local coordinates and time are kept for click detection, and
                    // the current translation becomes the drag base.
                    case MotionEvent.ACTION_DOWN:
                        startPoint.x = event.getRawX();
                        startPoint.y = event.getRawY();
                        targetFingerId = event.getPointerId(event.getActionIndex());
                        firstDownTime = System.currentTimeMillis();
                        firstDownPoint = new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                        isClick = true;
                        translatedSize.x = rootView.getTranslationX();
                        translatedSize.y = rootView.getTranslationY();
                        break;
                    // A second finger turns the gesture into something other than a click.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        isClick = false;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        int fingerId = event.getPointerId(event.getActionIndex());
                        if (targetFingerId != -1) {
                            if (fingerId == targetFingerId) {
                                targetFingerId = -1;
                            }
                        }
                        break;
                    // The delta is measured from the previous event, since startPoint is advanced
                    // after every move.
                    case MotionEvent.ACTION_MOVE:
                        if (targetFingerId >= 0) {
                            float disX = event.getRawX() - startPoint.x;
                            float disY = event.getRawY() - startPoint.y;
                            // 判断是否拖出边界了
                            if (rootView.getX() + disX < 0) {
                                disX = -rootView.getX();
                            } else if (rootView.getX() + disX > windowWidth - rootView.getMeasuredWidth()) {
                                disX = windowWidth - rootView.getMeasuredWidth() - rootView.getX();
                            }


                            translatedSize.x += disX;
                            translatedSize.y += disY;
                            rootView.setTranslationX(translatedSize.x);
                            // Unswapped views slide only horizontally, although translatedSize.y
                            // still accumulates until the next ACTION_DOWN reloads it.
                            if (getIsScaled()) {
                                rootView.setTranslationY(translatedSize.y);
                            }
                            // Asks the video surface to redraw after the move.
                            webRTCView.getSurfaceViewRenderer().requestRender();
                            startPoint.x = event.getRawX();
                            startPoint.y = event.getRawY();
                        }
                        break;
                    // A click needs an up event within 500 ms and less than 3 px from the down
                    // point. Taps at T and T+1500 give onClick, then onDoubleClick plus onClick,
                    // and firstClickTime is cleared so a third tap starts over. A gap of 2500 ms
                    // instead restarts the window and gives onClick only.
                    case MotionEvent.ACTION_UP:
                        if (isClick) {
                            PointF upPoint = new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                            PointF clickPoint = new PointF(upPoint.x - firstDownPoint.x, upPoint.y - firstDownPoint.y);
                            float duration = System.currentTimeMillis() - firstDownTime;
                            float clickLength = clickPoint.length();
                            if (duration < CLICK_TIME && clickLength < CLICK_LENGTH) {
                                // 触发click
                                if (firstClickTime > 0) {
                                    if (System.currentTimeMillis() - firstClickTime < DOUBLECLICK_TIME) {
                                        if (onWebRTCViewClickListener != null) {
                                            onWebRTCViewClickListener.onDoubleClick(SimpleWebRTCViewController.this);
                                        }
                                        firstClickTime = 0;
                                    } else {
                                        firstClickTime = System.currentTimeMillis();
                                    }
                                } else {
                                    firstClickTime = System.currentTimeMillis();
                                }
                                if (onWebRTCViewClickListener != null) {
                                    onWebRTCViewClickListener.onClick(SimpleWebRTCViewController.this);
                                }
                            }
                        }
                        isClick = false;
                        firstDownPoint = null;
                        firstDownTime = 0;
                        break;
                }
                // Consuming every event keeps the rest of the gesture coming to this view.
                return true;
            }
        });
    }


    /**
     * 给webrtc layoutparams 设置默认好的初始布局  不包含任何交换位移
     */
    public void initOriginalLayoutParam() {
        // Only the first call builds the params, so originalParams keeps the first page values.
        // targetParams is a separate object, so live changes never alter originalParams.
        if (originalParams == null) {
            this.originalParams = new FrameLayout.LayoutParams(width, height);
            this.originalParams.leftMargin = (int) x;
            this.originalParams.topMargin = (int) y;
            this.originalParams.gravity = Gravity.TOP | Gravity.LEFT;

            this.targetParams = new FrameLayout.LayoutParams(width, height);
            this.targetParams.leftMargin = (int) x;
            this.targetParams.topMargin = (int) y;
            this.targetParams.gravity = Gravity.TOP | Gravity.LEFT;
        }
    }

    /**
     * 将布局还原到布局之前的状态
     * 这个方法只是针对rootView 以及 内部操作相关的实时布局属性
     */
    private void reset() {
        // Clears translation and scale and rebuilds targetParams from the page values. Because
        // targetParams becomes the view's layout params, later changeSize and changePosition calls
        // edit it in place until the next reset.
        if (rootView != null) {
            this.translatedSize.x = 0;
            this.translatedSize.y = 0;
            this.rootView.setTranslationX(translatedSize.x);
            this.rootView.setTranslationY(translatedSize.y);
            this.rootView.setScaleX(1);
            this.rootView.setScaleY(1);

            this.targetParams = new FrameLayout.LayoutParams(width, height);
            this.targetParams.leftMargin = (int) x;
            this.targetParams.topMargin = (int) y;
            this.targetParams.gravity = Gravity.TOP | Gravity.LEFT;

            this.rootView.setLayoutParams(this.targetParams);
        }
    }

    public void show() {
        // Resets only when coming from hidden, so repeated show calls keep a live drag or swap.
        if (rootView.getVisibility() != View.VISIBLE) {
            reset();
            rootView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        // Resets after hiding, so the next show starts from the page layout.
        rootView.setVisibility(View.GONE);
        reset();
    }

    public void hideWithOutReset() {
        // The live layout is kept while hidden, but show resets it anyway once the view is made
        // visible again.
        rootView.setVisibility(View.GONE);
    }

    public WebRTCView getWebRTCView() {
        return this.webRTCView;
    }

    /**
     * The stream is stored only when the renderer exists, and the remembered volume is applied to
     * its audio tracks.
     */
    public void setMediaStream(MediaStream mediaStream) {
        if (this.webRTCView != null) {
            this.webRTCView.setStream(mediaStream);
            this.mediaStream = mediaStream;
            changeVolume(volumeLevel);
        }
    }


    public View getRootView() {
        return this.rootView;
    }

    public FrameLayout.LayoutParams getOriginalParams() {
        return originalParams;
    }

    public FrameLayout.LayoutParams getTargetParams() {
        return targetParams;
    }

    /**
     * 根据视频信息更新视窗信息
     */
    public void updateVideoInfo(Map<String, Object> videoInfo) {
        if (this.videoNameTextView != null) {
            // Expects the "uname" value to be a String; any other type makes the cast throw.
            String name = (String) videoInfo.get("uname");
            videoNameTextView.setText(name);
        }
    }

    /**
     * 直接改变了webRTCView的大小
     */
    public void changeSize(int wd, int ht) {
        // Edits whatever params the root currently holds, so it needs them set, by reset or by a
        // parent, beforehand.
        if (rootView != null) {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.width = wd;
            layoutParams.height = ht;
            rootView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 设置 webrtiview的起始位置 同时把translation 修改为0
     */
    public void changePosition(int lem, int top) {
        // Translation is zeroed so the resulting position equals the margins. The drag handler
        // re-reads translation on the next ACTION_DOWN, so translatedSize needs no clearing here.
        if (rootView != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
            layoutParams.leftMargin = lem;
            layoutParams.topMargin = top;
            this.rootView.setTranslationX(0);
            this.rootView.setTranslationY(0);
            this.rootView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 设置音量
     */
    public void changeVolume(int mvolume) {
        // Stored even with no stream, so a stream set later gets this level.
        this.volumeLevel = mvolume;
        if (mediaStream != null) {
            List<AudioTrack> tempList = mediaStream.audioTracks;
            if (tempList == null) {
                return;
            }
            for (int i = 0; i < tempList.size(); i++) {
                tempList.get(i).setVolume(volumeLevel);
            }
        }
    }

    /**
     * 获取当前webrtview的实际位置 包括  translate
     */
    public PointF getCurrentViewPosition() {
        // Margins plus translation, ignoring scale: for example, leftMargin 100 and translationX
        // -40 give x 60.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        PointF point = new PointF();
        point.x = layoutParams.leftMargin + rootView.getTranslationX();
        point.y = layoutParams.topMargin + rootView.getTranslationY();
        return point;
    }

    /**
     * Laid-out size, which is 0 before the first layout pass.
     */
    public PointF getCurrentViewSize() {
        PointF pointSize = new PointF();
        pointSize.x = rootView.getWidth();
        pointSize.y = rootView.getHeight();
        return pointSize;
    }

    /**
     * 根据奖励信息更新奖杯数量显示
     */
    public void updateAward(Map<String, Object> msg) {
        // The badge is hidden when "info" is missing and left unchanged when "info" lacks
        // "totalCount". The count must be an Integer for the int cast to succeed; a count of 3
        // shows "x3", and 0 or less hides the badge.
        if (msg.containsKey("info")) {
            Map<String, Object> infoMap = (Map<String, Object>) msg.get("info");
            if (infoMap.containsKey("totalCount")) {
                int totalCount = (int) infoMap.get("totalCount");
                if (totalCount <= 0) {
                    viewAwardtrophy.setVisibility(View.GONE);
                } else {
                    viewAwardtrophy.setVisibility(View.VISIBLE);
                    ((TextView) viewAwardtrophy.findViewById(R.id.textview_trophycount)).setText("x" + totalCount);
                }
            }
        } else {
            viewAwardtrophy.setVisibility(View.GONE);
        }
    }

}

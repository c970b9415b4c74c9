/*
 * Shows the waveform through WaveRenderer and turns touches into seeks, zooms and playback toggles
 * for a SoundViewListener. View state such as zoom, orientation, selection, focus and theme lives
 * in fields. Runnable tasks copy that state into the renderer's scene through queueEvent, but only
 * while attached, and onResume queues them all to resync. A single-finger drag seeks directly,
 * pinches go through PinchDetector to ScaleGestureHandler, and taps and flings go through
 * GestureDetector to FlingListener, whose flings ScrollAnimator plays out as a series of seeks.
 * attachControls wires up the button panel, whose secondary controls fade in on touch.
 */
package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.StyleableIds;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.scene.CueList;
import com.dorlalin.free.tapemachine.scene.WaveScene;

/**
 * The main visual component showing the level meter, being driven
 * by the audio engine and controlled by the user.
 */
public class SoundView extends GLSurfaceViewCompat {
	static final String TAG = SoundView.class.getSimpleName();

    private ZoomControls zoomControls;
	private ViewGroup controlsContainer;
    private ViewGroup secondaryControls;

    /**
     * Touch coordinate along the orientation axis at the last applied drag step.
     */
    private float lastTouchPosition;

    /**
     * Gates showControls only; hideControls works regardless of it.
     */
    private boolean controlsEnabled;
    
	boolean focused;
	/**
	 * True between onResume and onPause; while it is false, setters only store their values and
	 * queue nothing.
	 */
	boolean attached;
	
    /**
     * Null until setListener is called; the touch, fling and scroll paths check it before each
     * call.
     */
    SoundViewListener listener;
    WaveRenderer waveRenderer;
    ScrollAnimator scroller;
    
    private GestureDetector gestureDetector;
	private ZoomListener scaleListener = new ScaleGestureHandler(this);
	private Handler controlsHideHandler = new ControlsHideHandler(this);
    /**
     * Sees every touch first; while it reports multi-touch, drags and gesture detection are
     * skipped, and FlingListener checks isActive to ignore double taps during a pinch.
     */
    PinchDetector touchHandler;
    /**
     * The update tasks are built once and requeued on each change; each reads the view's fields
     * when it runs, so it sends the latest values.
     */
    private Runnable zoomRunnable;
	private Runnable focusRunnable ;
	private Runnable positionRunnable;
	private Runnable themeRunnable;

    View.OnClickListener clickListener = new ClickListener(this);
    View.OnLongClickListener longClickListener = new LongClickListener(this);

    /**
     * Instantiates a new sound view.
     * 
     * @param context
     *            the context
     */
    public SoundView(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new sound view.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public SoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableIds.soundViewAttrs);
        setFocusable(true);

        waveRenderer = new WaveRenderer(context);
        setRenderer(waveRenderer);

        // Style attribute 0 holds the orientation, horizontal by default; applyOrientation does
        // nothing yet because attached is false, so onResume applies it again.
        orientation = attributes.getInt(0, WaveScene.ORIENTATION_HORIZONTAL);
        applyOrientation();
        Resources res = getContext().getResources();

        int color = res.getColor(R.color.soundview_background);
        waveRenderer.setBackgroundColor(color);

        this.scroller = new ScrollAnimator(this);

        FlingListener listener = new FlingListener(this);
        gestureDetector = new GestureDetector(getContext(), listener);
        gestureDetector.setOnDoubleTapListener(listener);
        // With long press disabled the detector never reports a long press, so a finger held still
        // only drags.
        gestureDetector.setIsLongpressEnabled(false);
        touchHandler = new PinchDetector(scaleListener);
        
        attributes.recycle();
        

        this.zoomRunnable = new ZoomUpdateTask(this);
        this.focusRunnable = new FocusUpdateTask(this);
        this.positionRunnable = new PlaybackRangeTask(this);
        this.themeRunnable = new ThemeUpdateTask(this);
    }
    
    
    @Override
    public final void onResume() {
        // Guarded by attached, so a repeated resume does not resume the renderer twice.
        if (!attached) {
            waveRenderer.onResume();
            super.onResume();

            attached = true;
            // The zoom level is taken from the scene's chunks per line, cast to int. All update
            // tasks and the orientation task are then queued, because setters queue nothing while
            // detached.
            zoomLevel = (int) waveRenderer.getScene().getChunksPerLine();

            queueEvent(zoomRunnable);
            queueEvent(focusRunnable);
            queueEvent(positionRunnable);
            queueEvent(themeRunnable);
            applyOrientation();
        }
    }

    public final void setAudioEngine(AudioEngineProxy engine) {
        // Calls made while detached are dropped, so the engine has to be set after onResume.
        if (attached)
            waveRenderer.setEngine(engine);
    }

    @Override
    public final void onPause() {
        // Clears attached first so no setter queues work while the view and renderer pause;
        // teardown runs in the reverse order of onResume.
        if (attached) {
            attached = false;
            super.onPause();
            waveRenderer.onPause();
        }
    }

    int orientation = WaveScene.ORIENTATION_HORIZONTAL;
    int levelMeterPosition = WaveScene.POSITION_TOP;
    /**
     * Volatile, so reads on other threads see the latest write without locking.
     */
    volatile int zoomLevel;

    private void applyOrientation() {
        if (attached)
            queueEvent(new OrientationUpdateTask(this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch stops a running fling animation; seeks it has already sent stay applied.
        scroller.cancelScroll();
        boolean isMultiTouch = touchHandler.onMotionEvent(event);
        if (!isMultiTouch) {
            int action = event.getAction();
            float position = orientation == WaveScene.ORIENTATION_HORIZONTAL ? event.getX() : event.getY();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchPosition = position;
                break;

            case MotionEvent.ACTION_MOVE:
                // Last minus current, so moving right or down gives a negative seek; e.g. x going
                // from 200 to 190 with 4 chunks per line seeks (long)(10 × 4) = 40.
                float diff = lastTouchPosition - position;
                // The stored position moves only after at least one pixel of travel, so smaller
                // moves add up instead of being lost.
                if (Math.abs(diff) >= 1) {
                    WaveScene scene = waveRenderer.getScene();
                    if (listener != null && scene != null)
                        listener.onSeek((long) (diff * scene.getChunksPerLine()));
                    
                    lastTouchPosition = position;
                }
                break;

            default:
                break;
            }
            
            // Single-touch events also reach the gesture detector for taps and flings.
            gestureDetector.onTouchEvent(event);
        }
        showControls(true);
        // Consumes every event so the view keeps receiving the rest of the gesture; each touch
        // also reveals the controls.
        return true;
    }
    
    public final void setListener(SoundViewListener listener) {
        this.listener = listener;
    }
    
    /**
     * Null until attachControls has run.
     */
    public final View getOpenButton() {
        return controlsContainer != null ? controlsContainer.findViewById(R.id.open_button) : null;
    }
    
    public final View getMenuButton() {
        return controlsContainer != null ? controlsContainer.findViewById(R.id.menu_button) : null;
    }

    /**
     * The container must hold every id looked up here except panel_trigger, which is optional; the
     * others are used without a null check. The zoom buttons are synced to the current level
     * before their listeners are set.
     */
    public final void attachControls(final ViewGroup container) {
        this.controlsContainer = container;
        // controls
        secondaryControls = (ViewGroup) container.findViewById(R.id.secondary_shortcuts);

        // zoom controls
        zoomControls = (ZoomControls) container.findViewById(R.id.zoom_controls);
        zoomControls.setFastRepeat();
        updateZoomButtons();
        zoomControls.setZoomInListener(new ZoomInClickListener(this));
        zoomControls.setZoomOutListener(new ZoomOutClickListener(this));
        
        View panelTrigger = container.findViewById(R.id.panel_trigger);
        if (panelTrigger != null) {
            panelTrigger.setOnClickListener(clickListener);
        }
        container.findViewById(R.id.new_file_button).setOnClickListener(clickListener);
        container.findViewById(R.id.open_button).setOnClickListener(clickListener);
        container.findViewById(R.id.share_button).setOnClickListener(clickListener);
        container.findViewById(R.id.menu_button).setOnClickListener(clickListener);
        container.findViewById(R.id.cue_button).setOnClickListener(clickListener);
        container.findViewById(R.id.cue_button).setOnLongClickListener(longClickListener);

        showControls(true);
    }
    
    /**
     * Both animations are reused; animateControls sets their duration at each use.
     */
    private Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    private Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    
    private void animateControls(int visibility, Animation animation) {
        // Clearing first lets a fade-in cut off a fade-out that is still running, and the final
        // visibility is set at once while the animation plays.
        secondaryControls.clearAnimation();
        animation.setDuration(500);
        secondaryControls.startAnimation(animation);
        secondaryControls.setVisibility(visibility);
    }
    
    public final void setControlsEnabled(boolean enabled) {
        this.controlsEnabled = enabled;
    }

    public final void showControlsWithAnimation() {
        showControls(true);
    }
    
    public final void showControls(boolean animate) {
        // Does nothing before attachControls, while controls are disabled, or when they are
        // already visible.
        if (secondaryControls != null && controlsEnabled) {
            if (secondaryControls.getVisibility() != VISIBLE) {
                if (animate)
                    animateControls(VISIBLE, fadeInAnimation);
                else
                    secondaryControls.setVisibility(VISIBLE);
            }
        }
    }

    public final void hideControlsWithAnimation() {
        hideControls(true);
    }
    
    public final void hideControls(boolean animate) {
        // Ignores controlsEnabled, so hiding works even when showing is turned off.
        if (secondaryControls != null) {
            if (secondaryControls.getVisibility() == VISIBLE) {
                if (animate)
                    animateControls(GONE, fadeOutAnimation);
                else
                    secondaryControls.setVisibility(GONE);
            }
        }
    }
    
    public final int getZoomLevel() {
        return zoomLevel;
    }
    public final void setZoomLevel(int zoom) {
        // clamp to the supported range 1..256
        final int maxZoom = 256;
        // Clamps to 1..256: 512 becomes 256, and 0 or less becomes 1, as when zooming in from 1
        // gives 1/2 = 0.
        zoom = zoom <= maxZoom ? zoom : maxZoom;
        this.zoomLevel = zoom > 0 ? zoom : 1;
        if (attached)
            queueEvent(zoomRunnable);
        updateZoomButtons();
    }
    
    /**
     * -1 means unset; both fields are written under this view's lock so PlaybackRangeTask reads a
     * consistent pair.
     */
    long startPosition = -1;
    long endPosition = -1;

    public final void setStartPosition(long previewStart) {
        synchronized (this) {
            this.startPosition = previewStart;
        }
        if (attached) {
            queueEvent(positionRunnable );
        }
        // The listener hears of the change even while detached.
        if (listener != null) {
            listener.onRangeChanged();
        }
    }
    public final long getStartPosition() {
        return startPosition;
    }
    public final void setEndPosition(long previewEnd) {
        synchronized (this) {
            this.endPosition = previewEnd;
        }
        if (attached) {
            queueEvent(positionRunnable);
        }
        if (listener != null) {
            listener.onRangeChanged();
        }
    }
    public final long getEndPosition() {
        return endPosition;
    }

    public final long getSelectionLength() {
        // Inclusive length: a start of 100 and an end of 199 give 100; the result is 0 when either
        // end is unset.
        return startPosition >= 0 && endPosition >= 0 ? endPosition - startPosition + 1 : 0;
    }

    public final void resetScroll() {
        // Drops pending fling steps only.
        scroller.cancelScroll();
    }

    private void updateZoomButtons() {
        // Zoom in halves the level and zoom out doubles it, so each button is disabled at its
        // bound of 1 or 256; zoomControls must already have been set by attachControls.
        zoomControls.setZoomInEnabled(zoomLevel > 1);
        zoomControls.setZoomOutEnabled(zoomLevel < 256);
    }
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Stored under this view's lock, as the range fields are, before the focus task is queued.
        synchronized (this) {
            focused = gainFocus;
        }
        if (attached)
            queueEvent(focusRunnable);
    }
    
    /**
     * Read by ThemeUpdateTask when it runs.
     */
    int theme = WaveScene.THEME_CYAN;
    public final void setTheme(int theme) {
        this.theme = theme;
        if (attached)
            queueEvent(themeRunnable);
    }
    
    public final void setCueList(CueList cues) {
        // Passed to the renderer even while detached.
        waveRenderer.setCues(cues);
    }
}

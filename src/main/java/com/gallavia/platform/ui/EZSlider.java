package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gallavia.platform.R;

/**
 * EZSlider user interface item
 */
public class EZSlider extends View implements Colors.ColorsListener {
    /**
     * SINGLE draws and drives only the left pin. RANGE draws two pins that are kept at least
     * mMinRangeSpace apart.
     */
    public enum SliderType {SINGLE, RANGE}
    public enum SliderPin {PINLEFT, PINRIGHT}

    public interface EZSliderListener {
        void onSliderChanged(SliderPin pin, int value);
    }

    private String mColorName = "default-color";
    private String mBackgroundColorName = "text-color";


    /**
     * Pin values are floats in 0..mMax so a drag moves smoothly between steps. The getters round
     * them to whole indices.
     */
    private float mLeftValue;
    private float mRightValue;

    private Paint mPaint;
    private Rect mRect;
    private Path mPath;
    private SliderType mType = SliderType.SINGLE;
    /**
     * Minimum gap between the left and right values in RANGE mode, in value units.
     */
    private int mMinRangeSpace = 1;
    /**
     * Highest value index. setNumValues(n) sets it to n - 1, and every value/pixel conversion
     * divides by it.
     */
    private int mMax = 100;
    /**
     * Pin diameter in pixels. onDraw recomputes it from the height on every draw, so touches
     * before the first draw map with this default.
     */
    private int mPinSize = 10;

    private EZSliderListener mListener;

    /**
     * Storage for touch events capture
     */
    private class TouchCapture{
        /**
         * Touch capture flag (true once a horizontal drag has been captured)
         */
        boolean mCaptured;
        /**
         * Touch X coordinate
         */
        float mX;
        /**
         * Touch Y coordinate
         */
        float mY;
        /**
         * Touch down time
         */
        long mTime;
    }

    /**
     * Reused across gestures and reset on every ACTION_DOWN.
     */
    private TouchCapture mTouchCapture = new TouchCapture();

    /**
     * Touched pin
     */
    private class TouchedPin{
        /**
         * Touched pin
         */
        private SliderPin mPin;
        /**
         * Offset between touch down and real screen value
         */
        private float mOffset;

        TouchedPin(SliderPin pin, float offset){
            mPin = pin;
            mOffset = offset;
        }
    }
    /**
     * Touched pin cache
     */
    private TouchedPin mTouchedPin;

    /**
     * Default color if none selected in attributes
     */
    private static final int DEFAULT_SELECTED_COLOR = 0xff888888;
    /**
     * Default background color if none selected in attributes
     */
    private static final int DEFAULT_IDLE_COLOR = 0xff444444;

    /**
     * Constructor
     */
    public EZSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
        mRect = new Rect();
        mPath = new Path();

        initFromAttributes(context, attrs);
    }

    /**
     * Constructor
     */
    public EZSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint();
        mRect = new Rect();
        mPath = new Path();

        initFromAttributes(context, attrs);
    }

    /**
     * Set listener
     *
     * @param listener Listener
     */
    public void setListener(EZSliderListener listener) {
        mListener = listener;
    }

    /**
     * Initialize attributes
     *
     * @param context Context
     * @param attrs   Attributes
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ez);
        if (a.hasValue(8)) {
            mColorName = a.getString(8);
        }
        if (a.hasValue(0)) {
            mBackgroundColorName = a.getString(0);
        }
        // The TypedArray goes back to its pool here and must not be read afterwards.
        a.recycle();

        onColorsLoaded();
    }

    /**
     * This view is passed as the listener to Colors.getColor in onDraw. Repainting makes onDraw
     * resolve the colour names again.
     */
    @Override
    public void onColorsLoaded() {
        invalidate();
    }

    /**
     *  Set number of possible values
     * @param value Number of values
     */
    public void setNumValues(int value){
        // Save the maximum index value
        mMax = value - 1;

        // Resize left and right slider values accordingly
        if(mLeftValue > mMax){
            // For example, 50 becomes 20 after setNumValues(21). Values are only clamped from
            // above, and no repaint is requested.
            mLeftValue = mMax;
        }
        if(mRightValue > mMax){
            mRightValue = mMax;
        }
    }

    /**
     * Get left slider value
     *
     * @return Left slider value
     */
    public int getLeftValue() {
        // Rounds half up for non-negative values: 3.4 gives 3, and 3.5 gives 4.
        return (int) (mLeftValue + 0.5f);
    }

    /**
     * Get right slider value
     *
     * @return Right slider value
     */
    public int getRightValue() {
        return (int) (mRightValue + 0.5f);
    }

    /**
     * Set left slider value
     *
     * @param value Value
     */
    public void setLeftValue(int value) {
        // Not clamped to 0..mMax or against the other pin. It neither repaints nor notifies the
        // listener.
        mLeftValue = value;
    }

    /**
     * Set right slider value
     *
     * @param value Value
     */
    public void setRightValue(int value) {
        mRightValue = value;
    }

    /**
     * Set slider type
     *
     * @param type Slider type
     */
    public void setType(SliderType type) {
        mType = type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setAntiAlias(true);

        // Compute pin size from ezSlider widget height
        mPinSize = (int)(getHeight()* 0.6f);

        // Resolve colors from resource names
        int colorSelected = DEFAULT_SELECTED_COLOR;
        int colorIdle = DEFAULT_IDLE_COLOR;
        Integer color;
        if (mColorName != null) {
            color = Colors.getColor(getContext(), this, mColorName);
            if (color != null) {
                // OR-ing with 0xff000000 forces full opacity, whatever alpha the resolved colour
                // had.
                colorSelected = color | 0xff000000;
            }
        }
        if (mBackgroundColorName != null) {
            color = Colors.getColor(getContext(), this, mBackgroundColorName);
            if (color != null) {
                colorIdle = color | 0xff000000;
            }
        }

        // Compute parameters
        int centerY = getHeight() / 2;
        // Half-thickness of the bar, which spans centerY +/- sliderHeight. It is at least 1 px so
        // a short view still shows a bar.
        int sliderHeight = (int)(getHeight()/20.0f);
        if(sliderHeight < 1){
            sliderHeight = 1;
        }
        // Bar ends are inset by half a pin so a pin centred on either end stays inside the view.
        // For example, height 50 and width 300 give a 30 px pin and a bar from 15 to 285 (270 px).
        int leftBarX = mPinSize / 2;
        int rightBarX = getWidth() - mPinSize / 2;
        int barSize = rightBarX - leftBarX;

        // Draw according to the slider type (SINGLE or RANGE)

        if(mType == SliderType.SINGLE) {
            // By default select the left pin
            float value = mLeftValue / mMax;
            // For example, value 25 with mMax 100 on the 15..285 bar gives x = 15 + 270 * 0.25 =
            // 82.
            int x = (int) (leftBarX + barSize * value);

            // Selected part
            mRect.set(leftBarX, centerY - sliderHeight, x, centerY + sliderHeight);
            mPaint.setColor(colorSelected);
            canvas.drawRect(mRect, mPaint);
            // Idle part
            mRect.set(x, centerY - sliderHeight, rightBarX, centerY + sliderHeight);
            mPaint.setColor(colorIdle);
            canvas.drawRect(mRect, mPaint);

            // Pins
            mPaint.setColor(colorSelected);
            canvas.drawCircle(x, centerY, mPinSize / 2, mPaint);

        }else {
            float leftValue = mLeftValue / mMax;
            float rightValue = mRightValue / mMax;

            int iLeft = (int) (leftBarX + barSize * leftValue);
            int iRight = (int) (leftBarX + barSize * rightValue);

            // Idle part before pin1
            mRect.set(leftBarX, centerY - sliderHeight, iLeft, centerY + sliderHeight);
            mPaint.setColor(colorIdle);
            canvas.drawRect(mRect, mPaint);

            // Pin1 background
            mPath.reset();
            // Pin1 is a tab pointing left. It has a full pin-height edge half a pin left of iLeft
            // and narrows to the bar thickness at iLeft.
            mPath.moveTo(iLeft - mPinSize / 2, mPinSize / 2 + centerY);
            mPath.lineTo(iLeft - mPinSize / 2, centerY - mPinSize / 2);
            mPath.lineTo(iLeft, centerY - sliderHeight);
            mPath.lineTo(iLeft, centerY + sliderHeight);
            mPath.lineTo(iLeft - mPinSize / 2, mPinSize / 2 + centerY);
            mPath.close();
            mPaint.setColor(colorIdle);
            canvas.drawPath(mPath, mPaint);

            // Selected part
            mRect.set(iLeft, centerY - sliderHeight, iRight, centerY + sliderHeight);
            mPaint.setColor(colorSelected);
            canvas.drawRect(mRect, mPaint);

            // Pin2
            mPath.reset();
            // Mirror of pin1: this tab extends half a pin to the right of iRight.
            mPath.moveTo(mPinSize / 2 + iRight, mPinSize / 2 + centerY);
            mPath.lineTo(mPinSize / 2 + iRight, centerY - mPinSize / 2);
            mPath.lineTo(iRight, centerY - sliderHeight);
            mPath.lineTo(iRight, centerY + sliderHeight);
            mPath.lineTo(mPinSize / 2 + iRight, mPinSize / 2 + centerY);
            mPath.close();
            mPaint.setColor(colorIdle);
            canvas.drawPath(mPath, mPaint);

            // Idle part after pin2
            mRect.set(iRight, centerY - sliderHeight, rightBarX, centerY + sliderHeight);
            mPaint.setColor(colorIdle);
            canvas.drawRect(mRect, mPaint);
        }
    }

    /**
     * Perform click
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * On touch event
     *
     * @param event Touch event
     * @return True : handled locally
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();
        float x,y;
        switch (action) {
            case MotionEvent.ACTION_DOWN:{
                // Save coordinates
                x = event.getX();
                y = event.getY();
                mTouchCapture.mX = x;
                mTouchCapture.mY = y;
                mTouchCapture.mCaptured = false;
                // elapsedRealtime is monotonic, so wall-clock changes cannot skew the tap
                // duration.
                mTouchCapture.mTime = SystemClock.elapsedRealtime();

                // Get touched pin
                mTouchedPin = getTouchedPin(x);
            }
            break;
            case MotionEvent.ACTION_UP:{
                // Validate duration (must be short)
                long time = SystemClock.elapsedRealtime();
                // A release counts as a tap only within 250 ms. A longer press leaves the touch
                // state as it is here.
                if(Math.abs(time - mTouchCapture.mTime) < 250) {

                    // Save coordinates
                    x = event.getX();
                    y = event.getY();

                    // Compute displacement between down and up
                    float dx = Math.abs(x - mTouchCapture.mX);
                    // A tap that moved under 10 px on both axes jumps the chosen pin to the tap
                    // position. In SINGLE mode that pin is always the left one.
                    float dy = Math.abs(y - mTouchCapture.mY);

                    // Validate it's a click and that it's not handled by scrolling
                    if (dx < 10 && dy < 10){
                        // Use touched pin
                        directControl(mTouchedPin.mPin, x);

                        // Click
                        performClick();
                    }

                    // Reset touch state
                    mTouchedPin = null;
                    mTouchCapture.mCaptured = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE:{
                // Save coordinates
                x = event.getX();
                y = event.getY();

                // Once captured, every move drags the pin, and the parent has already been told
                // not to intercept.
                if(mTouchCapture.mCaptured){
                    // Direct control
                    if(mType == SliderType.SINGLE){
                        // If in single mode, act on left pin
                        directControl(SliderPin.PINLEFT, x);
                    }else{
                        // If range, act on touched pin
                        directControl(mTouchedPin.mPin, x);
                    }
                }else{
                    // Validate capture
                    // Compute displacement between down and up
                    float dx = Math.abs(x-mTouchCapture.mX);
                    float dy = Math.abs(y-mTouchCapture.mY);

                    // Capture happens only on a mostly horizontal drag past 10 px, so a vertical
                    // scroll in a parent still works. Until capture, the parent may take the
                    // gesture.
                    if(dx > dy && dx > 10) {
                        mTouchCapture.mCaptured = true;
                        // Keeps a scrolling parent from taking the rest of this drag.
                        getParent().requestDisallowInterceptTouchEvent(true);

                        if (mType == SliderType.SINGLE) {
                            // If in single mode, act on left pin
                            directControl(SliderPin.PINLEFT, x);
                        } else {
                            // If range, act on touched pin
                            directControl(mTouchedPin.mPin, x);
                        }
                    }
                }
            }
            break;
        }
        // Consuming every event, ACTION_DOWN included, is what makes the later MOVE and UP events
        // of the gesture arrive here.
        return true;
    }

    /**
     * Write slider value to screen based on touch coordinates
     *
     * @param pin Pin to act on
     * @param x   X coordinate on screen
     */
    private void directControl(SliderPin pin, float x){
        if(pin == SliderPin.PINLEFT){
            // Set left pin

            // Save previous slider value
            int oldVal = getLeftValue();

            // Update slider value
            mLeftValue = screenToSliderValue(x);

            // Enforce minimal range space in range mode
            if(mType == SliderType.RANGE &&
               (mLeftValue > mRightValue - mMinRangeSpace)){
                // The moving pin is pushed back and the other pin stays put. For example, right 40
                // with a gap of 1 turns a drag to 45 into 39.
                mLeftValue = mRightValue - mMinRangeSpace;
            }

            // Load new slider value
            int newVal = getLeftValue();

            // Repaint
            invalidate();

            // Call listener only if value has changed
            if(oldVal != newVal && mListener != null){
                mListener.onSliderChanged(pin, newVal);
            }

        }else {
            // Save previous slider value
            int oldVal = getRightValue();

            // Update slider value
            mRightValue = screenToSliderValue(x);

            // Enforce minimal range space in range mode
            if(mType == SliderType.RANGE &&
                    (mRightValue < mLeftValue + mMinRangeSpace)){
                // Symmetric to the left pin: with left 12 and a gap of 1, a right value of 10
                // becomes 13.
                mRightValue = mLeftValue + mMinRangeSpace;
            }

            // Load new slider value
            int newVal = getRightValue();

            // Repaint
            invalidate();

            // Call listener only if value has changed
            if(oldVal != newVal && mListener != null){
                mListener.onSliderChanged(pin, newVal);
            }
        }
    }

    /**
     * Get touched pin
     *
     * @param x X coordinate on screen
     * @return Get touched pin
     */
    private TouchedPin getTouchedPin(float x){
        // By default, select the left pin
        TouchedPin leftProposal;
        TouchedPin rightProposal = null;

        leftProposal = getTouchedPin(x, SliderPin.PINLEFT, mLeftValue);

        // Check validity of right pin
        if(mType == SliderType.RANGE){
            rightProposal = getTouchedPin(x, SliderPin.PINRIGHT, mRightValue);
        }

        // Choose among valid proposals the best
        TouchedPin ret;
        // The left proposal is never null, so a pin is chosen wherever the touch lands. In RANGE
        // mode the nearer pin wins, and a tie goes to the right pin.
        if(leftProposal != null){
            if(rightProposal != null){
                // Check both proposals
                // Find the closest pin to touched coordinates
                float leftOffset = Math.abs(leftProposal.mOffset);
                float rightOffset = Math.abs(rightProposal.mOffset);
                if(leftOffset < rightOffset){
                    ret = leftProposal;
                }else{
                    ret = rightProposal;
                }
            }else{
                ret = leftProposal;
            }
        }else{
            ret = rightProposal;
        }

        return ret;
    }

    /**
     * Get pin
     *
     * @param x          On screen
     * @param pin        Pin tested
     * @param sliderValue Slider value of pin
     * @return Touched pin
     */
    private TouchedPin getTouchedPin(float x, SliderPin pin, float sliderValue){
        // Compute touch offset to center of pin
        float xScreen = sliderValueToScreen(sliderValue);
        // Signed distance from the pin centre. Only its magnitude is used, to pick the nearer pin.
        float offset = x - xScreen;


        return new TouchedPin(pin, offset);
    }

    /**
     * Convert slider value to screen coordinate
     *
     * @param sliderValue Slider value
     * @return X screen coordinate of slider value
     */
    private float sliderValueToScreen(float sliderValue){
        // Must match the geometry in onDraw: the bar runs from mPinSize/2 to width - mPinSize/2.
        float width = getWidth() - mPinSize;
        int leftBarX = mPinSize / 2;

        // Convert percent to screen coordinate
        float percent = sliderValue / mMax;
        // Truncated to whole pixels, the same way onDraw places the pins.
        float xScreen = (int)(leftBarX + percent * width);

        // Sticky screen edges
        if(xScreen - mPinSize/2 < 0){
            // The centre is clamped to the bar ends, so out-of-range values sit at an edge.
            xScreen = mPinSize/2;
        } else if (xScreen + mPinSize/2 >= getWidth()) {
            xScreen = getWidth() - mPinSize/2;
        }

        return xScreen;
    }

    /**
     * Convert screen coordinate to slider value
     *
     * @param xScreen X screen coordinate of slider value
     * @return Slider value for this coordinate
     */
    private float screenToSliderValue(float xScreen){
        // Inverse of sliderValueToScreen. For example, width 300 and pin 30 make x 150 give (150 -
        // 15) / 270 = 0.5, which is value 50 with mMax 100.
        int leftBarX = mPinSize / 2;
        int barSize = getWidth() - mPinSize;

        // Convert position to percent
        float screenPercent = (xScreen - leftBarX) / barSize;

        // Stop at screen boundaries
        if(screenPercent < 0){
            screenPercent = 0;
        }else if (screenPercent > 1){
            screenPercent = 1;
        }

        // Stays a float in 0..mMax. Rounding happens only in the getters.
        float sliderValue = screenPercent * mMax;

        return sliderValue;
    }
}

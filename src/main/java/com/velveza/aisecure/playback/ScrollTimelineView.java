/*
 * Draws a horizontally scrolling time ruler with hour ticks, or ten-minute ticks in the finer
 * scale, and paints recording strips for the listed video files under it. The time under the
 * view's centre is kept as a whole hour in mValue plus a pixel offset mMove from that hour's tick.
 * Drags and flings change mMove, changeMoveAndValue folds whole ticks into mValue, and each draw
 * turns the pair back into hour, minute and second in mCalendar, stepping the date when the hour
 * wraps while bIsScrolling is set. The listener hears when a gesture starts, as the value changes
 * and when it settles, and setCalendar is ignored from touch-down until then.
 */
package com.velveza.aisecure.playback;

import Debug.Message.DebugLog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.velveza.aisecure.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScrollTimelineView extends View {
	private final int TEXT_SIZE = 14;
	/**
	 * Spacing in dp between labelled ticks; scaleUnit holds the same spacing in pixels.
	 */
	private final int mLineDivider = 80;
	/**
	 * Pixel distance from the mValue tick to the centre line, positive when the centre lies to its
	 * right; changeMoveAndValue keeps it under one hour's width in either direction.
	 */
	private float mMove;
	private Scroller mScroller;
	private float mLastX;
	private final float StripHeight = 19;
	private final float LineHeight = 10;
	private VelocityTracker mVelocityTracker;
	/**
	 * Hour labelled on the tick at the centre minus mMove; it may leave 0..23 while scrolling and
	 * is wrapped back at each draw.
	 */
	private int mValue = 12;// default value
	private int mMinVelocity;
	private int mWidth;
	private int mHeight;
	private Paint linePaint;
	private Paint StripPaint;
	private TextPaint textPaint;
	private float mDensity;
	private boolean bOneHour = true;
	private float scaleUnit;
	private OnValueChangeListener mListener;
	private int index_hour, index_min, index_sec;
	private boolean bTouchStart = false;
	private boolean bIsScrolling = false;
	private boolean bTouchMoving;
	private List<TVideoFile> data;
	private Calendar mCalendar, leftCalendar, rightCalendar;
	/**
	 * Hour seen at the previous draw, used to spot a crossing between 23 and 0; -1 until the first
	 * draw.
	 */
	private int Record_hour = -1;
	private float offsetPercent, StripTop, StripBottom;

	public ScrollTimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(getContext());
		mDensity = getContext().getResources().getDisplayMetrics().density;
		mMinVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
		linePaint = new Paint();
		linePaint.setStrokeWidth(2);
		linePaint.setColor(Color.parseColor("#e6e6e6"));

		StripPaint = new Paint();
		StripPaint.setShader(new LinearGradient(0, 0, 0, mDensity * 6, getResources().getColor(R.color.videostripstart),
				getResources().getColor(R.color.videostripend), Shader.TileMode.MIRROR));

		StripPaint.setStrokeWidth(2);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(TEXT_SIZE * mDensity);
		textPaint.setColor(getResources().getColor(R.color.maintimelinetext));
		// At density 3 one tick is 240 px.
		scaleUnit = mDensity * mLineDivider;
		initDateAndTime(Calendar.getInstance());// init time
		leftCalendar = Calendar.getInstance();
		rightCalendar = Calendar.getInstance();
	}

	/**
	 * Initialize the scroll offset from the current minute and second
	 */
	private void initOffSet() {
		// Example: 12:30:00 at 240 px per tick gives 1800 * 240 / 3600 = 120 px in hour mode, or
		// 720 px (three ten-minute ticks) in the finer one.
		if (bOneHour) {
			mMove = ((index_min) * 60 + index_sec) * scaleUnit / 3600;
		} else {
			mMove = ((index_min) * 60 + index_sec) * scaleUnit * 6 / 3600;
		}
	}

	public void setValueChangeListener(OnValueChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Start fires on the first real movement, Change as whole ticks pass and on release, End when
	 * the drag or fling stops.
	 */
	interface OnValueChangeListener {
		void onValueChange();

		void onValueChangeStart();

		void onValueChangeEnd();
	}

	/**
	 * Initialization date and time
	 * 
	 * @param aCalendar
	 *            指定初始化的日期时间
	 */
	private void initDateAndTime(Calendar aCalendar) {
		mCalendar = aCalendar;
		index_hour = aCalendar.get(Calendar.HOUR_OF_DAY);
		index_min = aCalendar.get(Calendar.MINUTE);
		index_sec = aCalendar.get(Calendar.SECOND);
		mValue = index_hour;
		initOffSet();
	}

	/**
	 * Set the set time, default time is the current time
	 */
	public void setCalendar(Calendar aCalendar) {
		// A drag or fling keeps its own position. Outside updates are dropped until
		// notifyChangeOver, or the lift of a tap, clears bTouchMoving.
		if (!bTouchMoving) {
			initDateAndTime(aCalendar);
		}
		invalidate();
	}

	public void setScaleUnit() {
		bOneHour = !bOneHour;
		// The same time lies six times as far from the hour tick in ten-minute mode.
		mMove = bOneHour ? mMove / 6 : mMove * 6;
		invalidate();
	}

	/**
	 * While false, drawing neither recomputes minutes and seconds from the offset nor steps the
	 * date across midnight.
	 */
	public void setScrolling(boolean bRun) {
		bIsScrolling = bRun;
	}

	/**
	 * Caches the size used by drawing and position maths; both stay 0 until the first layout.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mWidth = getWidth();
		mHeight = getHeight();
	}

	/**
	 * 画刻度线
	 */
	private void drawScaleLine(Canvas canvas) {
		canvas.save();
		final float width = mWidth;
		float bottom = mHeight - this.getPaddingBottom();
		bottom = bottom - StripHeight * mDensity;
		float startY = bottom - LineHeight * mDensity;
		// 画条带
		StripTop = (mHeight + bottom - getPaddingBottom()) / 2 - 3 * mDensity;
		StripBottom = (mHeight + bottom - getPaddingBottom()) / 2 + 3 * mDensity;
		if (data != null && data.size() > 0) {
			// The activity's tasks change the list on worker threads while holding it.
			synchronized (data) {
				calculateDrawPosition(canvas);
			}
		}
		// Wraps mValue into 0..23; for example -1 becomes -1 % 24 + 24 = 23 and 25 becomes 1.
		if (mValue > 0) {
			mValue %= 24;
		} else if (mValue < 0) {
			mValue %= 24;
			mValue += 24;
		}

		// With the centre left of the mValue tick it lies in the previous hour, so the fraction
		// counts from that hour: mMove of -0.25 ticks in hour mode gives 0.75, i.e. 45 minutes
		// past.
		if (mMove < 0) { // move left
			index_hour = mValue - 1;
			if (index_hour == -1)
				index_hour = 23;

			// Passing from hour 0 back to 23 while scrolling moves mCalendar one day back; the
			// right-hand branch moves it forward on 23 to 0.
			if (Record_hour != index_hour) {
				if (Record_hour == 0 && index_hour == 23 && bIsScrolling) {
					mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) - 1);
					DebugLog.Write("day minus 1");
				}

				Record_hour = index_hour;
			}

			if (bOneHour)
				offsetPercent = mMove / scaleUnit + 1;
			else
				offsetPercent = mMove / scaleUnit / 6 + 1;

		} else if (mMove >= 0) { // move right
			if (Record_hour != index_hour) {
				if (Record_hour == 23 && index_hour == 0 && bIsScrolling) {
					mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) + 1);
					DebugLog.Write("day add 1");
				}

				Record_hour = index_hour;
			}

			index_hour = mValue;

			if (bOneHour)
				offsetPercent = mMove / scaleUnit;
			else
				offsetPercent = mMove / scaleUnit / 6;
		}

		// Minutes and seconds are recomputed from the offset only while scrolling; otherwise they
		// keep the values from initDateAndTime.
		if (bIsScrolling) {
			countMinAndSecond(offsetPercent);
		}

		// getPositionByTime and the strip code measure positions from the centre time stored here.
		mCalendar.set(Calendar.HOUR_OF_DAY, index_hour);
		mCalendar.set(Calendar.MINUTE, index_min);
		mCalendar.set(Calendar.SECOND, index_sec);

		canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
		boolean bDrawRight = true;
		boolean bDrawLeft = true;

		// Walks outward from tick 0 on both sides at once and stops only when both sides have
		// passed their padding edge; halfX steps half a tick, so on odd i the short marks fall
		// between labelled ticks and on even i they coincide with one.
		for (int i = 0;; i++) {
			// 向右
			final float x = (width / 2) - mMove + i * scaleUnit;
			if (bDrawRight && (x + getPaddingRight() < mWidth)) {
				// 画刻度线
				canvas.drawLine(x, startY, x, bottom, linePaint);
				// 画刻度值
				String value;
				if (bOneHour)
					value = int2Str(mValue + i);
				else
					value = int2Str(mValue + i / 6, i);
				canvas.drawText(value, x - Layout.getDesiredWidth(value, textPaint) / 2, startY - 10, textPaint);
			}
			final float halfX = (width / 2) - mMove + i * scaleUnit / 2;
			if (bDrawRight && (halfX + getPaddingRight() < mWidth)) {
				// 画刻度线
				canvas.drawLine(halfX, (bottom + startY) / 2, halfX, bottom, linePaint);
			}
			if (x + getPaddingRight() > mWidth && (halfX + getPaddingRight() > mWidth)) {
				// 跳出循环(右边界线已经达到)
				bDrawRight = false;
			}

			// 向左
			if (i == 0)
				continue;
			final float leftX = (width / 2) - mMove - i * scaleUnit;
			if (bDrawLeft && (leftX > getPaddingLeft())) {
				// 画刻度线
				canvas.drawLine(leftX, startY, leftX, bottom, linePaint);
				// 画刻度值
				String value;
				// In the finer scale tick -i belongs to hour mValue - (i-1)/6 - 1: i = 1 gives the
				// previous hour's :50 and i = 6 that hour's :00.
				if (bOneHour)
					value = int2Str(mValue - i);
				else
					value = int2Str(mValue - (i - 1) / 6 - 1, -i);
				canvas.drawText(value, leftX - Layout.getDesiredWidth(value, textPaint) / 2, startY - 10, textPaint);
			}
			final float leftHalfX = (width / 2) - mMove - i * scaleUnit / 2;
			if (bDrawLeft && (leftHalfX > getPaddingLeft())) {
				// 画刻度线
				canvas.drawLine(leftHalfX, (bottom + startY) / 2, leftHalfX, bottom, linePaint);
			}
			if ((leftX < getPaddingLeft()) && (leftHalfX < getPaddingLeft())) {
				// 跳出循环(左边界线已经达到)
				bDrawLeft = false;
			}

			if (!bDrawLeft && !bDrawRight) {
				break;
			}
		}
		canvas.restore();
	}

	/**
	 * Flips the strip gradient's direction; the 6 dp span matches the strip height, so each strip
	 * shows one full sweep of the colours.
	 */
	public void SetStripeColor(boolean UpDown) {
		LinearGradient aLinearGradient;
		if (UpDown) {
			aLinearGradient = new LinearGradient(0, 0, 0, mDensity * 6, getResources().getColor(R.color.videostripstart), getResources().getColor(R.color.videostripend),
					Shader.TileMode.MIRROR);
			StripPaint.setShader(aLinearGradient);
		} else {
			aLinearGradient = new LinearGradient(0, mDensity * 6, 0, 0, getResources().getColor(R.color.videostripstart), getResources().getColor(R.color.videostripend),
					Shader.TileMode.MIRROR);
			StripPaint.setShader(aLinearGradient);
		}
	}

	private void calculateDrawPosition(Canvas canvas) {
		float time;
		if (bOneHour) {
			// Half the view width converted to seconds: at 1080 px wide and 240 px per tick that
			// is 540 / 240 * 3600 = 8100 s each side in hour mode, 1350 s in the finer one.
			time = (mWidth / 2) / scaleUnit * 3600; // 秒数
		} else {
			time = (mWidth / 2) / scaleUnit / 6 * 3600; // 秒数
		}
		long offSetTime = (long) (time * 1000);// 毫秒

		long currentTime = mCalendar.getTimeInMillis();
		long leftTime = currentTime - offSetTime;
		long rightTime = currentTime + offSetTime;
		leftCalendar.setTimeInMillis(leftTime);
		rightCalendar.setTimeInMillis(rightTime);

		// Picks the first file that starts inside the visible window, or is already running at its
		// left edge, and hands the rest of the drawing to drawBgColor from that index.
		for (int i = 0; i < data.size(); ++i) {
			TVideoFile aTVideoFile = data.get(i);
			Calendar startCal = aTVideoFile.startTime;
			Calendar endCal = aTVideoFile.endTime;
			if (leftCalendar.before(startCal) && rightCalendar.after(startCal)) {
				drawBgColor(canvas, startCal, endCal, i);
				break;
			} else if (leftCalendar.after(startCal) && leftCalendar.before(endCal)) {
				drawBgColor(canvas, leftCalendar, endCal, i);
				break;
			}
		}
	}

	private void drawBgColor(Canvas canvas, Calendar startTime, Calendar endTime, int startIndex) {
		float startPx = getPositionByTime(startTime);
		float endPx = getPositionByTime(endTime);
		drawBgColorRect(startPx, StripTop, endPx, StripBottom, canvas);

		// Later files are drawn in list order until one starts past the right edge, so the strips
		// are complete only when the list is sorted by start time.
		for (int i = startIndex + 1; i < data.size(); ++i) {
			TVideoFile aTVideoFile = data.get(i);
			startTime = aTVideoFile.startTime;
			endTime = aTVideoFile.endTime;
			startPx = getPositionByTime(startTime);
			endPx = getPositionByTime(endTime);

			if (startPx <= mWidth) {
				drawBgColorRect(startPx, StripTop, endPx, StripBottom, canvas);
			} else {
				break;
			}
		}
	}

	private void drawBgColorRect(float startPosition, float startY, float endPosition, float endY, Canvas canvas) {
		canvas.drawRect(startPosition, startY, endPosition, endY, StripPaint);
	}

	/**
	 * Maps a time to an x coordinate with the centre at mWidth / 2 and one tick per hour, or six
	 * in the finer scale: 30 minutes before the centre at 240 px per tick and 1080 px width lands
	 * at 540 - 120 = 420, while later times give a negative duration and fall right of the centre.
	 */
	public float getPositionByTime(Calendar aCalendar) {
		long duration = mCalendar.getTimeInMillis() - aCalendar.getTimeInMillis(); // 毫秒
		if (duration >= 0) {
			if (bOneHour)
				return (float) ((mWidth / 2) - (duration * 1.0 / 3600 / 1000 * scaleUnit));
			else
				return (float) ((mWidth / 2) - (duration * 1.0 / 3600 / 1000 * scaleUnit * 6));
		} else {
			if (bOneHour)
				return (float) ((mWidth / 2) - (duration * 1.0 / 3600 / 1000 * scaleUnit));
			else
				return (float) ((mWidth / 2) - (duration * 1.0 / 3600 / 1000 * scaleUnit * 6));
		}

	}

	private int[] countMinAndSecond(float x) {
		// x is a fraction of an hour: 0.75 gives 2700 s, so 45 minutes and 0 seconds.
		float time = x * 3600;
		index_min = (int) (time / 60);
		index_sec = (int) (time % 60);
		return new int[] { index_min, index_sec };
	}

	/**
	 * Formats an hour label as two-digit HH:00 after wrapping into the day, so -1 becomes 23:00.
	 */
	private String int2Str(int value) {
		String str = "";
		if (value > 0) {
			value %= 24;
		} else if (value < 0) {
			value %= 24;
			value += 24;
		}

		str = String.valueOf(value);

		if (str.length() == 1) {
			return "0" + str + ":00";
		}
		if (str.length() == 2) {
			return str + ":00";
		}
		return "";
	}

	/**
	 * @param valueMinute
	 *            tick index; its remainder by 6 gives the tens of minutes
	 */
	public String int2Str(int value, int valueMinute) {
		String str = "";
		if (value > 0) {
			value %= 24;
		} else if (value < 0) {
			value %= 24;
			value += 24;
		}

		if (valueMinute > 0) {
			valueMinute %= 6;
		} else if (valueMinute < 0) {
			valueMinute %= 6;
			valueMinute += 6;
		}

		// A negative multiple of 6 leaves 0 after % and becomes 6 after the +6, so it is reset to
		// the hour mark.
		if (valueMinute == 6) {
			valueMinute = 0;
		}

		str = String.valueOf(value);

		if (str.length() == 1) {
			return "0" + str + ":" + valueMinute + "0";
		}
		if (str.length() == 2) {
			return str + ":" + valueMinute + "0";
		}
		return "";
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawScaleLine(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// Stops any running fling so the finger takes over from the current position.
			mScroller.forceFinished(true);
			mLastX = x;
			bTouchMoving = true;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Dragging left makes x smaller and mMove larger, moving the centre to a later time.
			mMove += (mLastX - x);
			if (!bTouchStart) {
				if (mLastX - x != 0) {
					notifyValueChangeStart();
					bTouchStart = !bTouchStart;
				}
			}
			changeMoveAndValue();
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			// Only a gesture that actually moved reports an end; a tap only lets outside updates in
			// again.
			if (bTouchStart) {
				// countMoveEnd zeroes mLastX before the fling starts at x = 0, so the first delta
				// in computeScroll is measured from the fling's origin.
				countMoveEnd();
				countVelocityTracker(event);
				bTouchStart = !bTouchStart;
			} else {
				bTouchMoving = false;
			}
			return false;
		}
		}
		mLastX = x;
		// Returning true keeps the MOVE and UP events of this gesture coming.
		return true;
	}

	/**
	 * 根据当前的mMove的值来换算成时间
	 */
	private void changeMoveAndValue() {
		int tValue = 0;
		float f = 0;

		if (bOneHour)
			f = mMove / scaleUnit;
		else
			f = mMove / scaleUnit / 6;

		// The cast truncates toward zero, so whole ticks in either direction move into mValue and
		// the remainder stays in mMove: 500 px at 240 px per hour gives tValue 2 and leaves 20 px.
		tValue = (int) f;
		if (Math.abs(f) > 0) {
			mValue += tValue;
			if (bOneHour) {
				mMove -= tValue * scaleUnit;
			} else {
				mMove -= tValue * scaleUnit * 6;
			}
			notifyValueChange();
			postInvalidate();
		}
	}

	private void countVelocityTracker(MotionEvent event) {
		// Velocity in pixels per second, capped at 1500; slower lifts end the gesture at once.
		mVelocityTracker.computeCurrentVelocity(1000, 1500);
		float velocityX = mVelocityTracker.getXVelocity();
		if (Math.abs(velocityX) > mMinVelocity) {

			// The scroller runs from x = 0 with unbounded limits; a rightward fling raises currX
			// and, in computeScroll, lowers mMove just as a rightward drag does.
			mScroller.fling(0, 0, (int) velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
		} else {
			notifyChangeOver();
		}
	}

	private void countMoveEnd() {
		mLastX = 0;
		notifyValueChange();
		postInvalidate();
	}

	private void notifyValueChangeStart() {
		if (null != mListener) {
			mListener.onValueChangeStart();
		}
	}

	private void notifyValueChange() {
		if (null != mListener) {
			mListener.onValueChange();
		}
	}

	private void notifyChangeOver() {
		if (null != mListener) {
			mListener.onValueChangeEnd();
		}
		// Lets setCalendar update the view again.
		bTouchMoving = false;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Each step feeds the change in the scroller's x into mMove like a drag; reaching the
		// final x reports the end and frees setCalendar.
		if (mScroller.computeScrollOffset()) {
			if (mScroller.getCurrX() == mScroller.getFinalX()) {
				countMoveEnd();
				notifyChangeOver();
			} else {
				int currX = mScroller.getCurrX();
				mMove += (mLastX - currX);
				changeMoveAndValue();
				mLastX = currX;
			}
		}
	}

	/**
	 * Formats as year-month-day in the default locale and time zone.
	 */
	public String date2DateStr(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public String date2timeStr(Date date) {
		return new SimpleDateFormat("HH:mm:ss").format(date);
	}

	/**
	 * The list is kept by reference; drawing locks on it, so writers holding the same lock cannot
	 * change it mid-draw.
	 */
	public void setTimeData(List<TVideoFile> data) {
		this.data = data;
	}
}

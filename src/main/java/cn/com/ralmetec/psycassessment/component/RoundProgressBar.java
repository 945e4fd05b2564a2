/*
 * Draws a progress ring: a full background circle, an arc from twelve o'clock whose sweep is
 * progress over max, and optionally the percentage centred as text. The constructor reads the
 * attributes once. setProgress clamps the value under the object's lock and requests a redraw, and
 * onDraw reads the value once per frame. FILL style draws a filled wedge instead of a stroked arc.
 */
package cn.com.ralmetec.psycassessment.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.com.ralmetec.psycassessment.R;

/**
 * A ring with the progress drawn as an arc over it and the percentage in the middle. Colours,
 * widths, max and style come from the RoundProgressBar styleable.
 */
public class RoundProgressBar extends View
{
	/**
	 * Values of the style attribute; any value other than FILL draws as STROKE.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;

	/**
	 * One Paint is shared by the ring, the arc and the text, and it is reset before the text so
	 * the text does not take on the stroke settings.
	 */
	private Paint mPaint;
	private int mRoundColor;
	private int mRoundProgressColor;
	private int mTextColor;
	private float mTextSize;
	private float mRoundWidth;
	private int mMax;
	private int mProgress = 0;
	private boolean mTextIsDisplayable;
	private int mStyle;

	public RoundProgressBar(Context context)
	{
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mPaint = new Paint();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		mRoundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		mRoundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		// The defaults 5 and 15 are raw pixels; getDimension applies no density to a default
		// value.
		mRoundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		mTextColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
		mTextSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		// Read only here, so the clamp in setProgress always uses this value.
		mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		mTextIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisPlayable, true);
		mStyle = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float centreX = getWidth() / 2f;
		float centreY = getHeight() / 2f;
		// Subtracting half the stroke keeps the ring inside the view; a 100x80 view with width 10
		// gives radius 35.
		float radius = Math.min(centreX, centreY) - mRoundWidth / 2;
		if (radius <= 0)
		{
			return;
		}

		// 外圆环
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setColor(mRoundColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRoundWidth);
		canvas.drawCircle(centreX, centreY, radius, mPaint);

		// 进度圆弧，从12点方向顺时针
		int progress = mProgress;
		// Progress 25 of max 100 sweeps 90 degrees; a max of 0 or less draws no progress and shows
		// 0%.
		float sweepAngle = mMax > 0 ? 360f * progress / mMax : 0;
		RectF oval = new RectF(centreX - radius, centreY - radius, centreX + radius, centreY + radius);
		mPaint.setColor(mRoundProgressColor);
		if (mStyle == FILL)
		{
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (sweepAngle > 0)
			{
				canvas.drawArc(oval, -90, sweepAngle, true, mPaint);
			}
		}
		else
		{
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(oval, -90, sweepAngle, false, mPaint);
		}

		// 中间的百分比
		if (mTextIsDisplayable)
		{
			// The cast truncates, so 2 of 3 shows 66%, not 67%.
			int percent = mMax > 0 ? (int) (100f * progress / mMax) : 0;
			String text = percent + "%";
			mPaint.reset();
			mPaint.setAntiAlias(true);
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);
			mPaint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// Ascent is negative, so this centres the text vertically; ascent -28 and descent 7
			// give a baseline of centreY + 10.5.
			float baseline = centreY - (fm.ascent + fm.descent) / 2;
			canvas.drawText(text, centreX, baseline, mPaint);
		}
	}

	/**
	 * The value is clamped to 0..max. Safe to call off the UI thread.
	 */
	public synchronized void setProgress(int progress)
	{
		// With max 100, -5 is stored as 0 and 120 as 100.
		if (progress < 0)
		{
			progress = 0;
		}
		if (progress > mMax)
		{
			progress = mMax;
		}
		mProgress = progress;
		postInvalidate();
	}

	public synchronized int getProgress()
	{
		return mProgress;
	}
}

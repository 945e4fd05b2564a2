/*
 * Draws a horizontal bar as two rounded rectangles: a full-width track in the background colour,
 * then a filled part in the active colour. The filled part's width is the view width times
 * progress over max. Colours and max come from XML attributes at construction and can be changed
 * later. setProgress clamps the value and requests a redraw from any thread.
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

public class HorizontalProgressBar extends View
{
	/**
	 * Replaced by a new Paint on every onDraw call, so it carries nothing between draws.
	 */
	private Paint mPaint;
	private int mActiveBgColor;
	private int mActiveColor;
	private int mMax;
	private int mProgress = 0;

	public HorizontalProgressBar(Context context)
	{
		this(context, null);
	}

	public HorizontalProgressBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public HorizontalProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Missing attributes fall back to a green fill, a gray track and a max of 100; recycle
		// releases the TypedArray once it has been read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawProgressBar);
		mActiveColor = a.getColor(R.styleable.DrawProgressBar_activeColor, Color.GREEN);
		mActiveBgColor = a.getColor(R.styleable.DrawProgressBar_activeBgColor, Color.GRAY);
		mMax = a.getInt(R.styleable.DrawProgressBar_activeMax, 100);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		mPaint = new Paint();
		mPaint.setAntiAlias(true); // 设置抗锯齿

		// Using half the height as the corner radius gives both ends of the bar a full semicircle.
		float radius = getMeasuredHeight() / 2f;
		mPaint.setColor(mActiveBgColor);

		RectF activeBgRect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(activeBgRect, radius, radius, mPaint);

		// Float arithmetic keeps fractional widths: a width of 200 with progress 30 and max 100
		// gives right = 60, so the fill covers the left 60 pixels of the track drawn above.
		float right = ((float) getMeasuredWidth() * mProgress / mMax);
		mPaint.setColor(mActiveColor);

		RectF activeRect = new RectF(0, 0, right, getMeasuredHeight());
		canvas.drawRoundRect(activeRect, radius, radius, mPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	synchronized void setMax(int max)
	{
		if (max < 0)
		{
			throw new IllegalArgumentException("max not less than 0 !");
		}
		this.mMax = max;
	}

	public int getMax()
	{
		return mMax;
	}

	synchronized void setProgress(int progress)
	{
		if (progress < 0)
		{
			throw new IllegalArgumentException("progress not less than 0 !");
		}

		// Values above max are stored as max, so with max 100 a call with 150 leaves progress at
		// 100; negatives were rejected above.
		if (progress > mMax)
		{
			mProgress = mMax;
		}
		if (progress <= mMax)
		{
			mProgress = progress;
		}
		// postInvalidate schedules onDraw on the UI thread, so callers may be on another thread.
		postInvalidate();
	}

	public int getProgress()
	{
		return mProgress;
	}

	public void setActiveBgColor(int mActiveBgColor)
	{
		this.mActiveBgColor = mActiveBgColor;
	}

	public int getActiveBgColor()
	{
		return mActiveBgColor;
	}

	public void setActiveColor(int mActiveColor)
	{
		this.mActiveColor = mActiveColor;
	}

	public int getActiveColor()
	{
		return mActiveColor;
	}

}

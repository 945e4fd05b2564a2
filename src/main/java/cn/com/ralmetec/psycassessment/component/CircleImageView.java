/*
 * Draws the loaded image cropped into a circle, with an optional ring around it. init reads the
 * border size and colour once. onDraw turns the current drawable into a bitmap, caches it against
 * that drawable, scales it to cover the inner circle and paints it through a shader, then strokes
 * the border. With no drawable, no size or no bitmap it falls back to plain ImageView drawing.
 */
package cn.com.ralmetec.psycassessment.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.com.ralmetec.psycassessment.R;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView drawn as a circle with a border. Border width and colour come from the
 * CircleImageView styleable.
 */
public class CircleImageView extends NetworkImageView
{
	/**
	 * In pixels; 0 means no ring is drawn and the image fills the whole circle.
	 */
	private int mBorderWidth;
	private int mBorderColor;

	private final Paint mBitmapPaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final Matrix mShaderMatrix = new Matrix();

	/** The drawable mBitmap was made from, so it is rendered again only when the image changes. */
	private Drawable mSourceDrawable;
	/**
	 * Null when the drawable could not be rendered for lack of memory; onDraw then uses the
	 * default drawing.
	 */
	private Bitmap mBitmap;

	public CircleImageView(Context context)
	{
		super(context);
		init(context, null, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		// defStyle is passed as the default style attribute, so a theme attribute can supply the
		// border values.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		a.recycle();

		mBitmapPaint.setAntiAlias(true);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Drawable drawable = getDrawable();
		int width = getWidth();
		int height = getHeight();
		if (drawable == null || width == 0 || height == 0)
		{
			super.onDraw(canvas);
			return;
		}

		// Compared by identity: a new drawable instance, such as one set after a network load, is
		// rendered again, while redraws of the same instance reuse mBitmap.
		if (drawable != mSourceDrawable)
		{
			mSourceDrawable = drawable;
			mBitmap = getBitmapFromDrawable(drawable, width, height);
		}
		if (mBitmap == null)
		{
			super.onDraw(canvas);
			return;
		}

		float centreX = width / 2f;
		float centreY = height / 2f;
		// The circle fits the shorter side; a 100x80 view gives radius 40, centred at (50,40).
		float radius = Math.min(width, height) / 2f;
		// The image sits inside the ring: radius 40 with border 4 leaves an image radius of 36.
		// When the border is as wide as the radius, only the ring is drawn.
		float imageRadius = radius - mBorderWidth;

		if (imageRadius > 0)
		{
			// centre crop the bitmap into the inner circle
			float diameter = imageRadius * 2;
			// Taking the larger ratio makes the shorter bitmap side fill the diameter and the
			// longer side overflow, as in a centre crop; a 40x30 bitmap in diameter 72 scales by
			// max(1.8, 2.4) = 2.4, to 96x72.
			float scale = Math.max(diameter / mBitmap.getWidth(), diameter / mBitmap.getHeight());
			mShaderMatrix.reset();
			mShaderMatrix.setScale(scale, scale);
			// Puts the centre of the scaled bitmap on the view centre, so the circle cuts the
			// overflow equally from both ends of the long side.
			mShaderMatrix.postTranslate(centreX - mBitmap.getWidth() * scale / 2f,
					centreY - mBitmap.getHeight() * scale / 2f);
			BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(mShaderMatrix);
			mBitmapPaint.setShader(shader);
			canvas.drawCircle(centreX, centreY, imageRadius, mBitmapPaint);
		}

		if (mBorderWidth > 0)
		{
			mBorderPaint.setColor(mBorderColor);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			// A stroke is centred on its path, so drawing at radius minus half the width keeps the
			// whole ring inside the view.
			canvas.drawCircle(centreX, centreY, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}

	private Bitmap getBitmapFromDrawable(Drawable drawable, int width, int height)
	{
		// A BitmapDrawable's own bitmap is used directly, without drawing it again.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
		{
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// 非位图的drawable先画到一张位图上；没有固有尺寸时用View的尺寸
		int bitmapWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int bitmapHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		try
		{
			Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The bounds are put back afterwards because the view lays out and draws this same
			// drawable.
			Rect oldBounds = new Rect(drawable.getBounds());
			drawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
			drawable.draw(canvas);
			drawable.setBounds(oldBounds);
			return bitmap;
		}
		catch (OutOfMemoryError e)
		{
			// mSourceDrawable is already set, so after an out-of-memory failure the render is not
			// retried until the drawable changes.
			return null;
		}
	}
}

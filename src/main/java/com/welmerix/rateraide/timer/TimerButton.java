/*
 * Draws a circular timer control and turns touches on it into tagged clicks. onSizeChanged splits
 * the face into four rectangular zones: select at the top, submit at the bottom, rewind on the
 * left and forward on the right. The zones overlap at the corners and onDraw clips them to the
 * circle. Setters store display state and invalidate, while startFadeAnimation and
 * startSlideAnimation drive fadeProgress and slideProgress from 0 to 1, and onDraw blends the
 * previous and current countdown text from those values. onTouchEvent tracks the pressed zone and,
 * on release over that same zone, stores its ButtonAction name as the view tag and calls
 * performClick.
 */
package com.welmerix.rateraide.timer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.util.DisplayUtils;

public class TimerButton extends View {

	public TimerButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Draws through a software layer; onDraw clips each frame to a circular path.
		setLayerType(LAYER_TYPE_SOFTWARE, null);

		// Bitmaps, paints and filters are built once here so each onDraw call reuses them.
		monitorBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.monitor);
		androidBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.android_copyrighted);
		androidTabletBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.android_tablet_copyrighted);
		iphoneBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.iphone_copyrighted);
		ipadBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ipad_copyrighted);
		rewindIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_action_playback_rew);
		forwardIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_action_playback_forw);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);

		outlinePaint = new Paint();
		outlinePaint.setAntiAlias(true);
		outlinePaint.setColor(outlineColor);
		outlinePaint.setStrokeWidth(4 * density);
		outlinePaint.setStyle(Paint.Style.STROKE);

		boldTextPaint = new TextPaint();
		boldTextPaint.setAntiAlias(true);
		boldTextPaint.setColor(activeColor);
		boldTextPaint.setFakeBoldText(true);
		boldTextPaint.setTextSize(32 * density);
		boldTextPaint.setTextAlign(Paint.Align.CENTER);

		typeNamePaint = new TextPaint();
		typeNamePaint.setAntiAlias(true);
		typeNamePaint.setColor(activeColor);
		typeNamePaint.setTextSize(32 * density);
		typeNamePaint.setTextAlign(Paint.Align.CENTER);

		countdownPaint = new TextPaint();
		countdownPaint.setAntiAlias(true);
		countdownPaint.setColor(activeColor);
		countdownPaint.setTextSize(72 * density);
		countdownPaint.setTextAlign(Paint.Align.CENTER);

		typeTimePaint = new TextPaint();
		typeTimePaint.setAntiAlias(true);
		typeTimePaint.setColor(activeColor);
		typeTimePaint.setTextSize(23 * density);
		typeTimePaint.setTextAlign(Paint.Align.CENTER);

		// SRC_ATOP filters recolor the device icon's opaque pixels to one flat color, which onDraw
		// picks to match the type text color.
		inactiveFilter = new PorterDuffColorFilter(inactiveColor,
				PorterDuff.Mode.SRC_ATOP);
		highlightFilter = new PorterDuffColorFilter(highlightColor,
				PorterDuff.Mode.SRC_ATOP);
		activeFilter = new PorterDuffColorFilter(activeColor,
				PorterDuff.Mode.SRC_ATOP);

		setContentDescription(getResources().getString(R.string.label_timer));
	}

	// Extra horizontal offset for the tablet, iPad and monitor icons.
	private int getBitmapPadding(Bitmap bitmap) {
		return androidTabletBitmap == bitmap ? (int) (4 * density)
				: ipadBitmap == bitmap ? (int) (4 * density)
						: monitorBitmap == bitmap ? (int) (4 * density) : 0;
	}

	/**
	 * Maps a device id to its icon: 1, 2, 8 and 9 each pick one image, and any other id falls back
	 * to the monitor image.
	 */
	private Bitmap getDeviceBitmap(int deviceId) {
		Bitmap result;
		switch (deviceId) {
		case 1:
			result = androidBitmap;
			break;
		case 2:
			result = androidTabletBitmap;
			break;
		case 8:
			result = iphoneBitmap;
			break;
		case 9:
			result = ipadBitmap;
			break;
		default:
			result = monitorBitmap;
			break;
		}
		return result;
	}

	/**
	 * Both progress values rest at 1, so an animation is running exactly while its value is below
	 * 1.
	 */
	private boolean isSliding() {
		return slideProgress < 1;
	}

	private boolean isFading() {
		return fadeProgress < 1;
	}

	/**
	 * Tests a point against the circle inscribed in the drawable's bounds using squared distances.
	 * With bounds 0 to 400, the center is 200,200 and the radius is 200; point 300,300 gives
	 * 20000, below 40000, so it is inside.
	 */
	private boolean isInsideCircle(double x, double y, ShapeDrawable drawable) {
		Rect bounds = drawable.getBounds();
		double centerX = bounds.left + bounds.width() / 2;
		double centerY = bounds.top + bounds.height() / 2;
		double radius = bounds.width() / 2;
		double dist = Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2);
		return dist < Math.pow(radius, 2);
	}

	private boolean isInsideBounds(double x, double y, ShapeDrawable drawable) {
		Rect bounds = drawable.getBounds();
		return x >= bounds.left && x <= bounds.right && y >= bounds.top
				&& y <= bounds.bottom;
	}

	/**
	 * A touch counts only inside the circular face, and corner overlaps between zones go to select
	 * or submit because those are tested first.
	 */
	private ButtonAction getTouchedButton(MotionEvent event) {
		double x = event.getX();
		double y = event.getY();

		ButtonAction result = ButtonAction.NONE;

		if (isInsideCircle(x, y, faceDrawable)) {
			if (isInsideBounds(x, y, selectButton))
				result = ButtonAction.SELECT;
			else if (isInsideBounds(x, y, submitButton))
				result = ButtonAction.SUBMIT;
			else if (isInsideBounds(x, y, rewindButton))
				result = ButtonAction.REWIND;
			else if (isInsideBounds(x, y, forwardButton))
				result = ButtonAction.FORWARD;
		}

		return result;
	}

	// setFadeProgress and setSlideProgress are required properties for the
	// ObjectAnimator.
	public void setFadeProgress(float progress) {
		fadeProgress = progress;
	}

	public void setSlideProgress(float progress) {
		slideProgress = progress;
	}

	/**
	 * Saves the current text as previousText before any click handler changes it. onDraw then
	 * fades the old text out over the first half of the 333 ms run and the new text in over the
	 * second half.
	 */
	public void startFadeAnimation() {
		previousText = countdownText;

		final ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(this,
				"fadeProgress", 0, 1);
		fadeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				TimerButton.this.invalidate();
			}
		});
		fadeAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				TimerButton.this.invalidate();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
				TimerButton.this.invalidate();
			}
		});
		fadeAnimation.setDuration(333);
		fadeAnimation.start();
	}

	/**
	 * Unlike the fade, this sets the new countdown text itself; onDraw moves it in from the right
	 * while previousText leaves to the left.
	 */
	public void startSlideAnimation(long countdown) {
		previousText = countdownText;
		countdownText = DisplayUtils.formatDuration(countdown);

		final ObjectAnimator slideAnimation = ObjectAnimator.ofFloat(this,
				"slideProgress", 0, 1);
		slideAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				TimerButton.this.invalidate();
			}
		});
		slideAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				TimerButton.this.invalidate();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
				TimerButton.this.invalidate();
			}
		});
		slideAnimation.setDuration(250);
		slideAnimation.start();
	}

	public void setActive(boolean active) {
		this.active = active;
		invalidate();
	}

	public void setCanFastForward(boolean canFastForward) {
		this.canFastForward = canFastForward;
		invalidate();
	}

	public void setCanRewind(boolean canRewind) {
		this.canRewind = canRewind;
		invalidate();
	}

	public void setCountdown(long millis) {
		countdownText = DisplayUtils.formatDuration(millis);
		invalidate();
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
		invalidate();
	}

	public void setSubmitInHub(boolean submitInHub) {
		this.submitInHub = submitInHub;
		invalidate();
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
		invalidate();
	}

	public void setTypeTime(long millis) {
		typeTime = DisplayUtils.formatDuration(millis);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left, top;
		float textYOffset;
		Bitmap bitmap;
		Rect bounds;
		ColorFilter filter;
		int color;

		// The face is filled first so the zone rectangles drawn after it paint over it.
		faceDrawable.draw(canvas);

		// Clip face.
		canvas.save();
		// Everything until restore is clipped to the circle, which hides the parts of the
		// rectangles outside the face.
		canvas.clipPath(clipPath);

		ButtonAction[] drawOrder;
		// The pressed side zone is drawn last so its pressed color covers the corners it shares
		// with select and submit. Otherwise select and submit are drawn last and own the corners,
		// which matches the order in getTouchedButton.
		if (ButtonAction.REWIND == pressedAction)
			drawOrder = new ButtonAction[] { ButtonAction.FORWARD,
					ButtonAction.SELECT, ButtonAction.SUBMIT,
					ButtonAction.REWIND };
		else if (ButtonAction.FORWARD == pressedAction)
			drawOrder = new ButtonAction[] { ButtonAction.REWIND,
					ButtonAction.SELECT, ButtonAction.SUBMIT,
					ButtonAction.FORWARD };
		else
			drawOrder = new ButtonAction[] { ButtonAction.REWIND,
					ButtonAction.FORWARD, ButtonAction.SELECT,
					ButtonAction.SUBMIT };

		for (int i = 0; i < drawOrder.length; ++i)
			if (ButtonAction.REWIND == drawOrder[i]) {
				rewindButton.getPaint().setColor(
						ButtonAction.REWIND == pressedAction ? pressedColor
								: idleColor);
				rewindButton.draw(canvas);
			} else if (ButtonAction.FORWARD == drawOrder[i]) {
				forwardButton.getPaint().setColor(
						ButtonAction.FORWARD == pressedAction ? pressedColor
								: idleColor);
				forwardButton.draw(canvas);
			} else if (ButtonAction.SELECT == drawOrder[i]) {
				selectButton.getPaint().setColor(
						ButtonAction.SELECT == pressedAction ? pressedColor
								: idleColor);
				selectButton.draw(canvas);
			} else if (ButtonAction.SUBMIT == drawOrder[i]) {
				submitButton.getPaint().setColor(
						ButtonAction.SUBMIT == pressedAction ? pressedColor
								: idleColor);
				submitButton.draw(canvas);
			}

		bounds = rewindButton.getBounds();
		left = bounds.left + bounds.width() / 2 - rewindIcon.getWidth() / 2;
		top = bounds.top + bounds.height() / 2 - rewindIcon.getHeight() / 2;
		// Disabled or inactive controls draw at alpha 64 of 255. The color filter is cleared
		// because the device icon's filter from the previous frame is still on this shared paint.
		bitmapPaint.setAlpha(active && canRewind ? 255 : 64);
		bitmapPaint.setColorFilter(null);
		// While sliding, the side icons fade out over progress 0 to 0.2, stay hidden until 0.8,
		// then fade back in; at 0.1 and at 0.9 the alpha is halved.
		if (isSliding())
			if (slideProgress < 0.8)
				bitmapPaint.setAlpha((int) (bitmapPaint.getAlpha() * Math.max(
						1 - 5 * slideProgress, 0)));
			else
				bitmapPaint.setAlpha((int) (bitmapPaint.getAlpha() * Math.min(
						5 * (slideProgress - 0.8), 1)));
		canvas.drawBitmap(rewindIcon, left, top, bitmapPaint);

		bounds = forwardButton.getBounds();
		left = bounds.left + bounds.width() / 2 - forwardIcon.getWidth() / 2;
		top = bounds.top + bounds.height() / 2 - forwardIcon.getHeight() / 2;
		bitmapPaint.setAlpha(active && canFastForward ? 255 : 64);
		bitmapPaint.setColorFilter(null);
		if (isSliding())
			if (slideProgress < 0.8)
				bitmapPaint.setAlpha((int) (bitmapPaint.getAlpha() * Math.max(
						1 - 5 * slideProgress, 0)));
			else
				bitmapPaint.setAlpha((int) (bitmapPaint.getAlpha() * Math.min(
						5 * (slideProgress - 0.8), 1)));
		canvas.drawBitmap(forwardIcon, left, top, bitmapPaint);

		// The select zone's text and device icon share one color; an inactive view shows
		// highlightColor only while select is pressed.
		if (active)
			color = activeColor;
		else if (ButtonAction.SELECT == pressedAction)
			color = highlightColor;
		else
			color = inactiveColor;

		bounds = selectButton.getBounds();
		// (descent - ascent) / 2 - descent shifts the baseline so the text box is centered on the
		// given y; with ascent -30 and descent 8 the shift is 19 - 8 = 11.
		textYOffset = (typeTimePaint.descent() - typeTimePaint.ascent()) / 2
				- typeTimePaint.descent();
		typeTimePaint.setColor(color);
		canvas.drawText(typeTime, bounds.centerX() + 8 * density,
				bounds.centerY() + textYOffset - 12 * density, typeTimePaint);

		bounds = selectButton.getBounds();
		textYOffset = (typeNamePaint.descent() - typeNamePaint.ascent()) / 2
				- typeNamePaint.descent();
		typeNamePaint.setColor(color);
		// Long type names are shortened in the middle to fit two thirds of the select zone width.
		float maxWidth = 0.66f * bounds.width();
		String text = TextUtils.ellipsize(typeName, typeNamePaint, maxWidth,
				TextUtils.TruncateAt.MIDDLE).toString();
		canvas.drawText(text, bounds.centerX(), bounds.centerY() + textYOffset
				+ 20 * density, typeNamePaint);

		bounds = faceDrawable.getBounds();
		textYOffset = (countdownPaint.descent() - countdownPaint.ascent()) / 2
				- countdownPaint.descent();
		countdownPaint.setColor(active ? activeColor : inactiveColor);
		// During a slide the new countdown starts one face width right of center and moves in; at
		// progress 0.5 on a 400 px face it is drawn 200 px right of center.
		int cx = bounds.centerX()
				+ ((isSliding() ? (int) (bounds.width() * (1 - slideProgress))
						: 0));
		text = countdownText;
		// A fade shows previousText fading out until progress 0.5 and the current text fading in
		// after it; at 0.25 and at 0.75 the alpha is 127.
		if (isFading())
			if (fadeProgress <= 0.5) {
				countdownPaint.setAlpha((int) (255 * (1 - 2 * fadeProgress)));
				text = previousText;
			} else
				countdownPaint.setAlpha((int) (255 * (2 * (fadeProgress - 0.5))));
		else
			countdownPaint.setAlpha(255);
		canvas.drawText(text, cx, bounds.centerY() + textYOffset, countdownPaint);

		// The stuff to draw from the left below is drawn on top of what is
		// above.
		if (isSliding()) {
			bounds = faceDrawable.getBounds();
			textYOffset = (countdownPaint.descent() - countdownPaint.ascent())
					/ 2 - countdownPaint.descent();
			countdownPaint.setColor(active ? activeColor : inactiveColor);
			// The old text moves left by the same fraction of the width that the new text has
			// covered, so the two stay exactly one width apart.
			cx = bounds.centerX() - ((int) (bounds.width() * slideProgress));
			canvas.drawText(previousText, cx, bounds.centerY() + textYOffset,
					countdownPaint);
		}

		// Draw text below.
		float verticalNudge = density * (submitInHub ? 16 : 6);

		// The submit label rises 16 dp when the "in Hub" line is drawn 14 dp below center, and 6
		// dp otherwise.
		bounds = submitButton.getBounds();
		textYOffset = (typeNamePaint.descent() - typeNamePaint.ascent()) / 2
				- typeNamePaint.descent();
		typeNamePaint.setColor(active ? activeColor : inactiveColor);
		canvas.drawText(submitLabel, bounds.centerX(), bounds.centerY()
				+ textYOffset - verticalNudge, typeNamePaint);

		if (submitInHub) {
			bounds = submitButton.getBounds();
			textYOffset = (typeTimePaint.descent() - typeTimePaint.ascent())
					/ 2 - typeTimePaint.descent();
			typeTimePaint.setColor(typeNamePaint.getColor());
			canvas.drawText(SUBMIT_IN_HUB, bounds.centerX(), bounds.centerY()
					+ textYOffset + 14 * density, typeTimePaint);
		}

		bitmap = getDeviceBitmap(deviceId);
		// Type name and time has the same color scheme, thus, this is a simple
		// approach.
		if (activeColor == color)
			filter = activeFilter;
		else if (highlightColor == color)
			filter = highlightFilter;
		else
			filter = inactiveFilter;
		bitmapPaint.setColorFilter(filter);
		bitmapPaint.setAlpha(255);

		bounds = selectButton.getBounds();
		typeTimePaint.getTextBounds(typeTime, 0, 1, textBounds);
		float textWidth = typeTimePaint.measureText(typeTime);
		left = bounds.centerX()
				- (int) (textWidth / 2)
				- bitmap.getWidth() + textBounds.left + (int) (10 * density)
				- getBitmapPadding(bitmap);
		top = (int) (bounds.centerY()
				- bitmap.getHeight() / 2 - 12 * density);
		iconBounds.set(left, top, left + bitmap.getWidth(), top
				+ bitmap.getHeight());
		// The icon is shrunk by 6 dp on every side within that box and scaled to fit it.
		iconBounds.inset((int) (6 * density), (int) (6 * density));
		canvas.drawBitmap(bitmap, null, iconBounds, bitmapPaint);

		// The outline is drawn after restore so it is not clipped. The path's radius is width / 2
		// - 2 dp and the stroke is 4 dp wide, so the stroke's outer edge meets the view edge.
		canvas.restore();

		// Draw outline.
		canvas.drawPath(clipPath, outlinePaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size;

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Forces a square no larger than the width or than the height less 4 dp; at 400 by 500 px
		// and density 2 the size is min(400, 492) = 400.
		size = Math.min(width, height - (int) (4 * density));

		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth,
			int oldHeight) {
		int selectHeight, sideWidth;

		clipPath = new Path();
		clipPath.addCircle(width / 2, height / 2, width / 2 - 2 * density,
				Path.Direction.CCW);

		// Zones scale with the view. On a 400 px square, select covers y 0 to 96, submit 304 to
		// 400, rewind x 0 to 64 and forward 336 to 400, and all are rebuilt on each size change.
		selectHeight = (int) (0.24 * height);
		sideWidth = (int) (0.16 * width);

		faceDrawable = new ShapeDrawable(new OvalShape());
		faceDrawable.getPaint().setColor(idleColor);
		faceDrawable.setBounds(0, 0, width, height);

		selectButton = new ShapeDrawable(new RectShape());
		selectButton.setBounds(0, 0, width, selectHeight);

		submitButton = new ShapeDrawable(new RectShape());
		submitButton.setBounds(0, height - selectHeight, width, height);

		rewindButton = new ShapeDrawable(new RectShape());
		rewindButton.setBounds(0, 0, sideWidth, height);

		forwardButton = new ShapeDrawable(new RectShape());
		forwardButton.setBounds(width - sideWidth, 0, width, height);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ButtonAction touchedButton;

		int action = event.getActionMasked();

		boolean result = true;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A press is taken only on a zone that is usable now. Select works even when inactive;
			// the others need the view active, and forward and rewind also need their enable flag.
			// Rejected presses go to the default View handling.
			touchedButton = getTouchedButton(event);

			// Presses are ignored while the countdown slides.
			if (ButtonAction.NONE == touchedButton || isSliding()
					|| !(ButtonAction.SELECT == touchedButton || active)
					|| ButtonAction.FORWARD == touchedButton && !canFastForward
					|| ButtonAction.REWIND == touchedButton && !canRewind) {
				result = super.onTouchEvent(event);
			} else {
				pressedAction = touchedButton;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			touchedButton = getTouchedButton(event);
			// A click fires only if the finger lifts on the zone it pressed. Rewind and forward
			// start the fade before performClick, so previousText holds the countdown from before
			// the click handler updates it. The tag carries the enum name that the click listener
			// parses back.
			if (ButtonAction.NONE != touchedButton
					&& pressedAction == touchedButton) {
				if (ButtonAction.REWIND == touchedButton
						|| ButtonAction.FORWARD == touchedButton)
					startFadeAnimation();
				if (ButtonAction.SELECT != touchedButton)
					this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				setTag(touchedButton.toString());
				performClick();
			}

			// The press is cleared on every release, whether or not a click fired.
			pressedAction = ButtonAction.NONE;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (ButtonAction.NONE != pressedAction) {
				pressedAction = ButtonAction.NONE;
				invalidate();
			} else
				result = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// Sliding off the pressed zone drops the press, so a later release there does nothing.
			if (ButtonAction.NONE != pressedAction
					&& pressedAction != getTouchedButton(event)) {
				pressedAction = ButtonAction.NONE;
				invalidate();
				result = true;
			} else
				result = super.onTouchEvent(event);
			break;
		default:
			result = super.onTouchEvent(event);
		}

		return result;
	}

	private final static String SUBMIT_IN_HUB = "in Hub";

	private Bitmap monitorBitmap;
	private Bitmap androidBitmap;
	private Bitmap androidTabletBitmap;
	private Bitmap iphoneBitmap;
	private Bitmap ipadBitmap;
	private Bitmap rewindIcon;
	private Bitmap forwardIcon;
	private Paint bitmapPaint;
	private Paint outlinePaint;
	private TextPaint boldTextPaint;
	private TextPaint typeNamePaint;
	private TextPaint countdownPaint;
	private TextPaint typeTimePaint;
	private ColorFilter inactiveFilter;
	private ColorFilter highlightFilter;
	private ColorFilter activeFilter;

	private Path clipPath;
	private ShapeDrawable faceDrawable;
	private ShapeDrawable selectButton;
	private ShapeDrawable submitButton;
	private ShapeDrawable rewindButton;
	private ShapeDrawable forwardButton;

	/**
	 * Both start at 1, meaning no fade or slide is running.
	 */
	private float fadeProgress = 1f;
	private float slideProgress = 1f;

	private int idleColor = 0xFFFAFAFA;
	private int pressedColor = 0xFFDFDFDF;
	private int inactiveColor = 0xFFDDDDDD;
	private int highlightColor = 0xFFAAAAAA;
	private int activeColor = 0xFF808080;
	private int outlineColor = activeColor;

	// iconBounds is a cache for the iconic view.
	private Rect iconBounds = new Rect();
	// Used within getTextBounds to bias between icon and text.
	private Rect textBounds = new Rect();

	private boolean canFastForward = false;
	private boolean canRewind = false;

	private String countdownText = getResources().getString(
			R.string.default_task_time);
	private int deviceId = 1;
	private boolean active = false;
	private boolean submitInHub = false;
	private String typeName = getResources().getString(
			R.string.default_task_name);
	private String typeTime = getResources().getString(
			R.string.default_task_time);

	/**
	 * Starts equal to the countdown so the first animation has text to show.
	 */
	private String previousText = countdownText;

	/**
	 * Read in a field initializer, which runs after super(context, attrs) and before the
	 * constructor body, so every dp-scaled size in the constructor already sees it.
	 */
	private final float density = getContext().getResources()
			.getDisplayMetrics().density;
	private final String submitLabel = getResources().getString(
			R.string.action_submit);

	/**
	 * Starts as null rather than NONE. null matches no zone, so nothing is drawn pressed and no
	 * click can fire until a press sets it.
	 */
	private ButtonAction pressedAction;

	/**
	 * These names are stored as the view tag on click, so renaming one changes what the click
	 * listener receives.
	 */
	public static enum ButtonAction {
		NONE, SELECT, SUBMIT, REWIND, FORWARD
	}

}

/*
 * Shows a draggable settings button over a web view and runs the activity's picture-in-picture
 * mode. The button's place is kept as fractions in shared preferences and turned back into pixels
 * by FloatingGeometry on every layout. Touches go through dragGear, which tells a tap from a drag
 * by the touch slop and ends in finishDrag. modeChanged must be called on entering and leaving
 * picture-in-picture: entering fixes the web view at its full size, then scales and clips it into
 * the small window, and leaving undoes that. A root layout listener reapplies the preview or the
 * button's place whenever the container resizes.
 */
package com.fennenor.app;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.Rational;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Collections;

final class FloatingWindow
{
	private final MainActivity activity;
	private final FrameLayout root;
	private final WebView web;
	private final SharedPreferences position;
	private final int touchSlop;
	private final SettingsGear settings;

	/**
	 * tracking lasts from ACTION_DOWN until finishDrag, dragging turns on once the finger passes
	 * the slop, and showing stays true while the picture-in-picture preview is laid out.
	 */
	private boolean tracking, dragging, showing;
	/**
	 * fullWidth and fullHeight are the web view's size when picture-in-picture began, kept so the
	 * preview scale and aspect ratio don't follow the shrunken window.
	 */
	private int pointerId, fullWidth, fullHeight;
	private float downX, downY, startX, startY;
	/**
	 * Holds a copy of the web view's own layout params while the preview is showing, and is null
	 * at other times.
	 */
	private FrameLayout.LayoutParams fullLayout;

	FloatingWindow(MainActivity activity, FrameLayout root, WebView web, Runnable openSettings)
	{
		this.activity = activity;
		this.root = root;
		this.web = web;
		position = activity.getSharedPreferences("aiva_app_ui", Context.MODE_PRIVATE);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

		settings = new SettingsGear(activity);
		settings.setImageResource(R.drawable.ic_settings);
		settings.setContentDescription("App settings");
		settings.setTooltipText("App settings \u00b7 drag to move");
		settings.setPadding(dp(12), dp(12), dp(12), dp(12));
		GradientDrawable gear = new GradientDrawable();
		gear.setShape(GradientDrawable.OVAL);
		gear.setColor(0xff785cc2);
		settings.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44ffffff), gear, null));
		settings.setElevation(dp(5));
		settings.setOnClickListener(view -> openSettings.run());
		settings.setOnTouchListener(this::dragGear);
		root.addView(settings, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.LEFT));

		root.setClipChildren(true);
		root.setClipToPadding(true);
		// Each resize of the container runs the preview layout while in picture-in-picture, and
		// otherwise places the button again from its stored fractions.
		root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			if (showing) layoutPreview();
			else placeGear();
		});
	}

	private int dp(int value)
	{
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	private void placeGear()
	{
		// Skipped during a touch so a relayout can't snap the button away from the finger, and
		// skipped before the container has a size. A missing stored value counts as 1f.
		if (tracking || root.getWidth() <= 0 || root.getHeight() <= 0) return;
		settings.setX(FloatingGeometry.position(
			position.getFloat("gear_x", 1f), root.getWidth(), settings.getWidth(), dp(12)
		));
		settings.setY(FloatingGeometry.position(
			position.getFloat("gear_y", 1f), root.getHeight(), settings.getHeight(), dp(12)
		));
	}

	/**
	 * Returns true for every event, so the button's normal click detection never runs and
	 * finishDrag fires the click itself.
	 */
	private boolean dragGear(View view, MotionEvent event)
	{
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tracking = true;
			dragging = false;
			pointerId = event.getPointerId(0);
			downX = event.getRawX();
			downY = event.getRawY();
			startX = settings.getX();
			startY = settings.getY();
			settings.setPressed(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!tracking) return true;
			int index = event.findPointerIndex(pointerId);
			if (index < 0) {
				finishDrag(false);
				return true;
			}
			// Screen position of the tracked pointer, derived from the first pointer's raw offset.
			float rawX = event.getX(index) + event.getRawX() - event.getX(0);
			float rawY = event.getY(index) + event.getRawY() - event.getY(0);
			float dx = rawX - downX;
			float dy = rawY - downY;
			// With a slop of 24 px, a move of dx 15 and dy 20 gives a distance of 25, so the drag
			// starts. From then on the parent may not take over the gesture.
			if (!dragging && Math.hypot(dx, dy) > touchSlop) {
				dragging = true;
				settings.setPressed(false);
				root.requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				// Converting to a fraction and back keeps the button inside the container, clamped
				// with the same 12 dp margin that placeGear uses.
				settings.setX(FloatingGeometry.position(
					FloatingGeometry.fraction(startX + dx, root.getWidth(), settings.getWidth(), dp(12)),
					root.getWidth(), settings.getWidth(), dp(12)
				));
				settings.setY(FloatingGeometry.position(
					FloatingGeometry.fraction(startY + dy, root.getHeight(), settings.getHeight(), dp(12)),
					root.getHeight(), settings.getHeight(), dp(12)
				));
			}
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger other than the tracked one is ignored.
			if (event.getPointerId(event.getActionIndex()) == pointerId) finishDrag(true);
			return true;
		case MotionEvent.ACTION_UP:
			finishDrag(true);
			return true;
		case MotionEvent.ACTION_CANCEL:
			finishDrag(false);
			return true;
		default:
			return true;
		}
	}

	private void finishDrag(boolean commit)
	{
		// The guard means a second call, such as UP after the pointer was lost, does nothing.
		if (!tracking) return;
		tracking = false;
		settings.setPressed(false);
		root.requestDisallowInterceptTouchEvent(false);
		// A committed drag saves the new place. A commit with no drag is a tap, which opens
		// settings through performClick. A cancel puts the button back at its saved place.
		if (commit && dragging) {
			position.edit()
				.putFloat("gear_x", FloatingGeometry.fraction(settings.getX(), root.getWidth(), settings.getWidth(), dp(12)))
				.putFloat("gear_y", FloatingGeometry.fraction(settings.getY(), root.getHeight(), settings.getHeight(), dp(12)))
				.apply();
		} else if (commit) {
			settings.performClick();
		} else {
			placeGear();
		}
		dragging = false;
	}

	boolean minimize()
	{
		PackageManager packages = activity.getPackageManager();
		if (!packages.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
			Toast.makeText(activity, "This phone does not support picture-in-picture.", Toast.LENGTH_LONG).show();
			return false;
		}
		if (activity.isInPictureInPictureMode()) return true;
		// The layout is fixed at full size before the window shrinks. If entering fails or throws,
		// that change is undone.
		modeChanged(true);
		try {
			if (activity.enterPictureInPictureMode(parameters())) return true;
		} catch (RuntimeException ignored) {
		}
		modeChanged(false);
		Toast.makeText(activity, "Allow picture-in-picture for Fennenor in Android Settings, then try again.", Toast.LENGTH_LONG).show();
		return false;
	}

	private PictureInPictureParams parameters()
	{
		Intent open = new Intent(activity, MainActivity.class)
			.setAction("com.fennenor.app.OPEN_DASHBOARD")
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT with the fixed request code reuses a single pending intent for each
		// call.
		PendingIntent pendingOpen = PendingIntent.getActivity(
			activity, 1601, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
		RemoteAction dashboard = new RemoteAction(
			Icon.createWithResource(activity, R.drawable.ic_call),
			"Open dashboard",
			"Open Fennenor dashboard",
			pendingOpen
		);
		// The aspect ratio comes from the full size saved at entry, not from the current view
		// size.
		int[] ratio = FloatingGeometry.aspect(fullWidth, fullHeight);
		PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
			.setAspectRatio(new Rational(ratio[0], ratio[1]))
			.setActions(Collections.singletonList(dashboard));
		Rect source = new Rect();
		if (root.getGlobalVisibleRect(source)) {
			// The hint is cut to the same height that layoutPreview later clips to, so the
			// animation starts from the visible part.
			source.bottom = Math.min(source.bottom, source.top + FloatingGeometry.topHalfHeight(fullHeight));
			builder.setSourceRectHint(source);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			builder.setAutoEnterEnabled(false).setSeamlessResizeEnabled(false);
		}
		return builder.build();
	}

	void modeChanged(boolean inPictureInPicture)
	{
		if (inPictureInPicture && !showing) {
			// This runs only on the first entry, so repeated calls can't overwrite the saved size
			// with the small window's size. The floors keep the later division and ratio from
			// being zero.
			fullWidth = Math.max(1, web.getWidth());
			fullHeight = Math.max(2, web.getHeight());
			fullLayout = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) web.getLayoutParams());
			FrameLayout.LayoutParams preview = new FrameLayout.LayoutParams(
				fullWidth, fullHeight, Gravity.TOP | Gravity.LEFT
			);
			web.setLayoutParams(preview);
			// Scaling from the top-left corner lets the horizontal translation alone place the
			// scaled view.
			web.setPivotX(0f);
			web.setPivotY(0f);
		}
		showing = inPictureInPicture;
		settings.setVisibility(inPictureInPicture ? View.GONE : View.VISIBLE);
		web.setImportantForAccessibility(inPictureInPicture
			? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
			: View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		if (inPictureInPicture) layoutPreview();
		else {
			root.setClipBounds(null);
			web.setScaleX(1f);
			web.setScaleY(1f);
			web.setTranslationX(0f);
			web.setTranslationY(0f);
			if (fullLayout != null) {
				web.setLayoutParams(fullLayout);
				fullLayout = null;
			}
			// This is posted because the restored layout params only take effect on the next
			// layout pass, when widths are known again.
			root.post(this::placeGear);
		}
	}

	private void layoutPreview()
	{
		if (!showing || root.getWidth() <= 0 || root.getHeight() <= 0) return;
		float scale = FloatingGeometry.scale(fullWidth, fullHeight, root.getWidth(), root.getHeight());
		web.setScaleX(scale);
		web.setScaleY(scale);
		// If scale returns 0.25 for a 1080 px wide view in a 400 px window, the content is 270 px
		// wide and is shifted (400 − 270) / 2 = 65 px to centre it.
		web.setTranslationX(Math.max(0, (root.getWidth() - fullWidth * scale) / 2f));
		web.setTranslationY(0f);
		// The clip height is the scaled topHalfHeight value, capped at the container height.
		root.setClipBounds(new Rect(
			0, 0, root.getWidth(),
			Math.min(root.getHeight(), Math.round(FloatingGeometry.topHalfHeight(fullHeight) * scale))
		));
	}

	/**
	 * Only the touch flag is cleared, so the next layout may place the button again. The stored
	 * place is left unchanged.
	 */
	void close()
	{
		tracking = false;
	}

	private static final class SettingsGear extends ImageButton
	{
		SettingsGear(Context context)
		{
			super(context);
		}

		@Override
		public boolean performClick()
		{
			return super.performClick();
		}
	}
}

// Stand-in for com.github.amlcurran.showcaseview.ShowcaseView of the ShowcaseView library (the
// fork the app calls, with setScaleMultiplier and a manual text position, is served by no
// registry): a dimmed overlay on the activity's content with a clear circle around the target,
// a title, a text and a button.
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends RelativeLayout {
    private static final int OVERLAY_COLOR = 0xB3000000;
    private static final float RADIUS_DP = 48;
    private static final float MARGIN_DP = 16;

    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path overlayPath = new Path();
    private final LinearLayout textBlock;
    private final TextView titleView;
    private final TextView textView;
    private final Button button;
    private final float margin;
    private final float radius;

    private Target target = Target.NONE;
    private float scaleMultiplier = 1f;
    private boolean manualPosition;
    private int textX;
    private int textY;
    private View.OnClickListener onClickListener;

    ShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        margin = dp(MARGIN_DP);
        radius = dp(RADIUS_DP);
        overlayPaint.setColor(OVERLAY_COLOR);
        overlayPath.setFillType(Path.FillType.EVEN_ODD);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        textBlock.addView(titleView);
        textBlock.addView(textView);
        addView(textBlock, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        button = new Button(context);
        button.setText(android.R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                } else {
                    hide();
                }
            }
        });
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(ALIGN_PARENT_RIGHT);
        buttonParams.setMargins((int) margin, (int) margin, (int) margin, (int) margin);
        addView(button, buttonParams);
        applyColors(0xFFFFFFFF, null);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void applyColors(int textColor, Drawable buttonBackground) {
        titleView.setTextColor(textColor);
        textView.setTextColor(textColor);
        button.setTextColor(textColor);
        if (buttonBackground != null) {
            button.setBackground(buttonBackground);
        }
    }

    /** Takes the text colour and the button background of a style. */
    void setStyle(int styleRes) {
        // This stub reads only textColor and background from the style. The library's ShowcaseView
        // style also sets the overlay and circle colours.
        TypedArray a = getContext().obtainStyledAttributes(styleRes,
                new int[]{android.R.attr.textColor, android.R.attr.background});
        try {
            applyColors(a.getColor(0, 0xFFFFFFFF), a.getDrawable(1));
        } finally {
            a.recycle();
        }
    }

    void setManualPosition(boolean manualPosition, int x, int y) {
        this.manualPosition = manualPosition;
        this.textX = x;
        this.textY = y;
        requestLayout();
    }

    void setOnButtonClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    /** Scales the circle around the target. */
    public void setScaleMultiplier(float scaleMultiplier) {
        this.scaleMultiplier = scaleMultiplier;
        invalidate();
    }

    public void setButtonText(CharSequence text) {
        button.setText(text);
    }

    /**
     * The animate argument is ignored here and the circle jumps to the new target. The library's
     * ShowcaseView animates the move when animate is true.
     */
    public void setShowcase(Target target, boolean animate) {
        this.target = target == null ? Target.NONE : target;
        requestLayout();
        invalidate();
    }

    public void setContentTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setContentText(CharSequence text) {
        textView.setText(text);
    }

    private void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /** The target in this view's coordinates, or null. */
    private Point localTarget() {
        Point point = target.getPoint();
        if (point == null) {
            return null;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        return new Point(point.x - location[0], point.y - location[1]);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Point point = localTarget();
        float x = margin;
        float y = margin;
        if (manualPosition) {
            x = textX;
            y = textY;
        } else if (point != null) {
            float circle = radius * scaleMultiplier;
            y = point.y < getHeight() / 2
                    ? point.y + circle + margin
                    : point.y - circle - margin - textBlock.getHeight();
        }
        textBlock.setX(x);
        textBlock.setY(Math.max(0, y));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        overlayPath.reset();
        overlayPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        Point point = localTarget();
        if (point != null) {
            overlayPath.addCircle(point.x, point.y, radius * scaleMultiplier, Path.Direction.CW);
        }
        canvas.drawPath(overlayPath, overlayPaint);
    }

    /** Builds a showcase and adds it over the activity's content. */
    public static class Builder {
        private final Activity activity;
        private final ShowcaseView showcaseView;
        private boolean manualPosition;
        private int x;
        private int y;

        public Builder(Activity activity) {
            this.activity = activity;
            this.showcaseView = new ShowcaseView(activity);
        }

        public Builder setContentTitle(String title) {
            showcaseView.setContentTitle(title);
            return this;
        }

        public Builder setContentText(String text) {
            showcaseView.setContentText(text);
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            showcaseView.setOnButtonClickListener(listener);
            return this;
        }

        public Builder setScaleMultiplier(float multiplier) {
            showcaseView.setScaleMultiplier(multiplier);
            return this;
        }

        public Builder setTarget(Target target) {
            showcaseView.setShowcase(target, false);
            return this;
        }

        /** With a manual position the text goes to (xPostion, yPostion) instead of near the target. */
        public Builder hasManualPosition(boolean manualPosition) {
            this.manualPosition = manualPosition;
            return this;
        }

        public Builder xPostion(int x) {
            this.x = x;
            return this;
        }

        public Builder yPostion(int y) {
            this.y = y;
            return this;
        }

        public Builder setStyle(int styleRes) {
            showcaseView.setStyle(styleRes);
            return this;
        }

        public ShowcaseView build() {
            showcaseView.setManualPosition(manualPosition, x, y);
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(showcaseView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return showcaseView;
        }
    }
}

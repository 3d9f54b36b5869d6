/*
 * A compound toolbar button that inflates a layout holding an icon and a text label and adds it as
 * its child. Its starting icon, label text, label colour, label visibility and background come
 * from styled XML attributes. Each setter stores the value in a field and pushes it straight to
 * the matching child view, so getters return the last value set rather than reading the views
 * back. The label can be shown or hidden, with an optional show or hide animation, and the whole
 * button is made focusable and clickable.
 */
package com.welvirix.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirix.R;

public class ToolbarButton extends RelativeLayout {
    /**
     * Kept from the constructor and used both for the inflater and for loading the label
     * animations.
     */
    private Context mContext;
    private String notificationText;
    private Drawable icon;
    private TextView notificationTextView;
    private ImageView iconView;
    private View view;
    private int labelColour;
    private boolean notificationVisible;
    private StateListDrawable backgroundColour;

    public ToolbarButton(Context context) {
        super(context);
        mContext = context;
        init(null, 0);
    }

    public ToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs, 0);
    }

    public ToolbarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs, defStyle);
    }

    /**
     * Shared by all three constructors. attrs is null for the single-argument one, in which case
     * every attribute below falls back to its default.
     */
    private void init(AttributeSet attrs, int defStyle) {
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflated without a root, so the layout is attached only by the addView call at the
            // end of this method.
            view = inflater.inflate(R.layout.app_top_bar_button, null);
            notificationTextView = (TextView) view.findViewById(R.id.button_label);
            iconView = (ImageView) view.findViewById(R.id.icon);
        }

        // defStyle is passed as the default style attribute, and no default style resource is
        // used.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ToolbarButton, defStyle, 0);

        notificationText = a.getString(R.styleable.ToolbarButton_notificationText);

        // When the attributes are absent, the label colour defaults to white and the label starts
        // hidden.
        labelColour = a.getColor(R.styleable.ToolbarButton_labelColour,
                Color.WHITE);

        icon = a.getDrawable(R.styleable.ToolbarButton_icon);
        notificationVisible = a.getBoolean(R.styleable.ToolbarButton_notificationVisible,
                false);
        // The attribute value is cast, so it must be absent or resolve to a StateListDrawable such
        // as a selector; any other drawable type throws a ClassCastException here.
        backgroundColour = (StateListDrawable) a.getDrawable(R.styleable.ToolbarButton_backgroundColour);

        iconView.setImageDrawable(icon);
        notificationTextView.setText(notificationText);
        notificationTextView.setTextColor(labelColour);
        notificationTextView.setVisibility(notificationVisible ? View.VISIBLE : View.GONE);
        // Goes through the setter so the same API-level check applies to the initial background.
        setBackgroundColour(backgroundColour);
        setFocusable(true);
        setClickable(true);
        addView(view);

        // Recycled only after every attribute has been read; the TypedArray must not be used after
        // this.
        a.recycle();
    }

    /**
     * Get the notification text.
     *
     * @return The example notification text attribute value.
     */
    public String getNotificationText() {
        return notificationText;
    }

    /**
     * Set the notification text.
     *
     * @param notificationText The example notification text attribute value to use.
     */
    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
        notificationTextView.setText(this.notificationText);
    }

    /**
     * Get the icon drawable.
     *
     * @return The example icon drawable attribute value.
     */
    public Drawable getIcon() {
        return icon;
    }

    /**
     * Set the icon drawable.
     *
     * @param icon The example icon drawable attribute value to use.
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
        iconView.setImageDrawable(icon);
    }

    /**
     * Get the label colour
     *
     * @return The example label colour attribute value.
     */
    public int getLabelColour() {
        return labelColour;
    }

    /**
     * Set the label colour
     *
     * @param labelColour The example label colour attribute value to use.
     */
    public void setLabelColour(int labelColour) {
        this.labelColour = labelColour;
        notificationTextView.setTextColor(labelColour);
    }

    public boolean isNotificationVisible() {
        return notificationVisible;
    }

    public void setNotificationVisible(boolean notificationVisible) {
        this.notificationVisible = notificationVisible;
        notificationTextView.setVisibility(this.notificationVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears any running animation on the label, plays the show or hide animation when animate is
     * set, then sets visibility to match the new state.
     */
    public void setNotificationVisible(boolean notificationVisible, boolean animate) {
        this.notificationVisible = notificationVisible;
        // Every branch first clears any running animation. With animate set, the show or hide
        // animation is loaded fresh on each call, and fill-after keeps its final frame applied
        // once it ends.
        if (!animate) {
            notificationTextView.clearAnimation();
        } else if (notificationVisible) {
            notificationTextView.clearAnimation();
            final Animation animationIn = AnimationUtils.loadAnimation(mContext, R.anim
                    .notification_show);
            animationIn.setFillAfter(true);
            notificationTextView.startAnimation(animationIn);
        } else {
            notificationTextView.clearAnimation();
            final Animation animationOut = AnimationUtils.loadAnimation(mContext, R.anim
                    .notification_hide);
            animationOut.setFillAfter(true);
            notificationTextView.startAnimation(animationOut);
        }
        notificationTextView.setVisibility(this.notificationVisible ? View.VISIBLE : View.GONE);
    }

    public StateListDrawable getBackgroundColour() {
        return backgroundColour;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundColour(StateListDrawable backgroundColour) {
        this.backgroundColour = backgroundColour;

        // Below API 16 the drawable is stored but not applied to the view, though
        // getBackgroundColour still returns it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(backgroundColour);
        }

    }
}

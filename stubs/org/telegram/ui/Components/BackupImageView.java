package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.draderen.loopy.objects.BubbleFilter;

import org.telegram.tgnet.TLRPC;

/**
 * Stand-in for the messenger host's image view: it would load a photo by its FileLocation; here
 * nothing is downloaded and it shows the placeholder drawable, clipped to the round radius.
 * With a bubble enabled it marks the dialog's chosen colour filter (BubbleFilter) with a dot.
 */
public class BackupImageView extends View {

    private static final int[] BUBBLE_COLORS = {0, 0xffe56555, 0xfff28c48, 0xff76c84d, 0xff549cdd, 0xff8e85ee};

    private Drawable placeholder;
    private int roundRadius;
    private int bubbleFilter;
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BackupImageView(Context context) {
        super(context);
    }

    public BackupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(TLRPC.FileLocation path, String filter, Drawable thumb) {
        placeholder = thumb;
        invalidate();
    }

    public void setRoundRadius(int value) {
        roundRadius = value;
        invalidate();
    }

    public void enableBubbleForDialogId(long dialogId) {
        bubbleFilter = BubbleFilter.getSelectedBubbleFilterIdForDialogId(dialogId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        if (placeholder != null) {
            canvas.save();
            if (roundRadius > 0) {
                clipPath.reset();
                clipPath.addRoundRect(rect, roundRadius, roundRadius, Path.Direction.CW);
                canvas.clipPath(clipPath);
            }
            placeholder.setBounds(0, 0, getWidth(), getHeight());
            placeholder.draw(canvas);
            canvas.restore();
        }
        if (bubbleFilter > 0 && bubbleFilter < BUBBLE_COLORS.length) {
            bubblePaint.setColor(BUBBLE_COLORS[bubbleFilter]);
            float r = getWidth() / 6f;
            canvas.drawCircle(getWidth() - r, getHeight() - r, r, bubblePaint);
        }
    }
}

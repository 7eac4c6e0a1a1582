/*
 * Draws a QRCodeHuntLevelModel in three layers. First comes its background bitmap, or a plain
 * colour. Then the marble's bitmap, or a light circle, at its position, scaled from level units to
 * pixels per axis. Last come the optional debug text and boxes. It draws whatever the model holds
 * at draw time; redraws come from setModel or from invalidations elsewhere.
 */
package net.melvirix.android.jade.game.qrcodeHuntLevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import net.melvirix.android.jade.game.engine.Debug;

// The level is stretched over the whole view.
public class QRCodeHuntLevelView extends View {

    private static final int LEVEL_COLOR = 0xFF33691E;
    private static final int MARBLE_COLOR = 0xFFECEFF1;
    private static final int DEBUG_COLOR = 0xFFFF1744;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Volatile, as setModel may run off the UI thread.
     */
    private volatile QRCodeHuntLevelModel mModel;

    public QRCodeHuntLevelView(Context context, AttributeSet attrs){
        super(context, attrs);
        // Text size and stroke width are given in dp and converted to pixels.
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    // May be called off the UI thread.
    public void setModel(QRCodeHuntLevelModel model){
        mModel = model;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){
        // Read once, so one draw uses one model throughout.
        QRCodeHuntLevelModel model = mModel;
        int w = getWidth();
        int h = getHeight();

        // Reset on every draw, since the debug box leaves the paint in stroke style.
        mPaint.setStyle(Paint.Style.FILL);
        mRect.set(0, 0, w, h);
        if(model != null && model.levelBackground != null){
            canvas.drawBitmap(model.levelBackground, null, mRect, mPaint);
        }else{
            mPaint.setColor(LEVEL_COLOR);
            canvas.drawRect(mRect, mPaint);
        }

        // Without a model, only the background is drawn.
        if(model == null){
            return;
        }

        PointF p = model.position;
        float r = QRCodeHuntLevelModel.MARBLE_RADIUS;
        // Each axis is scaled by its own side, so a non-square view stretches the marble. With w
        // 1000, h 500 and p (0.5, 0.5), the rect spans 450..550 by 225..275.
        mRect.set((p.x - r) * w, (p.y - r) * h, (p.x + r) * w, (p.y + r) * h);
        if(model.marble != null){
            canvas.drawBitmap(model.marble, null, mRect, mPaint);
        }else{
            mPaint.setColor(MARBLE_COLOR);
            canvas.drawOval(mRect, mPaint);
        }

        mPaint.setColor(DEBUG_COLOR);
        if(Debug.DRAW_POSITIONS){
            // Drawn at the marble's top right corner.
            canvas.drawText(String.format(Locale.US, "%.2f, %.2f", p.x, p.y), mRect.right, mRect.top, mPaint);
        }
        if(Debug.DRAW_COLLISION_BOXES){
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(mRect, mPaint);
            // Inset by half the stroke so the level border is fully visible.
            float s = mPaint.getStrokeWidth() / 2;
            canvas.drawRect(s, s, w - s, h - s, mPaint);
        }
    }
}

/*
 * Draws four white L-shaped corner marks just outside a rectangle inset from the view's edges.
 * Sizes come from screen density: 3 dp padding, 20 dp corner arms and a 3 dp stroke. The path is
 * built on the first onDraw from the view's size at that moment and is reused for every later
 * draw.
 */
package com.qualevik.sdk.authenticator.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * QR scanner view with overlay of white rectangle corners
 */
public class QRViewRectangle extends View {

	int horizontalPadding, verticalPadding;
    int rectWidth, rectHeight;

    int cornerLength;
    float strokeWidth;

    Path path;
    Paint paint;

    public QRViewRectangle(Context context, AttributeSet attrs) {
        super(context,attrs);
        initialize(context);
    }

    void initialize(Context context) {
    	// Ensures onDraw is called for this view.
    	setWillNotDraw(false);
        paint  = new Paint();
        float density = context.getResources().getDisplayMetrics().density;
        verticalPadding = horizontalPadding = (int) (3.0 * density);
        cornerLength = (int) (20 * density);
        strokeWidth = 3f * density;
    }
    
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);

        // Moves each line outward by about half the stroke; at density 2 the stroke is 6 px, so
        // adj is round(3.5) = 4.
        int adj = Math.round((strokeWidth + 1)/2f);

        // Example at density 2 in a 200 by 100 view: padding 6 and corner 40 give rectWidth 188
        // and rectHeight 88. The top-left arm then runs (2, 42) to (2, 2) to (42, 2), and the
        // top-right arm runs (158, 2) to (198, 2) to (198, 42).
        if(path == null) {
        	rectWidth = getWidth() - 2 * horizontalPadding;
        	rectHeight = getHeight() - 2 * verticalPadding;
            path = new Path();

            //top left
            path.moveTo(horizontalPadding-adj, verticalPadding + cornerLength-adj);
            path.lineTo(horizontalPadding-adj, verticalPadding-adj);
            path.lineTo(horizontalPadding + cornerLength-adj, verticalPadding-adj);

            //top right
            path.moveTo(horizontalPadding + rectWidth - cornerLength+adj, verticalPadding-adj);
            path.lineTo(horizontalPadding + rectWidth+adj, verticalPadding-adj);
            path.lineTo(horizontalPadding + rectWidth+adj, verticalPadding + cornerLength-adj);

            //bottom right
            path.moveTo(horizontalPadding + rectWidth+adj, verticalPadding + rectHeight - cornerLength+adj);
            path.lineTo(horizontalPadding + rectWidth+adj, verticalPadding + rectHeight+adj);
            path.lineTo(horizontalPadding + rectWidth - cornerLength+adj, verticalPadding + rectHeight+adj);

            //bottom left
            path.moveTo(horizontalPadding + cornerLength-adj, verticalPadding + rectHeight+adj);
            path.lineTo(horizontalPadding-adj, verticalPadding + rectHeight+adj);
            path.lineTo(horizontalPadding-adj, verticalPadding + rectHeight - cornerLength+adj);

        }
        canvas.drawPath(path, paint);
    }
}

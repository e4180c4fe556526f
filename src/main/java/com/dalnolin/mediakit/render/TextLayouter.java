/*
 * layout() sets up a Paint from the item and widens the padding for shadow and stroke. It measures
 * each line to size the bitmap and fills the background colour when the item has one. It then
 * draws every line, stroke first and fill on top, and returns the bitmap with its measures.
 */
package com.dalnolin.mediakit.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Size;

import com.dalnolin.mediakit.render.models.TextItem;

/**
 * Draws a text item, one line per '\n', into a bitmap with its background colour, stroke and
 * shadow.
 */
public class TextLayouter {

    public final TextItem item;

    public TextLayouter(TextItem item) {
        this.item = item;
    }

    public TextLayoutResult layout() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(item.getSize());
        paint.setColor(item.getColor());
        paint.setTypeface(item.getTypeface() != null ? item.getTypeface() : Typeface.create(item.getTypefaceName(), Typeface.NORMAL));
        float padding = item.getSpacePadding();
        if (item.isHasShadow()) {
            paint.setShadowLayer(item.getShadowRadius(), 0, 0, item.getShadowColor());
            // The shadow has no offset, so it spreads by its radius on every side, and the padding
            // grows by that much.
            padding += item.getShadowRadius();
        }
        if (item.isHasStroke()) {
            padding += item.getStrokeWidth();
        }
        // A null text becomes one empty line. String.split drops trailing empty strings, so a
        // final newline adds no line.
        String[] lines = (item.getText() == null ? "" : item.getText()).split("\n");
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        float textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
        }
        Size textSize = new Size((int) Math.ceil(textWidth), (int) Math.ceil(lineHeight * lines.length));
        // At least 1 px each way, because Bitmap.createBitmap rejects a zero size, which an empty
        // text with no padding would give.
        Size size = new Size(Math.max(1, textSize.getWidth() + (int) Math.ceil(2 * padding)),
                Math.max(1, textSize.getHeight() + (int) Math.ceil(2 * padding)));
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (item.isHasBgColor()) {
            canvas.drawColor(item.getBgColor());
        }
        // Copied from paint, so the stroke keeps the size, typeface and shadow; only its style,
        // width and colour change.
        Paint stroke = new Paint(paint);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(item.getStrokeWidth());
        stroke.setColor(item.getStrokeColor());
        for (int i = 0; i < lines.length; i++) {
            // Ascent is negative, so the baseline sits below the top. With padding 4, ascent -30
            // and descent 8, the line height is 38 and the baselines fall at 34, 72 and so on.
            float y = padding - metrics.ascent + i * lineHeight;
            if (item.isHasStroke()) {
                canvas.drawText(lines[i], padding, y, stroke);
            }
            canvas.drawText(lines[i], padding, y, paint);
        }
        return new TextLayoutResult(bitmap, textSize, -metrics.ascent, size, padding);
    }
}

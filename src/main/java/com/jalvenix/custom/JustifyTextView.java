/*
 * Replaces TextView drawing with its own pass, which reuses the TextView layout for line breaks
 * and spreads the leftover width of each full line evenly between its characters. onDraw walks the
 * lines and sends each justifiable one to drawJustifiedLine. drawJustifiedLine keeps a leading
 * two-space or two-U+3000 indent unstretched. The last line and lines ending in a newline are
 * drawn left-aligned as they are. viewWidth and textY are fields so that drawJustifiedLine can use
 * the width and baseline that onDraw set for the current line.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifyTextView extends TextView{

    private int viewWidth;
    private int textY;
    public static final  String CONSTANT_INDENT_TEXT    = "  ";

    public JustifyTextView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * super.onDraw is not called, so the TextView's own text drawing is skipped and only the text
     * drawn here appears.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());//选择文件中设置的字体颜色
        paint.drawableState = getDrawableState();

        viewWidth = getMeasuredWidth();
        String text = getText().toString();

        textY = 0;
        // The first baseline is placed one text size below the top edge, and padding is not added.
        textY+=getTextSize(); //文本起始点

        Layout layout = getLayout();
        if (layout != null) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Line height = (font height) * (line spacing multiplier)
            int fontHeight = (int) Math.ceil(fm.descent - fm.ascent);
            // Example: an ascent-to-descent span of 39.2 rounds up to 40, and with multiplier 1.2
            // and an added spacing of 0 the line step is 48 px.
            int lineHeight = (int) (fontHeight * layout.getSpacingMultiplier() + layout.getSpacingAdd());


            for (int index = 0; index < layout.getLineCount(); index++) {
                int lineStart = layout.getLineStart(index);
                int lineEnd = layout.getLineEnd(index);
                // This is the line's natural drawn width, and drawJustifiedLine derives the gap
                // from it.
                float measuredWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
                String strLine = text.substring(lineStart, lineEnd);

                if (index < layout.getLineCount() - 1) {// 最后一行左对齐
                    if (canJustify(strLine)) {
                        // 当前行不是最后一行且不以换行符结尾时，均匀排列这行的字符
                            drawJustifiedLine(canvas, lineStart, strLine, measuredWidth);
                    } else {
                        canvas.drawText(strLine, 0, textY, paint);
                    }
                } else {
                    canvas.drawText(strLine, 0, textY, paint);
                }
                textY += lineHeight;
            }
        }
    }

    /**
     * Example without an indent: viewWidth 500, a measured width of 460 and 11 characters give
     * lineLength 10 and gap 4. Each character is followed by 4 extra px, so the last one ends at
     * about the right edge. An ASCII indent is drawn first and removed from the string, and a
     * following pair of U+3000 spaces is drawn as one block without gaps.
     */
    private void drawJustifiedLine(Canvas canvas, int lineStart, String justifyString, float measuredLineWidth) {
        /*
         * lineSpace为行内剩余空白部分的宽度
         * startX为当前要绘制内容的起始点X坐标
         * gap为每个字符之后平分的空白宽度
         * isStartsWithIndent标识是否以缩进开头
         * stripedLineString去掉缩进后的纯内容
         * indentLength为缩进字符的宽度
         * indent2End为全角空格缩进的结束位置
         * justifyIndent2 为全角空格缩进的宽度
         */
        float lineSpace            = 0;
        float startX            = 0;
        float gap                = 0;
        boolean isStartsWithIndent    = startsWithIndent(lineStart, justifyString);
        String stripedLineString    = justifyString;
        float indentLength        = 0;
        int indent2End            = 0;
        float justifyIndent2 = 0;
        if (isStartsWithIndent) {
            indentLength = StaticLayout.getDesiredWidth(CONSTANT_INDENT_TEXT, getPaint());
            canvas.drawText(CONSTANT_INDENT_TEXT, 0, textY, getPaint());
            startX+=indentLength;
            stripedLineString = justifyString.substring(CONSTANT_INDENT_TEXT.length());
        }

        // The divisor is one less than the character count because the gaps fall between
        // characters.
        int lineLength    = stripedLineString.length() - 1;


        if (stripedLineString.length() > 2
                && stripedLineString.charAt(0) == '\u3000'
                && stripedLineString.charAt(1) == '\u3000'
        ) {
            String indent22 = stripedLineString.substring(0, 2);
            indent2End    = 2;
            justifyIndent2 =  StaticLayout.getDesiredWidth(indent22, getPaint())  ;
            canvas.drawText(indent22, startX, textY, getPaint());
            startX+= justifyIndent2;
        }

        lineSpace = viewWidth - measuredLineWidth;
        gap    = lineSpace / lineLength;
        //逐个绘制字符，每个字符后加上平分的空白
        for (int i = indent2End; i < stripedLineString.length(); i++) {
            char letter = stripedLineString.charAt(i);
            String letterStr = String.valueOf(letter);
            float letterLength = 0;

            letterLength = StaticLayout.getDesiredWidth(letterStr, getPaint());
            canvas.drawText(letterStr, startX, textY, getPaint());
            startX+=letterLength + gap;
        }
    }



    /**
     * True only for lines longer than three characters that begin with two ASCII spaces, matching
     * CONSTANT_INDENT_TEXT.
     */
    private boolean startsWithIndent(int lineStart, String justifyString) {
        return justifyString.length() > 3 && justifyString.charAt(0) == ' '
                && justifyString.charAt(1) == ' ';
    }
    /**
     * Null or empty lines and lines ending in a newline are not justified, so a paragraph's final
     * line keeps its natural spacing.
     */
    private boolean canJustify(String strLine) {
        if (strLine == null || strLine.length() == 0) {
            return false;
        }
        return strLine.charAt(strLine.length() - 1) != '\n';
    }


}

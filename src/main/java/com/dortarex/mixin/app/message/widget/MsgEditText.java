/*
 * Message input field that can hold tagged text segments, each carrying a name and a user id.
 * appendSpanText adds a segment at the end, and getUserIdString collects the ids of the segments
 * still present. When a single-character deletion cuts into the end of a segment, onTextChanged
 * removes the rest of that segment.
 */
package com.dortarex.mixin.app.message.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.widget.EditText;

public class MsgEditText extends AppCompatEditText {
    public MsgEditText(Context context) {
        super(context);
    }

    public MsgEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MsgEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int selectionStartOf(EditText editText) {
        int start = editText.getSelectionStart();
        return start;
    }

    // 在光标处插入
    public void insertText(EditText editText, String value) {
        int index = selectionStartOf(editText);
        Editable editable = editText.getText();
        editable.insert(index, value);
    }

    // 在最后插入
    public void appendSpanText(String text,String name,long userId){

        // Copying into a SpannableString keeps the spans already in the text. setText then
        // replaces the whole content, and onTextChanged ignores that because it is not a
        // one-character deletion.
        getText().append(text);
        SpannableString ss=new SpannableString(getText());
        // For "hi " plus "@Ann ", the new span runs from 3 to 8.
        UnSpanText un=new UnSpanText(ss.length()-text.length(),ss.length(),text,name);

        applySpan(ss,un,userId);

        setText(ss);

        setSelection(ss.length());

    }

    public String getUserIdString(){
        StringBuilder sb = new StringBuilder();
        Spannable spannableString=getText();
        // The ids are joined in the order getSpans returns them: ids 12 and 34 give "12,34", and
        // no spans give "".
        MyTextSpan[] items = spannableString.getSpans(0, spannableString.length(), MyTextSpan.class);
        for (MyTextSpan item:items) {
            sb.append(item.getUserId());
            sb.append(",");
        }

        // Removes the trailing comma, which is present only when at least one id was appended.
        if(!TextUtils.isEmpty(sb.toString()))
            sb.deleteCharAt(sb.length() - 1);
        return  sb.toString();
    }

    private void applySpan(Spannable ss,UnSpanText un,long id){
        MyTextSpan span=new MyTextSpan(un.text.toString(),un.name,id);
        // Exclusive on both ends, so characters typed right before or after the segment do not
        // join the span.
        ss.setSpan(span,un.start,un.end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // 删除一个字符时，若破坏了某个span的结尾，则整体删除该span
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only a one-character deletion such as a backspace is handled; multi-character deletions
        // and replacements leave spans alone.
        if(lengthBefore==1&&lengthAfter==0){

            Editable editable = getText();
            int len1 = editable.length();
            MyTextSpan[] items = editable.getSpans(0, len1, MyTextSpan.class);
            for (MyTextSpan i : items) {
                // After deleting the last character of a span at 3..8, the span shrinks to 3..7
                // and start is 7, so the ends match.
                if(getText().getSpanEnd(i)==start){

                    // The span range is deleted unless the whole field's text still ends with the
                    // span's name.
                    if(!text.toString().endsWith(i.getName()))
                    {

                        this.getText().delete(getText().getSpanStart(i),getText().getSpanEnd(i));

                        // Only one span is deleted per event. The delete triggers onTextChanged
                        // again, and that call passes the lengthBefore check only when the deleted
                        // rest is a single character.
                        break;
                    }
                }


            }

        }
    }


    /**
     * The empty update methods leave drawing unchanged, so the span only carries the name and user
     * id.
     */
    private class MyTextSpan extends MetricAffectingSpan {

        private String text;
        private  String name;
        private long userId;

        public MyTextSpan (String text,String name,long userId) {
            this.text = text;
            this.name=name;
            this.userId=userId;
        }

        public String getName(){
            return name;
        }
        public long getUserId(){return userId;}

        @Override
        public void updateMeasureState(TextPaint p) {
        }

        @Override
        public void updateDrawState(TextPaint tp) {

        }

    }

    /**
     * Holds the range and text of a segment before its span is created in applySpan.
     */
    private class UnSpanText{
        public int start;
        public int end;
        public CharSequence text;
        public String name;

        public  UnSpanText(int start,int end,CharSequence text,String name){
            this.start=start;
            this.end=end;
            this.text=text;
            this.name=name;
        }

    }
}

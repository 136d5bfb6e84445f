/*
 * Unlock-pattern view on a 3×3 grid of points numbered 1 to 9, row by row. Touch events add hit
 * points, in order, to the selected list. onDraw joins selected points with a stretched line
 * bitmap, then draws each point's bitmap by its state on top. The grid and bitmaps are set up on
 * the first onDraw, so hitTest needs a draw to have happened first. On lift, one point is cleared
 * silently, two or three are reported to OnPatterChangeLister as null, and four or more are joined
 * into a digit string and reported.
 */
package com.dortarex.mixin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dortarex.mixin.R;

import java.util.ArrayList;
import java.util.List;

public class LockPatterView extends View {
    private boolean initialized;
    private boolean inTouch;//是否处于触摸状态.
    private boolean touchUp;
    private boolean drawToFinger;//是否画点到手指就，如果没有选中其他点我们就应该画一条线到按下的地方。
    private float width;//外部宽高
    private float height;
    private float offsetX;//偏移量
    private float offsetY;
    private Paint paint;
    private Matrix matrix;

    private Bitmap normalBitmap;
    private Bitmap selectedBitmap;
    private Bitmap checkedBitmap;
    private Bitmap lineBitmap;
    private Bitmap lineSecondBitmap;
    private float touchX;
    private float touchY;
    private Point[][] points = new Point[3][3];//9个点
    /**
     * Points in the order they were hit; each appears at most once, because a hit on an already
     * selected point only sets drawToFinger.
     */
    private List<Point> selected;
    private OnPatterChangeLister changeListener;
    private OnCompleteListener completeListener;

    public LockPatterView(Context context) {
        super(context);
        matrix = new Matrix();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selected = new ArrayList<>();
    }

    public LockPatterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selected = new ArrayList<>();
    }

    public LockPatterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        matrix = new Matrix();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selected = new ArrayList<>();

    }


    /**
     * Set up here because getWidth and getHeight only hold real values once layout has run.
     */
    protected void onDraw(Canvas canvas) {
        if (!initialized)
            initLayout();

        //绘制连接到手指位置线
        if (selected.size() > 0) {
            // lastP starts at the first point, so the first drawLine is a zero-length segment from
            // that point to itself.
            Point lastP = selected.get(0);
            for (int i = 0; i < selected.size(); i++) {
                Point p = selected.get(i);
                drawLine(canvas, lastP, p);
                lastP = p;
            }
            if (drawToFinger) {
                drawLine(canvas, lastP, new Point(touchX, touchY));
            }
        }
        //点是后绘制的，会覆盖线
        drawPoints(canvas);
    }
        //绘制各点
    private void drawPoints(Canvas canvas) {
        // Every bitmap is centered using normalBitmap's size, whichever bitmap is drawn.
        for (int row = 0; row < points.length; row++) {
            for (int column = 0; column < points[row].length; column++) {
                Point p = points[row][column];
                if (p.state == Point.STATE_SELECTED)//选中状态
                    canvas.drawBitmap(selectedBitmap, p.x - normalBitmap.getWidth() / 2, p.y - normalBitmap.getHeight() / 2, paint);
                else if (p.state == Point.STATE_ERROR)//错误状态
                    canvas.drawBitmap(checkedBitmap, p.x - normalBitmap.getWidth() / 2, p.y - normalBitmap.getHeight() / 2, paint);
                else //正常状态
                    canvas.drawBitmap(normalBitmap, p.x - normalBitmap.getWidth() / 2, p.y - normalBitmap.getHeight() / 2, paint);
            }
        }
    }
    public void drawLine(Canvas canvas, Point start, Point end) {
        // The line bitmap lies along the x axis; the canvas is turned about start to face end, and
        // the bitmap is stretched to the distance, e.g. length 300 and bitmap width 30 give an x
        // scale of 10.
        float length = (float) Point.distance(start, end);
        float rotate = angleBetween(start, end);
        canvas.rotate(rotate, start.x, start.y);
        if (start.state == Point.STATE_SELECTED) {
            //缩放线的长度
            matrix.setScale(length / lineBitmap.getWidth(), 1);
            //线开始位置都是从圆心开始。因为变长后导致线的左边不在圆心上。这里整体向右偏移下
            matrix.postTranslate((start.x - lineBitmap.getWidth() / 2 + 20), start.y - lineBitmap.getHeight() / 2);
            canvas.drawBitmap(lineBitmap, matrix, paint);
        } else {
    
            matrix.setScale(length / lineBitmap.getWidth(), 1);
           
            matrix.postTranslate((start.x - lineBitmap.getWidth() / 2 + 20), start.y - lineBitmap.getHeight() / 2);
            canvas.drawBitmap(lineSecondBitmap, matrix, paint);
        }
        // Undoes the rotation above; the two calls must stay paired or later drawing comes out
        // rotated.
        canvas.rotate(-rotate, start.x, start.y);
    }

    public float angleBetween(Point center, Point current) {
        // atan2 of dy and dx in degrees, from -180 to 180; since y grows downward, an end directly
        // below start gives 90.
        return (float) Math.toDegrees(Math.atan2(current.y - center.y, current.x - center.x));
    }
    private void initLayout() {
        //初始参数
        width = getWidth();
        height = getHeight();
        // The grid uses the centered square of the smaller side; e.g. 1080×1400 gives offsetY 160
        // and height 1080.
        if (width > height) {//选取中小的一个
            offsetX = (width - height) / 2;
            width = height;
        } else {
            offsetY = (height - width) / 2;
            height = width;
        }

        normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_img_gesture_nor);//解码资源
        selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_img_gesture_sel);
        checkedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.locus_checked_2);
        //绘制的线
        lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.locus_line_0);
        lineSecondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.locus_line_0);
       

        //对点初始化
        points[0][0] = new Point(offsetX + width / 4-50, offsetY + height / 4-60);
        points[0][1] = new Point(offsetX + width / 2, offsetY + height / 4-60);
        points[0][2] = new Point(offsetX + width - width / 4+50, offsetY + height / 4-60);

        points[1][0] = new Point(offsetX + width / 4-50, offsetY + width / 2 - 10);
        points[1][1] = new Point(offsetX + width / 2, offsetY + width / 2 - 10);
        points[1][2] = new Point(offsetX + width - width / 4 + 50, offsetY + width / 2 - 10);

        points[2][0] = new Point(offsetX + width / 4-50, offsetY + width - width / 4 +40);
        points[2][1] = new Point(offsetX + width / 2, offsetY + width - width / 4 +40);
        points[2][2] = new Point(offsetX + width - width / 4 +50, offsetY + width - width / 4 + 40);
        // Row-major numbering: [0][0] is 1, [1][2] is 6, [2][2] is 9.
        int count = 1;
        for (Point[] ps : points)
            for (Point p : ps)
                p.number = count++;
        initialized = true;
    }
    public boolean onTouchEvent(MotionEvent e) {
        Point hitPoint = null;
        touchX = e.getX();
        touchY = e.getY();
        // Both flags are cleared on every event, so only the current event sets them.
        drawToFinger = false;
        touchUp = false;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN://按下
                if(changeListener!=null)
                    changeListener.onTouchStateChanged(true);
                // ACTION_DOWN always clears the previous pattern, but inTouch is set only when the
                // press lands on a point; a gesture that starts off the grid selects nothing.
                reset();
                hitPoint = hitTest();//当前按下的点是否在 宫格内
                if (hitPoint != null) {
                    inTouch = true;
                }
                break;
            case MotionEvent.ACTION_MOVE://移动

                if (inTouch) {
                    // A move over empty space draws to the finger; over a selected point it does
                    // the same below; over a new point it adds it.
                    hitPoint = hitTest();//当前点是否在 宫格内
                    if (hitPoint == null) {
                        drawToFinger = true;//若果点没在宫格内就画线到手指位置
                    }
                }
                break;
            // Other actions, such as ACTION_CANCEL, change nothing beyond the flags cleared above.
            case MotionEvent.ACTION_UP://抬起
                touchUp = true;
                inTouch = false;
                break;
        }

        //初始化每个点的状态
        if (!touchUp) {
            if (inTouch && hitPoint != null) {
                //这里判断是否需要画线到手指位置处
                if (isSelected(hitPoint)) {//设置成画线到手指操作
                    drawToFinger = true;
                } else {
                    hitPoint.state = Point.STATE_SELECTED;
                    selected.add(hitPoint);
                }
            }
        }

        if (touchUp) {
            // The size of 1 is tested first; sizes 2 and 3 then get error marks and a null report.
            if (selected.size() == 1) {
                reset();
            } else if (selected.size() < 4  && selected.size() > 0) {
                markError();
                reset();

                if(changeListener!=null)
                    changeListener.onPatternComplete(null);
            } else {
                //顺序拼接成密码.

                String password = "";
                // With no listener, the selection is not reset here and stays until the next
                // ACTION_DOWN.
                if(changeListener!=null){

                    for (int i = 0; i < selected.size(); i++) 
                    {
                        Point p = selected.get(i);
                        // Each number is one digit, so the points 1, 5, 9, 6 give "1596".
                        password += p.number;
                        
                        
                    }

                    // Empty only when nothing was selected, e.g. a tap that missed the grid; no
                    // callback is made then.
                    if (!TextUtils.isEmpty(password))
                    {

                        changeListener.onPatternComplete(password);

                        

                        //进行完回调后重置
                        reset();
                    }
                }


            }
        }
        // Every event triggers a redraw, and returning true keeps the rest of the gesture coming
        // to this view.
        postInvalidate();
        return true;
    }
    
    
      private boolean isSelected(Point p) {
        // Point does not override equals, so this compares identity, which works because the grid
        // points are the same objects.
        if (selected.contains(p))
            return true;
        return false;
    }

    public void reset() {
        // Only the selected points have their state restored; the others are not touched.
        for (int i = 0; i < selected.size(); i++) {
            selected.get(i).state = Point.STATE_NORMAL;
        }
        selected.clear();
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.completeListener = listener;
    }

    public void markError() {
        for (Point p : selected) {
            p.state = Point.STATE_ERROR;
        }
    }

    private Point hitTest() {
        if (points != null && points.length > 0) {
            for (int row = 0; row < points.length; row++) {
                for (int column = 0; column < points[row].length; column++) {
                    Point p = points[row][column];
                    // The hit radius is half of normalBitmap's width; the first match in row-major
                    // order is returned.
                    if (Point.isWithinRadius(p.x, p.y, normalBitmap.getWidth() / 2, touchX, touchY)) {
                        //碰撞到了
                        return p;
                    }
                }
            }
        }
        return null;
    }

    public void setOnPatterChangeLister(OnPatterChangeLister changeLister)
    {

        // null is ignored, so a listener once set cannot be cleared this way.
        if(changeLister!=null)
        {

            this.changeListener=changeLister;
        }

    }


    public  interface  OnPatterChangeLister {

        void onPatternComplete(String password);

        void onTouchStateChanged(boolean state);
    }

    public interface OnCompleteListener {

    }

    public static class Point {
        /**
         * The states are plain static ints, not constants.
         */
        public static int STATE_NORMAL = 0;//正常
        public static int STATE_SELECTED = 1;//选中
        public static int STATE_ERROR = 2;//错误
        public float x;
        public float y;
        public int number = 0;
        public int state = 0;//状态


        public Point() {
        }

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
        public static double distance(Point p1, Point p2) {
            // Euclidean distance; e.g. (0,0) to (30,40) gives 50.
            return Math.sqrt(Math.abs(p1.x - p2.x) * Math.abs(p1.x - p2.x) + Math.abs(p1.y - p2.y)
                    * Math.abs(p1.y - p2.y));
        }

        public static boolean isWithinRadius(float Cx, float Cy, float R,
                                             float touchX, float touchY) {
            double d = Math.sqrt((Cx - touchX) * (Cx - touchX) + (Cy - touchY)
                    * (Cy - touchY));
            // Strictly less, so a touch exactly at distance R, e.g. 40 with R 40, is not a hit.
            return d < R;
        }

    }
}

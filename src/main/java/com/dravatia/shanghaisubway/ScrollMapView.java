/*
 * Shows one map bitmap, decoded from a file, in a child ImageView, lets the user drag it, and
 * turns taps and long presses into coordinates on the whole map. Every touch goes to a
 * GestureDetector. While both offsets are zero, onDown reads the centred image's starting offset
 * from the image matrix. onScroll adds each drag distance to that offset and shifts the matrix by
 * the same amount, and the tap handlers add the offset to the touch point. initScrollMapView
 * should run first, since it resets the offsets for each new bitmap.
 */
package com.dravatia.shanghaisubway;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ScrollMapView extends FrameLayout implements GestureDetector.OnGestureListener {

    private static final String TAG = "ScrollMapView";
    static final boolean LOGV = false;

    public Bitmap mBitmap = null;
    public float mGlobalX;
    public float mGlobalY;

    public XmlHelper mXmlHelper;

    /**
     * How far the view's top-left corner lies inside the map, in bitmap pixels; zero means the
     * offset has not yet been read for the current map.
     */
    protected float mGlobalLeft = 0.0f;
    protected float mGlobalTop = 0.0f;
    // Screen location of this layout, filled on the first onDown() of each map.
    protected int[] mFrameLayoutRawLocation = new int[2];

    private Context mContext;
    private GestureDetector mGestureDetector;
    private ImageView mImageView;


    public ScrollMapView(Context context) {
        super(context);
        mContext = context;
        mGestureDetector = new GestureDetector(this);
        mXmlHelper = new XmlHelper(context);
        mImageView = new ImageView(context);
        addView(mImageView);
    }

    public void initScrollMapView(String pathName) {

        if(mBitmap != null) {
            mBitmap.recycle();
        }
        mBitmap = BitmapFactory.decodeFile(pathName);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(mBitmap);
        mImageView.setImageDrawable(bitmapDrawable);
        // The new map starts unscrolled, so the next onDown() reads its offsets afresh.
        mGlobalLeft = 0.0f;
        mGlobalTop = 0.0f;

        // CENTER draws the bitmap unscaled around the view centre, so one view pixel equals one
        // map pixel and touch offsets can be added directly.
        mImageView.setScaleType(ImageView.ScaleType.CENTER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Events go only to the detector, never on to the child ImageView; the gesture callbacks
        // below do all the work.
        mGestureDetector.onTouchEvent(ev);
        // Consume all other events.
        return true;
    }

    public void recycle() {
        if(mBitmap != null) {
            mBitmap.recycle();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {

        // This code only excute once for each map.
        if((mGlobalLeft == 0.0f) && (mGlobalTop == 0.0f)) {
            // Get the matrix from ImageView, then we can get mGlovalLeft and mGlovalTop from the matrix.
            Rect rect = new Rect();
            mImageView.getGlobalVisibleRect(rect);
            Matrix matrix = mImageView.getImageMatrix();
            float[] values = new float[9];
            matrix.getValues(values);
            // Example: a 2000-pixel-wide bitmap centred in a 480-pixel view is translated by (480
            // - 2000) / 2 = -760, giving mGlobalLeft 760.
            mGlobalLeft = Math.abs(values[Matrix.MTRANS_X]);
            mGlobalTop = Math.abs(values[Matrix.MTRANS_Y]);

            getLocationOnScreen(mFrameLayoutRawLocation);
        }

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // e get from GestureDetector.onTouchEvent(ev);
        float viewX = e.getX();
        float viewY = e.getY();
        // Calculate the GlobalX and GlobalY.
        mGlobalX = viewX + mGlobalLeft;
        mGlobalY = viewY + mGlobalTop;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        // distanceX is the previous minus the current finger position, so a 50-pixel drag to the
        // left gives 50. The offset grows from 760 to 810 and the matrix moves the image 50 pixels
        // left, keeping the two in step.
        mGlobalLeft += distanceX;
        mGlobalTop += distanceY;

        Matrix matrix = mImageView.getImageMatrix();
        matrix.postTranslate(- distanceX, - distanceY);
        mImageView.setImageMatrix(matrix);

        mImageView.invalidate();

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // e get from GestureDetector.onTouchEvent(ev);
        float viewX = e.getX();
        float viewY = e.getY();
        // Calculate the GlobalX and GlobalY.
        mGlobalX = viewX + mGlobalLeft;
        mGlobalY = viewY + mGlobalTop;
        return true;
    }

    public Matrix getImageMatrix() {
        return  mImageView.getImageMatrix();
    }

    public void setImageMatrix(Matrix matrix) {
        mImageView.setImageMatrix(matrix);
    }
}

/*
 * Stacks one or two GraphView_new plots, a left one and an optional right one, in a frame and
 * drives them as a pair. initPlot must run first, because it creates the graphs that every other
 * method uses. One-finger drags scroll both graphs and two-finger pinches zoom them. A pinch is
 * ignored while the left graph is in real mode, and every move redraws. Data calls go to the left
 * graph and, in dual mode, also to the right. The frame can size its width from the sample count
 * and render itself into a PNG or JPEG file.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.androidplot.util.PixelUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class DualGraph_new extends FrameLayout implements View.OnTouchListener {
    // left button
    private Button leftButton;
    // right button
    private Button rightButton;
    /**
     * These double as view ids, which lets the one shared click listener tell the two buttons
     * apart.
     */
    static final int LEFT_BUTTON = 10000;
    static final int RIGHT_BUTTON = 10001;
    // left graph
    private GraphView_new leftGraph;
    // right graph
    private GraphView_new rightGraph = null;
    // flag for dual graph
    private boolean bDualGraph = false;
    LayoutManager layoutManager = null;
    // touch mode
    int touchMode = NONE;
    static final int NONE = 0;
    static final int ONE_FINGER_DRAG = 1;
    static final int TWO_FINGERS_DRAG = 2;
    /**
     * Last position of the first finger. On each move its x difference from the new position
     * becomes the scroll amount.
     */
    private PointF firstFinger;
    /**
     * Distance between the first two pointers at the last zoom step. It is the baseline for the
     * next zoom ratio.
     */
    private double distBetweenFingers;
    // supported format code
    static final int K_PNG_FORMAT = 1;
    static final int K_JPG_FORMAT = 2;

    /**
     * Clamp bounds, in pixels, for the layout width chosen from the sample count.
     */
    static final int K_MIN_GRAPH_WIDTH = 1000;
    static final int K_MAX_GRAPH_WIDTH = 3000;

    public DualGraph_new(Context context) {
        super(context);
    }

    public DualGraph_new(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public DualGraph_new(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Toggles the tapped button's graph and sets the button label to the action of the next tap,
     * "hide" while the graph is shown, then redraws that graph.
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch( v.getId() ){
                case LEFT_BUTTON:
                    leftGraph.showHide();
                    if( leftGraph.bShow ) leftButton.setText(getContext().getString(R.string.hide));
                    else leftButton.setText(getContext().getString(R.string.show));
                    leftGraph.redraw();
                    break;

                case RIGHT_BUTTON:
                    rightGraph.showHide();
                    if( rightGraph.bShow ) rightButton.setText(getContext().getString(R.string.hide));
                    else rightButton.setText(getContext().getString(R.string.show));
                    rightGraph.redraw();
                    break;
            }
        }
    };

    /**
     * Call once before any other method. In single mode the right graph and both buttons stay
     * null, so setRightRangeTitle and hideButton are meant for dual mode only.
     */
    public void initPlot(boolean dual){
        setOnTouchListener(this);
        bDualGraph = dual;

        // left graph
        leftGraph = createGraphView(true);

        if(dual){
            // right graph
            rightGraph = createGraphView(false);

            // left bottom button
            leftButton = createButton(LEFT_BUTTON, Gravity.BOTTOM|Gravity.LEFT);
            // right bottom button
            rightButton = createButton(RIGHT_BUTTON, Gravity.BOTTOM|Gravity.RIGHT);
        }

        // Starts hidden, and show() later reveals it with an animation.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Styles the plot with a white background and black lines and labels, makes it fill the frame,
     * adds it as a child, then initializes it for its side.
     */
    private GraphView_new createGraphView(boolean bLeftGraph){
        GraphView_new graph = new GraphView_new(getContext(), "");
        graph.getBackgroundPaint().setColor(Color.WHITE);
        graph.getBorderPaint().setColor(Color.WHITE);
        graph.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        graph.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
        graph.getGraphWidget().getRangeGridLinePaint().setColor(Color.BLACK);
        graph.getGraphWidget().getDomainOriginLinePaint().setColor(Color.BLACK);
        graph.getGraphWidget().getRangeOriginLinePaint().setColor(Color.BLACK);
        graph.getGraphWidget().getRangeLabelPaint().setColor(Color.BLACK);
        graph.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.BLACK);
        graph.getGraphWidget().getRangeLabelPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.range_tick_label_font_size));
        graph.getGraphWidget().getRangeOriginLabelPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.range_tick_label_font_size));
        graph.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(graph);

        graph.initPlot(bLeftGraph);
        // Raising each new graph to the front puts the right graph, created second, over the left
        // one. The two overlap at full size.
        graph.bringToFront();
        return graph;
    }

    private Button createButton(int id, int gravity){
        Button button = new Button(getContext());
        button.setText(getContext().getString(R.string.hide));
        // A negative top padding of 3 dp raises the label inside the 25 dp tall button.
        button.setPadding(0, (int) PixelUtils.dpToPix(-3), 0, 0);
        button.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setOnClickListener(buttonListener);
        button.setId(id);

        LayoutParams buttonParam = new LayoutParams((int) PixelUtils.dpToPix(55), (int)PixelUtils.dpToPix(25));
        buttonParam.gravity = gravity;
        button.setLayoutParams(buttonParam);
        addView(button);

        return button;
    }

    /**
     * Copies the frame's width and height into both graphs' existing layout params, so the graphs
     * take the same size as the frame.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if(leftGraph!=null){
            leftGraph.getLayoutParams().height = params.height;
            leftGraph.getLayoutParams().width = params.width;
        }
        if(rightGraph!=null){
            rightGraph.getLayoutParams().height = params.height;
            rightGraph.getLayoutParams().width = params.width;
        }
    }

    public void setLeftRangeTitle(String title){
        leftGraph.rangeTitle = title;
    }

    public void setRightRangeTitle(String title){
        rightGraph.rangeTitle = title;
    }

    /**
     * Only the left graph receives the domain title.
     */
    public void setDomainTitle(String title){
        leftGraph.domainTitle = title;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking drops the pointer index bits, so second-pointer events match the POINTER_DOWN
        // and POINTER_UP cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: //first finger down only
                firstFinger = new PointF(event.getX(), event.getY());
                touchMode = ONE_FINGER_DRAG;
                break;
            case MotionEvent.ACTION_UP: //first finger lifted
            case MotionEvent.ACTION_POINTER_UP: //second finger lifted
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN: //first and second finger down
                // In real mode a second finger starts no pinch, and the gesture stays a one-finger
                // drag.
                if(leftGraph.bIsRealMode) break;
                distBetweenFingers = spacing(event);
                // Fingers 5 px apart or less do not start a zoom.
                if (distBetweenFingers > 5f) touchMode = TWO_FINGERS_DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == ONE_FINGER_DRAG) {
                    // The scroll amount is the old x minus the new x. A finger moving 30 px to the
                    // right gives -30.
                    PointF oldFinger = firstFinger;
                    firstFinger = new PointF(event.getX(), event.getY());
                    if(leftGraph.bIsRealMode) {
                        leftGraph.scrollRealMode(oldFinger.x - firstFinger.x);
                        if(bDualGraph) rightGraph.scrollRealMode(oldFinger.x - firstFinger.x);
                    }else{
                        leftGraph.scroll(oldFinger.x - firstFinger.x);
                        if (bDualGraph) rightGraph.scroll(oldFinger.x - firstFinger.x);
                    }
                } else if (touchMode == TWO_FINGERS_DRAG) {
                    if(leftGraph.bIsRealMode) break;
                    double oldDist = distBetweenFingers;
                    distBetweenFingers = spacing(event);
                    // The ratio is the old distance over the new one. Spreading the fingers from
                    // 100 px to 200 px passes 0.5, and pinching from 200 px to 100 px passes 2.
                    leftGraph.zoom(oldDist/ distBetweenFingers);
                    if (bDualGraph) rightGraph.zoom(oldDist/ distBetweenFingers);
                }
                // A redraw runs on every move, even when no drag or zoom is active.
                leftGraph.redraw();
                if (bDualGraph) rightGraph.redraw();
                break;
        }
        // Every event is consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    /**
     * Euclidean distance between pointers 0 and 1. Points (0,0) and (30,40) give 50.
     */
    private double spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Only VISIBLE counts as shown, so a GONE frame is treated as hidden. A request for the state
     * the frame already has is ignored. Otherwise the frame slides up into view or down out of
     * view.
     */
    public void show(Activity activity, boolean _bShow) {
        boolean bCurrentshow = (getVisibility()==View.VISIBLE);
        if ( _bShow == bCurrentshow ) return;
        if(getVisibility()!=View.VISIBLE) {
            startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bottom_up));
            setVisibility(VISIBLE);
        }else{
            startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bottom_down));
            setVisibility(INVISIBLE);
        }
    }

    /**
     * In single mode the right value is ignored.
     */
    public void insertData(Number _leftVal, Number _rightVal){
        leftGraph.insertData(_leftVal);
        if(bDualGraph){ rightGraph.insertData(_rightVal); }
    }

    public void loadAllData(ArrayList<Number> leftData, ArrayList<Number> rightData){
        leftGraph.loadAllData(leftData);
        if(bDualGraph) rightGraph.loadAllData(rightData);
    }

    public void loadAllDataWithFullWidth(ArrayList<Number> leftData, ArrayList<Number> rightData){
        // Width is the sample count times the left graph's domainInterval, clamped to 1000..3000.
        // With an interval of 10, 200 samples give 2000, 50 samples give 1000, and 400 samples
        // give 3000.
        int width = leftData.size() * leftGraph.domainInterval;
        if( width > K_MAX_GRAPH_WIDTH ) getLayoutParams().width = K_MAX_GRAPH_WIDTH;
        else if( width < K_MIN_GRAPH_WIDTH ) getLayoutParams().width = K_MIN_GRAPH_WIDTH;
        else getLayoutParams().width = width;

        loadAllData(leftData, rightData);
    }

    /**
     * Same width rule as above, but only the left graph gets data.
     */
    public void loadSingleDataWithFullWidth(ArrayList<Number> leftData){
        int width = leftData.size() * leftGraph.domainInterval;
        if( width > K_MAX_GRAPH_WIDTH ) getLayoutParams().width = K_MAX_GRAPH_WIDTH;
        else if( width < K_MIN_GRAPH_WIDTH ) getLayoutParams().width = K_MIN_GRAPH_WIDTH;
        else getLayoutParams().width = width;

        leftGraph.loadAllData(leftData);
    }

    public void saveGraphIntoFile(File file, int formatCode){
        // Renders the whole frame, buttons included, at its current size. The frame must already
        // be laid out, because createBitmap throws for a zero width or height.
        final Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bmp));
        // The file is opened even for an unknown format code, leaving it empty. The file is
        // written and closed before this returns, so it can be shared right away.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            switch( formatCode ){
                case K_PNG_FORMAT:
                    // Quality 100 is the maximum for JPEG, and PNG ignores the value.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    break;
                case K_JPG_FORMAT:
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    break;
            }
        } catch (Exception e) {
            // A write failure is only logged, so the caller gets no signal and may share an empty
            // or partial file.
            e.printStackTrace();
        }
    }

    public void reset(){
        leftGraph.reset();
        if(bDualGraph) rightGraph.reset();
    }

    /**
     * The count comes from the left graph only.
     */
    public int countData(){
        return leftGraph.countData();
    }

    public void hideButton(){
        leftButton.setVisibility(INVISIBLE);
        rightButton.setVisibility(INVISIBLE);
    }
}

/*
 * Shows a left and a right GraphView together in one frame and keeps them in step: data, reset,
 * scrolling and zoom from touch all go to both graphs. initPlot must run after the layout is
 * inflated and before any touch, data or button call, because it looks up the child graphs and
 * buttons that every other method uses. A one-finger drag becomes a horizontal scroll delta and a
 * two-finger pinch becomes a zoom ratio. The left graph's real-mode flag picks the scroll method
 * and blocks zoom. The view can also size itself to the data count, slide in or out, and save
 * itself as an image file.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 좌우 그래프를 한 화면에 표시한다.
 */
public class DualGraph extends FrameLayout implements View.OnTouchListener{
	private GraphView leftGraph;		// 좌 그래프 표시 객체
	private GraphView rightGraph;		// 우 그래프 표시 객체

	public DualGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DualGraph(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public DualGraph(Context context) {
		super(context);
	}

	// 좌우로 드래그 여부
	int touchMode = NONE;
	static final int NONE = 0;
	static final int ONE_FINGER_DRAG = 1;
	static final int TWO_FINGERS_DRAG = 2;

	/**
	 * Last seen finger position. It is replaced on every move, so each scroll gets only the change
	 * since the previous event.
	 */
	private PointF firstFinger;
	/**
	 * Spacing at the previous pinch event. The old/new ratio of these spacings is what zoom
	 * receives.
	 */
	private double distBetweenFingers;

	private Button leftButton;		// 좌 그래프를 보여주거나 감추는 버튼
	private Button rightButton;		// 우 그래프를 보여주거나 감추는 버튼
	// 좌우 그래프 표시 모드 컨트롤
	OnClickListener buttonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.leftBtn:
				leftGraph.showHide();
				leftGraph.redraw();
				break;
			case R.id.rightBtn:
				rightGraph.showHide();
				rightGraph.redraw();;
				break;
			}
		}
	};

	/**
	 * 그래프를 초기화 한다.
	 */
	public void initPlot() {
		// The frame handles touches itself and forwards the results to both graphs.
		this.setOnTouchListener(this);
		this.leftGraph = (GraphView)this.findViewById(R.id.leftGraph);
		this.leftGraph.initPlot(true);
		this.rightGraph = (GraphView)this.findViewById(R.id.rightGraph);
		this.rightGraph.initPlot(false);
		
		// Both graphs take this frame's layout height, so its layout params must already be set.
		leftGraph.getLayoutParams().height = this.getLayoutParams().height;
		rightGraph.getLayoutParams().height = this.getLayoutParams().height;

		leftButton = (Button)this.findViewById(R.id.leftBtn);
		leftButton.setOnClickListener(buttonListener);
		leftButton.setId(R.id.leftBtn);

		rightButton = (Button)this.findViewById(R.id.rightBtn);
		rightButton.setOnClickListener(buttonListener);
		rightButton.setId(R.id.rightBtn);
	}

	/** 그래프가 스크롤 할 수 있을때, 스클롤 구현
	 * 두손가락 드래그로 줌 구현 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Masking drops the pointer index bits, so a second finger's down or up event matches the
		// cases below.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			firstFinger = new PointF(event.getX(), event.getY());
			touchMode = ONE_FINGER_DRAG;
			break;
		// Lifting any finger ends the gesture. A remaining finger does not scroll again until a
		// new ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			touchMode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// 실시간 모드에서는 손가락 두개로 드래깅이 의미가 없다.
			if (!leftGraph.bIsRealMode) {         
				distBetweenFingers = spacing(event);
				// Spacings of 5 pixels or less never start a pinch, because a near-zero divisor
				// would make the zoom ratio explode.
				if (distBetweenFingers > 5f) {
					touchMode = TWO_FINGERS_DRAG;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == ONE_FINGER_DRAG) {
				// The delta is old x minus new x: a finger moving from 200 to 150 passes +50 to
				// both graphs.
				PointF oldFirstFinger = firstFinger;
				firstFinger = new PointF(event.getX(), event.getY());
				if (leftGraph.bIsRealMode) {					
					leftGraph.scrollRealMode(oldFirstFinger.x- firstFinger.x);
					rightGraph.scrollRealMode(oldFirstFinger.x- firstFinger.x);
				} else {
					leftGraph.scroll(oldFirstFinger.x- firstFinger.x);
					rightGraph.scroll(oldFirstFinger.x- firstFinger.x);
				}
			} else if (touchMode == TWO_FINGERS_DRAG) {
				if (leftGraph.bIsRealMode)
					break;
				double oldDist = distBetweenFingers;
				distBetweenFingers = spacing(event);
				// Fingers spreading from 100 to 200 pixels apart pass 0.5 to zoom.
				leftGraph.zoom(oldDist/distBetweenFingers);
				rightGraph.zoom(oldDist/distBetweenFingers);
			}
			// Both graphs are redrawn after every move, even when no gesture is active.
			leftGraph.redraw();
			rightGraph.redraw();
			break;
		}
		// Every event is consumed, so later move and up events keep arriving here.
		return true;
	}

	private double spacing(MotionEvent event) {
		// This uses pointers 0 and 1, so the event must hold at least two pointers. For example,
		// offsets of 3 and 4 give a distance of 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}

	// 보이기, 감추기 시에 애니메이션 처리
	public void show(Activity act, boolean show){
		// 현재 상태와 요청이 다를 경우에만 처리
		if(show != (this.getVisibility() == View.VISIBLE)){
			// Nothing happens when the requested state already matches. Otherwise the view slides
			// up into view or slides down out of view.
			if (this.getVisibility() != View.VISIBLE) {
				Animation  bottomUp = AnimationUtils.loadAnimation(act,R.animator.bottom_up);
				this.startAnimation(bottomUp);
				this.setVisibility(View.VISIBLE);
			}
			else {
				Animation  bottomUp = AnimationUtils.loadAnimation(act,R.animator.bottom_down);
				this.startAnimation(bottomUp);
				// INVISIBLE keeps the frame's layout space while it is hidden.
				this.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 *  새로운 데이터 추가
	 */
	public void insertData(Number left, Number right)
	{
		leftGraph.insertData(left);
		rightGraph.insertData(right);
	}

	/**
	 * 모든 데이터를 한꺼번에 화면에 표시한다.
	 * 리스트는 좌, 우 그래프 각각의 데이터를 저장하고 있다.
	 */
	public void loadAllData(ArrayList<Number> leftSeriesNumber, ArrayList<Number> rightSeriesNumber) {
		leftGraph.loadAllData(leftSeriesNumber);
		rightGraph.loadAllData(rightSeriesNumber);
	}

	/**
	 * 데이터 개수에 맞춰 그래프 폭을 정한 뒤 모든 데이터를 표시한다.
	 */
	public void loadAllDataWithFullWidth(ArrayList<Number> leftSeriesNumber, ArrayList<Number> rightSeriesNumber) {
		// Only the left series size counts. At an interval of 10, 150 points give 1500 pixels, and
		// 400 points give 4000, which is clamped to 3000.
		int realWidth = leftSeriesNumber.size() * leftGraph.domainInterval;
		if (realWidth > K_MAX_GRAPH_WIDTH) {
			getLayoutParams().width = K_MAX_GRAPH_WIDTH;
		}
		else if (realWidth < K_MIN_GRAPH_WIDTH) {
			getLayoutParams().width = K_MIN_GRAPH_WIDTH;
		}
		else {
			getLayoutParams().width = realWidth;
		}
		// Data is loaded after the width is set, so the graphs fill the new width.
		loadAllData(leftSeriesNumber, rightSeriesNumber);
	}
	
	// static 변수
	static final int K_MAX_GRAPH_WIDTH = 3000;
	static final int K_MIN_GRAPH_WIDTH = 1000;
	/**
	 * These are the codes for imgType. Any other value creates the file but writes no image into
	 * it.
	 */
	static final int K_PNG_FORMAT = 1;
	static final int K_JPG_FORMAT = 2;
	public void saveGraphIntoFile(Activity activity, String fileName, int imgType) {
		/* 그래프 화면을 파일로 저장한다. */
		
		// Draw the Chart to a Bitmap (below).
		DualGraph dg = this;
		// The drawing cache gives a bitmap of the frame as it is now drawn. The copy is taken
		// before the cache is disabled again.
		dg.setDrawingCacheEnabled(true);

		int measuredWidth, measuredHeight;

		//We need to reMeasure the Chart here. 
		measuredWidth = dg.getWidth();
		measuredHeight = dg.getHeight();

		dg.measure(measuredWidth, measuredHeight);

		Bitmap myBitMap = Bitmap.createBitmap(dg.getDrawingCache());
		dg.setDrawingCacheEnabled(false);
		
		// save the bitmap as file
		try {
			// MODE_PRIVATE writes to the app's own files directory and replaces any file with the
			// same name.
			FileOutputStream fos = activity.openFileOutput(
					fileName, Context.MODE_PRIVATE);
			switch (imgType) {
			case K_PNG_FORMAT:
				myBitMap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				break;
			case K_JPG_FORMAT:
				myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			default:
				break;
			}
			fos.close();
		} catch (Exception e) {
			// Failures are only printed, and the caller is not told.
			e.printStackTrace();
		}		
	}
	
	// reset the screen
	public void reset() {
		leftGraph.reset();
		rightGraph.reset();
	}

	public int countData() {
		// The left graph's count stands for both, since insertData always adds to both graphs
		// together.
		return leftGraph.countData();
	}
	
	/** 좌우 그래프 버튼 감추기 */
	public void hideButton() {
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);
	}
	
	
}

/*
 * Draws a scrolling line chart of numeric samples on an androidplot XYPlot, as either a red plot
 * with axes and labels or a blue, transparent overlay with its range axis on the right. initPlot
 * must run before any other method, because it creates the drawn series and sets the
 * pixels-per-sample interval. In live mode, insertData stores each sample in a history list and
 * appends it to the drawn series, whose length follows how many samples fit the view width.
 * onSizeChanged and scrollRealMode rebuild the drawn series from that history through fillData.
 * loadAllData switches to a static mode that plots a whole array, after which zoom and scroll move
 * the domain boundaries instead.
 */
package kr.co.raldefen.dl429;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.TextOrientationType;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class GraphView extends XYPlot{

	/**
	 * Full sample history, capped at K_MAX_DISPLAY_DATA; mSeries holds only the window being
	 * drawn.
	 */
	private ArrayList<Number> dataList = new ArrayList<Number>(K_MAX_DISPLAY_DATA);
	public String rangeTitle;
	/**
	 * yMin and yMax start at 0 and 1 and only widen as samples arrive until reset, so the range
	 * always includes 0..1.
	 */
	private double yMin = 0;
	private double yMax = 1;
	/**
	 * Visible x range in sample positions; in live mode its width is view width divided by
	 * domainInterval.
	 */
	private int minDomain, maxDomain;
	final float labelWidth = PixelUtils.dpToPix(32);
	final float rightMargin = PixelUtils.dpToPix(10);
	private boolean bRight;
	static final int K_INIT_DOMAIN_INTERVAL = 20;
	/**
	 * Pixels per sample; for example, a 400px-wide view with interval 20 shows 20 samples.
	 */
	int domainInterval;

	private SimpleXYSeries mSeries = null;
	/**
	 * Becomes false after loadAllData and is not set back by reset, so live refills in
	 * onSizeChanged stop for good.
	 */
	public boolean bIsRealMode = true;
	
	static final int K_MAX_DISPLAY_DATA = 10000;
	static final int K_MIN_DISPLAY_DATA_ZOOM = 10;
	
	// 스크롤 중이면 true
	private boolean bScrolling = false;
	/**
	 * Exclusive end index into dataList of the window shown while bScrolling is true.
	 */
	private int scrollMaxDomain = 0;
	
	public String domainTitle = getContext().getString(R.string.graph_sample_number);
	
	/**
	 * The live series is kept this many points short of maxDomain, which leaves an empty strip at
	 * the right edge.
	 */
	static final int K_EXTRA_RIGHT_POINTS = 7;
	
	public boolean bShow = true;
	
	
	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void initPlot(boolean bLeft){
		// Passing false selects the blue, right-hand variant with no border, background or domain
		// labels.
		this.bRight = !bLeft;
		
		// Both variants reserve labelWidth for range labels; the right variant moves that space to
		// its left padding further down.
		getGraphWidget().setRangeLabelWidth(labelWidth);
		getGraphWidget().setPadding(0, 0, 0, 0);
		getGraphWidget().setMargins(0, PixelUtils.dpToPix(20), 0, PixelUtils.dpToPix(20));
		getGraphWidget().getRangeGridLinePaint().setPathEffect(
				new DashPathEffect(new float[] { 1f, 1f }, 1f));
		
		if(this.bRight){
			getDomainLabelWidget().setVisible(false);
			getTitleWidget().setVisible(false);
			setBorderPaint(null);
			setBackgroundPaint(null);
			getGraphWidget().setRangeAxisLeft(false);
			getGraphWidget().setBackgroundPaint(null);
			getGraphWidget().setGridBackgroundPaint(null);
			getGraphWidget().setDomainOriginLabelPaint(null);
			getGraphWidget().setRangeOriginLinePaint(null);
			getGraphWidget().setDomainGridLinePaint(null);
			getGraphWidget().setDomainLabelPaint(null);
			
			getGraphWidget().getRangeLabelPaint().setTextAlign(Paint.Align.LEFT);
			getGraphWidget().getRangeOriginLabelPaint().setTextAlign(Paint.Align.LEFT);
			getGraphWidget().setPaddingLeft(labelWidth);
			getGraphWidget().setPaddingRight(this.rightMargin);
		
			// The right variant's domain origin is later moved to maxDomain by each method that
			// changes the domain.
			setUserDomainOrigin(0);
			
			getGraphWidget().getRangeLabelPaint().setColor(Color.BLUE);
			
			// y축 레이블
			getRangeLabelWidget().position(
						 PixelUtils.dpToPix(20) ,
						 XLayoutStyle.ABSOLUTE_FROM_RIGHT,
						 PixelUtils.dpToPix(5),
						 YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.RIGHT_TOP);
		}else{
			getGraphWidget().setPaddingRight(labelWidth + this.rightMargin);
			getGraphWidget().getRangeOriginLinePaint().setColor(Color.BLACK);
			getGraphWidget().getDomainLabelPaint().setTextSize(PixelUtils.dpToPix(12));
			getGraphWidget().getDomainLabelPaint().setTypeface(Typeface.SERIF);
			getGraphWidget().getRangeLabelPaint().setColor(Color.RED);
			getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
			
			// y축 레이블
			getRangeLabelWidget().position(
						 PixelUtils.dpToPix(20) ,
						 XLayoutStyle.ABSOLUTE_FROM_LEFT,
						 PixelUtils.dpToPix(5),
						 YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP);
		}
		
		
		setRangeStepValue(7);
		setUserRangeOrigin(11);
		setDomainValueFormat(new DecimalFormat("#"));
		// This call replaces the previous one, so the range origin ends at 0.
		setUserRangeOrigin(0);
		
		// 범례 제거
		getLayoutManager().remove(getLegendWidget());
		
		// Before layout getWidth() is 0, which makes maxDomain 0 here; onSizeChanged recomputes it
		// once the view has a size.
		setDomainInterval(K_INIT_DOMAIN_INTERVAL);
		
		getGraphWidget().setRangeLabelVerticalOffset(-15);
		getGraphWidget().getRangeLabelPaint().setTextSize(PixelUtils.dpToPix(12));
		getGraphWidget().getRangeLabelPaint().setTypeface(Typeface.SERIF);
		getGraphWidget().getDomainOriginLinePaint().setColor(Color.BLACK);
		getRangeLabelWidget().getLabelPaint().setColor(Color.BLACK);
		getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(12));
		getRangeLabelWidget().setOrientation(TextOrientationType.HORIZONTAL);
		getRangeLabelWidget().getLabelPaint().setTypeface(Typeface.SERIF);
		
		// x축
		getDomainLabelWidget().getLabelPaint().setColor(Color.BLACK);
		getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(12));
		getDomainLabelWidget().position(
					 0,
					 XLayoutStyle.ABSOLUTE_FROM_CENTER,
					 -0.02f,
					 YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.BOTTOM_MIDDLE);
		getDomainLabelWidget().getLabelPaint().setTypeface(Typeface.SERIF);
		
		mSeries = new SimpleXYSeries("Data");
		// With implicit x values, each point's x is its position in the series, so the first drawn
		// point always sits at x 0.
		mSeries.useImplicitXVals();
	
		if(this.bRight){
			addSeries(mSeries, new LineAndPointFormatter(Color.BLUE, null, null, null));
		}else{
			addSeries(mSeries, new LineAndPointFormatter(Color.RED, null, null, null));
		}
	}
	
	private void setDomainInterval(int domainInterval){
		this.domainInterval = domainInterval;
		this.minDomain = 0;
		// Integer division truncates, e.g. a 390px width with interval 20 gives 19 samples.
		this.maxDomain = getWidth() / domainInterval;
		setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
		setYaxisMinMax();
		if(this.bRight)setUserDomainOrigin(this.maxDomain);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		// 실시간 그래프만
		if(this.bIsRealMode == false)return;
		
		// 일반적인 상황
		if(this.minDomain == 0){
		
			// Example: a 400px width with interval 20 gives maxDomain 20.
			this.maxDomain = getWidth() / this.domainInterval;
			
		}else if (this.minDomain != 0){
			// 스크롤 상태
			
			// 최대값은 유지하고 최소값을 조정
			this.minDomain = (this.maxDomain - (getWidth() / this.domainInterval));
			
			// 음수이면 범위만큼만 표시하고, 최대값을 각 값만큼 증가
			if(this.minDomain < 0){
				// Example: maxDomain 30 with a 40-sample width gives minDomain -10, so maxDomain
				// becomes 40 and minDomain 0.
				this.maxDomain -= this.minDomain;
				this.minDomain = 0;
			}
		}
		setDomainBoundaries(this.minDomain, this.maxDomain, BoundaryMode.FIXED);
		
		setYaxisMinMax();
		if(this.bRight)setUserDomainOrigin(this.maxDomain);
		
		int endIndex = 0;
		if(this.bScrolling){
			endIndex = this.scrollMaxDomain;
		}else{
			endIndex = this.dataList.size();
		}
		
		// 새로 그리는 데이터 시작 인덱스를 구한다.
		int pos = endIndex - (this.maxDomain - this.minDomain);
		
		if(pos < 0){
			pos = 0;
		}else if(!this.bScrolling){
			// 그리려는 데이터 시작 위치가 포함되어 있고, 스크롤 중이 아니면, 최신값 갱신 상태
			pos += K_EXTRA_RIGHT_POINTS;
		}
		if(this.bIsRealMode)fillData(pos, endIndex);
	}
	
	public void insertData(Number number){

		// An invisible view drops the sample entirely, so it never reaches dataList.
		if(getVisibility() == View.INVISIBLE)return;
		
		// 초과한 만큼 제거
		if(this.dataList.size() >= K_MAX_DISPLAY_DATA){
			// Removing the head shifts every later index down by one.
			this.dataList.remove(0);
		}
		
		// 스크롤 중이 아닐때만 가장 오래된 점 제거
		if(bScrolling == false){
			// Example: with maxDomain 20 the series stops growing at 13 points, each new point
			// pushing out the oldest.
			if(mSeries.size() >= (this.maxDomain - K_EXTRA_RIGHT_POINTS)){
				mSeries.removeFirst();
			}
		}
		
		Boolean bRecalc = false;

		// The else-if is enough because yMin <= yMax holds, so one value cannot fall outside both
		// bounds.
		if(number.doubleValue() < this.yMin){
			bRecalc = true;
			this.yMin = number.doubleValue();
		}else if(number.doubleValue() > this.yMax){
			bRecalc = true;
			this.yMax = number.doubleValue();
		}
		if(bRecalc)setYaxisMinMax();
		
		// 리스트에 추가
		this.dataList.add(number);

		// 그래프에 추가
		if(!bScrolling){
			// A null x with implicit x values makes the series number the point by its position.
			mSeries.addLast(null, number);
		}
		
		redraw();
	}
	
	private void setYaxisMinMax(){

		// Precision follows the largest magnitude: beyond ±100 whole numbers, beyond ±10 one
		// decimal, otherwise two; e.g. yMax 57 gives "0.0". The domain and range labels are
		// reapplied on each call.
		if(this.yMax > 400 || this.yMin < -400){
			setRangeValueFormat(new DecimalFormat("0"));
		}else if(this.yMax > 100 || this.yMin < -100){
			setRangeValueFormat(new DecimalFormat("0"));
		}else if(this.yMax > 10 || this.yMin < -10){
    		setRangeValueFormat(new DecimalFormat("0.0"));
		}else{
    		setRangeValueFormat(new DecimalFormat("0.00"));
		}
		setRangeBoundaries(this.yMin, this.yMax, BoundaryMode.FIXED);
		setDomainLabel(this.domainTitle);
		setRangeLabel(this.rangeTitle);    	
	}
	
	public void reset(){

		// Clears the history, then rebuilds an empty series in the variant's color and returns the
		// domain and y bounds to their starting values.
		this.dataList.clear();
		
		clear();
		removeSeries(mSeries);
		mSeries = new SimpleXYSeries("Data");
		mSeries.useImplicitXVals();
		if(bRight){
			addSeries(mSeries, new LineAndPointFormatter(Color.BLUE, null, null, null));
		}else{
			addSeries(mSeries, new LineAndPointFormatter(Color.RED, null, null, null));
		}
		this.bScrolling = false;
		
		this.yMin = 0;
		this.yMax = 1;
		this.minDomain = 0;
		// Divides by domainInterval, which is only nonzero after initPlot.
		this.maxDomain = getWidth() / this.domainInterval;
		
		setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
		setYaxisMinMax();
		if(bRight)setUserDomainOrigin(maxDomain);
	}
	
	public void loadAllData(ArrayList<Number> array){

		// Static mode stops onSizeChanged from refilling the series from dataList; dataList itself
		// is left unchanged here.
		this.bIsRealMode = false;

		// The right variant nulls the domain label paint in initPlot, hence the check.
		if(getGraphWidget().getDomainLabelPaint()!= null){
			getGraphWidget().getDomainLabelPaint().setColor(Color.RED);
		}
		Iterator<Number> it = array.iterator();
		
		// Widens the current y bounds to cover the array; it never narrows them.
		while(it.hasNext()){
			Number num = it.next();
			if(num.doubleValue() < this.yMin){
				this.yMin = num.doubleValue();
			}else if(num.doubleValue() > this.yMax){
				this.yMax = num.doubleValue();
			}
		}
		
		setYaxisMinMax();
		
		removeSeries(mSeries);
		
		mSeries = new SimpleXYSeries(array, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Data");
		mSeries.useImplicitXVals();
		
		if(bRight){
			addSeries(mSeries, new LineAndPointFormatter(Color.BLUE, null, null, null));
		}else{
			addSeries(mSeries, new LineAndPointFormatter(Color.RED, null, null, null));
		}

		this.minDomain = 0;
		// Example: 4 samples give a domain of 0..10, while 250 samples give 0..250.
		if(array.size() >= 10){
			// 그래프 길이는 최소 10
			this.maxDomain = array.size();
			
		}else{
			this.maxDomain = 10;
		}
		
		setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
		if(bRight)setUserDomainOrigin(maxDomain);
	}
	
	public void zoom(double factor){
		// Scales the window width by factor around its midpoint: factor below 1 zooms in. Example:
		// 0..100 with factor 0.5 gives mid 50, half-width 25, and a new window of 25..75.
		float width = (float)(this.maxDomain - this.minDomain);
		float mid = (float)(this.minDomain + (width / (float)2));
		double tunedWidth = (double)width * factor;
		tunedWidth = tunedWidth / 2.0;
		
		// Series of 10 points or fewer are not zoomed.
		if(mSeries.size() <= K_MIN_DISPLAY_DATA_ZOOM)return;
		
		// 최소 길이까지 인식
		if(width <= K_MIN_DISPLAY_DATA_ZOOM && tunedWidth <= 5)return;
		
		this.minDomain = (int)(mid - tunedWidth);
		this.maxDomain = (int)(mid + tunedWidth);

		// 범위 조절
		if(this.minDomain < 0){
			this.minDomain = 0;
		}
		// Clamping one side alone can make the window narrower than computed.
		if(this.maxDomain > mSeries.size()){
			this.maxDomain = mSeries.size();
		}
		setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
		if(bRight)setUserDomainOrigin(maxDomain);
	}

	public void scroll(float distance){

		float width = (float)(this.maxDomain - this.minDomain);
		// Converts the finger distance to samples using samples per pixel, floored at 0.03 and
		// doubled. Example: 100 samples over 500px gives 0.2, so a distance of 50 moves 20
		// samples.
		float range = width / (float)getWidth();
		if(range < 0.03f)range = 0.03f;
		distance = distance * range * 2;
		int iWidth = (int)width;
		// When the window already spans the whole series there is nothing to scroll.
		if(iWidth == mSeries.size())return;
		if(mSeries.size() <= K_MIN_DISPLAY_DATA_ZOOM)return;

		this.minDomain += (int)distance;
		this.maxDomain += (int)distance;
		
		// 범위 조절
		if(this.minDomain < 0){
			// Both clamps keep the window width iWidth while pinning it to one end of the series.
			this.minDomain = 0;
			this.maxDomain = iWidth;
		}
		if(this.maxDomain > mSeries.size()){
			this.maxDomain = mSeries.size();
			this.minDomain = maxDomain - iWidth;
		}
		setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
		if(bRight)setUserDomainOrigin(maxDomain);
	}

	public void scrollRealMode(float distance){
		final int domain = this.maxDomain - this.minDomain;
		// Pixels become whole samples, truncated toward zero; e.g. 45px at interval 20 scrolls 2
		// samples.
		final int iScroll = (int)(distance / this.domainInterval);

		// 전체 길이
		int allLength = bIsRealMode ? this.dataList.size() : this.mSeries.size();
		
		// 줌 해제와 동일한 상태이면 스크롤 하지 않음
		if(domain > (bIsRealMode ? this.dataList.size() : this.mSeries.size()))return;

		// 스크롤을 시작할 때 처음 스크롤 시작하는 것인지 조사
		if(this.bScrolling == false){
			this.bScrolling = true;
			
			// 현재 최대값 기록
			this.scrollMaxDomain = allLength;
		}
		
		// 스크롤 최대 범위 가져옴
		int maxDomain = this.scrollMaxDomain;
		
		// 스크롤 길이에 따른 최소, 최대 범위 계산
		int tempMin = maxDomain - domain + iScroll;
		// Example: 200 samples, a 20-wide window ending at 200 and iScroll -3 give 177..197. The
		// domain boundaries stay fixed; only the series contents change.
		int tempMax = maxDomain + iScroll;
		
		if(tempMin < 0){
			tempMin = 0;
			tempMax = domain;
		}else if(tempMax >= allLength){
			// Reaching the newest sample ends scrolling, and the start is shifted by
			// K_EXTRA_RIGHT_POINTS to match the live layout that insertData resumes.
			this.bScrolling = false;
			tempMin = allLength - domain + K_EXTRA_RIGHT_POINTS;
			tempMax = allLength;
		}
		// 스크롤한 최대값 범위만큼 변경
		this.scrollMaxDomain = tempMax;
		
		// 계산된 범위로 데이터를 다시 그림
		fillData(tempMin, tempMax);
	}
	
	/**
	 * Empties the series, then copies dataList[start, end) into it, stopping early if end passes
	 * the stored history.
	 */
	private void fillData(int start, int end){
		while(mSeries.size() > 0){
			mSeries.removeLast();
		}
		
		for(int i = start; i < end; i++){
			if(this.dataList.size() <= i)return;
			mSeries.addLast(null, this.dataList.get(i));
		}
	}
	
	public int countData(){
		// Counts stored history samples, not the points currently drawn.
		return this.dataList.size();
	}
	
	public void showHide(){
		// Re-adding the series creates a new formatter in the variant's color; the same series
		// object keeps its points while hidden.
		this.bShow = !this.bShow;
		if(this.bShow){

			if(this.bRight){
				addSeries(mSeries, new LineAndPointFormatter(Color.BLUE, null, null, null));
			}else{
				addSeries(mSeries, new LineAndPointFormatter(Color.RED, null, null, null));
			}
		}else{
			removeSeries(mSeries);
		}
	}
}

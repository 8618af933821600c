/*
 * Plots one stream of numeric samples as a line, either as a red graph with range labels on the
 * left or as a blue graph with range labels on the right and transparent backgrounds. initPlot
 * must run first, since it creates mSeries, which the other methods read. In live mode insertData
 * stores up to 10000 samples in dataList and appends them to mSeries, the visible window, which
 * scrollRealMode and onSizeChanged rebuild from dataList through fillData. After loadAllData the
 * whole list is the series, and zoom and scroll only move the domain boundaries. minDomain,
 * maxDomain, yMin and yMax are shared by these methods and are re-applied to the plot after each
 * change.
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

// 새로운 그래프 클래스
public class GraphView_new extends XYPlot {
	
	/**
	 * Cap on dataList; once it is reached, each new sample drops the oldest one.
	 */
	final static int K_MAX_DISPLAY_DATA = 10000;
	/**
	 * Smallest domain span loadAllData sets, and the series size at or below which zoom and scroll
	 * do nothing.
	 */
	final static int K_MIN_DISPLAY_DATA_ZOOM = 10;
	/**
	 * Starting domainInterval, the number of pixels given to each sample.
	 */
	final static int K_INIT_DOMAIN_INTERVAL = 20;
	/**
	 * Empty sample slots left at the right edge while live data is drawn.
	 */
	final static int K_EXTRA_RIGHT_POINTS = 7;

    final float labelWidth = PixelUtils.dpToPix(32);
    final float rightMargin = PixelUtils.dpToPix(10);
    
	public String rangeTitle;
    /**
     * True for the graph with its range labels on the right; set only by initPlot.
     */
    private boolean bRight;
    /**
     * Pixels per sample; the visible sample count is the view width divided by this.
     */
    int domainInterval;
    private int minDomain;
    private int maxDomain;
    /**
     * yMin and yMax only widen as samples arrive, until reset puts them back to 0 and 1.
     */
    private double yMin = 0;
    private double yMax = 1;
	/**
	 * All samples received or loaded; mSeries holds only the visible part.
	 */
	private ArrayList<Number> dataList = new ArrayList<Number>(K_MAX_DISPLAY_DATA);
    private SimpleXYSeries mSeries = null;
    /**
     * While true, mSeries stays fixed on the window ending at scrollMaxDomain.
     */
    private boolean bScrolling = false;
    private int scrollMaxDomain = 0;

    /**
     * False after loadAllData; onSizeChanged then leaves the domain alone.
     */
    public boolean bIsRealMode = true;
    public String domainTitle = getContext().getString(R.string.graph_sample_number);
    public boolean bShow = true;
	
	public GraphView_new(Context context, AttributeSet att) {
		super(context, att);
	}

	public GraphView_new(Context context, String s) {
		super(context, s);
	}

	public GraphView_new(Context context, AttributeSet att, int i) {
		super(context, att, i);
	}
	
	// 그래프 초기화 함수
    public void initPlot(boolean bLeft)
    {
    	this.bRight = !bLeft;
    	  
    	XYGraphWidget graphWidget = getGraphWidget();
    	 	
    	graphWidget.setRangeLabelWidth(labelWidth);
    	
    	graphWidget.setPadding(0, 0, 0, 0);

        graphWidget.setMargins(
        		0, 
        		PixelUtils.dpToPix(20), 
        		0, 
        		PixelUtils.dpToPix(20));
    	
        // Dashes one pixel long with one-pixel gaps for the horizontal grid lines.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{1, 1,}, 1);
        graphWidget.getRangeGridLinePaint().setPathEffect(dashPathEffect);
        
        if(bRight)	// right graph
        {
        	// The right graph drops its titles, backgrounds, domain grid and domain labels, so
        	// only its line and right-side range labels are drawn.
        	getDomainLabelWidget().setVisible(false);
        	getTitleWidget().setVisible(false);
        	
        	setBorderPaint(null);   // background border setting
        	setBackgroundPaint(null);    // 배경색
        	
        	graphWidget.setRangeAxisLeft(false);
        	graphWidget.setBackgroundPaint(null);
        	graphWidget.setGridBackgroundPaint(null);
        	graphWidget.setDomainOriginLabelPaint(null);
        	graphWidget.setRangeOriginLinePaint(null);
        	graphWidget.setDomainGridLinePaint(null);
        	graphWidget.setDomainLabelPaint(null);
        	
        	graphWidget.getRangeLabelPaint().setTextAlign(Paint.Align.LEFT);
        	graphWidget.getRangeOriginLabelPaint().setTextAlign(Paint.Align.LEFT);
        	graphWidget.setPaddingLeft(labelWidth);
        	graphWidget.setPaddingRight(rightMargin);

        	setUserDomainOrigin(0);
        	
        	getGraphWidget().getRangeLabelPaint().setColor(Color.BLUE);
            getRangeLabelWidget().position(
            		PixelUtils.dpToPix(20),
                    XLayoutStyle.ABSOLUTE_FROM_RIGHT,
                    PixelUtils.dpToPix(5),
                    YLayoutStyle.ABSOLUTE_FROM_TOP,
                    AnchorPosition.RIGHT_TOP);
        }else  			// left graph
        {
        	// The left graph reserves room on its right for range labels of the width the right
        	// graph uses.
        	graphWidget.setPaddingRight(labelWidth+rightMargin);
            
            getGraphWidget().getRangeOriginLinePaint().setColor(Color.BLACK);
            
            getGraphWidget().getDomainLabelPaint().setTextSize(PixelUtils.dpToPix(12));
            getGraphWidget().getDomainLabelPaint().setTypeface(Typeface.SERIF);
            
            getGraphWidget().getRangeLabelPaint().setColor(Color.RED);
            getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
            getRangeLabelWidget().position(
                    PixelUtils.dpToPix(20),
                    XLayoutStyle.ABSOLUTE_FROM_LEFT,
                    PixelUtils.dpToPix(5),
                    YLayoutStyle.ABSOLUTE_FROM_TOP,
                    AnchorPosition.LEFT_TOP);
        }

        
        
        setRangeStepValue(7);
        
        setUserRangeOrigin(11);
        setDomainValueFormat(new DecimalFormat("#"));
        
        // This later call replaces the origin of 11 set above, so the range origin ends up at 0.
        setUserRangeOrigin(0);
        
        getLayoutManager().remove(getLegendWidget());	// 범례 삭제
        
        // Sets the first window from the current width; onSizeChanged recomputes it once the view
        // has a real size.
        setDomainInterval(K_INIT_DOMAIN_INTERVAL);
        
        
        getGraphWidget().setRangeLabelVerticalOffset(-15);
        
        
        getGraphWidget().getRangeLabelPaint().setTextSize(PixelUtils.dpToPix(12));
        getGraphWidget().getRangeLabelPaint().setTypeface(Typeface.SERIF);
        
        getGraphWidget().getDomainOriginLinePaint().setColor(Color.BLACK);
        
        getRangeLabelWidget().getLabelPaint().setColor(Color.BLACK);
        getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(12));
        getRangeLabelWidget().setOrientation(TextOrientationType.HORIZONTAL);
        getRangeLabelWidget().getLabelPaint().setTypeface(Typeface.SERIF);
        
        // Domain label
        getDomainLabelWidget().getLabelPaint().setColor(Color.BLACK);
		getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(12));
		getDomainLabelWidget().position(
		          0,
		          XLayoutStyle.ABSOLUTE_FROM_CENTER,
		          -0.02f,
		          YLayoutStyle.RELATIVE_TO_BOTTOM,
		          AnchorPosition.BOTTOM_MIDDLE);
		getDomainLabelWidget().getLabelPaint().setTypeface(Typeface.SERIF);
        
        mSeries = new SimpleXYSeries("Data");
        
        // X values are sample indexes within the series, so the domain counts points from the left
        // of the window.
        mSeries.useImplicitXVals();
        
        if(bRight)
        	addSeries(mSeries, new LineAndPointFormatter(Color.BLUE, null, null, null));
        else
        	addSeries(mSeries, new LineAndPointFormatter(Color.RED, null, null, null));
    }
    
    // 가로축(Domain) 간격 설정 함수
    private void setDomainInterval(int interval)
    {
    	// The window starts at 0 and holds width/interval samples, e.g. width 1000 and interval 20
    	// give 0 to 50.
    	domainInterval = interval;
    	
    	minDomain = 0;

    	maxDomain = getWidth()/interval;

        setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);

    	setYaxisMinMax();
    	// Pins the right graph's domain origin to the right edge of the window.
    	if(bRight)
    		setUserDomainOrigin(maxDomain);
    }
    
    // 화면 Size가 변경될때 호출되는 함수
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Loaded data keeps the domain loadAllData, zoom and scroll gave it.
        if(bIsRealMode == false)
        	return;
        
        // At the start the window stays anchored at 0; otherwise its right edge is kept and the
        // left edge moves, e.g. maxDomain 80 with 50 samples across gives 30 to 80, while 100
        // across gives -20, shifted to 0 to 100.
        if(minDomain == 0)
        {
        	maxDomain = getWidth()/domainInterval;
        }else
        {
        	minDomain = maxDomain-getWidth()/domainInterval;
        	
        	if(minDomain<0)		
        	{
	        	maxDomain -= minDomain;
	        	minDomain = 0;
            }
        }
    	
    	setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
    	
    	setYaxisMinMax();
    	
    	if(bRight)
    		setUserDomainOrigin(maxDomain);

    	// Refills mSeries with the newest samples that fit, or those ending at the scroll
    	// position; e.g. 200 samples and a span of 50 give 157 to 200, which is 43 points plus the
    	// 7 blank slots insertData also keeps.
    	int endIndex = bScrolling?scrollMaxDomain:dataList.size();
    	int startIndex = endIndex-(maxDomain-minDomain);
    	
    	if(startIndex<0)
    		startIndex = 0;
    	else if(!bScrolling)
    		startIndex += K_EXTRA_RIGHT_POINTS;
    	
    	if(bIsRealMode)
    	{
    		fillData(startIndex, endIndex);
    	}
    }

    // 데이터 삽입 함수
    public void insertData(Number num)
    {
    	// Samples arriving while the view is INVISIBLE are dropped, not stored.
    	if(getVisibility() == View.INVISIBLE)
    	{
    		return;
    	}
    	
    	// Only dataList is capped here; mSeries is trimmed below so that, with maxDomain 50, it
    	// stops growing at 43 points.
    	if(dataList.size()>=K_MAX_DISPLAY_DATA)
    	{
    		dataList.remove(0);
    	}
    	
    	// While scrolling, new samples go only to dataList so the scrolled view does not move.
    	// Before layout maxDomain is 0, so an empty series must not drop its first point.
    	if(bScrolling==false && mSeries.size()>0 && mSeries.size()>=maxDomain-K_EXTRA_RIGHT_POINTS)
    		mSeries.removeFirst();

        boolean bChanged = false;
        // The else-if is enough because yMin never exceeds yMax, so one sample can widen only one
        // bound; the axis is redone only when a bound moved.
        if(num.doubleValue()<yMin)
        {
        	yMin = num.doubleValue();
        	bChanged = true;
        }else if(num.doubleValue()>yMax)
        {
        	yMax = num.doubleValue();
        	bChanged = true;
        }
        
        if(bChanged)
        {
        	setYaxisMinMax();
        }
        
        dataList.add(num);
    	
    	if(bScrolling==false)
    		mSeries.addLast(null, num);
    	
    	redraw();
    }

    // y축 최대, 최소값 설정 함수
    private void setYaxisMinMax()
    {
    	// Wider ranges get fewer decimals: a bound beyond 100 shows whole numbers, beyond 10 one
    	// decimal, otherwise two, e.g. yMax 57 gives 0.0.
    	if(yMax>400 || yMin<-400)
        {
        	setRangeValueFormat(new DecimalFormat("0"));
        }else if(yMax>100 || yMin<-100)
        {
        	setRangeValueFormat(new DecimalFormat("0"));
        }else if(yMax>10 || yMin<-10)
        {
        	setRangeValueFormat(new DecimalFormat("0.0"));
        }else
        {
        	setRangeValueFormat(new DecimalFormat("0.00"));
        }
    	
    	setRangeBoundaries(yMin, yMax, BoundaryMode.FIXED);
    	
    	// Titles are applied here, so a domainTitle or rangeTitle changed later shows up on the
    	// next call.
    	setDomainLabel(domainTitle);
    	setRangeLabel(rangeTitle);
    }
    
    public void reset()
    {
    	// Clears all samples and swaps in an empty mSeries, then returns scrolling, y bounds and
    	// window to their starting state.
    	dataList.clear();
    	clear();

    	removeSeries(mSeries);

    	mSeries = new SimpleXYSeries("Data");
    	
    	mSeries.useImplicitXVals();
    	
    	if(bRight)
        	addSeries(mSeries, new LineAndPointFormatter(Color.BLUE, null, null, null));
        else
        	addSeries(mSeries, new LineAndPointFormatter(Color.RED, null, null, null));

    	bScrolling = false;
    	
	    yMin = 0;
	    yMax = 1;
	    
    	minDomain = 0;
    	
    	maxDomain = getWidth()/domainInterval;
    	
        setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);

    	setYaxisMinMax();
    	if(bRight)
    		setUserDomainOrigin(maxDomain);
    }
    
    public void loadAllData(ArrayList<Number> dataList)
    {
    	// Switching mode first makes later onSizeChanged calls leave this data's domain alone.
    	bIsRealMode = false;
    	// fillData rebuilds the series from the field, so it holds the loaded data too.
    	this.dataList = new ArrayList<Number>(dataList);
    	
    	if(getGraphWidget().getDomainLabelPaint() != null)
    		getGraphWidget().getDomainLabelPaint().setColor(Color.RED);

    	// Bounds start from their current values, so a load only widens them.
    	for(Number number : dataList)
    	{
    		if(number.doubleValue()<yMin)
	        {
	        	yMin = number.doubleValue();
	        }else if(number.doubleValue()>yMax)
	        {
	        	yMax = number.doubleValue();
	        }
        }
    	
    	setYaxisMinMax();
    	
    	removeSeries(mSeries);
    	
    	mSeries = new SimpleXYSeries(dataList, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Data");
    	
    	mSeries.useImplicitXVals();
    	
    	if(bRight)
        	addSeries(mSeries, new LineAndPointFormatter(Color.BLUE, null, null, null));
        else
        	addSeries(mSeries, new LineAndPointFormatter(Color.RED, null, null, null));
    	
    	minDomain = 0;
    	// The window covers every sample but never fewer than 10 slots, e.g. 5 samples give 0 to
    	// 10 and 300 give 0 to 300.
    	maxDomain = dataList.size()<K_MIN_DISPLAY_DATA_ZOOM?K_MIN_DISPLAY_DATA_ZOOM:dataList.size();
    	
        setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);

        if(bRight)
    		setUserDomainOrigin(maxDomain);
        
        getDomainLabelWidget().position(
		          0,
		          XLayoutStyle.ABSOLUTE_FROM_CENTER,
		          -0.00f,
		          YLayoutStyle.RELATIVE_TO_BOTTOM,
		          AnchorPosition.BOTTOM_MIDDLE);
    }
    
    // 줌 함수
    public void zoom(double scale)
    {
    	// The new span is the old one times scale around the same center: 0 to 100 with scale 0.5
    	// gives center 50 and tick 25, so 25 to 75; a scale above 1 zooms out.
    	float length = maxDomain-minDomain;
    	float center = minDomain+length/2;

    	double tick = length*scale/2;
    	
    	if(mSeries.size()<=K_MIN_DISPLAY_DATA_ZOOM)
    		return;
    	
    	// Once the span is 10 or less, only a scale giving a half-span above 5 is applied, so
    	// zooming in stops near 10 samples.
    	if(length>K_MIN_DISPLAY_DATA_ZOOM || tick>K_MIN_DISPLAY_DATA_ZOOM/2)
    	{
	    	minDomain = (int) (center-tick);
	    	maxDomain = (int) (center+tick);
	    	
	    	// Clamped to the series, so the span may shrink at either edge.
	    	if(minDomain<0)
	    		minDomain = 0;
	    	
	    	if(maxDomain>mSeries.size())
	    		maxDomain = mSeries.size();
	    	
	    	setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
	    	if(bRight)
	    		setUserDomainOrigin(maxDomain);
    	}
    }
    
    // 스크롤 함수
    public void scroll(float dist)
    {
    	// Pixels become samples by span/width, at least 0.03, doubled: a span of 100 on 1000
    	// pixels with dist 50 moves 10 samples; a span of 10 uses 0.03 and moves 3.
    	float length = maxDomain-minDomain;
    	
    	float unit = length/getWidth();
    	
    	if(unit<0.03)
    		unit = 0.03f;
    	
    	int domainShift = (int) (dist*unit*2);

    	// Nothing to scroll when the window already spans the whole series.
    	if((int)length == mSeries.size())
    		return;
    	
    	if(mSeries.size()<=K_MIN_DISPLAY_DATA_ZOOM)
    		return;
    	
    	minDomain += domainShift;
    	maxDomain += domainShift;
    	
    	// Clamping keeps the span: the window slides back inside 0 to the series size instead of
    	// shrinking.
    	if(minDomain<0)
    	{
    		minDomain = 0;
    		maxDomain = (int) length;
    	}
    	
    	if(maxDomain>mSeries.size())
    	{
    		maxDomain = mSeries.size();
    		minDomain = maxDomain-(int)length;
    	}
    	
		setDomainBoundaries(minDomain, maxDomain, BoundaryMode.FIXED);
		if(bRight)
    		setUserDomainOrigin(maxDomain);
    }

    // 실시간에서 스크롤 함수
    public void scrollRealMode(float dist)
    {
    	// dist is in pixels, each sample being domainInterval wide: dist 45 with interval 20 moves
    	// 2 samples, truncated toward zero.
    	float length = maxDomain-minDomain;
    	
    	int domainShift = (int) (dist/domainInterval);
    	
    	int dataSize = bIsRealMode?dataList.size():mSeries.size();
    	
    	// No scrolling until there are more samples than the window holds.
    	if(length > dataSize)
    		return;
    	
    	// The first scroll freezes the end position at the current sample count, so later samples
    	// do not move the view.
    	if(!bScrolling)
    	{
    		bScrolling = true;
    		scrollMaxDomain = dataSize;
    	}
    	
    	int endIndex = scrollMaxDomain+domainShift;
    	
    	int startIndex = (int) (endIndex-length);
    	
    	if(startIndex < 0)
    	{
    		// 처음을 넘어가면 처음부터 한 화면 분량을 표시
    		startIndex = 0;
    		endIndex = (int) length;
    		scrollMaxDomain = endIndex;
    	}else if(endIndex>=dataSize)
    	{
    		// Reaching the newest data ends scrolling and returns to the live layout with 7 blank
    		// slots on the right.
    		bScrolling = false;

        	endIndex = dataSize;
        	startIndex = (int) (endIndex - length+K_EXTRA_RIGHT_POINTS);
        	scrollMaxDomain = endIndex;
    	}else
    	{
    		scrollMaxDomain = endIndex;
    	}
    	
    	fillData(startIndex, endIndex);
    }
	
    // mSeries에 데이터를 채우는 함수
	private void fillData(int startIndex, int endIndex)
	{
		// Empties mSeries, then copies dataList from startIndex up to but not including endIndex,
		// stopping early at the end of dataList.
		while(mSeries.size()>0)
		{
			mSeries.removeLast();
		}

		for(int i=startIndex;i<endIndex;i++)
		{
			if(dataList.size()<=i)
			{
				break;
			}
			
			mSeries.addLast(null, dataList.get(i)); 
		}
	}	
	
	// dataList에 저장된 데이터가 몇개인지 반환
	public int countData()
	{
		return dataList.size();
	}
	
	public void showHide()
	{
		// Toggles the line by adding or removing mSeries; mSeries and dataList are kept, so data
		// inserted while hidden appears when shown again.
		bShow = !bShow;
		
		if(bShow)
		{
			if(bRight)
	        	addSeries(mSeries, new LineAndPointFormatter(Color.BLUE, null, null, null));
	        else
	        	addSeries(mSeries, new LineAndPointFormatter(Color.RED, null, null, null));
		}else
		{
			removeSeries(mSeries);
		}
	}
}

/*
 * A table cell view with a main text, a sub text and an up/down arrow that can show a green, red
 * or yellow highlight. A colorable cell inflates a layout with three indicator images, and each
 * show method first resets, then shows one indicator and recolors the text for contrast; a
 * non-colorable cell has no indicators and only recolors its text. resetHighlight hides indicators
 * and restores the original colors, but only those set through the setters, since both start null.
 * The highlight flag and counter are plain values kept for callers and change only through their
 * setters.
 */
package app.ui.table;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gartador.stocktrader.ui.utils.AutoResizeTextView;

import app.core.WatchListItem;

import sg.com.utrade.androidapp.R;

public class TableCell extends RelativeLayout{
	
	/**
	 * States a caller can record with setfFlag; the cell itself only sets NoHighlight, at
	 * construction.
	 */
	public static enum HighlightState {
		NoHighlight,
		NeedGreen,
		NeedRed,
		NeedYellow,
		DidHighlight
	}
	
	private ImageView greenIndicator;
	private ImageView redIndicator;
	private ImageView yellowIndicator;
	private Integer counter;
	private AutoResizeTextView textViewMain;
	private AutoResizeTextView textViewSub;
	private ImageView upDownArrow;
	private Integer originalTextColor;
	private Integer originalTextColorSub;
	private Boolean colorable;
	private HighlightState highlightFlag;
	
	public Integer textColorCopy;
	public Integer textColorSubCopy;
	
	public TableCell(boolean colorable, Integer layoutResourceId)
	{
		super(WatchListItem.getInstance().getAppContext());
		
		if(colorable)
		{
			// With a null id the default layout is used; a custom layout must hold the text, arrow
			// and three indicator ids, since they are used later without null checks.
			inflate(WatchListItem.getInstance().getAppContext(), layoutResourceId == null ? R.layout.view_abstract_table_cell : layoutResourceId, this);
			greenIndicator = (ImageView)findViewById(R.id.abstract_table_cell_green);
			redIndicator = (ImageView)findViewById(R.id.abstract_table_cell_red);
			yellowIndicator = (ImageView)findViewById(R.id.abstract_table_cell_yellow);
		}
		else
		{
			// Non-colorable cells never look up indicators, so those fields stay null and every
			// method checks colorable before touching them.
			inflate(WatchListItem.getInstance().getAppContext(), layoutResourceId == null ? R.layout.view_abstract_table_cell_nobg : layoutResourceId, this);
		}
		textViewMain = (AutoResizeTextView)findViewById(R.id.abstract_table_cell_maintextview);
		textViewSub = (AutoResizeTextView)findViewById(R.id.abstract_table_cell_subtextview);
		upDownArrow = (ImageView)findViewById(R.id.abstract_table_cell_updown);
		
		// keep the original layout params as tags
		textViewMain.setTag(textViewMain.getLayoutParams());
		textViewSub.setTag(textViewSub.getLayoutParams());
		
		upDownArrow.setTag(upDownArrow.getLayoutParams());

		this.setfFlag(HighlightState.NoHighlight);

		this.colorable = colorable;
		this.originalTextColor = null;
		this.originalTextColorSub = null;
	}
	
	public TableCell() {
		this(true);
	}
	
	public TableCell(boolean colorable) {
		this(colorable, null);
	}
	
	public void resetHighlight() {
		
		if(colorable)
		{
			greenIndicator.setVisibility(INVISIBLE);
			redIndicator.setVisibility(INVISIBLE);
			yellowIndicator.setVisibility(INVISIBLE);	
		}
		
		// Colors are restored only if set through the setters; otherwise the text keeps its
		// current highlight color.
		if(originalTextColor != null)
		{
			textViewMain.setTextColor(originalTextColor);
		}
		if(originalTextColorSub != null)
		{
			textViewSub.setTextColor(originalTextColorSub);
		}
		
	}
	
	public void showGreen() {
		
		if(this.colorable)
		{
			// Resetting first hides any other indicator, so only one shows at a time.
			resetHighlight();
			greenIndicator.setVisibility(VISIBLE);	
			
			textViewMain.setTextColor(Color.BLACK);
			// A hidden sub text keeps its color.
			if(textViewSub.getVisibility() == VISIBLE)
			{
				textViewSub.setTextColor(Color.BLACK);	
			}
		}
		else
		{
			// Non-colorable cells have no indicator and don't reset, so the yellow text stays
			// until resetHighlight.
			textViewMain.setTextColor(Color.YELLOW);
			if(textViewSub.getVisibility() == VISIBLE)
			{
				textViewSub.setTextColor(Color.YELLOW);	
			}
		}
		
	}
	
	public void showRed() {
		
		if(this.colorable)
		{
			resetHighlight();
			redIndicator.setVisibility(VISIBLE);	
			
			textViewMain.setTextColor(Color.WHITE);
			if(textViewSub.getVisibility() == VISIBLE)
			{
				textViewSub.setTextColor(Color.WHITE);
			}
		}
		else
		{
			textViewMain.setTextColor(Color.YELLOW);
			if(textViewSub.getVisibility() == VISIBLE)
			{
				textViewSub.setTextColor(Color.YELLOW);	
			}
		}
		
	}

	public void showYellow() {
		
		if(this.colorable)
		{
			resetHighlight();
			yellowIndicator.setVisibility(VISIBLE);	
		
			textViewMain.setTextColor(Color.BLACK);
			if(textViewSub.getVisibility() == VISIBLE)
			{
				textViewSub.setTextColor(Color.BLACK);
			}
		}
		else
		{
			// Both branches color the text black; only the colorable one also shows the indicator.
			textViewMain.setTextColor(Color.BLACK);
			if(textViewSub.getVisibility() == VISIBLE)
			{
				textViewSub.setTextColor(Color.BLACK);
			}
		}
		
	}
	
	/**
	 * Synchronized, like setCounter, so threads reading and writing the counter see each other's
	 * value.
	 */
	public synchronized Integer getCounter() {
		return counter;
	}
	
	public Integer getOriginalTextColor()
	{
		return originalTextColor;
	}
	
	public Integer getOriginalTextColorSub()
	{
		return originalTextColorSub;
	}
	
	public AutoResizeTextView getTextViewMain() {
		return textViewMain;
	}
	
	public AutoResizeTextView getTextViewSub() {
		return textViewSub;
	}
	
	public ImageView getUpDownArrow() {
		return upDownArrow;
	}
	
	public HighlightState getfFlag() {
		return highlightFlag;
	}
	
	public synchronized void setCounter(Integer counter) {
		this.counter = counter;
	}
	
	public void setHeight(Integer height) {
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.height = height;
		this.setLayoutParams(params);
	}
	
	public void setOriginalTextColor(Integer originalTextColor) {
		this.originalTextColor = originalTextColor;
	}
	
	public void setOriginalTextColorSub(Integer originalTextColorSub) {
		this.originalTextColorSub = originalTextColorSub;
	}
	
	public void setWeight(float weight) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.getLayoutParams();
		params.weight = weight;
		this.setLayoutParams(params);
	}
	
	public void setWidth(Integer width) {
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.width = width;
		this.setLayoutParams(params);
	}
	
	public void setSizeAndWeight(Integer width, Integer height, float weight) {
		// Casts to LinearLayout params, so the cell must already sit in a LinearLayout with params
		// set.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.getLayoutParams();
		params.width = width;
		params.height = height;
		params.weight = weight;
		this.setLayoutParams(params);
	}
	
	public void setfFlag(HighlightState highlightFlag) {
		this.highlightFlag = highlightFlag;
	}
	
}

/*
 * Shows one index entry: the symbol on top, the last value and change below, and an arrow whose
 * image, visibility and change-text color follow the sign of the change. The constructor inflates
 * view_slindice into itself, looks up the three auto-resizing text views and the arrow, and fills
 * them through setIndice, which can be called again to refresh them. The size setters edit the
 * view's current layout params, and the original text colors are only stored for callers.
 */
package app.ui.table;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gartador.stocktrader.ui.entity.Indice;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;

import app.core.Utility;

import app.core.WatchListItem;

import sg.com.utrade.androidapp.R;

public class IndiceView extends RelativeLayout{
	

	
	private Integer originalTextColor;
	private Integer originalTextColorSub;
	private AutoResizeTextView textViewUp;
	private AutoResizeTextView textViewDownLeft;
	private AutoResizeTextView textViewDownRight;
	private ImageView imageArrow;

	public IndiceView(Indice Indice) 
	{
		// Uses the app context from WatchListItem, so it must be set before any IndiceView is
		// built.
		super(WatchListItem.getInstance().getAppContext());
		inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_slindice, this);

		textViewUp = (AutoResizeTextView)findViewById(R.id.textview_up);
		textViewUp.setMaxTextSize(2.1311657E9f);
		textViewUp.setAdjustSizeToFitWidth(true);
		// Each child's layout params are kept as its tag so callers can read them back through
		// getTag.
		textViewUp.setTag(textViewUp.getLayoutParams());
		
		textViewDownLeft = (AutoResizeTextView)findViewById(R.id.textview_down_left);
		textViewDownLeft.setMaxTextSize(2.1311657E9f);
		textViewDownLeft.setAdjustSizeToFitWidth(true);
		textViewDownLeft.setTag(textViewDownLeft.getLayoutParams());
		
		textViewDownRight = (AutoResizeTextView)findViewById(R.id.textview_down_right);
		textViewDownRight.setMaxTextSize(2.1311657E9f);
		textViewDownRight.setAdjustSizeToFitWidth(true);
		textViewDownRight.setTag(textViewDownRight.getLayoutParams());

		imageArrow = (ImageView)findViewById(R.id.image_arrow);
		imageArrow.setTag(imageArrow.getLayoutParams());

		this.setIndice(Indice);
		
		
	}
	
	public ImageView getImageArrow() {
		return imageArrow;
	}
	
	public Integer getOriginalTextColor()
	{
		return originalTextColor;
	}
	
	public Integer getOriginalTextColorSub()
	{
		return originalTextColorSub;
	}
	
	public AutoResizeTextView getTextViewDownLeft()
	{
		return textViewDownLeft;
	}
	
	public AutoResizeTextView getTextViewDownRight()
	{
		return textViewDownRight;
	}
	
	public AutoResizeTextView getTextViewUp() {
		return textViewUp;
	}
	
	/**
	 * Needs layout params to be present already, as once the view is in a parent, since they are
	 * changed in place.
	 */
	public void setHeight(Integer height) {
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.height = height;
		this.setLayoutParams(params);
	}
	
	public void setIndice(Indice volumn) {
		try
		{
			textViewUp.setText(volumn.getIndexSymbol());
			textViewDownLeft.setText(volumn.getLastValue());
			textViewDownRight.setText(volumn.getChange());
			// A "--" change hides the arrow and leaves the change text color as it was.
			if(volumn.getChange().equalsIgnoreCase("--") || volumn.getChange() == null )
			{
				imageArrow.setVisibility(INVISIBLE);
			}
			else if(Utility.getInstance().parseAbbreviatedNumber(volumn.getChange()) > 0){
				imageArrow.setImageResource(R.drawable.arrow_green_up);
				imageArrow.setVisibility(VISIBLE);
				textViewDownRight.setTextColor(getResources().getColor(R.color.arrowGreen));
			}
			else if(Utility.getInstance().parseAbbreviatedNumber(volumn.getChange()) < 0){
				imageArrow.setImageResource(R.drawable.arrow_red_down);
				imageArrow.setVisibility(VISIBLE);
				textViewDownRight.setTextColor(getResources().getColor(R.color.arrowRed));
			}
			else
			{
				imageArrow.setVisibility(INVISIBLE);
			}
		}
		catch(Exception e)
		{
			// A failure while filling, such as a change that can't be parsed, is printed and hides
			// the arrow; texts set before the failure stay.
			e.printStackTrace();
			imageArrow.setVisibility(INVISIBLE);
		}
	}
	
	public void setOriginalTextColor(Integer originalTextColor) 
	{
		this.originalTextColor = originalTextColor;
	}
	
	public void setOriginalTextColorSub(Integer originalTextColorSub) 
	{
		this.originalTextColorSub = originalTextColorSub;
	}
	
	public void setWeight(float weight) {
		// Casts to LinearLayout params, so the view must sit in a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.getLayoutParams();
		params.weight = weight;
		this.setLayoutParams(params);
	}
	
	public void setWidth(Integer width) {
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.width = width;
		this.setLayoutParams(params);
	}

	
}

/*
 * Builds one header cell for a table. It inflates the header item layout, keeps its title, divider
 * and icon views in public fields, makes the title shrink its text to fit the width and paints a
 * dark grey background.
 */
package app.ui.table;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.core.WatchListItem;

import com.gartador.stocktrader.ui.utils.AutoResizeTextView;

import sg.com.utrade.androidapp.R;

public class HeaderItemView extends RelativeLayout{

	public ImageView dividerView;
	public AutoResizeTextView titleText;
	public ImageView drawableView;
	
	public HeaderItemView() {
		super(WatchListItem.getInstance().getAppContext());
		inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_abstract_table_header_item, this);
		titleText = (AutoResizeTextView) findViewById(R.id.abstract_table_header_text);
		dividerView = (ImageView) findViewById(R.id.abstract_table_header_divider);
		drawableView = (ImageView) findViewById(R.id.abstract_table_header_drawable);
		titleText.setAdjustSizeToFitWidth(true);
		setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.colorDGrey));
	}

	public HeaderItemView(int width) {
		this();
		// The width comes from the caller; the height always comes from the table_headerHeight
		// dimension in pixels.
		this.setLayoutParams(new ViewGroup.LayoutParams(width, getResources().getDimensionPixelSize(R.dimen.table_headerHeight)));
	}
}

/*
 * Renders read-only label and value rows describing one Entity. Each map in dataList names the
 * label, the entity field to show, an optional reference field and a format code. getView inflates
 * or recycles a row and keeps its two text views in a ViewHolder tag. setupItem then translates
 * the label, reads the field, and formats or colours the value according to the code. Values are
 * filled only when currentEntity is non-null.
 */
package app.ui.table;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Utility;

import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;

import java.util.List;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class DetailListAdapter extends ArrayAdapter<Map<String, Object>> {

    /**
     * Each map must hold detail_name, obj_property and logic_code; ref is read only for code 3.
     * logic_code must be a boxed Integer, since setupItem casts it to int.
     */
    public List<Map<String, Object>> dataList;
    public Entity currentEntity;

    public DetailListAdapter(Context context, List<Map<String, Object>> dataList, int rowLayoutID, Entity currentEntity) {
        // The same list goes to ArrayAdapter, so the row count follows dataList.
        super(context, rowLayoutID, dataList);

        this.dataList = dataList;
        this.currentEntity = currentEntity;
    }

    public class ViewHolder {
        public AutoResizeTextView labelView;
        public AutoResizeTextView valueView;
    }

    /**
     * Rows are display-only: together with isEnabled, every position reports disabled, so the list
     * gives no selection or tap feedback.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Always inflates view_detail_item, whatever rowLayoutID the constructor received; a
        // recycled view keeps its ViewHolder in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_detail_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.labelView = (AutoResizeTextView) convertView.findViewById(R.id.detail_item_lefttext);
            viewHolder.labelView.setSingleLine(false);
            viewHolder.labelView.setMaxLines(2);
            viewHolder.valueView = (AutoResizeTextView) convertView.findViewById(R.id.detail_item_righttext);
            viewHolder.valueView.setAdjustSizeToFitWidth(true);

            convertView.setTag(viewHolder);
        }

        // With no entity, the row is returned as inflated or recycled, without binding.
        if (currentEntity != null) {
            setupItem(convertView, position);
        }

        return convertView;
    }

    protected void setupItem(View layoutView, int position) {
        ViewHolder viewHolder = (ViewHolder) layoutView.getTag();
        // Text appearance is reapplied on every bind, before any per-format colour below, so
        // format colouring is set after the style.
        viewHolder.labelView.setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeInfoLabel);
        viewHolder.valueView.setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeInfoValue);

        String label = (String) dataList.get(position).get("detail_name");
        String fieldName = (String) dataList.get(position).get("obj_property");
        String reference = (String) dataList.get(position).get("ref");
        int format = (int) dataList.get(position).get("logic_code");

        viewHolder.labelView.setText(LanguageManager.getInstance().translate(label));

        String actualValue = (String) currentEntity.getValue(fieldName);

        // Codes not handled below, such as 0 or 2, show the raw field value.
        switch (format) {
            case 1: {
                // Format Number
                actualValue = Utility.getInstance().formatNumber(actualValue, Utility.NumberStyle.NoStyle);
                break;
            }

            case 3:
            case 4: {
                // getColorPrice
                Double actualInt = Utility.getInstance().parseAbbreviatedNumber((String) currentEntity.getValue(fieldName));

                Double actualInt2;
                if (format == 3) {
                    actualInt2 = Utility.getInstance().parseAbbreviatedNumber((String) currentEntity.getValue(reference)).doubleValue();
                } else {
                    actualInt2 = 0.0;
                }

                if (actualInt > actualInt2) {
                    viewHolder.valueView.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorUp));
                } else if (actualInt < actualInt2) {
                    viewHolder.valueView.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorDown));
                } else {
                    viewHolder.valueView.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorUnchanged));
                }

                actualValue = Utility.getInstance().formatNumber(actualValue, Utility.NumberStyle.PriceStyle);
                break;
            }
            case 5: {
                actualValue = Utility.getInstance().formatNumber(actualValue, Utility.NumberStyle.QuantityStyle);
                break;
            }
            case 6: {
                // Change Text
                if (fieldName.equals("validity") && ((String) currentEntity.getValue("validityDate")).length() != 0 && !((String) currentEntity.getValue("validityDate")).equals("--")) {
                    actualValue = (String) currentEntity.getValue(fieldName) + " (" + (String) currentEntity.getValue("validityDate") + ")";
                } else if (fieldName.equals("actionType")) {
                    // Colour and wording are decided separately. B, Buy and Bought (any case) show
                    // up-coloured buy text. Anything else is down-coloured, and becomes short sell
                    // when the text says Short Sell or shortSell is "Y".
                    if (actualValue.equalsIgnoreCase("B") || actualValue.equalsIgnoreCase("Buy") || actualValue.equalsIgnoreCase("Bought")) {
                        viewHolder.valueView.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorUp));
                    } else {
                        viewHolder.valueView.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorDown));
                    }

                    if (actualValue.equalsIgnoreCase("B") || actualValue.equalsIgnoreCase("Buy") || actualValue.equalsIgnoreCase("Bought")) {
                        actualValue = getContext().getResources().getString(R.string.order_detail_action_buy);
                    } else if (actualValue.equalsIgnoreCase("Short Sell") || ((String) currentEntity.getValue("shortSell")).equalsIgnoreCase("Y")) {
                        actualValue = getContext().getResources().getString(R.string.order_detail_action_short_sell);
                    } else {
                        actualValue = getContext().getResources().getString(R.string.order_detail_action_sell);
                    }
                } else if (fieldName.equals("triggerType")) {
                    // Trigger codes "10" and "12" have their own labels; every other value, empty
                    // included, reads "By Stop Price".
                    if (actualValue.equalsIgnoreCase("10")) {
                        actualValue = "By Session";
                    } else if (actualValue.equalsIgnoreCase("12")) {
                        actualValue = "By Price";
                    } else {
                        actualValue = "By Stop Price";
                    }
                } else if (fieldName.equals("triggerCond")) {
                    // The condition text depends on the trigger type, conditional flag and fid1,
                    // so it is resolved by OrderLookup rather than here.
                    actualValue = OrderLookup.getInstance().getConditionDescription((String) currentEntity.getValue("triggerType"), actualValue, (String) currentEntity.getValue("isConditionalOrder"),
                            (String) currentEntity.getValue("fid1"));
                }

                break;
            }

            case 7: {
                // Format Indicator
                if (fieldName.equals("value")) {
                    // The field named value uses Formatter0w03Style; other indicators use
                    // PriceStyle.
                    actualValue = Utility.getInstance().formatNumber(actualValue, Utility.NumberStyle.Formatter0w03Style);
                } else {
                    actualValue = Utility.getInstance().formatNumber(actualValue, Utility.NumberStyle.PriceStyle);
                }

                break;
            }

            case 8: {
                // Format 2dp
                actualValue = Utility.getInstance().formatNumber(actualValue, Utility.NumberStyle.Amount0w2Style);
                break;
            }
        }

        viewHolder.valueView.setText(actualValue);

    }

}

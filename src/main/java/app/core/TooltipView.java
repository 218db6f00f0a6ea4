/*
 * Shows popup tooltips for tagged text and image views. The text is looked up by the view's tag in
 * a JSON resource named by category. setupView walks a layout, marks tagged text views with a
 * superscript suffix, and attaches a touch listener to tagged text and image views. showTooltip
 * builds the text, turns each <...> run into bold, and shows it in a popup under the view,
 * replacing any previous popup. For the ditooltiplist category the text comes from key/description
 * pairs, filtered by the key lists given for tags 2 and 3.
 */
package app.core;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartador.stocktrader.ui.utils.TypefaceTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

@SuppressWarnings("deprecation")
public class TooltipView extends RelativeLayout {

    private PopupWindow popup;

    /**
     * One text view is reused for every popup, so each call overwrites the previous text.
     */
    private TypefaceTextView textView = new TypefaceTextView(getContext());
    private String suffix;
    private JSONArray tooltipItems;

    private JSONArray descriptions;
    private String category;

    private List<String> tagTwoKeys;
    private List<String> tagThreeKeys;

    public TooltipView(String category, String suffix,List<String> tagTwoKeys,List<String> tagThreeKeys,List<String> tagFourKeys) {

        this(category,suffix);
        this.tagTwoKeys = tagTwoKeys;
        this.tagThreeKeys = tagThreeKeys;

    }

    public TooltipView(String category, String suffix) {
        super(WatchListItem.getInstance().getAppContext());
        textView.setBackgroundResource(R.drawable.popup_solid);
        textView.setMaxLines(7);
        textView.setVerticalScrollBarEnabled(true);
        textView.setPadding(10, 10, 10, 10);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setTextAppearance(getContext(), R.style.ThemeTypeToolTipDescription);
        this.suffix = suffix;
        tooltipItems = Utility.getInstance().readJsonArrayResource(category);
        this.category = category;
    }

    public void showTooltip(View view) {

        try {
            if(category != null && category.equalsIgnoreCase("ditooltiplist")){

                for (int index = 0; index < tooltipItems.length(); index++) {
                    JSONObject item = tooltipItems.getJSONObject(index);
                    if (item.getString("id").equalsIgnoreCase(view.getTag().toString())) {
                        // If no item matches the tag, descriptions keeps the array from the
                        // previous call, or null on the first call.
                        descriptions = item.getJSONArray("name");
                        break;
                    }
                }

                List<String> strings = new ArrayList<>();
                List<String> keys =null;
                // Only tags 2 and 3 select a key list; other tags leave keys null.
                switch (view.getTag().toString()){

                    case "2":
                        keys = tagTwoKeys;
                        break;
                    case "3":
                        keys = tagThreeKeys;
                        break;
                }
                // Tags 1 and 4 show every pair as "<key:>description", so the key becomes bold
                // later. For example, key "Open" and description "First trade" display as a bold
                // "Open:" followed by "First trade".
                if(view.getTag().toString().equals("4") || view.getTag().toString().equals("1")) {
                    for (int i = 0; i < descriptions.length(); i++) {
                        strings.add(String.format("%s%s%s%s", "<", LanguageManager.getInstance().translate(descriptions.getJSONObject(i).get("key").toString()), ":>", LanguageManager.getInstance().translate(descriptions.getJSONObject(i).get("description").toString())));
                    }
                }else{

                    // For tags 2 and 3, a description is kept when its translated key equals a
                    // listed key, ignoring case, and kept pairs appear in resource order.
                    for (int i = 0; i < descriptions.length(); i++) {
                        for(int j =0;j<keys.size();j++) {
                            if (LanguageManager.getInstance().translate(descriptions.getJSONObject(i).get("key").toString()).equalsIgnoreCase(keys.get(j))) {
                                strings.add(LanguageManager.getInstance().translate((String) descriptions.getJSONObject(i).get("description")));
                            }
                        }
                    }
                }

                String description = StringUtils.join(strings, "\n");

                textView.setText(description);

            }else{
                for (int index = 0; index < tooltipItems.length(); index++) {
                    JSONObject item = tooltipItems.getJSONObject(index);
                    if (item.getString("id").equalsIgnoreCase(view.getTag().toString())) {
                        // Literal backslash-n sequences in the translated text become real line
                        // separators.
                        textView.setText(LanguageManager.getInstance().translate(item.getString("name")).replaceAll("\\\\n", System.getProperty("line.separator")));
                        break;
                    }
                }
            }

        } catch (JSONException e) {
        }

        // Text between < and > is shown bold and the brackets are removed
        Pattern spanPattern = Pattern.compile("<(.*?)>");
        // On a JSON error the text reaching this point is whatever the view already held.
        String content = textView.getText().toString();
        Matcher matcher = spanPattern.matcher(content);

        SpannableStringBuilder builder = new SpannableStringBuilder(content);

        if(spanPattern == null)
            ;
        else{

            int patternCount = 0;

            // Each earlier match removed two characters, so positions shift back by twice the
            // count. For "<A:>x<B:>y", the first match 0–4 bolds 1–3 and deletes '<' at 0 and '>'
            // at 2, giving "A:x<B:>y". The second match, 5–9, becomes 3–7, bolds 4–6 and deletes 3
            // and 5, leaving "A:xB:y".
            while(matcher.find() == true){
                int first = matcher.start() - patternCount * 2;
                int last = matcher.end() - patternCount * 2;
                StyleSpan sb = new StyleSpan(Typeface.BOLD);

                builder.setSpan(sb, first + 1, last - 1, 0);
                builder.delete(first, first + 1);
                builder.delete(last - 2, last - 1);
                patternCount += 1;
            }
        }

        textView.setText(builder, TextView.BufferType.NORMAL);
        textView.scrollTo(0, 0);

        if (popup != null) {
            popup.dismiss();
        }

        // Width is fixed at 300 dp and measured unconstrained; the height is then capped at 360
        // pixels, and the view scrolls beyond that.
        textView.setWidth((int) (300 * getResources().getDisplayMetrics().density));
        textView.measure(0, 0);
        int width = textView.getMeasuredWidth();
        int height = textView.getMeasuredHeight();
        height = height > 360 ? 360 : height;

        popup = new PopupWindow(textView, width, height);
        // A focusable, outside-touchable popup with a background closes when the user touches
        // outside it.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popover_item));
        popup.showAsDropDown(view);

    }

    /**
     * Recurses into child groups that have children. Every other tagged child must carry a tag
     * that parses as an integer, and tag 0 is skipped.
     */
    public void setupView(View view) {

        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            View v = ((ViewGroup) view).getChildAt(index);
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
                setupView(v);
            }
            else if (v.getTag() !=null && Integer.parseInt(v.getTag().toString()) != 0 && v instanceof TextView) {
                TextView tv = (TextView) v;
                String text = tv.getText().toString();

                // The suffix check stops repeated setupView calls from appending it twice. For
                // example, "Volume" with suffix "?" becomes "Volume ?", and " ?" is raised and
                // colored green.
                if(tv.getText().toString().endsWith(suffix) == false) {
                    tv.setText(text + " " + suffix);
                    Spannable s = new SpannableString(tv.getText().toString());
                    s.setSpan(new SuperscriptSpan(), text.length(), tv.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s.setSpan(new ForegroundColorSpan(Color.GREEN), text.length(), tv.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    tv.setText(s, TextView.BufferType.SPANNABLE);
                }

                tv.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        showTooltip(v);
                        // Returning false lets the touch reach the view's normal handling. The
                        // popup is rebuilt for every touch event the view receives.
                        return false;
                    }
                });

            }
            else if (v.getTag() != null && Integer.parseInt(v.getTag().toString()) != 0 && v instanceof ImageView) {
                ImageView iv = (ImageView) v;
                iv.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        showTooltip(v);
                        return false;
                    }
                });
            }
        }
    }

}

/*
 * Pager adapter that shows one image page per banner, loading each image with Picasso from
 * Trading.baseUrl2 plus the banner's phone image path. Tapping an image opens the banner's URL
 * with an ACTION_VIEW intent. Each page's View is also its key object, which is why
 * isViewFromObject compares the two and destroyItem removes the object as a View. No pager state
 * is saved or restored.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.gartador.stocktrader.ui.entity.Banner;
import com.squareup.picasso.Picasso;

import app.core.Trading;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class BannerAdapter extends PagerAdapter {

  private ArrayList<Banner> bannerList;
  private LayoutInflater inflater;
  private Context context;

  BannerAdapter(Context context, ArrayList<Banner> bannerList) {
    this.context = context;
    this.bannerList = bannerList;
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
    // The object is the View returned by instantiateItem, so it can be removed directly.
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return bannerList.size();
  }

  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup container, final int position) {
    View imageLayout = inflater.inflate(R.layout.view_banner_layout, container, false);
    ImageView imageView = (ImageView) imageLayout
        .findViewById(androidx.transition.R.id.image);
    // The image URL is the base URL followed by the banner's phone image path with no separator
    // added, so the path must supply any needed slash.
    Picasso.with(context).load(Trading.baseUrl2+bannerList.get(position).getImg_phone())
        .into(imageView);

    // The page is inserted at child index 0; the pager places pages by the key object, not by
    // child order.
    container.addView(imageLayout, 0);
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // position is captured when the page is built, so the tap opens that banner's URL.
        intent.setData(Uri.parse(bannerList.get(position).getUrl()));
        context.startActivity(intent);
      }
    });
    return imageLayout;
  }

  @Override
  public boolean isViewFromObject(View view, @NonNull Object object) {
    // Pages are matched by equality because the key object returned for each page is the page View
    // itself.
    return view.equals(object);
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
  }

  @Override
  public Parcelable saveState() {
    // Returning null means the pager keeps no saved state for this adapter.
    return null;
  }
}

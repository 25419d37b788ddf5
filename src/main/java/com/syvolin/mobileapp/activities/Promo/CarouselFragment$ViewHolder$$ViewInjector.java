/*
 * Binds the carousel item's ImageView into a CarouselFragment.ViewHolder: inject looks the view up
 * by its id and casts it into the holder's field, and reset clears that field again.
 */
package com.syvolin.mobileapp.activities.Promo;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.syvolin.mobileapp.R;

public class CarouselFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CarouselFragment.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.carousel_child_container, "field 'imageView'");
    target.imageView = (ImageView) view;
  }

  public static void reset(CarouselFragment.ViewHolder target) {
    target.imageView = null;
  }
}

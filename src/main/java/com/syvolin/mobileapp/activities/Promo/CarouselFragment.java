/*
 * Shows a full-screen promo carousel for one product. onViewCreated reads the product type and the
 * image list from the fragment arguments, styles the header text, footer and store button for that
 * product, then connects a CarouselView to CarouselPageAdapter with a cover-flow transformer. The
 * adapter builds its items through CarouselImageFragment's static helpers, and each ViewHolder
 * gets its ImageView through ButterKnife by the id those helpers assign. The close and store
 * buttons both finish the hosting activity.
 */
package com.syvolin.mobileapp.activities.Promo;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.syvolin.mobileapp.Global;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.utils.Utils;
import com.gtomato.android.ui.transformer.CoverFlowViewTransformer;
import com.gtomato.android.ui.widget.CarouselView;

import java.util.List;

public class CarouselFragment extends Fragment {

    /**
     * Argument keys the caller must fill: an int intro type under INTRO_TYPE and an Integer
     * ArrayList of drawable ids under IMAGE_LIST_ID.
     */
    public static String INTRO_TYPE = "INTRO_TYPE";
    public static String IMAGE_LIST_ID = "IMAGE_LIST_ID";
    /**
     * These view references are set by findViewById in onViewCreated and stay null until then.
     */
    LinearLayout viewParent;
    TextView textCarousel;
    CarouselView carousel;
    LinearLayout viewCarouselFooter;
    Button buttonClose;
    ImageButton buttonStore;
    private int IntroType;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This method only inflates the layout; lookups and styling wait for onViewCreated, when
        // getView() returns it.
        return inflater.inflate(R.layout.fragment_carousel, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments bundle must be set before the fragment is shown. The intro type picks a
        // branch in the switch below; a value matching no case leaves the layout's own defaults
        // untouched.
        IntroType = arguments.getInt(INTRO_TYPE);

        viewParent = getView().findViewById(R.id.view_carousel_parent);
        textCarousel = getView().findViewById(R.id.text_carousel);
        carousel = getView().findViewById(R.id.carousel);
        viewCarouselFooter = getView().findViewById(R.id.view_carousel_footer);
        buttonClose = getView().findViewById(R.id.button_carousel_close);
        buttonStore = getView().findViewById(R.id.button_carousel_store);

        switch (IntroType)
        {
            // The MiRhino, SecureGuard, Atlas and National branches differ only in their text:
            // each sets a white background, black text, weights of 2 for both text and footer, a
            // 35 dp footer top padding, and hides the store button.
            case Global.Promo_MiRhino: //MiRHINO
                viewParent.setBackgroundColor(Color.WHITE);
                LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams)textCarousel.getLayoutParams();
                textLayoutParams.weight = 2;
                textCarousel.setLayoutParams(textLayoutParams);
                textCarousel.setText(R.string.promo_mirhino);
                textCarousel.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams footerLayoutParams = (LinearLayout.LayoutParams) viewCarouselFooter.getLayoutParams();
                footerLayoutParams.weight = 2;
                viewCarouselFooter.setLayoutParams(footerLayoutParams);
                // applyDimension turns 35 dp into pixels using the screen density. For example,
                // density 2.0 gives 70 px, and density 1.5 gives 52.5, which the int cast
                // truncates to 52.
                viewCarouselFooter.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getContext().getResources().getDisplayMetrics()), 0, 0);
                buttonStore.setVisibility(View.GONE);
                break;
            // MiFalcon reverses the colours and gives the footer three times the text's weight
            // with no padding. It is the only branch here that makes the store button visible.
            case Global.Promo_MiFalcon: //MiFALCON
                viewParent.setBackgroundColor(Color.BLACK);
                textLayoutParams = (LinearLayout.LayoutParams)textCarousel.getLayoutParams();
                textLayoutParams.weight = 1;
                textCarousel.setLayoutParams(textLayoutParams);
                textCarousel.setText(R.string.promo_mifalcon);
                textCarousel.setTextColor(Color.WHITE);
                footerLayoutParams = (LinearLayout.LayoutParams) viewCarouselFooter.getLayoutParams();
                footerLayoutParams.weight = 3;
                viewCarouselFooter.setLayoutParams(footerLayoutParams);
                viewCarouselFooter.setPadding(0, 0, 0, 0);
                buttonStore.setVisibility(View.VISIBLE);
                break;
            case Global.Promo_SecureGuard: //SecureGuard
                viewParent.setBackgroundColor(Color.WHITE);
                textLayoutParams = (LinearLayout.LayoutParams)textCarousel.getLayoutParams();
                textLayoutParams.weight = 2;
                textCarousel.setLayoutParams(textLayoutParams);
                textCarousel.setText(R.string.promo_secureguard);
                textCarousel.setTextColor(Color.BLACK);
                footerLayoutParams = (LinearLayout.LayoutParams) viewCarouselFooter.getLayoutParams();
                footerLayoutParams.weight = 2;
                viewCarouselFooter.setLayoutParams(footerLayoutParams);
                viewCarouselFooter.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getContext().getResources().getDisplayMetrics()), 0, 0);
                buttonStore.setVisibility(View.GONE);
                break;
            case Global.Promo_Atlas: //ATLAS
                viewParent.setBackgroundColor(Color.WHITE);
                textLayoutParams = (LinearLayout.LayoutParams)textCarousel.getLayoutParams();
                textLayoutParams.weight = 2;
                textCarousel.setLayoutParams(textLayoutParams);
                textCarousel.setText(R.string.promo_atlas);
                textCarousel.setTextColor(Color.BLACK);
                footerLayoutParams = (LinearLayout.LayoutParams) viewCarouselFooter.getLayoutParams();
                footerLayoutParams.weight = 2;
                viewCarouselFooter.setLayoutParams(footerLayoutParams);
                viewCarouselFooter.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getContext().getResources().getDisplayMetrics()), 0, 0);
                buttonStore.setVisibility(View.GONE);
                break;
            case Global.Promo_National: //National
                viewParent.setBackgroundColor(Color.WHITE);
                textLayoutParams = (LinearLayout.LayoutParams)textCarousel.getLayoutParams();
                textLayoutParams.weight = 2;
                textCarousel.setLayoutParams(textLayoutParams);
                textCarousel.setText(R.string.promo_national);
                textCarousel.setTextColor(Color.BLACK);
                footerLayoutParams = (LinearLayout.LayoutParams) viewCarouselFooter.getLayoutParams();
                footerLayoutParams.weight = 2;
                viewCarouselFooter.setLayoutParams(footerLayoutParams);
                viewCarouselFooter.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getContext().getResources().getDisplayMetrics()), 0, 0);
                buttonStore.setVisibility(View.GONE);
                break;
        }

        // Setting the carousel's existing params again and requesting layout on the root makes the
        // views be measured again after the weight and padding changes.
        carousel.setLayoutParams(carousel.getLayoutParams());
        getView().requestLayout();
        List<Integer> imageIds = arguments.getIntegerArrayList(IMAGE_LIST_ID);

        // A missing or empty list returns here. The carousel then gets no adapter, and the close
        // and store buttons get no click listeners, since those are set further down.
        if (imageIds == null || imageIds.size() == 0) {
            return;
        }

        // Setup Carousel
        carousel.setAdapter(new CarouselPageAdapter(imageIds));
        carousel.getLayoutManager().setDrawOrder(CarouselView.DrawOrder.FirstFront);
        carousel.setGravity(Gravity.CENTER);

        // Setup item selection
        carousel.setScrollingAlignToViews(true);
        carousel.setExtraVisibleChilds(2);
        carousel.setOnItemSelectedListener(new CarouselView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CarouselView carousel, int itemPosition, int animateDirection, RecyclerView.Adapter adapter) {
                // The selected position is only logged, and deselection does nothing.
                Log.d("CAROUSEL", itemPosition + " Selected");
            }

            @Override
            public void onItemDeselected(CarouselView carousel, int itemPosition, int animateDirection, RecyclerView.Adapter adapter) {

            }
        });


        // Setup cover flow transformer
        CoverFlowViewTransformer transformer = new CoverFlowViewTransformer();
        transformer.setOffsetXPercent(0.62f);
        transformer.setScaleYFactor(-0.24f);
        transformer.setYProjection(70);
        carousel.setTransformer(transformer);

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        buttonStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store button opens the store through Utils and then ends the promo. Only the
                // MiFalcon branch shows this button.
                Utils.OpenMiFalconStore(getActivity());
                getActivity().finish();
            }
        });

    }

    /**
     * Holds the single ImageView of one carousel item. The item view returned by
     * CarouselImageFragment.createView carries the id carousel_child_container itself, so the
     * injection in the constructor finds that same ImageView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.carousel_child_container)
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    /**
     * Adapts the list of drawable resource ids to carousel items, one item per entry.
     */
    public static class CarouselPageAdapter extends RecyclerView.Adapter<ViewHolder> {

        List<Integer> images;

        public CarouselPageAdapter(List<Integer> images) {
            this.images = images;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each new holder starts out loading the first image, so the list must be non-empty.
            // The early return in onViewCreated makes sure of this before the adapter is set.
            // onBindViewHolder then loads the image for the holder's real position.
            View childView = CarouselImageFragment.createView(parent.getContext(), images.get(0));
            return new ViewHolder(childView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Recycled holders are loaded again here, so a view never keeps showing the image of
            // its earlier position.
            CarouselImageFragment.initializeImageView(holder.imageView, images.get(position));
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}

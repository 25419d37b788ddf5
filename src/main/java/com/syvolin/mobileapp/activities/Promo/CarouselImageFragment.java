/*
 * Builds the ImageView for one carousel image, either as a standalone fragment whose drawable id
 * comes from its arguments, or through static helpers the carousel adapter calls directly.
 * createView makes a wrap-content ImageView tagged with carousel_child_container and passes it to
 * initializeImageView, which loads the drawable with Picasso.
 */
package com.syvolin.mobileapp.activities.Promo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvolin.mobileapp.R;
import com.squareup.picasso.Picasso;

public class CarouselImageFragment extends Fragment {

    public static final String CAROUSEL_IMAGE_ID = "CAROUSEL_IMAGE_ID";

    private int imageId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The id is read in onCreate, which runs before onCreateView uses it. Arguments must
        // therefore be set before the fragment is created.
        imageId = arguments.getInt(CAROUSEL_IMAGE_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(getActivity(), imageId);
    }

    public static View createView(Context context, int imageId) {
        ImageView imageView = new ImageView(context);
        // CarouselFragment.ViewHolder injects its ImageView by this id, so this id must match the
        // one it uses.
        imageView.setId(R.id.carousel_child_container);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(params);
        initializeImageView(imageView, imageId);
        return imageView;
    }

    public static void initializeImageView(ImageView imageView, int imageId) {
        // Calling this again on a reused ImageView replaces its image, which is how binding works
        // for recycled items.
        Picasso.with(imageView.getContext())
                .load(imageId)
                .into(imageView);
    }
}

/*
 * Hosts the promo carousel. It reads which product promo to show from the launching intent, builds
 * that product's ordered list of drawable ids, and passes both to a new CarouselFragment through
 * its argument bundle. The fragment is added only on a fresh start.
 */
package com.syvolin.mobileapp.activities.Promo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvolin.mobileapp.Global;
import com.syvolin.mobileapp.R;
import com.gtomato.android.ui.widget.CarouselView;

import java.util.ArrayList;

public class MiFalconCarouselActivity extends AppCompatActivity {

    private int introType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_falcon_carousel);

        // The type is an int extra named PROMO_INTRO_TYPE, and the MiRhino promo is used when the
        // intent has none.
        introType = getIntent().getIntExtra("PROMO_INTRO_TYPE", Global.Promo_MiRhino);

        // After recreation the fragment manager restores the existing fragment together with its
        // arguments. Adding another one here would stack a second carousel on top of it.
        if (savedInstanceState == null) {
            Fragment carousel = new CarouselFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(CarouselFragment.INTRO_TYPE, introType);

            ArrayList<Integer> images = new ArrayList<>();
            // Images are listed in display order. SecureGuard has six and every other listed type
            // has five. A type matching no case leaves the list empty, and CarouselFragment then
            // returns before setting up the carousel.
            switch (introType)
            {
                case Global.Promo_MiRhino: //MiRHINO
                    images.add(R.drawable.mirhino_1_partitions);
                    images.add(R.drawable.mirhino_2_panels);
                    images.add(R.drawable.mirhino_3_zones);
                    images.add(R.drawable.mirhino_4_controls);
                    images.add(R.drawable.mirhino_5_notifications);
                    break;
                case Global.Promo_MiFalcon: //MiFALCON
                    images.add(R.drawable.mifalcon_1_partitions);
                    images.add(R.drawable.mifalcon_2_panels);
                    images.add(R.drawable.mifalcon_3_zones);
                    images.add(R.drawable.mifalcon_4_controls);
                    images.add(R.drawable.mifalcon_5_notifications);
                    break;
                case Global.Promo_SecureGuard: //SecureGuard
                    images.add(R.drawable.secureguard_1_partition);
                    images.add(R.drawable.secureguard_2_panels);
                    images.add(R.drawable.secureguard_3_zones);
                    images.add(R.drawable.secureguard_4_controls);
                    images.add(R.drawable.secureguard_5_notifications);
                    images.add(R.drawable.secureguard_6_panic);
                    break;
                case Global.Promo_Atlas: //ATLAS
                    images.add(R.drawable.atlas_1_partitions);
                    images.add(R.drawable.atlas_2_panels);
                    images.add(R.drawable.atlas_3_zones);
                    images.add(R.drawable.atlas_4_controls);
                    images.add(R.drawable.atlas_5_notifications);
                    break;
                case Global.Promo_National: //National
                    images.add(R.drawable.national_1_partitions);
                    images.add(R.drawable.national_2_panels);
                    images.add(R.drawable.national_3_zones);
                    images.add(R.drawable.national_4_controls);
                    images.add(R.drawable.national_5_notifications);
                    break;
            }

            // putIntegerArrayList takes an ArrayList, which is why images is declared as ArrayList
            // and not List.
            bundle.putIntegerArrayList(CarouselFragment.IMAGE_LIST_ID, images);

            carousel.setArguments(bundle);
            // The fragment goes into the container view of activity_mi_falcon_carousel.
            getSupportFragmentManager().beginTransaction().
                    add(R.id.container, carousel).commit();
        }

        // This sets CarouselView's static debug flag on every onCreate, including restores.
        CarouselView.setDebug(true);
    }
}

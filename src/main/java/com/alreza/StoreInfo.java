/*
 * Shows an information screen whose picture matches the premium tier named in User.chosePremium,
 * and closes when its close button is pressed.
 */
package com.alreza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

public class StoreInfo extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.store_info);

        ImageView imageInfoGraphic = findViewById(R.id.imageInfoGraphic);

        // Substring checks in this order pick the image, and the first match wins. A value
        // containing both Platinum and Gold shows platinum, and one containing none of the three
        // words shows bronze.
        if(User.chosePremium.contains("Platinum")){
            imageInfoGraphic.setImageDrawable(ContextCompat.getDrawable(StoreInfo.this.getApplicationContext(), R.drawable.premium_platinum));
        } else if(User.chosePremium.contains("Gold")){
            imageInfoGraphic.setImageDrawable(ContextCompat.getDrawable(StoreInfo.this.getApplicationContext(), R.drawable.premium_gold));
        } else if(User.chosePremium.contains("Silver")){
            imageInfoGraphic.setImageDrawable(ContextCompat.getDrawable(StoreInfo.this.getApplicationContext(), R.drawable.premium_silver));
        } else{
            imageInfoGraphic.setImageDrawable(ContextCompat.getDrawable(StoreInfo.this.getApplicationContext(), R.drawable.premium_bronze));
        }

        ImageButton closeButton = findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroyActivity();
            }
        });
    }


    /**
     * Only forwards to the superclass; no result is handled here.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ends the activity, returning to the screen below it.
     */
    private void destroyActivity() {
        this.finish();
    }
}

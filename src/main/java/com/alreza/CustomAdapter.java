/*
 * Renders Play Billing SkuDetails as list rows, each showing the product title and its formatted
 * price. getView reads each item by position straight from the list given to the constructor.
 * Items whose description is exactly "Special Offer" get a red title.
 */
package com.alreza;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<SkuDetails> {
    String title;
    boolean starterPack = false;

    private final Context context;
    private final ArrayList<SkuDetails> objects;
    private long diff;

    public CustomAdapter(Context context, int resource, ArrayList<SkuDetails> objects, long diff) {
        super(context, resource, objects);
        this.context = context;
        this.objects = objects;
        this.diff = diff;
    }

    /**
     * A fresh row is inflated on every call, so no colour or text from a previous item can carry
     * over into this row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.list_item, parent, false);

        // 3. Get title, price & starter pack views from the rowView
        TextView titleView = rowView.findViewById(R.id.firstLine);
        TextView priceView = rowView.findViewById(R.id.secondLine);
        TextView bestOfferView = rowView.findViewById(R.id.starterPack);

        // 4. Set the text for textView, stripping any parenthesised suffix from the title
        title = objects.get(position).getTitle().replaceAll("\\([^)]*\\)", "");
        // Every parenthesised group has been removed from the title, so "Gold Pack (Game)" becomes
        // "Gold Pack ", with the trailing space kept.
        titleView.setText(title);
        priceView.setText(objects.get(position).getPrice());
        // The match is exact and case-sensitive; other rows keep the layout's default title
        // colour.
        if (objects.get(position).getDescription().equals("Special Offer")) {
            titleView.setTextColor(Color.RED);
        }

        // 5. return rowView
        return rowView;
    }

}

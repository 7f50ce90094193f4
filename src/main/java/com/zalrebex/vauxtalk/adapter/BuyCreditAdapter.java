/*
 * Shows one button per billing product in a RecyclerView, labelled with the product's title, and
 * passes taps to the hosting BuyCreditActivity. The framework callbacks onCreateViewHolder and
 * onBindViewHolder hand off to typed helpers: one inflates the item layout, the other sets the
 * label and click listener. The item count is read straight from the list passed to the
 * constructor, which the adapter holds by reference.
 */
package com.zalrebex.vauxtalk.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrebex.vauxtalk.BuyCreditActivity;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.billing.utils.BillingProduct;

import java.util.List;

public class BuyCreditAdapter extends RecyclerView.Adapter {

    private BuyCreditActivity activity;
    private final LayoutInflater inflater;
    private List<BillingProduct> items;

    /**
     * The raw List is stored into a List<BillingProduct> field without a check, so every element
     * must be a BillingProduct or the assignment in bindViewHolder throws ClassCastException.
     */
    public BuyCreditAdapter(BuyCreditActivity activity,final List items) {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(this.activity);
    }


    public class BuyCreditViewHolder extends RecyclerView.ViewHolder {

        public Button button;

        public BuyCreditViewHolder(View itemView) {
            super(itemView);
            button = (Button)itemView.findViewById(R.id.buy_credit_button);
        }
    }

    public BuyCreditViewHolder createBuyCreditViewHolder(ViewGroup parent,int viewType) {
        View  view = LayoutInflater.from(parent.getContext()).inflate(R.layout.buy_credit_adapter_item, parent, false);
        return new BuyCreditViewHolder(view);
    }

    /**
     * A recycled holder still carries the listener from its previous item, so a new listener is
     * set on every bind; this way a tap always reports the product that is currently shown.
     */
    public void bindViewHolder(BuyCreditViewHolder holder,int position) {
        final BillingProduct product = items.get(position);
        holder.button.setText(product.getTitle());
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null activity the tap is simply ignored.
                if (activity != null) {
                    activity.onButtonClick(product);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns BuyCreditViewHolder
        // instances.
        bindViewHolder((BuyCreditViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBuyCreditViewHolder(parent, viewType);
    }
}

/*
 * Lists the flashcards of one deck inside a dashboard widget. It reads the deck's card list
 * directly, so the row count always follows that list. Each row shows the card's question rendered
 * from HTML, plus its position as "x of y". A tap logs the widget, deck and card, then opens a
 * "flashcards" screen titled with the deck. That screen gets the cards from the tapped one to the
 * end, and the dashboard-name extra is carried over from the widget's navigation item.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * The cards of one deck in the deck widget; a tap starts the deck's questions at that card.
 */
public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardHolder> {

    private final Context mContext;
    private final NavigationItemAsset mNavigationItemAsset;
    private final DeckAsset mDeckAsset;
    private final DashboardWidgetAsset mDashboardWidgetAsset;

    public CardsAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset,
                        @NonNull DeckAsset deckAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mDeckAsset = deckAsset;
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(mContext).inflate(R.layout.item_widget_carousel_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        final FlashcardAsset card = mDeckAsset.getCards().get(position);
        // A null question stays null, so the title and content description are cleared instead of
        // keeping a recycled row's text.
        CharSequence question = card.getQuestion() != null ? Html.fromHtml(card.getQuestion(), Html.FROM_HTML_MODE_LEGACY) : null;
        holder.title.setText(question);
        // Positions start at 0, so the third card of a ten-card deck reads as 3 of 10.
        holder.description.setText(mContext.getString(R.string.deck_card_x_of_y, position + 1, getItemCount()));
        holder.itemView.setContentDescription(question);
        holder.itemView.setOnClickListener(v -> {
            Debug.v("widget: %s, deck: %s, card: %d", mDashboardWidgetAsset.getName(), mDeckAsset.getTitle(), card.getId());
            // The deck's questions from this card on.
            ArrayList<FlashcardAsset> cards = new ArrayList<>(mDeckAsset.getCards().subList(position, getItemCount()));
            NavigationItemAsset navigationItem = new NavigationItemAsset();
            navigationItem.setNavigationDestination("flashcards");
            navigationItem.setName(mDeckAsset.getTitle());
            // Moves the dashboard-name extra from the widget's own navigation item onto the new
            // one.
            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItem);
            // The sublist is copied into a new ArrayList so the passed list is no longer a view of
            // the deck's list. For example, tapping position 2 in a five-card deck passes cards 2,
            // 3 and 4.
            FragmentFactory.setFragment((Activity) mContext, navigationItem, cards);
        });
    }

    @Override
    public int getItemCount() {
        return mDeckAsset.getCards().size();
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        CardHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }
    }
}

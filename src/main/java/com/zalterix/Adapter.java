/*
 * Feeds a RecyclerView whose position 0 is always a header, followed by one row per loaded model
 * or by a single loading or empty row. The constructor starts Loader.loadAll with this adapter as
 * listener, and onSuccess or onError clears isLoading and redraws everything. Tapping the empty
 * row retries through load. The header wires its promo image, rating card and buttons to
 * BaseActivity, and hosts a nested ScreenAdapter that lists bundled preview images from the app
 * assets.
 */
package com.zalterix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Adapter extends RecyclerView.Adapter<Adapter.Holder> implements Loader.LoadListener {

    /**
     * View type codes: getItemViewType returns one of them and onCreateViewHolder chooses the
     * layout and holder class from it.
     */
    static int TYPE_ITEM = 1;
    private static int TYPE_HEADER = 2;
    private static int TYPE_EMPTY = 3;
    private static int TYPE_LOADING = 4;
    private final BaseActivity activity;
    private final LayoutInflater mInflater;
    /**
     * Starts true because the constructor already begins a load, so row 1 shows the loading layout
     * until a callback arrives.
     */
    private boolean isLoading = true;
    private final List<Loader.Model> modelList = new ArrayList<>();
    /**
     * Shown in the header until onSuccess replaces it with the loaded count.
     */
    private long downloads = 500;
    /**
     * Highest position animated so far; setAnimation uses it so only rows newly reached while
     * scrolling down get the fall-up animation.
     */
    private int lastPosition = 0;

    Adapter(BaseActivity activity) {
        this.activity = activity;
        this.mInflater = activity.getLayoutInflater();
        internalLoad(activity);
    }

    void load(Context context) {
        // Ignores calls while a load is running; the flag is set and the list redrawn before the
        // request so row 1 switches from empty to loading first.
        if (!isLoading) {
            isLoading = true;
            notifyDataSetChanged();
            internalLoad(context);
        }
    }

    private void internalLoad(Context context) {
        Loader.loadAll(context, this);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;
        // Example: no models while loading gives position 1 TYPE_LOADING; after onError with no
        // models it becomes TYPE_EMPTY; with six models positions 1 to 6 are TYPE_ITEM.
        return getCount() > 0 ? TYPE_ITEM : isLoading ? TYPE_LOADING : TYPE_EMPTY;
    }

    @Override
    public @NonNull
    Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER)
            return new Header(mInflater.inflate(R.layout.item_header, parent, false), activity);
        if (viewType == TYPE_LOADING)
            return new Holder(mInflater.inflate(R.layout.item_loading, parent, false));
        if (viewType == TYPE_EMPTY)
            return new Holder(mInflater.inflate(R.layout.item_empty, parent, false));
        return new Item(mInflater.inflate(R.layout.item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        if (holder.getItemViewType() == TYPE_ITEM && holder instanceof Item) {
            Item item = (Item) holder;
            // Subtracts one because the header takes adapter position 0.
            item.bind(modelList.get(position - 1));
            setAnimation(item.imageView, position);
        } else if (holder.getItemViewType() == TYPE_HEADER && holder instanceof Header) {
            ((Header) holder).bind(getCount(), downloads, activity.shouldShowRating());
        } else if (holder.getItemViewType() == TYPE_EMPTY) {
            // The empty row doubles as a retry button.
            holder.itemView.setOnClickListener(view -> load(view.getContext()));
        }
    }

    private void setAnimation(View viewToAnimate, int position) {
        // Example: moving from row 3 to row 4 animates row 4, scrolling back to row 2 does not;
        // rebinding row 1 resets lastPosition to 1, so rows below animate again after returning to
        // the top.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.item_animation_fall_up);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        } else if (position < 2)
            lastPosition = position;
    }

    // Header plus either the items or a single loading/empty row
    @Override
    public int getItemCount() {
        // Example: zero models gives 2 rows, header plus loading or empty; six models give 7.
        return (getCount() > 0) ? getCount() + 1 : 2;
    }

    private int getCount() {
        return modelList.size();
    }

    @Override
    public void onSuccess(long downloads, List<Loader.Model> modelList) {
        this.downloads = downloads;
        // Replaces the whole list rather than appending, so repeated loads do not duplicate rows.
        this.modelList.clear();
        this.modelList.addAll(modelList);
        isLoading = false;
        notifyDataSetChanged();
    }

    @Override
    public void onError(String errorMessage) {
        // Keeps any earlier models and download count; only when the list is empty does row 1 turn
        // into the retry row.
        this.isLoading = false;
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    static class Header extends Holder {
        private final View ratingLayout;
        private final RatingBar mRatingBar;
        private final ImageView imageView;
        private final TextView downloads, ratings;
        private final View bottomInfo;
        private final TextView adText;

        Header(View itemView, final BaseActivity activity) {
            super(itemView);
            DisplayMetrics displayMetrics = itemView.getResources().getDisplayMetrics();
            //noinspection ConstantConditions
            ratingLayout = itemView.findViewById(R.id.card_rating);
            mRatingBar = itemView.findViewById(R.id.rating_bar);
            imageView = itemView.findViewById(R.id.header_promo);
            downloads = itemView.findViewById(R.id.tv_downloads);
            ratings = itemView.findViewById(R.id.tv_rating);
            bottomInfo = itemView.findViewById(R.id.header_bottom);
            adText = itemView.findViewById(R.id.adtext);
            RecyclerView screenRecycler = itemView.findViewById(R.id.header_recycler_screens);
            screenRecycler.setAdapter(new ScreenAdapter(activity));
            // Half the screen width: on a 1080 px wide screen the promo is 540 px tall and the
            // screenshot strip 648 px.
            int w = displayMetrics.widthPixels / 2;
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, w));
            // Passes -1 where ScreenAdapter passes a screenshot index from 0 to 4.
            imageView.setOnClickListener(v -> activity.openFullScreen(-1));
            screenRecycler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (w * 1.2f)));
            itemView.findViewById(R.id.btn_overlay).setOnClickListener(activity::showOptions);
            Button btnLater = itemView.findViewById(R.id.btn_later);
            Button btnApply = itemView.findViewById(R.id.btn_apply);
            btnLater.setOnClickListener(event -> activity.hideRate());
            btnApply.setOnClickListener(event -> activity.onApply());
            Button btnSubmit = itemView.findViewById(R.id.btn_submit);
            // Submit stays disabled until the user picks a rating above zero; the fromUser check
            // means the setRating(0) in bind does not touch the button.
            btnSubmit.setEnabled(false);
            mRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                if (fromUser) {
                    btnSubmit.setEnabled(rating > 0);
                }
            });
            btnSubmit.setOnClickListener(event -> {
                // Ratings under 4 go to feedback and 4 or more to the rating page; for example 3.5
                // opens feedback and 4.0 does not.
                if (mRatingBar.getRating() < 4) {
                    activity.feedback();
                } else {
                    activity.goToRate();
                }
            });
        }

        void bind(int totalItems, long downloadsNumber, boolean showRating) {
            // Holders are reused, so each bind resets the stars and disables submit again.
            mRatingBar.setRating(0);
            itemView.findViewById(R.id.btn_submit).setEnabled(false);
            ratingLayout.setVisibility(showRating ? View.VISIBLE : View.GONE);
            Picasso.get().load("file:///android_asset/preview/promo.webp").into(imageView);
            downloads.setText(downloadsNumber + "+");
            ratings.setText("4.8");
            adText.setText(R.string.ad);
            // The bottom info is hidden while there are no items, i.e. during loading or on the
            // empty row.
            bottomInfo.setVisibility(totalItems > 0 ? View.VISIBLE : View.GONE);
        }
    }

    static class Item extends Holder {
        private final CardView cardView;
        private final ImageView imageView;
        int radius, margin;
        private final TextView textView;

        Item(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card);
            imageView = itemView.findViewById(R.id.iv_thumb);
            textView = itemView.findViewById(R.id.tv_name);
            float density = itemView.getResources().getDisplayMetrics().density;
            // Converts 3 dp and 2 dp to pixels; at density 2.0 the corner radius is 6 px and the
            // margin 4 px.
            radius = (int) (density * 3);
            margin = (int) (density * 2);
        }

        void bind(final Loader.Model model) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = margin;
            layoutParams.bottomMargin = margin;
            // Wider margin on the outer side, depending on the column
            layoutParams.leftMargin = (getAdapterPosition() % 2 == 0) ? margin : margin * 4;
            layoutParams.rightMargin = (getAdapterPosition() % 2 == 1) ? margin : margin * 4;
            cardView.setLayoutParams(layoutParams);
            textView.setText(model.name);
            // Rounds only the top corners of the thumbnail, using the radius computed in the
            // constructor.
            Picasso
                    .get()
                    .load(model.thumb)
                    .transform(new RoundedCornersTrans(radius, 0, RoundedCornersTrans.CornerType.TOP))
                    .into(imageView);
            itemView.setOnClickListener(event -> {
                try {
                    // Tries the store app's market scheme first and falls back to the model's web
                    // link when no activity can handle that intent.
                    event.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + model.pack)));
                } catch (ActivityNotFoundException e) {
                    event.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.link)));
                }
            });
        }
    }

    static class ScreenAdapter extends RecyclerView.Adapter<ScreenAdapter.Holder> {

        final static List<String> screens = new ArrayList<>();
        private LayoutInflater inflater;
        private BaseActivity activity;

        static {
            screens.addAll(Arrays.asList(
                    "preview/screen_1.webp",
                    "preview/screen_2.webp",
                    "preview/screen_3.webp",
                    "preview/screen_4.webp",
                    "preview/screen_5.webp"));
        }

        ScreenAdapter(BaseActivity activity) {
            this.activity = activity;
            inflater = activity.getLayoutInflater();
        }

        @Override
        public @NonNull
        Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_screen, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            String imageUrl = "file:///android_asset/" + screens.get(position);
            Picasso.get().load(imageUrl).into(holder.imageView);
            // The lambda keeps the position from bind time, which matches the list because screens
            // never changes after loading.
            holder.itemView.setOnClickListener(event -> activity.openFullScreen(position));
        }

        @Override
        public int getItemCount() {
            return screens.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            private final ImageView imageView;

            Holder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_screen);
            }
        }
    }
}

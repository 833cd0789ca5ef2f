/*
 * Shows an entry's photos in a ViewPager inside a dialog. CardAdapter inflates one page per
 * ItemImage as the pager asks for it, loading each photo with Glide. onCreate colours the pager's
 * parent view, writes the year-month, hooks the page counter to page changes, and then jumps to
 * the clamped start page. The images list is read live by both the adapter and the counter.
 */
package com.lornevel.calendar.cardview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.photos.model.ItemImage;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.List;

/**
 * An entry's photos as cards in a pager, opened at the given position: the shown year-month on
 * top, each photo with its caption, and "n / N" below. The card takes the entry's colour (the
 * part of its "colour―pattern" value before the separator: a colour resource name or a "#" colour).
 */
public class CardPagerDialog extends Dialog {

    private final int position;
    private final List<ItemImage> images;
    private final String color;
    private final int year, month;

    public CardPagerDialog(Context context, int position, List<ItemImage> images, String color, int year, int month, int day) {
        super(context);
        this.position = position;
        this.images = images;
        this.color = color;
        this.year = year;
        this.month = month;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calendar_card_dialog);
        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A null or empty colour gives "", so neither branch below sets a background.
        String cardColor = TextUtils.isEmpty(color) ? "" : color.split("―")[0];
        // The card whose background is set is the pager's parent view.
        View card = (View) findViewById(R.id.card_pager).getParent();
        // A colour resource name is looked up first. A result of 0 means no such resource, and
        // then a "#" value is parsed unless it equals Utils.HEX_TRANSPARENT. Any other value
        // leaves the background unchanged.
        int colorId = getContext().getResources().getIdentifier(cardColor, "color", getContext().getPackageName());
        if (colorId != 0) card.setBackgroundResource(colorId);
        else if (cardColor.startsWith("#") && !cardColor.equals(Utils.HEX_TRANSPARENT))
            card.setBackgroundColor(Color.parseColor(cardColor));
        ((TextView) findViewById(R.id.card_date)).setText(DateUtils.format(String.valueOf(year), String.valueOf(month)));
        TextView count = findViewById(R.id.card_count);
        findViewById(R.id.card_close).setOnClickListener(v -> dismiss());

        ViewPager pager = findViewById(R.id.card_pager);
        pager.setAdapter(new CardAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                // pos is zero-based, while the counter is one-based.
                count.setText((pos + 1) + " / " + images.size());
            }
        });
        // Clamps the requested position into range: position 5 with three images gives 2, and a
        // negative position gives 0.
        int start = Math.max(0, Math.min(position, images.size() - 1));
        pager.setCurrentItem(start, false);
        // Set directly because a start of 0 does not change the page, so the listener never fires
        // for it.
        count.setText((start + 1) + " / " + images.size());
    }

    private class CardAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so an identity test is
            // enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int pos) {
            // Inflated without attaching to the container, then added explicitly below;
            // destroyItem removes it again.
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.calendar_card_item, container, false);
            ItemImage item = images.get(pos);
            ImageView image = page.findViewById(R.id.card_image);
            Glide.with(container.getContext()).load(item.getPath())
                    .apply(new RequestOptions().fitCenter().error(R.drawable.album_01)).into(image);
            TextView caption = page.findViewById(R.id.card_caption);
            caption.setText(item.getCaption());
            caption.setVisibility(TextUtils.isEmpty(item.getCaption()) ? View.GONE : View.VISIBLE);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int pos, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}

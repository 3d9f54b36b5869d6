package com.welvirix.tablet.fragment.lightbox;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvirix.R;
import com.welvirix.model.lightbox.LightBoxItem;
import com.koushikdutta.ion.Ion;

/**
 * Lightbox page for one image item: the item's image, loaded with Ion.
 */
public class ImageLightBoxFragment extends FocusableFragment {
    private static final String ITEM = "item";

    private LightBoxItem item;

    /**
     * The item goes in the arguments so it survives re-creation.
     */
    public static ImageLightBoxFragment newInstance(LightBoxItem item) {
        ImageLightBoxFragment fragment = new ImageLightBoxFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ITEM, item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = (LightBoxItem) getArguments().getSerializable(ITEM);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_light_box, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // A scheme-relative URL such as "//host/a.jpg" is given an explicit http scheme.
        Ion.with(image)
                .load(item.imageUrl.startsWith("//") ? "http:" + item.imageUrl : item.imageUrl);
    }

    /**
     * An image has nothing to start or stop when the page gains or loses focus.
     */
    @Override
    public void onFocusChange(boolean isFocus) {
    }
}

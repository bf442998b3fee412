package ch.dolphin.alarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;

/**
 * Fragment to show the walkthrough information
 */
public class WalkthroughFragment extends Fragment {
    /**
     * Holds the title, text and resourceId for the image
     */
    private String title = "", text = "";
    private int image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the pager restores, e.g. after a rotation, gets its page back here.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title", "");
            text = savedInstanceState.getString("text", "");
            image = savedInstanceState.getInt("image");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("text", text);
        outState.putInt("image", image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get the View object by inflating the layout
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_walkthrough, container, false);

        // TextView to display the title
        TextView textViewTitle = (TextView) rootView.findViewById(R.id.TextViewWalkthroughTitle);
        // The defaults ("" and 0) hide a view whose setter was never called, so a page can show
        // any mix of title, text and image.
        if (title.equals("")) {
            textViewTitle.setVisibility(View.GONE);
        } else {
            textViewTitle.setText(title);
        }


        //  TextView to display the text
        TextView textViewText = (TextView) rootView.findViewById(R.id.TextViewWalkthroughText);
        if (text.equals("")) {
            textViewText.setVisibility(View.GONE);
        } else {
            textViewText.setText(text);
        }


        // ImageView to display the image
        ImageView imageViewImage = (ImageView) rootView
                .findViewById(R.id.ImageViewWalkthrough);
        // 0 is never a valid resource id, so it marks "no image" and hides the ImageView instead
        // of loading a resource.
        if (image == 0) {
            imageViewImage.setVisibility(View.GONE);
        } else {

            imageViewImage.setImageResource(image);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // send tracker event
        GoogleAnalyticsController.getInstance().trackScreen(getClass().getName());
    }

    /**
     * Sets the title of the current walkthrough
     *
     * @param title title of the current walkthrough
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the text of the current walkthrough
     *
     * @param text text of the current walkthrough
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Sets the image to be displayed
     *
     * @param image resource id of the image to be displayed
     */
    public void setImage(int image) {
        // Takes a drawable resource id, not a bitmap; 0 hides the image in onCreateView.
        this.image = image;
    }
}

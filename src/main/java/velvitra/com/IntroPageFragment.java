/*
 * Shows one help page as styled text. newInstance stores the page number in the arguments,
 * onCreate reads it back, and onCreateView picks that page's string resource, parses it as HTML
 * and shows it in black 14sp text on a light gray background, with the icomoon font applied
 * through a span. Pages 1 to 7 follow the help tab order.
 */
package velvitra.com;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velvitra.R;

public class IntroPageFragment extends Fragment {
    private int pageIndex;

    /**
     * The page number is stored under "ARG_PAGE" and read back in onCreate.
     */
    public static IntroPageFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", page);
        IntroPageFragment fragment = new IntroPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps pages 1 to 7 to the intro strings in tab order: images, palette, views, measure,
     * settings, layout, right menu. Page 0 replaces the images text with the literal "page 0" and
     * falls through to case 1; any other number yields an empty string and a blank page.
     */
    private String getIntroText(int page) {
        String imagesText = getString(R.string.intro_images);
        String settingsText = getString(R.string.intro_settings);
        String paletteText = getString(R.string.intro_palette);
        String viewsText = getString(R.string.intro_views);
        String layoutText = getString(R.string.intro_layout);
        String measureText = getString(R.string.intro_measure);
        String rightMenuText = getString(R.string.intro_right_menu);

        String text;
        switch (page) {
            case 0:
                imagesText = "page 0";
                // fall through
            case 1:
                text = imagesText;
                break;
            case 2:
                text = paletteText;
                break;
            case 3:
                text = viewsText;
                break;
            case 4:
                text = measureText;
                break;
            case 5:
                text = settingsText;
                break;
            case 6:
                text = layoutText;
                break;
            case 7:
                text = rightMenuText;
                break;
            default:
                text = "";
        }
        return text;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        pageIndex = requireArguments().getInt("ARG_PAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        view.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.lightGray));
        TextView textView = view.findViewById(R.id.fragmentPageTextView);
        Typeface iconFont = Typeface.createFromAsset(requireActivity().getAssets(), "fonts/icomoon.ttf");

        // Html.fromHtml turns the resource's markup into styled spans; the result is copied into a
        // SpannableStringBuilder so that one more span can be laid over all of it.
        Spanned spanned = Html.fromHtml(getIntroText(pageIndex));
        Spannable spannablePage = new SpannableString(spanned);
        SpannableStringBuilder ssb = new SpannableStringBuilder(spannablePage);
        // The span covers every character, and SPAN_EXCLUSIVE_INCLUSIVE also extends it over any
        // text inserted at the end.
        ssb.setSpan(new StyledTypefaceSpan(iconFont), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(ssb, TextView.BufferType.SPANNABLE);

        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        return view;
    }
}

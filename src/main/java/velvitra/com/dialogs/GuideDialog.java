/*
 * Shows a swipeable help guide as a dialog, with one tab per page from HelpPagerAdapter. The page
 * to open first is passed in the arguments by newInstance and read back when the view is built.
 * The guide closes when its layout is swiped away in any direction.
 */
package velvitra.com.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.tabs.TabLayout;
import com.velvitra.R;

import java.util.Objects;

import velvitra.com.CustomViewPager;
import velvitra.com.HelpPagerAdapter;

public class GuideDialog extends AppCompatDialogFragment {
	//<editor-fold desc="class members">
	private int page;
	/**
	 * Keeps the inflated view after onCreateView returns.
	 */
	View rootView;
	//</editor-fold>
	//<editor-fold desc="class constructor">
	public GuideDialog() {
		// The theme supplies the slide animation.
		setStyle(STYLE_NORMAL, R.style.DialogSlideAnim);
	}
	//</editor-fold>
	public static GuideDialog newInstance(int page) {
		// The page number travels in the arguments Bundle, so onCreateView can read it back later.
		GuideDialog fragment = new GuideDialog();
		Bundle args = fragment.getArguments();
		if(null == args) {
			args = new Bundle();
		}
		args.putInt("page", page);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// retrieve parameters
		Bundle args = getArguments();
		if (null != args){
			// Without arguments the page field keeps its default of 0, so the guide opens on the
			// first tab.
			page = args.getInt("page");
		}
		rootView = inflater.inflate(R.layout.dialog_app_guide, container, false);
		LinearLayout layout = rootView.findViewById(R.id.appGuideLayout);
		// The cast needs the guide layout to sit directly inside a CoordinatorLayout in
		// dialog_app_guide, because that is where the swipe behavior is attached.
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
		Objects.requireNonNull(getDialog()).setTitle("app guide");
		getDialog().setCanceledOnTouchOutside(true);
        Objects.requireNonNull(getDialog().getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// The child fragment manager makes the help pages belong to this dialog rather than to the
		// activity.
		FragmentManager fragmentManager = getChildFragmentManager();
		// setup the tab pager
		TabLayout tabLayout = rootView.findViewById(R.id.tabs);
		CustomViewPager pager = rootView.findViewById(R.id.viewpager);
		HelpPagerAdapter pagerAdapter = new HelpPagerAdapter(fragmentManager);
		pager.setAdapter(pagerAdapter);
		// The page is selected before the tabs are linked, so the tab strip starts on that same
		// page.
		pager.setCurrentItem(page);
		tabLayout.setupWithViewPager(pager);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		// A swipe in any direction dismisses the whole dialog, not just the inner layout.
		final SwipeDismissBehavior<LinearLayout> behavior = new SwipeDismissBehavior<>();
		behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
		behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
			@Override
			public void onDragStateChanged(final int state) {}
			@Override
			public void onDismiss(final View view) {
				Objects.requireNonNull(getDialog()).dismiss();
			}
		});
		// Setting the behavior on the layout params is what lets the parent CoordinatorLayout
		// handle the swipe.
		params.setBehavior(behavior);
		return rootView;
	}
}

/*
 * Supplies the help pager's pages: position n gets the title at n and an IntroPageFragment for
 * page n + 1, so the seven tabs show pages 1 to 7.
 */
package velvitra.com;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class HelpPagerAdapter extends FragmentPagerAdapter {
    private final String titles[] = new String[]{"Images", "Palette", "Views", "Measure",
            "Settings", "Layout", "Right Menu"};

    public HelpPagerAdapter(FragmentManager fm) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Page numbers start at 1 because IntroPageFragment's page 0 shows placeholder text
        // instead of a help string.
        return IntroPageFragment.newInstance(position + 1);
    }

    @Override
    public int getCount() {
        return titles.length;
    }
}

/*
 * Holds a fixed list of pager fragments with their titles and pushes a Voice to the fragments on
 * update. update stores the voice and calls notifyDataSetChanged, and the pager then calls
 * getItemPosition for each fragment it holds. Each UpdatableFragment receives the stored voice
 * there. Because super.getItemPosition is returned, pages are kept rather than recreated.
 * setPrimaryItem records the shown fragment for getCurrentFragment.
 */
package com.sellevia.hypnosisandroid.feature.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sellevia.hypnosisandroid.feature.fragments.UpdatableFragment;
import com.sellevia.hypnosisandroid.feature.model.Voice;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();
    private Fragment mCurrentFragment;
    private Voice updateData;

    public ViewPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    /**
     * Both lists grow together, so getItem and getPageTitle read the same index for a page.
     */
    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof UpdatableFragment) {
            ((UpdatableFragment) object).update(updateData);
        }
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        // This is an identity check, so the field changes only when the pager reports a different
        // fragment as primary.
        if (getCurrentFragment() != object) {

            mCurrentFragment = ((Fragment) object);

        }
        super.setPrimaryItem(container, position, object);

    }

    public void update(Voice voice) {
        updateData = voice;
        notifyDataSetChanged();
    }

}

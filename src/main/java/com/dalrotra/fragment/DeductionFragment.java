/*
 * Hosts two swipeable tabs, expenses then purchases, as child fragments under a tab bar whose tabs
 * use a custom inflated layout. onCreateView must run its steps in this order. First it fills the
 * pager's adapter. Then it links the tab bar to the pager so the bar creates one tab per page.
 * Last, it replaces each tab's view with a custom one.
 */
package com.dalrotra.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adevole.customresources.CustomTextView;
import com.dalrotra.R;
import com.dalrotra.chat.FragmentTabAdapter;

/**
 * A simple {@link Fragment} subclass.
 */
public class DeductionFragment extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        FragmentTabAdapter adapter = new FragmentTabAdapter(getChildFragmentManager());
        adapter.addFragment(new ExpensesFragment(), getString(R.string.expenses));
        adapter.addFragment(new PurchasesFragment(), getString(R.string.purchases));
        viewPager.setAdapter(adapter);


    }


    private void setupTabs() {
        View expensesView = LayoutInflater.from(getContext()).inflate(R.layout.wallet_custom_tab, null);
        CustomTextView expensesText = (CustomTextView) expensesView.findViewById(R.id.text);
        expensesText.setText(getString(R.string.expenses));
        // getTabAt(0) and getTabAt(1) exist only after setupWithViewPager has built tabs from the
        // adapter's two pages; the indices match the order in which pages were added.
        tabLayout.getTabAt(0).setCustomView(expensesView);

        View purchasesView = LayoutInflater.from(getContext()).inflate(R.layout.wallet_custom_tab, null);
        CustomTextView purchasesText = (CustomTextView) purchasesView.findViewById(R.id.text);
        purchasesText.setText(getString(R.string.purchases));
        tabLayout.getTabAt(1).setCustomView(purchasesView);

    }



    public DeductionFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_deduction, container,  false);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) view.findViewById(R.id.wallet_tab);
        // Must follow setupViewPager: with no adapter yet, the bar would have no tabs for
        // setupTabs to fetch.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}

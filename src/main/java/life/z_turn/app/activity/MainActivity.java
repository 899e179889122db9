/*
 * Hosts the event, gift and profile fragments in one container and switches between them with a
 * bottom RadioGroup. Each switch builds one transaction: it adds the chosen fragment with its tag
 * the first time, or shows it later, hides the other two and sets the title. The tags let onCreate
 * find the fragments again after the activity is recreated. On a first launch the listener is
 * registered before the event tab is checked, so that check itself adds the first fragment.
 */
package life.z_turn.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.fragment.EventFragment;
import life.z_turn.app.fragment.GiftFragment;
import life.z_turn.app.fragment.ProfileFragment;

/**
 * 主界面：活动、礼物、我的三个标签，由底部的按钮切换
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Used both when a fragment is added and by findFragmentByTag on recreation, so the two uses
     * must match.
     */
    private static final String TAG_EVENT = "event";
    private static final String TAG_GIFT = "gift";
    private static final String TAG_PROFILE = "profile";

    /**
     * Null until its tab is first chosen, or after recreation if that tab was never opened.
     */
    private Fragment mEventFragment;
    private Fragment mGiftFragment;
    private Fragment mProfileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();
        // This is the root screen, so there is nothing to go up to.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the tagged fragments with their
            // hidden state, and the checked button is restored after this and switches again.
            mEventFragment = getSupportFragmentManager().findFragmentByTag(TAG_EVENT);
            mGiftFragment = getSupportFragmentManager().findFragmentByTag(TAG_GIFT);
            mProfileFragment = getSupportFragmentManager().findFragmentByTag(TAG_PROFILE);
        }

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_tab);
        radioGroup.setOnCheckedChangeListener(this);
        // The listener is already set, so this check calls onCheckedChanged and adds the event
        // fragment; after recreation the restored checked state does that instead.
        if (savedInstanceState == null) {
            radioGroup.check(R.id.rbtn_tab_event);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Fragments are added the first time their tab is chosen and only shown or hidden after
        // that, so each keeps its list and scroll position. A hidden fragment's options menu is
        // not shown, so the profile's menu appears only on its own tab.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The three cases mirror each other; an id that matches no case commits an empty
        // transaction.
        switch (checkedId) {
            case R.id.rbtn_tab_event:
                if (mEventFragment == null) {
                    mEventFragment = new EventFragment();
                    transaction.add(R.id.layout_container, mEventFragment, TAG_EVENT);
                } else {
                    transaction.show(mEventFragment);
                }
                hide(transaction, mGiftFragment);
                hide(transaction, mProfileFragment);
                getSupportActionBar().setTitle(R.string.tab_event);
                break;
            case R.id.rbtn_tab_gift:
                if (mGiftFragment == null) {
                    mGiftFragment = new GiftFragment();
                    transaction.add(R.id.layout_container, mGiftFragment, TAG_GIFT);
                } else {
                    transaction.show(mGiftFragment);
                }
                hide(transaction, mEventFragment);
                hide(transaction, mProfileFragment);
                getSupportActionBar().setTitle(R.string.tab_gift);
                break;
            case R.id.rbtn_tab_profile:
                if (mProfileFragment == null) {
                    mProfileFragment = new ProfileFragment();
                    transaction.add(R.id.layout_container, mProfileFragment, TAG_PROFILE);
                } else {
                    transaction.show(mProfileFragment);
                }
                hide(transaction, mEventFragment);
                hide(transaction, mGiftFragment);
                getSupportActionBar().setTitle(R.string.tab_profile);
                break;
        }
        // commit does not run the transaction at once; it runs later on the main thread.
        transaction.commit();
    }

    /**
     * A tab never chosen yet has no fragment, and there is nothing to hide.
     */
    private void hide(FragmentTransaction transaction, Fragment fragment) {
        if (fragment != null) {
            transaction.hide(fragment);
        }
    }
}

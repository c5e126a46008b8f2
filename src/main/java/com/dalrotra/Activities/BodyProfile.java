/*
 * Runs a six-page wizard that collects height, weight, chest, waist and hip, then shows a summary
 * before saving. onCreate builds one fragment per page, gives the five input pages a Bundle
 * holding the gender, and adds the height page. The next and prev buttons move the step counter
 * and swap pages in body_container. Moving forward copies the current page's public value into a
 * static field and refuses to advance while that value is empty. From the summary, update sends
 * the five values through AppUtilities.updateUserData; once its listener reports a refresh, the
 * screen either closes or opens Home.
 */
package com.dalrotra.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adevole.customresources.CustomButton;
import com.adevole.customresources.CustomTextView;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.fragment.ChestFragment;
import com.dalrotra.fragment.FinalBodyFragment;
import com.dalrotra.fragment.HeightFragment;
import com.dalrotra.fragment.HipFragment;
import com.dalrotra.fragment.WaistFragment;
import com.dalrotra.fragment.WeightFragment;

public class BodyProfile extends FragmentActivity implements View.OnClickListener
{
    private FrameLayout bodyFrame;
    private CustomButton updateButton;
    private ImageView nextButton;
    private ImageView prevButton;

    private HeightFragment heightFragment;
    private WeightFragment weightFragment;
    private ChestFragment chestFragment;
    private WaistFragment waistFragment;
    private HipFragment hipFragment;
    private FinalBodyFragment summaryFragment;

    // index of the measurement page currently shown (0 = height ... 5 = summary)
    private int step = 0;

    private FragmentTransaction transaction;
    /**
     * Falls back to male when the intent carries no extras or no gender key. The same value goes
     * into every page's arguments and into the summary.
     */
    String gender = "male";
    /**
     * These hold the values collected so far. Being static, they belong to the class rather than
     * to one activity instance.
     */
    static String height = "";
    static String weight = "";
    static String chest = "";
    static String waist = "";
    static String hip = "";

    AppUtilities profileUpdater;

    /**
     * Chooses what happens after a successful save: true just closes this screen, while false
     * opens Home and clears the task.
     */
    boolean fromProfile =false;


    private void initViews() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            gender = extras.getString("gender", "male");
            // getBoolean returns false when the key is absent.
            fromProfile = extras.getBoolean("fromProfile");
        }
        ImageView backButton = (ImageView) findViewById(R.id.toolbar_back);
        // The toolbar arrow is hidden, so leaving the wizard goes through prev on the first page
        // instead.
        backButton.setVisibility(View.GONE);

        CustomTextView titleText =((CustomTextView) findViewById(R.id.toolbar_title));
        titleText.setText(getString(R.string.body_profile));

        bodyFrame = (FrameLayout) findViewById(R.id.frame);

        nextButton = (ImageView) findViewById(R.id.next);
        prevButton = (ImageView) findViewById(R.id.prev);
        updateButton = (CustomButton) findViewById(R.id.update);

        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
    }

    private void showInitialFragment() {
        transaction = getSupportFragmentManager().beginTransaction();
        // Uses add rather than replace because the container is empty at this point; later pages
        // are swapped in with replace.
        transaction.add(R.id.body_container, heightFragment).commit();
        // The update button is only shown on the summary page.
        updateButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next:
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.swipe_in_left, R.anim.swipe_out_left);
                // Each case reads the page's value before moving on. An empty value shows a
                // message on bodyFrame and leaves step unchanged, and in that case the transaction
                // begun above is not committed.
                switch (step) {
                    case 0:
                        height = heightFragment.selectedValue;
                        if (!height.isEmpty()) {
                            transaction.replace(R.id.body_container, weightFragment).commit();
                            step++;
                        }
                        else
                            AppUtilities.showMessage(bodyFrame,getApplicationContext(),getString(R.string.select_height));
                        break;

                    case 1:
                        weight = weightFragment.weightValue;
                        if (!weight.isEmpty()) {
                            transaction.replace(R.id.body_container, chestFragment).commit();
                            step++;
                        }
                        else
                            AppUtilities.showMessage(bodyFrame,getApplicationContext(),getString(R.string.select_weight));
                        break;

                    case 2:
                        chest = chestFragment.selectedValue;
                        if (!chest.isEmpty()) {
                            transaction.replace(R.id.body_container, waistFragment).commit();
                            step++;
                        }
                        else
                            AppUtilities.showMessage(bodyFrame,getApplicationContext(),getString(R.string.select_chest));
                        break;

                    case 3:
                        waist = waistFragment.waistValue;
                        // Example: with a waist chosen at step 3, the hip page replaces the waist
                        // page and step becomes 4. Prev and next stay visible while update stays
                        // hidden.
                        if (!waist.isEmpty()) {
                            transaction.replace(R.id.body_container, hipFragment).commit();
                            step++;
                            updateButton.setVisibility(View.GONE);
                            prevButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                        }
                        else
                            AppUtilities.showMessage(bodyFrame,getApplicationContext(),getString(R.string.select_waist));
                        break;

                    case 4:
                        hip = hipFragment.selectedValue;
                        if (!hip.isEmpty()) {
                            // The summary gets its arguments only here, with all six values,
                            // rather than the gender-only Bundle the other pages got in onCreate.
                            Bundle extras = new Bundle();
                            extras.putString("gender", gender);
                            extras.putString("height", height);
                            extras.putString("weight", weight);
                            extras.putString("chest", chest);
                            extras.putString("waist", waist);
                            extras.putString("hip", hip);
                            summaryFragment.setArguments(extras);
                            transaction.replace(R.id.body_container, summaryFragment).commit();
                            step++;
                            updateButton.setVisibility(View.VISIBLE);
                            prevButton.setVisibility(View.VISIBLE);
                            // INVISIBLE rather than GONE keeps the next button's space in the
                            // layout while the button cannot be tapped.
                            nextButton.setVisibility(View.INVISIBLE);
                        }
                        else
                            AppUtilities.showMessage(bodyFrame,getApplicationContext(),getString(R.string.select_hip));
                        break;

                    case 5:
                        step++;
                        break;

                    default:
                    break;
                }
                break;

            case R.id.prev:
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.swipe_in_right, R.anim.swipe_out_right);
                // Going back never re-validates, and the values already stored in the static
                // fields are kept. The animation runs in the opposite direction.
                switch (step) {
                    case 0:
                        // On the first page, prev leaves the wizard.
                        finish();
                        break;

                    case 1:
                        transaction.replace(R.id.body_container, heightFragment).commit();
                        step--;
                        break;

                    case 2:
                        transaction.replace(R.id.body_container, weightFragment).commit();
                        step--;
                        break;

                    case 3:
                        transaction.replace(R.id.body_container, chestFragment).commit();
                        step--;
                        break;

                    case 4:
                        transaction.replace(R.id.body_container, waistFragment).commit();
                        step--;
                        break;

                    case 5:
                        transaction.replace(R.id.body_container, hipFragment).commit();
                        step--;
                        // Leaving the summary restores the input-page buttons: update is hidden
                        // and both arrows are shown.
                        updateButton.setVisibility(View.GONE);
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;

                    default:
                    break;
                }
                break;

            case R.id.update:
                profileUpdater = new AppUtilities();
                // Only the five measurements carry values; the other string arguments are empty
                // and one argument is null.
                profileUpdater.updateUserData(bodyFrame, getApplicationContext(), this,
                        "", "", "", "",
                        "", "", "", "", null,
                        height, weight,
                        chest, waist, hip);

                profileUpdater.setRefreshListener(new AppUtilities.RefreshListener() {
                    @Override
                    public void onRefresh(boolean refresh) {
                        // Nothing happens when refresh is false, so the user stays on the summary
                        // page and can tap update again.
                        if (refresh) {
                            if (fromProfile) {
                                finish();
                            }
                            else {
                                Intent intent = new Intent(BodyProfile.this, Home.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                // finishAffinity closes this activity and those below it in the
                                // task that share its affinity, so pressing back from Home does
                                // not return to the wizard.
                                finishAffinity();
                            }
                        }
                    }
                });
                break;

            case R.id.back:
                // Opens CreateProfile and closes this screen.
                startActivity(new Intent(BodyProfile.this, CreateProfile.class));
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The wizard starts again at its first page after a configuration change: pages restored
        // by the fragment manager would lie under the new height page while step starts at 0.
        super.onCreate(null);
        setContentView(R.layout.activity_body_profile);
        initViews();

        // One Bundle instance is shared by the five input pages, and it only carries the gender.
        Bundle extras = new Bundle();
        extras.putString("gender", gender);

        heightFragment = new HeightFragment();
        weightFragment = new WeightFragment();
        chestFragment = new ChestFragment();
        waistFragment = new WaistFragment();
        hipFragment = new HipFragment();
        summaryFragment = new FinalBodyFragment();

        heightFragment.setArguments(extras);
        weightFragment.setArguments(extras);
        chestFragment.setArguments(extras);
        waistFragment.setArguments(extras);
        hipFragment.setArguments(extras);

        // Runs after the fragments exist, because showInitialFragment adds heightFragment.
        showInitialFragment();
    }
}

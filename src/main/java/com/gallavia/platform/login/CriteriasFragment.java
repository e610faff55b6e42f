/*
 * Subscription step that asks for a fixed set of mandatory criteria and saves them together with a
 * city. onViewCreated hides the next button and asks CriteriaManager for the groups;
 * onGroupsLoaded builds two local groups, inflates a Form from them and only then shows the
 * button. The top group holds a hard-coded kind-of-date criterion and, through onGroupInflated, a
 * location picker; the bottom group takes height, weight, eye colour, hair colour and job from the
 * loaded groups. On next, canSendForm validates and saveCriterias sends up to two requests, whose
 * replies are counted down in onWebResult while two ack flags decide when checkGoToNextScreen
 * calls onCriteriasDone.
 */
package com.gallavia.platform.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.BaseFragment;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.criteria.CriteriaManager;
import com.gallavia.platform.criteria.CriteriaValue;
import com.gallavia.platform.ui.EZLocationPicker;
import com.gallavia.platform.ui.ErrorDialog;
import com.gallavia.platform.ui.Form;
import com.gallavia.platform.ui.FormSearchText;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;

public class CriteriasFragment extends BaseFragment implements CriteriaManager.GroupsListener,
        Form.FormListener,
        WebServices.WebServicesCallbacks {

    /**
     * The two groups built by createGroups, top first; null until the groups have loaded.
     */
    private ArrayList<CriteriaGroup> mGroups;
    /**
     * Created when the top group is inflated; saveCriterias reads the chosen city from it.
     */
    private EZLocationPicker mLocationPicker;

    /**
     * Local ids given to the two built groups; onGroupInflated uses GROUP_TOP to know where to add
     * the location picker.
     */
    private static final int GROUP_TOP = 1;
    private static final int GROUP_BOTTOM = 2;

    private View mView;
    /**
     * Each is set once its save has been acknowledged, so a later press of next resends only what
     * is still missing; both are reset before moving on.
     */
    private boolean mAckSaveCriterias = false;
    private boolean mAckSaveLocation = false;
    /**
     * Number of save requests still waiting for a reply; the waiting indicator is hidden when it
     * drops back to zero.
     */
    private int mNbRequests = 0;
    private final static String TAG = "CriteriasFragment";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.subscription_criterias_layout, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View buttonNext = view.findViewById(R.id.buttonNext);
        // Hidden until onGroupsLoaded has filled mGroups, so validation and saving never run on a
        // null group list.
        buttonNext.setVisibility(View.GONE);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSendForm()) {
                    saveCriterias();
                }
            }
        });
        // The answer comes back through onGroupsLoaded or onLoadFailed.
        CriteriaManager.getInstance().getMandatoryGroups(getActivity(), this);
    }

    @Override
    public boolean stackFragmentForBack() {
        return false;
    }

    @Override
    public boolean keepInMemory() {
        return false;
    }

    @Override
    public String getDisplayTitle(Context context) {
        return context.getString(R.string.subscription_criterias_actionbar);
    }

    @Override
    public void onGroupsLoaded(ArrayList<CriteriaGroup> groups) {

        // A reply arriving after the fragment has left its activity is ignored.
        if (getActivity() != null) {
            mView.findViewById(R.id.loaderView).setVisibility(View.GONE);
            mGroups = createGroups(groups);
            createForm(mGroups);
            mView.findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCriteriaInflated(Criteria criteria) {
        Log.i(TAG, "Criteria Inflated: " + criteria.getTitle());
    }

    @Override
    public void onGroupInflated(CriteriaGroup group, ViewGroup viewGroup) {
        // The picker is appended to the view group passed in for the top group only.
        if (group.getId() == GROUP_TOP) {
            inflateLocationPicker(viewGroup);
        }
    }

    @Override
    public void onLoadFailed(@Nullable String errorMessage) {
        // Retry requests the groups again with this fragment as listener; cancelling the dialog
        // finishes the whole activity.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (errorMessage != null) {
                builder.setMessage(errorMessage);
            } else {
                builder.setMessage(R.string.error_network_unknown);
            }
            builder.setPositiveButton(R.string.common_retry_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    CriteriaManager.getInstance().getMandatoryGroups(
                            getActivity(),
                            CriteriasFragment.this);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Creates groups and put the mandatories criterias inside. First element is the "where are you",
     * then the "Are you looking for" part.
     */
    private ArrayList<CriteriaGroup> createGroups(ArrayList<CriteriaGroup> allGroups) {

        /* Top group => where are you ? */
        final CriteriaGroup groupTop = new CriteriaGroup(null, GROUP_TOP);
        // The top group gets only the hard-coded kind-of-date criterion here; the location picker
        // is added later, when the group is inflated.
        addKindOfDate(groupTop);

        final CriteriaGroup groupBottom = new CriteriaGroup(null, GROUP_BOTTOM);
        final int[] criteriaIds = new int[]{Criteria.CRITERIA_HEIGHT, Criteria.CRITERIA_WEIGHT, Criteria.CRITERIA_EYECOLOR, Criteria.CRITERIA_HAIRCOLOR, Criteria.CRITERIA_JOB};
        for (int id : criteriaIds) {
            // Criteria not found in the loaded groups are skipped, so the bottom group may hold
            // fewer than five. Example: with no job criterion it holds four, and the job check in
            // canSendForm passes because the lookup returns null.
            Criteria criteria = CriteriaManager.findCriteriaById(allGroups, id);
            if (criteria != null) {
                criteria.setIsMandatory(true);
                groupBottom.addCriteria(criteria);
            }
        }

        ArrayList<CriteriaGroup> availableGroup = new ArrayList<>();
        availableGroup.add(groupTop);
        availableGroup.add(groupBottom);

        return availableGroup;
    }

    /**
     * Create a form from a group list
     */
    private void createForm(ArrayList<CriteriaGroup> groups) {
        Form form = new Form(getActivity(), null);
        // The form is built with this fragment as listener; groupsView is emptied first, so
        // calling this again does not stack forms.
        form.inflateForm(this, groups, Form.FormType.AddEmpty);

        LinearLayout groupsView = (LinearLayout) mView.findViewById(R.id.groupsView);
        groupsView.removeAllViews();
        groupsView.addView(form);
    }

    /**
     * This little "marquee" is for a hard coded criteria
     * @param viewGroup Where to inflate.
     */
    private void inflateLocationPicker(ViewGroup viewGroup) {

        mLocationPicker = new EZLocationPicker(getActivity());
        // The activity is cast to BaseActivity, so the host must extend it; the picker gets
        // spacing_large margins above and below.
        mLocationPicker.init((BaseActivity)getActivity(), null, true);
        mLocationPicker.setBackgroundColorName(getString(R.string.color_background));

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing_large);
        layoutParams.setMargins(0, spacing, 0, spacing);

        viewGroup.addView(mLocationPicker, layoutParams);
    }

    /**
     * Another Little "marquee" to add the kind of date we are looking for (short or long term).
     * This is another HARDCODED criteria.
     * @param group Group in which to add the criteria.
     */
    private void addKindOfDate(CriteriaGroup group) {
        final String kindOfDate = getActivity().getString(R.string.sub_criterias_kindofdate_title);
        // Fixed id with multiple selection; at least one value must stay selected.
        Criteria criteria = new Criteria(
                104,
                kindOfDate,
                Criteria.SelectType.MULTIPLE);
        criteria.setMinSelectedValues(1);
        criteria.setIsMandatory(true);
        final String shorttext = getActivity().getString(R.string.sub_criterias_kindofdate_shortterm);
        CriteriaValue shortTermDating = new CriteriaValue(898, shorttext);
        // Both the short-term and long-term values start selected, so the minimum of one is met
        // before the user touches the criterion.
        shortTermDating.setSelected(true);
        criteria.addValue(shortTermDating);

        final String longtext = getActivity().getString(R.string.sub_criterias_kindofdate_longterm);
        CriteriaValue longTermDating = new CriteriaValue(899, longtext);
        longTermDating.setSelected(true);
        criteria.addValue(longTermDating);
        group.addCriteria(criteria);
    }

    // ============
    // FormListener
    // ============
    @Override
    public void onCriteriaDeleteButtonClicked(Criteria criteria) { }

    @Override
    public void onCriteriaButtonClicked(Criteria criteria) { }

    @Override
    public void onCriteriaValueChanged(Criteria criteria) { }

    @Override
    public void onSearchTextInflated(FormSearchText formSearchText) { }

    @Override
    public void onSearchTextTyping(FormSearchText formSearchText,
                                   Criteria criteria,
                                   String protoPartialWord) { }

    // ======================================
    // Save criterias (and location) at once.
    // ======================================
    private void saveCriterias() {

        // Example: with nothing acknowledged and a city chosen, two requests go out and
        // mNbRequests becomes 2; with no city, the location counts as acknowledged at once and
        // only one request goes out.
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null) {
            activity.requestShowWaiting(true);
            WebServices ws = WebServices.getInstance();
            if (!mAckSaveCriterias) {
                // Parameters are built by CriteriaManager from the current selections in mGroups.
                EasyMap params = CriteriaManager.createWebServicesParams(mGroups, false);
                mNbRequests++;
                ws.callService(getActivity(), Route.RouteEnum.SaveCriterias, params, this);
            }
            if (!mAckSaveLocation) {
                if (mLocationPicker.getSelectedCityId() != null) {
                    EasyMap params = new EasyMap();
                    params.put("locationId", mLocationPicker.getSelectedCityId());
                    mNbRequests++;
                    ws.callService(getActivity(), Route.RouteEnum.SaveLocation, params, this);
                } else {
                    // Without a chosen city no location is sent, and that step is treated as done.
                    mAckSaveLocation = true;
                }
            }
            // Checked here as well as in onWebResult, so the step can also finish when this call
            // sent no request.
            checkGoToNextScreen();
        }
    }

    @Override
    public void onWebResult(Context context,
                            WebServices.ServiceResultCode resultCode,
                            Route.RouteEnum route,
                            CallerExtras callerExtras,
                            EZJson resultJSon) {
        if (getActivity() != null) {

            // Every reply counts down, whatever its route or result; the waiting indicator is
            // hidden when none remain.
            mNbRequests--;
            if (mNbRequests == 0) {
                LoginActivity activity = (LoginActivity) getActivity();
                if (activity != null) {
                    activity.requestShowWaiting(false);
                }
            }

            if (route == Route.RouteEnum.SaveCriterias) {
                // A failed criteria save shows a toast and leaves its flag false, so the next
                // press of next sends it again.
                if (resultCode.isSuccess() && resultJSon.isValid()) {
                    mAckSaveCriterias = true;
                    checkGoToNextScreen();
                } else {
                    WebServices.toastError(getActivity(), resultJSon);
                }
            } else if (route == Route.RouteEnum.SaveLocation) {
                // The location is marked done on any reply, success or not.
                mAckSaveLocation = true;
                checkGoToNextScreen();
            }
        }
    }

    private void checkGoToNextScreen() {
        // Flags are cleared before onCriteriasDone, so a later save on this fragment starts from
        // scratch.
        if (mAckSaveCriterias && mAckSaveLocation) {
            LoginActivity activity = (LoginActivity) getActivity();
            if (activity != null) {
                mAckSaveCriterias = false;
                mAckSaveLocation = false;
                activity.requestShowWaiting(false);
                activity.onCriteriasDone();
            }
        }
    }

    /**
     * We can send this form only if everything is okay...
     * @return true if so.
     */
    private boolean canSendForm() {
        // Eye colour, hair colour and job are checked in that order, and only the first failing
        // one gets an error dialog. A criterion counts as empty when nothing is selected or its
        // first selected value has id -1; a criterion missing from mGroups passes. Example: eye
        // colour set and hair colour at id -1 gives the hair message, and job is not checked.
        Criteria criteria = CriteriaManager.findCriteriaById(
                mGroups,
                Criteria.CRITERIA_EYECOLOR);
        boolean formIsOkay = true;
        if (criteria != null && ((!criteria.hasSelectedValue()) ||
                (criteria.hasSelectedValue() &&
                        criteria.getSelectedValues().get(0).getId() == -1))) {
            formIsOkay = false;
            // The field name is formatted into the shared sub_criterias_empty text.
            new ErrorDialog(
                    getActivity(),
                    String.format(getString(R.string.sub_criterias_empty),
                            getString(R.string.sub_criterias_empty_eye)),
                    null);
        } else {
            criteria = CriteriaManager.findCriteriaById(
                    mGroups,
                    Criteria.CRITERIA_HAIRCOLOR);
            if (criteria != null && ((!criteria.hasSelectedValue()) ||
                    (criteria.hasSelectedValue() &&
                            criteria.getSelectedValues().get(0).getId() == -1))) {
                formIsOkay = false;
                new ErrorDialog(
                        getActivity(),
                        String.format(getString(R.string.sub_criterias_empty),
                                getString(R.string.sub_criterias_empty_hair)),
                        null);
            } else {
                criteria = CriteriaManager.findCriteriaById(
                        mGroups,
                        Criteria.CRITERIA_JOB);
                if (criteria != null && ((!criteria.hasSelectedValue()) ||
                        (criteria.hasSelectedValue() &&
                                criteria.getSelectedValues().get(0).getId() == -1))) {
                    formIsOkay = false;
                    new ErrorDialog(
                            getActivity(),
                            String.format(getString(R.string.sub_criterias_empty),
                                    getString(R.string.sub_criterias_empty_job)),
                            null);
                }
            }
        }
        return formIsOkay;
    }
}

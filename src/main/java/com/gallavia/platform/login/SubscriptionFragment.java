/*
 * Drives the sign-up form: populateView binds the gender spinner, birth-date picker, email and
 * login fields, CGU checkbox and the subscribe and Facebook buttons. onPause saves the typed email
 * and login into fields and drops the listeners, and onResume rebuilds the view from those fields.
 * Pressing subscribe runs checkForm, which stops at the first failing rule and shows one dialog,
 * so only a fully valid form reaches onClickOnSubscribe. That method waits for the Iovation
 * blackbox, calls the Register route, then either creates the ConnectedUser and hands over to
 * LoginActivity through onUserCreated or shows a server error.
 */
package com.gallavia.platform.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.BaseFragment;
import com.gallavia.platform.Channel;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.ConnectedUser.ConnectionType;
import com.gallavia.platform.Gender;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.tools.Strings;
import com.gallavia.platform.ui.EZButton;
import com.gallavia.platform.ui.EZCheckBox;
import com.gallavia.platform.ui.EZCheckBox.EZCheckBoxListener;
import com.gallavia.platform.ui.EZDatePickerFragment;
import com.gallavia.platform.ui.EZDatePickerFragment.EZDatePickerFragmentListener;
import com.gallavia.platform.ui.EZEditTextDeletable;
import com.gallavia.platform.ui.EZSpinner;
import com.gallavia.platform.ui.EZSpinner.EZSpinnerListener;
import com.gallavia.platform.ui.EZSpinner.SpinnerItem;
import com.gallavia.platform.ui.ErrorDialog;
import com.gallavia.platform.ui.ErrorDialog.ErrorDialogListener;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.tracking.Ad4Screen.RegistrationType;
import com.gallavia.tracking.AdjustTracking;
import com.gallavia.tracking.Iovation;
import com.gallavia.tracking.Iovation.IovationBlackboxListener;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class SubscriptionFragment extends BaseFragment {

    private static final String TAG = "SubscriptionFragment";

    private View mView;
    /**
     * Starts as MALE. The spinner listener changes it, it picks the CGU text and the spinner
     * selection, and its value is sent as gender_id.
     */
    private Gender mGender = Gender.MALE;
    /**
     * Stays null until the date picker first opens. After that the same object is changed in
     * place, and it is formatted both for display and for the request.
     */
    private GregorianCalendar mBirthDate;
    /**
     * mEmail and mWantedPseudo hold the field texts captured in onPause so populateView can put
     * them back. mWantedPseudo is also refreshed at submit time and then compared with the
     * server's display name.
     */
    private String mEmail;
    private String mWantedPseudo;
    /**
     * Mirrors the checkbox only so its state survives a pause. checkForm reads the checkbox itself
     * through cguChecked.
     */
    private boolean mCGUAccepted;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.subscription_layout, container, false);
        return mView;
    }

    @Override public boolean stackFragmentForBack() {
        return true;
    }

    @Override public boolean keepInMemory() {
        return false;
    }

    @Override public String getDisplayTitle(Context context) {
        return context.getString(R.string.subscription_actionbar);
    }

    /**
     * Field texts are read before the listeners are detached, because populateView rewrites both
     * edit texts from mEmail and mWantedPseudo on the next resume.
     */
    @Override public void onPause() {
        if (mView != null) {
            mEmail = getEMail();
            mWantedPseudo = getLogin();
            removeListeners(mView);
        }
        super.onPause();

    }

    @Override public void onResume() {
        super.onResume();
        if (mView != null) {
            populateView(mView);
        }
        // pre-build the Iovation blackbox
        Iovation.getInstance().buildBlackbox(getActivity().getApplicationContext(), null);
    }

    /**
     * Detaches the listeners that populateView attached, so spinner, checkbox and click callbacks
     * stop reaching this fragment until populateView attaches fresh ones.
     */
    private void removeListeners(View view) {
        EZSpinner spinnerGender = (EZSpinner) view.findViewById(R.id.spinnerGender);
        spinnerGender.setListener(null);
        EZCheckBox cguCheckView = (EZCheckBox) view.findViewById(R.id.cguCheckView);
        cguCheckView.setListener(null);
        view.findViewById(R.id.cguTextView).setOnClickListener(null);
        view.findViewById(R.id.subscribeButton).setOnClickListener(null);
        view.findViewById(R.id.facebookButton).setOnClickListener(null);
        view.findViewById(R.id.dateView).setOnClickListener(null);
    }

    private void populateView(View view) {

        Context context = getActivity();

        // Init le spinner de genre
        EZSpinner spinnerGender = (EZSpinner) mView.findViewById(R.id.spinnerGender);
        SpinnerItem itemMan = new SpinnerItem(context, Gender.MALE.getValue(), R.string.subspinner_man);
        SpinnerItem itemWoman = new SpinnerItem(context, Gender.FEMALE.getValue(), R.string.subspinner_woman);
        SpinnerItem itemCouple = new SpinnerItem(context, Gender.COUPLE.getValue(), R.string.subspinner_couple);

        // Chooses the item matching the current gender. A null mGender leaves selectedSpinner
        // null, and any value other than MALE or FEMALE selects the couple item.
        SpinnerItem selectedSpinner = null;
        if (mGender != null) {
            if (mGender == Gender.MALE) {
                selectedSpinner = itemMan;
            } else if (mGender == Gender.FEMALE) {
                selectedSpinner = itemWoman;
            } else {
                selectedSpinner = itemCouple;
            }

        }
        ArrayList<SpinnerItem> items = new ArrayList<>();
        items.add(itemMan);
        items.add(itemWoman);
        // The couple choice is offered only when the channel type is SEXY. The other channels list
        // just man and woman.
        if (new Channel(context).getType() == Channel.ChannelType.SEXY) {
            items.add(itemCouple);
        }
        spinnerGender.setList(items, selectedSpinner);
        spinnerGender.setListener(new EZSpinnerListener() {
            @Override public void onItemSelected(SpinnerItem item) {
                Log.i(TAG, "selected item " + item.getId() + ": " + item.getTitle());
                // Converts the item id back into a Gender, falling back to MALE when the id maps
                // to nothing.
                mGender = Gender.getGender(item.getId(), Gender.MALE);
                // mise-à-jour du texte pour les CGU
                updateCGUText();
            }
        });

        // Click sur date de naissance
        View dateView = view.findViewById(R.id.dateView);
        dateView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                displayDatePicker();
            }
        });
        if (mBirthDate != null) {
            updateDateDisplay();
        }

        // EMail
        EZEditTextDeletable emailView = (EZEditTextDeletable) view.findViewById(R.id.emailView);
        emailView.setInputTypeEmail();
        emailView.getEditText().setText(mEmail);
        // When the email field loses focus, the login field is overwritten with
        // Strings.getValidPseudo of the email. This replaces whatever login was typed before.
        emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String emailPseudoPart = Strings.getValidPseudo(getEMail());
                    EZEditTextDeletable loginView = (EZEditTextDeletable) mView.findViewById(R.id.loginView);
                    loginView.getEditText().setText(emailPseudoPart);
                }
            }
        });

        // Pseudo GallaVia
        EZEditTextDeletable loginView = (EZEditTextDeletable) view.findViewById(R.id.loginView);
        loginView.getEditText().setText(mWantedPseudo);
        loginView.setCloseKeyboardOnNext(true);

        // C.G.U
        EZCheckBox cguCheckView = (EZCheckBox) view.findViewById(R.id.cguCheckView);
        cguCheckView.setChecked(mCGUAccepted);
        cguCheckView.setListener(new EZCheckBoxListener() {
            @Override public void onCheckChanged(boolean isChecked) {
                mCGUAccepted = isChecked;
            }
        });
        TextView cguTextView = (TextView) view.findViewById(R.id.cguTextView);
        cguTextView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                // Assumes the host is a LoginActivity. getActivity() is null once the fragment is
                // detached, so the click then does nothing.
                LoginActivity act = (LoginActivity) getActivity();
                if (act != null) {
                    act.onClickedOnCGU();
                }
            }
        });
        // Sets the CGU text once for the restored gender, because the spinner listener updates it
        // only on later selections.
        updateCGUText();

        // Bouton Valider
        EZButton subscribeButton = (EZButton) view.findViewById(R.id.subscribeButton);
        subscribeButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                boolean success = checkForm();
                if (success) {
                    onClickOnSubscribe();
                }
            }

        });

        // Bouton Facebook
        Button facebookButton = (Button) view.findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                LoginActivity act = (LoginActivity) getActivity();
                if (act != null) {
                    act.onClickOnFacebookConnection();
                }
            }
        });
    }

    /**
     * Opens the picker on mBirthDate. If the user rejects an under-age date, the error dialog
     * reopens this same method, so the user loops until an adult date is picked.
     */
    private void displayDatePicker() {
        // Etape 1 : demande la date de naissance
        if (mBirthDate == null) {
            // Si aucune date de naissance n'a été entrée, on met la date
            // par défaut à 25 ans
            mBirthDate = new GregorianCalendar();
            // Default: today minus 25 years, then month index 5 (June, because Calendar months
            // count from 0) and day 25.
            mBirthDate.add(GregorianCalendar.YEAR, -25);
            mBirthDate.set(GregorianCalendar.MONTH, 5);
            mBirthDate.set(GregorianCalendar.DAY_OF_MONTH, 25);
        }

        EZDatePickerFragment datePicker = new EZDatePickerFragment();
        datePicker.setDate(mBirthDate);
        datePicker.show(getChildFragmentManager(), "datePicker");

        // Only accepted dates are copied into mBirthDate. An under-age pick leaves the previous
        // value untouched.
        datePicker.setListener(new EZDatePickerFragmentListener() {
            @Override public void onDateChanged(GregorianCalendar date) {
                // Verifie que l'utilisateur n'est pas trop jeune
                GregorianCalendar limitDate = new GregorianCalendar();
                // Example: a birth date 17 years ago falls after this limit (today minus 18 years)
                // and is rejected, while one exactly 18 years ago plus a day earlier passes.
                limitDate.add(GregorianCalendar.YEAR, -18);
                if (date.after(limitDate)) {
                    new ErrorDialog(getActivity(), R.string.subscription_minor, new ErrorDialogListener() {
                        @Override public void onDialogClose(boolean validate) {
                            displayDatePicker();
                        }
                    });
                } else {
                    // Copies the time into the existing calendar rather than keeping the picker's
                    // object.
                    mBirthDate.setTimeInMillis(date.getTimeInMillis());
                    updateDateDisplay();
                }
            }
        });
    }

    private void updateDateDisplay() {
        TextView dateView = (TextView) mView.findViewById(R.id.dateView);
        // LONG style in the device's default locale; this is only for display. The request uses
        // its own fixed format.
        DateFormat formatter = SimpleDateFormat.getDateInstance(DateFormat.LONG);
        Date realDate = new Date(mBirthDate.getTimeInMillis());
        String dateDisplay = formatter.format(realDate);
        dateView.setText(dateDisplay);
    }

    private void updateCGUText() {
        TextView cguTextView = (TextView) mView.findViewById(R.id.cguTextView);
        if (cguTextView != null) {
            // Every gender except FEMALE, COUPLE included, gets the male wording.
            cguTextView.setText(getText(mGender != Gender.FEMALE ? R.string.subscription_major_male : R.string.subscription_major_female));
        }
    }

    /**
     * Checks run in a fixed order: date, email present, email format, login present, login rules,
     * CGU. Only the first failure shows a dialog, and most dialogs then move focus to the
     * offending field or reopen the picker.
     */
    private boolean checkForm() {
        boolean valid = false;
        if (mBirthDate == null) {
            new ErrorDialog(getActivity(), R.string.subscription_no_date, new ErrorDialogListener() {
                @Override public void onDialogClose(boolean validate) {
                    displayDatePicker();
                }
            });
        } else if (getEMail() == null) {
            new ErrorDialog(getActivity(), R.string.subscription_no_email, new ErrorDialogListener() {
                @Override public void onDialogClose(boolean validate) {
                    mView.findViewById(R.id.emailView).requestFocus();
                }
            });
        } else if (!Strings.isEmail(getEMail())) {
            new ErrorDialog(getActivity(), R.string.subscription_invalid_email, new ErrorDialogListener() {
                @Override public void onDialogClose(boolean validate) {
                    mView.findViewById(R.id.emailView).requestFocus();
                }
            });
        } else if (getLogin() == null) {
            new ErrorDialog(getActivity(), R.string.subscription_no_login, new ErrorDialogListener() {
                @Override public void onDialogClose(boolean validate) {
                    mView.findViewById(R.id.loginView).requestFocus();
                }
            });
        } else {
            // Strings.isPseudo returns an error message to show, or null when the login is
            // acceptable.
            String pseudoErrorMessage = Strings.isPseudo(getActivity(), getLogin());
            if (pseudoErrorMessage != null) {
                new ErrorDialog(getActivity(), pseudoErrorMessage, new ErrorDialogListener() {
                    @Override public void onDialogClose(boolean validate) {
                        mView.findViewById(R.id.loginView).requestFocus();
                    }
                });
            } else if (!cguChecked()) {
                new ErrorDialog(getActivity(), R.string.subscription_no_cgu, null);
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Empty text is turned into null, so checkForm's null checks also reject empty fields;
     * getLogin does the same for the login field.
     */
    private String getEMail() {
        EZEditTextDeletable emailView = (EZEditTextDeletable) mView.findViewById(R.id.emailView);
        String email = emailView.getText();
        if (email != null && email.isEmpty()) {
            email = null;
        }
        return email;
    }

    private String getLogin() {
        EZEditTextDeletable loginView = (EZEditTextDeletable) mView.findViewById(R.id.loginView);
        String login = loginView.getText();
        if (login != null && login.isEmpty()) {
            login = null;
        }
        return login;
    }

    private boolean cguChecked() {
        EZCheckBox cguCheckView = (EZCheckBox) mView.findViewById(R.id.cguCheckView);
        return cguCheckView.isChecked();
    }

    /**
     * A loading dialog covers the whole flow. It is dismissed in the web-service callback only
     * when the activity is still present and the route is Register.
     */
    private void onClickOnSubscribe() {
        // faire l'inscription avec les paramètres transmis.
        final LoadingDialog dialog = new LoadingDialog(getActivity());
        dialog.show();

        // The request is built only after the blackbox callback fires. The blackbox may be null
        // and is sent as the bb parameter either way.
        Iovation.getInstance().buildBlackbox(getContext().getApplicationContext(), new IovationBlackboxListener() {
            @Override public void onBlackboxBuilded(@Nullable final String blackbox) {
                // Prepare les parametres
                String reachability = "wifi";
                WebServices ws = WebServices.getInstance();
                EasyMap params = new EasyMap();
                // Locale.US keeps the yyyy-MM-dd output in ASCII digits whatever the device locale
                // is; for example, 2000-06-25.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String birthday = formatter.format(new Date(mBirthDate.getTimeInMillis()));
                Locale locale = Locale.getDefault();
                // Only the language code is sent, for example "fr" for a French locale, with no
                // country part.
                String language = locale.getLanguage();
                mWantedPseudo = getLogin(); // Store to check it when create the
                                            // account

                params.put("born_date", birthday);
                params.put("email", getEMail());
                params.put("gender_id", mGender.getValue());
                params.put("display_name", mWantedPseudo);
                params.put("language", language);
                params.put("reachability", reachability);
                params.put("bb", blackbox);
                ws.callService(getActivity(), new Route(Route.RouteEnum.Register), params, new WebServicesCallbacks() {
                    @Override public void onWebResult(Context context, ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras,
                            EZJson resultJSon) {
                        BaseActivity activity = (BaseActivity) getActivity();
                        // Ignores results for other routes and results arriving after the fragment
                        // lost its activity.
                        if (activity != null && route == Route.RouteEnum.Register) {
                            dialog.dismiss();
                            // Success needs both a token and a user object and a non-null
                            // ConnectedUser. Anything less falls through to the errors object,
                            // then to the generic message.
                            if (resultCode.isSuccess() && resultJSon.isValid()) {
                                String sessionToken = EZJson.getString(resultJSon, "token");
                                JSONObject user = EZJson.getJSONObject(resultJSon, "user");
                                if (sessionToken != null && user != null) {
                                    activity.getAd4Screen().trackRegistration(RegistrationType.Direct);
                                    AdjustTracking.trackEvent(getActivity().getApplicationContext(), AdjustTracking.Event.Register);
                                    ConnectedUser connectedUser = ConnectedUser.createInstance(activity, ConnectionType.USER_CONNECTION, user, null, sessionToken);
                                    if (connectedUser != null) {
                                        onUserCreated(connectedUser);
                                        return;
                                    }
                                }
                                // Field errors from the server are shown before the generic
                                // message. The return avoids a second dialog.
                                JSONObject errors = EZJson.getJSONObject(resultJSon, "errors");
                                if (errors != null) {
                                    displayUserErrors(errors);
                                    return;
                                }
                            }
                            // Reached on failure codes, on invalid JSON, or on success without a
                            // usable user and without an errors object.
                            String message = resultJSon.getMessage(context, true);
                            displayErrorMessage(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows only the first key that has a string message, and then stops. Other field errors are
     * not displayed.
     */
    private void displayUserErrors(JSONObject errors) {
        Iterator<?> keys = errors.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (key != null) {
                String errorMessage = EZJson.getString(errors, key);
                if (errorMessage != null) {
                    displayErrorMessage(errorMessage);
                    break;
                }
            }
        }
    }

    private void displayErrorMessage(String errorMessage) {
        new ErrorDialog(getActivity(), errorMessage, null);
    }

    /**
     * The server may assign a different display name than the one requested. Example: asking for
     * "anna" and getting "anna12" shows the name-changed dialog with "anna12" filled into the
     * message before continuing.
     */
    private void onUserCreated(ConnectedUser user) {
        String pseudo = user.getDisplayName();
        if (pseudo.equals(mWantedPseudo)) {
            LoginActivity activity = (LoginActivity) getActivity();
            activity.onUserCreated();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sub_namechanged_title);
            String format = getActivity().getString(R.string.sub_namechanged_message);
            String message = String.format(format, pseudo);
            builder.setMessage(message);
            // Confirming and cancelling both end in activity.onUserCreated(), so the dialog only
            // informs the user and cannot block completion.
            builder.setPositiveButton(R.string.sub_namechanged_button, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    LoginActivity activity = (LoginActivity) getActivity();
                    activity.onUserCreated();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    LoginActivity activity = (LoginActivity) getActivity();
                    activity.onUserCreated();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

}

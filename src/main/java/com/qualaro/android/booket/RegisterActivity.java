/*
 * Runs every account flow inside one activity. show reads the int extra "type" from the current
 * intent, inflates the matching layout and wires its views into a fresh RegisterViews. openType
 * and onNewIntent swap in a new intent and call show again rather than opening another screen.
 * Each button checks its fields, puts its LoadingButton into Loading and starts a network request
 * with this activity as the callback. The matching callback resets the button, then either stores
 * the result through AppDataManager and finishes, or passes the ResultHolder to ErrorMessages.
 * Google sign-in leaves through startActivityForResult and returns in onActivityResult.
 */
package com.qualaro.android.booket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.qualaro.android.booket.adapters.CityAdapter;
import com.qualaro.android.booket.adapters.DegreeAdapter;
import com.qualaro.android.booket.adapters.StudyFieldAutoCompleteAdapter;
import com.qualaro.android.booket.adapters.UniversityAutoCompleteAdapter;
import com.qualaro.android.booket.api2.PostProfileRequest;
import com.qualaro.android.booket.customviews.DelayAutoCompleteTextView;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.network.auth.GoogleLoginRequest;
import com.qualaro.android.booket.network.auth.LoginRequest;
import com.qualaro.android.booket.network.auth.LogoutRequest;
import com.qualaro.android.booket.network.auth.PhoneVerifyRequest;
import com.qualaro.android.booket.network.auth.RegisterRequest;
import com.qualaro.android.booket.network.auth.ResendVerifyRequest;
import com.qualaro.android.booket.network.auth.ResetPasswordRequest;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.ResultHolder;

/**
 * Account screen, chosen by the int extra "type": 1 and 3 log in (1 when a screen needs a login),
 * 2 sign up, 5 reset the password with a code sent to the phone, 6 log out, 7 change profile,
 * 9 forced update ("needUpdateUrl", "needUpdateMessage"), 10 maintenance ("maintenanceMessage").
 */
public class RegisterActivity extends AppCompatActivity implements LoginRequest.LoginCallback,
        RegisterRequest.RegisterCallback, GoogleLoginRequest.GoogleLoginCallback,
        PhoneVerifyRequest.PhoneVerifyCallback, ResendVerifyRequest.ResendVerifyCallback,
        ResetPasswordRequest.ResetPasswordCallback, LogoutRequest.LogoutCallback,
        PostProfileRequest.PostProfileCallback {

    /**
     * Pairs the Google sign-in intent with its answer in onActivityResult, where any other request
     * code is ignored.
     */
    public static int GOOGLE_SIGN_IN_REQUEST_CODE = 1044;

    /**
     * Set from the intent by each show call; initLogin and initMessage read it to pick the message
     * and the button's action.
     */
    int type;
    /**
     * Each show call replaces this with a fresh holder, so views from the former type are dropped
     * instead of being reused.
     */
    RegisterViews views;
    /**
     * Filled only by a successful onPhoneCodeSent and read by the reset request; until a code has
     * been sent it is null.
     */
    String trackingCode;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        // Frame 0 is the method that created the Throwable, so each half of the tag is the source
        // line of that method's own return statement.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All layout work happens in show, so a first start and a later intent build the screen
        // the same way.
        show();
    }

    /**
     * The screen is singleTop, so that the many requests answering 426 or 503 open it once: a start
     * while it is on top shows the new type here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first: show reads the type from getIntent, which would otherwise
        // still return the first intent.
        setIntent(intent);
        show();
    }

    private void show() {
        // A missing extra gives 0, which falls to the default branch and closes the screen.
        type = getIntent().getIntExtra("type", 0);
        views = new RegisterViews();
        switch (type) {
            case 1:
            // Types 1 and 3 share one layout; initLogin uses the type only to show or hide the
            // reason text.
            case 3:
                setContentView(R.layout.activity_register_login);
                initTopBar(getString(R.string.label_login));
                initLogin();
                break;
            case 2:
                setContentView(R.layout.activity_register_sign_up);
                initTopBar(getString(R.string.label_sign_up));
                initSignUp();
                break;
            case 5:
                setContentView(R.layout.activity_register_reset);
                initTopBar(getString(R.string.label_change_password));
                initResetPassword();
                break;
            case 6:
                setContentView(R.layout.activity_register_message);
                initTopBar(getString(R.string.label_logout));
                // Log out needs no data from the intent; its button's action is chosen in
                // initMessage from type 6.
                initMessage(getString(R.string.register_logout_text), getString(R.string.label_logout));
                break;
            case 7:
                setContentView(R.layout.activity_register_profile);
                initTopBar(getString(R.string.label_change_profile));
                initProfile();
                break;
            case 9:
                setContentView(R.layout.activity_register_message);
                initTopBar(getString(R.string.register_update_title));
                // The text comes from the intent, and the button opens needUpdateUrl, which is
                // also read from the intent.
                initMessage(getIntent().getStringExtra("needUpdateMessage"), getString(R.string.register_update));
                break;
            case 10:
                setContentView(R.layout.activity_register_message);
                initTopBar(getString(R.string.register_maintenance_title));
                initMessage(getIntent().getStringExtra("maintenanceMessage"), getString(R.string.close));
                break;
            default:
                // An unknown type sets no layout and runs no init method, so views keeps only null
                // fields.
                finish();
        }
    }

    /**
     * Every layout used here must contain back and registerTitle, because each type calls this
     * before its own setup.
     */
    public void initTopBar(String title) {
        views.backButton = (ImageView) findViewById(R.id.back);
        views.titleText = (TextView) findViewById(R.id.registerTitle);
        views.titleText.setText(title);
        MainApplication.applyBoldTypeface(views.titleText);
        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes the activity from any step, because steps reached through openType
                // replace the intent rather than stacking new screens.
                finish();
            }
        });
    }

    public void initLogin() {
        views.messageText = (TextView) findViewById(R.id.registerMessage);
        views.usernameInput = (EditText) findViewById(R.id.registerUsername);
        views.passwordInput = (EditText) findViewById(R.id.registerPassword);
        views.loginButton = (LoadingButton) findViewById(R.id.registerLogin);
        views.googleButton = (LoadingButton) findViewById(R.id.registerGoogle);
        views.forgotPasswordButton = (TextView) findViewById(R.id.registerForgotPassword);
        views.signUpLink = (TextView) findViewById(R.id.registerGoSignUp);
        MainApplication.applyLightTypeface(views.messageText);
        MainApplication.applyLightTypeface(views.usernameInput);
        MainApplication.applyLightTypeface(views.passwordInput);
        MainApplication.applyBoldTypeface(views.forgotPasswordButton);
        MainApplication.applyBoldTypeface(views.signUpLink);
        // Type 1 comes from a screen that needs a login (basket, buying), so it says why.
        views.messageText.setVisibility(type == 1 ? View.VISIBLE : View.GONE);

        views.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "|" checks both fields, so each empty one shows its error.
                if (isEmpty(views.usernameInput) | isEmpty(views.passwordInput)) {
                    return;
                }
                // The button stays in Loading until onLoggedIn sets it back to Normal, on both
                // success and failure.
                views.loginButton.setState(LoadingButton.LoadingState.Loading);
                LoginRequest request = new LoginRequest(RegisterActivity.this);
                // The username is trimmed but the password is sent exactly as typed, so spaces
                // inside a password still count.
                request.addBodyParam("username", views.usernameInput.getText().toString().trim());
                request.addBodyParam("password", views.passwordInput.getText().toString());
                request.startRequest();
            }
        });
        views.googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks Google for an ID token issued for the server's client id, plus the email,
                // and onActivityResult sends both to the server.
                GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.google_server_client_id))
                        .requestEmail()
                        .build();
                // The answer comes back to onActivityResult under GOOGLE_SIGN_IN_REQUEST_CODE,
                // where the account is read from GoogleSignIn.
                startActivityForResult(GoogleSignIn.getClient(RegisterActivity.this, options).getSignInIntent(), GOOGLE_SIGN_IN_REQUEST_CODE);
            }
        });
        views.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches this screen to the reset step in place; the login views are dropped
                // with the old RegisterViews.
                openType(5);
            }
        });
        views.signUpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-up replaces the login layout in place, and its own login link comes back
                // through type 3.
                openType(2);
            }
        });
    }

    public void initSignUp() {
        views.firstnameInput = (EditText) findViewById(R.id.registerFirstname);
        views.lastnameInput = (EditText) findViewById(R.id.registerLastname);
        views.emailInput = (EditText) findViewById(R.id.registerEmail);
        views.phoneInput = (EditText) findViewById(R.id.registerPhone);
        views.passwordInput = (EditText) findViewById(R.id.registerPassword);
        views.policyText = (TextView) findViewById(R.id.registerPolicy);
        views.signUpButton = (LoadingButton) findViewById(R.id.registerSignUp);
        views.loginLink = (TextView) findViewById(R.id.registerGoLogin);
        MainApplication.applyLightTypeface(views.policyText);
        MainApplication.applyBoldTypeface(views.loginLink);
        // The policy text comes from AppDataManager, and onRegistered marks it accepted once
        // sign-up succeeds.
        views.policyText.setText(AppDataManager.getInstance().getPolicyText());

        views.signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks all five fields with "|", so each empty one gets its own error before the
                // form is refused.
                if (isEmpty(views.firstnameInput) | isEmpty(views.lastnameInput) | isEmpty(views.emailInput)
                        | isEmpty(views.phoneInput) | isEmpty(views.passwordInput)) {
                    return;
                }
                views.signUpButton.setState(LoadingButton.LoadingState.Loading);
                RegisterRequest request = new RegisterRequest(RegisterActivity.this);
                request.addBodyParam("firstname", views.firstnameInput.getText().toString().trim());
                request.addBodyParam("lastname", views.lastnameInput.getText().toString().trim());
                request.addBodyParam("email", views.emailInput.getText().toString().trim());
                request.addBodyParam("phone", views.phoneInput.getText().toString().trim());
                request.addBodyParam("password", views.passwordInput.getText().toString());
                // The button stays in Loading until onRegistered resets it.
                request.startRequest();
            }
        });
        views.loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back as type 3, so the login opens without the reason text shown for type
                // 1.
                openType(3);
            }
        });
    }

    public void initResetPassword() {
        views.messageText = (TextView) findViewById(R.id.registerMessage);
        views.phoneInput = (EditText) findViewById(R.id.registerPhone);
        views.sendCodeButton = (LoadingButton) findViewById(R.id.registerSendCode);
        views.codeLayout = (LinearLayout) findViewById(R.id.registerCodeLayout);
        views.codeInput = (EditText) findViewById(R.id.registerCode);
        views.passwordInput = (EditText) findViewById(R.id.registerPassword);
        views.resetButton = (LoadingButton) findViewById(R.id.registerResetPassword);
        views.resendButton = (TextView) findViewById(R.id.registerResendCode);
        MainApplication.applyLightTypeface(views.messageText);
        MainApplication.applyBoldTypeface(views.resendButton);
        // A logged-in user changes the password of the own phone.
        Account account = AppDataManager.getInstance().getAccount();
        // The phone is filled in only when the user is logged in and the account has a phone;
        // otherwise the field stays empty and editable.
        if (AppDataManager.getInstance().isLoggedIn() && account != null && account.phone != null) {
            views.phoneInput.setText(account.phone);
        }

        views.sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEmpty(views.phoneInput)) {
                    return;
                }
                // Stays in Loading until onPhoneCodeSent; on success that callback also hides this
                // button.
                views.sendCodeButton.setState(LoadingButton.LoadingState.Loading);
                PhoneVerifyRequest request = new PhoneVerifyRequest(RegisterActivity.this);
                request.addBodyParam("phone", views.phoneInput.getText().toString().trim());
                request.startRequest();
            }
        });
        views.resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resend has no empty check and no loading state. It sends the phone field as it
                // stands, which onPhoneCodeSent has locked after the first code.
                ResendVerifyRequest request = new ResendVerifyRequest(RegisterActivity.this);
                request.addBodyParam("phone", views.phoneInput.getText().toString().trim());
                request.startRequest();
            }
        });
        views.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the code and the new password are checked here, because the phone was
                // checked and locked when the code was sent.
                if (isEmpty(views.codeInput) | isEmpty(views.passwordInput)) {
                    return;
                }
                views.resetButton.setState(LoadingButton.LoadingState.Loading);
                ResetPasswordRequest request = new ResetPasswordRequest(RegisterActivity.this);
                request.addBodyParam("phone", views.phoneInput.getText().toString().trim());
                // This is the tracking code stored by onPhoneCodeSent, so it ties the typed code
                // to that send.
                request.addBodyParam("tracking_code", trackingCode);
                request.addBodyParam("code", views.codeInput.getText().toString().trim());
                request.addBodyParam("password", views.passwordInput.getText().toString());
                request.startRequest();
            }
        });
    }

    public void initProfile() {
        views.firstnameInput = (EditText) findViewById(R.id.registerFirstname);
        views.lastnameInput = (EditText) findViewById(R.id.registerLastname);
        views.emailInput = (EditText) findViewById(R.id.registerEmail);
        views.phoneInput = (EditText) findViewById(R.id.registerPhone);
        views.cityInput = (DelayAutoCompleteTextView) findViewById(R.id.registerCity);
        views.degreeSpinner = (Spinner) findViewById(R.id.registerDegree);
        views.universityInput = (DelayAutoCompleteTextView) findViewById(R.id.registerUniversity);
        views.studyFieldInput = (DelayAutoCompleteTextView) findViewById(R.id.registerStudyField);
        views.addressInput = (EditText) findViewById(R.id.registerAddress);
        views.postalCodeInput = (EditText) findViewById(R.id.registerPostalCode);
        views.saveButton = (LoadingButton) findViewById(R.id.registerSaveProfile);

        // The adapters are final because the item listeners below read titles from them by
        // position.
        final CityAdapter cityAdapter = new CityAdapter(this);
        final DegreeAdapter degreeAdapter = new DegreeAdapter(this, true);
        final UniversityAutoCompleteAdapter universityAdapter = new UniversityAutoCompleteAdapter(this);
        final StudyFieldAutoCompleteAdapter studyFieldAdapter = new StudyFieldAutoCompleteAdapter(this);
        views.cityInput.setAdapter(cityAdapter);
        views.degreeSpinner.setAdapter(degreeAdapter);
        views.universityInput.setAdapter(universityAdapter);
        views.studyFieldInput.setAdapter(studyFieldAdapter);
        views.cityInput.setAutoCompleteDelay(300);
        views.universityInput.setAutoCompleteDelay(300);
        views.studyFieldInput.setAutoCompleteDelay(300);
        // The adapters' items have no toString, so a picked item's title is put in the field here,
        // without filtering again.
        views.cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes the adapter's current filtered list, so the title shown matches
                // the row that was tapped.
                views.cityInput.setText(cityAdapter.getCity(position).title, false);
            }
        });
        views.universityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                views.universityInput.setText(universityAdapter.getUniversity(position).title, false);
            }
        });
        views.studyFieldInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                views.studyFieldInput.setText(studyFieldAdapter.getField(position).title, false);
            }
        });

        // Fields are filled only if an account is stored; account.user is read without a check, so
        // a stored account must carry a user.
        Account account = AppDataManager.getInstance().getAccount();
        if (account != null) {
            views.firstnameInput.setText(account.user.firstname);
            views.lastnameInput.setText(account.user.lastname);
            views.emailInput.setText(account.email);
            views.phoneInput.setText(account.phone);
            views.addressInput.setText(account.address);
            views.postalCodeInput.setText(account.postal_code);
            // A null city, university or study field leaves that field empty, so saving sends an
            // empty title for it.
            if (account.user.city != null) {
                views.cityInput.setText(account.user.city.title, false);
            }
            if (account.user.university != null) {
                views.universityInput.setText(account.user.university.title, false);
            }
            if (account.user.study_field != null) {
                views.studyFieldInput.setText(account.user.study_field.title, false);
            }
            // Position 0 is the "degree" placeholder.
            for (int i = 1; account.user.degree != null && i < degreeAdapter.getCount(); i++) {
                // Matches on token rather than title; TextUtils.equals also treats two null tokens
                // as equal. Each match sets the selection, so the last match wins. For example, if
                // the stored token equals the token at index 3, the spinner selects 3.
                if (TextUtils.equals(degreeAdapter.getDegree(i).token, account.user.degree.token)) {
                    views.degreeSpinner.setSelection(i);
                }
            }
        }

        views.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Profile fields have no empty check, so blank fields are sent as empty strings
                // after trimming.
                views.saveButton.setState(LoadingButton.LoadingState.Loading);
                PostProfileRequest request = new PostProfileRequest(RegisterActivity.this);
                // Changing the profile needs the session token that signIn stored.
                request.setBearerToken(AppDataManager.getInstance().getToken());
                request.addBodyParam("firstname", views.firstnameInput.getText().toString().trim());
                request.addBodyParam("lastname", views.lastnameInput.getText().toString().trim());
                request.addBodyParam("email", views.emailInput.getText().toString().trim());
                request.addBodyParam("phone", views.phoneInput.getText().toString().trim());
                request.addBodyParam("address", views.addressInput.getText().toString().trim());
                request.addBodyParam("postal_code", views.postalCodeInput.getText().toString().trim());
                // City, university and study field go by title, which the server looks up in its lists.
                request.addBodyParam("city", views.cityInput.getText().toString().trim());
                request.addBodyParam("university", views.universityInput.getText().toString().trim());
                request.addBodyParam("study_field", views.studyFieldInput.getText().toString().trim());
                // Position 0 is the placeholder, so degree is sent only once a real one is picked
                // and is left out of the body otherwise.
                if (views.degreeSpinner.getSelectedItemPosition() > 0) {
                    request.addBodyParam("degree", degreeAdapter.getDegree(views.degreeSpinner.getSelectedItemPosition()).token);
                }
                request.startRequest();
            }
        });
    }

    /**
     * Log out (6), forced update (9) and maintenance (10): a text and one button.
     */
    public void initMessage(String message, String action) {
        // Types 6, 9 and 10 all use this one layout, so the button's action depends on type.
        views.messageText = (TextView) findViewById(R.id.registerMessage);
        views.actionButton = (LoadingButton) findViewById(R.id.registerAction);
        MainApplication.applyLightTypeface(views.messageText);
        views.messageText.setText(message);
        views.actionButton.setText(action);
        views.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only log out makes a request and shows Loading; the other two types act at once.
                if (type == 6) {
                    views.actionButton.setState(LoadingButton.LoadingState.Loading);
                    LogoutRequest request = new LogoutRequest(RegisterActivity.this);
                    request.setBearerToken(AppDataManager.getInstance().getToken());
                    request.startRequest();
                } else if (type == 9) {
                    // Opens the update URL from the intent in another activity; this screen stays
                    // open behind it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("needUpdateUrl"))));
                } else {
                    // Type 10 lands here, and the button just closes the screen.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != GOOGLE_SIGN_IN_REQUEST_CODE) {
            return;
        }
        // The account is read from GoogleSignIn's stored last sign-in, not from data; a result
        // other than RESULT_OK is refused even if an account is stored.
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (resultCode != RESULT_OK || googleAccount == null) {
            // Logged as a failed Google login, even though the server was never asked.
            EventTracker.logLogin("google", false);
            MainApplication.showLongErrorToast(getString(R.string.register_google_failed));
            return;
        }
        // The button goes into Loading only here, not on the click, because the sign-in screen
        // sits in between.
        views.googleButton.setState(LoadingButton.LoadingState.Loading);
        GoogleLoginRequest request = new GoogleLoginRequest(this);
        // The ID token and the email always go into the query; the names are added only when
        // Google provides them, so no null is sent.
        request.addQueryParam("id_token", googleAccount.getIdToken());
        request.addQueryParam("email", googleAccount.getEmail());
        if (googleAccount.getGivenName() != null) {
            request.addQueryParam("firstname", googleAccount.getGivenName());
        }
        if (googleAccount.getFamilyName() != null) {
            request.addQueryParam("lastname", googleAccount.getFamilyName());
        }
        request.startRequest();
    }

    /**
     * An empty (or blank) field gets an error and refuses the form.
     */
    public boolean isEmpty(EditText input) {
        // Trimming makes a field of only spaces count as empty. The error is set on that field,
        // which is why callers join checks with "|" so that every field is marked.
        if (input.getText().toString().trim().length() == 0) {
            input.setError(getString(R.string.register_empty_field));
            return true;
        }
        return false;
    }

    public void openType(int newType) {
        // The new intent carries only the type, so earlier extras such as needUpdateUrl are
        // dropped; show then rebuilds the screen in place.
        setIntent(new Intent(this, RegisterActivity.class).putExtra("type", newType));
        show();
    }

    /**
     * Keeps the session of a login, sign-up or password reset: the token, the logged-in flag of the
     * library tab, and the user, which also reloads the library and the basket and tells the
     * screens. The request has already stored the device secret key.
     */
    public void signIn(String token, Account account) {
        AppDataManager.getInstance().setToken(token);
        AppDataManager.getInstance().setLoggedIn(true);
        AppDataManager.getInstance().updateAccount(account);
        // Finishing returns to whichever screen opened this one, now with the session set.
        finish();
    }

    @Override
    public void onLoggedIn(ResultHolder result, String token, Account user) {
        // The event is logged for both success and failure, before the result is acted on.
        EventTracker.logLogin("email", result.success);
        // The button is reset before the result is checked, so a failed login can be tried again
        // at once.
        views.loginButton.setState(LoadingButton.LoadingState.Normal);
        if (result.success) {
            signIn(token, user);
        } else {
            ErrorMessages.showError(result);
        }
    }

    @Override
    public void onRegistered(ResultHolder result, String token, Account user) {
        EventTracker.logSignUp("email", result.success);
        views.signUpButton.setState(LoadingButton.LoadingState.Normal);
        if (result.success) {
            // Signing up accepts the policy shown above the button.
            AppDataManager.getInstance().setPolicyAccepted(true);
            signIn(token, user);
        } else {
            ErrorMessages.showError(result);
        }
    }

    @Override
    public void onGoogleLoggedIn(ResultHolder result, String token, Account user, boolean signup) {
        // signup tells whether the server created a new account, so one Google flow is logged as
        // either a sign-up or a login.
        if (signup) {
            EventTracker.logSignUp("google", result.success);
        } else {
            EventTracker.logLogin("google", result.success);
        }
        views.googleButton.setState(LoadingButton.LoadingState.Normal);
        if (result.success) {
            signIn(token, user);
        } else {
            ErrorMessages.showError(result);
        }
    }

    @Override
    public void onPhoneCodeSent(ResultHolder result, String trackingCode) {
        views.sendCodeButton.setState(LoadingButton.LoadingState.Normal);
        if (result.success) {
            // Kept for the reset request, which must send it back together with the code.
            this.trackingCode = trackingCode;
            views.messageText.setText(getString(R.string.register_code_sent, views.phoneInput.getText().toString().trim()));
            // The code and password step is shown and the phone is locked, so the code stays tied
            // to the number it was sent to; resend uses that number as well.
            views.codeLayout.setVisibility(View.VISIBLE);
            views.sendCodeButton.setVisibility(View.GONE);
            views.phoneInput.setEnabled(false);
        } else {
            ErrorMessages.showError(result);
        }
    }

    @Override
    public void onResent(ResultHolder result) {
        // Resend never set a loading state, so there is nothing to reset; only a toast or an error
        // is shown.
        if (result.success) {
            MainApplication.showShortToast(getString(R.string.register_code_resent));
        } else {
            ErrorMessages.showError(result);
        }
    }

    @Override
    public void onPasswordReset(ResultHolder result, String token, Account user) {
        // A successful reset signs the user in with the returned token and account, in the same
        // way as a login.
        views.resetButton.setState(LoadingButton.LoadingState.Normal);
        if (result.success) {
            signIn(token, user);
        } else {
            ErrorMessages.showError(result);
        }
    }

    @Override
    public void onLoggedOut(ResultHolder result) {
        views.actionButton.setState(LoadingButton.LoadingState.Normal);
        if (result.success) {
            // Clears the session, the library and its files; the screens hear it through their
            // listeners.
            AppDataManager.getInstance().resetAll();
            // The logged-in flag is cleared as its own step after resetAll.
            AppDataManager.getInstance().setLoggedIn(false);
            finish();
        } else {
            ErrorMessages.showError(result);
        }
    }

    @Override
    public void onResult(ResultHolder result, Account account) {
        views.saveButton.setState(LoadingButton.LoadingState.Normal);
        if (result.success) {
            // The account returned by the server is stored rather than the typed fields, so the
            // server's version of the profile is what gets kept.
            AppDataManager.getInstance().updateAccount(account);
            MainApplication.showShortToast(getString(R.string.register_profile_saved));
            finish();
        } else {
            ErrorMessages.showError(result);
        }
    }

    public static String lineNumber() {
        // Returns the source line of this return statement, which lineTag uses as the second half
        // of its tag.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    /**
     * Views of the shown type; the others stay null.
     */
    public static class RegisterViews {
        ImageView backButton;
        TextView titleText;
        /**
         * Shared by login, reset and the message types; on reset, onPhoneCodeSent replaces its
         * text with the phone number.
         */
        TextView messageText;
        TextView policyText;
        EditText usernameInput;
        /**
         * Login, sign-up and reset all look this field up by registerPassword, so it holds
         * whichever one is shown.
         */
        EditText passwordInput;
        EditText firstnameInput;
        EditText lastnameInput;
        EditText emailInput;
        /**
         * On reset this field is locked after a code is sent; the reset and resend requests then
         * read the locked number.
         */
        EditText phoneInput;
        EditText codeInput;
        EditText addressInput;
        EditText postalCodeInput;
        DelayAutoCompleteTextView cityInput;
        DelayAutoCompleteTextView universityInput;
        DelayAutoCompleteTextView studyFieldInput;
        Spinner degreeSpinner;
        /**
         * Shown by onPhoneCodeSent and holding the code and password inputs of the reset step.
         */
        LinearLayout codeLayout;
        LoadingButton loginButton;
        LoadingButton googleButton;
        LoadingButton signUpButton;
        LoadingButton sendCodeButton;
        LoadingButton resetButton;
        LoadingButton saveButton;
        LoadingButton actionButton;
        TextView forgotPasswordButton;
        TextView signUpLink;
        TextView loginLink;
        TextView resendButton;
    }
}

/*
 * The screen checks the e-mail and password fields, saves the remember-me choice, and sends a User
 * carrying only the e-mail and the out password through LoginRequest on the spice manager. On
 * success OpenMapOnSuccess opens the map. The forgot-password button sends only the e-mail through
 * ForgotPassword and shows a toast when the server accepts it. Both buttons are routed through the
 * single onClick by view id.
 */
package no.prinerix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import no.prinerix.PreferencesManager;
import no.prinerix.R;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.ProgressErrorRequestListener;
import no.prinerix.network.request.ForgotPassword;
import no.prinerix.network.request.LoginRequest;
import no.prinerix.ui.base.BaseAppActivity;

import solutions.rii.bootstrap.util.Toaster;

/**
 * E-mail login. Failures, such as a wrong password, show the server's error text through the
 * progress listener.
 */
public class LoginActivity extends BaseAppActivity implements View.OnClickListener {

    private MaterialEditText mEmailView;
    private MaterialEditText mPasswordView;
    private CheckBox mRememberMeView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailView = (MaterialEditText) findViewById(R.id.email);
        mPasswordView = (MaterialEditText) findViewById(R.id.password);
        mRememberMeView = (CheckBox) findViewById(R.id.remember_me);

        // The e-mail field gets the format check and the required check; the password field only
        // the required check.
        EmptyValidator validator = new EmptyValidator(getString(R.string.error_field_required));
        mEmailView.addValidator(new RegexpValidator(getString(R.string.error_invalid_email),
                Patterns.EMAIL_ADDRESS.pattern()))
                .addValidator(validator);
        mPasswordView.addValidator(validator);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_forgot_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;

            case R.id.btn_forgot_password:
                forgotPassword();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        // android.R.id.home is the action bar's up button; finishing returns to whichever screen
        // started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void login() {
        // The && stops at the first failure, so while the e-mail is invalid the password is not
        // validated and shows no error yet.
        if (mEmailView.validate() && mPasswordView.validate()) {
            // Saved before the request runs, so the choice is kept even if the login then fails.
            new PreferencesManager(this).rememberMe().put(mRememberMeView.isChecked()).commit();

            User user = new User();
            user.setEmail(mEmailView.getText().toString());
            // The password goes only into the out field, which is serialised as "password" and is
            // never stored with the user.
            user.setOutPassword(mPasswordView.getText().toString());
            getSpiceManager().execute(new LoginRequest(this, user), new OpenMapOnSuccess(this));
        }
    }

    /**
     * Only the e-mail field is needed; the server sends the reset instructions to it.
     */
    private void forgotPassword() {
        if (mEmailView.validate()) {
            getSpiceManager().execute(new ForgotPassword(mEmailView.getText().toString()),
                    new ProgressErrorRequestListener<Void>(this) {
                        @Override
                        public void onRequestSuccess(Void aVoid) {
                            super.onRequestSuccess(aVoid);
                            // With no activity available when the answer arrives, no toast is
                            // shown.
                            Activity activity = getActivity();
                            if (activity != null) {
                                Toaster.showShort(activity, R.string.forgot_password_sent);
                            }
                        }
                    });
        }
    }

    /**
     * For login and sign-up: the request has already saved the user, so success only opens the
     * map, as the Facebook login on the landing screen does.
     */
    static class OpenMapOnSuccess extends ProgressErrorRequestListener<User> {

        OpenMapOnSuccess(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestSuccess(User user) {
            super.onRequestSuccess(user);
            Activity activity = getActivity();
            // Without an activity to start from, the map is not opened.
            if (activity != null) {
                MapsActivity.start(activity);
            }
        }
    }
}

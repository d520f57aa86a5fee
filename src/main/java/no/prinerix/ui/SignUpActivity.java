/*
 * Registers a new account. start() puts an optional User into the intent, and on first creation
 * onCreate hands it to UserEditFragment, added under a fixed tag. The sign-up menu action finds
 * the fragment by that tag, validates through it, and sends a RegisterRequest;
 * LoginActivity.OpenMapOnSuccess handles the answer.
 */
package no.prinerix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import no.prinerix.R;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.request.RegisterRequest;
import no.prinerix.ui.base.BaseAppActivity;
import no.prinerix.ui.fragment.UserEditFragment;

/**
 * Hosts UserEditFragment in create mode. The user passed in, for example one prefilled from
 * Facebook, may be null.
 */
public class SignUpActivity extends BaseAppActivity {

    private static final String EXTRA_USER = "user";
    /**
     * The tag ties the add in onCreate to the lookup in signUp, so both must use it.
     */
    private static final String TAG_USER_EDIT = "UserEdit";

    public static void start(Context context) {
        start(context, null);
    }

    public static void start(Context context, User user) {
        final Intent intent = new Intent(context, SignUpActivity.class);
        // A null user is allowed; getParcelableExtra then returns null, and the fragment starts
        // empty.
        intent.putExtra(EXTRA_USER, user);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // A recreated activity already has the restored fragment.
        if (savedInstanceState == null) {
            User user = getIntent().getParcelableExtra(EXTRA_USER);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, UserEditFragment.newInstance(user, false), TAG_USER_EDIT)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sign_up, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_sign_up) {
            signUp();
            result = true;
        } else if (item.getItemId() == android.R.id.home) {
            // Home finishes the screen rather than going to a parent, so the user returns to the
            // screen that opened sign-up.
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Sends nothing while a field fails validation; the fragment then shows the field's error.
     */
    private void signUp() {
        UserEditFragment fragment = (UserEditFragment) getSupportFragmentManager().findFragmentByTag(TAG_USER_EDIT);
        // A missing fragment is treated like a failed validation, so nothing is sent.
        User user = fragment != null ? fragment.validateAndGetUser() : null;
        if (user != null) {
            getSpiceManager().execute(new RegisterRequest(this, user), new LoginActivity.OpenMapOnSuccess(this));
        }
    }
}

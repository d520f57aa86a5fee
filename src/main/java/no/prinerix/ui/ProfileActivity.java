package no.prinerix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import no.prinerix.R;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.ProgressErrorRequestListener;
import no.prinerix.network.request.UpdateUserRequest;
import no.prinerix.ui.base.BaseAppActivity;
import no.prinerix.ui.fragment.UserEditFragment;

/**
 * Edits the logged-in user's profile. UserEditFragment without arguments runs in edit mode and
 * handles the password and payment info itself; this screen only saves.
 */
public class ProfileActivity extends BaseAppActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new UserEditFragment()).commit();
        }

        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Nothing is sent while a field fails validation; the field shows its error.
     */
    private void save() {
        UserEditFragment fragment =
                (UserEditFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        User user = fragment.validateAndGetUser();
        if (user != null) {
            getSpiceManager().execute(new UpdateUserRequest(this, user),
                    new ProgressErrorRequestListener<User>(this) {
                        @Override
                        public void onRequestSuccess(User result) {
                            super.onRequestSuccess(result);
                            finish();
                        }
                    });
        }
    }

    /**
     * Up returns to the existing map screen on its menu tab, like the menu's other screens.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent intent = super.getSupportParentActivityIntent();
        intent.putExtra(MapsActivity.STATE_SWITCHER_SELECTED, MapsActivity.STATE_MENU);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}

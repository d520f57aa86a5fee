/*
 * Turns the given ListView into the settings menu and acts on its clicks. The constructor only
 * registers the click listener; the list stays empty until refresh() sets an adapter built from
 * LoginManager.getUser(). A click is dispatched on the entry's id to start another screen, show a
 * dialog, link or unlink Facebook, or log out. Every server call goes through the activity's Spice
 * manager with a ProgressErrorRequestListener. The object also serves as the Facebook session's
 * status callback and as LoginManager's logout listener, so those flows come back into call() and
 * onLogout().
 */
package no.prinerix.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.prinerix.PreferencesManager;
import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.user.Authentication;
import no.prinerix.data.entity.user.Setting;
import no.prinerix.network.ProgressErrorRequestListener;
import no.prinerix.network.request.LinkAuthenticationRequest;
import no.prinerix.network.request.UnlinkAuthenticationRequest;
import no.prinerix.network.request.UpdateUserSettingsRequest;
import no.prinerix.ui.base.BaseAppActivity;
import no.prinerix.ui.widget.SettingsListAdapter;

import solutions.rii.bootstrap.util.Toaster;

/**
 * The menu tab of MapsActivity: shows the SettingsListAdapter entries and opens the screen or
 * dialog of the clicked one.
 */
public class SettingsMenu implements AdapterView.OnItemClickListener, Session.StatusCallback,
        LoginManager.LoginListener {
    /**
     * Matched against Authentication.getProvider() in hasFacebook and sent as the provider when
     * linking, so both sides rely on this same string.
     */
    private static final String PROVIDER_FACEBOOK = "facebook";

    private final BaseAppActivity mActivity;
    private final ListView mList;

    public SettingsMenu(BaseAppActivity activity, ListView list) {
        mActivity = activity;
        mList = list;
        // Only the listener is set here; the list has no entries until refresh() is called.
        mList.setOnItemClickListener(this);
    }

    /**
     * Rebuilds the entries, so the first one shows the logged-in user's current name.
     */
    public void refresh() {
        // A new adapter is built on each call, and the user is read at that moment, so changes
        // made elsewhere show only after another refresh.
        mList.setAdapter(new SettingsListAdapter(mActivity, LoginManager.getUser()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked item must be a SettingsListAdapter.Setting; an id that matches no case does
        // nothing.
        switch (((SettingsListAdapter.Setting) parent.getItemAtPosition(position)).id) {
            case SettingsListAdapter.Setting.Ids.SETTING_USER:
                ProfileActivity.start(mActivity);
                break;
            case SettingsListAdapter.Setting.Ids.SETTING_PARKING_PLACES:
                ParkingPlaceListActivity.start(mActivity);
                break;
            case SettingsListAdapter.Setting.Ids.SETTING_BOOKINGS:
                BookingActivity.start(mActivity);
                break;
            case SettingsListAdapter.Setting.Ids.SETTING_RENTERS:
                RentersActivity.start(mActivity);
                break;
            case SettingsListAdapter.Setting.Ids.SETTING_SOCIAL:
                // Acts as a toggle: an account that already has a facebook authentication is
                // unlinked, and any other account starts the Facebook login.
                if (hasFacebook()) {
                    unlinkFacebook();
                } else {
                    // The result of Facebook's login screen reaches the session through
                    // MapsActivity.onActivityResult, then call() below.
                    Session.openActiveSession(mActivity, true, Arrays.asList("public_profile"), this);
                }
                break;
            case SettingsListAdapter.Setting.Ids.SETTING_ABOUT:
                new MaterialDialog.Builder(mActivity)
                        .title(R.string.setting_about)
                        .content(R.string.about_text)
                        .positiveText(android.R.string.ok)
                        .show();
                break;
            case SettingsListAdapter.Setting.Ids.SETTING_PUSH:
                showPushSettings();
                break;
            case SettingsListAdapter.Setting.Ids.SETTING_LOGOUT:
                // On success LoginManager calls onLogout below.
                LoginManager.logout(mActivity, this);
                break;
        }
    }

    private boolean hasFacebook() {
        // LoginManager.getUser() must not be null here; a null authentication list counts as not
        // linked.
        List<Authentication> authentications = LoginManager.getUser().getAuthentications();
        if (authentications != null) {
            for (Authentication authentication : authentications) {
                if (PROVIDER_FACEBOOK.equals(authentication.getProvider())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called by the Facebook session. Once it is open, the Facebook user id is fetched and the
     * account is linked with it and the session's token.
     */
    @Override
    public void call(final Session session, SessionState state, Exception exception) {
        // Runs on every session state change, and only an opened session goes on; removing this
        // callback first keeps later state changes from starting a second link.
        if (session.isOpened()) {
            session.removeCallback(this);
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser graphUser, Response response) {
                    // A failed me request gives a null user, and then nothing is linked and
                    // nothing is shown.
                    if (graphUser != null) {
                        linkFacebook(new Authentication(graphUser.getId(), PROVIDER_FACEBOOK,
                                session.getAccessToken()));
                    }
                }
            }).executeAsync();
        }
    }

    private void linkFacebook(Authentication authentication) {
        mActivity.getSpiceManager().execute(new LinkAuthenticationRequest(mActivity, authentication),
                new ProgressErrorRequestListener<Authentication>(mActivity) {
                    @Override
                    public void onRequestSuccess(Authentication result) {
                        // The base listener's own success handling runs before the toast.
                        super.onRequestSuccess(result);
                        Toaster.showShort(mActivity, R.string.social_linked);
                    }
                });
    }

    private void unlinkFacebook() {
        // No provider is sent; the request is built from the activity alone.
        mActivity.getSpiceManager().execute(new UnlinkAuthenticationRequest(mActivity),
                new ProgressErrorRequestListener<Void>(mActivity) {
                    @Override
                    public void onRequestSuccess(Void result) {
                        super.onRequestSuccess(result);
                        Toaster.showShort(mActivity, R.string.social_unlinked);
                    }
                });
    }

    /**
     * The three switches are stored in the preferences, which UpdateUserSettingsRequest then
     * sends. Unset switches count as on, as in the request.
     */
    private void showPushSettings() {
        final PreferencesManager preferences = new PreferencesManager(mActivity);
        // Indices 0, 1 and 2 must follow the order of R.array.push_settings. For example, if only
        // pushOwnerEnds45min is stored as false, selected is [0, 1], and the dialog opens with the
        // first two entries checked.
        List<Integer> selected = new ArrayList<>(3);
        if (preferences.pushNewOrderParkingPlace().getOr(true)) {
            selected.add(0);
        }
        if (preferences.pushRenterEnds30min().getOr(true)) {
            selected.add(1);
        }
        if (preferences.pushOwnerEnds45min().getOr(true)) {
            selected.add(2);
        }
        new MaterialDialog.Builder(mActivity)
                .title(R.string.setting_push)
                .items(R.array.push_settings)
                .itemsCallbackMultiChoice(selected.toArray(new Integer[selected.size()]),
                        new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which,
                                                       CharSequence[] text) {
                                // which holds the checked indices, so unchecking everything gives
                                // an empty list and stores false for all three.
                                List<Integer> checked = Arrays.asList(which);
                                // Each editor is applied through the manager its put returns: the
                                // library keeps one editor per key with the first manager that asked.
                                preferences.pushNewOrderParkingPlace().put(checked.contains(0)).apply();
                                preferences.pushRenterEnds30min().put(checked.contains(1)).apply();
                                preferences.pushOwnerEnds45min().put(checked.contains(2)).apply();
                                // Sent only after all three values have been applied, because the
                                // request reads them from the preferences; the empty listener adds
                                // nothing to the base progress and error handling.
                                mActivity.getSpiceManager().execute(
                                        new UpdateUserSettingsRequest(mActivity),
                                        new ProgressErrorRequestListener<Setting>(mActivity) {
                                        });
                                return true;
                            }
                        })
                .positiveText(R.string.dialog_save)
                .show();
    }

    @Override
    public void onLogout() {
        // LandingActivity is started before this menu's activity finishes, so the user lands there
        // after logging out.
        LandingActivity.start(mActivity);
        mActivity.finish();
    }
}

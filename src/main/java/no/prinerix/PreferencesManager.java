/*
 * Wraps the private main_preferences file in typed accessors: each method returns a boolean editor
 * bound to one fixed key, which callers chain with put or remove and then apply, as LoginManager
 * does.
 */
package no.prinerix;

import android.content.Context;

import com.tale.prettysharedpreferences.BooleanEditor;
import com.tale.prettysharedpreferences.PrettySharedPreferences;

public class PreferencesManager extends PrettySharedPreferences<PreferencesManager>
{
    public static final String MAIN_PREFERENCES = "main_preferences";

    public PreferencesManager(Context context)
    {
        super(context.getSharedPreferences(MAIN_PREFERENCES, Context.MODE_PRIVATE));
    }

    public BooleanEditor<PreferencesManager> rememberMe(){
        return getBooleanEditor("remember_me");
    }

    public BooleanEditor<PreferencesManager> pushNewOrderParkingPlace(){
        return getBooleanEditor("push_new_order_parking_place");
    }

    public BooleanEditor<PreferencesManager> pushRenterEnds30min(){
        // The stored key differs from the method name; changing either key string leaves values
        // saved earlier unread.
        return getBooleanEditor("push_parking_place_ends_30min");
    }

    public BooleanEditor<PreferencesManager> pushOwnerEnds45min(){
        return getBooleanEditor("push_owner_ends_45min");
    }
}

/*
 * Turns numeric authentication error ids into user-facing text through one shared instance. A
 * static table, filled once when the class loads, maps each known id to a string resource. Unknown
 * ids get a generic English message with the id in it. Callers reach it through getInstance and
 * the ErrorMessageSource interface.
 */
package com.qualevik.sdk.authenticator.capture.processing;

import android.content.Context;

import com.qualevik.sdk.authenticator.common.R;

import java.util.HashMap;
import java.util.Map;

public class AuthErrorMessages implements ErrorMessageSource {

    /**
     * The map is declared before INSTANCE and filled by the static block below. It is only read
     * after class loading, through getMessage.
     */
    private static Map<Integer, Integer> errorResIds = new HashMap<>();
    private static final AuthErrorMessages INSTANCE = new AuthErrorMessages();

    static {
        errorResIds.put(748, R.string.auth_error_748);
        errorResIds.put(749, R.string.auth_error_749);
        errorResIds.put(750, R.string.auth_error_750);
        errorResIds.put(797, R.string.auth_error_797);
        errorResIds.put(798, R.string.auth_error_798);
        errorResIds.put(799, R.string.auth_error_799);
        errorResIds.put(800, R.string.auth_error_800);
        errorResIds.put(801, R.string.auth_error_801);
        errorResIds.put(802, R.string.auth_error_802);
        errorResIds.put(803, R.string.auth_error_803);
        errorResIds.put(1006, R.string.auth_error_1006);
        errorResIds.put(1007, R.string.auth_error_1007);
        errorResIds.put(1009, R.string.auth_error_1009);
        errorResIds.put(1002, R.string.auth_error_1002);
        errorResIds.put(1003, R.string.auth_error_1003);
        errorResIds.put(1004, R.string.auth_error_1004);
        errorResIds.put(1008, R.string.auth_error_1008);
        errorResIds.put(1001, R.string.auth_error_1001);
        errorResIds.put(751, R.string.auth_error_751);
        errorResIds.put(752, R.string.auth_error_752);
        errorResIds.put(753, R.string.auth_error_753);
        errorResIds.put(754, R.string.auth_error_754);
        errorResIds.put(756, R.string.auth_error_756);
        errorResIds.put(757, R.string.auth_error_757);
        errorResIds.put(758, R.string.auth_error_758);
        errorResIds.put(759, R.string.auth_error_759);
        errorResIds.put(760, R.string.auth_error_760);
        errorResIds.put(761, R.string.auth_error_761);
        errorResIds.put(762, R.string.auth_error_762);
        errorResIds.put(763, R.string.auth_error_763);
        errorResIds.put(775, R.string.auth_error_775);
        errorResIds.put(783, R.string.auth_error_783);
        errorResIds.put(851, R.string.auth_error_851);
        errorResIds.put(852, R.string.auth_error_852);
        errorResIds.put(853, R.string.auth_error_853);
        errorResIds.put(854, R.string.auth_error_854);
        errorResIds.put(855, R.string.auth_error_855);
        errorResIds.put(856, R.string.auth_error_856);
        errorResIds.put(857, R.string.auth_error_857);
        errorResIds.put(858, R.string.auth_error_858);
        errorResIds.put(859, R.string.auth_error_859);
        errorResIds.put(1005, R.string.auth_error_1005);
        errorResIds.put(1010, R.string.auth_error_1010);
        errorResIds.put(1011, R.string.auth_error_1011);
        errorResIds.put(1012, R.string.auth_error_1012);
        errorResIds.put(1014, R.string.auth_error_1014);
    }

    /**
     * Private so that getInstance's single instance is the only one.
     */
    private AuthErrorMessages() {
    }

    public static AuthErrorMessages getInstance() {
        return INSTANCE;
    }

    @Override
    public String getMessage(Context context, int errorId) {
        // A mapped id, such as 748, returns its localised resource text. An unmapped id, such as
        // 9999, returns "Authentication failed: error 9999." without touching resources.
        if (errorResIds.containsKey(errorId)) {
            return context.getResources().getString(errorResIds.get(errorId));
        }

        return "Authentication failed: error " + errorId + ".";
    }


}

package com.qualevik.sdk.authenticator.capture;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.loader.PasscodeChecker;
import com.qualevik.sdk.authenticator.storage.StoreFactory;

/**
 * This is the default input filter that is used if no custom
 * input validation is provided.
 */
public class DefaultPasscodeRestrictions extends AbstractCaptureController {

    /**
     * Default minimum length of the password if no length.min
     * is specified in the extensions.
     */
    public int defaultMinLength = 4;

    /**
     * Default maximum length of the password if no length.max
     * is specified in the extensions.
     */
    public int defaultMaxLength = 8;

    /**
     * Default passcode character type if no type
     * is specified in the extensions.
     */
    public String defaultType = "NUMERIC";

    /**
     * Default set of weak passcodes that should be disallowed.
     */
    public String defaultWeakCodes = "";

    /**
     * These are read once in the constructor, so changing the default fields afterwards has no
     * effect.
     */
    private int minLength;
    private int maxLength;
    private String passcodeType;
    private String weakCodes;


    /**
     * Creates a new instance of the restrictions manager.
     *
     * @param callback The capture fragment the restrictions apply to.
     */
    public DefaultPasscodeRestrictions(CaptureFragment callback) {
        super(callback);

        minLength = getController().getIntegerExtension("length.min", defaultMinLength);
        maxLength = getController().getIntegerExtension("length.max", defaultMaxLength);
        passcodeType = getController().getExtension("type", defaultType);
        // A non-empty weakcodes extension is saved and used. An empty one falls back to the saved
        // list. Store errors are swallowed, and weakCodes keeps its last assigned value.
        try {
            // weak codes from the extensions are stored; otherwise the stored ones are used
            weakCodes = getController().getExtension("weakcodes", defaultWeakCodes);
            if (weakCodes.length() == 0) {
                weakCodes = StoreFactory.getUserStore(getController().getContext(), getController().getAuthenticatorId()).getValue("weak.codes");
            } else {
                StoreFactory.getUserStore(getController().getContext(), getController().getAuthenticatorId()).putValue("weak.codes", weakCodes);
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    @Override
    public CaptureInputHandler.CaptureValue createValue(String data) {
        // Null means the input is acceptable; otherwise the value holds the message. Checks run in
        // order: empty, shorter than minLength (with min 4, "123" fails), then weak. Maximum
        // length is enforced only by the input filter.
        CaptureInputHandler.CaptureValue seed = null;
        if(data.length() == 0) {
            seed = new CaptureInputHandler.CaptureValue();
            seed.setValue(getController().getString(R.string.passcode_empty));
        } else if(data.length() < minLength) {
            seed = new CaptureInputHandler.CaptureValue();
            seed.setValue(getController().getString(R.string.passcode_too_short));
        } else if (PasscodeChecker.isWeak(weakCodes, data)) {
            seed = new CaptureInputHandler.CaptureValue();
            seed.setValue(getController().getString(R.string.passcode_too_weak));
        }
        return seed;
    }

    @Override
    public void bindInput(EditText value) {
        // Numeric entry is the default, and the length filter replaces any filters the field
        // already had.
        value.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        value.setFilters(filters);

        // The type must be exactly "ALPHANUMERIC" to switch to text input. Any other value keeps
        // the numeric keyboard.
        if("ALPHANUMERIC".equals(passcodeType)) {
            value.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }
}

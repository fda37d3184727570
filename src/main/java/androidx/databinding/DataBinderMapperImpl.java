/*
 * Registers one app mapper in the merged mapper when constructed. A lookup by a single view checks
 * both the layout id and the view's tag before building the matching binding. The lookups by view
 * array, by tag and by BR id always return empty results.
 */
package androidx.databinding;

import android.view.View;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.databinding.AccountListBindingImpl;
import com.telletro.biometric.r2fas.uap.databinding.AddAccountBindingImpl;
import com.telletro.biometric.r2fas.uap.databinding.MultiAccountBindingImpl;
import com.telletro.biometric.r2fas.uap.databinding.SmsVerificationBindingImpl;

/**
 * The mapper DataBindingUtil loads by this name: it hands each of the app's data-binding layouts to
 * its *BindingImpl, which reads the views from the layout's tags.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new AppMapper());
    }

    static class AppMapper extends DataBinderMapper {

        @Override
        public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
            Object tag = view.getTag();
            // A view without a tag cannot be matched to a layout, so the lookup throws instead of
            // returning null.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Both the layout id and the tag must agree. A matching id with any other tag falls
            // through to null.
            if (layoutId == R.layout.fragment_authhistory && "layout/fragment_authhistory_0".equals(tag)) {
                return new AccountListBindingImpl(component, view);
            } else if (layoutId == R.layout.fragment_add_account && "layout/fragment_add_account_0".equals(tag)) {
                return new AddAccountBindingImpl(component, view);
            } else if (layoutId == R.layout.fragment_multiaccountderegistration
                    && "layout/fragment_multiaccountderegistration_0".equals(tag)) {
                return new MultiAccountBindingImpl(component, view);
            } else if (layoutId == R.layout.fragment_verifyotp && "layout/fragment_verifyotp_0".equals(tag)) {
                return new SmsVerificationBindingImpl(component, view);
            }
            // An unknown layout or a mismatched tag gives null.
            return null;
        }

        @Override
        public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
            // A binding is never built from several root views; the result is always null.
            return null;
        }

        @Override
        public int getLayoutId(String tag) {
            // Returns 0 for any tag.
            return 0;
        }

        @Override
        public String convertBrIdToString(int id) {
            // Returns null for every BR id.
            return null;
        }
    }
}

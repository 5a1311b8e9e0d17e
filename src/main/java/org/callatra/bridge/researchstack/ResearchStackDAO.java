package org.callatra.bridge.researchstack;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import org.researchstack.backbone.model.ConsentSignatureBody;
import org.callatra.bridge.android.manager.dao.SharedPreferencesJsonDAO;

/**
 * What the task framework keeps on the device for the data provider: the consent signed during
 * onboarding, until sign-up and sign-in have sent it.
 */
public class ResearchStackDAO extends SharedPreferencesJsonDAO {

    private static final String PREFERENCES_FILE = "ResearchStackDAO";

    private static final String KEY_CONSENT_SIGNATURE_BODY = "ConsentSignatureBody";

    public ResearchStackDAO(Context context) {
        super(context, PREFERENCES_FILE);
    }

    @Nullable
    public ConsentSignatureBody getConsentSignatureBody() {
        return getValue(KEY_CONSENT_SIGNATURE_BODY, new TypeToken<ConsentSignatureBody>() { });
    }

    public void setConsentSignatureBody(@Nullable ConsentSignatureBody consent) {
        setValue(KEY_CONSENT_SIGNATURE_BODY, consent, new TypeToken<ConsentSignatureBody>() { });
    }
}

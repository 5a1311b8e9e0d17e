package org.callatra.bridge.researchstack;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.researchstack.backbone.AppPrefs;
import org.researchstack.backbone.DataProvider;
import org.researchstack.backbone.DataResponse;
import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.model.ConsentSignatureBody;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.result.logger.DataLoggerManager;
import org.researchstack.backbone.storage.NotificationHelper;
import org.researchstack.backbone.utils.LogExt;
import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.android.manager.AuthenticationManager;
import org.callatra.bridge.android.manager.BridgeManagerProvider;
import org.callatra.bridge.researchstack.wrapper.StorageAccessWrapper;
import org.callatra.bridge.rest.model.ConsentSignature;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.bridge.rest.model.ScheduledActivityList;
import org.callatra.bridge.rest.model.SharingScope;
import org.callatra.bridge.rest.model.StudyParticipant;
import org.callatra.bridge.rest.model.UserSessionInfo;

import java.util.Collections;

import rx.Completable;
import rx.Observable;

/**
 * The task framework's data provider on the study server: sign-up, e-mail sign-in, consent, the
 * schedule, task results and the participant's record all go through the study-server client's
 * managers. Signed in means a session is kept on this device.
 */
public abstract class BridgeDataProvider extends DataProvider {

    protected final BridgeManagerProvider bridgeManagerProvider;

    protected final BridgeConfig bridgeConfig;

    protected final TaskHelper taskHelper;

    private final ResearchStackDAO researchStackDAO;

    /**
     * The guid of the scheduled activity whose task was loaded last; cleared once it is completed.
     */
    protected String lastLoadedTaskGuid;

    public BridgeDataProvider(BridgeManagerProvider bridgeManagerProvider) {
        this(bridgeManagerProvider,
                new ResearchStackDAO(bridgeManagerProvider.getApplicationContext()),
                new StorageAccessWrapper(), null);
    }

    /**
     * A null task helper is made by createTaskHelper.
     */
    public BridgeDataProvider(BridgeManagerProvider bridgeManagerProvider,
            ResearchStackDAO researchStackDAO, StorageAccessWrapper storageAccessWrapper,
            TaskHelper taskHelper) {
        this.bridgeManagerProvider = bridgeManagerProvider;
        this.bridgeConfig = bridgeManagerProvider.getBridgeConfig();
        this.researchStackDAO = researchStackDAO;
        DataLoggerManager.initialize(bridgeManagerProvider.getApplicationContext());
        this.taskHelper = taskHelper != null ? taskHelper
                : createTaskHelper(new NotificationHelper(), storageAccessWrapper, bridgeManagerProvider);
    }

    public TaskHelper createTaskHelper(NotificationHelper notificationHelper,
            StorageAccessWrapper storageAccessWrapper, BridgeManagerProvider bridgeManagerProvider) {
        return new TaskHelper(storageAccessWrapper, ResourceManager.getInstance(),
                AppPrefs.getInstance(), notificationHelper, bridgeManagerProvider);
    }

    @Override
    public Observable<DataResponse> initialize(Context context) {
        return Observable.just(new DataResponse(true, null));
    }

    @Override
    public boolean isSignedIn(Context context) {
        return getAccountDaoUserSessionInfo() != null;
    }

    @Override
    public boolean isConsented() {
        return authenticationManager().isConsented();
    }

    /**
     * Creates the account; the username is the e-mail, and without a password the participant
     * signs in by the link the server mails.
     */
    @Override
    public Observable<DataResponse> signUp(Context context, String email, String username,
            String password) {
        return response(authenticationManager().signUp(email, password));
    }

    @Override
    public Observable<DataResponse> requestSignInLink(String email) {
        return response(authenticationManager().requestEmailSignIn(email));
    }

    /**
     * Keeps the consent on this device, and as the signature of the default consent, which the
     * e-mail sign-in sends when the server asks for it.
     */
    @Override
    public void saveLocalConsent(Context context, ConsentSignatureBody consent) {
        researchStackDAO.setConsentSignatureBody(consent);
        ConsentSignature signature = new ConsentSignature();
        signature.setName(consent.name);
        if (consent.birthdate != null) {
            signature.setBirthdate(LocalDate.fromDateFields(consent.birthdate));
        }
        signature.setImageData(consent.imageData);
        signature.setImageMimeType(consent.imageMimeType);
        SharingScope scope = SharingScope.NO_SHARING;
        for (SharingScope sharingScope : SharingScope.values()) {
            if (sharingScope.toString().equals(consent.scope)) {
                scope = sharingScope;
            }
        }
        signature.setScope(scope);
        bridgeManagerProvider.getConsentDao().putConsent(getDefaultConsentSubpopulationGuid(), signature);
    }

    @Override
    public ConsentSignatureBody loadLocalConsent(Context context) {
        return researchStackDAO.getConsentSignatureBody();
    }

    /**
     * The subpopulation of the study's default consent, named like the study.
     */
    protected String getDefaultConsentSubpopulationGuid() {
        return bridgeConfig.getStudyId();
    }

    public Observable<DataResponse> uploadConsent(@NonNull String subpopulationGuid,
            @NonNull ConsentSignature signature) {
        return authenticationManager().uploadConsent(subpopulationGuid, signature)
                .map(session -> new DataResponse(true, null)).toObservable();
    }

    /**
     * Ends the session on this device at once, then on the server; the answer says how the server
     * took it.
     */
    @Override
    public Observable<DataResponse> signOut(Context context) {
        Completable serverSignOut = authenticationManager().signOut();
        bridgeManagerProvider.getAccountDao().setUserSessionInfo(null);
        researchStackDAO.setConsentSignatureBody(null);
        Observable<DataResponse> response = response(serverSignOut).cache();
        response.subscribe(r -> LogExt.d(BridgeDataProvider.class, "Signed out"),
                e -> LogExt.e(BridgeDataProvider.class, "Sign-out on the server failed: " + e.getMessage()));
        return response;
    }

    @Nullable
    @Override
    public String getUserEmail(Context context) {
        return authenticationManager().getEmail();
    }

    @Nullable
    public UserSessionInfo getAccountDaoUserSessionInfo() {
        return bridgeManagerProvider.getAccountDao().getUserSessionInfo();
    }

    @Nullable
    public DateTime getParticipantCreatedOn() {
        UserSessionInfo session = getAccountDaoUserSessionInfo();
        return session == null ? null : session.getCreatedOn();
    }

    /**
     * The activities open at some time from start to end, with every one-time activity.
     */
    public Observable<ScheduledActivityList> getActivities(DateTime start, DateTime end) {
        return bridgeManagerProvider.getActivityManager().getActivities(start, end).toObservable();
    }

    /**
     * Sends the activity's times and client data; emits the activity once the server has them.
     */
    public Observable<ScheduledActivity> updateActivity(ScheduledActivity scheduledActivity) {
        return bridgeManagerProvider.getActivityManager()
                .updateActivities(Collections.singletonList(scheduledActivity))
                .toSingleDefault(scheduledActivity).toObservable();
    }

    public Observable<StudyParticipant> updateStudyParticipant(StudyParticipant participant) {
        return bridgeManagerProvider.getParticipantManager().updateParticipantRecord(participant)
                .toSingleDefault(participant).toObservable();
    }

    /**
     * Asks the server to e-mail the participant's data of those days.
     */
    public Observable<DataResponse> downloadData(LocalDate startDate, LocalDate endDate) {
        return response(bridgeManagerProvider.getParticipantManager()
                .requestUserData(startDate, endDate));
    }

    @Override
    public void uploadTaskResult(Context context, TaskResult taskResult) {
        taskHelper.uploadTaskResult(taskResult);
    }

    /**
     * Asked for at each use, so that the server client is first built when the server is first
     * called.
     */
    private AuthenticationManager authenticationManager() {
        return bridgeManagerProvider.getAuthenticationManager();
    }

    private static Observable<DataResponse> response(Completable completable) {
        return completable.toSingleDefault(new DataResponse(true, null)).toObservable();
    }
}

package org.callatra.bridge.android.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * Scope of the objects that serve one signed-in participant: one instance per manager provider.
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface BridgeStudyParticipantScope {
}

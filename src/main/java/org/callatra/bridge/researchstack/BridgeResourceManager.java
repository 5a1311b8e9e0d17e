package org.callatra.bridge.researchstack;

import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.ResourcePathManager;

/**
 * Resource manager abstract class that also provides access to the public key resource.
 */
public abstract class BridgeResourceManager extends ResourceManager {

    /**
     * Subclasses supply the resource that holds the public key.
     */
    protected abstract ResourcePathManager.Resource getPublicKeyResId();

}

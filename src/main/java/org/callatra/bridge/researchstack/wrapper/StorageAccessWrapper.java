package org.callatra.bridge.researchstack.wrapper;

/**
 * The task framework's StorageAccess as the data provider hands it to its task helper. Nothing
 * reads through it yet: the pin-protected storage is reached through StorageAccess.getInstance().
 */
public class StorageAccessWrapper {
}

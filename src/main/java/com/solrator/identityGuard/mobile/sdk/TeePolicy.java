package com.solrator.identityGuard.mobile.sdk;

/**
 * What a security policy asks of the device's trusted execution environment (TEE) for a soft
 * token, from least to most.
 */
public enum TeePolicy {
    /** Tokens are never kept in the TEE. */
    NOT_ALLOWED,
    /** Tokens are kept in the TEE where the device can, otherwise in normal storage. */
    ALLOWED,
    /** Tokens must be kept in the TEE; they may be transferred as usual. */
    STORAGE_REQUIRED,
    /** Tokens must be kept in the TEE and transferred securely into it. */
    SECURE_TRANSFER_REQUIRED;

    /**
     * @return the policy of the given name (any case), or NOT_ALLOWED for null or an unknown name
     */
    static TeePolicy fromName(String name) {
        for (TeePolicy policy : values()) {
            if (policy.name().equalsIgnoreCase(name)) {
                return policy;
            }
        }
        return NOT_ALLOWED;
    }

    public boolean isAtLeastAllowed() {
        return this != NOT_ALLOWED;
    }

    public boolean isAtLeastRequired() {
        return this == STORAGE_REQUIRED || this == SECURE_TRANSFER_REQUIRED;
    }

    public boolean isOnlyStorageRequired() {
        return this == STORAGE_REQUIRED;
    }

    public boolean isSecureTransferRequired() {
        return this == SECURE_TRANSFER_REQUIRED;
    }
}

package org.solvitra;

public interface JniUniquePtr<T extends JniTypeToken> extends JniPtr<T> {
    void destroy();

    /////////////////////////////////////////////////////////////////////////////////////////////
    // For testing, do not use in other code.

    static <T extends JniTypeToken> JniUniquePtr<T> createForTesting(long fakePtr) {
        // Accepts any long as the pointer, so tests need no real native object.
        return new JniUniquePtrImpl<>(fakePtr, 0);
    }
}

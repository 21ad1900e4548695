package org.solvitra;

/**
 * Those outside solvitra should not use this class. Apis defined for solvitra internal use only.
 */
public final class JniZeroInternal {
    private JniZeroInternal() {}

    public static long getNativePtr(JniPtr<?> ptr) {
        // Null maps to 0; other ptrs must implement JniPtrInner, else ClassCastException.
        return ptr == null ? 0 : ((JniPtrInner) ptr).getNativePtr();
    }
}

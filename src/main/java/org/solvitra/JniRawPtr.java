package org.solvitra;

/**
 * A native pointer that can be released from Java.
 */
public interface JniRawPtr<T extends JniTypeToken> extends JniPtr<T> {

    void release();

    /** Creates a faked pointer for use in unit testing. */
    static <T extends JniTypeToken> JniRawPtr<T> createForTesting(long longAddr) {
        return new JniRawPtrImpl<T>(longAddr) {
            @Override
            public void release() {
                // A second release does nothing, since the pointer is already zero and the tracker
                // was destroyed once.
                if (mNativePointer != 0) {
                    if (mTracker != null) {
                        mTracker.destroy();
                    }
                    mNativePointer = 0;
                }
            }
        };
    }
}

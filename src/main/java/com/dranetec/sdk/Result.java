/*
 * Two final subclasses carry either a value or a reason, and callers tell them apart by type. The
 * constructors are package-private, so only com.dranetec.sdk creates results.
 */
package com.dranetec.sdk;

/**
 * Success with its value, or Failure with its reason.
 */
public abstract class Result<S, F> {

    public static final class Success<S, F> extends Result<S, F> {
        private final S mValue;

        Success(S value) {
            mValue = value;
        }

        public S getValue() {
            return mValue;
        }
    }

    public static final class Failure<S, F> extends Result<S, F> {
        private final F mReason;

        Failure(F reason) {
            mReason = reason;
        }

        public F getReason() {
            return mReason;
        }
    }
}

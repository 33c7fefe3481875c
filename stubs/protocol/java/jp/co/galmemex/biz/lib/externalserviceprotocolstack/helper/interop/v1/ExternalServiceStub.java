// Stand-in for the host app's protocol library, written for this project.
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import android.content.Context;
import android.os.Binder;

import java.util.ArrayList;
import java.util.List;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;

/**
 * The binder an extension service returns from onBind. The extension registers its functions in
 * the {@link FunctionStore} and posts events; the host runs {@link #handshake()}, calls functions
 * with {@link #call(String, Object...)} and receives events through an {@link EventListener}.
 */
public class ExternalServiceStub extends Binder {
    /** Receives the events the extension posts. */
    public interface EventListener {
        void onEvent(EventInfo event);
    }

    /** A failed call. The message is the one of the function's exception, when it threw. */
    public static class CallException extends Exception {
        public CallException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class Builder {
        private final Context mContext;
        private OnHandshakingListener mOnHandshakingListener;

        public Builder(Context context) {
            mContext = context;
        }

        /** The host finds the service by its binding: this stand-in keeps no name. */
        public Builder setServiceName(String serviceName) {
            return this;
        }

        public Builder setOnHandshakingListener(OnHandshakingListener listener) {
            mOnHandshakingListener = listener;
            return this;
        }

        public ExternalServiceStub build() {
            return new ExternalServiceStub(mContext, mOnHandshakingListener);
        }
    }

    private final Context mContext;
    private final FunctionStore mFunctionStore = new FunctionStore();
    private OnHandshakingListener mOnHandshakingListener;
    private EventListener mEventListener;
    /** Events posted before the host set its listener, as the service posts them while binding. */
    private final List<EventInfo> mPendingEvents = new ArrayList<>();
    private boolean mDisposed = false;

    private ExternalServiceStub(Context context, OnHandshakingListener listener) {
        mContext = context;
        mOnHandshakingListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    public FunctionStore getFunctionStore() {
        return mFunctionStore;
    }

    /**
     * Sends an event to the host's listener on the calling thread, or keeps it until the host sets
     * one. Safe from any thread; does nothing after {@link #dispose()}.
     */
    public void postEvent(EventInfo event) {
        final EventListener listener;
        synchronized (this) {
            listener = mDisposed ? null : mEventListener;
            if (!mDisposed && listener == null) {
                mPendingEvents.add(event);
            }
        }
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    /** Stops event delivery and function calls. Calling it again does nothing. */
    public void dispose() {
        synchronized (this) {
            mDisposed = true;
            mEventListener = null;
            mPendingEvents.clear();
            mOnHandshakingListener = null;
        }
        mFunctionStore.clear();
    }

    // ---- Host side ----

    /** Completes the handshake by running the OnHandshakingListener. Does nothing after dispose. */
    public void handshake() {
        final OnHandshakingListener listener;
        synchronized (this) {
            listener = mOnHandshakingListener;
        }
        if (listener != null) {
            listener.onHandshaking();
        }
    }

    /**
     * Calls the registered function {@code name}. Integer arguments are passed to int parameters.
     *
     * @throws CallException if the name is unknown (also before the handshake and after dispose),
     *         an argument without {@code @OptionalInt} is left out, or the function throws
     */
    public Object call(String name, Object... args) throws CallException {
        synchronized (this) {
            if (mDisposed) {
                throw new CallException("Service is disposed", null);
            }
        }
        return mFunctionStore.invoke(name, args == null ? new Object[0] : args);
    }

    /**
     * Sets the listener for posted events, or null to stop receiving them. Events kept until now
     * reach it first.
     */
    public void setEventListener(EventListener listener) {
        final List<EventInfo> pending = new ArrayList<>();
        synchronized (this) {
            if (mDisposed) {
                return;
            }
            mEventListener = listener;
            if (listener != null) {
                pending.addAll(mPendingEvents);
                mPendingEvents.clear();
            }
        }
        for (EventInfo event : pending) {
            listener.onEvent(event);
        }
    }
}

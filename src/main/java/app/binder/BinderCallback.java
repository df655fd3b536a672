/*
 * Carries a result callback across a Binder boundary. Writing it to a Parcel lazily creates a
 * local stub that receives onResultReceived calls. Reading it back on the other side wraps the
 * received binder as an IResultCallback proxy. Results reaching the stub are posted to the handler
 * when that field is non-null, otherwise they run on the calling binder thread; both paths end in
 * onResult, which subclasses override.
 */
package app.binder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class BinderCallback implements Parcelable {
    /**
     * When null, onResult runs directly on whichever thread delivered the binder call.
     */
    final Handler handler;
    final boolean isLocal;
    /**
     * Set lazily by writeToParcel on the sending side, or taken from the parcel on the receiving
     * side; writeToParcel reads and sets it under this object's monitor.
     */
    IResultCallback binder;

    /**
     * Holds one result's code and bundle so the result can be replayed later on the handler's
     * thread.
     */
    class ResultDispatch implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultDispatch(int resultCode, Bundle bundle) {
            this.resultCode = resultCode;
            this.resultData = bundle;
        }

        @Override /* java.lang.Runnable */
        public void run() {
            BinderCallback.this.onResult(this.resultCode, this.resultData);
        }
    }

    class ResultStub extends IResultCallback.Stub {
        ResultStub() {
        }

        @Override
        // app.binder.IResultCallback
        public void onResultReceived(int resultCode, Bundle bundle) {
            if (BinderCallback.this.handler != null) {
                BinderCallback.this.handler.post(BinderCallback.this.new ResultDispatch(resultCode, bundle));
            } else {
                BinderCallback.this.onResult(resultCode, bundle);
            }
        }
    }

    public static final Parcelable.Creator<BinderCallback> CREATOR = new Parcelable.Creator<BinderCallback>() {
        @Override // android.os.Parcelable.Creator
        public BinderCallback createFromParcel(Parcel in) {
            return new BinderCallback(in);
        }

        @Override // android.os.Parcelable.Creator
        public BinderCallback[] newArray(int size) {
            return new BinderCallback[size];
        }
    };

    /**
     * Receiving side: no handler is set, and the binder becomes the interface wrapped around the
     * strong binder read from the parcel.
     */
    BinderCallback(Parcel in) {
        this.isLocal = false;
        this.handler = null;
        this.binder = IResultCallback.Stub.asInterface(in.readStrongBinder());
    }

    /**
     * Does nothing by default; subclasses override it to react to a result code and an optional
     * bundle.
     */
    protected void onResult(int reqCode, Bundle data) {
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // Synchronized so that concurrent writes share one stub instead of each creating its own,
        // and every parcel carries the same binder.
        synchronized (this) {
            if (this.binder == null) {
                this.binder = new ResultStub();
            }
            parcel.writeStrongBinder(this.binder.asBinder());
        }
    }
}

/*
 * Stand-in for the Cast SDK's binder proxy to its session manager service (Google's Cast SDK is served by no
 * registry). Here the "remote" end is a Binder in this process: a request parcel goes through Binder.transact,
 * the reply's exception header is read back, and a transaction the other end does not know fails with a
 * RemoteException. Only the members CastHelper uses.
 */
package binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BinderProxy {
    private final IBinder remote;

    public BinderProxy(IBinder remote) {
        this.remote = remote;
    }

    public Parcel obtainRequest() {
        return Parcel.obtain();
    }

    /** Sends the request (consumed here) as transaction {@code code}. */
    public void transact(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            if (!remote.transact(code, data, reply, 0)) {
                throw new RemoteException("transaction " + code + " not handled");
            }
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}

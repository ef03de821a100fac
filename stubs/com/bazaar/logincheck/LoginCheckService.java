// Stand-in for Cafe Bazaar's LoginCheckService AIDL interface (served by no registry): a remote answer is always "not logged in"; only a test that binds its own Stub answers otherwise.
package com.bazaar.logincheck;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

public interface LoginCheckService extends IInterface {
    boolean isLoggedIn() throws RemoteException;

    abstract class Stub extends Binder implements LoginCheckService {
        private static final String DESCRIPTOR = "com.bazaar.logincheck.LoginCheckService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static LoginCheckService asInterface(IBinder obj) {
            if (obj != null) {
                IInterface local = obj.queryLocalInterface(DESCRIPTOR);
                if (local instanceof LoginCheckService) {
                    return (LoginCheckService) local;
                }
            }
            // A null binder yields a Proxy here, whereas AIDL-generated asInterface returns null
            // for a null binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements LoginCheckService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean isLoggedIn() {
                Log.d("LoginCheckService", "isLoggedIn: nobody is logged in to Bazaar on this host");
                // Answers false without any binder transaction, unlike an AIDL-generated proxy,
                // which asks the remote service.
                return false;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}

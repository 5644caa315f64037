/*
 * Stores and loads one object per user in Firebase Realtime Database at the path table/userId. The
 * current-user methods look up the signed-in Firebase user and delegate with table "users" and
 * that user's uid, so they work only after a sign-in. Writes check the network and arguments,
 * issue setValue and report completion through WriteCallback. Reads fetch the node once and report
 * through ResultCallback with the value or an error code: 202 for no signed-in user, 204 when
 * converting the snapshot throws, or the database error's own code.
 */
package com.zenratra.analytics.auth;

import android.text.TextUtils;

import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.utils.DLog;
import com.zenratra.utils.DeviceUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class RealtimeDb {

    public static boolean writeCurrentUserConfigs(Object configs, final WriteCallback callback){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A user with an empty uid is treated like no user: the callback fails and false is
        // returned before any network check.
        if(user == null || TextUtils.isEmpty(user.getUid())){
            if(DLog.isDebug()) DLog.e("Firebase writeCurrentUserConfigs error, user not sign in");
            if(callback != null) callback.onFailure();
            return false;
        }

        // For uid "abc" the object is stored at users/abc.
        return writeConfigs("users",user.getUid(),configs, callback);
    }


    public static<T> void readCurrentUserConfigs(Class<T> configClass, final ResultCallback callback){

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user == null || TextUtils.isEmpty(user.getUid())){
           // Code 202 marks a missing sign-in and is reported before any database call.
           if(callback != null) callback.onFailure(202,"current user not sign in");
            return;
        }

        readConfigs("users",user.getUid(),configClass,callback);
    }

    public static void readCurrentUserConfigs(final ResultCallback callback){

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user == null || TextUtils.isEmpty(user.getUid())){
            if(callback != null) callback.onFailure(202,"current user not sign in");
            return;
        }

        readConfigs("users",user.getUid(),callback);
    }


    public static boolean writeConfigs(String table, String userId, Object configs, final WriteCallback callback) {
        // Writes are refused up front when there is no network, with onFailure called immediately
        // and false returned.
        if(!DeviceUtils.isNetworkAvailable(AppInitializer.application)){
            if(DLog.isDebug()) DLog.e("Firebase writeConfigs error, network is unavailable");
            if(callback != null) callback.onFailure();
            return false;
        }

        boolean ok = false;
        // An empty table or user id, or a null object, also fails at once. Otherwise setValue
        // replaces the whole node at table/userId with configs.
        if(!TextUtils.isEmpty(table) && !TextUtils.isEmpty(userId) && configs != null) {
            try {
                FirebaseDatabase.getInstance().getReference(table).child(userId).setValue(configs)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if(task.isSuccessful()){
                                    if(callback != null) callback.onSuccess();
                                }else {
                                    if(callback != null) callback.onFailure();
                                }
                            }
                        });
                // True means the write was issued, not that it finished; the outcome comes later
                // through the completion listener, which may still call onFailure.
                ok = true;
            }catch (Exception e){
                DLog.e(e);
                if(callback != null) callback.onFailure();
            }
        }else {
            if(DLog.isDebug()) DLog.e("Firebase writeConfigs error, method params is null");
            if(callback != null) callback.onFailure();
        }

        return ok;
    }


    public static<T> void readConfigs(String table, String userId, final Class<T> configClass, final ResultCallback callback) {

        // A single-value listener reads the node once and is then removed, so later changes are
        // not delivered.
        FirebaseDatabase.getInstance().getReference(table).
                child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        try {
                            // Maps the snapshot onto configClass; a node with no data yields null,
                            // which still goes to onSuccess.
                            T t = dataSnapshot.getValue(configClass);
                            if (callback != null) callback.onSuccess(t);
                        }catch (Exception e){
                            DLog.e(e);
                            if (callback != null) callback.onFailure(204, e.getMessage());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read, such as one denied by database rules, passes the
                        // database's own error code and message.
                        if (callback != null) callback.onFailure(databaseError.getCode(), databaseError.getMessage());
                    }
                });
    }


    public static void readConfigs(String table, String userId, final ResultCallback callback) {

        FirebaseDatabase.getInstance().getReference(table).
                child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // The untyped value is whatever the node holds, as maps, lists, strings,
                    // numbers or booleans, or null when the node is empty.
                    Object t = dataSnapshot.getValue();
                    if (callback != null) callback.onSuccess(t);
                }catch (Exception e){
                    DLog.e(e);
                    if (callback != null) callback.onFailure(204, e.getMessage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (callback != null) callback.onFailure(databaseError.getCode(), databaseError.getMessage());
            }
        });
    }


}

/*
 * Sets up the application once per process. It enables MultiDex, crash reporting, Firebase offline
 * persistence, the default Realm configuration and a shared Picasso instance. It then arms a
 * disconnect hook on the current user's chat record.
 */
package com.dalrotra;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.dalrotra.Firebase.ChatDatabase;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

public class DalroTra extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that classes from secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Persistence has to be switched on before any other use of the database instance, which
        // is why this call comes before the ChatDatabase call below.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        Fabric.with(this, new Crashlytics.Builder().disabled(false).build());

        Realm.init(getApplicationContext());
        // When the schema changes, the stored Realm file is deleted instead of migrated, so local
        // data is lost.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build());

        final Picasso picasso = new Picasso.Builder(this).build();
        picasso.setIndicatorsEnabled(true);
        Picasso.setSingletonInstance(picasso);

        DatabaseReference userRef = ChatDatabase.getInstance(getApplicationContext()).getCurrentUserRef();
        if (userRef != null)
            userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        // onDisconnect runs on the server: when this client's connection drops,
                        // online is set to false. The hook is registered again on each change of
                        // the user node.
                        userRef.child("online").onDisconnect().setValue(false);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    //on cancel
                }
            });
    }
}

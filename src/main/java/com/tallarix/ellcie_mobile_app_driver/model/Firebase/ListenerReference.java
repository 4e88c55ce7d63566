/*
 * Attaches a single Firebase value listener to one database reference and fans each snapshot out
 * to a list of subscriber callbacks. The constructor registers the listener at once, so the first
 * change and every later one reach all subscribers in list order. Subscribers can be added or
 * removed at any time; deleteListener detaches the listener and empties the list, after which
 * nothing is delivered.
 */
package com.tallarix.ellcie_mobile_app_driver.model.Firebase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

class ListenerReference {
    private static final String TAG = "ListenerReference";

    /**
     * When the constructor is given a list, this field is that same list object, so additions and
     * removals here and through the caller's reference affect each other.
     */
    private  List<EllcieCallbackGetGeneric<DataSnapshot>> mListOfSubscribers;
    private DatabaseReference mRef;

    private final ValueEventListener mListener = new ValueEventListener()
    {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot)
        {
            Log.d(TAG, "mListener: onDataChange");
            // Callbacks run inside this loop over the live list, so a subscriber must not add or
            // remove subscribers from its done method or the iteration throws
            // ConcurrentModificationException.
            for (EllcieCallbackGetGeneric<DataSnapshot> callbacks : mListOfSubscribers)
            {
                callbacks.done(dataSnapshot);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError)
        {
            // Cancellation is only logged; subscribers receive no call.
            Log.d(TAG, "mListener: onCancelled");
        }
    };

    public ListenerReference(DatabaseReference ref,
                             @Nullable ArrayList<EllcieCallbackGetGeneric<DataSnapshot>> subscribers)
    {
        Log.d(TAG, "ListenerReference()");
        Log.d(TAG, "ListenerReference: ref key: " + ref.getKey());
        mRef = ref;
        mListOfSubscribers = new ArrayList<>();
        if (subscribers != null)
        {
            mListOfSubscribers = subscribers;
        }
        // add listener
        mRef.addValueEventListener(mListener);
    }

    public int getCountOfSubscribers()
    {
        Log.d(TAG, "getCountOfSubscribers()");
        Log.d(TAG, "getCountOfSubscribers: count: " + mListOfSubscribers.size());
        return mListOfSubscribers.size();
    }


    public void addSubscribers(EllcieCallbackGetGeneric<DataSnapshot> subscriber)
    {
        Log.d(TAG, "addSubscribers()");
        Log.d(TAG, "addSubscribers: for " + mRef.getKey());
        mListOfSubscribers.add(subscriber);
    }

    /**
     * Removes only the first element equal to the given callback, so a subscriber added twice
     * still receives events once more.
     */
    public void removeSubscribers(EllcieCallbackGetGeneric<DataSnapshot> subscriber)
    {
        Log.d(TAG, "removeSubscribers()");
        Log.d(TAG, "removeSubscribers: for " + mRef.getKey());
        mListOfSubscribers.remove(subscriber);
    }

    /**
     * The listener is not re-attached afterwards, so subscribers added after this call never
     * receive a snapshot.
     */
    public void deleteListener()
    {
        Log.d(TAG, "deleteListener()");
        Log.d(TAG, "deleteListener: key " + mRef.getKey());
        mRef.removeEventListener(mListener);
        mListOfSubscribers.clear();
    }
}

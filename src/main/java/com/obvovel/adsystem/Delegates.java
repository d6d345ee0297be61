/*
 * Holds listeners through weak references, so registering one does not keep it alive, and runs an
 * action on each live one in insertion order. Every access locks the set. ForEach copies live
 * delegates under the lock and runs the action outside it, so an action may call Add or Remove.
 * Cleared references are dropped during Remove and ForEach.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

@Keep
public class Delegates<DelegateType> {
	public interface Action<DelegateType> {
		void perform(@NonNull DelegateType delegate);
	}

	@NonNull
	private final Set<WeakReference<DelegateType>> delegates = new LinkedHashSet<>();

	/**
	 * Null is ignored; WeakReference compares by identity, so adding the same delegate twice
	 * stores two entries.
	 */
	public void Add(DelegateType delegate) {
	    if (delegate != null) {
            synchronized (delegates) {
				delegates.add(new WeakReference<>(delegate));
			}
        }
	}

	/**
	 * Removes every entry for this exact object, by identity, along with any cleared ones.
	 */
	public void Remove(DelegateType delegate) {
		synchronized (delegates) {
			Iterator<WeakReference<DelegateType>> it = delegates.iterator();
			while (it.hasNext()) {
				DelegateType object = it.next().get();
				if (object == null || object == delegate) {
					it.remove();
				}
			}
		}
	}

	public void ForEach(@NonNull Action<DelegateType> action) {
		// A set, so a delegate added twice is still performed once per ForEach.
		Set<DelegateType> copy = new LinkedHashSet<>();
		synchronized (delegates) {
			Iterator<WeakReference<DelegateType>> it = delegates.iterator();
			while (it.hasNext()) {
				DelegateType object = it.next().get();
				if (object == null)
					it.remove();
				else
					copy.add(object);
			}
		}

		for (DelegateType object : copy) {
			action.perform(object);
		}
	}
}

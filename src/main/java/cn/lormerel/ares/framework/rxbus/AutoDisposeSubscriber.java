/*
 * Base subscriber that releases its upstream resource once the stream finishes or fails, leaving
 * onNext to subclasses.
 */
package cn.lormerel.ares.framework.rxbus;

import io.reactivex.subscribers.ResourceSubscriber;

/**
 * Disposes the Flowable when an error is thrown or when the Flowable is
 * completed.
 * @param <T> the upstream value type
 */
public abstract class AutoDisposeSubscriber<T> extends ResourceSubscriber<T> {
	
	/**
	 * A subclass that overrides this or onError must call super, or the subscriber is never
	 * disposed.
	 */
	@Override
    public void onComplete() {
		if (!this.isDisposed()) {
            this.dispose();
        }
    }
    
    @Override
    public void onError(Throwable t) {
    	if (!this.isDisposed()) {
            this.dispose();
        }
    }
}

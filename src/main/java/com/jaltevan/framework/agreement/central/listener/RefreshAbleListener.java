/*
 * Clears the RefreshAbleScope it extends by calling the inherited destroy on every
 * ConfRefreshEvent, whatever the event's source. Any exception is logged and swallowed, so it does
 * not propagate out of the event publication.
 */
package com.jaltevan.framework.agreement.central.listener;

import com.jaltevan.framework.agreement.central.listener.event.ConfRefreshEvent;
import com.jaltevan.framework.agreement.central.scope.RefreshAbleScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;

public class RefreshAbleListener extends RefreshAbleScope implements ApplicationListener<ConfRefreshEvent> {

	private static final Logger log = LoggerFactory.getLogger(RefreshAbleListener.class);

	@Override
	public void onApplicationEvent(ConfRefreshEvent confRefreshEvent) {
		try {
			this.destroy();
		}
		catch (Exception e) {
			log.error("刷新RefreshAble异常", e);
		}

	}
}

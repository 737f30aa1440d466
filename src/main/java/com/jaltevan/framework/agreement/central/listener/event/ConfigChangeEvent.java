package com.jaltevan.framework.agreement.central.listener.event;

import org.springframework.context.ApplicationEvent;

/**
 * 配置文件内容变更事件
 */
public class ConfigChangeEvent extends ApplicationEvent {

	/**
	 * Create a new ApplicationEvent.
	 *
	 * @param source the object on which the event initially occurred (never {@code null})
	 */
	public ConfigChangeEvent(Object source) {
		// The source must be the changed File, because SeparateListener casts it to File.
		super(source);
	}
}

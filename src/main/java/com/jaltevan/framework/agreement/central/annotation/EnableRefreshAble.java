package com.jaltevan.framework.agreement.central.annotation;

import com.jaltevan.framework.agreement.central.configuration.AgreementCentralRefreshConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.annotation.Import;

/**
 * 动态刷新
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Configurable
@Import(value = AgreementCentralRefreshConfiguration.class)
public @interface EnableRefreshAble {
}

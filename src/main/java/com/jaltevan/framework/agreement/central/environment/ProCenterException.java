/*
 * Unchecked error that stops environment setup; getResource rethrows it rather than returning
 * null.
 */
package com.jaltevan.framework.agreement.central.environment;

class ProCenterException extends RuntimeException {

    ProCenterException(String message) {
        super(message);
    }

    ProCenterException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Adds jrGetDefault(), which returns an Object, to the JrDelegatingInvocationHandler contract.
 */
package org.zeroturnaround.jrebel.liferay;

import org.zeroturnaround.javarebel.util.JrDelegatingInvocationHandler;

public interface JrDelegateInvocationHandler extends JrDelegatingInvocationHandler {

    Object jrGetDefault();

}

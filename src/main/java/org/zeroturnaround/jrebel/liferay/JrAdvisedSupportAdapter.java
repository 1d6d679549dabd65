/*
 * Declares a single method, unwrap(), that returns a Spring AdvisedSupport.
 */
package org.zeroturnaround.jrebel.liferay;

import org.springframework.aop.framework.AdvisedSupport;

public interface JrAdvisedSupportAdapter {

    AdvisedSupport unwrap();

}

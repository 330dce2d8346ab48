/*
 * Serializable type with no fields beyond its fixed serial version.
 */
package pl.jallavan.mobile.core.model;

import java.io.Serializable;

public class Car implements Serializable {

    private static final long serialVersionUID = 1L;
}

/*
 * Empty base class; subclasses inherit Serializable and nothing else.
 */
package com.nortazo.tamarind.model;

import java.io.Serializable;

public class AbstractModel implements Serializable {
}

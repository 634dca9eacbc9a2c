/*
 * Empty class implementing Serializable, so subclasses inherit the marker interface.
 */
package app.model;

import java.io.Serializable;

public class BaseSerializable implements Serializable {
}
